/*
 * Declares a single callback that a caller can invoke to restart a session.
 */
package com.zalnerio.xscanpet;

public interface VNCCallBack {

    public void stopTasksAndRunNewSession();

}
