/*
 * Stand-in for the phone that the desktop pushes the server to: runs Server.main inside Robolectric's
 * sandbox with the services of DeviceServices loaded from a device-state file, and prints the log.
 * Usage: DeviceLauncher PORT STATE_FILE
 */
package com.ixdelin.scrcpy.stubs;

import com.ixdelin.scrcpy.Server;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public final class DeviceLauncher {
    public static void main(String... args) {
        System.setProperty("device.port", args[0]);
        System.setProperty("device.state", args[1]);
        Result result = JUnitCore.runClasses(DeviceLauncher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        DeviceServices.install(new File(System.getProperty("device.state")));
        System.out.println("Device ready on port " + System.getProperty("device.port"));
        Server.main(System.getProperty("device.port"));
    }
}
