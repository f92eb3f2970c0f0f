/*
 * Shows and edits a rider profile: photo, name, height, weight, sport heart-rate zone, gender,
 * birthday and unit system. onCreate binds the views, and LoadPrfile fills them from ConfigInfo
 * settings and a cached Profile.png. Click handlers open dialogs. Their Yes buttons update the
 * views or the m_fHeight/m_fWeight fields, then call WriteProfile. When the TBD device connected
 * in onStart is still connected, WriteProfile packs every field into one settings command and
 * sends it. onPause disconnects, and onDestroy writes the values back to the configuration. Photos
 * from the camera or a picker return through onActivityResult, which rotates, scales, shows and
 * caches them.
 */
package tw.galtalio.bike.blescan.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tw.galtalio.bike.blescan.ConfigInfo;
import tw.galtalio.bike.blescan.R;
import tw.galtalio.bike.blescan.TBDControl;
import tw.galtalio.bike.blescan.tbd.TBDManager;
import tw.galtalio.bike.blescan.tbd.TBDManagerCallbacks;

public class ProfileActivity extends Activity implements TBDManagerCallbacks {
	/**
	 * Request codes of OpenCamera and TakePhoto, checked again in onActivityResult.
	 */
	private static final int CAMERA = 66 ;
	private static final int PHOTO =99 ;
	
	
	/**
	 * Bound in onCreate. For name, sport zone, gender and birthday, the view text is itself the
	 * value that WriteProfile parses and onDestroy saves.
	 */
	ImageView m_imgPhoto;
	TextView m_txtUserName;
	TextView m_txtHeight;
	TextView m_txtWeight;
	TextView m_txtSportHeartRateZone;
	TextView m_txtSex;
	TextView m_txtBirthday;
	
	/**
	 * The button with the ProfileMetric background marks the active unit system; LoadPrfile,
	 * onMetric and onImperial move that highlight.
	 */
	Button    m_btnMetric   ; //公制
	Button    m_btnImperial ; //英制
	
	/**
	 * Kept in kilograms whatever the display unit; pound input is multiplied by 0.45359 before it
	 * is stored here.
	 */
	float m_fWeight;
	/**
	 * Kept in centimetres; the feet/inch dialog converts back to centimetres before storing.
	 */
	float m_fHeight;
	 
	/**
	 * Chooses which height dialog opens and whether weight is shown and entered in kg or lb;
	 * onMetric and onImperial copy it into ConfigInfo.m_IsMETRI.
	 */
	boolean  m_bMetric=true;
	
	/**
	 * Only m_iWheelSize is used: it is copied from the saved device in ConnectDevice and sent back
	 * unchanged by WriteProfile.
	 */
	TBDControl  m_tbdControl=new TBDControl();
	/**
	 * Stays null until ConnectDevice finds a saved TBD device, so WriteProfile and CloseService
	 * check it before use.
	 */
	private TBDManager mTBDManager;
	private BluetoothDevice  mBluetoothDevice;
	
