package lk.dialog.wifi.Util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.util.List;

import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.IpassNwListStore;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.Wlan.ConnectionMgr;

/**
 * Extracts and maintains useful debugging information
 * about the state of the application and device.
 */
public class DebugInfo {
    /**
     * Return a string containing the debugging information
     * about the state of the application and device
     * @param ctx the context.
     * @return a string containing the debugging information
     * about the state of the application and device
     */
    public static String getDebugInfo(Context ctx) {
        // Sections are joined in this order. recentTasks is called twice, so the running task
        // section appears near the start and again at the end.
        return ApplicationPrefs.getInstance(ctx).toString() +
            recentTasks(ctx) +
            memInfo() +
            IpassNwListStore.getInstance(ctx).toString() +
            ConnectionMgr.getInstance(ctx).toString() +
            Config.getInstance(ctx).toString() +
            UserPref.getInstance(ctx).toString() +
            recentTasks(ctx);
    }
    
    private static String recentTasks(Context ctx) {
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task. Any result other than exactly one leaves the section body
        // empty, but the header is still written.
        List<ActivityManager.RunningTaskInfo> tasks =
                      am.getRunningTasks(1);
        String info = "";
        if (tasks != null && tasks.size() == 1) {
           ActivityManager.RunningTaskInfo task = tasks.get(0);

           info = String.format("top: %s base: %s numActivities: %d numRunning: %d",
                       task.topActivity.getShortClassName(),
                       task.baseActivity.getShortClassName(),
                       task.numActivities,
                       task.numRunning);
        }
        return "### Running Tasks\n" + info + "\n";
    }

    // Meminfo info
    private static String memInfo() {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        // getTotalPss reports kilobytes, matching the "kb" suffix.
        return "### Memory Info\n" + memoryInfo.getTotalPss() + " kb\n";
    }
}
