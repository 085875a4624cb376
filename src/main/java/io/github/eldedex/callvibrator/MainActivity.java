/*
 * Hosts the settings screen and keeps the outgoing-call option consistent with the accessibility
 * service it depends on. On first launch, the fragment either checks that option or shows dialog
 * type 6000. That dialog opens the system accessibility settings for request 1000 and then starts
 * a mask activity. When the settings screen returns, onActivityResult checks the option if the
 * service is now enabled. Turning the outgoing option on later goes through the same dialog, and
 * the listen-call option enables or disables MyReceiver as a component. The activity also runs the
 * runtime permission flow through PermissionHelper and calls CallStateService.update on every
 * start.
 */
package io.github.eldedex.callvibrator;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.hlidskialf.android.preference.SeekBarPreference;
import com.kobakei.ratethisapp.RateThisApp;

import io.github.eldedex.callvibrator.noroot.ad.R;
import io.github.eldedex.log.Logger;

import permissions.dispatcher.PermissionRequest;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AdBaseActivity {
	private SettingsFragment settingsFragment;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected ViewGroup getAdContainer() {
		return findViewById(R.id.root_view);
	}

	void onPermissionGranted() {
	}

	void onPermissionDenied() {
		Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
	}

	void onPermissionNeverAsk() {
		Toast.makeText(this, R.string.permission_neverask, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Allow continues the pending permission request and Deny cancels it.
	 */
	void showPermissionRationale(final PermissionRequest callback) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(R.string.permission_rationale).setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.proceed();
			}
		}).setNegativeButton(R.string.button_deny, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.cancel();
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1000 is the request code used when dialog type 6000 opens the accessibility settings;
		// settingsFragment can be null if no fragment was found in the container.
		if (requestCode == 1000) {
			if (AccessibilityHelper.isCallStateServiceEnabled(this) && settingsFragment != null) {
				// 无障碍功能授权动作完成，如果状态为开启，将外呼勾选框状态设为开启
				settingsFragment.setOutgoingChecked(true);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it is in place when the window is created.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		setupToolbar(findViewById(R.id.toolbar_actionbar));

		// A new fragment is added only on first creation; after recreation the framework restores
		// it, so it is looked up in the container instead of being added twice.
		if (savedInstanceState == null) {
			settingsFragment = new SettingsFragment();
			settingsFragment.setRetainInstance(false);
			getFragmentManager().beginTransaction().add(R.id.container, settingsFragment).commit();
		} else {
			settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.container);
		}
		PermissionHelper.checkPermissions(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.handleResult(this, requestCode, grantResults);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Called on every start with false, the same value MyReceiver passes for a ringing phone.
		CallStateService.update(this, false);
		RateThisApp.onStart(this);
		RateThisApp.showRateDialogIfNeeded(this);
	}

	/**
	 * Binds the preference screen: while resumed it keeps list and seek-bar summaries in sync with
	 * the stored values, and it intercepts changes to the listen-call and outgoing-call
	 * checkboxes.
	 */
	public static final class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

		private SharedPreferences prefs;

		private CheckBoxPreference outgoingCallPref;
		private SeekBarPreference vibrateTimePref;
		private ListPreference reminderIntervalPref;
		private CheckBoxPreference listenCallPref;
		private ListPreference endCallPref;

		private int defaultVibrateMs;

		private void updateListSummary(ListPreference list, String newValue) {
			CharSequence[] entries = list.getEntries();
			int index = list.findIndexOfValue(newValue);
			// findIndexOfValue returns -1 for a value that is not among the entry values, and the
			// summary is then cleared instead of indexing out of range.
			list.setSummary(index >= 0 && index < entries.length ? entries[index] : null);
		}

		private void updateSeekBarSummary(SeekBarPreference seekBar, int newValue) {
			// For example, 300 yields "300" followed by the text_ms string.
			seekBar.setSummary(newValue + getString(R.string.text_ms));
		}

		/**
		 * Defaults to true, so the first run counts as first init; markInitDone stores false with
		 * apply(), which writes asynchronously.
		 */
		private boolean isFirstInit() {
			return prefs.getBoolean("pref_key_first_init", true);
		}

		private void markInitDone() {
			prefs.edit().putBoolean("pref_key_first_init", false).apply();
		}

		private void setOutgoingChecked(boolean checked) {
			outgoingCallPref.setChecked(checked);
		}

		/**
		 * Enables or disables the receiver component at the package level; DONT_KILL_APP keeps the
		 * app process running when the setting changes.
		 */
		public void setReceiverEnabled(boolean enabled) {
			Logger.debug("enabled = " + enabled);
			getActivity().getPackageManager().setComponentEnabledSetting(new ComponentName(getActivity(), MyReceiver.class),
					enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			MainActivity activity = (MainActivity) getActivity();
			// The flag is cleared before the dialog appears, so the first-run prompt is shown at
			// most once even if the service is never enabled; later launches call loadAd instead.
			if (isFirstInit()) {
				markInitDone();
				if (AccessibilityHelper.isCallStateServiceEnabled(activity)) {
					setOutgoingChecked(true);
				} else {
					DialogUtils.showDialog(activity, AlertDialogFragment.newInstanceOfType(6000));
				}
			} else {
				activity.loadAd();
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.prefs);
			prefs = getPreferenceManager().getSharedPreferences();
			outgoingCallPref = (CheckBoxPreference) findPreference(getString(R.string.prefs_key_outgoing_call));
			vibrateTimePref = (SeekBarPreference) findPreference(getString(R.string.prefs_key_vibrate_time));
			reminderIntervalPref = (ListPreference) findPreference(getString(R.string.prefs_key_reminder_interval));
			listenCallPref = (CheckBoxPreference) findPreference(getString(R.string.prefs_key_listen_call));
			endCallPref = (ListPreference) findPreference(getString(R.string.prefs_key_end_call_1));

			// Fallback vibrate time for when no value is stored yet.
			defaultVibrateMs = getResources().getInteger(R.integer.default_vibrate_time_ms);

			// Only these two checkboxes get change callbacks; the other preferences are tracked
			// through the SharedPreferences listener registered in onResume.
			listenCallPref.setOnPreferenceChangeListener(this);

			outgoingCallPref.setOnPreferenceChangeListener(this);

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_main, container, false);
		}

		@Override
		public void onPause() {
			super.onPause();
			// Paired with the registration in onResume, so summaries are updated only while the
			// fragment is in the foreground.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Logger.debug("preference name: " + preference.getKey() + ", newValue: " + newValue);

			if (preference == listenCallPref) {
				// Applied before the value is saved; returning true below lets the checkbox store
				// it.
				setReceiverEnabled((Boolean) newValue);
			}

			// 启用外呼振动
			if (preference == outgoingCallPref) {
				boolean isEnabling = (Boolean) newValue;
				if (isEnabling) {
					MainActivity activity = (MainActivity) getActivity();
					if (AccessibilityHelper.isCallStateServiceEnabled(activity)) {
						// Nothing to do
					} else {
						// Show dialog
						DialogUtils.showDialog(activity, AlertDialogFragment.newInstanceOfType(6000));
						// Returning false rejects the change, so the box stays unchecked until
						// onActivityResult checks it once the service is on.
						return false;
					}
				}
			}
			return true;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Summaries are refreshed on every resume because values may have changed while the
			// listener was unregistered; the defaults 45 and 0 match those used in
			// onSharedPreferenceChanged.
			updateSeekBarSummary(vibrateTimePref, prefs.getInt(getString(R.string.prefs_key_vibrate_time), defaultVibrateMs));
			updateListSummary(reminderIntervalPref, prefs.getString(getString(R.string.prefs_key_reminder_interval), "45"));
			updateListSummary(endCallPref, prefs.getString(getString(R.string.prefs_key_end_call_1), "0"));
			prefs.registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only these three keys have summaries to refresh; changes to any other key are
			// ignored.
			if (getString(R.string.prefs_key_vibrate_time).equals(key)) {
				updateSeekBarSummary(vibrateTimePref, prefs.getInt(key, defaultVibrateMs));
			} else if (getString(R.string.prefs_key_reminder_interval).equals(key)) {
				updateListSummary(reminderIntervalPref, prefs.getString(key, "45"));
			} else if (getString(R.string.prefs_key_end_call_1).equals(key)) {
				updateListSummary(endCallPref, prefs.getString(key, "0"));
			}
		}

		public static final class AlertDialogFragment extends DialogFragment {
			/**
			 * The dialog is not cancelable, so only its buttons close it; type and result are
			 * stored in the arguments so the dialog can be rebuilt after recreation.
			 */
			public static DialogFragment newInstance(int dialogType, int result) {
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setCancelable(false);
				Bundle bundle = new Bundle();
				bundle.putInt("type", dialogType);
				bundle.putInt("result", result);
				frag.setArguments(bundle);
				return frag;
			}

			public static DialogFragment newInstanceOfType(int dialogType) {
				return newInstance(dialogType, 0);
			}

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				Bundle bundle = getArguments();
				int type = bundle.getInt("type");
				switch (type) {
				case 6000:
					// 当前服务未开启
					builder.setTitle(R.string.accessibility_title_text);
					builder.setMessage(R.string.accessibility_service_description);
					builder.setPositiveButton(R.string.accessibility_button_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							final FragmentActivity activity = getActivity();
							Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
							// 不显示切换动画
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							final Intent mask = new Intent(activity, AccessibilitySettingsMaskActivity.class);
							// Settings is started for result 1000 so MainActivity re-checks the
							// service when the user returns; the mask activity is started 500 ms
							// later, after the settings screen has been launched.
							activity.startActivityForResult(intent, 1000);
							ThreadUtils.runDelayed(new Runnable() {
								@Override
								public void run() {
									activity.startActivity(mask);
								}
							}, 500L);
						}
					});
					return builder.create();
				case 1000:
					// 收集日志成功
					builder.setMessage(R.string.msg_collect_log_success);
					builder.setNeutralButton(android.R.string.ok, null);
					return builder.create();
				case 2000:
					// 收集日志失败
					builder.setMessage(R.string.msg_collect_log_fail);
					builder.setNeutralButton(android.R.string.ok, null);
					return builder.create();
				case 4000:
					// 正在申请授权中
					ProgressDialog dialog = new ProgressDialog(getActivity());
					dialog.setMessage(getString(R.string.msg_grant_read_logs_permission_progress));
					dialog.setCancelable(false);
					return dialog;
				case 3000:
					// Jelly Bean中已经知道的权限问题对话框
					builder.setTitle(android.R.string.dialog_alert_title);
					builder.setMessage(R.string.msg_read_logs_permission_issue_in_jelly_bean);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.setNegativeButton(android.R.string.cancel, null);
					return builder.create();
				default:
					return builder.create();
				}
			}
		}
	}
}
