/*
 * Hosts a web-based member portal in a single WebView and adds native step tracking around it.
 * Pages call the "Turtle" JavaScript bridge to report their screen ID, date and auto-count flag.
 * That data updates mScreenId, showDate and autoWlkCount, and those fields drive setScreenLayout's
 * action bar, footer and back-navigation state. On the dashboard the activity starts and binds
 * CountService and registers a receiver. After each page finishes loading, a ViewRefresher thread
 * polls the local step database every five seconds. When the count changes, it posts it to the
 * server and pushes it into the page through JavaScript. Save and back actions are routed through
 * mPageCtrlMap, which maps each screen ID to its relative URL, title, return screen and layout
 * flags.
 */
package jp.ralmedor.turtle_mitsui.turtle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Also implements SensorEventListener so a step-detector event can store a step, re-read today's
 * total and post it. The shown code never registers this activity with the SensorManager.
 */
public class MainActivity extends ActionBarActivity implements SensorEventListener {

    // 会員登録の流れかどうかのフラグ
    private boolean mIsMemberRegistration = false;

    /**
     * デバイス歩数カウントの値
     */
    private float mCount = 0;
    private float mPrevCount = 0;

    /** 歩数取得オブジェクト */
    private SensorManager mSensorManager;
    /**
     * Neither sensor field is assigned anywhere in this class. Sensor availability is checked
     * directly through mSensorManager.getDefaultSensor instead.
     */
    private Sensor mStepConterSensor;
    private Sensor mStepDetectorSensor;
    private String showDate;

    private String param;

    /**
     * 加速度取得オブジェクト
     */
    private final int mAccelSensitivity = 3;
    /**
     * mAccelCurrent holds the latest acceleration magnitude, mAccelLast the one before it, and
     * mAccel a smoothed running change that shakeSensorListener compares against
     * mAccelSensitivity.
     */
    private float mAccelCurrent;
    private float mAccelLast;
    private float mAccel;

    /**
     * 歩数受信用レシーバー
     */
    private final CountReceiver receiver = new CountReceiver();

    /**
     * Static, so every activity instance shares it, and each new ViewRefresher replaces it. Every
     * read and write below brackets the call with open() and close().
     */
    static DBAdapter dbAdapter;

