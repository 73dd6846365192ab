/*
 * Contract for a flashlight backend: check support, switch and read its state through a Context,
 * and report its type code.
 */
package com.zalnerio.tools.flashlight;

import android.content.Context;

public interface Flashlight {
	
	// TYPE
	public int TYPE_MOTO21 		= 1;
	public int TYPE_HTC 		= 2;
	public int TYPE_FROYO 		= 3;
	public int TYPE_DROID22 	= 4;
	
	public int TYPES_NUMBER 	= 4;
	
	
	boolean isSupported(Context c);
	void setOn(boolean isOn, Context c);
	boolean isOn(Context c);

	public int getType();
}
