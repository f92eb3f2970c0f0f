/*
 * Shows one stored workout picked by the "UUID" intent extra, draws its route on a map and lets
 * the user share it as a GPX file or as a cropped photo. onCreate reads the summary row into the
 * static mainWorkoutInfo, fills the labels from it, then parses its coordinate strings into the
 * static points list, which onMapReady draws once the map is ready. The GPX path reads the
 * per-sample detail rows, writes a .gpx file to external storage and opens a send chooser for it.
 * The photo path runs camera or gallery, then the system crop, then opens PhotoShareActivity,
 * carrying image URIs across activity results in ConfigInfo's static fields.
 */
package tw.galtalio.bike.blescan.history;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import tw.galtalio.bike.blescan.ConfigInfo;
import tw.galtalio.bike.blescan.DetailWorkoutInfo;
import tw.galtalio.bike.blescan.MainWorkoutInfo;
import tw.galtalio.bike.blescan.R;
import tw.galtalio.bike.blescan.UnitTranslate;
import tw.galtalio.bike.blescan.gpxparser.GPXWriter;
import tw.galtalio.bike.blescan.gpxparser.modal.GPX;
import tw.galtalio.bike.blescan.gpxparser.modal.Link;
import tw.galtalio.bike.blescan.gpxparser.modal.Metadata;
import tw.galtalio.bike.blescan.gpxparser.modal.Track;
import tw.galtalio.bike.blescan.gpxparser.modal.TrackSegment;
import tw.galtalio.bike.blescan.gpxparser.modal.Waypoint;

/**
 * Also acts as the map-ready callback, so mapView.getMapAsync(this) in onCreate leads to
 * onMapReady on this instance.
 */
public class HisWorkoutActivity extends Activity implements OnMapReadyCallback{

    /**
     * Hands the cropped image to PhotoShareActivity; SharePhotoImage sets it just before starting
     * that activity instead of putting the bitmap in the intent.
     */
    public static Bitmap m_Bitmap;
    /**
     * Request codes that onActivityResult uses to tell the gallery pick, the camera capture and
     * the crop results apart.
     */
    private static final int PHOTO = 99; // 相簿
    private static final int CAMERA = 66; // 相機
    private static final int CUT_OK = 199; // 剪下

    TextView m_tvInZoomTime;
    TextView m_tvAvgHartRate;
    TextView m_tvBestHartRate;
    TextView m_tvAvgSpeed;
    TextView m_tvMaxSpeed;
    TextView m_tvAvgPace;
    TextView m_tvBestPace;
    TextView m_tvAvgCadance;
    TextView m_tvMaxCadance;
    TextView m_tvCalories;
    TextView m_tvMinEle;
    TextView m_tvMaxEle;
    TextView m_tvEleGain;
    TextView m_tvEleLoss;
    TextView m_tvPace;
    TextView m_tvCadence;
    RelativeLayout m_RelativeLayoutPace;
    RelativeLayout m_RelativeLayoutCad;
    /**
     * Static, so it outlives this activity and is overwritten field by field on each load; if no
     * row matches the UUID, the fields keep what the previous load left.
     */
    public static MainWorkoutInfo mainWorkoutInfo = new MainWorkoutInfo();
    String m_strUUID;
    MapView mapView;
    Polyline line;
    /**
     * Route vertices in recorded order, rebuilt by ProcessLaiLongPoint and read by onMapReady and
     * redrawLine.
     */
    public static ArrayList<LatLng> points = new ArrayList<>();
    boolean mLocationPermissionGranted = false;
    GoogleMap map;
    private DisplayMetrics mPhone;

