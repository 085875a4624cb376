/*
 * Runs a fixed sequence of diagnostic checks on a background thread, writes their titles and
 * results to a private report file, shows the same text on screen, and then offers to share that
 * file by email. The activity has two states. INSTRUCTION shows the HTML guide and a run button.
 * Entering REVIEW_REPORT starts a ReportTask over five checks. Each check runs once on the worker
 * thread and keeps its result inside itself, and the UI thread reads that stored text back through
 * the same check object when progress is published. Pressing back during review cancels the task
 * and returns to the guide, and pressing the button during review shares the report.
 */
package io.github.eldedex.callvibrator;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import io.github.eldedex.callvibrator.noroot.ad.R;
import io.github.eldedex.log.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DiagnoseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * INSTRUCTION means the guide is on screen; REVIEW_REPORT means a report is being built or has
     * been built.
     */
    private enum DiagnoseState {
        INSTRUCTION, REVIEW_REPORT
    }

    /**
     * Contract used by ReportTask: run() does the work and returns whether later checks may run,
     * and the success or failure text is chosen from that outcome; canContinue must repeat the
     * same outcome because the UI thread uses it to pick which text to display.
     */
    private interface DiagnoseCheck {
        boolean canContinue();

        boolean run();

        String getTitle();

        String getSuccessText();

        String getFailureText();
    }

    /**
     * Reports the app label and version as one line and never stops the sequence; if the package
     * lookup fails, the defaults 1.0 and 1 are formatted instead.
     */
    private static class AppInfoCheck implements DiagnoseCheck {
        private Context context;
        private String output;

        private AppInfoCheck(Context context) {
            this.context = context;
        }

        @Override
        public boolean canContinue() {
            return true;
        }

        @Override
        public boolean run() {
            PackageManager packageManager = context.getPackageManager();
            CharSequence appName = "";
            String versionName = "1.0";
            int versionCode = 1;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                appName = packageInfo.applicationInfo.loadLabel(packageManager);
                versionName = packageInfo.versionName;
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // Keeps the default values
            }
            // Locale.US keeps the %d digits ASCII whatever the device locale is; success and
            // failure text are the same string because run always returns true.
            output = String.format(Locale.US, "%s-v%s(%d)", appName, versionName, versionCode);
            return true;
        }

        @Override
        public String getTitle() {
            return context.getString(R.string.diagnose_application_info_check);
        }

        @Override
        public String getSuccessText() {
            return output;
        }

        @Override
        public String getFailureText() {
            return output;
        }
    }

    /**
     * Captures the output of the getprop command, the device's system property listing, and never
     * stops the sequence.
     */
    private static class DeviceInfoCheck implements DiagnoseCheck {
        private Context context;
        private String output;

        private DeviceInfoCheck(Context context) {
            this.context = context;
        }

        @Override
        public boolean canContinue() {
            return true;
        }

        @Override
        public boolean run() {
            output = ProcessUtils.readProcessOutput("getprop");
            return true;
        }

        @Override
        public String getTitle() {
            return context.getString(R.string.diagnose_device_info_check);
        }

        @Override
        public String getSuccessText() {
            return output;
        }

        @Override
        public String getFailureText() {
            return output;
        }
    }

    /**
     * The only check that can halt the report: when the call-state accessibility service is off,
     * run returns false and the two log checks after it are skipped.
     */
    private static class PermissionCheck implements DiagnoseCheck {
        private Context context;
        private boolean granted;

        private PermissionCheck(Context context) {
            this.context = context;
        }

        @Override
        public boolean canContinue() {
            // Meaningful only after run(), since granted starts out false.
            return granted;
        }

        @Override
        public boolean run() {
            granted = AccessibilityHelper.isCallStateServiceEnabled(context);
            return granted;
        }

        @Override
        public String getTitle() {
            return context.getString(R.string.diagnose_permission_check);
        }

        @Override
        public String getSuccessText() {
            return context.getString(R.string.diagnose_permission_ok);
        }

        @Override
        public String getFailureText() {
            return context.getString(R.string.diagnose_permission_fail);
        }

    }

    private static class RadioLogCheck implements DiagnoseCheck {
        private Context context;
        private String output;

        private RadioLogCheck(Context context) {
            this.context = context;
        }

        @Override
        public boolean canContinue() {
            return true;
        }

        @Override
        public boolean run() {
            // Dumps the radio log buffer with timestamps; -d makes logcat print what is buffered
            // and exit instead of streaming, so the call returns.
            output = ProcessUtils.readProcessOutput("logcat", "-v", "time", "-b", "radio", "-d");
            return true;
        }

        @Override
        public String getTitle() {
            return context.getString(R.string.diagnose_radio_log_check);
        }

        @Override
        public String getSuccessText() {
            return output;
        }

        @Override
        public String getFailureText() {
            return output;
        }

    }

    private static class MainLogCheck implements DiagnoseCheck {
        private Context context;
        private String output;

        private MainLogCheck(Context context) {
            this.context = context;
        }

        @Override
        public boolean canContinue() {
            return true;
        }

        @Override
        public boolean run() {
            // Reads the default buffer keeping only tag CallVibratorApp at verbose level, while
            // *:S silences every other tag.
            output = ProcessUtils.readProcessOutput("logcat", "-v", "time", "-d", "CallVibratorApp:V", "*:S");
            return true;
        }

        @Override
        public String getTitle() {
            return context.getString(R.string.diagnose_main_log_check);
        }

        @Override
        public String getSuccessText() {
            return output;
        }

        @Override
        public String getFailureText() {
            return output;
        }
    }

    /**
     * Runs the checks in order on a worker thread, streams each title and result to infoView
     * through progress updates, and writes the full text to diagnose_report.txt; the Boolean
     * result says whether the file was written without an I/O error.
     */
    private class ReportTask extends AsyncTask<DiagnoseCheck, Object, Boolean> {

        /**
         * Caps only the displayed text at 10000 characters so long logs do not flood the TextView,
         * and turns null into an empty string; for example, a 25000-character logcat dump shows
         * only its first 10000 characters, while the file gets all of it.
         */
        private String truncate(String string) {
            if (string == null) {
                return "";
            }
            final int MAX_LEN = 10000;
            return (string.length() > MAX_LEN) ? string.substring(0, MAX_LEN) : string;
        }

        @Override
        protected Boolean doInBackground(DiagnoseCheck... diagnoseChecks) {
            return writeReport(diagnoseChecks);
        }

        protected Boolean writeReport(DiagnoseCheck... diagnoseChecks) {
            OutputStreamWriter writer = null;
            try {
                // MODE_PRIVATE replaces any earlier report, so each run starts a fresh file, which
                // sendReport later shares.
                writer = new OutputStreamWriter(openFileOutput("diagnose_report.txt", MODE_PRIVATE));
                writer.write(getString(R.string.diagnose_report_header));
                for (DiagnoseCheck check : diagnoseChecks) {
                    // Cancellation from onBackPressed is checked only between checks, so a logcat
                    // read that is already running completes first.
                    if (isCancelled()) {
                        break;
                    }
                    writer.write(check.getTitle());
                    // Two progress events per check: true asks the UI for the title and false for
                    // the result; the title is published before run() so the user sees which check
                    // is in progress.
                    publishProgress(check, true);
                    boolean canContinue = check.run();
                    writer.write(canContinue ? check.getSuccessText() : check.getFailureText());
                    publishProgress(check, false);
                    // A failed check ends the loop but the report still counts as successful, so
                    // the permission failure text is the last thing written.
                    if (!canContinue) {
                        break;
                    }
                }
            } catch (FileNotFoundException e) {
                Logger.error("Error create diagnose_report", e);
                return false;
            } catch (IOException e) {
                Logger.error("Error create diagnose_report", e);
                return false;
            } finally {
                // Runs on every path, including the early error returns and a loop ended by
                // cancellation or a failed check.
                IoUtils.closeQuietly(writer);
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            // Starts the screen with the same header that writeReport writes first, and keeps the
            // button disabled until onReportDone.
            infoView.setText(R.string.diagnose_report_header);
            actionButton.setEnabled(false);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // writeReport always packs values as (check, Boolean); asking canContinue rather than
            // rerunning the check shows the same text that was written to the file.
            DiagnoseCheck check = (DiagnoseCheck) values[0];
            boolean isTitle = (Boolean) values[1];
            infoView.append(truncate(
                    isTitle ? check.getTitle() : (check.canContinue() ? check.getSuccessText() : check.getFailureText())));
        }

        @Override
        protected void onPostExecute(Boolean isSuccessful) {
            onReportDone(isSuccessful);
        }

        /**
         * On failure the state falls back to INSTRUCTION so the user can retry; on success the
         * button becomes the send action while the state stays REVIEW_REPORT.
         */
        protected void onReportDone(Boolean isSuccessful) {
            if (isSuccessful) {
                actionButton.setText(R.string.btn_send_report);
                actionButton.setEnabled(true);
                Toast.makeText(DiagnoseActivity.this, R.string.toast_generate_diagnose_report_ok, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(DiagnoseActivity.this, R.string.toast_generate_diagnose_report_fail, Toast.LENGTH_SHORT).show();
                actionButton.setEnabled(true);
                setState(DiagnoseState.INSTRUCTION);
            }
        }
    }

    private Toolbar toolbar;
    private TextView infoView;
    private Button actionButton;

    /**
     * Parsed once in onCreate and shown again each time the state returns to INSTRUCTION.
     */
    private Spanned guideText;
    /**
     * Null until onCreate first calls setState, which is why that first call always takes the
     * INSTRUCTION branch.
     */
    private DiagnoseState state;

    private ReportTask reportTask;

    /**
     * Entering REVIEW_REPORT launches a new report at once; returning to INSTRUCTION restores the
     * button label and guide text; a repeat of the current state does nothing, so one click cannot
     * start two reports.
     */
    private void setState(DiagnoseState newState) {
        if (state != newState) {
            state = newState;
            switch (newState) {
                case INSTRUCTION:
                    actionButton.setText(R.string.btn_run_diagnose);
                    infoView.setText(guideText);
                    break;
                case REVIEW_REPORT:
                    startReport();
                    break;
                default:
                    break;
            }
        }
    }

    private String getGuidePath() {
        return getString(R.string.diagnose_guide_html_assets_path);
    }

    /**
     * The order matters: app and device info are always written, the permission check may stop the
     * run, and both logs are collected only when the service is enabled. On Honeycomb and later
     * the thread pool executor is used, so the task does not wait behind other AsyncTasks on the
     * default serial executor.
     */
    private void startReport() {
        reportTask = new ReportTask();
        DiagnoseCheck[] checks = new DiagnoseCheck[]{new AppInfoCheck(this), new DeviceInfoCheck(this),
                new PermissionCheck(this), new RadioLogCheck(this), new MainLogCheck(this)
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, checks);
        } else {
            reportTask.execute(checks);
        }
    }

    /**
     * The same button starts a report from the guide and shares the report once it exists.
     */
    private void onActionClick() {
        switch (state) {
            case INSTRUCTION:
                setState(DiagnoseState.REVIEW_REPORT);
                getAdContainer();
                break;
            case REVIEW_REPORT:
                sendReport();
                loadAd();
                break;
            default:
                break;
        }
    }

    private void sendReport() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.diagnose_report_email)});
        emailIntent.setData(Uri.parse("mailto:"));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.diagnose_report_title));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.diagnose_report_body));

        // The report sits in app-private storage, so it is exposed as a content URI through the
        // packageName + ".fileprovider" authority, and the receiving app is granted read access to
        // that URI only.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", getFileStreamPath("diagnose_report.txt"));
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        emailIntent.setType("text/plain");
        StoreUtils.startActivitySafely(this, Intent.createChooser(emailIntent, getString(R.string.diagnose_report_send_confirm_title)));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // While a report is running or shown, back returns to the guide instead of leaving;
        // cancel(false) lets the current check finish rather than interrupting its thread.
        if (state == DiagnoseState.REVIEW_REPORT) {
            reportTask.cancel(false);
            setState(DiagnoseState.INSTRUCTION);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == actionButton) {
            onActionClick();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose);
        toolbar = findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            setupToolbar(toolbar);
        }
        toolbar.setTitle(R.string.activity_diagnose);
        toolbar.setNavigationIcon(R.drawable.ic_up);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The guide is read from the asset path named by a string resource; the setState call
        // below then shows it, because state is still null here.
        guideText = Html.fromHtml(IoUtils.readAssetText(this, getGuidePath()));
        infoView = findViewById(R.id.diagnose_info);
        actionButton = findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this);
        setState(DiagnoseState.INSTRUCTION);
    }
}
