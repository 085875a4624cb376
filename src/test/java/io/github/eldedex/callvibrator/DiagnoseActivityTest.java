/*
 * Robolectric tests for DiagnoseActivity and DiagnosePreference. The action button first writes
 * diagnose_report.txt in the app's files directory and shows it. The same button then sends the
 * report, and going back restores the guide and the run button. AsyncTask work runs inline and the
 * main looper is idled, so each run is finished before the asserts.
 */
package io.github.eldedex.callvibrator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import io.github.eldedex.callvibrator.noroot.ad.R;

@RunWith(RobolectricTestRunner.class)
public class DiagnoseActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private DiagnoseActivity activity;
	private TextView info;
	private Button action;

	@Before
	public void setUp() {
		// Runs AsyncTask background work on the calling thread, so the report exists once the
		// click's looper work is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.setupActivity(DiagnoseActivity.class);
		info = activity.findViewById(R.id.diagnose_info);
		action = activity.findViewById(R.id.btn_action);
	}

	/**
	 * Clicks the action button, lets the task's result reach the UI, and returns the written
	 * report read back as UTF-8.
	 */
	private String run() throws Exception {
		action.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return new String(Files.readAllBytes(activity.getFileStreamPath("diagnose_report.txt").toPath()), "UTF-8");
	}

	@Test
	public void preferenceLosesBadgeForGoodAndOpensDiagnose() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		PreferenceScreen screen = ((PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.container)).getPreferenceScreen();
		// Index 5 on the main screen is taken to be the diagnose entry, so reordering the
		// preference XML breaks this test.
		Preference diagnose = screen.getPreference(5);
		assertEquals(R.layout.badge_new, diagnose.getWidgetLayoutResource());
		diagnose.performClick(screen);
		assertEquals(0, diagnose.getWidgetLayoutResource());
		// A new DiagnosePreference also has no badge because the click saved the seen flag in the
		// default preferences.
		assertEquals(0, new DiagnosePreference(main).getWidgetLayoutResource());
		assertEquals(DiagnoseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void runWritesAndShowsReportThenBackShowsGuide() throws Exception {
		assertTrue(info.getText().toString().contains("tap Run"));
		CallStateServiceTest.setServiceEnabled(true);
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		String report = run();
		assertTrue(report.contains("Call Vibrator-v1.0(1)"));
		assertTrue(report.contains(app.getString(R.string.diagnose_permission_ok)));
		assertTrue(report.contains(app.getString(R.string.diagnose_main_log_check)));
		// The shown text must equal the file contents exactly.
		assertEquals(report, info.getText().toString());
		assertEquals(app.getString(R.string.btn_send_report), action.getText().toString());
		activity.onBackPressed();
		assertEquals(app.getString(R.string.btn_run_diagnose), action.getText().toString());
		assertTrue(info.getText().toString().contains("tap Run"));
	}

	@Test
	public void reportStopsAfterFailedPermissionCheck() throws Exception {
		CallStateServiceTest.setServiceEnabled(false);
		String report = run();
		// With the service off, the report ends at the failed permission line, so no later checks
		// are written.
		assertTrue(report.endsWith(app.getString(R.string.diagnose_permission_fail)));
	}

	@Test
	public void sendAttachesReportAndLoadsAd() throws Exception {
		String report = run();
		action.performClick();
		// The started activity is a chooser whose EXTRA_INTENT carries the ACTION_SEND.
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		// The \A delimiter makes Scanner return the whole stream as one token.
		assertEquals(report, new Scanner(app.getContentResolver().openInputStream(stream), "UTF-8").useDelimiter("\\A").next());
		ViewGroup root = activity.findViewById(R.id.root_view);
		// Sending also loads an ad, expected as the last child of root_view.
		assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof NativeExpressAdView);
	}

	@Test
	public void writeFailureToastsAndReturnsToGuide() {
		// A directory where the report file should be makes the write fail.
		assertTrue(new File(activity.getFilesDir(), "diagnose_report.txt").mkdirs());
		action.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.toast_generate_diagnose_report_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.btn_run_diagnose), action.getText().toString());
	}
}
