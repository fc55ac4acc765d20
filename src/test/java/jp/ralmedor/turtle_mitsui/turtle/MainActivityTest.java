package jp.ralmedor.turtle_mitsui.turtle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;
    private WebView web;
    private MainActivity.JavaScriptInterface turtle;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) main.findViewById(R.id.webView);
        turtle = (MainActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("Turtle");
    }

    /** Plays the host's part of bindService with the binder of a real CountService. */
    static CountService bindableService() {
        Application app = RuntimeEnvironment.getApplication();
        CountService service = Robolectric.buildService(CountService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CountService.class), service.onBind(null));
        return service;
    }

    @Test
    public void startsOnLoginPageWithBridgeAndBarsHidden() {
        assertEquals(Const.DOMAIN + "login.aspx", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(web).getJavascriptInterface("Turtle"));
        assertFalse(main.getSupportActionBar().isShowing());
        assertEquals(View.GONE, main.findViewById(R.id.bottomLayout).getVisibility());
    }

    @Test
    public void dashboardWithAutoCountStartsAndBindsCountService() throws Exception {
        CountService service = bindableService();
        turtle.recieveScreenId("dashboard", "2026-12-14", "1");
        shadowOf(Looper.getMainLooper()).idle();

        Application app = RuntimeEnvironment.getApplication();
        assertEquals(CountService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(CountService.ACTION)));
        Field bound = MainActivity.class.getDeclaredField("countService");
        bound.setAccessible(true);
        assertSame(service, bound.get(main));

        // no step counter here: the walk page says so
        turtle.recieveScreenId("customer", "2026-12-14", "1");
        assertEquals("このデバイスでは歩数の自動取得が行なえません。\n歩数をタップして入力してください", ShadowToast.getTextOfLatestToast());
    }
}
