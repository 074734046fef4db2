/*
 * Stand-in for the device's system services "activity", "package" and "storagestats": binders whose
 * local interface is a Proxy of IActivityManager, IPackageManager and IStorageStatsManager, answering
 * only getHistoricalProcessExitReasons, getHistoricalProcessStartReasons, getApplicationInfo and
 * queryStatsForPackage from a device-state JSON file. The same file grants this process the listed
 * permissions (DUMP, PACKAGE_USAGE_STATS) and sets the usage-stats app-op mode. A record's trace file
 * is a path relative to the state file and is served raw, as a native tombstone is.
 */
package com.ixdelin.scrcpy.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.ApplicationStartInfo;
import android.app.IActivityManager;
import android.app.IParcelFileDescriptorRetriever;
import android.app.usage.IStorageStatsManager;
import android.app.usage.StorageStats;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.ParceledListSlice;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

public final class DeviceServices {
    private final JSONArray packages;
    private final File folder;

    private DeviceServices(JSONArray packages, File folder) {
        this.packages = packages;
        this.folder = folder;
    }

    /**
     * Loads the state file and registers the three services with Robolectric's service manager.
     */
    public static void install(File stateFile) throws Exception {
        JSONObject state = new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
        Application application = RuntimeEnvironment.getApplication();
        JSONArray grants = state.getJSONArray("grants");
        for (int i = 0; i < grants.length(); i++) {
            shadowOf(application).grantPermissions(Process.myPid(), Process.myUid(), "android.permission." + grants.getString(i));
        }
        shadowOf((AppOpsManager) application.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), "com.android.shell", state.getInt("usageStatsMode"));
        DeviceServices device = new DeviceServices(state.getJSONArray("packages"), stateFile.getAbsoluteFile().getParentFile());
        ShadowServiceManager.addBinderService("activity", IActivityManager.class, device.proxy(IActivityManager.class));
        ShadowServiceManager.addBinderService("package", IPackageManager.class, device.proxy(IPackageManager.class));
        ShadowServiceManager.addBinderService("storagestats", IStorageStatsManager.class, device.proxy(IStorageStatsManager.class));
    }

    private <T> T proxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answer(method, args)));
    }

    private Object answer(Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "getHistoricalProcessExitReasons":
                return new ParceledListSlice<>(exits((String) args[0], (int) args[1], (int) args[2], (int) args[3]));
            case "getHistoricalProcessStartReasons":
                return new ParceledListSlice<>(starts((String) args[0], (int) args[1], (int) args[2]));
            case "getApplicationInfo":
                JSONObject installed = find((String) args[0], (int) args[2]);
                if (installed == null) {
                    return null;
                }
                ApplicationInfo info = new ApplicationInfo();
                info.packageName = installed.getString("name");
                info.volumeUuid = installed.optString("volumeUuid", null);
                return info;
            case "queryStatsForPackage":
                JSONObject measured = find((String) args[1], (int) args[2]);
                if (measured == null) {
                    throw new IllegalArgumentException("Package not installed: " + args[1]);
                }
                StorageStats stats = new StorageStats();
                stats.codeBytes = measured.getLong("appBytes");
                stats.dataBytes = measured.getLong("dataBytes");
                stats.cacheBytes = measured.getLong("cacheBytes");
                return stats;
            default:
                // Any other method of the three interfaces throws here, unlike the real services,
                // which implement them.
                throw new UnsupportedOperationException(method.getName());
        }
    }

    private JSONObject find(String packageName, int user) throws Exception {
        for (int i = 0; i < packages.length(); i++) {
            JSONObject entry = packages.getJSONObject(i);
            if (entry.getString("name").equals(packageName) && entry.getInt("user") == user) {
                return entry;
            }
        }
        return null;
    }

    private static JSONArray records(JSONObject entry, String key) throws Exception {
        return entry == null || !entry.has(key) ? new JSONArray() : entry.getJSONArray(key);
    }

    /**
     * Exit records of the package and user, of one pid unless pid is 0, newest first, at most max.
     */
    private List<ApplicationExitInfo> exits(String packageName, int pid, int max, int user) throws Exception {
        List<ApplicationExitInfo> list = new ArrayList<>();
        JSONArray records = records(find(packageName, user), "exits");
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (pid != 0 && record.getInt("pid") != pid) {
                continue;
            }
            ApplicationExitInfo info = new ApplicationExitInfo();
            info.setPackageName(packageName);
            info.setProcessName(record.getString("process"));
            info.setPid(record.getInt("pid"));
            info.setReason(record.getInt("reason"));
            info.setTimestamp(record.getLong("timestamp"));
            info.setStatus(record.optInt("status"));
            info.setImportance(record.optInt("importance"));
            info.setPss(record.optLong("pss"));
            info.setRss(record.optLong("rss"));
            info.setDescription(record.optString("description", null));
            if (record.has("trace")) {
                info.setNativeTombstoneRetriever(retriever(new File(folder, record.getString("trace"))));
            }
            list.add(info);
        }
        list.sort(Comparator.comparingLong(ApplicationExitInfo::getTimestamp).reversed());
        // A max of 0 gives an empty list in this stub, whereas the platform's historical exit
        // query treats 0 as no limit.
        return list.subList(0, Math.min(max, list.size()));
    }

    /**
     * Start records of the package and user, newest first by their earliest timestamp, at most max.
     */
    private List<ApplicationStartInfo> starts(String packageName, int max, int user) throws Exception {
        List<ApplicationStartInfo> list = new ArrayList<>();
        JSONArray records = records(find(packageName, user), "starts");
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            ApplicationStartInfo info = new ApplicationStartInfo();
            info.setProcessName(record.getString("process"));
            info.setPid(record.getInt("pid"));
            info.setReason(record.getInt("reason"));
            info.setStartType(record.getInt("type"));
            info.setStartupState(record.getInt("state"));
            JSONObject timestamps = record.getJSONObject("timestamps");
            for (Iterator<String> keys = timestamps.keys(); keys.hasNext(); ) {
                String key = keys.next();
                info.addStartupTimestamp(Integer.parseInt(key), timestamps.getLong(key));
            }
            list.add(info);
        }
        list.sort(Comparator.comparingLong((ApplicationStartInfo info) -> Collections.min(info.getStartupTimestamps().values())).reversed());
        // As with exits, max 0 yields nothing here, while the platform's historical start query
        // treats 0 as no limit.
        return list.subList(0, Math.min(max, list.size()));
    }

    /**
     * Opens the trace file anew on each call, so each getTraceInputStream() gets a fresh stream.
     */
    private static IParcelFileDescriptorRetriever retriever(File trace) {
        return new IParcelFileDescriptorRetriever.Stub() {
            @Override
            public ParcelFileDescriptor getPfd() {
                try {
                    return ParcelFileDescriptor.open(trace, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (FileNotFoundException gone) {
                    return null;
                }
            }
        };
    }
}
