/*
 * Shows the splash layout for DELAY milliseconds, then starts MainBikeActivity and finishes
 * itself, so the splash screen is not left in the back stack. Back presses are ignored during the
 * wait, so the delayed Runnable is the only way on.
 */
package tw.galtalio.bike.blescan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashscreenActivity extends Activity
{

    private static final int DELAY = 1000;

    @Override
    public void onBackPressed()
    {
       // Back is ignored while the splash screen is shown
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splashscreen);

        // The Handler is created on the main thread and runs the Runnable there once the delay has
        // passed.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                Intent MainIntent = new Intent(SplashscreenActivity.this, MainBikeActivity.class);
                MainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(MainIntent);

                finish();
            }
        }, DELAY);


    }

    private byte[] invertEndianness( byte[] data )
    {
        if( data == null )
        {
            return null;
        }

        final byte[] ret = new byte[data.length];

        for( int i = 0; i < ret.length; i++ )
        {
            ret[i] = data[ret.length - i - 1];
        }

        return ret;
    }
}