	private Uri           fileUri  ;
	/**
	 * Degrees of rotation, set in onActivityResult before ScalePic reads it.
	 */
	private int      m_orientation ;
	/**
	 * Screen size in pixels, filled in onCreate and used as the bound that photos are scaled to.
	 */
	private DisplayMetrics mPhone ; //現在手機的規格
	
	
	 @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_profile);
	    
	    m_btnMetric =(Button)findViewById(R.id.buttonMetric);     //公制
	  	m_btnImperial =(Button)findViewById(R.id.buttonImperial); //英制
	  	
	  	
	  	mPhone = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mPhone) ;
	    
	  	
	  	m_imgPhoto =(ImageView)findViewById(R.id.imageViewImagePhoto);
	  	m_txtUserName =(TextView)findViewById(R.id.textViewName);
	  	m_txtHeight =(TextView)findViewById(R.id.textViewHeight);  //身高
	  	m_txtWeight =(TextView)findViewById(R.id.textViewWeight);  //體重
	  	m_txtSportHeartRateZone =(TextView)findViewById(R.id.textViewSpartHRZ);//運動心跳區間
	  	m_txtSex =(TextView)findViewById(R.id.textViewGender);//性別
	  	m_txtBirthday =(TextView)findViewById(R.id.textViewBirthDay);//生日
	  	
	  	// Runs after every view is bound because it writes into all of them and into the unit
	  	// buttons.
	  	LoadPrfile();
	}
	
	 /**
	  * Called from onStart. With no TBD entry in the saved device list nothing connects, and
	  * WriteProfile then sends nothing.
	  */
	 void ConnectDevice()
	 {
		 //連上設定盒讓使用者可以修改資料
		 ConfigInfo.BlueToothDeviceInfo deviceinfo=GetCSCDevice(ConfigInfo.DEVICE_TBD);
		 if(deviceinfo!=null)
		 {
			 final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			 final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
			  mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(deviceinfo.strAddress);
			    
				// The wheel size is kept so that the settings command written later carries the
				// device's own value back.
				m_tbdControl.m_iWheelSize=deviceinfo.m_iWheelSize;
				mTBDManager = TBDManager.getInstance(getApplicationContext());
			    // Callbacks are registered before connect so connection events reach this
			    // activity; every handler here is empty.
			    mTBDManager.setGattCallbacks(this);
			    mTBDManager.connect(mBluetoothDevice);
		 }
	 }
	  
	  
	 
	public void onTakePhoto(View view)
	  {
		  onCreateDialogSingleChoice().show();
	  }
	
	
	/**
	 * The placeholder text is compared case-insensitively so that the editor opens empty instead
	 * of treating the prompt as a name. Type 1 selects text input.
	 */
	public void onEnterName(View view)
	 {
		
		 String strTxt=getResources().getString(R.string.Enter_your_name);
		 String strname=m_txtUserName.getText().toString();
		 if((strname.toLowerCase()).equals(strTxt.toLowerCase()))
		 { 
			 strname="";
		 }
		 showInputDialog(getResources().getString(R.string.Enter_your_name),strname, 1);
	 }
	
	
	
	 /**
	  * Builds a timestamped file in an external-storage folder and asks the camera to write the
	  * photo there.
	  */
	 void OpenCamera()
	 {
		
		 
		ContentValues values = new ContentValues();
		values.put(Media.MIME_TYPE, "image/jpeg");
		Intent intent =  new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			//新照相
			  String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			    File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "WorkingWithPhotosApp");
			    
			    mediaStorageDir.mkdirs();
			    
			    // The Uri is kept in ConfigInfo because the CAMERA result is read from this Uri,
			    // not from the returned intent.
			    ConfigInfo.m_OrgimageUri = Uri.fromFile(new File(mediaStorageDir, "QR_" + timeStamp + ".png"));
			
			
			  intent.putExtra(MediaStore.EXTRA_OUTPUT, ConfigInfo.m_OrgimageUri) ;
			  startActivityForResult( intent , CAMERA);
	   }
	 
	 
	 /**
	  * ACTION_GET_CONTENT for any image type; the chosen item's Uri arrives as the result intent's
	  * data.
	  */
	 void TakePhoto()
	 {
		Intent intent = new Intent();

        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, PHOTO);
	 }
	 
	 
	
	@Override
	 protected void onActivityResult(int rqCode, int rsCode, Intent it) 
	  {
	    // rsCode is not examined. Whether an image is shown depends only on openInputStream and
	    // decodeStream succeeding for the current Uri.
	    if (rqCode==CAMERA||rqCode==PHOTO)
	    {
	       if(rqCode==PHOTO)
	       {
	    	   // A null intent leaves the Uri from the previous request in place.
	    	   if(it!=null)
	    	   {
	    	     ConfigInfo.m_OrgimageUri = it.getData();
	    	   }
	       }
	    	
	    	if(ConfigInfo.m_OrgimageUri!=null)
	    	{
    	     // The rotation is read before decoding so that ScalePic can apply it: from the EXIF of
    	     // the camera's file, or from MediaStore for a picked content URI, which is no file path.
    	     m_orientation=ContentResolver.SCHEME_CONTENT.equals(ConfigInfo.m_OrgimageUri.getScheme())
    	    		 ?GetBitmapOrentation(ConfigInfo.m_OrgimageUri):getBitmapDegree(ConfigInfo.m_OrgimageUri.getPath());
   		     ContentResolver cr = this.getContentResolver();
	         try (InputStream in = cr.openInputStream(ConfigInfo.m_OrgimageUri))
	         {
	         	 //顯示自選照片
	         	  Bitmap bmp = BitmapFactory.decodeStream(in);
	         
	         	  // Wider-than-tall images are limited to the screen height, and all others to the
	         	  // screen width. Content that does not decode as an image leaves the photo as is.
	         	  if(bmp!=null && bmp.getWidth()>bmp.getHeight())
	         	   {
	         		 ScalePic(bmp,mPhone.heightPixels);
	         	   }
	         	   else if(bmp!=null)
	         	   {
	         		 ScalePic(bmp,mPhone.widthPixels);   
	         	   }
	         } 
	         catch (IOException e){ }
	    		
	    	}
	    }
	    // super is called for every request code, including the two handled above.
	    super.onActivityResult(rqCode, rsCode, it);
	   }
	
	/**
	 * The bound is width or height, depending on the caller. Only wider images are scaled, rotated
	 * and cached: for example, 4000 px against 1080 gives scale 0.27. Smaller images are shown as
	 * decoded and are not written to Profile.png.
	 */
	private void ScalePic(Bitmap bmp, int phoneWidth) 
	  {
	    if( bmp.getWidth() > phoneWidth ) 
	       {
	         float scale =  (float)phoneWidth / (float)bmp.getWidth();
	         Matrix mx =  new Matrix();
	         mx.setScale(scale, scale);
	        
	         if(m_orientation !=0)
	         {
	           mx.postRotate(m_orientation);  
	         }
	         // The matrix applies the scale first and the rotation after it. With filter false,
	         // pixels are sampled without smoothing.
	         Bitmap rb =  Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),mx,false);
	         
	         m_imgPhoto.setImageBitmap(rb);
	         SaveToFile(rb);
	       } 
	       else 
	       {
	         m_imgPhoto.setImageBitmap(bmp);
	       }
	   }
	
	 /**
	  * Maps the EXIF orientation to 0, 90, 180 or 270 degrees. Mirrored values, other values and
	  * read errors all give 0.
	  */
	 private int getBitmapDegree(String path) 
	  {
	     int degree = 0;
	     try
	     {
	           ExifInterface exifInterface = new ExifInterface(path);
	           int orientation = exifInterface.getAttributeInt(
	                 ExifInterface.TAG_ORIENTATION,
	                    ExifInterface.ORIENTATION_NORMAL);
	          switch (orientation) 
	          {
	             case ExifInterface.ORIENTATION_ROTATE_90:
	                   degree = 90;
	                   break;
	             case ExifInterface.ORIENTATION_ROTATE_180:
	                   degree = 180;
	                   break;
	             case ExifInterface.ORIENTATION_ROTATE_270:
	                   degree = 270;
	                   break;
	           }
	     } catch (IOException e) {
	           e.printStackTrace();
	     }
	 
	     return degree;
	   }
	 
	 /**
	  * Reads MediaStore's orientation column for a content Uri; a null cursor or no row gives 0.
	  */
	 int GetBitmapOrentation(Uri  imgUri)
	  {
	   String[] cols_orient = { MediaStore.Images.Media.ORIENTATION };  
	   Cursor cur_orient = this.getContentResolver().query(imgUri,   
			  cols_orient, null, null, null); 
	     if (cur_orient != null && cur_orient.moveToFirst()) 
	     {  
	       return cur_orient.getInt(cur_orient.getColumnIndex(cols_orient[0])) ;
	     }
	     else
	     {
			  return 0;
		 }
	  }
	 
	 public Dialog onCreateDialogSingleChoice() 
	   {
		    final CharSequence[] items = { getResources().getText(R.string.New_photo), 
		    		getResources().getText(R.string.Exist_photo) };
		    
			 
			//建立對話盒Builder物件
			 AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
			 
			
			//setItems()方法設定選項列表的文字，與選取項目時的動作
				 builder.setItems( items, new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int whichButton) {
			            	 // Item 0 is the new-photo entry and opens the camera; any other index
			            	 // opens the picker.
			            	 if(whichButton==0)
			            	 {
			                    //照相
			                  OpenCamera();
			                  
			                 }
			            	 else
			            	 {
			            		 TakePhoto();//取得照片
			            	 }
			                
			                dialog.dismiss();
			              }
			            }) ;
			            //呼叫create()方法產生對話盒
			            return builder.create() ;
	   }
	 
	 
	 
	 /**
	  * Defaults apply when a key is missing: metric units, 180 cm, 70 kg, "130-160", the Male
	  * string and "1990-01-01". An empty name shows the prompt text instead.
	  */
	 void LoadPrfile()
     {
		 ConfigInfo.m_IsMETRI =ConfigInfo.ReadConfigBool("UnitType", this, true);
		 
		 File myFile = new File(this.getCacheDir(), "Profile.png");
		 BitmapFactory.Options options1 = new BitmapFactory.Options();
		 options1.inPreferredConfig = Bitmap.Config.ARGB_8888;
		 Bitmap bitmap = BitmapFactory.decodeFile(myFile.getAbsolutePath(), options1);
		 if(bitmap!=null)
		 {
		   m_imgPhoto.setImageBitmap(bitmap);
		 }
		
		 m_txtUserName.setText(ConfigInfo.ReadConfigString("UserName",this,""));
		 if(m_txtUserName.getText().length()==0)
		 {//顯示Enter your name
			 m_txtUserName.setText(getResources().getText(R.string.Enter_your_name).toString());
		 }
		 
		
		 // Float.valueOf throws on text that is not a number. onDestroy stores these values as
		 // whole numbers, such as "180".
		 m_fHeight= Float.valueOf( ConfigInfo.ReadConfigString("UserHeight",this,"180"));
		 
		 m_fWeight= Float.valueOf( ConfigInfo.ReadConfigString("UserWeight",this,"70"));
		  
		 if(ConfigInfo.m_IsMETRI)
		 {
	        m_txtHeight.setText(((int)m_fHeight )+"cm");
	        m_txtWeight.setText(((int)m_fWeight )+"kg");   
	       	 
		 }
		 else
		 {
			   //英制
			   m_btnImperial.setBackgroundResource(R.color.ProfileMetric);
			   m_btnMetric.setBackgroundColor(Color.TRANSPARENT); //去除背景色
			   m_bMetric=false;
			   //英尺
			   double cm_ft=m_fHeight/30.48;
			   int ft1=(int)cm_ft;
			   // Rounding can reach 12: 182 cm gives 5.971 ft, and 0.971 × 12 = 11.65 rounds to
			   // 12, shown as 5'12".
			   int inch=(int)Math.round((cm_ft-ft1)*12);
			   m_txtHeight.setText(String.format("%d'%d\"", ft1,inch));
			   
			   // String.format without a Locale uses the device locale, so the decimal separator
			   // can be a comma here.
			   m_txtWeight.setText(String.format("%.02flb", (m_fWeight/0.45359)));  
			 
		 }
		 m_txtSportHeartRateZone.setText( ConfigInfo.ReadConfigString("UserSportHRZ",this,"130-160"));
		 m_txtSex.setText( ConfigInfo.ReadConfigString("UserGender",this,getResources().getString(R.string.Male)));
		 m_txtBirthday.setText( ConfigInfo.ReadConfigString("Birthday",this,"1990-01-01"));
	            
     }
	 
	 
	 /**
	  * Writes the same cache file that LoadPrfile decodes on the next start. PNG ignores the
	  * quality value of 100, and setReadable(true, false) opens read access to all users.
	  */
	 void SaveToFile(Bitmap bmp)
	 {
		 File myFile = new File(this.getCacheDir(), "Profile.png");
		 try (FileOutputStream out = new FileOutputStream(myFile)) {
		        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		        out.flush();
		        myFile.setReadable(true, false);
		    } catch (FileNotFoundException e) {
		        e.printStackTrace();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
	 }
	 
/**
 * iType 1 is the name, 2 is height in cm, 3 is weight in kg or lb, and 5 is the heart-rate zone.
 * Input is numeric except for the name.
 */
private void showInputDialog(String strTitle, String strValue,final int iType) 
	 {
		 final Dialog dialog = new Dialog(this,android.R.style.Theme_Panel);
		
		 View dialogView=null;
		 dialogView= this.getLayoutInflater().inflate(R.layout.dailog_input, null);
		//-----
		TextView tvTitle = (TextView) dialogView.findViewById(R.id.textViewTitle) ;
		tvTitle.setText(strTitle);
		//-----
		TextView tvUnit= (TextView) dialogView.findViewById(R.id.textViewUnit) ;
		tvUnit.setText("");
		
		
		final EditText tvInput = (EditText) dialogView.findViewById(R.id.editTextInput) ;
		tvInput.setText(strValue);
        tvInput.setInputType(InputType.TYPE_CLASS_NUMBER);  
		if(iType==1)
		{//英文字母
			tvInput.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		else
		if(iType==2)
		{//身高
		  tvUnit.setText("cm");
		}
		else
		if(iType==3)
		{//體重
          if(m_bMetric)
          {
        	  tvUnit.setText("kg");
          }
          else
          {
        	  tvUnit.setText("lb");
          }
		}
		
		//--
		Button btnYes = (Button) dialogView.findViewById(R.id.buttonYES) ;
		btnYes.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// An empty field becomes "0" before parsing. Any other non-numeric text
						// makes Float.valueOf throw.
						if(iType==1)
						{//1 姓名
						  m_txtUserName.setText(tvInput.getText().toString());	
						}
						else
						if(iType==2)
						{//2身高
					      // The label shows the raw text, while m_fHeight holds the parsed number.
					      m_txtHeight.setText(tvInput.getText().toString()+"cm"); 
					      String strTemp = (tvInput.getText().toString().length()==0)?"0":tvInput.getText().toString();
					      m_fHeight = Float.valueOf( strTemp );
					      
						}
						else
						if(iType==3)
						{//3體重
					      String strTemp = (tvInput.getText().toString().length()==0)?"0":tvInput.getText().toString();
					      if(m_bMetric)
					      {//公制
					         m_fWeight = Float.valueOf( strTemp );	
					         
					         m_txtWeight.setText(tvInput.getText().toString()+"kg");
					      }
					      else
					      {//英制
					    	 /**
					    	   1lb = 0.45359kg
                               1kg = 2.20462lb
                             */ 
					    	  m_fWeight = (float)( Float.valueOf( strTemp)*0.45359);
		                      m_txtWeight.setText(tvInput.getText().toString()+"lb");
					      }
					      
						}
						else
						if(iType==5)
						{//5 運動心跳區間
						   m_txtSportHeartRateZone.setText(tvInput.getText().toString());
						}
						
						// Each confirmed edit sends the whole settings block when connected. The
						// configuration itself is written only in onDestroy.
						WriteProfile();
						
						dialog.dismiss();
						
					}
		});
		Button btnCancel = (Button) dialogView.findViewById(R.id.buttonCANCEL) ;
		 btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					dialog.dismiss();
				}
		});
		dialog.setContentView(dialogView);
		dialog.show();
		 
	 }
	
	public void onHeight(View view)
	 {//身高
	   if(m_bMetric)
       {
         // Float.toString gives text such as "180.0" as the starting value.
         showInputDialog(getResources().getString(R.string.enter_height),Float.toString(m_fHeight), 2);   
       }
	   else
	   {
		   // Imperial height is entered as separate feet and inches rather than as one number.
		   showInputImpHeightDialog(getResources().getString(R.string.enter_height),Float.toString(m_fHeight));
	   }
	    
	 }
	
	/**
	 * In imperial mode the stored kilograms are shown as pounds, so 70 kg opens as "154.32".
	 */
	public void onWeight(View view)
	 {//體重
        double dl=m_fWeight;
        if(!m_bMetric)
        {//顯示英制是英磅
        	dl=(m_fWeight/0.45359);
        }
	    // Locale.US keeps the dot that Float.valueOf reads back when Yes is pressed.
	    showInputDialog(getResources().getString(R.string.enter_weight),  String.format(Locale.US, "%.02f", (dl)) , 3);		 
	 }
	
	
	 /**
	  * super.onDestroy runs first; the views can still be read afterward. %d truncates, so 69.998
	  * kg is saved as "69".
	  */
	 @Override
	  protected void onDestroy() {
		  super.onDestroy();
		  ConfigInfo.WriteConfigString("UserName", m_txtUserName.getText().toString(), this);//名稱
		  ConfigInfo.WriteConfigString("UserHeight", String.format("%d", (int)m_fHeight ), this);//身高
		  ConfigInfo.WriteConfigString("UserWeight",  String.format("%d", (int)m_fWeight ),this);//體重
		  ConfigInfo.WriteConfigString("UserSportHRZ", m_txtSportHeartRateZone.getText().toString(), this);//心跳
		  ConfigInfo.WriteConfigString("UserGender", m_txtSex.getText().toString(), this);// 性別
		  ConfigInfo.WriteConfigString("Birthday", m_txtBirthday.getText().toString(), this);//生日
		  ConfigInfo.WriteConfigBool("UnitType", ConfigInfo.m_IsMETRI,this);//單位
	 }
 
	public void onGender(View view)
	 {//性別
        // The Male radio button is preselected only when the text equals the Male string exactly;
        // anything else preselects Female.
        showChoiceDialog(getResources().getString(R.string.Choice_Gender), m_txtSex.getText().toString().equals(getResources().getString(R.string.Male)) );
	 
	 }
		 
	private void showChoiceDialog(String strTitle,boolean IsMale) 
	 {

		 final Dialog dialog = new Dialog(this,android.R.style.Theme_Panel);

		 View dialogView=null;
		 dialogView= this.getLayoutInflater().inflate(R.layout.dailog_choice_btn, null);
		 //-----
		 TextView tvTitle = (TextView) dialogView.findViewById(R.id.textViewTitle) ;
		 tvTitle.setText(strTitle);
		 final RadioGroup  radiogroup1=(RadioGroup) dialogView.findViewById(R.id.radiogroup1); // 性別
		 RadioButton     radMale= (RadioButton)dialogView.findViewById(R.id.radioButtonMale)	    ;
		 RadioButton     radFemale=(RadioButton)dialogView.findViewById(R.id.radioButtonFemale) ;
		 if(IsMale)
		 {
			radMale.setChecked(true);
		 }
		 else
		 {
		    radFemale.setChecked(true);
		 }
		
		//--
		Button btnYes = (Button) dialogView.findViewById(R.id.buttonYES) ;
		btnYes.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Any state other than the male button being checked is saved as Female.
						if(radiogroup1.getCheckedRadioButtonId()==R.id.radioButtonMale)
						{ //男性
							m_txtSex.setText(getResources().getString(R.string.Male)); 
						}
						else
						{ //女性
							m_txtSex.setText(getResources().getString(R.string.Female));
						}
						WriteProfile();
						dialog.dismiss();
					}
		});
		Button btnCancel = (Button) dialogView.findViewById(R.id.buttonCANCEL) ;
		 btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
			  dialog.dismiss();
			}
		});
		dialog.setContentView(dialogView);
		dialog.show();
		 
				
	 }
    
	
	 /**
	  * The date handed to the picker; mMonth is zero-based, as Calendar and DatePickerDialog
	  * expect.
	  */
	 private int mYear;
     private int mMonth ;
	 private int mDay   ;
	
	public void onDailyHeart(View view)
    {
	}
    /**
     * Parses "year-month-day" and subtracts 1 from the month, so "1990-01-01" opens the picker at
     * 1990, 0, 1. Text without two dashes throws.
     */
    public void onBirthDay(View view)
    {//生日
    	
    	
        if(m_txtBirthday.getText().length()==0)
        {//Calendar 類別可取得日期資訊    
            Calendar ca = Calendar.getInstance();    
            mYear = ca.get(Calendar.YEAR);    
            mMonth = ca.get(Calendar.MONTH);    
            mDay = ca.get(Calendar.DAY_OF_MONTH);    
        }
        else
        {
        	String[] str=m_txtBirthday.getText().toString().split("-");
        	mYear=Integer.valueOf(str[0]);
        	mMonth=Integer.valueOf(str[1])-1;
        	mDay=Integer.valueOf(str[2]);
        	
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {    
           public void onDateSet(DatePicker view, int year, int monymonth, int dayOfMonth)
           {    
                 // 更新生日日期    
                   String strDate = setDateFormat(year,monymonth,dayOfMonth);
                  m_txtBirthday.setText(strDate);
                  WriteProfile();
            }    
        }    
        ,mYear,mMonth,mDay).show();   
	}
    
    /**
     * Adds the 1 back and does not zero-pad, so (1990, 0, 1) becomes "1990-1-1". Integer.valueOf
     * and Byte.valueOf parse both padded and unpadded forms.
     */
    private String setDateFormat(int year, int month, int day) 
    {    
	     return String.valueOf(year) + "-" + String.valueOf(month+1) + "-"+String.valueOf(day);
    }    
    
	/**
	 * No conversion is needed because the fields already hold cm and kg; the labels show them
	 * truncated to whole numbers.
	 */
	public void onMetric(View view)
	{//點選公制
	   m_bMetric=true;
	   m_btnMetric.setBackgroundResource(R.color.ProfileMetric);
	   m_btnImperial.setBackgroundColor(Color.TRANSPARENT); //去除背景色
	      
	   m_txtHeight.setText(Integer.toString((int)m_fHeight) +"cm");  //身高
	   m_txtWeight.setText(Integer.toString((int)m_fWeight) +"kg");  //體重
	   
	   ConfigInfo.m_IsMETRI=true; //公制
	}
	
	/**
	 * Uses the same feet/inch and pound formulas as LoadPrfile, so both paths produce identical
	 * labels.
	 */
	public void onImperial(View view)
	{//點選英制
	   m_btnImperial.setBackgroundResource(R.color.ProfileMetric);
	   m_btnMetric.setBackgroundColor(Color.TRANSPARENT); //去除背景色
	   m_bMetric=false;
	   //英尺
	   double cm_ft=m_fHeight/30.48;
	   int ft1=(int)cm_ft;
	   int inch=(int)Math.round((cm_ft-ft1)*12);
	   m_txtHeight.setText(String.format("%d'%d\"", ft1,inch));
	   
	   //1lb = 0.45359kg
	   m_txtWeight.setText(String.format("%.02flb", (m_fWeight/0.45359)));  
	   ConfigInfo.m_IsMETRI=false; //英制
	}
	
	
	/**
	 * strValue is in centimetres. "180.0" fills the fields with 5 and 11.
	 */
	private void showInputImpHeightDialog(String strTitle, String strValue) 
	 {
		 final Dialog dialog = new Dialog(this,android.R.style.Theme_Panel);
		
		 View dialogView=null;
		 dialogView= this.getLayoutInflater().inflate(R.layout.dialog_input_imp_height, null);
		//-----
		TextView tvTitle = (TextView) dialogView.findViewById(R.id.textViewTitle) ;
		tvTitle.setText(strTitle);
		//-----
		double cm_ft=Double.valueOf(strValue)/30.48; //換算
		int ft1=(int)cm_ft;
		int inch=(int)Math.round((cm_ft-ft1)*12);
		  
		final EditText tvFt1=(EditText) dialogView.findViewById(R.id.editTextInput);
		  tvFt1.setText(Integer.toString(ft1));
		final EditText tvInch=(EditText) dialogView.findViewById(R.id.editTextHeight2);
		  tvInch.setText(Integer.toString(inch));
		
		//--
		Button btnYes = (Button) dialogView.findViewById(R.id.buttonYES) ;
		btnYes.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						
						 String strT="0"; 
						  strT=(tvFt1.getText().toString().length()==0)?"0":tvFt1.getText().toString();
						 int ift1=Integer.valueOf(strT);
					     //---------
					     strT=(tvInch.getText().toString().length()==0)?"0":tvInch.getText().toString();
					     int iInch =Integer.valueOf(strT);
					     // Feet and inches are converted back to the nearest whole centimetre with
					     // the same factors the dialog was filled with. For example 5'11" gives
					     // 5*30.48 + 11*2.54 = 180.34, which is stored as 180.
					     m_fHeight =Math.round(ift1*30.48+iInch*2.54);
					     
					     //改變顯示數字
					     String strImport=String.format("%s'%s''", tvFt1.getText().toString(),tvInch.getText().toString());
					     m_txtHeight.setText(strImport);
					     //--
					     WriteProfile();
					     
					     dialog.dismiss(); 
					}
		});
		Button btnCancel = (Button) dialogView.findViewById(R.id.buttonCANCEL) ;
		 btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					dialog.dismiss();
				}
		});
		dialog.setContentView(dialogView);
		dialog.show();
		 
	}
	
	
	/**
	 * Yes accepts only when both fields are filled, each value is within 40 to 240, and the end is
	 * at least 5 above the start. For example, 130-160 passes and 150-153 fails. Any failure
	 * returns silently and leaves the dialog open.
	 */
	private void showInputRangeDialog(String strTitle, String strValue,String strValueEnd,final int iType) 
	 {
		 final Dialog dialog = new Dialog(this,android.R.style.Theme_Panel);
		
		 View dialogView=null;
		 dialogView= this.getLayoutInflater().inflate(R.layout.dailog_input_range, null);
		//-----
		TextView tvTitle = (TextView) dialogView.findViewById(R.id.textViewTitle) ;
		tvTitle.setText(strTitle);
		//-----
		
		final EditText tvInput = (EditText) dialogView.findViewById(R.id.editTextInput) ;
		tvInput.setText(strValue);
        tvInput.setInputType(InputType.TYPE_CLASS_NUMBER);  
		
        
        final EditText tvEndInput = (EditText) dialogView.findViewById(R.id.editTextInputEnd) ;
        tvEndInput.setText(strValueEnd);
        tvEndInput.setInputType(InputType.TYPE_CLASS_NUMBER);  
        
		//--
		Button btnYes = (Button) dialogView.findViewById(R.id.buttonYES) ;
		btnYes.setOnClickListener(new OnClickListener() {
					
		  @Override
		  public void onClick(View v) 
		  {
		    String startHR=tvInput.getText().toString(); 	//起始心跳
			String endHR=tvEndInput.getText().toString();	//結束心跳
			
			if(startHR.length()==0)
			{
			
				return;
			}
			if(endHR.length()==0)
			{
				
				return;
			}
			
			
			int iHR1=Integer.valueOf(startHR);
			int iHR2=Integer.valueOf(endHR);
			if( iHR1>=40 && iHR1<=240 )
			{
				
			}
			else
			{
			  return;	
			}
			
			if( iHR2>=40 && iHR2<=240 )
			{
					
			}
			else
			{
				return;
			}
			
			
			if((iHR2-iHR1)<5)
			{
				return;
			}
					
					
			if(iType==5)
			{//5 運動心跳區間
			  // Stored as "start-end", the form that onSpartHeart and WriteProfile split on "-".
			  m_txtSportHeartRateZone.setText(startHR+"-"+endHR);
			}
			
			
			
			WriteProfile();
			dialog.dismiss();		
						
		  }
		});
		Button btnCancel = (Button) dialogView.findViewById(R.id.buttonCANCEL) ;
		 btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					dialog.dismiss();
				}
		});
		 
		dialog.setContentView(dialogView);
		dialog.show();
		 
	}
	 public void onSpartHeart(View view)
	 {//運動心跳
       
		 // Text with fewer than two dash-separated parts opens the dialog with both fields empty.
		 String[] str=m_txtSportHeartRateZone.getText().toString().split("-");
		 if(str.length<=1)
		 {
		   showInputRangeDialog( getResources().getString(R.string.Sport_Heart)   , "", "", 5);	 
		 }
		 else
		 {
		   showInputRangeDialog(getResources().getString(R.string.Sport_Heart), str[0], str[1], 5);
		 }
		 
	 }
	 public void onSleepTime(View view)
	  {//睡眠時間
	   }
	 public void onWakeupTime(View view)
	 {//起床時間
	 }
	 
	 /**
	  * Linear search that returns the first saved device whose type matches, or null when none
	  * does.
	  */
	 ConfigInfo.BlueToothDeviceInfo GetCSCDevice(int iDevice)
		{
			ConfigInfo.BlueToothDeviceInfo DeviceItem;
			for(int i=0;i<ConfigInfo.m_LeSelDevices.size();i++)
			{
				DeviceItem=ConfigInfo.m_LeSelDevices.get(i);
				if(DeviceItem.m_iType==iDevice)
				{
					return DeviceItem;
				}
			}
			return null;
			
		}
	 /**
	  * Reconnects each time the activity starts; onPause closes the link.
	  */
	 @Override
	  protected void onStart() {
	    super.onStart();
		 ConnectDevice();
	 }
	 
	
	 @Override
	  protected void onPause() {
	    super.onPause();
	    CloseService();
	  }
	 
	 /**
	  * Disconnect and close run only when a connection is up; a manager that is not yet connected
	  * is left as it is.
	  */
	 void CloseService()
	 {
	   if(mTBDManager!=null && mTBDManager.isConnected())
		{
			mTBDManager.disconnect();
			mTBDManager.close(); 
		 
		}	
	 }
	 
	 /**
	  * Does nothing unless the device is connected. Birthday and heart-rate zone must each split
	  * on "-" into enough parts, or indexing throws.
	  */
	 void WriteProfile()
    {
      if(mTBDManager!=null && mTBDManager.isConnected())
      {  
       TBDControl.SETTING_INFO setting_Info=new TBDControl.SETTING_INFO();
       String strbirthday=m_txtBirthday.getText().toString();
       String[] strb=strbirthday.split("-"); 
       setting_Info.iBirthYear=Integer.valueOf(strb[0]);
       setting_Info.iBirthMonth=Byte.valueOf(strb[1]);
       setting_Info.iBirthDay=Byte.valueOf(strb[2]);
      
       
       // The short casts truncate, for example 180.34 to 180.
       setting_Info.sHeight=(short)m_fHeight ;
       setting_Info.sWeight=(short)m_fWeight ;
       
       
       // bySex is 0 only when the displayed text is exactly R.string.Male, and 1 for any other text.
       setting_Info.bySex=m_txtSex.getText().toString().equals(getResources().getString(R.string.Male))?(byte)0:(byte)1;
       strb=m_txtSportHeartRateZone.getText().toString().split("-");
       // Index 1 of "130-160" is the upper limit and index 0 is the lower limit.
       setting_Info.sTZoneUp=Short.valueOf(strb[1]);
       setting_Info.sTZoneDW=Short.valueOf(strb[0]);
       setting_Info.byTimeType=0;
       Calendar calcCurrentSet = Calendar.getInstance();
	   int Year =calcCurrentSet.get(Calendar.YEAR);
	    int Month=calcCurrentSet.get(Calendar.MONTH);
	    int Day  =calcCurrentSet.get(Calendar.DAY_OF_MONTH);
	    int Hour =calcCurrentSet.get(Calendar.HOUR_OF_DAY);
	    int Minute=calcCurrentSet.get(Calendar.MINUTE);
       // Calendar.MONTH is zero-based, so it is raised by 1 before sending the current date and
       // time.
       Month++;
       setting_Info.iYear=Year;
       setting_Info.iMonth=(byte)Month;
       setting_Info.iDay=(byte)Day;
       setting_Info.byhour=(byte)Hour;
       setting_Info.byMinute=(byte)Minute;
       
       setting_Info.m_iWheel=m_tbdControl.m_iWheelSize;
       //--------------------------------------------
       setting_Info.byUnit=1;
       //--------------------------------------------
       mTBDManager.WriteCommand(TBDControl.PackSettingComand(setting_Info));
      }
    
   }

	 /**
	  * Every connection callback is a no-op; WriteProfile checks isConnected itself instead.
	  */
	 @Override
	  public void onDeviceConnected(BluetoothDevice device) {
	  }

	  @Override
	  public void onDeviceDisconnected(BluetoothDevice device) {
	  }

	  @Override
	  public void onLinklossOccur(BluetoothDevice device) {
	  }

	  @Override
	  public void onServicesDiscovered(final BluetoothDevice device,
	      final boolean optionalServicesFound) {
	  }

	  @Override
	  public void onDeviceReady(final BluetoothDevice device) {
	  }

	  @Override
	  public void onBatteryValueReceived(BluetoothDevice device, int value) {
	  }

	  @Override
	  public void onBondingRequired(BluetoothDevice device) {
	  }

	  @Override
	  public void onBonded(BluetoothDevice device) {
	  }

	  @Override
	  public void onError(BluetoothDevice device, String message, int errorCode) {
	  }

	  @Override
	  public void onDeviceNotSupported(BluetoothDevice device) {
	  }

	  @Override
	  public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
	    // Returning false keeps battery-level notifications off for this screen.
	    return false;
	  }

	
	   @Override
	  public void onDeviceConnecting(BluetoothDevice device) {
	  }
	  @Override
	  public void onDeviceDisconnecting(BluetoothDevice device) {
	   }
	  
	  @Override
	  public void onValueDataReaded(BluetoothDevice device, byte[] value) {
	  }

	  @Override
	  public void onValueDataReceived(BluetoothDevice device, byte[] value) {
	  }

}
