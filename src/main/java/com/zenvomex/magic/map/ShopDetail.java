/*
 * Serializable holder of a shop's id, name, description, phone, address, carline string and
 * position as longitude and latitude in degrees. It has only getters and setters and makes no
 * checks, so a field that was never set stays null or zero.
 */
package com.zenvomex.magic.map;

import java.io.Serializable;

/**
 * A shop as the server describes it. It travels between screens as a Serializable extra ("shop",
 * "shopdetail"); longitude and latitude are in degrees.
 */
public class ShopDetail implements Serializable {

	/**
	 * A fixed id lets serialized extras be read back as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String desc;
	private String tel;
	private String address;
	private String carline;
	private double longitude;
	private double latitude;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCarline() {
		return carline;
	}

	public void setCarline(String carline) {
		this.carline = carline;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
}
