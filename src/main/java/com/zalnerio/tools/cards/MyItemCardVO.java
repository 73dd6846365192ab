package com.zalnerio.tools.cards;

import java.io.Serializable;
import java.util.Vector;

/**
 * Para guardar la información de cada una de las cards del ListView
 */

public class MyItemCardVO implements Serializable  {
	public int posInCardList;
	/**
	 * Position in the file, separate from posInCardList.
	 */
	public int posInFile;		    //  fileposition
	public String photo;
	public Vector fieldsVector;
}
