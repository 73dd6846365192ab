/*
 * Serializable card record holding only an id and a title.
 */
package com.zalnerio.xscanpet.cardsvo;

import java.io.Serializable;

public class MyListCardVO implements Serializable {

	public int id;
	public String mainTitle;

}
