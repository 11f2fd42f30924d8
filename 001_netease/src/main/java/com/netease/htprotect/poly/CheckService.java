package com.netease.htprotect.poly;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * In CheckServiceProxy, checkResult is sent as transaction code 1 and check as code 2.
 */
public interface CheckService extends IInterface {

    int checkResult() throws RemoteException;

    void check() throws RemoteException;
}
