/*
 * Detects Magisk by checking for known files and for "magisk" in this process's mount table. A
 * root result is recorded as an empty marker file in the app's files directory.
 */
package com.netease.htprotect.rootcheck;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class RootDetector {
	// Flag file name
	public static final String FLAG_FILE_NAME = "npu.dat";
	// Paths to check for Magisk
	private static final String[] suspiciousPaths = {
			"/cache/.disable_magisk",
			"/dev/magisk/img",
			"/sbin/.magisk",
			"/cache/magisk.log",
			"/data/adb/magisk",
			"/mnt/vendor/persist/magisk",
			"/data/magisk.apk"
	};

	// Simple Magisk detection
	public static boolean isRootedDevice() {
		// Short-circuits: the mount table is read only when none of the paths exist.
		return checkSuspiciousPaths() || checkMountsForMagisk();
	}

	// Remove the root flag file
	public static boolean removeFlag(Context ctx) {
		File dataDir = ctx.getFilesDir();
		File flagFile = new File(dataDir, FLAG_FILE_NAME);
		if (flagFile.exists()) {
			return flagFile.delete();
		}
		// A missing file counts as success, so true means no flag file remains.
		return true;
	}

	// Set root flag by creating a file
	public static boolean setFlag(Context ctx) {
		File dataDir = ctx.getFilesDir();
		File flagFile = new File(dataDir, FLAG_FILE_NAME);
		if (flagFile.exists()) {
			// Returns false when the flag already exists, so false alone does not show whether the
			// flag is present.
			return false;
		}
		try {
			return flagFile.createNewFile();
		} catch (Exception e) {}
		return false;
	}

	// Check for common Magisk files
	private static boolean checkSuspiciousPaths() {
		for (String path : suspiciousPaths) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	// Check /proc/self/mounts for 'magisk'
	private static boolean checkMountsForMagisk() {
		try {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/self/mounts")))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// Matches anywhere in the line, so a mount source, target or option naming
					// magisk all count. Any read error is treated as not found.
					if (line.contains("magisk")) {
						return true;
					}
				}
			}
		} catch (Exception ignored) {
		}
		return false;
	}
}