    /**
     * Matched in onRequestPermissionsResult to pick out the fine-location request result.
     */
    final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    /**
     * Initial camera zoom used when the map centres on the first route point.
     */
    float MAP_ZOOM = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_his_workout);

        mPhone = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mPhone);

        // May be null if the extra is absent; it is passed as is to both database queries.
        m_strUUID = getIntent().getStringExtra("UUID");

        // Must run before SetupView and ProcessLaiLongPoint, because both read the fields this
        // query fills into mainWorkoutInfo.
        QueryMainValueDB();

        mapView = (MapView) findViewById(R.id.mapView);
        // The MapView must receive the activity's onCreate bundle before getMapAsync; it is also
        // assigned here before SetupView, which may hide it.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        SetupView();
        // Fills points for onMapReady, which draws the line only when the list is non-empty.
        ProcessLaiLongPoint();
    }

    void SetupView(){
        TextView tv1 = (TextView)findViewById(R.id.textViewDate);
        tv1.setText(mainWorkoutInfo.strCurDate);

        TextView tv2 = (TextView)findViewById(R.id.textViewDisDur);
        // One label shows distance with its unit followed by the duration text; the distance goes
        // through UnitTranslate, so it appears in the unit chosen there.
        tv2.setText(String.format(Locale.US, ConfigInfo.DATA_FORMAT + "%s," + "%s", UnitTranslate.GetDistance(mainWorkoutInfo.fDistance), UnitTranslate.GetDistanceUnit(), mainWorkoutInfo.strDuration));

        m_tvAvgPace = (TextView) findViewById(R.id.textViewAvgPace);
        m_tvBestPace = (TextView) findViewById(R.id.textViewBestPace);
        m_tvAvgPace.setText(String.format("%s%s", UnitTranslate.FormatPaceMinute(UnitTranslate.GetPace(mainWorkoutInfo.dbAvgPace)), UnitTranslate.GetPaceUnit()));
        m_tvBestPace.setText(String.format("%s%s", UnitTranslate.FormatPaceMinute(UnitTranslate.GetPace(mainWorkoutInfo.dbBestPace)), UnitTranslate.GetPaceUnit()));

        m_tvAvgSpeed = (TextView) findViewById(R.id.textViewAvgSpeed);
        m_tvMaxSpeed = (TextView) findViewById(R.id.textViewMaxSpeed);
        m_tvAvgSpeed.setText(String.format(Locale.US, ConfigInfo.DATA_FORMAT + "%s", UnitTranslate.GetSpeed(mainWorkoutInfo.avg_speed), UnitTranslate.GetSpeedUnit()));
        m_tvMaxSpeed.setText(String.format(Locale.US, ConfigInfo.DATA_FORMAT + "%s", UnitTranslate.GetSpeed(mainWorkoutInfo.max_speed), UnitTranslate.GetSpeedUnit()));

        m_tvAvgCadance = (TextView) findViewById(R.id.textViewAvgCadance);
        m_tvMaxCadance = (TextView) findViewById(R.id.textViewMaxCadance);
        m_tvAvgCadance.setText(String.format(Locale.US, "%d rpm", mainWorkoutInfo.avg_cadence));
        m_tvMaxCadance.setText(String.format(Locale.US, "%d rpm", mainWorkoutInfo.max_cadence));

        m_tvInZoomTime = (TextView)findViewById(R.id.textViewZoneTime);
        m_tvAvgHartRate = (TextView)findViewById(R.id.textViewAvgHeartRate);
        m_tvBestHartRate = (TextView)findViewById(R.id.textViewMaxHeartRate);
        m_tvInZoomTime.setText(mainWorkoutInfo.strInZoomTime);
        m_tvAvgHartRate.setText(String.format(Locale.US, "%d bpm", mainWorkoutInfo.avg_heart_rate));
        m_tvBestHartRate.setText(String.format(Locale.US, "%d bpm", mainWorkoutInfo.max_heart_rate));

        m_tvCalories = (TextView)findViewById(R.id.textViewCalories);
        m_tvCalories.setText(String.format(Locale.US, ConfigInfo.DATA_FORMAT + "kcal", mainWorkoutInfo.caloreis));

        m_tvMinEle = (TextView)findViewById(R.id.textViewMinEle);
        m_tvMaxEle = (TextView)findViewById(R.id.textViewMaxEle);
        m_tvEleGain = (TextView)findViewById(R.id.textViewEleGain);
        m_tvEleLoss = (TextView)findViewById(R.id.textViewEleLoss);

        // Gain is shown as an absolute value, while loss and the min/max elevations are converted
        // as stored.
        m_tvEleGain.setText(String.format(Locale.US, ConfigInfo.DATA_FORMAT + "%s", UnitTranslate.GetElevation(Math.abs(mainWorkoutInfo.dbGainEle)), UnitTranslate.GetElevationUnit()));
        m_tvEleLoss.setText(String.format(Locale.US, ConfigInfo.DATA_FORMAT + "%s", UnitTranslate.GetElevation(mainWorkoutInfo.dbLossEle), UnitTranslate.GetElevationUnit()));
        m_tvMinEle.setText(String.format(Locale.US, ConfigInfo.DATA_FORMAT + "%s", UnitTranslate.GetElevation(mainWorkoutInfo.dbMinEle), UnitTranslate.GetElevationUnit()));
        m_tvMaxEle.setText(String.format(Locale.US, ConfigInfo.DATA_FORMAT + "%s", UnitTranslate.GetElevation(mainWorkoutInfo.dbMaxEle), UnitTranslate.GetElevationUnit()));

        ImageView imageView = ((ImageView)findViewById(R.id.workout_type));
        imageView.setImageResource(mainWorkoutInfo.sport_type == ConfigInfo.SPORT_BIKE ? R.drawable.cycling_icon : R.drawable.running_icon);

        m_RelativeLayoutPace = (RelativeLayout)findViewById(R.id.relativeLayoutPace);
        m_tvPace = (TextView)findViewById(R.id.textViewPace);

        m_RelativeLayoutCad = (RelativeLayout)findViewById(R.id.RelativeLayoutCadence);
        m_tvCadence = (TextView)findViewById(R.id.textViewMapCadenceType);

        // Cycling hides the pace block and any other sport hides the cadence block, so exactly one
        // of the two stays visible.
        if(mainWorkoutInfo.sport_type == ConfigInfo.SPORT_BIKE){
            m_RelativeLayoutPace.setVisibility(View.GONE);
            m_tvPace.setVisibility(View.GONE);
        }
        else{
            m_RelativeLayoutCad.setVisibility(View.GONE);
            m_tvCadence.setVisibility(View.GONE);
        }
        // For data type 1 the elevation block, the list/chart buttons and the map are all hidden;
        // the buttons become INVISIBLE so they keep their space, the rest GONE.
        if(mainWorkoutInfo.iDataType == 1){
            RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.llElevation);
            Button buttonList = (Button)findViewById(R.id.buttonList);
            Button buttonChart = (Button)findViewById(R.id.buttonChart);
            TextView textViewEleTitle = (TextView)findViewById(R.id.textViewEleTitle);
            buttonList.setVisibility(View.INVISIBLE);
            buttonChart.setVisibility(View.INVISIBLE);
            relativeLayout.setVisibility(View.GONE);
            textViewEleTitle.setVisibility(View.GONE);

            mapView.setVisibility(View.GONE);
        }
    }

    /**
     * Splits the ';'-separated latitude and longitude strings and pairs them by index, so
     * "25.0;25.1" with "121.5;121.6" yields two points. The longitude string must have at least as
     * many entries as the latitude one, and each entry must parse as a double or Double.valueOf
     * throws. An empty or null latitude leaves points empty.
     */
    void ProcessLaiLongPoint() {
        // Cleared first because the list is static and would otherwise keep the previous workout's
        // route.
        points.clear();
        if(mainWorkoutInfo.latitude == null || mainWorkoutInfo.latitude.length() <= 0)
            return;
        String[] lat = mainWorkoutInfo.latitude.split(";");
        String[] longi = mainWorkoutInfo.longitude.split(";");

        for(int i = 0; i < lat.length; i++){
            LatLng ll = new LatLng(Double.valueOf(lat[i]), Double.valueOf(longi[i]));
            points.add(ll);
        }
    }

    /**
     * Copies the first row matching m_strUUID into mainWorkoutInfo, reading columns by position,
     * so this order must match the column order of QueryMainDataFromUUID.
     */
    void QueryMainValueDB(){

        Cursor c = ConfigInfo.m_dataDBProcess.QueryMainDataFromUUID(m_strUUID);

        if(c.moveToNext()){
            mainWorkoutInfo.iID = c.getInt(0);
            mainWorkoutInfo.fDistance = c.getFloat(1);
            // Stored duration is in milliseconds; 3725000 becomes 3725 s, which formats as
            // 01:02:05 (3725/3600 = 1 h, 125/60 = 2 min, 5 s).
            long duration = c.getInt(2)/ 1000;
            Long hours = duration /3600;
            Long minutes = (duration % 3600)/ 60;
            Long seconds = duration % 60;
            mainWorkoutInfo.strDuration = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
            mainWorkoutInfo.strUUID = c.getString(3);
            mainWorkoutInfo.strCurDate = c.getString(4);
            mainWorkoutInfo.avg_speed = c.getFloat(5);
            mainWorkoutInfo.max_speed = c.getFloat(6);
            mainWorkoutInfo.avg_cadence = c.getInt(7);
            mainWorkoutInfo.max_cadence = c.getInt(8);
            mainWorkoutInfo.avg_heart_rate = c.getInt(9);
            mainWorkoutInfo.max_heart_rate = c.getInt(10);
            mainWorkoutInfo.caloreis = c.getDouble(11);
            mainWorkoutInfo.sport_type = c.getInt(12);
            mainWorkoutInfo.latitude = c.getString(14);
            mainWorkoutInfo.longitude = c.getString(15);
            mainWorkoutInfo.strInZoomTime = c.getString(16);
            mainWorkoutInfo.dbMinEle = c.getDouble(17);
            mainWorkoutInfo.dbMaxEle = c.getDouble(18);
            mainWorkoutInfo.dbGainEle = c.getDouble(19);
            mainWorkoutInfo.dbLossEle = c.getDouble(20);
            mainWorkoutInfo.dbAvgPace = c.getDouble(21);
            mainWorkoutInfo.dbBestPace = c.getDouble(22);
            mainWorkoutInfo.iDataType = c.getInt(23);
        }

        // Closed after the read whether or not a row was found.
        c.close();
    }

    @Override
    public void onMapReady(GoogleMap googleMap){
        // Kept so redrawLine can clear and draw on this map later.
        map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(false);
        //Check Location Permission: only the location layer needs it, the stored route does not.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The location layer stays off either way.
            map.setMyLocationEnabled(false);
        }
        // Initialises the maps library before the camera factory below is used, then resumes the
        // view so it renders.
        MapsInitializer.initialize(this);
        mapView.onResume();


        // Any tap on the small map opens HisMapsActivity without extras and without a transition
        // animation.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener(){
            @Override
            public void onMapClick(LatLng latLng) {
                Intent intent = new Intent(HisWorkoutActivity.this, HisMapsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        // With no stored route the camera stays at its default; otherwise it centres on the first
        // point at MAP_ZOOM and draws the full line.
        if(points.size() > 0){
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), MAP_ZOOM));
            redrawLine();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Reset first so any other request code, or a cancelled request with empty result arrays,
        // leaves the flag false.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;

                }
            }
        }
    }

    /**
     * Opens the chart screen for the same workout by passing the UUID along.
     */
    public void onGraphClick(View v){
        Intent intent = new Intent(this, HistoryChartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("UUID", m_strUUID);
        startActivity(intent);
    }

    /**
     * Toggles the share panel by its current visibility, sliding it up when hidden and down when
     * shown; v is not read, so callers pass null.
     */
    public void onShareClick(View v){

        ViewGroup mainContent = (ViewGroup)findViewById(R.id.layoutShare);

        if(!isPanelShown()){
            // For data type 1 the GPX option's layout is disabled before the panel is shown.
            if(mainWorkoutInfo.iDataType == 1){
                RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.rlGPXLayout);
                relativeLayout.setEnabled(false);
            }
            Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            mainContent.startAnimation(bottomUp);
            mainContent.setVisibility(View.VISIBLE);
        }
        else {
            Animation bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
            mainContent.startAnimation(bottomDown);
            mainContent.setVisibility(View.GONE);
        }
    }

    /**
     * The panel counts as shown only when VISIBLE, so both GONE and INVISIBLE mean hidden.
     */
    private boolean isPanelShown() {
        ViewGroup  mainContent = (ViewGroup)findViewById(R.id.layoutShare);
        return mainContent.getVisibility() == View.VISIBLE;
    }

    public void onPhotoShareClick(View v){
        // Toggles the share panel, closing it if it is open, before the camera/gallery choice
        // appears.
        onShareClick(null);

        Dialog dialog = onCreateDialogSingleChoice();
        dialog.show();
    }

    /**
     * Builds one GPX track segment from the detail rows of this workout, in cursor order. Each row
     * becomes a waypoint with position, elevation, time and HR/SPEED/CADENCE extension values.
     * Cadence, heart rate and distance are stored as floats and truncated by the int cast, so 87.9
     * becomes 87.
     */
    TrackSegment ProcessTrackSegment(){
        TrackSegment trackSegment = new TrackSegment();
        Cursor c2 = ConfigInfo.m_dataDBProcess.QueryDetailDataFromUUID(m_strUUID);
        while(c2.moveToNext()){
            DetailWorkoutInfo  detailWorkoutInfo = new DetailWorkoutInfo();
            detailWorkoutInfo.iID = c2.getInt(0);
            detailWorkoutInfo.fSpeed = c2.getFloat(1);
            detailWorkoutInfo.iCadance = (int)c2.getFloat(2);
            detailWorkoutInfo.heart_rate = (int)c2.getFloat(3);
            detailWorkoutInfo.distance = (int)c2.getFloat(4);
            detailWorkoutInfo.latitude= c2.getString(5);
            detailWorkoutInfo.longitude = c2.getString(6);
            detailWorkoutInfo.strDateTime = c2.getString(8);
            detailWorkoutInfo.sport_type = c2.getInt(9);
            detailWorkoutInfo.elevation =c2.getDouble(10);

            // Row times must match "yyyy-MM-dd HH:mm:ss" and are read in the device's default time
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date curDate = sdf.parse(detailWorkoutInfo.strDateTime);
                // A row whose time fails to parse is skipped through the ParseException catch, but
                // a malformed coordinate throws NumberFormatException, which is not caught here.
                Waypoint wayPoint = new Waypoint(Double.valueOf(detailWorkoutInfo.latitude), Double.valueOf(detailWorkoutInfo.longitude));
                wayPoint.setElevation(detailWorkoutInfo.elevation);
                wayPoint.setTime(curDate);
                wayPoint.addExtensionData("HR", Integer.toString(detailWorkoutInfo.heart_rate) );
                wayPoint.addExtensionData("SPEED", Float.toString(detailWorkoutInfo.fSpeed) );
                wayPoint.addExtensionData("CADENCE", Integer.toString(detailWorkoutInfo.iCadance) );
                trackSegment.addWaypoint(wayPoint);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The cursor is closed only after the whole loop; an exception thrown inside the loop
        // skips this close.
        c2.close();

        return trackSegment;
    }

    /**
     * Serialises a DOM document to a string with an identity transform, using the transformer's
     * default output settings.
     */
    public static String getStringFromDocument(Document doc) throws TransformerException {
        DOMSource domSource = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.transform(domSource, result);
        return writer.toString();
    }
    /**
     * Writes the workout as a GPX file in the external storage root and opens a send chooser with
     * that file attached. The file name is "Sample Workout_<Cycling|Running>_<yyyyMMddHHmm of the
     * start time>"; if the start time fails to parse, metadata gets no time and the stamp is
     * empty, so the name ends with "_".
     */
    public void onFileShareClick(View v){
        onShareClick(null);

        GPX gpx = new GPX();
        gpx.setVersion("1.0.4");
        gpx.setCreator("SampleVendor");
        Metadata metaData = new Metadata();
        metaData.addLink(new Link("N/A"));

        // Parses the stored start time and re-formats it as a 12-digit minute stamp for the file
        // name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmm");

        String strDateStamp = "";
        Date curDate = null;
        try {
            curDate = sdf.parse(mainWorkoutInfo.strCurDate);
            metaData.setTime(curDate);
            strDateStamp = timeStampFormat.format(curDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }



        gpx.setMetadata(metaData);
        Track track = new Track();
        // Name and type both follow the sport: "Cycling" for bike, "Running" for anything else.
        track.setName(mainWorkoutInfo.sport_type == ConfigInfo.SPORT_BIKE ? "Cycling" : "Running");
        track.setType(mainWorkoutInfo.sport_type == ConfigInfo.SPORT_BIKE ? "Cycling" : "Running");
        track.addTrackSegment(ProcessTrackSegment());
        gpx.addTrack(track);

        String strFileName = String.format("Sample Workout_%s_%s",
                mainWorkoutInfo.sport_type == ConfigInfo.SPORT_BIKE ? "Cycling" : "Running",
                strDateStamp);
        File file = new File(Environment.getExternalStorageDirectory().getPath(), strFileName+".gpx");

        GPXWriter writer = new GPXWriter();

        // The stream is closed by try-with-resources; a write error is only printed, and the
        // chooser below still opens with whatever file exists.
        try (FileOutputStream fos = new FileOutputStream(file.getAbsolutePath())) {
            writer.writeGPX(gpx, fos);
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (TransformerException e1) {
            e1.printStackTrace();
        } catch (IOException e2){
            e2.printStackTrace();
        }

        // Recipient and body are empty strings, so only subject and attachment carry content.
        email(this, "", strFileName, "", file.getAbsolutePath());
    }

    /**
     * Sends one file through ACTION_SEND_MULTIPLE with a one-item EXTRA_STREAM list; an empty
     * emailTo still puts a one-element recipient array into the intent.
     */
    public static void email(Context context, String emailTo, String subject
            , String emailText, String filePath) {

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        emailIntent
                .putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailTo});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
        ArrayList<Uri> uris = new ArrayList<Uri>();

        uris.add(Uri.fromFile(new File(filePath)));

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // Wrapped in a chooser so the user picks the sending app every time.
        context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    /**
     * Lists two choices; index 0 takes a new photo with the camera, any other index picks an
     * existing image.
     */
    public Dialog onCreateDialogSingleChoice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CharSequence[] array = { getResources().getText(R.string.New_photo),
                getResources().getText(R.string.Exist_photo) };

        builder.setItems(array, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    OpenCamera();
                } else {
                    TakePhoto();
                }
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Starts the camera app with EXTRA_OUTPUT pointing at a fresh "Origial.jpg", so the full-size
     * image lands in that file rather than in the result intent.
     */
    void OpenCamera(){
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 讓相機應用程式將照片寫到目前指定的臨時路徑
        // The following sets up a temporary location (file) to pass to the
        // camera app, which it will
        // save the full-sized photo to. This path will be passed via the
        // Intent's extras.
        ConfigInfo.m_OrgimageUri = getTmpUri("Origial.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, ConfigInfo.m_OrgimageUri);
        startActivityForResult(intent, CAMERA);
    }

    /**
     * Opens the system content picker filtered to images; the result arrives with the PHOTO
     * request code.
     */
    void TakePhoto(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, PHOTO);
    }

    /**
     * Returns a file URI in a "WorkingWithPhotosApp" folder on external storage and deletes any
     * old file of that name first. The delete lets the CAMERA result treat "file exists" as
     * "camera wrote a new image".
     */
    private Uri getTmpUri(String name) {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(),
                "WorkingWithPhotosApp");
        // Create the storage directory if it does not exist
        mediaStorageDir.mkdirs();
        File file = new File(mediaStorageDir, name);
        if (file.exists()) {
            file.delete();
        }
        return Uri.fromFile(file);
    }

    /**
     * 呼叫系統剪下功能
     *
     * @param uri
     */
    public void clipPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*"); // 想要剪下的檔案
        // crop為true是設定在開啟的Intent中設置顯示的VIEW可剪下
        intent.putExtra("crop", "true");
        // aspectX, aspectY, outputX, outputY
        // 是分別為當要剪下圖片比例為x/y 的方形，輸出圖片為 outputX，outputY
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        ConfigInfo.m_imageUri = getTmpUri("Crop.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, ConfigInfo.m_imageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CUT_OK);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The file was deleted before capture, so cropping starts only when the camera actually
        // wrote it.
        if (requestCode == CAMERA) {
            File mCameraFile = new File(ConfigInfo.m_OrgimageUri.getPath());
            if (mCameraFile.exists())
                clipPhoto(ConfigInfo.m_OrgimageUri); // 剪下照片

        } else if (requestCode == PHOTO) {  // PHOTO 單選
            if (intent != null) {
                // A single pick arrives as getData without ClipData and is cropped straight from
                // the returned URI.
                if (intent.getData() != null && intent.getClipData() == null) {
                    ConfigInfo.m_OrgimageUri = intent.getData();
                    clipPhoto(ConfigInfo.m_OrgimageUri); // 剪下照片
                } else if (intent.getClipData() != null) { // 多選時取第一張
                    ClipData cd = intent.getClipData();
                    if (cd.getItemCount() > 0) {
                        ConfigInfo.m_OrgimageUri = cd.getItemAt(0).getUri();
                        ContentResolver cr = this.getContentResolver();
                        try (InputStream in = cr.openInputStream(ConfigInfo.m_OrgimageUri)) {
                            // Might want to set upper maximums for this to avoid the "Had To Resize too LARGE" error
                            Bitmap mBitmap = BitmapFactory.decodeStream(in);
                            // Reuses the temp file name, so a previous camera image at that path
                            // is deleted before the new one is written.
                            ConfigInfo.m_OrgimageUri = getTmpUri("Origial.jpg");
                            // Store file as JPEG
                            SaveImage(mBitmap, ConfigInfo.m_OrgimageUri);
                        } catch (IOException e) {
                        }
                        // Runs even when reading the picked image failed, in which case the crop
                        // gets the temp URI whose file may not exist.
                        clipPhoto(ConfigInfo.m_OrgimageUri); // 剪下照片
                    }
                }
            }
        } else if (CUT_OK == requestCode) {
            // Prefers the crop output file; if it is missing and a result intent came back, the
            // intent's data URI is used instead.
            Uri mUri = ConfigInfo.m_imageUri;
            if (intent != null)
            {
                // Fall back to the URI returned by the crop app when the output file is missing
                if (!(new File(mUri.getPath()).exists()))
                    mUri = intent.getData();
            }
            if (mUri != null)
            {
                ContentResolver cr = this.getContentResolver();
                try (InputStream in = cr.openInputStream(mUri))
                {
                    Bitmap mBitmap = BitmapFactory.decodeStream(in);
                    SharePhotoImage(mBitmap);
                }
                catch (IOException e)
                {
                 }
            }
            else
            {
                Bundle bundle = intent.getExtras();
                if (bundle != null)
                {
                    Bitmap bitmap = bundle.getParcelable("data");
                    SharePhotoImage(bitmap);
                }
            }
        }
        // Called after handling so the base class also sees every result.
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * Replaces the file at mUri's path with the bitmap as JPEG at quality 90. Any exception,
     * including a null bitmap from a failed decode, is printed and leaves the file absent.
     */
    private void SaveImage(Bitmap finalBitmap, Uri mUri) {
        File file = new File(mUri.getPath());
        if (file.exists())
            file.delete();
        try (FileOutputStream out = new FileOutputStream(file)) {
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Shrinks only images wider than firstscalwidth, keeping the aspect ratio: width 1000 with
     * target 500 gives factor 0.5, so 1000×800 becomes 500×400. Narrower images are returned
     * unchanged.
     */
    private Bitmap ScalePic(Bitmap bitmapOrg , int firstscalwidth){

        int bmpWidth = bitmapOrg.getWidth();


        if(bmpWidth>firstscalwidth){
            float yufactor = (float)firstscalwidth/bmpWidth;

            Matrix matrix = new Matrix();
            matrix.setScale(yufactor, yufactor);
            Bitmap bmpSmall = Bitmap.createBitmap(bitmapOrg, 0, 0,
                    bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, false);

            return bmpSmall;
        }else {

            return bitmapOrg;
        }
    }

    /**
     * Opens PhotoShareActivity one second later through a Handler on the calling thread's looper;
     * the bitmap is stored in m_Bitmap only when the delayed task runs.
     */
    void SharePhotoImage(final Bitmap bmp){

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(HisWorkoutActivity.this, PhotoShareActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                m_Bitmap = bmp;
                startActivity(intent);
            }
        }, 1000);
    }

    /**
     * Clears everything on the map, then draws one red, 8-pixel geodesic polyline through points
     * in list order and keeps it in line.
     */
    private void redrawLine() {
        map.clear();
        PolylineOptions options = new PolylineOptions().width(8).color(Color.RED).geodesic(true);
        for (int i = 0; i < points.size(); i++) {
            LatLng point = points.get(i);
            options.add(point);
        }
        line = map.addPolyline(options);
    }

}
