/*
 * Checks how the server picks a reply status from the request's version, operation, package and
 * user. It also checks how capabilities follow the DUMP and PACKAGE_USAGE_STATS grants and the
 * usage-stats app-op, and that a MIME table is written to the log. Permissions and app-op modes
 * are changed through Robolectric shadows while one Desktop stays connected, so each capabilities
 * reply reflects the state set just before it.
 */
package com.ixdelin.scrcpy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.ixdelin.scrcpy.stubs.DeviceServices;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    @Test
    public void requestRulesPickTheStatus() throws Exception {
        try (Desktop desktop = new Desktop()) {
            // Version 2 is unsupported, yet the reply still echoes version 1 and the request id,
            // and carries data, error and elapsedMs keys all the same.
            JSONObject reply = desktop.ask("{'version':2,'id':1,'operation':'capabilities'}");
            assertEquals(1, reply.getInt("version"));
            assertEquals(1, reply.getLong("id"));
            assertEquals("unsupported", reply.getString("status"));
            assertTrue(reply.has("data") && reply.has("error") && reply.has("elapsedMs"));
            // An operation the server does not know is also unsupported, not an error.
            assertEquals("unsupported", desktop.ask("{'version':1,'id':2,'operation':'reboot','package':'a.b','user':0}")
                    .getString("status"));
            // Empty name segments, a leading dot, a negative user and a missing user each produce
            // error.
            for (String bad : new String[] {"'package':'com..x','user':0", "'package':'.x','user':0",
                    "'package':'com.example','user':-1", "'package':'com.example'"}) {
                assertEquals(bad, "error", desktop.ask("{'version':1,'id':3,'operation':'storage'," + bad + "}")
                        .getString("status"));
            }
            // A request without a version is an error rather than unsupported.
            assertEquals("error", desktop.ask("{'id':4,'operation':'capabilities'}").getString("status"));
            desktop.send("not json");
            // The non-JSON frame produced no reply and did not close the connection, because the
            // next reply read is for id 5.
            assertEquals(5, desktop.ask("{'version':1,'id':5,'operation':'capabilities'}").getLong("id"));
        }
    }

    @Test
    public void capabilitiesFollowPermissionsAndAppOp() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) application.getSystemService(Context.APP_OPS_SERVICE);
        DeviceServices.install(new File("stubs/device-state.json"));
        try (Desktop desktop = new Desktop()) {
            // With both permissions denied and the app-op at MODE_DEFAULT, none of startup, exit
            // or storage is offered.
            shadowOf(application).denyPermissions(Process.myPid(), Process.myUid(), "android.permission.DUMP",
                    "android.permission.PACKAGE_USAGE_STATS");
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), "com.android.shell",
                    AppOpsManager.MODE_DEFAULT);
            JSONObject none = desktop.ask("{'version':1,'id':1,'operation':'capabilities'}").getJSONObject("data");
            assertFalse(none.getBoolean("startup") || none.getBoolean("exit") || none.getBoolean("storage"));
            assertEquals(35, none.getInt("sdk"));
            assertEquals(0, none.getInt("user"));

            // Granting both permissions with the app-op still at MODE_DEFAULT turns on all three.
            shadowOf(application).grantPermissions(Process.myPid(), Process.myUid(), "android.permission.DUMP",
                    "android.permission.PACKAGE_USAGE_STATS");
            JSONObject all = desktop.ask("{'version':1,'id':2,'operation':'capabilities'}").getJSONObject("data");
            assertTrue(all.getBoolean("startup") && all.getBoolean("exit") && all.getBoolean("storage"));

            // MODE_IGNORED for the usage-stats app-op turns storage off even though both
            // permissions are granted.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), "com.android.shell",
                    AppOpsManager.MODE_IGNORED);
            assertFalse(desktop.ask("{'version':1,'id':3,'operation':'capabilities'}").getJSONObject("data")
                    .getBoolean("storage"));
        }
    }

    @Test
    public void mimeTableIsLoggedSorted() {
        SixoReflectionExperiments.start();
        // Takes the first scrcpy log message starting with "mimeToext="; an empty fallback makes
        // the asserts fail and print that empty table.
        String table = ShadowLog.getLogsForTag("scrcpy").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("mimeToext=")).findFirst().orElse("");
        assertTrue(table, table.contains("['png', 'image/png']"));
        assertTrue(table, table.contains("new Map([\n") && table.endsWith("]);\n"));
        // jpg appearing before png shows the entries are sorted by extension.
        assertTrue(table.indexOf("['jpg', ") < table.indexOf("['png', "));
    }
}
