package com.zenvomex.magic.share;

/**
 * Result of a request made by one of the share clients. It is called on the thread that made the
 * request (the main thread), and failure is always given null.
 */
public interface OAuth_Callback {

	void success(Object obj);

	void failure(Object obj);
}
