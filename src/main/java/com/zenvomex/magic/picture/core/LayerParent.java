package com.zenvomex.magic.picture.core;

/**
 * The view a Layer is drawn in. A layer asks its parent to repaint, to give it the touch focus or
 * to drop it.
 */
public interface LayerParent {

	void invalidate();

	void requestLayerFocus(Layer layer);

	void removeLayer(Layer layer);

	/**
	 * Frees what a layer holds when the layer is thrown away. Returns true if it recycled the
	 * layer's bitmap.
	 */
	interface LayerSafeCleaner {
		boolean destroyLayer(Layer layer);
	}
}
