/*
 * Answers JSON package-diagnostics requests from the desktop side: each request is parsed, handed
 * to a single-worker executor, dispatched on its "operation" field, and answered with one JSON
 * message over the connection. Device services are reached by reflection through call and
 * hasMethod, so a method that is absent on this release surfaces as NoSuchMethodException and is
 * reported as "unsupported". An exit-history query stores each record that has a trace stream
 * under a token in the shared traces map, and a later "trace" request needs that token, so exit
 * history must be fetched before a trace can be exported.
 */
package com.ixdelin.scrcpy;

import android.app.AppOpsManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IInterface;
import android.os.SystemClock;
import android.util.Base64;

import com.ixdelin.scrcpy.wrappers.ServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PackageDiagnosticsProcessor {
    /**
     * Cap on raw trace bytes before Base64 encoding: 2 * 1024 * 1024 = 2,097,152.
     */
    private static final int MAX_TRACE = 2 * 1024 * 1024;
    /**
     * Number of records asked of the service per history query, the most kept after trimming, and
     * echoed back as "limit".
     */
    private static final int LIMIT = 20;
    /**
     * One worker and a queue of one: one request can run and one can wait, and a third arriving
     * while both slots are taken is rejected and answered as "busy".
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(1));
    private final DesktopConnection connection;
    /**
     * Maps trace token to exit record; insertion order lets history evict the oldest entry first,
     * and re-putting an existing token keeps its original position.
     */
    private final Map<String, Object> traces = new LinkedHashMap<>();

    public PackageDiagnosticsProcessor(DesktopConnection connection) {
        this.connection = connection;
    }

    /**
     * Parsing happens on the caller's thread; text that is not valid JSON is only logged and gets
     * no response.
     */
    public void request(String json) {
        try {
            final JSONObject request = new JSONObject(json);
            try {
                executor.execute(() -> respond(request));
            } catch (RejectedExecutionException busy) {
                send(request, "busy", new JSONObject(), "Another query is running", 0);
            }
        } catch (Exception e) {
            Ln.w("Invalid package diagnostics request");
        }
    }

    /**
     * Interrupts the running query and drops a queued one, which then never gets a response.
     */
    public void close() {
        executor.shutdownNow();
    }

    private void respond(JSONObject request) {
        // Timing starts on the worker thread, so time spent waiting in the queue is not counted in
        // elapsedMs.
        long start = SystemClock.elapsedRealtime();
        try {
            // A missing version throws a JSON exception and is reported as "error"; a wrong one is
            // reported as "unsupported".
            if (request.getInt("version") != 1) {
                throw new UnsupportedOperationException("Protocol version");
            }
            String operation = request.getString("operation");
            JSONObject data;
            if ("capabilities".equals(operation)) {
                data = capabilities();
            } else {
                String packageName = request.getString("package");
                // Accepts dot-separated segments of letters, digits and underscores, so
                // "com.example_app" passes while "com..x", ".x" or an empty name fail.
                if (!packageName.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*")) {
                    throw new IllegalArgumentException("Invalid package name");
                }
                int user = request.getInt("user");
                // Negative user ids are rejected, so each query names one concrete user.
                if (user < 0) {
                    throw new IllegalArgumentException("Explicit user required");
                }
                switch (operation) {
                    case "storage":
                        data = storage(packageName, user);
                        break;
                    case "startup":
                        data = history(packageName, user, false);
                        break;
                    case "exit":
                        data = history(packageName, user, true);
                        break;
                    case "trace":
                        // The token is read only for this operation; if absent, the JSON exception
                        // is reported as "error".
                        data = trace(packageName, user, request.getString("token"));
                        break;
                    default:
                        throw new UnsupportedOperationException(operation);
                }
            }
            send(request, "ok", data, "", SystemClock.elapsedRealtime() - start);
        } catch (Throwable error) {
            // Reflective calls wrap the service's exception in InvocationTargetException, so the
            // chain is unwrapped to let the real cause pick the status; a SecurityException thrown
            // inside the service becomes "denied". Only the exception's simple class name is sent
            // as detail.
            Throwable cause = error;
            while (cause instanceof InvocationTargetException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            String status = cause instanceof SecurityException ? "denied"
                    : cause instanceof NoSuchMethodException || cause instanceof ClassNotFoundException || cause instanceof UnsupportedOperationException ? "unsupported" : "error";
            send(request, status, new JSONObject(), cause.getClass().getSimpleName(), SystemClock.elapsedRealtime() - start);
        }
    }

    /**
     * Reports which operations can work here, from permission checks and the presence of service
     * methods with the argument counts the queries use.
     */
    private JSONObject capabilities() throws Exception {
        JSONObject result = new JSONObject();
        Object activityThread = Workarounds.fillActivityThread();
        Context context = (Context) activityThread.getClass().getMethod("getSystemContext").invoke(activityThread);
        boolean dump = context.checkPermission("android.permission.DUMP", android.os.Process.myPid(),
                android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        boolean usage = context.checkPermission("android.permission.PACKAGE_USAGE_STATS",
                android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        // The usage-stats app op is checked for this process's uid under the shell package name.
        int mode = ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                        "com.android.shell");
        // Usage access holds when the op is allowed outright, or when it is in default mode and
        // the PACKAGE_USAGE_STATS permission is granted; && binds tighter than ||.
        boolean usageAccess = mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_DEFAULT && usage;
        IInterface activity = ServiceManager.getService("activity", "android.app.IActivityManager");
        // The three-argument check matches the call history makes for startup records.
        result.put("startup", Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && dump
                && hasMethod(activity, "getHistoricalProcessStartReasons", 3));
        result.put("exit", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && dump
                && hasMethod(activity, "getHistoricalProcessExitReasons", 4));
        boolean storage = false;
        // The storage service is only looked up when usage access holds, and any failure in the
        // lookup or probe leaves storage false instead of failing the whole reply.
        try {
            storage = usageAccess && hasMethod(ServiceManager.getService("storagestats",
                    "android.app.usage.IStorageStatsManager"), "queryStatsForPackage", 4);
        } catch (Throwable unavailable) {
            Ln.d("Package storage diagnostics unavailable");
        }
        result.put("storage", storage);
        result.put("sdk", Build.VERSION.SDK_INT);
        // The reported user is the constant 0.
        result.put("user", 0);
        return result;
    }

    /**
     * Looks up the package's ApplicationInfo for the given user to find its storage volume, then
     * queries that volume's stats and returns app, data and cache byte counts.
     */
    private JSONObject storage(String packageName, int user) throws Exception {
        IInterface pm = ServiceManager.getService("package", "android.content.pm.IPackageManager");
        Object infoValue;
        try {
            // The long-flags signature is tried first; only a NoSuchMethodException falls back to
            // the int form.
            infoValue = pm.getClass().getMethod("getApplicationInfo", String.class, long.class, int.class)
                    .invoke(pm, packageName, 0L, user);
        } catch (NoSuchMethodException legacy) {
            // Older releases take the flags as an int
            infoValue = pm.getClass().getMethod("getApplicationInfo", String.class, int.class, int.class)
                    .invoke(pm, packageName, 0, user);
        }
        // A null result means the package is not installed for that user, reported as "error".
        if (infoValue == null) {
            throw new IllegalArgumentException("Package no longer installed");
        }
        ApplicationInfo info = (ApplicationInfo) infoValue;
        Object stats = ServiceManager.getService("storagestats", "android.app.usage.IStorageStatsManager");
        // volumeUuid is read as a field by reflection and passed with package, user and calling
        // package as four arguments, matched by count only.
        Object value = call(stats, "queryStatsForPackage", info.getClass().getField("volumeUuid").get(info),
                packageName, user, "com.android.shell");
        JSONObject result = new JSONObject();
        result.put("appBytes", call(value, "getAppBytes"));
        result.put("dataBytes", call(value, "getDataBytes"));
        result.put("cacheBytes", call(value, "getCacheBytes"));
        return result;
    }

    private JSONObject history(String packageName, int user, boolean exit) throws Exception {
        IInterface activity = ServiceManager.getService("activity", "android.app.IActivityManager");
        // The exit variant takes one more argument before the limit than the startup variant,
        // matching the counts probed in capabilities.
        Object slice = exit
                ? call(activity, "getHistoricalProcessExitReasons", packageName, 0, LIMIT, user)
                : call(activity, "getHistoricalProcessStartReasons", packageName, LIMIT, user);
        List<?> source = (List<?>) call(slice, "getList");
        List<JSONObject> values = new ArrayList<>();
        // Trims in case the service returns more than LIMIT; with 7 records, min(20, 7) = 7 keeps
        // them all.
        for (Object item : source.subList(0, Math.min(LIMIT, source.size()))) {
            JSONObject value = new JSONObject();
            value.put("process", call(item, "getProcessName"));
            value.put("pid", call(item, "getPid"));
            value.put("reason", call(item, "getReason"));
            if (exit) {
                value.put("timestamp", call(item, "getTimestamp"));
                value.put("status", call(item, "getStatus"));
                value.put("importance", call(item, "getImportance"));
                value.put("pssKb", call(item, "getPss"));
                value.put("rssKb", call(item, "getRss"));
                value.put("description", call(item, "getDescription"));
                // The stream is opened only to see whether a trace exists and is closed at once;
                // the bytes are read later by trace. Any failure here drops only the token.
                try (InputStream trace = (InputStream) call(item, "getTraceInputStream")) {
                    if (trace != null) {
                        // Token is package:user:timestamp:pid, e.g. "com.example:0:5000:1234"; a
                        // record with the same timestamp and pid replaces the earlier entry.
                        String token = packageName + ':' + user + ':' + value.getLong("timestamp") + ':'
                                + value.getInt("pid");
                        traces.put(token, item);
                        // Evict the oldest token once the cache is full
                        if (traces.size() > 240) {
                            traces.remove(traces.keySet().iterator().next());
                        }
                        value.put("trace", token);
                    }
                } catch (Exception ignored) {
                    // The record is still reported without a trace token
                }
            } else {
                value.put("type", call(item, "getStartType"));
                value.put("state", call(item, "getStartupState"));
                // Keys are stringified for JSON; anything that is not a Map leaves an empty
                // object.
                Object timestamps = call(item, "getStartupTimestamps");
                JSONObject map = new JSONObject();
                if (timestamps instanceof Map) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) timestamps).entrySet()) {
                        map.put(String.valueOf(entry.getKey()), entry.getValue());
                    }
                }
                value.put("timestamps", map);
                // Methods that may be absent on a release are probed first, so their fields are
                // omitted rather than failing the record.
                if (hasMethod(item, "getMonotonicCreationTimeMs", 0)) {
                    value.put("creationOrderMs", call(item, "getMonotonicCreationTimeMs"));
                }
                if (hasMethod(item, "getStartComponent", 0)) {
                    value.put("component", call(item, "getStartComponent"));
                }
            }
            values.add(value);
        }
        final String key = exit ? "timestamp" : "creationOrderMs";
        // Sorts newest first; optLong reads a missing key as 0, so records without creationOrderMs
        // sort after those with positive values.
        values.sort((left, right) -> Long.compare(right.optLong(key), left.optLong(key)));
        return new JSONObject().put("records", new JSONArray(values)).put("limit", LIMIT);
    }

    /**
     * Exports the trace of one cached exit record as Base64, refusing tokens outside the requested
     * package and user.
     */
    private JSONObject trace(String packageName, int user, String token) throws Exception {
        // A token for another package or user fails this prefix check and is reported as "denied".
        if (!token.startsWith(packageName + ':' + user + ':')) {
            throw new SecurityException("Trace scope");
        }
        Object item = traces.get(token);
        if (item == null) {
            throw new IllegalStateException("Refresh exit history before exporting");
        }
        try (InputStream stream = (InputStream) call(item, "getTraceInputStream")) {
            if (stream == null) {
                throw new IllegalStateException("Trace expired");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // Checked before writing, so output never passes MAX_TRACE: a trace of exactly
                // 2,097,152 bytes is exported, one byte more fails.
                if (output.size() + read > MAX_TRACE) {
                    throw new IllegalStateException("Trace exceeds 2 MiB export limit");
                }
                output.write(buffer, 0, read);
            }
            return new JSONObject()
                    .put("base64", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP))
                    .put("native", ((Number) call(item, "getReason")).intValue() == ApplicationExitInfo.REASON_CRASH_NATIVE);
        }
    }

    /**
     * Invokes the first public method with this name and argument count; parameter types are not
     * checked, and getMethods returns methods in no particular order, so same-arity overloads
     * could pick either. Primitive arguments are boxed and unboxed by invoke.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Same name and argument-count rule as call, so a true result means call will find a method.
     */
    private static boolean hasMethod(Object target, String name, int parameters) {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == parameters) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the result in the reply envelope keyed by the request's id and sends it as data
     * message type 5; any failure, including a missing id or a closed connection, is swallowed and
     * logged.
     */
    private void send(JSONObject request, String status, JSONObject data, String detail, long elapsed) {
        try {
            JSONObject response = new JSONObject()
                    .put("version", 1)
                    .put("id", request.getLong("id"))
                    .put("status", status)
                    .put("data", data)
                    .put("error", detail)
                    .put("elapsedMs", elapsed);
            connection.sendDataMessage(5, response.toString().getBytes(StandardCharsets.UTF_8));
            Ln.d("Package diagnostics " + request.optString("operation") + ": " + status + " in " + elapsed + " ms");
        } catch (Exception ignored) {
            Ln.d("Package diagnostics connection closed");
        }
    }
}
