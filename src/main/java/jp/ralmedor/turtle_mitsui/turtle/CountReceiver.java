/*
 * A broadcast receiver whose onReceive does nothing with any intent it gets.
 */
package jp.ralmedor.turtle_mitsui.turtle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * receiver registered by MainActivity for CountService.ACTION
 *
 */
public class CountReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
