package com.zenvomex.magic.share;

/**
 * A file part of a multipart upload: the form field name and the local path of the file.
 */
public class OAuthParam {

	private String name;

	private String value;

	public OAuthParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
