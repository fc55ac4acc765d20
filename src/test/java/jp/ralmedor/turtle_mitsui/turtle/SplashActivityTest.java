/*
 * Checks the splash screen's timing. It shows the icon_title logo in a window without a title bar,
 * starts MainActivity exactly 3000 ms after it was created, and finishes exactly 2000 ms later.
 * Pressing back before then starts nothing.
 */
package jp.ralmedor.turtle_mitsui.turtle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void showsSplashThenStartsMainAndFinishes() {
        // The clock is read before setup, so the waits below count from creation. Subtracting the
        // time already spent in setup brings the clock to 2999 ms after creation, one short of the
        // start.
        long created = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The content frame's first child is the inflated layout root, and its first child is the
        // logo.
        ViewGroup layout = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        ImageView logo = (ImageView) layout.getChildAt(0);
        assertEquals(R.mipmap.icon_title, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertTrue(splash.getWindow().hasFeature(Window.FEATURE_NO_TITLE));

        looper.idleFor(Duration.ofMillis(created + 2999 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // One more millisecond reaches 3000 ms, and the MainActivity intent appears.
        looper.idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Finishing is checked at 1999 and 2000 ms after the start, so it must happen exactly 2000
        // ms later.
        looper.idleFor(Duration.ofMillis(1999));
        assertFalse(splash.isFinishing());
        looper.idleFor(Duration.ofMillis(1));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backOnTheSplashStartsNothing() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Back is pressed well before the 3000 ms delay. After a full 3 s nothing has been
        // started.
        splash.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
