/*
 * Checks whether this app's accessibility service is currently enabled. isCallStateServiceEnabled
 * builds the service id, and isServiceEnabled searches the system's list of enabled services for
 * an exact match.
 */
package io.github.eldedex.callvibrator;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

/**
 * 无障碍服务的辅助类
 */
public class AccessibilityHelper {
    /**
     * 核实是否检查是否开启无障碍服务插件.
     */
    public static boolean isCallStateServiceEnabled(Context context) {
        // The id is this package name, a slash, then CallStateService's canonical class name. It
        // must equal the id reported for the enabled service string for string.
        return isServiceEnabled(context, context.getPackageName() + '/' + CallStateService.class.getCanonicalName());
    }

    /**
     * 检查是否开启某个无障碍服务插件
     *
     * @param context   the context
     * @param serviceId the service id like package/fully.qualified.ClassName
     * @return enabled, or {@code false} if not
     */
    public static boolean isServiceEnabled(Context context, String serviceId) {
        final AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> enables = am.getEnabledAccessibilityServiceList(AccessibilityEvent.TYPES_ALL_MASK);
        for (AccessibilityServiceInfo info : enables) {
            // The match is exact and case-sensitive, and an empty enabled list falls through to
            // false.
            if (serviceId.equals(info.getId())) return true;
        }
        return false;
    }

}
