/*
 * Runs the real launch path with Const.DOMAIN and Const.TURTLE_API_URL pointed at a local
 * StepApiStub server, so the app's pages and step posts all go to loopback.
 */
package jp.ralmedor.turtle_mitsui.turtle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.StepApiStub;

/**
 * The app's start in Robolectric, the host here (README: mvn test -Dtest=AppStart): launches the
 * manifest's launcher activity as a phone does, lets its clock run until the splash has started the
 * next activity, creates that one and prints what it shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads back the port actually bound.
        // Both static Const URLs are set before the first activity is built, so anything the app
        // builds from them targets this server.
        StepApiStub stub = StepApiStub.start(0);
        Const.DOMAIN = stub.url("/front/");
        Const.TURTLE_API_URL = stub.url("/front/private/Walk/Index.aspx");

        Application app = RuntimeEnvironment.getApplication();
        // The package manager resolves the manifest's launcher activity, the same one a home
        // screen would start.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = launch(launch);
        System.out.println("started: " + splash.getLocalClassName());

        Intent next = null;
        // Robolectric's main looper runs on a paused clock. Each pass advances it by 100 ms, so
        // delayed tasks fire, and then asks for the next started intent. getNextStartedActivity
        // consumes the intent, so the loop ends on the first one seen.
        while (next == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        Activity main = launch(next);
        WebView webView = (WebView) main.findViewById(R.id.webView);
        System.out.println("started: " + main.getLocalClassName());
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("action bar shows: " + ((MainActivity) main).getSupportActionBar().isShowing());
        System.out.println("footer shows: " + main.findViewById(R.id.bottomLayout).isShown());

        // Advances the clock past the splash's finish, which SplashActivityTest places 2000 ms
        // after the next activity starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("splash finished: " + splash.isFinishing());
        stub.stop();
    }

    /**
     * Loads the intent's component class by name. asSubclass throws ClassCastException if it is
     * not an Activity. setup() then takes the activity through create, start and resume before it
     * is returned.
     */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
