/*
 * Requests READ_PHONE_STATE and PROCESS_OUTGOING_CALLS together and reports the outcome through
 * MainActivity's callbacks. checkPermissions calls onPermissionGranted when both are held.
 * Otherwise it shows a rationale whose proceed requests the permissions and whose cancel reports a
 * denial, or it requests them straight away. handleResult, fed from the activity's permission
 * result, then chooses granted, denied or never-ask.
 */
package io.github.eldedex.callvibrator;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import permissions.dispatcher.PermissionRequest;

/**
 * 运行时权限: 读取呼叫状态所需的权限
 */
public class PermissionHelper {
	private static final int REQUEST_CODE = 100;
	private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS};

	private static boolean shouldShowRationale(MainActivity activity) {
		for (String permission : PERMISSIONS) {
			// A rationale for either permission is enough to show the rationale path.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) return true;
		}
		return false;
	}

	public static void checkPermissions(final MainActivity activity) {
		boolean granted = true;
		for (String permission : PERMISSIONS) {
			granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			activity.onPermissionGranted();
		} else if (shouldShowRationale(activity)) {
			activity.showPermissionRationale(new PermissionRequest() {
				@Override
				public void proceed() {
					ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
				}

				@Override
				public void cancel() {
					activity.onPermissionDenied();
				}
			});
		} else {
			ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
		}
	}

	public static void handleResult(MainActivity activity, int requestCode, int[] grantResults) {
		if (requestCode != REQUEST_CODE) return;
		// An empty results array, as from an interrupted request, counts as refused.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			activity.onPermissionGranted();
		} else if (shouldShowRationale(activity)) {
			activity.onPermissionDenied();
		} else {
			activity.onPermissionNeverAsk();
		}
	}
}
