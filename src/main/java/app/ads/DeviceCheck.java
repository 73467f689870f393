/*
 * Returns true when any one of several build properties matches a known emulator pattern: generic
 * fingerprints, SDK model names, goldfish or ranchu hardware, sdk_gphone products. The context
 * argument is not read.
 */
package app.ads;

import android.content.Context;
import android.os.Build;

/** Tells an emulator from a real device by its build properties. */
public final class DeviceCheck {
    private DeviceCheck() {
    }

    public static boolean isEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu") || Build.PRODUCT.startsWith("sdk_gphone")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
