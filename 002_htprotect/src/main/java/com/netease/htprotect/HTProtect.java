/*
 * Static entry point that routes the public API to one shared ProtectFactory and a lazily created
 * Protector. init must run first. It records the context and checks whether the process name
 * equals the package name. Only in that main process, and only once, does it initialize the
 * protector, the factory and root checking. Most other calls are synchronized pass-throughs to the
 * factory, so they are serialized on the class lock. The byte variants add Base64 conversion, and
 * the last two hook touch events and register heartbeat receivers.
 */
package com.netease.htprotect;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.util.Base64;

import com.netease.htprotect.rootcheck.RootCheckManager;
import com.netease.htprotect.core.Protector;
import com.netease.htprotect.core.ProtectorImpl;
import com.netease.htprotect.factory.ProtectFactory;

import java.util.List;

public class HTProtect {
	private static ProtectFactory factory = new ProtectFactory();
	private static Context appContext;
	private static boolean initialized = false;
	private static boolean isMainProcess = false;

	private static volatile Protector protector;

	/**
	 * Lazy creation without locking; init is its only caller here.
	 */
	private static Protector getProtector() {
		if (protector == null) {
			protector = new ProtectorImpl();
		}
		return protector;
	}

	/**
	 * Returns null when no running process entry matches this pid, which makes init treat the
	 * process as secondary.
	 */
	private static String getProcessName(Context context) {
		int pid = Process.myPid();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return null;
	}

	public static void init(Context context, String appKey) {
		appContext = context;
		// A process whose name differs from the package name skips initialization entirely. Once
		// set, isMainProcess is never reset.
		if (context.getPackageName().equals(getProcessName(context))) {
			isMainProcess = true;
		}
		// initialized makes repeat calls no-ops, though appContext is still overwritten each time.
		if (!initialized && isMainProcess) {
			getProtector().init(context);
			factory.init(context, appKey);

			// 初始化Root检测
			RootCheckManager.getInstance().init(context);

			initialized = true;
		}
	}

	public synchronized static String getInfo(Context context) {
		return factory.getInfo(context);
	}

	public synchronized static void setRoleId(Context context, String roleId) {
		factory.setRoleId(context, roleId);
	}

	public synchronized static void setRole(Context context, String roleId, String roleName, String rolelevel) {
		factory.setRole(context, roleId, roleName, rolelevel);
	}

	public synchronized static String getDataSign(Context context, String keywords, int length) {
		return factory.getDataSign(context, keywords, length);
	}

	public synchronized static void setRoleInfo(Context context, String roleId, String roleName, String roleLevel,
			String serverId, String jsonRole) {
		factory.setRoleInfo(context, roleId, roleName, roleLevel, serverId, jsonRole);
	}

	public synchronized static String EncodeLocal(Context context, String keywords) {
		return factory.encodeLocal(context, keywords);
	}

	public synchronized static String DecodeLocal(Context context, String keywords) {
		return factory.decodeLocal(context, keywords);
	}

	/**
	 * Not synchronized itself; the lock is taken inside EncodeLocal. The bytes are Base64-encoded
	 * first, then encoded as a string.
	 */
	public static String EncodeLocalByte(Context context, byte[] keyBytes) {
		return EncodeLocal(context, encodeBase64(keyBytes));
	}

	/**
	 * Reverses EncodeLocalByte by Base64-decoding the decoded string.
	 */
	public static byte[] DecodeLocalByte(Context context, String keywords) {
		return decodeBase64(DecodeLocal(context, keywords));
	}

	/**
	 * NetHeartBeat calls this with a null context and commands 4, 5 and 6.
	 */
	public synchronized static String htpIoctl(Context context, int cmd, String flag) {
		return factory.ioctl(context, cmd, flag);
	}

	/**
	 * Registering a receiver while no heartbeat loop is running also starts the polling thread.
	 */
	public static void registInfoReceiver(NetHeartBeat.InfoReceiver receiver) {
		NetHeartBeat.getInstance().addReceiver(receiver);
	}

	public static void ImpIoctl(final Context context) {
		ActivityTouchHook.hookTouchEvents(factory, context);
	}

	private static String encodeBase64(final byte[] input) {
		// Flag 0 is Base64.DEFAULT, whose output wraps lines. decodeBase64 uses the same flag and
		// accepts that form.
		return new String(Base64.encode(input, 0));
	}

	private static byte[] decodeBase64(final String input) {
		return Base64.decode(input.getBytes(), 0);
	}
}
