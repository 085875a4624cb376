/*
 * Turns call broadcasts into CallStateService updates: a new outgoing call reports true, a
 * phone-state change to RINGING reports false, and every other action or state is ignored.
 */
package io.github.eldedex.callvibrator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import io.github.eldedex.log.Logger;

/**
 * 通过监听Android系统广播的方式获取呼叫状态
 */
public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug("intent ACTION = " + action);
        boolean isOutgoing = false;

        // 呼出电话
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            isOutgoing = true;
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            Logger.debug("EXTRA_STATE: " + phoneState);
            // 来电响铃
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState)) {
                isOutgoing = false;
            } else {
                // Any other phone state, including a missing extra, returns without an update.
                return;
            }
        } else {
            return;
        }
        CallStateService.update(context, isOutgoing);
    }

}
