/*
 * Count callbacks registered on FreeDrawView; FreeDrawActivity writes each count into a TextView.
 */
package com.zalnerio.tools.customviews.freedrawview;

public interface PathRedoUndoCountChangeListener {
	void onRedoCountChanged(int redoCount);
    void onUndoCountChanged(int undoCount);
}
