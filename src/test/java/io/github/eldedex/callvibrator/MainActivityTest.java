/*
 * Robolectric tests for MainActivity's settings screen: summaries, the first-run and outgoing-call
 * flow tied to the accessibility service, permission prompts, the receiver toggle, ads, the rate
 * dialog, share and store links, and the AlertDialogFragment types. start writes the first-run
 * flag before launching so each test chooses its path. Clicks idle the main looper so posted work
 * and dialogs appear before the asserts.
 */
package io.github.eldedex.callvibrator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.github.eldedex.callvibrator.noroot.ad.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private MainActivity activity;
	private PreferenceScreen screen;

	private void start(boolean firstRun) {
		// Written before setupActivity so the value is in place when the activity starts.
		prefs.edit().putBoolean("pref_key_first_init", firstRun).apply();
		activity = Robolectric.setupActivity(MainActivity.class);
		screen = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container)).getPreferenceScreen();
	}

	private Preference pref(int keyId) {
		return screen.findPreference(app.getString(keyId));
	}

	private void click(Preference preference) {
		preference.performClick(screen);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void showsEveryPreferenceWithItsSummary() {
		start(true);
		// Eight top-level preferences; the tests that use getPreference(5), (6) and (7) rely on
		// this order.
		assertEquals(8, screen.getPreferenceCount());
		// Defaults shown on a fresh install: 100 ms vibration, a 45 s reminder and end-call
		// vibration off.
		assertEquals("100 ms", pref(R.string.prefs_key_vibrate_time).getSummary());
		assertEquals("45 s", pref(R.string.prefs_key_reminder_interval).getSummary());
		assertEquals("Off", pref(R.string.prefs_key_end_call_1).getSummary());
	}

	@Test
	public void summariesFollowChanges() {
		start(false);
		// Written straight to SharedPreferences rather than through the widgets, so the summaries
		// must pick up outside changes.
		prefs.edit().putInt(app.getString(R.string.prefs_key_vibrate_time), 300)
				.putString(app.getString(R.string.prefs_key_reminder_interval), "0")
				.putString(app.getString(R.string.prefs_key_end_call_1), "1").apply();
		assertEquals("300 ms", pref(R.string.prefs_key_vibrate_time).getSummary());
		// An interval of "0" shows Off, matching the service, which treats 0 as no reminders.
		assertEquals("Off", pref(R.string.prefs_key_reminder_interval).getSummary());
		assertEquals("Vibrate when the call ends", pref(R.string.prefs_key_end_call_1).getSummary());
	}

	@Test
	public void firstRunWithServiceOffOpensAccessibilitySettingsAndMask() {
		CallStateServiceTest.setServiceEnabled(false);
		// Both permissions are granted up front so no permission request gets in the way of the
		// first-run dialog.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS);
		start(true);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.getAction());
		// Settings are opened for result with request code 1000, the code that the return test
		// feeds back.
		assertEquals(1000, settings.requestCode);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent mask = shadowOf(activity).getNextStartedActivity();
		assertEquals(AccessibilitySettingsMaskActivity.class.getName(), mask.getComponent().getClassName());
		Activity maskActivity = Robolectric.buildActivity(AccessibilitySettingsMaskActivity.class, mask).setup().get();
		// A touch anywhere on the mask finishes it.
		maskActivity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(maskActivity.isFinishing());
	}

	@Test
	public void serviceOnChecksOutgoingOnFirstRunAndOnReturnFromSettings() {
		CallStateServiceTest.setServiceEnabled(true);
		start(true);
		// On a first run with the service on, the outgoing-call box starts checked.
		assertTrue(((CheckBoxPreference) pref(R.string.prefs_key_outgoing_call)).isChecked());
		((CheckBoxPreference) pref(R.string.prefs_key_outgoing_call)).setChecked(false);
		// Returning with code 1000 checks it again even though the result code is 0, which is
		// RESULT_CANCELED.
		shadowOf(activity).callOnActivityResult(1000, 0, null);
		assertTrue(((CheckBoxPreference) pref(R.string.prefs_key_outgoing_call)).isChecked());
	}

	@Test
	public void outgoingIsRefusedWhileServiceIsOff() {
		CallStateServiceTest.setServiceEnabled(false);
		start(false);
		CheckBoxPreference outgoing = (CheckBoxPreference) pref(R.string.prefs_key_outgoing_call);
		// While the service is off, the click is refused: the box stays unchecked and a dialog is
		// shown instead.
		click(outgoing);
		assertFalse(outgoing.isChecked());
		assertNotNull(latestDialog());
		CallStateServiceTest.setServiceEnabled(true);
		click(outgoing);
		assertTrue(outgoing.isChecked());
	}

	@Test
	public void listenCallTogglesReceiver() {
		start(false);
		ComponentName receiver = new ComponentName(app, MyReceiver.class);
		click(pref(R.string.prefs_key_listen_call));
		// Each click flips the enabled state of the MyReceiver component.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
		click(pref(R.string.prefs_key_listen_call));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
	}

	@Test
	public void permissionRationaleAllowRequestsAndDenyToasts() {
		// A rationale for only one of the two permissions is enough to bring up the rationale
		// dialog.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
		start(false);
		AlertDialog rationale = latestDialog();
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Allow requests both permissions in one call, in the order of the PERMISSIONS array.
		assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// Deny on the same dialog reaches cancel, which shows the permission_denied toast.
		rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedPermissionToastsDeniedOrNeverAsk() {
		start(false);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// One refusal is enough to fail the whole result.
		int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
		// No rationale is allowed yet, so the refusal reads as never ask again.
		assertEquals(app.getString(R.string.permission_neverask), ShadowToast.getTextOfLatestToast());
		// Once a rationale is allowed for the second permission, the same result counts as a plain
		// denial.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.PROCESS_OUTGOING_CALLS, true);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
		assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void laterRunAddsAdToRootView() {
		start(false);
		ViewGroup root = activity.findViewById(R.id.root_view);
		// The ad view is expected as the last child of root_view, the container BaseActivity
		// supplies.
		assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof NativeExpressAdView);
	}

	@Test
	public void rateDialogAfterTenLaunches() {
		// The stored count of 9 reaches 10 on this launch, which meets the rate dialog's launch
		// threshold.
		app.getSharedPreferences("RateThisApp", 0).edit().putInt("launch_times", 9).apply();
		start(false);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void shareAppSendsNameAndStoreUrl() {
		start(false);
		// Index 6 is taken to be the share entry.
		click(screen.getPreference(6));
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the app name, a space, and the store listing address for this
		// package.
		assertEquals("Call Vibrator https://play.google.com/store/apps/details?id=io.github.eldedex.callvibrator.noroot.ad",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void storeLinksOpenOrToastWithoutStore() {
		start(false);
		// Index 7 is taken to be the entry that opens another package's store page.
		click(screen.getPreference(7));
		assertEquals("market://details?id=io.github.eldedex.callvibrator.noroot.donate", shadowOf(app).getNextStartedActivity().getDataString());
		StoreUtils.openPublisherStore(activity);
		assertEquals("market://search?q=pub:SamplePublisher", shadowOf(app).getNextStartedActivity().getDataString());
		// With checkActivities on, starting an activity that nothing handles throws, so the click
		// falls back to the store-unavailable toast.
		shadowOf(app).checkActivities(true);
		click(screen.getPreference(7));
		assertEquals(app.getString(R.string.toast_play_store_unavailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherDialogTypesShowTheirMessages() {
		start(false);
		// Type codes are paired index by index with their message strings.
		int[] types = {1000, 2000, 3000, 4000};
		int[] messages = {R.string.msg_collect_log_success, R.string.msg_collect_log_fail,
				R.string.msg_read_logs_permission_issue_in_jelly_bean, R.string.msg_grant_read_logs_permission_progress};
		for (int i = 0; i < types.length; i++) {
			DialogUtils.showDialog(activity, MainActivity.SettingsFragment.AlertDialogFragment.newInstanceOfType(types[i]));
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A type may show a ProgressDialog, whose message is read through its shadow instead
			// of the standard message view.
			CharSequence message = dialog instanceof ProgressDialog ? shadowOf((ProgressDialog) dialog).getMessage()
					: ((TextView) dialog.findViewById(android.R.id.message)).getText();
			assertEquals(app.getString(messages[i]), message.toString());
		}
	}
}
