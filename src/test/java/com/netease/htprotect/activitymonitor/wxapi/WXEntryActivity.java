package com.netease.htprotect.activitymonitor.wxapi;

import android.app.Activity;

/** An app's WeChat entry activity, as such apps name it. */
public class WXEntryActivity extends Activity {
}
