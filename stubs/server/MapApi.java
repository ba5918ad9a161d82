/*
 * Stand-in endpoints of the app's server (see ApiServer) for the shop map: cities, their districts
 * and shops, nearby shops by real great-circle distance, and sign-ins kept per device and shop.
 * The data is made in code and kept in memory.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MapApi {

	/** Farthest a sign-in point may be from the shop, in metres. */
	static final double SIGN_DISTANCE = 500;
	static final double EARTH_RADIUS = 6378137.0;

	static class Area {
		final int id;
		final String name;
		final List<Area> children = new ArrayList<Area>();
		final List<Shop> shops = new ArrayList<Shop>();

		Area(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	static class Shop {
		int id;
		String name, desc, tel, address, carLine;
		double longitude, latitude;
	}

	static final List<Area> cities = new ArrayList<Area>();
	static final List<Shop> shops = new ArrayList<Shop>();
	static final Set<String> signIns = new HashSet<String>();

	static {
		Object[][] data = {
				{ "Beijing", "Dongcheng", 39.9288, 116.4160, "Xicheng", 39.9123, 116.3659, "Chaoyang", 39.9215, 116.4431 },
				{ "Shanghai", "Huangpu", 31.2317, 121.4846, "Xuhui", 31.1885, 121.4365 } };
		int districtId = 10;
		for (int c = 0; c < data.length; c++) {
			Area city = new Area(c + 1, (String) data[c][0]);
			cities.add(city);
			for (int d = 1; d < data[c].length; d += 3) {
				Area district = new Area(++districtId, (String) data[c][d]);
				city.children.add(district);
				// Four shops per district: one at its centre, then 150 m east, 300 m south and 450 m west.
				for (int k = 0; k < 4; k++) {
					double metres = 150 * k;
					double north = k == 2 ? -metres : 0;
					double east = k == 1 ? metres : k == 3 ? -metres : 0;
					Shop shop = new Shop();
					shop.id = shops.size() + 1;
					shop.name = "Magic " + shop.id + " " + district.name + " Studio";
					shop.desc = "Portraits and prints in " + district.name + ", " + city.name;
					shop.tel = "010-6" + (1000000 + shop.id * 1111);
					shop.address = (k + 1) * 12 + " " + district.name + " Road, " + city.name;
					shop.carLine = "Bus " + (shop.id * 3) + " to " + district.name + " stop";
					shop.latitude = (Double) data[c][d + 1] + Math.toDegrees(north / EARTH_RADIUS);
					shop.longitude = (Double) data[c][d + 2]
							+ Math.toDegrees(east / (EARTH_RADIUS * Math.cos(Math.toRadians(shop.latitude))));
					district.shops.add(shop);
					shops.add(shop);
				}
			}
		}
	}

	static double distance(double latA, double lngA, double latB, double lngB) {
		double a = Math.sin(Math.toRadians(latB - latA) / 2);
		double b = Math.sin(Math.toRadians(lngB - lngA) / 2);
		double h = a * a + Math.cos(Math.toRadians(latA)) * Math.cos(Math.toRadians(latB)) * b * b;
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static void register(ApiServer server) {
		server.on("getShops", q -> {
			final double lng = Double.parseDouble(q.get("longitude"));
			final double lat = Double.parseDouble(q.get("latitude"));
			double radius = Double.parseDouble(q.get("radius"));
			List<Shop> near = new ArrayList<Shop>();
			for (Shop shop : shops) {
				if (distance(lat, lng, shop.latitude, shop.longitude) <= radius) {
					near.add(shop);
				}
			}
			Collections.sort(near, Comparator.comparingDouble(s -> distance(lat, lng, s.latitude, s.longitude)));
			StringBuilder list = new StringBuilder();
			for (Shop shop : near) {
				list.append(list.length() == 0 ? "" : ",").append("{\"distance\":")
						.append((int) distance(lat, lng, shop.latitude, shop.longitude))
						.append(",\"shop\":").append(json(shop)).append('}');
			}
			return ok("shop_list", list);
		});
		server.on("getCities", q -> ok("city_list", areas(cities)));
		server.on("getDistricts", q -> {
			Area city = find(cities, q.get("city"));
			return city == null ? result(1) : ok("district_list", areas(city.children));
		});
		server.on("getShopsByDistrict", q -> {
			Area district = null;
			for (Area city : cities) {
				district = district != null ? district : find(city.children, q.get("district"));
			}
			if (district == null) {
				return result(1);
			}
			StringBuilder list = new StringBuilder();
			for (Shop shop : district.shops) {
				list.append(list.length() == 0 ? "" : ",").append(json(shop));
			}
			return ok("shop_list", list);
		});
		server.on("signIn", MapApi::signIn);
	}

	/** 0 signed in; 10 this device has already signed in at the shop; 11 the point is too far from it. */
	static synchronized String signIn(Map<String, String> q) {
		Shop shop = null;
		for (Shop s : shops) {
			shop = String.valueOf(s.id).equals(q.get("shopId")) ? s : shop;
		}
		if (shop == null) {
			return result(1);
		}
		double far = distance(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude")),
				shop.latitude, shop.longitude);
		if (far > SIGN_DISTANCE) {
			return result(11);
		}
		return result(signIns.add(q.get("devid") + "/" + shop.id) ? 0 : 10);
	}

	static Area find(List<Area> areas, String id) {
		for (Area area : areas) {
			if (String.valueOf(area.id).equals(id)) {
				return area;
			}
		}
		return null;
	}

	static String areas(List<Area> areas) {
		StringBuilder list = new StringBuilder();
		for (Area area : areas) {
			list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(area.id)
					.append(",\"name\":").append(quote(area.name)).append('}');
		}
		return list.toString();
	}

	static String json(Shop shop) {
		return "{\"id\":" + shop.id + ",\"name\":" + quote(shop.name) + ",\"desc\":" + quote(shop.desc)
				+ ",\"tel\":" + quote(shop.tel) + ",\"address\":" + quote(shop.address)
				+ ",\"car_line\":" + quote(shop.carLine) + ",\"longitude\":" + shop.longitude
				+ ",\"latitude\":" + shop.latitude + "}";
	}

	static String ok(String listName, CharSequence list) {
		return "{\"result\":{\"resultCode\":0},\"data\":{\"" + listName + "\":[" + list + "]}}";
	}

	static String result(int code) {
		return "{\"result\":{\"resultCode\":" + code + "}}";
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
