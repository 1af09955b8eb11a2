/*
 * Lists attached USB devices and opens one by name, asking the user for permission first when
 * needed. init must run first: it stores the context and manager in static fields that every
 * caller shares, and release clears them. openDevice registers a receiver for the permission
 * broadcast, sends the request and waits on the class monitor until the receiver, a newer request
 * or release clears pendingDeviceId. Only one request is tracked at a time.
 */
package org.welrirel;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

public class UsbHelper {

	@SuppressLint("StaticFieldLeak")
	private static Context appContext;
	private static UsbManager usbManager;
	/**
	 * Device id of the permission request in flight, or null when none. openDevice waits on the
	 * class lock until this changes.
	 */
	private static Integer pendingDeviceId;

	private static IntentFilter permissionFilter;
	/**
	 * Acts only when the device id in the broadcast matches the request in flight, so a late
	 * answer for an earlier device is dropped; the id is checked again under the lock because it
	 * can change after the first check.
	 */
	private static final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras == null || pendingDeviceId == null) {
				return;
			}
			int deviceId = extras.getInt("DeviceID");
			Log.i("UsbHelper", "Approve permission for " + deviceId);
			synchronized (UsbHelper.class) {
				if (pendingDeviceId != null && deviceId == pendingDeviceId) {
					onPermissionApproved();
				}
			}
		}
	};

	static void onPermissionApproved() {
		notifyWaiter();
	}

	/**
	 * Acts only for the same context object given to init. When a request is waiting, it
	 * unregisters the receiver and wakes the waiter, which then finds appContext null and returns
	 * null without unregistering again.
	 */
	public static synchronized void release(Context context) {
		if (appContext != null && appContext == context) {
			if (pendingDeviceId != null) {
				appContext.unregisterReceiver(permissionReceiver);
				notifyWaiter();
			}
			appContext = null;
			usbManager = null;
		}
	}

	/**
	 * A repeat call with the same context does nothing. If the service lookup throws, usbManager
	 * stays null and the other methods return 1 or null.
	 */
	public static void init(Context context) {
		if (context != null && appContext != context) {
			appContext = context;
			try {
				usbManager = (UsbManager) appContext
						.getSystemService(Context.USB_SERVICE);
			} catch (Exception e) {
				usbManager = null;
			}

			permissionFilter = new IntentFilter();
			permissionFilter.addAction("org.welrirel.USB_DEVICE_PERMISSION");
		}
	}

	/**
	 * Returns 1 when not initialized or the list cannot be read, 0 when any device is attached or
	 * the system reports USB host support, else 2; an empty list with host support gives 0.
	 */
	public static int getStatus() {
		if (usbManager == null || appContext == null) {
			return 1; // Not initialized
		}
		HashMap<String, UsbDevice> devList;
		try {
			devList = usbManager.getDeviceList();
		} catch (Exception e) {
			devList = null;
		}
		if (devList == null) {
			return 1;
		} else if (devList.size() > 0) {
			return 0;
		}
		try {
			if (appContext.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_USB_HOST)) {
				return 0;
			}
		} catch (Exception e) {
		}
		return 2; // can't enumerate
	}

	private static void notifyWaiter() {
		synchronized (UsbHelper.class) {
			// Clearing the id ends the request, so its waiter returns even if it has not begun to wait.
			pendingDeviceId = null;
			UsbHelper.class.notifyAll();
		}
	}

	/**
	 * On a miss, logs each available name after a semicolon, as ";a;b", then returns null.
	 */
	public static UsbDevice getDevice(String name) {
		if (usbManager == null) {
			return null;
		}
		HashMap<String, UsbDevice> devs = usbManager.getDeviceList();
		UsbDevice dev = devs.get(name);
		if (dev == null) {
			Log.d("UsbHelper", "Failed to find " + name);

			StringBuilder b = new StringBuilder();
			Set<String> keys = devs.keySet();
			for (String key : keys) {
				b.append(';');
				b.append(key);
			}

			Log.d("UsbHelper", "Available dev: " + b);
			return null;
		}
		Log.i("UsbHelper", "Get device: " + dev);
		return dev;
	}

	/**
	 * Returns the device names, an empty array when none are attached, or null without a manager
	 * or map.
	 */
	public static String[] getDeviceList() {
		if (usbManager == null) {
			return null;
		}
		HashMap<String, UsbDevice> list = usbManager.getDeviceList();
		if (list == null) {
			return null;
		}
		Set<String> keys = list.keySet();
		return keys.toArray(new String[0]);
	}

	/**
	 * wait releases the class lock, so while one call waits, the receiver, release or another
	 * openDevice call can run.
	 */
	public static synchronized UsbDeviceConnection openDevice(String name) {
		if (usbManager == null || appContext == null) {
			return null;
		}
		UsbDevice dev = usbManager.getDeviceList().get(name);
		// Devices with vendor id 0x1D6B are never opened
		if (dev == null || dev.getVendorId() == 0x1D6B) {
			return null;
		}
		if (!usbManager.hasPermission(dev)) {
			Log.i("UsbHelper", "Need permission");
			// A newer call ends the earlier request; that caller wakes, finds the id no longer its
			// own and returns null.
			if (pendingDeviceId != null) {
				notifyWaiter();
			}
			Integer deviceId = dev.getDeviceId();
			pendingDeviceId = deviceId;

			Intent intent = new Intent("org.welrirel.USB_DEVICE_PERMISSION");
			intent.putExtra("DeviceID", pendingDeviceId.intValue());

			// FLAG_CANCEL_CURRENT replaces any earlier pending intent for this action and request
			// code 0.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext,
					0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			// Registered before the request, so an answer that comes at once is not missed.
			// From API 33, runtime receivers must declare whether they are exported.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				appContext.registerReceiver(permissionReceiver,
						permissionFilter, Context.RECEIVER_EXPORTED);
			} else {
				appContext.registerReceiver(permissionReceiver,
						permissionFilter);
			}
			usbManager.requestPermission(dev, pendingIntent);
			Log.i("UsbHelper", "Wait approve permission for " + pendingDeviceId
					+ "...");
			// The answer, a newer request or release changes the id, before or during the wait.
			while (pendingDeviceId == deviceId) {
				try {
					UsbHelper.class.wait();
				} catch (InterruptedException e) {
					// An interrupt abandons the request; the receiver is then unregistered and
					// hasPermission alone decides the result.
					pendingDeviceId = null;
				}
			}
			// The newer request keeps the receiver, and release has unregistered it already.
			if (pendingDeviceId != null || appContext == null) {
				return null;
			}

			// The receiver never reads the grant result, so hasPermission decides whether to open.
			appContext.unregisterReceiver(permissionReceiver);
			if (!usbManager.hasPermission(dev)) {
				return null;
			}
		}
		return usbManager.openDevice(dev);
	}
}
