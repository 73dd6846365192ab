/*
 * Serializable card record: id, thumbnail resource id, title, type.
 */
package com.zalnerio.xscanpet.cardsvo;

import java.io.Serializable;

public class MyColumnCardVO implements Serializable{

	public int id;
	public int resourceIdThumb;
	public String mainTitle;
	public String tipo;
}
