/*
 * Treats a call as answered when accessibility text that is exactly a call timer first appears. It
 * then vibrates for the set time: on answer (outgoing calls only), once per minute at a chosen
 * second, and at hang-up. The static update records whether the current call is outgoing. The
 * TelephonyManager listener is registered in onServiceConnected and removed in onDestroy. It
 * resets answered, isOutgoing and the reminder minute whenever the line goes idle, so each call
 * starts fresh. Preferences are read at each use, so changes take effect during a call.
 */
package io.github.eldedex.callvibrator;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import io.github.eldedex.callvibrator.noroot.ad.R;
import io.github.eldedex.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 无障碍服务: 通话界面出现计时器即表示通话已接通, 按设置振动
 */
public class CallStateService extends AccessibilityService {
	/**
	 * 通话计时器: m:ss, mm:ss 或 h:mm:ss
	 */
	private static final Pattern CALL_TIMER = Pattern.compile("(?:(\\d{1,2}):)?(\\d{1,2}):(\\d{2})");

	/**
	 * Static so that the static update can set it without a service instance; the idle handler
	 * clears it after every call.
	 */
	private static boolean isOutgoing;

	private boolean answered;
	/**
	 * -1 means no reminder has fired this call; keeping the last reminder minute makes several
	 * events showing the same timer vibrate only once.
	 */
	private int lastReminderMinute = -1;

	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Only the idle state, meaning the call ended or there is none, is acted on; ringing
			// and off-hook are ignored here.
			if (state != TelephonyManager.CALL_STATE_IDLE) return;
			// 通话结束
			if (answered && "1".equals(getPrefs().getString(getString(R.string.prefs_key_end_call_1), "0"))) {
				vibrate();
			}
			answered = false;
			isOutgoing = false;
			lastReminderMinute = -1;
		}
	};

	/**
	 * 记录当前呼叫是否为外呼
	 */
	public static void update(Context context, boolean isOutgoing) {
		Logger.debug("isOutgoing = " + isOutgoing);
		CallStateService.isOutgoing = isOutgoing;
	}

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	private void vibrate() {
		int defaultMs = getResources().getInteger(R.integer.default_vibrate_time_ms);
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(getPrefs().getInt(getString(R.string.prefs_key_vibrate_time), defaultMs));
	}

	private TelephonyManager getTelephonyManager() {
		return (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		getTelephonyManager().listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		getTelephonyManager().listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Copied into a mutable list because the source node's text is appended to the event's own
		// texts.
		List<CharSequence> texts = new ArrayList<>(event.getText());
		AccessibilityNodeInfo source = event.getSource();
		if (source != null) {
			texts.add(source.getText());
		}
		for (CharSequence text : texts) {
			Matcher matcher = CALL_TIMER.matcher(text == null ? "" : text);
			// matches() needs the whole text to be a timer, so text such as "Call 0:45" is not
			// counted.
			if (matcher.matches()) {
				// Example: "1:02:45" gives hours 1, minutes 2 and seconds 45, passed on as minute
				// 62 and second 45; "0:45" leaves group 1 null, so hours is 0.
				int hours = matcher.group(1) == null ? 0 : Integer.parseInt(matcher.group(1));
				onCallTimer(hours * 60 + Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
				// Only the first timer in an event is handled.
				return;
			}
		}
	}

	private void onCallTimer(int minute, int second) {
		SharedPreferences prefs = getPrefs();
		// The first timer seen only marks the answer, so no reminder is checked on that tick.
		if (!answered) {
			// 通话接通
			answered = true;
			Logger.debug("call answered, isOutgoing = " + isOutgoing);
			if (isOutgoing && prefs.getBoolean(getString(R.string.prefs_key_outgoing_call), false)) {
				vibrate();
			}
		} else {
			// The interval is stored as a string with default "45", and 0 turns reminders off.
			int reminderSecond = Integer.parseInt(prefs.getString(getString(R.string.prefs_key_reminder_interval), "45"));
			// Example with 45: timer 0:45 vibrates and stores minute 0, a repeated 0:45 is
			// skipped, and 62:45 vibrates again.
			if (reminderSecond != 0 && second == reminderSecond && minute != lastReminderMinute) {
				lastReminderMinute = minute;
				vibrate();
			}
		}
	}

	@Override
	public void onInterrupt() {
	}
}
