/*
 * Drives MainActivity as its web pages do, through the object the WebView exposes to JavaScript
 * under the name "Turtle". Each reported screen id sets the action bar, save item, calendar item
 * and footer from mPageCtrlMap. Results, popups, menu items, footer buttons and the back key then
 * load the URL or page function that screen maps to. Every check reads Robolectric shadow state:
 * the WebView's last loaded URL, view visibility, or the latest toast or dialog.
 */
package jp.ralmedor.turtle_mitsui.turtle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The one CountService instance whose binder is handed to any bindService for that component,
     * so a test can check the activity got this exact object.
     */
    private CountService service;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView web;
    private MainActivity.JavaScriptInterface turtle;

    @Before
    public void setUp() {
        // The host's part of bindService: MainActivity binds CountService on the dashboard.
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(CountService.class).create().get();
        // Registered before the activity is built, so a bind made during or after setup is
        // answered with this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CountService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        web = (WebView) main.findViewById(R.id.webView);
        // Null if the activity added no interface under "Turtle".
        // startsOnLoginPageWithBridgeAndBarsHidden asserts it exists.
        turtle = (MainActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("Turtle");
    }

    @After
    public void tearDown() {
        // thread stays null until a page finishes loading. When it exists it is closed so the
        // refresher does not run past the test.
        if (main.thread != null) {
            main.thread.close();
        }
    }

    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private CharSequence saveLabel() {
        return ((TextView) view(R.id.action_save_button)).getText();
    }

    private int logo() {
        // The logo is read from the appcompat toolbar's drawable by the resource id it was created
        // from, which tells icon from icon_title.
        Toolbar bar = (Toolbar) view(android.support.v7.appcompat.R.id.action_bar);
        return shadowOf(bar.getLogo()).getCreatedFromResId();
    }

    private boolean hasUp() {
        // True only when the DISPLAY_HOME_AS_UP bit is set in the bar's display options.
        return (main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void startsOnLoginPageWithBridgeAndBarsHidden() {
        assertEquals(Const.DOMAIN + "login.aspx", loaded());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(turtle);
        assertFalse(main.getSupportActionBar().isShowing());
        assertEquals(View.GONE, view(R.id.bottomLayout).getVisibility());
    }

    @Test
    public void screenIdSetsUpTheScreenFromThePageMap() {
        ActionBar ab = main.getSupportActionBar();
        // "customer" shows the bar with the TitleWalk title, the plain icon, an up arrow, a
        // visible save item labelled as a history link, the calendar hidden and the footer shown.
        turtle.recieveScreenId("customer");
        assertTrue(ab.isShowing());
        assertEquals(main.getString(R.string.TitleWalk), ab.getTitle());
        assertEquals(R.mipmap.icon, logo());
        assertTrue(hasUp());
        assertEquals(View.VISIBLE, view(R.id.action_save_button).getVisibility());
        assertEquals("履歴 >", saveLabel());
        assertEquals(View.GONE, view(R.id.action_calender).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.bottomLayout).getVisibility());

        // Moving from customer to activity_steps records customer as activity_steps' return screen
        // in the page map.
        turtle.recieveScreenId("activity_steps");
        assertEquals("customer", main.mPageCtrlMap.get("activity_steps").getReturnScreenId());

        // message_list hides both the save item and the footer.
        turtle.recieveScreenId("message_list");
        assertEquals(View.GONE, view(R.id.action_save_button).getVisibility());
        assertEquals(View.GONE, view(R.id.bottomLayout).getVisibility());

        // The dashboard switches to the title logo, drops the up arrow and shows the calendar
        // item.
        turtle.recieveScreenId("dashboard");
        assertEquals(R.mipmap.icon_title, logo());
        assertFalse(hasUp());
        assertEquals(View.VISIBLE, view(R.id.action_calender).getVisibility());

        // An unknown id leaves the screen as it was and shows the ErrorInvalidScreenId toast.
        turtle.recieveScreenId("nowhere");
        assertEquals(main.getString(R.string.ErrorInvalidScreenId), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileScreenHasNoSaveItemWithFlagOne() {
        // The second argument decides the profile screen. "1" hides the save item and uses the
        // TitleCustomerProfile title. "0" keeps save visible with a different title.
        turtle.recieveScreenId("customer_profile", "1");
        assertEquals(main.getString(R.string.TitleCustomerProfile), main.getSupportActionBar().getTitle());
        assertEquals(View.GONE, view(R.id.action_save_button).getVisibility());

        turtle.recieveScreenId("customer_profile", "0");
        assertEquals("プロフィール設定", main.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, view(R.id.action_save_button).getVisibility());
    }

    @Test
    public void dashboardWithAutoCountStartsAndBindsCountService() throws Exception {
        // The three-argument form passes a date and an auto-count flag. idle() runs what the
        // activity posted to the main looper, so the start, the receiver registration and the bind
        // are complete before the checks.
        turtle.recieveScreenId("dashboard", "2026-12-14", "1");
        shadowOf(Looper.getMainLooper()).idle();

        Application app = RuntimeEnvironment.getApplication();
        assertEquals(CountService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(CountService.ACTION)));
        // countService is private, so it is read by reflection to prove the bound service is the
        // instance from setUp.
        Field bound = MainActivity.class.getDeclaredField("countService");
        bound.setAccessible(true);
        assertSame(service, bound.get(main));

        // no step counter here: the walk page says so
        turtle.recieveScreenId("customer", "2026-12-14", "1");
        // The same "1" flag on customer, with no step counter sensor added here, shows this toast
        // asking for manual entry.
        assertEquals("このデバイスでは歩数の自動取得が行なえません。\n歩数をタップして入力してください", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageTitleReachesTheActionBar() {
        // The title a page sends replaces whatever title its screen id set.
        turtle.recieveScreenTitle("歩数の記録");
        assertEquals("歩数の記録", main.getSupportActionBar().getTitle());
    }

    @Test
    public void resultOneGoesBackOrThroughMemberRegistration() {
        turtle.recieveScreenId("config");
        // Coming from config, a "1" result on config_datesetting loads the config index page.
        turtle.recieveScreenId("config_datesetting");
        turtle.recieveResult("1");
        assertEquals(Const.DOMAIN + "private/config/index.aspx", loaded());

        // Each pair is a registration screen and the page a "1" result on it loads. Together they
        // chain the member registration through to the dashboard.
        String[][] steps = {{"customer_create", "entryprofile.aspx"}, {"customer_profile", "private/config/sportssetting.aspx"},
                {"activity_sportsExercise", "private/hm/regist.aspx"}, {"hm_settings", "private/dashboard.aspx"}};
        for (String[] step : steps) {
            turtle.recieveScreenId(step[0]);
            turtle.recieveResult("1");
            assertEquals(Const.DOMAIN + step[1], loaded());
        }

        turtle.recieveScreenId("message_edit");
        turtle.recieveResult("1");
        // On message_edit, success runs the page's returnMessageList function instead of loading a
        // page.
        assertEquals("javascript:returnMessageList()", loaded());
    }

    @Test
    public void failedResultsShowTheirMessageAndEnableSaveAgain() {
        turtle.recieveScreenId("config_datesetting");
        // Save is disabled first to show that a failed result turns it back on. "0" shows
        // ErrorSaveFailure and "-1" shows ErrorMessageEmpty.
        view(R.id.action_save_button).setEnabled(false);
        turtle.recieveResult("0");
        assertTrue(view(R.id.action_save_button).isEnabled());
        assertEquals(main.getString(R.string.ErrorSaveFailure), ShadowToast.getTextOfLatestToast());

        view(R.id.action_save_button).setEnabled(false);
        turtle.recieveResult("-1");
        assertTrue(view(R.id.action_save_button).isEnabled());
        assertEquals(main.getString(R.string.ErrorMessageEmpty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupsShowTheMessage() {
        turtle.hmPopup("今日のお知らせ");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("お知らせ", shadowOf(dialog).getTitle());
        assertEquals("今日のお知らせ", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("次回から表示しない", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // AlertDialog delivers button clicks through a posted message. The looper is idled before
        // checking that the negative button ran nextNone on the page.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:nextNone()", loaded());

        // smokePopup shows its text as a toast, not as a dialog.
        turtle.smokePopup("禁煙3日目");
        assertEquals("禁煙3日目", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void footerButtonsLoadTheirPages() {
        int[] buttons = {R.id.button_home, R.id.button_history, R.id.button_message, R.id.button_setting};
        // Paired with buttons by index: each footer button loads the page at the same position.
        String[] pages = {"private/dashboard.aspx", "private/histories.aspx", "private/message/index.aspx", "private/config/index.aspx"};
        for (int i = 0; i < buttons.length; i++) {
            view(buttons[i]).performClick();
            assertEquals(Const.DOMAIN + pages[i], loaded());
        }
    }

    @Test
    public void upFollowsTheReturnRules() {
        // Each row pairs a screen with what the up arrow loads there. message_edit runs a page
        // function rather than loading a URL.
        String[][] cases = {{"customer", Const.DOMAIN + "private/dashboard.aspx"}, {"histories", Const.DOMAIN + "private/dashboard.aspx"},
                {"message_edit", "javascript:returnMessageList()"}, {"message_list", Const.DOMAIN + "private/message/index.aspx"},
                {"graph", Const.DOMAIN + "private/walk/index.aspx"}};
        for (String[] c : cases) {
            turtle.recieveScreenId(c[0]);
            shadowOf(main).clickMenuItem(android.R.id.home);
            assertEquals(c[1], loaded());
        }
        // With back history made available, up on config_datesetting is answered by exactly one
        // goBack instead of a load.
        shadowOf(web).setCanGoBack(true);
        turtle.recieveScreenId("config_datesetting");
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void calendarAndSaveItemsDoTheirScreensAction() {
        turtle.recieveScreenId("dashboard");
        shadowOf(main).clickMenuItem(R.id.action_calender);
        assertEquals(Const.DOMAIN + "private/Calender.aspx", loaded());

        // Finishing a page starts the refresher, so the loop below can show that a save click
        // stops it.
        shadowOf(web).getWebViewClient().onPageFinished(web, loaded());
        String[][] cases = {{"activity_log", Const.DOMAIN + "private/activity/history.aspx"}, {"customer_calendar", "javascript:moveDashboard()"},
                {"activity_allinput", "javascript:Turtle.recieveResult(appChange())"}, {"config_datesetting", "javascript:Turtle.recieveResult(saveaction())"}};
        for (String[] c : cases) {
            turtle.recieveScreenId(c[0]);
            // After every save click the item stays disabled until a result arrives, and
            // failedResultsShowTheirMessageAndEnableSaveAgain shows a result re-enabling it. The
            // two javascript cases wrap the page's own function so its return value comes back
            // through recieveResult.
            shadowOf(main).clickMenuItem(R.id.action_save_button);
            assertEquals(c[1], loaded());
            assertFalse(view(R.id.action_save_button).isEnabled());
        }
        assertFalse(main.thread.runflg);
    }

    @Test
    public void backKeyClosesOnDashboardAndGoesBackElsewhere() {
        shadowOf(web).setCanGoBack(true);
        turtle.recieveScreenId("customer");
        // Away from the dashboard, back with history calls goBack once and does not finish the
        // activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(main.isFinishing());

        turtle.recieveScreenId("dashboard");
        // Both halves of the key press are sent, so the dashboard check holds whichever half the
        // activity acts on.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void loadingDialogAndErrorPages() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The login page starts without a dialog. Any other page shows a "Loading..." dialog that
        // onPageFinished dismisses, and that same finish starts the refresher.
        client.onPageStarted(web, Const.DOMAIN + "login.aspx", null);
        assertNull(ShadowDialog.getLatestDialog());
        client.onPageStarted(web, Const.DOMAIN + "private/dashboard.aspx", null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Loading...", shadowOf((AlertDialog) loading).getMessage());
        client.onPageFinished(web, Const.DOMAIN + "private/dashboard.aspx");
        assertFalse(loading.isShowing());
        assertTrue(main.thread.runflg);

        // Only the title matters here. Finishing a page with this not-found title makes the
        // activity load the bundled error page into its own WebView, which is what loaded() reads,
        // not into the view that was passed in.
        WebView notFound = new WebView(main) {
            @Override
            public String getTitle() {
                return "ページが見つかりませんでした";
            }
        };
        client.onPageFinished(notFound, Const.DOMAIN + "missing.aspx");
        assertEquals("file:///android_asset/error.html", loaded());

        // A load error on the current page also swaps in the error page and shows the
        // ErrorNetworkAnomaly toast.
        web.loadUrl(Const.DOMAIN + "login.aspx");
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", Const.DOMAIN + "login.aspx");
        assertEquals("file:///android_asset/error.html", loaded());
        assertEquals(main.getString(R.string.ErrorNetworkAnomaly), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeOnDashboardReloadsItAndDestroyStopsTheRefresher() {
        // Resuming while the dashboard is shown with a query string reloads the bare dashboard
        // URL, without the query.
        web.loadUrl(Const.DOMAIN + "private/dashboard.aspx?from=menu");
        controller.pause().resume();
        assertEquals(Const.DOMAIN + "private/dashboard.aspx", loaded());

        // A finished page starts the refresher, and destroying the activity must leave runflg
        // false.
        shadowOf(web).getWebViewClient().onPageFinished(web, loaded());
        controller.pause().stop().destroy();
        assertFalse(main.thread.runflg);
    }
}
