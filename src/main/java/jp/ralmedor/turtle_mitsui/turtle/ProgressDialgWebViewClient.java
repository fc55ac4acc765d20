/*
 * Builds a WebViewClient holding a ProgressDialog created for the given context and set up with
 * the given message text.
 */
package jp.ralmedor.turtle_mitsui.turtle;

import android.app.ProgressDialog;
import android.content.Context;
import android.webkit.WebViewClient;

/**
 * WebViewClient class it can be used to show ProgressDialog.
 *
 */
public class ProgressDialgWebViewClient extends WebViewClient {
    private ProgressDialog progressDialog;

    public ProgressDialgWebViewClient(Context context, String message) {
        super();
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage(message);
    }
}
