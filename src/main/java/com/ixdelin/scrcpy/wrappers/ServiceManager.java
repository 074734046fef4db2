package com.ixdelin.scrcpy.wrappers;

import android.os.IBinder;
import android.os.IInterface;

public final class ServiceManager {
    private ServiceManager() {
    }

    /**
     * Looks up the system service's binder by name and returns it as interfaceType through
     * interfaceType$Stub.asInterface.
     */
    public static IInterface getService(String name, String interfaceType) throws Exception {
        IBinder binder = (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", String.class)
                .invoke(null, name);
        return (IInterface) Class.forName(interfaceType + "$Stub").getMethod("asInterface", IBinder.class)
                .invoke(null, binder);
    }
}
