/*
 * Holds one app's SDK state and serves its public calls. init stores the application context and
 * app key, opens the privacy gate, starts the activity, display, device-id and check monitors, and
 * only then marks the SDK started. The role setters fill fields that getInfo packs into a JSON
 * token, together with device ids, display state and root state. encodeLocal encrypts that token
 * under a key derived from the package name and the app key. ioctl is the polling channel: command
 * 5 sends a heartbeat at most every 30 s and otherwise hands out the reports queued in
 * PolyReporter, one per call.
 */
package com.netease.htprotect.factory;

import android.content.Context;

import com.netease.htprotect.NetHeartBeat;
import com.netease.htprotect.activitymonitor.ActivityMonitor;
import com.netease.htprotect.device.DeviceIdentifier;
import com.netease.htprotect.device.DisplayMonitor;
import com.netease.htprotect.necrash.nis.log.CryptoUtils;
import com.netease.htprotect.poly.PolyReporter;
import com.netease.htprotect.poly.mc;
import com.netease.htprotect.privacy.PrivacyGate;
import com.netease.htprotect.rootcheck.RootDetector;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ProtectFactory {
	/**
	 * A heartbeat goes out on the first poll after start, then at most once in this many ms.
	 */
	private static final long HEARTBEAT_INTERVAL_MS = 30000L;

	/**
	 * Set by init; getInfo and the local cipher fall back to it when they are called with a null
	 * context.
	 */
	private volatile Context appContext;
	private volatile String appKey;
	private volatile boolean started = false;
	/**
	 * Starts at zero, so the first command-5 poll always sends a heartbeat: now minus 0 is far
	 * above 30000.
	 */
	private long lastHeartbeatTime = 0L;

	/**
	 * These stay empty until a role setter runs, so the token always has these keys, even if their
	 * values are empty.
	 */
	private String roleId = "";
	private String roleName = "";
	private String roleLevel = "";
	private String serverId = "";
	private String roleInfo = "";

	public void init(Context context, String appKey) {
		// The application context is kept instead of the caller's activity, so the long-lived
		// monitors hold nothing tied to one screen.
		appContext = context.getApplicationContext();
		this.appKey = appKey;
		// Opened first, so the gate is already open when each monitor below starts.
		PrivacyGate.allow();
		ActivityMonitor.init(appContext);
		DisplayMonitor.registerListener(appContext);
		DeviceIdentifier.startFetch(appContext);
		new mc(appContext).startCheck();
		// Set last: command 4 answers "true" only after every start call above has returned
		// without throwing.
		started = true;
	}

	public void setRoleId(Context context, String roleId) {
		this.roleId = roleId;
	}

	public void setRole(Context context, String roleId, String roleName, String roleLevel) {
		this.roleId = roleId;
		this.roleName = roleName;
		this.roleLevel = roleLevel;
	}

	public void setRoleInfo(Context context, String roleId, String roleName, String roleLevel, String serverId,
			String jsonRole) {
		setRole(context, roleId, roleName, roleLevel);
		this.serverId = serverId;
		this.roleInfo = jsonRole;
	}

	/**
	 * What the SDK knows, as JSON through encodeLocal. Waits once for the device ids.
	 */
	public String getInfo(Context context) {
		Context ctx = context != null ? context : appContext;
		DeviceIdentifier.awaitFetch();
		try {
			JSONObject info = new JSONObject();
			info.put("appKey", appKey);
			info.put("package", ctx.getPackageName());
			info.put("roleId", roleId);
			info.put("roleName", roleName);
			info.put("roleLevel", roleLevel);
			info.put("serverId", serverId);
			info.put("roleInfo", roleInfo);
			info.put("uuid", DeviceIdentifier.getValidUuid());
			info.put("serial", DeviceIdentifier.getValidSerial());
			info.put("missingDisplay", DisplayMonitor.getMissingDisplayId());
			// Root is read from whether the detector's flag file exists in the app's files
			// directory; no check runs here.
			info.put("root", new File(ctx.getFilesDir(), RootDetector.FLAG_FILE_NAME).exists());
			info.put("time", System.currentTimeMillis());
			// A JSON failure gives "", the same result as a cipher failure inside encodeLocal.
			return encodeLocal(ctx, info.toString());
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * AES-CBC, keyed by the MD5 of package name and app key: its first 16 hex digits are the key,
	 * the last 16 the IV.
	 */
	public String encodeLocal(Context context, String text) {
		return localCipher(context, text, true);
	}

	/**
	 * Text that is not an encoding under this app's key gives "".
	 */
	public String decodeLocal(Context context, String text) {
		return localCipher(context, text, false);
	}

	private String localCipher(Context context, String text, boolean encode) {
		try {
			Context ctx = context != null ? context : appContext;
			// MD5 gives 16 bytes, so keyHex is always 32 lowercase hex digits, and the two
			// substrings below split it into two 16-character strings. Any failure, such as a null
			// context before init, is caught and gives "".
			String keyHex = toHex(MessageDigest.getInstance("MD5").digest((ctx.getPackageName() + appKey).getBytes("utf-8")));
			String key = keyHex.substring(0, 16);
			String iv = keyHex.substring(16);
			return encode ? CryptoUtils.aesEncrypt(text, key, iv) : CryptoUtils.aesDecrypt(text, key, iv);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Lowercase hex HMAC-SHA256, keyed by the app key, of the first length characters of
	 * keywords. A length outside 1..keywords.length() gives "".
	 */
	public String getDataSign(Context context, String keywords, int length) {
		// Example: keywords "hello world" with length 5 signs "hello"; a length of 0 or 12 returns
		// "" before any hashing.
		if (keywords == null || length < 1 || length > keywords.length()) {
			return "";
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			// Before init, appKey is null and getBytes throws; the catch turns that into "".
			mac.init(new SecretKeySpec(appKey.getBytes("utf-8"), "HmacSHA256"));
			return toHex(mac.doFinal(keywords.substring(0, length).getBytes("utf-8")));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 4: "true" once init ran, else "false". 5: the next message as "type&data". 6: drops the
	 * pending reports. Any other command: "-1".
	 */
	public String ioctl(Context context, int cmd, String flag) {
		switch (cmd) {
			case 4:
				return started ? "true" : "false";
			case 5:
				return nextMessage(context);
			case 6:
				PolyReporter.clear();
				return "";
			default:
				return "-1";
		}
	}

	/**
	 * A heartbeat with the info token when none went out in the last 30 s, else the oldest pending
	 * report encoded, else type 0.
	 */
	private String nextMessage(Context context) {
		long now = System.currentTimeMillis();
		// A due heartbeat goes out first even when reports are pending; the reports wait for the
		// following polls.
		if (now - lastHeartbeatTime >= HEARTBEAT_INTERVAL_MS) {
			lastHeartbeatTime = now;
			return NetHeartBeat.INFO_TYPE_HEARTBEAT + "&" + getInfo(context);
		}
		String report = PolyReporter.next();
		if (report != null) {
			// Each report is encoded under the same local key as the info token, so DecodeLocal
			// reads both.
			return NetHeartBeat.INFO_TYPE_ENC_HEARTBEAT + "&" + encodeLocal(context, report);
		}
		// Nothing is due and nothing is pending, so the answer is type 0 with empty data.
		return "0&";
	}

	public void reportTouch(Context context, String time, int action, int orientation, int toolType, int width,
			int height, float x, float y) {
		try {
			JSONObject touch = new JSONObject();
			touch.put("time", time);
			touch.put("action", action);
			touch.put("orientation", orientation);
			touch.put("toolType", toolType);
			touch.put("width", width);
			touch.put("height", height);
			touch.put("x", x);
			touch.put("y", y);
			// The touch joins the pending reports and goes out through a later command-5 poll; if
			// building the JSON fails, the touch is dropped.
			PolyReporter.report("touch", touch);
		} catch (JSONException ignored) {
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// forDigit gives lowercase digits, and each byte always gives two of them, keeping a
			// leading zero. The masks handle negative bytes: 0xfe is -2, (-2 >> 4) & 0xF is 15 and
			// -2 & 0xF is 14, which gives "fe".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
