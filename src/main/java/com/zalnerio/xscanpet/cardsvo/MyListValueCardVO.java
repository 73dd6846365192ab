/*
 * Serializable record pairing an integer id with a title string.
 */
package com.zalnerio.xscanpet.cardsvo;

import java.io.Serializable;

public class MyListValueCardVO implements Serializable {

    public int id;
    public String mainTitle;
}
