/*
 * Each bind returns a new mcStub built with this service as its context.
 */
package com.netease.htprotect.poly;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class mcService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new mcStub(this);
    }
}
