/*
 * Stand-in for the USB cable with USB debugging on: plugging it in sends the sticky USB_STATE
 * broadcast that the system sends when a computer is connected for data with adb enabled.
 */
package hu.lanvenor.etp.stubs;

import android.content.Context;
import android.content.Intent;

public final class UsbCable {
    private UsbCable() { }

    public static void plugIn(Context context) {
        context.sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE")
                .putExtra("connected", true).putExtra("configured", true).putExtra("adb", true));
    }
}
