package com.netease.htprotect.poly;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public final class CheckServiceConnection implements ServiceConnection {

    /**
     * Stays null until connected and is not cleared on disconnect.
     */
    public volatile CheckService checkService = null;

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        checkService = mcStub.asInterface(iBinder);
        try {
            // check is invoked immediately on connect; a RemoteException is only printed.
            checkService.check();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {

    }

    @Override
    public final void onBindingDied(final ComponentName name) {

    }

    @Override
    public final void onNullBinding(final ComponentName name) {

    }
}
