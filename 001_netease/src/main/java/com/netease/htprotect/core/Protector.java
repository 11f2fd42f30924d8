/*
 * Single entry point that starts the protection engine with a context.
 */
package com.netease.htprotect.core;

import android.content.Context;

public interface Protector {
    void init(Context context);
}
