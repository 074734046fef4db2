/*
 * Drives the storage, startup, exit and trace operations end to end through a Desktop against
 * DeviceServices fixtures. Some tests load the shared stubs/device-state.json; others build a
 * small state file in a temporary folder, with exits and trace files placed next to it. Trace
 * requests must carry a token that an earlier exit listing handed out in the same connection.
 */
package com.ixdelin.scrcpy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.ixdelin.scrcpy.stubs.DeviceServices;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * Request fields shared by the fixture tests, spliced into JSON text; org.json accepts
     * single-quoted strings.
     */
    private static final String NOTES = "'package':'com.example.notes','user':0";
    /**
     * A trace token has the form package:user:timestamp:pid; in the last test, exit(24, ...) gives
     * com.example.big:0:24000:1024.
     */
    private static final String CRASH = "com.example.notes:0:1766540000000:4877";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Checks that the reply succeeded and returns its data.records array.
     */
    private static JSONArray records(JSONObject reply) throws Exception {
        assertEquals("ok", reply.getString("status"));
        return reply.getJSONObject("data").getJSONArray("records");
    }

    @Test
    public void storageReportsBytesOrAnUninstalledPackage() throws Exception {
        DeviceServices.install(new File("stubs/device-state.json"));
        try (Desktop desktop = new Desktop()) {
            JSONObject reply = desktop.ask("{'version':1,'id':1,'operation':'storage'," + NOTES + "}");
            assertEquals("ok", reply.getString("status"));
            // data is compared as JSON text, so the key order appBytes, dataBytes, cacheBytes is
            // part of the check.
            assertEquals("{\"appBytes\":18874368,\"dataBytes\":5242880,\"cacheBytes\":1048576}", reply.getString("data"));
            // The fixture has no notes entry for user 10, so the storage stub throws
            // IllegalArgumentException, and the reply names that exception's simple class name in
            // error.
            JSONObject gone = desktop.ask("{'version':1,'id':2,'operation':'storage','package':'com.example.notes','user':10}");
            assertEquals("error", gone.getString("status"));
            assertEquals("IllegalArgumentException", gone.getString("error"));
        }
    }

    @Test
    public void startupListsStartsNewestFirst() throws Exception {
        DeviceServices.install(new File("stubs/device-state.json"));
        try (Desktop desktop = new Desktop()) {
            JSONArray starts = records(desktop.ask("{'version':1,'id':1,'operation':'startup'," + NOTES + "}"));
            // The fixture holds three starts; newest first puts pid 4877 at the head and pid 4102
            // last.
            assertEquals(3, starts.length());
            assertEquals(4877, starts.getJSONObject(0).getInt("pid"));
            assertEquals(4102, starts.getJSONObject(2).getInt("pid"));
        }
    }

    @Test
    public void exitListsExitsNewestFirstWithTraceTokens() throws Exception {
        DeviceServices.install(new File("stubs/device-state.json"));
        try (Desktop desktop = new Desktop()) {
            JSONArray exits = records(desktop.ask("{'version':1,'id':1,'operation':'exit'," + NOTES + "}"));
            assertEquals(3, exits.length());
            // The newest exit carries a trace token, while the second record, which has no trace
            // file, has no trace key.
            assertEquals(CRASH, exits.getJSONObject(0).getString("trace"));
            assertEquals(1766520000000L, exits.getJSONObject(1).getLong("timestamp"));
            assertFalse(exits.getJSONObject(1).has("trace"));
        }
    }

    @Test
    public void traceNeedsHistoryAndTheTokensOwnPackage() throws Exception {
        DeviceServices.install(new File("stubs/device-state.json"));
        try (Desktop desktop = new Desktop()) {
            String trace = "{'version':1,'id':1,'operation':'trace'," + NOTES + ",'token':'" + CRASH + "'}";
            // A valid-looking token sent before any exit listing is refused with
            // IllegalStateException.
            JSONObject early = desktop.ask(trace);
            assertEquals("error", early.getString("status"));
            assertEquals("IllegalStateException", early.getString("error"));
            desktop.ask("{'version':1,'id':2,'operation':'exit'," + NOTES + "}");
            // After the exit listing, the same token returns the trace file's exact bytes,
            // Base64-encoded, with native set.
            JSONObject data = desktop.ask(trace).getJSONObject("data");
            assertArrayEquals(Files.readAllBytes(new File("stubs/traces/notes-4877.txt").toPath()),
                    Base64.decode(data.getString("base64"), Base64.DEFAULT));
            assertTrue(data.getBoolean("native"));
            // The token belongs to com.example.notes, so asking under another package is denied
            // even though the token is known.
            assertEquals("denied", desktop.ask("{'version':1,'id':3,'operation':'trace','package':'com.example.camera',"
                    + "'user':0,'token':'" + CRASH + "'}").getString("status"));
        }
    }

    private void install(JSONArray exits) throws Exception {
        // No grants and usageStatsMode 0, with one package, com.example.big for user 0, holding
        // the given exits.
        JSONObject state = new JSONObject().put("grants", new JSONArray()).put("usageStatsMode", 0)
                .put("packages", new JSONArray().put(new JSONObject().put("name", "com.example.big").put("user", 0)
                        .put("exits", exits)));
        // DeviceServices resolves trace paths against the state file's folder, so trace files
        // created in the same temporary folder are found by bare name.
        File file = folder.newFile("state.json");
        Files.write(file.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        DeviceServices.install(file);
    }

    private static JSONObject exit(int i, String trace) throws Exception {
        // Record i gets pid 1000 + i and timestamp i * 1000 ms; putOpt leaves trace out when it is
        // null.
        return new JSONObject().put("process", "com.example.big").put("pid", 1000 + i).put("reason", 6)
                .put("timestamp", i * 1000L).putOpt("trace", trace);
    }

    @Test
    public void exitKeepsTheNewestTwentyAndTraceStopsPastTwoMiB() throws Exception {
        // 25 exits, the newest two with an ANR trace of exactly 2 MiB and one byte more
        JSONArray all = new JSONArray();
        for (int i = 1; i <= 25; i++) {
            String trace = null;
            if (i >= 24) {
                trace = "trace" + i;
                // i = 24 writes 2 * 1024 * 1024 = 2097152 bytes and i = 25 writes 2097153.
                Files.write(folder.newFile(trace).toPath(), new byte[2 * 1024 * 1024 + i - 24]);
            }
            all.put(exit(i, trace));
        }
        install(all);
        try (Desktop desktop = new Desktop()) {
            JSONArray exits = records(desktop.ask("{'version':1,'id':1,'operation':'exit','package':'com.example.big','user':0}"));
            // Of 25 exits only the newest 20 come back, timestamps 25000 down to 6000 (i = 25 to
            // 6).
            assertEquals(20, exits.length());
            assertEquals(25000, exits.getJSONObject(0).getLong("timestamp"));
            assertEquals(6000, exits.getJSONObject(19).getLong("timestamp"));
            JSONObject exact = desktop.ask("{'version':1,'id':2,'operation':'trace','package':'com.example.big','user':0,"
                    + "'token':'com.example.big:0:24000:1024'}");
            // A trace of exactly 2 MiB is returned whole and flagged not native.
            assertEquals(2 * 1024 * 1024, Base64.decode(exact.getJSONObject("data").getString("base64"), Base64.DEFAULT).length);
            assertFalse(exact.getJSONObject("data").getBoolean("native"));
            JSONObject over = desktop.ask("{'version':1,'id':3,'operation':'trace','package':'com.example.big','user':0,"
                    + "'token':'com.example.big:0:25000:1025'}");
            // One byte over 2 MiB gives an error instead of data.
            assertEquals("error", over.getString("status"));
        }
    }

    @Test
    public void thirdRequestWhileTwoAreTakenIsBusy() throws Exception {
        // Opening a FIFO as trace blocks the exit query until a writer opens it
        File fifo = new File(folder.getRoot(), "fifo");
        // Needs a system with mkfifo; opening the FIFO for reading blocks until a writer opens it.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        install(new JSONArray().put(exit(1, "fifo")));
        try (Desktop desktop = new Desktop()) {
            // All three requests go out without waiting. The exit query blocks on the FIFO and the
            // second capabilities request is queued behind it, so the third is turned away as busy
            // at once and its reply arrives first.
            desktop.send("{'version':1,'id':1,'operation':'exit','package':'com.example.big','user':0}",
                    "{'version':1,'id':2,'operation':'capabilities'}", "{'version':1,'id':3,'operation':'capabilities'}");
            JSONObject busy = desktop.reply();
            assertEquals(3, busy.getLong("id"));
            assertEquals("busy", busy.getString("status"));
            // Opening and closing the write end unblocks the reader, which then sees an empty
            // trace. The replies for ids 1 and 2 then arrive in that order, showing the second
            // request waited behind the first.
            new FileOutputStream(fifo).close();
            assertEquals(1, desktop.reply().getLong("id"));
            assertEquals(2, desktop.reply().getLong("id"));
        }
    }
}
