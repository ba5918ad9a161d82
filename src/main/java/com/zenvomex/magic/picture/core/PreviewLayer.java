package com.zenvomex.magic.picture.core;

/**
 * Shows a bitmap fitted and centred; draws nothing without one and takes no touches.
 */
public class PreviewLayer extends Layer {
}
