package com.zenvomex.magic.map;

/**
 * One entry of the nearby-shop list: the shop and its distance from the requested point, in metres.
 */
public class ShopDistance {

	private int distance;
	private ShopDetail detail;

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public ShopDetail getDetail() {
		return detail;
	}

	public void setDetail(ShopDetail detail) {
		this.detail = detail;
	}
}
