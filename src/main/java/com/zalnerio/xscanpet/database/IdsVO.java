/*
 * Stores one list id from imported data and the new id it gets when reinserted.
 */
package com.zalnerio.xscanpet.database;

public class IdsVO {

    public long oldId;
    public long newId;

    public IdsVO() {
    }
}
