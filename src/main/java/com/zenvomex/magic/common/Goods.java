package com.zenvomex.magic.common;

import java.io.Serializable;

/**
 * One good as the server sends it (getGoodsByCatalog, getRecommendGoods) and as MagicDB keeps it.
 * Serializable so the shelf can hand it to the detail screen in an Intent extra.
 */
public class Goods implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String code;
	private String name;
	private String thumb;
	private String image;
	private String preview_image;
	private int like_degree;
	private String previewCatalog;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getPreview_image() {
		return preview_image;
	}

	public void setPreview_image(String preview_image) {
		this.preview_image = preview_image;
	}

	public int getLike_degree() {
		return like_degree;
	}

	public void setLike_degree(int like_degree) {
		this.like_degree = like_degree;
	}

	public String getPreviewCatalog() {
		return previewCatalog;
	}

	public void setPreviewCatalog(String previewCatalog) {
		this.previewCatalog = previewCatalog;
	}
}
