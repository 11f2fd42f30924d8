/*
 * Reads an identifier from a vendor content provider, but only when a system property reports
 * support. It returns the "value" column of the first row, or null.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Vivo OAID 辅助类
 */
public final class VivoOaidHelper {

    public static String getOaid(Context context) {
        // The property must equal "1", and "0" is passed as the fallback when it is unset.
        if (!"1".equals(SystemPropertyReader.getProperty("persist.sys.identifierid.supported", "0"))) {
            return null;
        }
        String key = "content://com.vivo.vms.IdProvider/IdentifierId/OAID";
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(key);
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // A missing column throws, and the catch turns that into null.
            String oaid = cursor.getString(cursor.getColumnIndexOrThrow("value"));
            return TextUtils.isEmpty(oaid) ? null : oaid;
        } catch (Exception e) {
        } finally {
            // Closes the cursor on every path, including early returns and exceptions.
            if (cursor != null)
                try {
                    cursor.close();
                } catch (Throwable t) {
                }
        }

        return null;
    }
}
