package com.zalnerio.tools.customviews.freedrawview;

import android.graphics.Path;

import java.io.Serializable;

/**
 * A wrapper for {@link Path}s so they can be serialized.
 */
class SerializablePath extends Path implements Serializable {

    /**
     * The Path geometry is not part of Java serialization.
     */
    SerializablePath() {
    }

    SerializablePath(final SerializablePath p) {
        super(p);
    }
}
