package com.zenvomex.magic.common;

/**
 * Mutable holder for one navigation bar entry: an image by URL or resource id, a title, a local
 * fallback resource, a background, a large image, a color and a free tag. Unset int fields read as
 * 0, and no setter checks its input.
 */
public class NavigationBarItem {
	private String imgUrl;
	private int imgResId;
	private String title;
	private int localDefResId;
	private Object tag;
	
	private int bgResId;
	private int imgBigId;
	private int color;

	/**
	 * @return the imgResId
	 */
	public int getImgResId() {
		return imgResId;
	}

	/**
	 * @param imgResId
	 *            the imgResId to set
	 */
	public void setImgResId(int imgResId) {
		this.imgResId = imgResId;
	}

	/**
	 * @return the imgUrl
	 */
	public String getImgUrl() {
		return imgUrl;
	}

	/**
	 * @param imgUrl
	 *            the imgUrl to set
	 */
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public int getLocalDefResId() {
		return localDefResId;
	}

	public void setLocalDefResId(int localdefResId) {
		this.localDefResId = localdefResId;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public int getBgResId() {
		return bgResId;
	}

	public void setBgResId(int bgResId) {
		this.bgResId = bgResId;
	}

	public int getImgBigId() {
		return imgBigId;
	}

	public void setImgBigId(int imgBigId) {
		this.imgBigId = imgBigId;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
