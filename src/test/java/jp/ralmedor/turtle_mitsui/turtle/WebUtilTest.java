/*
 * WebUtil.postExecute sends a form body to a URL with the cookies CookieManager holds for it and
 * returns the response text. A URL that cannot be parsed, or a server that is down, gives an empty
 * string instead.
 */
package jp.ralmedor.turtle_mitsui.turtle;

import static org.junit.Assert.assertEquals;

import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import stubs.StepApiStub;

@RunWith(RobolectricTestRunner.class)
public class WebUtilTest {
    @Test
    public void postsTheFormWithTheCookiesAndGivesEmptyOnFailure() throws Exception {
        StepApiStub stub = StepApiStub.start(0);
        Const.DOMAIN = stub.url("/front/");
        String api = stub.url("/front/private/Walk/Index.aspx");
        CookieManager.getInstance().setCookie(Const.DOMAIN, "sid=walker");

        // The server answers with the steps it now holds for that date, so "120" comes back.
        assertEquals("120", WebUtil.postExecute(api, "TURTLE=1&activity_exec_date=2026-12-14&today_steps=120&distance=0"));
        StepApiStub.Post post = stub.posts.poll(5, TimeUnit.SECONDS);
        assertEquals("2026-12-14", post.form().get("activity_exec_date"));
        assertEquals("sid=walker", post.cookie());

        assertEquals("", WebUtil.postExecute("not a url", "TURTLE=1"));
        // Stopping the server first makes the last call fail to connect, and it too returns "".
        stub.stop();
        assertEquals("", WebUtil.postExecute(api, "TURTLE=1&activity_exec_date=2026-12-14&today_steps=1&distance=0"));
    }
}
