/*
 * Robolectric tests that drive CallStateService with accessibility events carrying timer text and
 * with shadow phone-state changes, then check the shadow vibrator. Each test starts with
 * outgoing-call vibration switched on and a connected service, so its phone-state listener is
 * registered. setServiceEnabled is shared with the other test classes to fake the list of enabled
 * accessibility services.
 */
package io.github.eldedex.callvibrator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Collections;

import io.github.eldedex.callvibrator.noroot.ad.R;

@RunWith(RobolectricTestRunner.class)
public class CallStateServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	private final ShadowVibrator shadowVibrator = shadowOf(vibrator);
	private CallStateService service;

	static void setServiceEnabled(boolean enabled) {
		Context context = RuntimeEnvironment.getApplication();
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.setComponentName(new ComponentName(context, CallStateService.class));
		// The AccessibilityManager shadow reports the service as enabled only when its component
		// is in this list, and an empty list means disabled.
		shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE))
				.setEnabledAccessibilityServiceList(enabled ? Collections.singletonList(info) : Collections.<AccessibilityServiceInfo>emptyList());
	}

	@Before
	public void setUp() {
		// Written before the service is created so every test starts with outgoing-call vibration
		// on.
		prefs.edit().putBoolean(app.getString(R.string.prefs_key_outgoing_call), true).apply();
		service = Robolectric.setupService(CallStateService.class);
		// Called by hand so the phone-state listener is registered, as a real bind would do.
		service.onServiceConnected();
	}

	private void broadcast(String action, String state) {
		app.sendBroadcast(new Intent(action).putExtra(TelephonyManager.EXTRA_STATE, state));
		// Idling the main looper lets the queued broadcast be delivered before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a content-changed event whose only text is the given string; it has no source node,
	 * so only the event text is matched.
	 */
	private void screenShows(String text) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
		event.getText().add(text);
		service.onAccessibilityEvent(event);
	}

	@Test
	public void answeredOutgoingCallVibratesTheSetTime() {
		prefs.edit().putInt(app.getString(R.string.prefs_key_vibrate_time), 300).apply();
		broadcast(Intent.ACTION_NEW_OUTGOING_CALL, null);
		broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_OFFHOOK);
		// Text that is not a timer must not count as the call being answered.
		screenShows("Calling");
		assertFalse(shadowVibrator.isVibrating());
		// The first timer marks the call answered; the outgoing broadcast plus the preset
		// preference make it vibrate for the stored 300 ms.
		screenShows("0:01");
		assertTrue(shadowVibrator.isVibrating());
		assertEquals(300, shadowVibrator.getMilliseconds());
		// Logger.debug output is expected under the app's log tag.
		assertFalse(ShadowLog.getLogsForTag("CallVibratorApp").isEmpty());
	}

	@Test
	public void incomingCallOrBoxOffDoesNotVibrate() {
		broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_RINGING);
		// No outgoing broadcast was sent, so the call is not outgoing and the answer does not
		// vibrate.
		screenShows("0:01");
		assertFalse(shadowVibrator.isVibrating());
		// Going idle ends the call and resets answered and isOutgoing, so the next timer counts as
		// a fresh answer.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// The next call is outgoing but the preference is now off, so answering still does not
		// vibrate.
		prefs.edit().putBoolean(app.getString(R.string.prefs_key_outgoing_call), false).apply();
		broadcast(Intent.ACTION_NEW_OUTGOING_CALL, null);
		screenShows("0:01");
		assertFalse(shadowVibrator.isVibrating());
	}

	@Test
	public void reminderVibratesOnceAtItsSecond() {
		broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_RINGING);
		// 0:00 only marks the call answered; reminders start from the next timer.
		screenShows("0:00");
		screenShows("0:44");
		assertFalse(shadowVibrator.isVibrating());
		// With the default interval of 45, second 45 of minute 0 vibrates.
		screenShows("0:45");
		assertTrue(shadowVibrator.isVibrating());
		vibrator.cancel();
		// The same minute seen again is skipped by lastReminderMinute.
		screenShows("0:45");
		assertFalse(shadowVibrator.isVibrating());
		// 1:02:45 is minute 62, a new minute, so it vibrates again.
		screenShows("1:02:45");
		assertTrue(shadowVibrator.isVibrating());
	}

	@Test
	public void endOfAnsweredCallVibratesWhenSet() {
		prefs.edit().putString(app.getString(R.string.prefs_key_end_call_1), "1").apply();
		broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_RINGING);
		screenShows("0:00");
		// setCallState reports IDLE to the listener registered in onServiceConnected; the call was
		// answered and the end-call setting is "1", so it vibrates.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(shadowVibrator.isVibrating());
	}

	@Test
	public void serviceEnabledOnlyWhenListed() {
		setServiceEnabled(true);
		assertTrue(AccessibilityHelper.isCallStateServiceEnabled(app));
		setServiceEnabled(false);
		assertFalse(AccessibilityHelper.isCallStateServiceEnabled(app));
	}
}
