/*
 * Reads an identifier from a vendor content provider after confirming that the provider's package
 * is installed. It takes the "value" column of the first row. It returns null when the package,
 * cursor, row or value is missing or empty.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Meizu OAID 辅助类
 */
public final class MeizuOaidHelper {

    public static String getOaid(Context context) {
        String serviceName = "com.meizu.flyme.openidsdk";
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(serviceName, 0);
        } catch (Exception e) {
            return null;
        }

        try {
            Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
            String key = "oaid";
            // The key travels as a selection argument with a null selection, and the provider
            // decides how to use it.
            Cursor cursor = context.getContentResolver().query(uri, null, null, new String[]{key}, null);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            String oaid = null;
            // getColumnIndex returns -1 for an absent column, which leaves oaid null.
            int columnIndex = cursor.getColumnIndex("value");
            if (columnIndex >= 0) {
                oaid = cursor.getString(columnIndex);
            }
            cursor.close();
            return TextUtils.isEmpty(oaid) ? null : oaid;
        } catch (Throwable e) {
        }
        return null;
    }
}
