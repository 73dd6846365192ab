/*
 * Serializable value holder for one file card. Its tipo field is a plain int, and the TIPO_ codes
 * 0 to 2 are the values defined for it.
 */
package com.zalnerio.tools.cards;

import java.io.Serializable;

public class MyFileCardVO implements Serializable {
	public static final int TIPO_NORMAL = 0;
	public static final int TIPO_OUTPUT = 1;
	public static final int TIPO_TEMPLATE = 2;

	public String mainTitle;
	public int id;
	public int resourceIdThumb;
	public int tipo;
}
