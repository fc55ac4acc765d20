package jp.ralmedor.turtle_mitsui.turtle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

/**
 * Shows the splash layout for three seconds, then opens MainActivity, and finishes itself two
 * seconds after that unless the user has already left.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // non title
        setContentView(R.layout.splash);
        Handler hdl = new Handler();
        hdl.postDelayed(new splashHandler(), 3000);
    }

    class splashHandler implements Runnable {
        public void run() {
            // The user left the splash with back: the app stays closed.
            if (isFinishing()) {
                return;
            }
            Intent intent = new Intent(getApplication(), MainActivity.class);
            // With this flag the main screen appears with no transition animation.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);// push to main acitvity.
            Handler hd = new Handler();
            // The splash is finished only after a further two seconds, so it stays behind
            // MainActivity rather than closing at once.
            hd.postDelayed(new splashHandler2(), 2000);
        }
    }

    class splashHandler2 implements Runnable {
        public void run() {
            finish();// finish splash
        }
    }
}
