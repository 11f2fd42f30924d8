/*
 * Chooses one vendor-specific identifier reader and returns its result. The choice draws on the
 * device's manufacturer, brand, product, display string and system properties. getDeviceId walks a
 * fixed ordered chain of checks, most of them gated by an SDK level, and returns from the first
 * branch that matches. A device matching several checks is therefore served by the earliest one.
 * Except for the branch with the 32-character fallback, no later branch is tried even when the
 * chosen reader returns null. Brand strings come from Build once at class load, upper-cased, and
 * several checks also probe system properties through SystemPropertyReader.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Locale;

public final class DeviceIdProvider {

    // 是否为Android Q
    private static final boolean isAndroidQ = Build.VERSION.SDK_INT >= 29;
    /**
     * SDK 28. Only the two branches guarded by it use this lower bar; the others need SDK 29, and
     * the last one needs SDK 32.
     */
    private static final boolean isAndroidP =  Build.VERSION.SDK_INT >= 28;
    // 厂商
    private static final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ROOT);
    // 品牌
    private static final String brand = Build.BRAND.toUpperCase(Locale.ROOT);
    // 产品名
    private static final String product = Build.PRODUCT.toUpperCase(Locale.ROOT);

    /**
     * 获取设备id
     * @param context context
     * @return string
     */
    public static String getDeviceId(Context context) {
        // Rejects main-thread calls with IllegalArgumentException, so callers must use a worker
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalArgumentException("can not run in main thread");
        }
        // 获取信息入口优先级如下：
        // 1. ASUS
        if (isAsus() && isAndroidQ) {
            return AsusDeviceId.getDeviceId(context);
        }

        // HONOR或Magic系统
        if (isHonorMagic() && isAndroidQ && SettingsOaidHelper.isHonorOaidAvailable(context)) {
            SettingsOaidHelper.OaidState state = SettingsOaidHelper.getOaidState(context);
            if (state == null) {
                return null;
            }
            return state.oaid;
        }
        // 2. HONOR或EMUI
        if (isHonorOrUnknown() || hasEmuiProperty()) {
            return DefaultDeviceId.getDeviceId(context);
        }
        // 3. LENOVO
        if (isLenovoOrMotorola() && isAndroidQ) {
            return ZuiDeviceIdReader.getOaid(context);
        }
        // 4. FLYME
        if (isFlyme() && isAndroidQ) {
            return MeizuOaidHelper.getOaid(context);
        }
        // 5. NUBIA
        if (isNubia() && isAndroidQ) {
            return NubiaDeviceId.getDeviceId(context);
        }
        // 6. OPPO/ONEPLUS/REALME
        if (isOppoFamily() && isAndroidQ) {
            return HeytapOaidHelper.getOaid(context);
        }
        // 7. SAMSUNG
        if (isSamsung() && isAndroidQ) {
            return SamsungOaidHelper.getOaid(context);
        }
        // 8. VIVO
        if (isVivo() && isAndroidP) {
            return VivoOaidHelper.getOaid(context);
        }
        // 9. BLACKSHARK/REDMI/MEITU
        if ((isRedmiFamily() || hasUnnamedProperty()) && isAndroidP) {
            return OaidProviderReader.getOaid(context);
        }
        if (isEmptyBrand() && isAndroidQ) {
            String oaid = ZteDeviceIdReader.getOaid(context);
            // A null result, or one shorter than 32 characters, is dropped. A 16-character value,
            // for example, goes to the generic reader instead.
            if (oaid != null && oaid.length() >= 32) {
                return oaid;
            } else {
                // 结果不足32位时走通用兜底方案
                return GenericDeviceId.getDeviceId(context);
            }
        }
        // 10. FERRMEOS/FREEMEOS
        if (("FERRMEOS".equals(manufacturer) || isFreemeOs()) && isAndroidQ) {
            return MsaOaidHelper.getOaid(context);
        }
        // 11. SMARTISAN/DELTAINNO
        if (isSmartisan() && isAndroidQ) {
            return SecureSettingsOaidHelper.getOaid(context);
        }
        if (isUnbrandedDevice() && isAndroidQ) {
            return UnbrandedDeviceId.getDeviceId(context);
        }
        // 13. COOLPAD
        if (isCoolpad() && isAndroidQ) {
            return CoolpadOaidHelper.getOaid(context);
        }
        // 14. PRIZE
        if (isPrize() && isAndroidQ) {
            return KeyguardOaidHelper.getOaid(context);
        }
        // 15. ro.build.skyui_version属性存在，且API 32及以上
        if ((hasSkyuiProperty()) && Build.VERSION.SDK_INT >= 32) {
            return SkyuiDeviceId.getDeviceId(context);
        }
        // Reached when no branch matched, for example an unlisted brand on SDK 29 with none of the
        // probed properties set.
        return null;
    }

    /**
     * Compares against MANUFACTURER and BRAND, both upper-cased with Locale.ROOT so the device
     * locale cannot change the case mapping. An empty argument returns false before any
     * comparison.
     */
    private static boolean isBrand(String brandName) {
        if (brandName.isEmpty()) {
            return false;
        }
        return brandName.equals(manufacturer) || brandName.equals(brand);
    }

    private static boolean isUnbrandedDevice() {
        return isBrand("");
    }

    private static boolean isSamsung() {
        return isBrand("SAMSUNG");
    }

    private static boolean isNubia() {
        return isBrand("NUBIA");
    }

    private static boolean isFlyme() {
        return isBrand("") || Build.DISPLAY.toUpperCase(Locale.ROOT).contains("FLYME");
    }

    private static boolean isAsus() {
        return isBrand("ASUS");
    }

    private static boolean isSmartisan() {
        return isBrand("SMARTISAN") || isBrand("DELTAINNO");
    }

    private static boolean isHonorOrUnknown() {
        return isBrand("") || isBrand("HONOR");
    }

    /**
     * True for the brand, and also for any device whose magic version property is non-empty,
     * whatever its brand.
     */
    private static boolean isHonorMagic() {
        return (isBrand("HONOR") || !TextUtils.isEmpty(SystemPropertyReader.getProperty("ro.build.version.magic", "")));
    }

    private static boolean hasEmuiProperty() {
         return !TextUtils.isEmpty(SystemPropertyReader.getProperty("ro.build.version.emui", ""));
    }

    private static boolean isLenovoOrMotorola() {
        return isBrand("LENOVO") || isBrand("MOTOROLA") || isBrand("");
    }


    /**
     * Checks the manufacturer only, not the brand, plus a product-name prefix and a ROM version
     * property.
     */
    private static boolean isOppoFamily() {
        return  "OPPO".equals(manufacturer) || "ONEPLUS".equals(manufacturer)
                        || "REALME".equals(manufacturer) || product.startsWith("ONEPLUS")
                        || !TextUtils.isEmpty(SystemPropertyReader.getProperty("ro.build.version.opporom", ""));
    }

    private static boolean isRedmiFamily() {
        return "".equals(manufacturer) || "BLACKSHARK".equals(manufacturer) || "REDMI".equals(manufacturer) || "MEITU".equals(brand);
    }

    private static boolean hasUnnamedProperty() {
        return !TextUtils.isEmpty(SystemPropertyReader.getProperty("", ""));
    }

    private static boolean isEmptyBrand() {
        return isBrand("");
    }

    private static boolean isFreemeOs() {
        // An unset property yields "unknown", which fails the equalsIgnoreCase test below.
        String sysFreemeLabel = SystemPropertyReader.getProperty("ro.build.freeme.label", "unknown");
        return !TextUtils.isEmpty(sysFreemeLabel) && "FREEMEOS".equalsIgnoreCase(sysFreemeLabel);
    }

    private static boolean isVivo() {
        return isBrand("VIVO") || !TextUtils.isEmpty(SystemPropertyReader.getProperty("ro.vivo.os.version", ""));
    }

    private static boolean isCoolpad() {
        return "COOLPAD".equals(manufacturer);
    }

    private static boolean isPrize() {
        return "PRIZE".equals(manufacturer);
    }

    private static boolean hasSkyuiProperty() {
        // Returns false only when the property is empty and the manufacturer is non-empty. A set
        // property or an empty manufacturer gives true.
        if (TextUtils.isEmpty(SystemPropertyReader.getProperty("ro.build.skyui_version", "")) && !"".equals(manufacturer)) {
            return false;
        }
        return true;
    }

}
