/*
 * Tests the refresher thread (main.thread) that MainActivity starts when a page finishes loading.
 * On the walk screen with auto count, it reads today's steps from DBAdapter, hands them to the
 * page as javascript: URLs, and posts them with the WebView's cookie to the endpoint a StepApiStub
 * serves. The activity's WebView is swapped for a PageView, so every URL loaded is recorded in
 * order. The refresher runs off the main thread, so the test sleeps and idles the main looper
 * while it waits for loads.
 */
package jp.ralmedor.turtle_mitsui.turtle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.StepApiStub;

@RunWith(RobolectricTestRunner.class)
public class StepRefresherTest {
    /** The page's WebView, keeping every URL the app loads into it. */
    static class PageView extends WebView {
        /**
         * Kept in call order, so tests compare the exact sequence of loads.
         */
        final List<String> urls = new ArrayList<>();

        PageView(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            urls.add(url);
            // super is still called so the shadow's last loaded URL and getUrl() stay current.
            super.loadUrl(url);
        }
    }

    private StepApiStub stub;
    private MainActivity main;
    private MainActivity.JavaScriptInterface turtle;
    private WebViewClient client;
    private PageView page;

    @Before
    public void setUp() throws Exception {
        // Both Const URLs are set before the activity is built, so the refresher's post reaches
        // this server.
        stub = StepApiStub.start(0);
        Const.DOMAIN = stub.url("/front/");
        Const.TURTLE_API_URL = stub.url("/front/private/Walk/Index.aspx");
        // Set for Const.DOMAIN, so the post to the API path under it carries this cookie.
        CookieManager.getInstance().setCookie(Const.DOMAIN, "sid=walker");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) main.findViewById(R.id.webView);
        turtle = (MainActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("Turtle");
        client = shadowOf(web).getWebViewClient();
        page = new PageView(main);
        // The replacement takes the old view's id and its first slot in the parent, so
        // findViewById(R.id.webView) now returns it. The client taken from the old view is then
        // called with the PageView as its argument.
        page.setId(R.id.webView);
        ViewGroup parent = (ViewGroup) web.getParent();
        parent.removeView(web);
        parent.addView(page, 0);
    }

    @After
    public void tearDown() {
        if (main.thread != null) {
            main.thread.close();
        }
        stub.stop();
    }

    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        // Today's local date minus days, in the same yyyy-MM-dd form the pages and DBAdapter use.
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    /** The walk page with automatic counting finishes loading; waits for the refresher's first pass. */
    private void openWalkPage(String date) throws InterruptedException {
        // Reports the walk screen with the given date and auto-count flag "1". It then loads the
        // walk page and clears the recorded URLs, so only the refresher's loads remain before the
        // finish is reported.
        turtle.recieveScreenId("customer", date, "1");
        page.loadUrl(Const.DOMAIN + "private/walk/index.aspx");
        page.urls.clear();
        client.onPageFinished(page, page.getUrl());
        // Waits at most 100 × 50 ms = 5 s. It stops early at the first recorded load, or once the
        // refresher clears runflg. Each idle runs whatever the refresher posted to the main
        // looper, so its loads happen.
        for (int i = 0; i < 100 && page.urls.isEmpty() && main.thread.runflg; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void postsTodaysStepsAndHandsThemToThePage() throws Exception {
        DBAdapter db = new DBAdapter(main).open();
        db.saveSteps("1.0");
        db.saveSteps("1.0");
        db.close();
        String[] windows = new String[13];
        Arrays.fill(windows, "0");
        // Both saves carry the current time, so only the current hour's slot, hour/2, holds 2. At
        // 14:xx that is slot 7. The other 12 stay "0".
        windows[Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 2] = "2";

        openWalkPage(daysAgo(0));
        // The page gets the total first, then the 13 two-hour slots.
        assertEquals(Arrays.asList("javascript:setstep(2)", "javascript:setGraph(" + String.join(",", windows) + ")"), page.urls);
        // The stub queues each accepted post. A 5 s poll gives the refresher's network call time
        // to arrive.
        StepApiStub.Post post = stub.posts.poll(5, TimeUnit.SECONDS);
        assertEquals("1", post.form().get("TURTLE"));
        assertEquals(daysAgo(0), post.form().get("activity_exec_date"));
        assertEquals("2", post.form().get("today_steps"));
        assertEquals("0", post.form().get("distance"));
        assertEquals("sid=walker", post.cookie());
    }

    @Test
    public void noStepsYetShowsZeroWithoutPosting() throws Exception {
        openWalkPage(daysAgo(0));
        // With no rows the page gets only setstep(0), with no graph, and nothing reaches the
        // server within 500 ms.
        assertEquals(Arrays.asList("javascript:setstep(0)"), page.urls);
        assertNull(stub.posts.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void oldDatePostsOlddataAndStops() throws Exception {
        openWalkPage(daysAgo(3));
        // For a date three days back the refresher posts "olddata" in place of a step count, then
        // stops without loading anything into the page.
        assertEquals("olddata", stub.posts.poll(5, TimeUnit.SECONDS).form().get("today_steps"));
        assertFalse(main.thread.runflg);
        assertTrue(page.urls.isEmpty());
    }

    @Test
    public void changeStepStopsTheRefresher() {
        // Finishing any page, even login, starts the refresher, and changeStep("0") from the page
        // stops it.
        client.onPageFinished(page, Const.DOMAIN + "login.aspx");
        assertTrue(main.thread.runflg);
        turtle.changeStep("0");
        assertFalse(main.thread.runflg);
    }
}
