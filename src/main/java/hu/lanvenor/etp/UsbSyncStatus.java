/*
 * Builds a user-facing status text from the phone's USB signals without opening any connection.
 * Checks run from strongest to weakest: an attached USB accessory, a connected and configured USB
 * link from the sticky USB_STATE broadcast, a bare cable connection, and USB charging from the
 * battery broadcast. Any exception along the way falls back to the generic no-connection message.
 */
package hu.lanvenor.etp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;

final class UsbSyncStatus {
  static String describe(Context context) {
    try {
      UsbManager manager =
          (UsbManager) context.getSystemService(Context.USB_SERVICE);
      UsbAccessory[] accessories =
          manager == null ? null : manager.getAccessoryList();
      // An attached USB accessory takes priority over the USB_STATE and battery checks.
      if (accessories != null && accessories.length > 0) return
          "USB-tartozék csatlakozik. Az asztali E.T.P. kapcsolata még nincs hitelesítve.";

      Intent usb = context.registerReceiver(
          null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
      boolean connected = usb != null && usb.getBooleanExtra("connected", false);
      boolean configured = usb != null && usb.getBooleanExtra("configured", false);
      if (connected && configured) return
          "USB-adatkapcsolat érzékelhető. Az asztali E.T.P. telepítése még nem ellenőrizhető.";
      if (connected) return "USB-kábel csatlakozik; az adatkapcsolat még nem igazolt.";

      Intent battery = context.registerReceiver(
          null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
      // Only USB charging is reported. AC or wireless charging falls through to the generic
      // message.
      if (plugged == BatteryManager.BATTERY_PLUGGED_USB) return
          "USB-töltés érzékelhető. Ez önmagában nem igazol számítógépes adatkapcsolatot.";
    } catch (Exception ignored) {
      // Fall back to the generic message below.
    }
    return "Nem érzékelhető igazolt USB-adatkapcsolat. Csatlakoztasd a telefont "
        + "adatkábellel a számítógéphez.";
  }
}
