package com.zalnerio.tools.customviews.freedrawview;

/**
 * Specifies the behaviour of {@link android.graphics.Path}s upon a resize
 * operation.
 */
public enum ResizeBehaviour {
    /**
     * The Paths are discarded.
     */
    CLEAR,

    /**
     * The Paths are scaled based on the ratios of the size change.
     */
    FIT_XY,

    /**
     * The Paths are placed into the cropped region.
     */
    CROP
}
