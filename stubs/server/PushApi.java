/*
 * Stand-in endpoint of the app's server (see ApiServer) for push registration: pushRegister records
 * each device token and how often it was registered; a call without a token is refused with
 * resultCode 1. Kept in memory.
 */
package server;

import java.util.HashMap;
import java.util.Map;

public class PushApi {

	static class Device {
		int registrations;
	}

	private static final Map<String, Device> devices = new HashMap<String, Device>();

	static void register(ApiServer server) {
		server.on("pushRegister", q -> {
			String token = q.get("deviceToken");
			if (token == null || token.isEmpty()) {
				return "{\"result\":{\"resultCode\":1}}";
			}
			synchronized (devices) {
				Device device = devices.computeIfAbsent(token, t -> new Device());
				device.registrations++;
			}
			return "{\"result\":{\"resultCode\":0}}";
		});
	}

	/** How many times the device token was registered (0: never). */
	public static int registrations(String deviceToken) {
		synchronized (devices) {
			Device device = devices.get(deviceToken);
			return device == null ? 0 : device.registrations;
		}
	}
}
