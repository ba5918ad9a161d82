/*
 * Stand-in endpoints of the app's server: see ApiServer. getRecommendGoods?catalogid=N lists the
 * accessories the trial-assembly page offers: 1 = assembly parts, 2 = jewellery, 3 = recommended
 * (the most liked of all, best first). Each names solid PNGs served by ApiServer.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class RecommendApi {

	/** Accessories recommended under catalog 3. */
	static final int RECOMMEND_COUNT = 5;

	static class Accessory {
		final int id;
		final int catalog;
		final String code;
		final String name;
		final int likeDegree;
		final int rgb;

		Accessory(int id, int catalog, String code, String name, int likeDegree, int rgb) {
			this.id = id;
			this.catalog = catalog;
			this.code = code;
			this.name = name;
			this.likeDegree = likeDegree;
			this.rgb = rgb;
		}
	}

	static final List<Accessory> ACCESSORIES = new ArrayList<Accessory>();

	static {
		String[] parts = { "Round glasses", "Sunglasses", "Top hat", "Straw hat", "Moustache", "Bow tie" };
		String[] jewels = { "Pearl necklace", "Gold earrings", "Silver ring", "Tiara", "Brooch", "Bracelet" };
		for (int i = 0; i < parts.length; i++) {
			ACCESSORIES.add(new Accessory(101 + i, 1, "ZZ" + (101 + i), parts[i], (i * 37 + 11) % 100,
					0x204080 + i * 0x201000));
		}
		for (int i = 0; i < jewels.length; i++) {
			ACCESSORIES.add(new Accessory(201 + i, 2, "SP" + (201 + i), jewels[i], (i * 53 + 29) % 100,
					0xc08020 + i * 0x000c18));
		}
	}

	static void register(final ApiServer server) {
		server.on("getRecommendGoods", new ApiServer.Endpoint() {
			@Override
			public String answer(Map<String, String> q) {
				return recommendGoods(server, q.get("catalogid"));
			}
		});
	}

	static String recommendGoods(ApiServer server, String catalogParam) {
		int catalog;
		try {
			catalog = Integer.parseInt(catalogParam);
		} catch (NumberFormatException e) {
			return result(1, "catalogid missing or not a number", null);
		}
		List<Accessory> list = new ArrayList<Accessory>();
		if (catalog == 3) {
			list.addAll(ACCESSORIES);
			Collections.sort(list, new Comparator<Accessory>() {
				@Override
				public int compare(Accessory a, Accessory b) {
					return b.likeDegree - a.likeDegree;
				}
			});
			list = list.subList(0, Math.min(RECOMMEND_COUNT, list.size()));
		} else if (catalog == 1 || catalog == 2) {
			for (Accessory a : ACCESSORIES) {
				if (a.catalog == catalog) {
					list.add(a);
				}
			}
		} else {
			return result(2, "no catalog " + catalog, null);
		}
		StringBuilder goods = new StringBuilder("[");
		for (Accessory a : list) {
			if (goods.length() > 1) {
				goods.append(',');
			}
			goods.append("{\"id\":").append(a.id)
					.append(",\"code\":").append(quote(a.code))
					.append(",\"name\":").append(quote(a.name))
					.append(",\"thumb_img\":").append(quote(server.imageUrl("accessory_thumb_" + a.id, 48, 48, a.rgb)))
					.append(",\"image\":").append(quote(server.imageUrl("accessory_" + a.id, 200, 200, a.rgb)))
					.append(",\"preview_image\":").append(quote(server.imageUrl("accessory_preview_" + a.id, 96, 64, a.rgb)))
					.append(",\"like_degree\":").append(a.likeDegree)
					.append(",\"preview_catalog\":").append(quote(String.valueOf(a.catalog)))
					.append('}');
		}
		goods.append(']');
		return result(0, "ok", "{\"goods_list\":" + goods + "}");
	}

	static String result(int code, String msg, String data) {
		return "{\"result\":{\"resultCode\":" + code + ",\"msg\":" + quote(msg) + "}"
				+ (data != null ? ",\"data\":" + data : "") + "}";
	}

	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\');
			}
			b.append(c);
		}
		return b.append('"').toString();
	}
}
