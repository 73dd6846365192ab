package com.zalnerio.tools.customviews.freedrawview;

import android.graphics.Matrix;

/**
 * A {@link Matrix} built from the given scale factors or copied from another matrix.
 */
class TranslateMatrix extends Matrix {

    /**
     * Despite the name, this builds a scale matrix with x and y factors; it has no translation.
     */
    TranslateMatrix(final float x, final float y) {
        super();
        setScale(x, y);
    }

    TranslateMatrix(final Matrix m) {
        super(m);
    }

}
