/*
 * Gives one UUID per installation: the constructor reads it from private shared preferences, or on
 * first use creates a random one and commits it synchronously. The class-wide lock makes a second
 * constructor wait and read the committed value instead of creating a different id.
 */
package com.zenvomex.magic.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备标识：安装后第一次使用时生成一个随机UUID并保存，以后一直返回同一个值
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	private UUID uuid;

	public DeviceUuidFactory(Context context) {
		synchronized (DeviceUuidFactory.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			String id = prefs.getString(PREFS_DEVICE_ID, null);
			if (id != null) {
				uuid = UUID.fromString(id);
			} else {
				uuid = UUID.randomUUID();
				prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
