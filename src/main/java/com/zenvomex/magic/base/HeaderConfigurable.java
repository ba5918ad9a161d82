/*
 * Declares one accessor that returns an object's HeaderConfig.
 */
package com.zenvomex.magic.base;

public interface HeaderConfigurable {
	public HeaderConfig getHeaderConfig();
}
