/*
 * Shows a workout image with a logo, sport icon, distance and duration drawn on top, and shares it
 * as a PNG. onCreate reads the map bitmap and workout summary from static fields of
 * HisWorkoutActivity, so those must be set before this screen opens. overlay draws onto a copy,
 * and the result stays in m_bmpResult for onPhotoShareClick to save and send.
 */
package tw.galtalio.bike.blescan.history;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import tw.galtalio.bike.blescan.ConfigInfo;
import tw.galtalio.bike.blescan.R;

public class PhotoShareActivity extends Activity {
    ImageView m_imageViewType;
    /**
     * Set in onCreate and read by onPhotoShareClick, so sharing depends on onCreate having
     * finished.
     */
    Bitmap m_bmpResult;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_share);

        Bitmap iconTopLogo = BitmapFactory.decodeResource(getResources(), R.drawable.share_top_logo);
        // The icon is the running picture only when sport_type equals SPORT_RUN; any other type
        // gets the cycling picture.
        Bitmap iconBikeRun = BitmapFactory.decodeResource(getResources(),
                            HisWorkoutActivity.mainWorkoutInfo.sport_type== ConfigInfo.SPORT_RUN?
                            R.drawable.share_running:R.drawable.share_cycling);

        // "%.01f" gives one decimal place, so a distance of 12.36 is shown as "12.4".
        m_bmpResult = overlay(HisWorkoutActivity.m_Bitmap, iconTopLogo,iconBikeRun,
                String.format("%.01f",HisWorkoutActivity.mainWorkoutInfo.fDistance),
                String.format("%s",HisWorkoutActivity.mainWorkoutInfo.strDuration));
        m_imageViewType = (ImageView)findViewById(R.id.imageViewShare);
        m_imageViewType.setImageBitmap(m_bmpResult);


    }
    /**
     * Every size and position is scaled against a 509-pixel reference width, so the layout keeps
     * its proportions on any bitmap. Text height is measured from the sample "00:00:00" rather
     * than the real strings, so the baseline doesn't move with different digits. The source bitmap
     * is drawn first, since later drawing covers it.
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmpTopLogo, Bitmap bmpSportIcon, String strKM, String strTime) {

        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);//Paint.ANTI_ALIAS_FLAG使圖片不失真
        canvas.drawBitmap(bmp1, new Matrix(), paint);
        // Integer arithmetic truncates; for a 1018-pixel-wide image the logo is 176*1018/509 = 352
        // pixels wide. Its height scales with the image height instead.
        int logoWidth = 176*bmp1.getWidth()/509;
        int logoHeight = 54*bmp1.getHeight()/509;
        canvas.drawBitmap(bmpTopLogo, null, new Rect(0, 0, logoWidth, logoHeight), paint);
        paint.setColor(Color.WHITE);
        // 35sp is converted to pixels for this screen, then scaled by width over 509, so the text
        // scales with the image and not with the display.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 35, getResources().getDisplayMetrics())*bmp1.getWidth()/509);
        final int screenWidth = bmp1.getWidth();
        final int screenHeight = bmp1.getHeight();
        Rect bounds = new Rect();
        paint.getTextBounds("00:00:00", 0, "00:00:00".length(), bounds);
        int textLeftSpace = 80*bmp1.getWidth()/509;
        int textHeight = bounds.height();
        // The distance baseline sits one and a half text heights above the bottom edge.
        int y = screenHeight - textHeight*3/2;
        Rect bounds2 = new Rect();
        paint.getTextBounds(strKM, 0, strKM.length(), bounds2);
        // Right-aligns the distance, leaving an 80/509 gutter for the icon and "KM"; at 509 pixels
        // wide the gutter is 80 pixels.
        int x = screenWidth - bounds2.width() - textLeftSpace;
        canvas.drawText(strKM, x, y, paint);            // KM
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics())*bmp1.getWidth()/509);
        Rect bounds3 = new Rect();
        paint.getTextBounds(strTime, 0, strTime.length(), bounds3);
        // Time goes one text line lower plus a gap of 5/509 of the width, and is right-aligned
        // with only half the gutter.
        int y2 = y+textHeight+bmp1.getWidth()*5/509;
        int x2 = screenWidth - bounds3.width() - textLeftSpace/2;
        canvas.drawText(strTime, x2, y2, paint);        // time
        // At 509 pixels wide, iconLeft is 509 - 80 + 10 = 439, inside the gutter next to the
        // distance.
        int iconLeft = screenWidth - textLeftSpace + 10*bmp1.getWidth()/509;
        // The icon fills the band from one text height to half a text height above the distance
        // baseline, textHeight/2 + 10 pixels wide.
        canvas.drawBitmap(bmpSportIcon, null, new Rect(iconLeft, y-textHeight, iconLeft+textHeight/2+10, y-textHeight/2), null);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics())*bmp1.getWidth()/509);
        canvas.drawText("KM", iconLeft, y, paint);
        return bmOverlay;
    }



    public void onPhotoShareClick(View v)
    {
        try {
            String strTmpFullPathName = Environment.getExternalStorageDirectory().getPath();
            File fileTemporary_file_png = new File(strTmpFullPathName,"temporary_file.png");

            // The stream is closed before the file is made readable and shared, so the whole PNG
            // is written first.
            try (FileOutputStream out = new FileOutputStream(fileTemporary_file_png)) {
                m_bmpResult.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            }
            // Readable by all apps so the app receiving the share can open it; each share
            // overwrites the same file.
            fileTemporary_file_png.setReadable(true,false);

            Intent intShare = new Intent(Intent.ACTION_SEND);
            intShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileTemporary_file_png));
            intShare.setType("image/png");

            startActivity(intShare);
        }
        catch (Exception e)
        {
            // On any failure the error is only printed and no share screen opens.
            e.printStackTrace();
        }
    }


}
