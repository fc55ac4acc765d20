package jp.ralmedor.turtle_mitsui.turtle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;
    private WebView web;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) main.findViewById(R.id.webView);
    }

    @Test
    public void startsOnLoginPageWithBridgeAndBarsHidden() {
        assertEquals(Const.DOMAIN + "login.aspx", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(web).getJavascriptInterface("Turtle"));
        assertFalse(main.getSupportActionBar().isShowing());
        assertEquals(View.GONE, main.findViewById(R.id.bottomLayout).getVisibility());
    }
}
