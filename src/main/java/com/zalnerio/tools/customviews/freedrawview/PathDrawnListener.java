/*
 * Callbacks registered on FreeDrawView through setOnPathDrawnListener; FreeDrawActivity implements
 * both as empty methods.
 */
package com.zalnerio.tools.customviews.freedrawview;

public interface PathDrawnListener {
	void onNewPathDrawn();
    void onPathStart();
}