    /**
     * Sends today's step value for showDate to the server on an AsyncTask so the network call
     * stays off the UI thread. The response string is discarded. Distance is always sent as "0".
     */
    private void exec_post(String steps) {
        String distance = "0";

        // Stored in the shared field param rather than a local, so the background task reads
        // whatever param holds when doInBackground runs. Two quick calls can therefore both send
        // the later value.
        param = "TURTLE=1"
                + "&activity_exec_date=" + showDate
                + "&today_steps=" + steps
                + "&distance=" + distance;

        // Anonymous AsyncTask using the default executor. Nothing waits on it or checks its
        // result.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return WebUtil.postExecute(Const.TURTLE_API_URL, param);
            }
        }.execute();
    }

    /**
     * Background loop that schedules one UI-thread refresh of the step display every five seconds
     * until runflg becomes false. onPageFinished only creates a new instance when none exists or
     * the previous one has stopped.
     */
    class ViewRefresher extends

            Thread

    {
        /**
         * Created while the object is constructed. Construction happens in onPageFinished on the
         * UI thread, so posted runnables execute on the main looper, where WebView calls are
         * allowed.
         */
        Handler handler = new Handler();
        /**
         * Cleared by close(), by the old-data check below, by changeStep from JavaScript, and by
         * the save action on the all-input screen. The loop notices only after its current sleep
         * ends.
         */
        boolean runflg = true;
        /**
         * Last step total read from the database. Compared with the activity field oldsteps to
         * decide whether the page needs an update.
         */
        int steps = 0;
        /**
         * Raw text returned by getTodayTimeOfSteps. It is spliced unquoted into a setGraph(...)
         * call, so it must already be a valid JavaScript expression.
         */
        String timeofsteps = "";

        /**
         * Each new refresher replaces the shared static dbAdapter with a fresh DBAdapter built on
         * the application context.
         */
        public ViewRefresher() {
            super();
            dbAdapter = new DBAdapter(getApplicationContext());
        }

        /**
         * Only requests a stop. The thread finishes after its current sleep instead of being
         * interrupted.
         */
        public void close() {
            runflg = false;
        }

        @Override
        public void run() {
            // Each pass posts one runnable and then sleeps. Work runs at most once per five
            // seconds, plus however long the UI queue takes to reach it.
            while (runflg) {
                // All WebView and database work happens inside this posted runnable on the UI
                // thread. The background thread only paces it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 歩数の反映
                        try {
                            // autoWlkCount stays "" until the three-argument recieveScreenId sets
                            // it. Until the page reports "1", nothing is pushed.
                            if (autoWlkCount.equals("1")) {
                                final WebView webview = (WebView) findViewById(R.id.webView);
                                // Updates run only while the lower-cased current URL is the walk
                                // index page or the all-input page. Any other page is left alone,
                                // although the loop keeps running.
                                if (webview.getUrl().toLowerCase().indexOf("private/walk/index.aspx") > -1 || webview.getUrl().toLowerCase().indexOf("private/activity/allinput.aspx") > -1) {
                                    Date date = new Date();
                                    // Formats the current device date as yyyy-MM-dd and parses it
                                    // back, which puts the Calendar at midnight of today.
                                    SimpleDateFormat format = new SimpleDateFormat(
                                            "yyyy'-'MM'-'dd");
                                    Calendar cl = Calendar.getInstance();
                                    cl.setTime(format.parse(format.format(date)));
                                    // Moves the calendar three days back. If today is day D, aim
                                    // becomes D minus 3.
                                    cl.add(Calendar.DAY_OF_MONTH, -3);

                                    // Because both strings use fixed-width yyyy-MM-dd, the string
                                    // comparison below orders them by date.
                                    String aim = format.format(cl.getTime());

                                    // A showDate equal to or earlier than aim counts as old.
                                    // Example: with aim at D minus 3, a showDate of D minus 3 or
                                    // earlier gives compareToIgnoreCase <= 0. That posts "olddata"
                                    // in place of a count and ends this refresher for good. A
                                    // showDate of D minus 2 keeps it running.
                                    Boolean readflg = true;

                                    // 古いデータの時 機能を終了させる
                                    if (showDate.compareToIgnoreCase(aim) <= 0) {
                                        readflg = false;
                                        exec_post("olddata");
                                        runflg = false;

                                    }
                                    // Reaching this point needs both a page-supplied date and a
                                    // date inside the three-day window.
                                    if (showDate != null && readflg) {

                                        // Opens and closes around each query so no database handle
                                        // is left open between the five-second passes.
                                        dbAdapter.open();
                                        steps = dbAdapter.getTodaySteps(showDate);
                                        dbAdapter.close();

                                        // oldsteps starts at 0 and is reset to 0 by
                                        // setScreenLayout on the walk and all-input screens. The
                                        // first non-zero total read after entering those screens
                                        // is therefore always pushed.
                                        if (oldsteps != steps) {
                                            // 歩数の更新があればすぐに反映
                                            exec_post(String.valueOf(steps));
                                            // Calls the page's setstep function with the plain
                                            // integer total.
                                            webview.loadUrl("javascript:setstep(" + steps + ")");

                                            dbAdapter.open();
                                            timeofsteps = dbAdapter.getTodayTimeOfSteps(showDate);
                                            dbAdapter.close();
                                            // Re-reads the time-of-steps data only when the total
                                            // changed, then passes it to the page's setGraph.
                                            webview.loadUrl("javascript:setGraph(" + timeofsteps + ")");

                                            // 新しい動きがあったのでカウントを０
                                            count = 0;
                                        } else if (count == 0 && steps == 0) {
                                            // webviewにまだ歩数0が反映されていない場合だけ反映させている。ホームに画面遷移したときの表示調整
                                            webview.loadUrl("javascript:setstep(0)");
                                            // count acts as a one-shot flag. A zero total is
                                            // pushed only on the first pass after count was reset,
                                            // so the page is not rewritten every five seconds
                                            // while the total stays at zero.
                                            count++;
                                        }

                                        // 今の歩数を保持しておく
                                        oldsteps = steps;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure in this pass is logged and swallowed. The loop continues
                            // and the next pass runs five seconds later.
                            Log.d("error", ex.getMessage());
                        }


                    }
                });

                try {
                    // Fixed 5000 ms polling interval between posted refreshes.
                    Thread.sleep(1000 * 5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sentinel used by getScreenUrl and loadWebScreen to mean "no URL", and by dispMessage to skip
     * empty messages.
     */
    protected static final String EMPTY_STRING = "";
    /**
     * Screen IDs that web pages report through recieveScreenId. They also serve as mPageCtrlMap
     * keys and as the names setScreenLayout and onOptionsItemSelected branch on.
     * SCRID_ACTIVITY_WEIGHT and SCRID_ACTIVITY_LOG hold the same string "activity_log", so they
     * refer to one map entry.
     */
    protected static final String SCRID_CUSTOMER_LOGIN = "customer_login";

    protected static final String SCRID_CUSTOMER_CREATE = "customer_create";
    protected static final String SCRID_CUSTOMER_FORGOTPASSWORD = "customer_forgotpassword";
    protected static final String SCRID_CUSTOMER = "customer";
    protected static final String SCRID_DASHBOARD = "dashboard";
    protected static final String SCRID_ACTIVITY_CALENDAR = "customer_calendar";
    protected static final String SCRID_ACTIVITY_STEPS = "activity_steps";
    protected static final String SCRID_ACTIVITY_WEIGHT = "activity_log";
    protected static final String SCRID_ACTIVITY_LOGS = "activity_logs";
    protected static final String SCRID_ACTIVITY_LOG = "activity_log";
    protected static final String SCRID_ACTIVITY_DAILYCHECK = "activity_dailycheck";
    protected static final String SCRID_ACTIVITY_LONGCHECK = "activity_longcheck";
    protected static final String SCRID_HM_TODAY_COMPANY = "hm_todaycompany";
    protected static final String SCRID_HM_RANKING = "hm_ranking";
    protected static final String SCRID_MANUAL_INDEX = "manual_index";
    protected static final String SCRID_GRAPH = "graph";
    protected static final String SCRID_MESSAGE = "message_menu";
    protected static final String SCRID_MESSAGE_LIST = "message_list";
    protected static final String SCRID_MESSAGE_EDIT = "message_edit";
    protected static final String SCRID_CONFIG = "config";
    protected static final String SCRID_CUSTOMER_PROFILE = "customer_profile";
    protected static final String SCRID_CONFIG_DATE_SETTING = "config_datesetting";
    protected static final String SCRID_CONFIG_HEALTHLINK = "config_healthlink";
    protected static final String SCRID_ACTIVITY_SPORTSEXERCISE = "activity_sportsExercise";
    protected static final String SCRID_ACTIVITY_SMOKING = "activity_smoking";
    protected static final String SCRID_HM_SETTING = "hm_settings";
    protected static final String SCRID_HM_TEAM_MVIEW = "hm_team_mView";
    protected static final String SCRID_HM_TEAM_MEDIT = "hm_team_edit";

    protected static final String SCRID_HISTORY = "activity_history";
    protected static final String SCRID_ACTIVITY_LOCK = "activity_lock";
    protected static final String SCRID_ACTIVITY_SETTING = "activity_setting";
    protected static final String SCRID_ACTIVITY_SETTING_PASS = "activity_setting_pass";
    protected static final String SCRID_MONTHLY_STEP = "monthly_step";
    protected static final String SCRID_WEIGHT_LOGS = "weight_logs";
    protected static final String SCRID_DIET_CHALLENGE = "diet_challenge";
    protected static final String SCRID_DAY_GOAL = "activity_day_goal";
    protected static final String SCRID_POINT_INDEX = "point_index";
    protected static final String SCRID_POINT_GIFT = "point_gift";
    protected static final String SCRID_POINT_RANKING = "point_ranking";
    protected static final String SCRID_POINT_RESULT = "point_result";
    protected static final String SCRID_WALK_SETTING = "walk_setting";
    protected static final String SCRID_SPORTS = "sports";
    protected static final String SCRID_SPORTS_HISTORY = "sports_logs";
    protected static final String SCRID_MISSION_HISTORY = "mission_logs";
    protected static final String SCRID_HISTORIES = "histories";
    protected static final String SCRID_SMOKING_INDEX = "smoking_index";
    protected static final String SCRID_SMOKING_CONFIG = "smoking_config";
    protected static final String SCRID_WALK_CHALLENGE = "walk-challenge";
    protected static final String SCRID_HM_LOGS = "hm_logs";
    protected static final String SCRID_DAILY_MISSION = "daily_mission";

    protected static final String SCRID_LONG_GOAL = "activity_long_goal";
    protected static final String SCRID_ALLINPUT = "activity_allinput";
    protected static final String SCRID_LONGMISSION = "long_mission";
    protected static final String SCRID_HM_MATCH = "hm_match";

    // 画面に関する全情報を保持する。KEY=スクリーンID
    HashMap<String, PageControlInfo> mPageCtrlMap;

    /**
     * Holds the CountService reference while the service is bound, and drops it when the
     * connection is lost. Binding happens in setScreenLayout and in the three-argument
     * recieveScreenId when the dashboard is shown.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            countService = ((CountBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            countService = null;
        }
    };

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    private CountService countService;

    /**
     * 加速度センサーイベントコールバックメソット実装。
     * 加速度センサーイベント発生時にコールされるメソット。</br>
     * 歩数測定のための加速度センサーイベント発生コールバック。
     */
    private final SensorEventListener shakeSensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(final SensorEvent event) {
            // Reads the three acceleration axes from the event.
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            mAccelLast = mAccelCurrent;
            // Magnitude of the acceleration vector. Example: x=3, y=4, z=12 gives sqrt(9+16+144) =
            // 13.
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            // Decays the previous value by 0.9 and adds the new change, so one sharp jump counts
            // and slow drift fades. Example: mAccel 0 and a magnitude going from 9.8 to 13.0 give
            // delta 3.2, so mAccel = 0 * 0.9 + 3.2 = 3.2. That exceeds 3 and counts one step. On a
            // next reading with no change, mAccel falls to 2.88 and does not count.
            mAccel = mAccel * 0.9f + delta;

            // Threshold is mAccelSensitivity, which is 3. Every reading above it adds one to
            // mCount, so a sustained peak across several readings counts several times.
            if (mAccel > mAccelSensitivity) {
                mCount++;

                Log.d("type_step_count", String.valueOf(mCount));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Sets up the action bar, the screen table, the footer buttons and the WebView and its client,
     * then loads the login page. Any exception while doing this is only shown as a toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // waitDialog is static, so a dialog left over from an earlier instance is forgotten here
        // rather than dismissed.
        waitDialog = null;

        setContentView(R.layout.activity_main);

        try {
            // The display date is computed in Asia/Tokyo time, whatever the device zone. It serves
            // only as an initial value, because the recieveScreenId overloads that take a date
            // overwrite showDate.
            TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
            Calendar cl = Calendar.getInstance(tz, Locale.JAPAN);
            // 表示用の日付
            showDate = DateFormat.format("yyyy-MM-dd", cl).toString();

            // The action bar starts hidden. setScreenLayout shows it later for screens whose flags
            // request one.
            ActionBar ab = getSupportActionBar();
            ab.hide();
            ab.setLogo(R.mipmap.icon_title);

            // Each PageControlInfo holds a title, a path relative to Const.DOMAIN, a return screen
            // ID and four flags. The flags are read back through isHasActionBar, isHasReturn,
            // isHasSave and isHasFooter.
            mPageCtrlMap = new HashMap<String, PageControlInfo>();
            mPageCtrlMap.put(SCRID_CUSTOMER_LOGIN, new PageControlInfo(getString(R.string.TitleCustomerLogin), "login.aspx", EMPTY_STRING, false, false, true, false));

            mPageCtrlMap.put(SCRID_CUSTOMER_CREATE, new PageControlInfo(getString(R.string.TitleCustomerCreate), "entry.aspx", SCRID_CUSTOMER_LOGIN, true, true, true, false));

            mPageCtrlMap.put(SCRID_CUSTOMER_FORGOTPASSWORD, new PageControlInfo(getString(R.string.TitleCustomerLogin), "forgot.aspx", SCRID_CUSTOMER_LOGIN, true, true, true, false));

            mPageCtrlMap.put(SCRID_CUSTOMER, new PageControlInfo(getString(R.string.TitleWalk), "private/walk/index.aspx", SCRID_DASHBOARD, true, true, true, true));

            mPageCtrlMap.put(SCRID_DASHBOARD, new PageControlInfo(getString(R.string.TitleCustomerLogin), "private/dashboard.aspx", EMPTY_STRING, false, false, true, true));

            mPageCtrlMap.put(SCRID_ACTIVITY_CALENDAR, new PageControlInfo(getString(R.string.TitleActivityCalendar), "private/Calender.aspx", SCRID_CUSTOMER, true, true, true, false));

            mPageCtrlMap.put(SCRID_ACTIVITY_STEPS, new PageControlInfo(getString(R.string.TitleActivity_steps), "webview/activity/steps/", SCRID_CUSTOMER, true, true, true, true));

            // The key here equals SCRID_ACTIVITY_LOG, so the put two lines below replaces this
            // entry. The map keeps the Activity_log title with SCRID_DASHBOARD as the return
            // screen.
            mPageCtrlMap.put(SCRID_ACTIVITY_WEIGHT, new PageControlInfo(getString(R.string.TitleActivity_weight), "private/activity/weight.aspx", SCRID_CUSTOMER, true, true, true, true));

            mPageCtrlMap.put(SCRID_ACTIVITY_LOGS, new PageControlInfo(getString(R.string.TitleActivity_logs), "private/histories.aspx", SCRID_CUSTOMER, true, true, true, true));

            mPageCtrlMap.put(SCRID_ACTIVITY_LOG, new PageControlInfo(getString(R.string.TitleActivity_log), "private/activity/weight.aspx", SCRID_DASHBOARD, true, true, true, true));

            mPageCtrlMap.put(SCRID_ACTIVITY_DAILYCHECK, new PageControlInfo(getString(R.string.TitleActivityDailyCheck), "private/activity/input.aspx", SCRID_CUSTOMER, true, true, true, false));

            mPageCtrlMap.put(SCRID_ACTIVITY_LONGCHECK, new PageControlInfo(getString(R.string.TitleActivityLongCheck), "webview/activity/longcheck/", SCRID_CUSTOMER, true, true, true, false));

            mPageCtrlMap.put(SCRID_HM_TODAY_COMPANY, new PageControlInfo(getString(R.string.TitleHMTodayCompany), "private/point/result.aspx", SCRID_CUSTOMER, true, false, true, false));

            mPageCtrlMap.put(SCRID_HM_RANKING, new PageControlInfo(getString(R.string.TitleHMRanking),
                    "private/point/ranking.aspx", SCRID_CUSTOMER, true, false, true, true));

            mPageCtrlMap.put(SCRID_MANUAL_INDEX, new PageControlInfo(getString(R.string.TitleManualIndex), "webview/manual/", SCRID_CUSTOMER, true, false, true, true));

            mPageCtrlMap.put(SCRID_GRAPH, new PageControlInfo(getString(R.string.TitleGraph), "webview/graph/", EMPTY_STRING, false, false, true, true));

            mPageCtrlMap.put(SCRID_MESSAGE, new PageControlInfo(getString(R.string.TitleMessage), "private/message/index.aspx", EMPTY_STRING, true, false, true, true));

            mPageCtrlMap.put(SCRID_MESSAGE_LIST, new PageControlInfo(getString(R.string.TitleMessageList), "private/message/list.aspx", SCRID_MESSAGE, true, false, true, false));

            mPageCtrlMap.put(SCRID_MESSAGE_EDIT, new PageControlInfo(getString(R.string.TitleMessageEdit), "private/message/edit.aspx", SCRID_MESSAGE_LIST, true, true, true, false));

            mPageCtrlMap.put(SCRID_CONFIG, new PageControlInfo(getString(R.string.TitleConfig), "private/config/index.aspx", EMPTY_STRING, true, false, true, true));

            mPageCtrlMap.put(SCRID_CUSTOMER_PROFILE, new PageControlInfo(getString(R.string.TitleCustomerProfile), "entryprofile.aspx", SCRID_CONFIG, true, true, true, false));

            mPageCtrlMap.put(SCRID_CONFIG_DATE_SETTING, new PageControlInfo(getString(R.string.TitleConfigDateSetting), "private/config/datesetting.aspx", SCRID_CONFIG, true, true, true, false));

            mPageCtrlMap.put(SCRID_CONFIG_HEALTHLINK, new PageControlInfo(getString(R.string.TitleConfigHealthLink), "private/config/Healthlink.aspx", SCRID_CONFIG, true, true, true, false));

            mPageCtrlMap.put(SCRID_ACTIVITY_SPORTSEXERCISE, new PageControlInfo(getString(R.string.TitleActivitySportsExercise), "private/config/sportssetting.aspx", SCRID_CONFIG, true, true, true, false));

            mPageCtrlMap.put(SCRID_ACTIVITY_SMOKING, new PageControlInfo(getString(R.string.TitleActivitySmoking), "private/config/smokingsetting.aspx", SCRID_CONFIG, true, true, true, true));

            mPageCtrlMap.put(SCRID_HM_SETTING, new PageControlInfo(getString(R.string.TitleHMSettings), "private/hm/regist.aspx", SCRID_CONFIG, true, true, true, true));

            mPageCtrlMap.put(SCRID_HM_TEAM_MVIEW, new PageControlInfo(getString(R.string.TitleHMTeamMView), "private/team/view.aspx", SCRID_CONFIG, true, false, true, false));

            mPageCtrlMap.put(SCRID_HM_TEAM_MEDIT, new PageControlInfo(getString(R.string.TitleHMTeamMEdit), "private/team/edit.aspx", SCRID_CONFIG, true, true, true, false));

            mPageCtrlMap.put(SCRID_HISTORY, new PageControlInfo(getString(R.string.TitleHistory), "private/activity/history.aspx", SCRID_ACTIVITY_LOG, true, false, true, true));

            mPageCtrlMap.put(SCRID_ACTIVITY_LOCK, new PageControlInfo(getString(R.string.TitleLock), "private/activity/lock.aspx", SCRID_DASHBOARD, true, false, true, true));

            mPageCtrlMap.put(SCRID_ACTIVITY_SETTING, new PageControlInfo(getString(R.string.TitleActivitySetting), "private/activity/setting.aspx", SCRID_ACTIVITY_LOG, true, true, true, true));

            mPageCtrlMap.put(SCRID_ACTIVITY_SETTING_PASS, new PageControlInfo(getString(R.string.TitleActivitySettingPass), "private/activity/LockInput.aspx", SCRID_ACTIVITY_SETTING, true, false, true, true));

            mPageCtrlMap.put(SCRID_MONTHLY_STEP, new PageControlInfo(getString(R.string.TitleMonthlyStep), "private/walk/monthly.aspx", SCRID_CUSTOMER, true, true, true, true));

            mPageCtrlMap.put(SCRID_WEIGHT_LOGS, new PageControlInfo(getString(R.string.TitleWalkHistory), "private/walk/history.aspx", SCRID_CUSTOMER, true, false, true, true));

            mPageCtrlMap.put(SCRID_DIET_CHALLENGE, new PageControlInfo(getString(R.string.TitleDietChallenge), "private/diet/challenge.aspx", SCRID_CUSTOMER, true, false, true, true));

            mPageCtrlMap.put(SCRID_DAY_GOAL, new PageControlInfo(getString(R.string.TitleDayGoal), "private/activity/input.aspx", SCRID_DASHBOARD, true, true, true, true));

            mPageCtrlMap.put(SCRID_POINT_INDEX, new PageControlInfo(getString(R.string.TitlePointIndex), "private/point/index.aspx", SCRID_DASHBOARD, true, false, true, true));

            mPageCtrlMap.put(SCRID_POINT_GIFT, new PageControlInfo(getString(R.string.TitlePointGift), "private/point/gift.aspx", SCRID_POINT_INDEX, true, true, true, true));

            mPageCtrlMap.put(SCRID_POINT_RANKING, new PageControlInfo(getString(R.string.TitlePointRanking), "private/point/ranking.aspx", SCRID_DASHBOARD, true, false, true, true));

            mPageCtrlMap.put(SCRID_POINT_RESULT, new PageControlInfo(getString(R.string.TitlePointResult), "private/point/result.aspx", SCRID_DASHBOARD, true, false, true, true));

            mPageCtrlMap.put(SCRID_WALK_SETTING, new PageControlInfo(getString(R.string.TitleWalkSetting), "private/walk/setting.aspx", SCRID_CUSTOMER, true, true, true, true));

            // The next line puts the same key with identical values, so the map ends up with a
            // single sports entry.
            mPageCtrlMap.put(SCRID_SPORTS, new PageControlInfo(getString(R.string.TitleSports), "private/sports/index.aspx", SCRID_DASHBOARD, true, true, true, true));

            mPageCtrlMap.put(SCRID_SPORTS, new PageControlInfo(getString(R.string.TitleSports), "private/sports/index.aspx", SCRID_DASHBOARD, true, true, true, true));

            mPageCtrlMap.put(SCRID_SPORTS_HISTORY, new PageControlInfo(getString(R.string.TitleSportsHistory), "private/sports/history.aspx", SCRID_DASHBOARD, true, false, true, true));

            mPageCtrlMap.put(SCRID_MISSION_HISTORY, new PageControlInfo(getString(R.string.TitleDayGoalHistory), "private/activity/missionhistory.aspx", SCRID_DASHBOARD, true, false, true, true));

            mPageCtrlMap.put(SCRID_HISTORIES, new PageControlInfo(getString(R.string.TitleHistory), "private/histories.aspx", SCRID_DASHBOARD, true, false, true, true));

            mPageCtrlMap.put(SCRID_SMOKING_INDEX, new PageControlInfo(getString(R.string.TitleSmokingIndex), "private/smoking/index.aspx", SCRID_DASHBOARD, true, false, true, true));

            mPageCtrlMap.put(SCRID_SMOKING_CONFIG, new PageControlInfo(getString(R.string.TitleSmokingConfig), "private/smoking/config.aspx", SCRID_SMOKING_INDEX, true, false, true, true));

            mPageCtrlMap.put(SCRID_WALK_CHALLENGE, new PageControlInfo(getString(R.string.TitleWalkChallenge), "private/walk/challenge.aspx", SCRID_DASHBOARD, true, false, true, true));

            mPageCtrlMap.put(SCRID_HM_LOGS, new PageControlInfo(getString(R.string.TitleHmLogs), "private/hm/history.aspx", SCRID_DASHBOARD, true, true, true, true));

            // The daily mission screen returns to the day-goal screen, so a successful save there
            // loads the day-goal page.
            mPageCtrlMap.put(SCRID_DAILY_MISSION, new PageControlInfo(getString(R.string.TitleHmLogs), "private/config/dailymission.aspx", SCRID_DAY_GOAL, true, true, true, true));

            mPageCtrlMap.put(SCRID_LONG_GOAL, new PageControlInfo(getString(R.string.TitleLongGoal), "private/activity/long.aspx", SCRID_DASHBOARD, true, false, true, true));

            mPageCtrlMap.put(SCRID_ALLINPUT, new PageControlInfo(getString(R.string.TitleAllInput), "private/activity/allinput.aspx", SCRID_DASHBOARD, true, true, true, true));

            mPageCtrlMap.put(SCRID_LONGMISSION, new PageControlInfo(getString(R.string.TitleLongMission), "private/config/longmission.aspx", SCRID_LONG_GOAL, true, true, true, true));

            mPageCtrlMap.put(SCRID_HM_MATCH, new PageControlInfo(getString(R.string.TitleHmMatch), "private/hm/match.aspx", SCRID_CONFIG, true, true, true, true));

            // The four footer buttons always load fixed screens, whatever page is showing.
            Button btHome = (Button) findViewById(R.id.button_home);
            btHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadWebScreen(SCRID_DASHBOARD);
                }
            });

            Button btHistory = (Button) findViewById(R.id.button_history);
            btHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadWebScreen(SCRID_ACTIVITY_LOGS);
                }
            });

            Button btMessage = (Button) findViewById(R.id.button_message);
            btMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadWebScreen(SCRID_MESSAGE);
                }
            });

            Button btSetting = (Button) findViewById(R.id.button_setting);
            btSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadWebScreen(SCRID_CONFIG);
                }
            });

            // JavaScript must be enabled for both the Turtle bridge and the javascript: URLs this
            // class loads.
            WebView webView = (WebView) findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);

            // mScreenId is still null here, so setScreenLayout only looks up the login entry and
            // returns early without touching the layout.
            setScreenLayout(SCRID_CUSTOMER_LOGIN);

            // Exposes JavaScriptInterface to page scripts under the name "Turtle". Only its
            // @JavascriptInterface methods are callable from the page.
            webView.addJavascriptInterface(new JavaScriptInterface(this), "Turtle");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // At most one progress dialog at a time. The very first page start is skipped
                    // because lodingnone begins at 1 and is set to 0 here.
                    if (waitDialog == null) {
                        if (lodingnone == 0) {
                            waitDialog = new ProgressDialog(view.getContext());
                            waitDialog.setMessage("Loading...");
                            waitDialog.show();
                        } else {
                            lodingnone = 0;
                        }
                    }

                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Dismisses the spinner before switching to the bundled error page, because
                    // the error page's own finish also clears waitDialog.
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                        waitDialog = null;
                    }
                    // On any load error, shows a network-error toast and replaces the page with
                    // the local asset error.html.
                    dispMessage(getString(R.string.ErrorNetworkAnomaly));
                    WebView webView = (WebView) findViewById(R.id.webView);
                    webView.loadUrl("file:///android_asset/error.html");

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Every finished load clears the spinner, including loads of javascript: URLs
                    // and of the error page.
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                        waitDialog = null;
                    }
                    // A page whose title is exactly the not-found string is replaced with the
                    // local error page. Any other finished page may start the step refresher.
                    String title = view.getTitle();
                    if (title != null && title.equals("ページが見つかりませんでした")) {
                        WebView webView = (WebView) findViewById(R.id.webView);
                        webView.loadUrl("file:///android_asset/error.html");
                    }
                    else {
                        // Starts a new refresher only when none exists or the last one has
                        // stopped. Because this runs after every load, a refresher stopped by the
                        // old-data check or by changeStep restarts on the next page.
                        if (thread == null || thread != null && thread.runflg == false) {
                            thread = new ViewRefresher();
                            thread.start();

                        }
                    }
                }

                // Returning false lets the WebView load every link itself, so navigation never
                // leaves the app.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });

            // The footer starts hidden until a screen with the footer flag is reported.
            View toolbar = findViewById(R.id.bottomLayout);
            toolbar.setVisibility(View.GONE);

            // The first load triggers onPageStarted with lodingnone still 1, so no spinner appears
            // for it.
            loadWebScreen(SCRID_CUSTOMER_LOGIN);
        } catch (Exception ex) {
            dispMessage(ex.getMessage());
        }
    }

    /**
     * Static and shared across instances. It is null whenever no spinner is showing, and
     * onPageStarted only creates one when it is null.
     */
    private static ProgressDialog waitDialog;

    /**
     * Null until onCreateOptionsMenu runs. setScreenLayout sets its text for screens that have an
     * action bar.
     */
    private MenuItem mMenuLabel = null;

    // 初回ロード時はロード画面を表示しない
    private int lodingnone = 1;

    /**
     * Captures the save item so its label can be changed per screen. Returning true makes the menu
     * visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        mMenuLabel = menu.findItem(R.id.action_save_button);
        return true;
    }

    /**
     * Shared with ViewRefresher. 0 means a zero step total has not yet been pushed to the page. It
     * is reset on new step movement and when the walk or all-input screen is laid out.
     */
    int count = 0;
    /**
     * Set to 1 once the device reports no TYPE_STEP_COUNTER sensor. It is never reset, and
     * setScreenLayout uses it to tell the user to enter steps by hand.
     */
    private int noCount = 0;

    /**
     * Handles the up arrow, the calendar item and the save item. Each branch returns true, and any
     * other item falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            // Fetched up front because several branches drive navigation through page JavaScript
            // or history.
            final WebView webView = (WebView) findViewById(R.id.webView);
            // 戻るボタン
            if (id == android.R.id.home) {
                // The up arrow uses the current screen's entry. A screen missing from the map goes
                // to the walk screen.
                PageControlInfo info = mPageCtrlMap.get(mScreenId);

                // マップ未定義の場合は、歩数画面に戻す
                if (info == null) {
                    loadWebScreen(SCRID_CUSTOMER);
                }
                // マップ定義済みの場合、以下の処理実行
                else {
                    // Order matters. The layer and beforeTopLayer checks run first, so a
                    // first-level screen opened from the dashboard goes back to the dashboard
                    // before the message-specific rules are tried. Example: on the message menu
                    // setScreenLayout sets layer "1" and beforeTopLayer "dashboard", so up loads
                    // the dashboard.
                    if (info.isHasReturn()) {
                        if (beforeTopLayer == "dashboard" && layer == "1") {
                            loadWebScreen(SCRID_DASHBOARD);
                        } else if (mScreenId.equals(SCRID_HISTORIES)) {
                            loadWebScreen(SCRID_DASHBOARD);
                        } else if (beforeTopLayer == "history" && layer == "1") {
                            loadWebScreen(SCRID_HISTORIES);
                        }
                        // メッセージ編集画面の時はJSを呼ぶ
                        else if (mScreenId.equals(SCRID_MESSAGE_EDIT)) {
                            webView.loadUrl("javascript:returnMessageList()");
                        }
                        // メッセージ一覧画面の時はメッセージ画面に戻る
                        else if (mScreenId.equals(SCRID_MESSAGE_LIST)) {
                            loadWebScreen(SCRID_MESSAGE);

                        } else {
                            // Default case for screens with a return flag: ordinary WebView
                            // history.
                            webView.goBack();
                        }
                    } else {
                        // Screens without a return flag always go to the walk screen on up.
                        loadWebScreen(SCRID_CUSTOMER);
                    }
                }

                return true;
            }
            // カレンダー
            else if (id == R.id.action_calender) {
                loadWebScreen(SCRID_ACTIVITY_CALENDAR);
                return true;
            } else if (id == R.id.action_save_button) {
                // The save item is disabled first to block double taps. recieveResult enables it
                // again on failure. A successful save navigates away instead.
                findViewById(R.id.action_save_button).setEnabled(false);

                if (SCRID_ACTIVITY_LOG.equals(mScreenId)) {
                    loadWebScreen(SCRID_HISTORY);
                } else if (SCRID_ACTIVITY_LOG.equals(mScreenId)) {
                    loadWebScreen(SCRID_HISTORY);
                } else if (SCRID_CUSTOMER.equals(mScreenId)) {
                    loadWebScreen(SCRID_WEIGHT_LOGS);

                } else if (SCRID_SPORTS.equals(mScreenId)) {
                    loadWebScreen(SCRID_SPORTS_HISTORY);
                } else if (SCRID_DAY_GOAL.equals(mScreenId)) {
                    loadWebScreen(SCRID_MISSION_HISTORY);
                } else if (SCRID_HM_LOGS.equals(mScreenId)) {
                    loadWebScreen(SCRID_ALLINPUT);
                } else if (SCRID_WEIGHT_LOGS.equals(mScreenId)) {
                    loadWebScreen(SCRID_MONTHLY_STEP);
                } else if (SCRID_ACTIVITY_LOGS.equals(mScreenId)) {
                    loadWebScreen(SCRID_DIET_CHALLENGE);
                } else if (SCRID_ACTIVITY_CALENDAR.equals(mScreenId)) {
                    webView.loadUrl("javascript:moveDashboard()");
                } else if (SCRID_ALLINPUT.equals(mScreenId)) {
                    // Stops the step refresher before the page's appChange runs, so it cannot push
                    // a new count while the entry is being submitted.
                    thread.runflg = false;
                    webView.loadUrl("javascript:Turtle.recieveResult(appChange())");
                } else {
                    // For all other screens the page's saveaction() runs, and its return value
                    // goes back through Turtle.recieveResult, which decides whether to navigate or
                    // show an error.
                    webView.loadUrl("javascript:Turtle.recieveResult(saveaction())");
                }
                return true;
            }
        } catch (Exception ex) {
            dispMessage(ex.getMessage());
        }
        // Reached for unhandled items or after an exception, letting the superclass process the
        // item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * ID of the screen currently shown, as reported by the page through recieveScreenId. It is
     * null until the first report.
     */
    private String mScreenId;

    /**
     * Back on the dashboard uses the default handling, which normally finishes the activity. On
     * any other screen back goes through WebView history and is consumed. All other keys return
     * false without reaching the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // homeキーの時は何もしない
        if (keyCode != KeyEvent.KEYCODE_HOME) {

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (SCRID_DASHBOARD.equals(mScreenId)) {
                    return super.onKeyDown(keyCode, event);
                } else {
                    WebView webView = (WebView) findViewById(R.id.webView);
                    webView.goBack();
                    return false;
                }

            }
        }

        // 処理済
        return false;
    }

    /**
     * スクリーンレイアウトを設定する。
     *
     * @param screenId
     */
    protected void setScreenLayout(String screenId) {

        // Callers pass mScreenId, and the branches below test the mScreenId field. The screenId
        // argument is only used to fetch the PageControlInfo.
        try {
            // ID全てが、マップに存在することを前提として設定
            PageControlInfo info = mPageCtrlMap.get(screenId);

            // マップ未定義の場合は、エラーとする
            if (info == null) {
                dispMessage(getString(R.string.ErrorInvalidScreenId));
                return;
            }

            // While no page has reported its screen yet, as during onCreate, nothing is changed.
            if (mScreenId == null)
                return;

            // Sets the save item's label per screen. Entering the walk or all-input screen also
            // resets count and oldsteps, so ViewRefresher pushes the current total on its next
            // pass.
            if (info.isHasActionBar()) {
                if (SCRID_ACTIVITY_LOG.equals(mScreenId)) {
                    mMenuLabel.setTitle("履歴 >");
                } else if (SCRID_ACTIVITY_LOG.equals(mScreenId)) {
                    mMenuLabel.setTitle("履歴 >");
                } else if (SCRID_CUSTOMER.equals(mScreenId)) {
                    // Warns that auto counting is unavailable only when the page enabled it ("1")
                    // and the dashboard check found no step counter sensor.
                    if (autoWlkCount.equals("1")) {
                        if (noCount == 1)
                            dispMessage("このデバイスでは歩数の自動取得が行なえません。\n歩数をタップして入力してください");
                    }
                    mMenuLabel.setTitle("履歴 >");
                    count = 0;
                    oldsteps = 0;
                } else if (SCRID_ALLINPUT.equals(mScreenId)) {
                    if (autoWlkCount.equals("1")) {
                        if (noCount == 1) {
                            dispMessage("このデバイスでは歩数の自動取得が行なえません。\n歩数をタップして入力してください");
                        }
                    }
                    mMenuLabel.setTitle("登録");
                    count = 0;
                    oldsteps = 0;
                } else if (SCRID_SPORTS.equals(mScreenId)) {
                    mMenuLabel.setTitle("履歴 >");
                } else if (SCRID_DAY_GOAL.equals(mScreenId)) {
                    mMenuLabel.setTitle("履歴 >");
                } else if (SCRID_HM_LOGS.equals(mScreenId)) {
                    mMenuLabel.setTitle("活動入力 >");
                } else if (SCRID_ACTIVITY_CALENDAR.equals(mScreenId)) {
                    mMenuLabel.setTitle("決定 >");
                } else if (SCRID_WEIGHT_LOGS.equals(mScreenId)) {
                    mMenuLabel.setTitle("チャレンジ >");
                } else if (SCRID_ACTIVITY_LOGS.equals(mScreenId)) {
                    mMenuLabel.setTitle("チャレンジ >");
                } else {
                    mMenuLabel.setTitle("登録");
                }
            }

            // 画面タイトル等の共通設定
            ActionBar ab = getSupportActionBar();

            // アプリアイコンの変更
            if (SCRID_CUSTOMER_LOGIN.equals(mScreenId)
                    || SCRID_DASHBOARD.equals(mScreenId)
                    || SCRID_CUSTOMER_FORGOTPASSWORD.equals(mScreenId)) {
                ab.setLogo(R.mipmap.icon_title);
            } else {
                ab.setLogo(R.mipmap.icon);
            }

            // Step tracking starts only when the dashboard is laid out. It starts CountService,
            // registers receiver for CountService.ACTION and binds the service. This repeats each
            // time the dashboard is shown.
            if (SCRID_DASHBOARD.equals(mScreenId)) {
                mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

                // Only flags the missing sensor. The service is still started and bound.
                if (mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) == null) {
                    noCount = 1;
                }

                /* 歩数をカウント */
                Intent stepservice = new Intent(this, CountService.class);
                startService(stepservice);

                IntentFilter filter = new IntentFilter(CountService.ACTION);
                registerReceiver(receiver, filter);

                // サービスのバインド
                bindService(stepservice, serviceConnection, BIND_AUTO_CREATE);

                // The calendar item is visible only on the dashboard.
                View action_calender = findViewById(R.id.action_calender);
                action_calender.setVisibility(View.VISIBLE);
            } else {
                View action_calender = findViewById(R.id.action_calender);
                action_calender.setVisibility(View.GONE);
            }
            // Uses the map title. A page may override it later through recieveScreenTitle.
            ab.setTitle(info.getTitle());

            // Up-arrow and save-item visibility apply only when the screen shows an action bar.
            // Otherwise the bar is hidden and those settings are left as they were.
            if (info.isHasActionBar()) {
                if (info.isHasReturn()) {
                    ab.setDisplayShowHomeEnabled(true);
                    ab.setDisplayHomeAsUpEnabled(true);
                } else {
                    ab.setDisplayShowHomeEnabled(true);
                    ab.setDisplayHomeAsUpEnabled(false);
                }

                // Re-enables the save item on every layout, undoing the disable from the last save
                // tap.
                if (info.isHasSave()) {
                    findViewById(R.id.action_save_button).setEnabled(true);
                    findViewById(R.id.action_save_button).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.action_save_button).setVisibility(View.GONE);
                }

                ab.show();
            } else {
                ab.hide();
            }

            // The footer with the four navigation buttons follows the screen's footer flag.
            if (info.isHasFooter()) {
                View toolbar = findViewById(R.id.bottomLayout);
                toolbar.setVisibility(View.VISIBLE);
            } else {
                View toolbar = findViewById(R.id.bottomLayout);
                toolbar.setVisibility(View.GONE);
            }

            // 戻るボタンの挙動を決める画面の階層をまとめて設定
            layer = "0";
            // layer is reset to "0" on every layout and raised to "1" for the screens listed.
            // beforeTopLayer is not reset, so it keeps the last value set here until a listed
            // screen changes it. onOptionsItemSelected reads both.
            if (SCRID_CUSTOMER.equals(mScreenId)) {
                layer = "1";
            }
            if (SCRID_ACTIVITY_LOG.equals(mScreenId)) {
                layer = "1";
            }
            if (SCRID_DAY_GOAL.equals(mScreenId)) {
                layer = "1";
            }
            if (SCRID_SPORTS.equals(mScreenId)) {
                layer = "1";
            }
            // ホーム画面の判定に使う
            if (SCRID_DASHBOARD.equals(mScreenId)) {
                beforeTopLayer = "dashboard";
            }
            if (SCRID_MESSAGE.equals(mScreenId)) {
                beforeTopLayer = "dashboard";
                layer = "1";
            }
            if (SCRID_SMOKING_INDEX.equals(mScreenId)) {
                beforeTopLayer = "dashboard";
                layer = "1";
            }
            if (SCRID_POINT_INDEX.equals(mScreenId)) {
                beforeTopLayer = "dashboard";
                layer = "1";
            }
            if (SCRID_POINT_GIFT.equals(mScreenId)) {
                beforeTopLayer = "dashboard";
                layer = "1";
            }
            if (SCRID_POINT_RANKING.equals(mScreenId)) {
                beforeTopLayer = "dashboard";
                layer = "1";
            }
            if (SCRID_POINT_RESULT.equals(mScreenId)) {
                beforeTopLayer = "dashboard";
                layer = "1";
            }
            if (SCRID_HISTORIES.equals(mScreenId)) {
                beforeTopLayer = "history";
            }
        } catch (Exception ex) {
            dispMessage(ex.getMessage());
        }
    }


    /**
     * Loads a screen by ID. An unknown ID or one with an empty path shows the empty-URL error
     * instead of loading.
     */
    protected void loadWebScreen(String screenId) {
        try {
            // Relies on getScreenUrl returning EMPTY_STRING for unknown IDs rather than null.
            String uri = getScreenUrl(screenId);
            if (!EMPTY_STRING.equals(uri)) {
                WebView webView = (WebView) findViewById(R.id.webView);
                webView.loadUrl(uri);
            } else {
                dispMessage(getString(R.string.ErrorEmptyUrl));
            }
        } catch (Exception ex) {
            dispMessage(ex.getMessage());
        }
    }

    /**
     * Maps a screen ID to an absolute URL. For example, SCRID_DASHBOARD gives Const.DOMAIN +
     * "private/dashboard.aspx".
     */
    protected String getScreenUrl(String screenId) {
        PageControlInfo info = mPageCtrlMap.get(screenId);
        // Both an unknown ID and an entry with an empty path return EMPTY_STRING.
        if (info == null || EMPTY_STRING.equals(info.getUrl())) {
            return EMPTY_STRING;
        } else {
            return Const.DOMAIN + info.getUrl();
        }
    }

    /**
     * メッセージのトースト表示。
     *
     * @param message
     */
    private void dispMessage(String message) {
        // Null or empty messages are ignored, so exceptions without a message produce no toast.
        if (message != null && !EMPTY_STRING.equals(message)) {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Handles only TYPE_STEP_DETECTOR events. Each event stores the detector value and then posts
     * the recomputed daily total.
     */
    @Override
    public void onSensorChanged(final SensorEvent event) {
        Sensor sensor = event.sensor;
        float[] values = event.values;

        if (sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            Log.d("type_step_counter", String.valueOf(values[0]));
            // Events arriving before any date is known are dropped entirely.
            if (showDate != null) {
                dbAdapter.open();
                // Saves the event's first value as text. The detector reports 1.0 per step, so the
                // stored text is "1.0".
                dbAdapter.saveSteps(String.valueOf(values[0]));
                dbAdapter.close();
                dbAdapter.open();
                // Re-reads the total for showDate after saving, so the posted value includes this
                // step.
                int steps = dbAdapter.getTodaySteps(showDate);
                dbAdapter.close();
                // Posting happens once per detected step, each on its own AsyncTask.
                exec_post(String.valueOf(steps));
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }


    /**
     * Resumes the WebView timers paused in onPause. If the page is the dashboard, it is reloaded
     * so the numbers are current.
     */
    @Override
    protected void onResume() {
        super.onResume();

        WebView webView = (WebView) findViewById(R.id.webView);

        webView.resumeTimers();

        String url = webView.getUrl();
        // getUrl may be null before anything has loaded, hence the null check before the substring
        // test.
        if (url != null && url.indexOf("private/dashboard.aspx") > -1) {
            loadWebScreen(SCRID_DASHBOARD);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        WebView webView = (WebView) findViewById(R.id.webView);
        // pauseTimers pauses layout, parsing and JavaScript timers for all WebViews in the
        // process, not only this one.
        webView.pauseTimers();

    }

    /**
     * Stops the refresher, drops the spinner, and releases the receiver and service binding made
     * on the dashboard.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only asks the loop to stop. A refresh already posted to the handler may still run after
        // this.
        if (thread != null) {
            thread.close();
        }
        // Clearing the static field here stops a later instance from seeing a dialog that belonged
        // to a destroyed window.
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
        // ダッシュボードで登録・バインドしたものを解放
        try {
            // If the dashboard was never shown, unregisterReceiver throws
            // IllegalArgumentException. The catch then also skips unbindService.
            unregisterReceiver(receiver);
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            // 歩数カウント未開始
        }
    }

    /**
     * Step total most recently pushed to the page by ViewRefresher. 0 forces the next non-zero
     * total to be pushed.
     */
    int oldsteps = 0;
    /**
     * Origin marker read by the up-arrow logic. It is "dashboard" or "history", and only
     * setScreenLayout changes it.
     */
    String beforeTopLayer = "dashboard";
    /**
     * "1" marks a first-level screen for the up-arrow logic. setScreenLayout resets it to "0" on
     * each layout.
     */
    String layer = "0";
    /**
     * Auto step-count flag from the page. "1" enables ViewRefresher updates and the no-sensor
     * warning.
     */
    String autoWlkCount = "";

    // 歩数を画面へ反映するスレッド
    ViewRefresher thread;

    /**
     * Web画面JavaScript連携処理インターフェイス。
     */
    public class JavaScriptInterface {
        /**
         * The activity that receives screen state. The bridge methods also reach the outer
         * activity's members directly, which is the same instance.
         */
        public MainActivity context;

        /**
         * Kept as the context for runOnUiThread and for building dialogs.
         */
        JavaScriptInterface(MainActivity activity) {
            context = activity;
        }

        /**
         * 画面IDを受け取る。
         *
         * @param screenId
         */
        @JavascriptInterface
        public void recieveScreenId(final String screenId) {
            // 歩数登録画面が起動時、サブ画面を見ているかメイン画面を見ているかの判定
            if (SCRID_ACTIVITY_STEPS.equals(screenId)) {
                // When the steps page reports itself, its return screen is set to whichever screen
                // was current before it. The steps page can be opened from several screens, and
                // saving there returns to the one it came from.
                PageControlInfo info = mPageCtrlMap.get(screenId);
                // マップ未定義の場合は、エラーとする
                if (info == null) {
                    dispMessage(getString(R.string.ErrorInvalidScreenId));
                    return;
                }
                // Must happen before mScreenId is overwritten two lines below. Otherwise the
                // return target would be the steps screen itself.
                info.setReturnScreenId(context.mScreenId); // 戻り先を現在の画面にする
            }

            // Called on the WebView's JavaScript thread, so this field is written off the UI
            // thread. The layout update is then queued onto the UI thread.
            context.mScreenId = screenId;

            // 非会員系か会員系かのフラグ処理
            if (context.mScreenId.equals(SCRID_CUSTOMER_LOGIN) || context.mScreenId.equals(SCRID_DASHBOARD)
                    || context.mScreenId.equals(SCRID_GRAPH)
                    || context.mScreenId.equals(SCRID_MESSAGE)
                    || context.mScreenId.equals(SCRID_CONFIG)) {
                mIsMemberRegistration = false;
            } else if (context.mScreenId.equals(SCRID_CUSTOMER_CREATE)) {
                mIsMemberRegistration = true;
            }

            // View changes must run on the UI thread. setScreenLayout reads mScreenId when it
            // runs, so a quick second report can replace the first before it applies.
            context.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        setScreenLayout(context.mScreenId);
                    } catch (Exception ex) {
                        dispMessage(ex.getMessage());
                    }
                }
            });
        }

        // webviewから画面IDと日付を受け取る
        @JavascriptInterface
        public void recieveScreenId(final String screenId, String today) {
            // Same as the one-argument form, but also takes the date the page is showing.
            // ViewRefresher and onSensorChanged use that date as the day for stored and posted
            // steps.
            showDate = today;
            // 歩数登録画面が起動時、サブ画面か単体の画面かの判定
            if (SCRID_ACTIVITY_STEPS.equals(screenId)) {
                PageControlInfo info = mPageCtrlMap.get(screenId);
                // マップ未定義の場合は、エラーとする
                if (info == null) {
                    dispMessage(getString(R.string.ErrorInvalidScreenId));
                    return;
                }
                info.setReturnScreenId(context.mScreenId);
            }

            // プロフィール画面は引数により表示設定を切り替える
            if (SCRID_CUSTOMER_PROFILE.equals(screenId)) {
                // For the profile screen the second argument serves as a flag, not a date. "1"
                // rebuilds the entry with one flag off and the resource title. Any other value
                // restores the fixed title. Either way the return screen stays SCRID_CONFIG.
                // showDate is still overwritten with this value above.
                if (today.equals("1")) {
                    mPageCtrlMap.put(SCRID_CUSTOMER_PROFILE, new PageControlInfo(getString(R.string.TitleCustomerProfile), "entryprofile.aspx", SCRID_CONFIG, true, false, true, false));
                } else {
                    mPageCtrlMap.put(SCRID_CUSTOMER_PROFILE, new PageControlInfo("プロフィール設定", "entryprofile.aspx", SCRID_CONFIG, true, true, true, false));
                }
            }
            // The member-registration handling and layout update below are the same as in the
            // one-argument form.
            context.mScreenId = screenId;

            // 非会員系か会員系かのフラグ処理
            if (context.mScreenId.equals(SCRID_CUSTOMER_LOGIN) || context.mScreenId.equals(SCRID_DASHBOARD)
                    || context.mScreenId.equals(SCRID_GRAPH)
                    || context.mScreenId.equals(SCRID_MESSAGE)
                    || context.mScreenId.equals(SCRID_CONFIG)) {
                mIsMemberRegistration = false;
            } else if (context.mScreenId.equals(SCRID_CUSTOMER_CREATE)) {
                mIsMemberRegistration = true;
            }

            // Queues the layout update for the UI thread, as in the one-argument form.
            context.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        setScreenLayout(context.mScreenId);
                    } catch (Exception ex) {
                        dispMessage(ex.getMessage());
                    }
                }
            });
        }

        // 歩数行動の画面でタイマーをキル
        @JavascriptInterface
        public void changeStep(String step) {
            // Stops the step refresher while the page handles step entry itself. onPageFinished
            // starts a new refresher on the next page load.
            thread.runflg = false;

        }

        // 画面ID、日付、歩数自動取得フラグを受け取る
        @JavascriptInterface
        public void recieveScreenId(final String screenId, String today, String flg) {

            // Sets date, screen and auto-count flag together. Unlike the other overloads, it skips
            // the steps-screen return handling and the profile rebuild.
            showDate = today;
            context.mScreenId = screenId;
            // Whatever the page passes here becomes autoWlkCount and decides whether ViewRefresher
            // pushes steps.
            autoWlkCount = flg;

            // 非会員系か会員系かのフラグ処理
            if (SCRID_DASHBOARD.equals(mScreenId)) {
                mIsMemberRegistration = false;
                // With auto-count on, the dashboard starts step tracking from the bridge thread.
                // setScreenLayout, queued below, does the same for the dashboard again, so service
                // start, receiver registration and binding happen twice.
                if (flg.equals("1")) {
                    /* 歩数をカウント */
                    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);


                    // A missing step counter only sets noCount. The service is still started.
                    if (mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) == null) {
                        noCount = 1;
                    }

                    // Uses the application context for the intent, while binding still goes
                    // through the activity.
                    Intent stepservice = new Intent(getApplicationContext(), CountService.class);
                    startService(stepservice);


                    IntentFilter filter = new IntentFilter(CountService.ACTION);
                    registerReceiver(receiver, filter);

                    // サービスのバインド
                    bindService(stepservice, serviceConnection, BIND_AUTO_CREATE);

                }

            } else {
                // In this overload every screen except the dashboard sets the member-registration
                // flag. That makes recieveResult follow the registration chain for the create,
                // profile, sports and HM screens reached through it.
                mIsMemberRegistration = true;
            }

            // Queues the layout update for the UI thread, as the other overloads do.
            context.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        setScreenLayout(context.mScreenId);
                    } catch (Exception ex) {
                        dispMessage(ex.getMessage());
                    }
                }
            });
        }

        /**
         * 画面タイトルを受け取る。
         */
        @JavascriptInterface
        public void recieveScreenTitle(final String title) {
            // Overrides the action bar title set from the map, on the UI thread. setScreenLayout
            // replaces it again with the map title the next time a screen is reported.
            context.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        ActionBar ab = getSupportActionBar();
                        ab.setTitle(title);
                    } catch (Exception ex) {
                        dispMessage(ex.getMessage());
                    }
                }
            });
        }

        /**
         * 処理結果を受け取り、UI処理を行う。
         */
        @JavascriptInterface
        public void recieveResult(final String result) {
            // Receives the value returned by the page's saveaction() or appChange(). "1" means
            // success, "0" a failed save and "-1" an empty message. Any other value does nothing
            // and leaves the save item disabled.
            context.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // On success the target is the current screen's return screen, unless one
                        // of the special cases below applies.
                        if ("1".equals(result)) {
                            PageControlInfo info = mPageCtrlMap
                                    .get(context.mScreenId);
                            // An unknown current screen re-enables the save item, so the user can
                            // try again after the error toast.
                            if (info == null) {
                                findViewById(R.id.action_save_button).setEnabled(
                                        true);
                                dispMessage(getString(R.string.ErrorInvalidScreenId));
                            } else {
                                // 戻り画面遷移、および、次の画面遷移先の取得
                                String nextScreenId = info
                                        .getReturnScreenId();

                                // 登録編集後画面遷移
                                if (mScreenId.equals(SCRID_MESSAGE_EDIT)) {
                                    // After a message edit, the page's own returnMessageList()
                                    // handles navigation back.
                                    WebView webView = (WebView) findViewById(R.id.webView);
                                    webView.loadUrl("javascript:returnMessageList()");
                                } else {
                                    WebView webView = (WebView) findViewById(R.id.webView);
                                    // During registration the fixed chain create → profile →
                                    // sports exercise → HM setting → dashboard replaces the map's
                                    // return screens. A registration-flow screen outside the chain
                                    // still uses its return screen.
                                    if (mIsMemberRegistration) {
                                        // 会員登録の流れでは次の登録画面へ進める
                                        if (context.mScreenId
                                                .equals(SCRID_CUSTOMER_CREATE)) {
                                            // 会員登録後の場合
                                            nextScreenId = SCRID_CUSTOMER_PROFILE;
                                        } else if (context.mScreenId
                                                .equals(SCRID_CUSTOMER_PROFILE)) {
                                            // プロフィール登録後の場合
                                            nextScreenId = SCRID_ACTIVITY_SPORTSEXERCISE;
                                        } else if (context.mScreenId.equals(SCRID_ACTIVITY_SPORTSEXERCISE)) {
                                            nextScreenId = SCRID_HM_SETTING;
                                        } else if (context.mScreenId
                                                .equals(SCRID_HM_SETTING)) {
                                            nextScreenId = SCRID_DASHBOARD;
                                        }
                                    }

                                    // A return screen missing from the map gives EMPTY_STRING
                                    // here, and that empty string is passed straight to loadUrl.
                                    String url = getScreenUrl(nextScreenId);
                                    webView.loadUrl(url);
                                }
                            }

                        } else if ("0".equals(result)) {
                            // A failed save re-enables the save item and shows the save-failure
                            // message.
                            findViewById(R.id.action_save_button).setEnabled(
                                    true);
                            dispMessage(getString(R.string.ErrorSaveFailure));

                        } else if ("-1".equals(result)) {
                            // A "-1" result re-enables the save item and shows the empty-message
                            // error.
                            findViewById(R.id.action_save_button).setEnabled(
                                    true);
                            dispMessage(getString(R.string.ErrorMessageEmpty));
                        }
                    } catch (Exception ex) {
                        // Any exception during handling also re-enables the save item, so the user
                        // is never left without a way to retry.
                        findViewById(R.id.action_save_button).setEnabled(true);
                        dispMessage(ex.getMessage());
                    }
                }
            });
        }

        /**
         * ポップアップ
         */
        @JavascriptInterface
        public void hmPopup(final String message) {
            // Builds the dialog on the UI thread, because the bridge call arrives on the
            // JavaScript thread.
            context.runOnUiThread(new Runnable() {
                public void run() {


                    // The dialog cannot be dismissed by back or outside taps, so the user must
                    // pick one of the two buttons. OK only closes it.
                    new AlertDialog.Builder(context)
                            .setTitle("お知らせ")
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setNegativeButton("次回から表示しない", new DialogInterface.OnClickListener() {
                                // The second button tells the page through nextNone() that this
                                // notice should not be shown next time. The page stores that
                                // choice.
                                public void onClick(DialogInterface dialog, int which) {
                                    WebView webView = (WebView) findViewById(R.id.webView);
                                    webView.loadUrl("javascript:nextNone()");

                                }
                            })
                            .show();
                }
            });
        }

        /**
         * ポップアップ
         */
        @JavascriptInterface
        public void smokePopup(final String message) {

            // Shows the page's message as a long toast. dispMessage ignores null or empty text.
            dispMessage(message);

        }
    }
}
