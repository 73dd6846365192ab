/*
 * One row of the lists table: the id and display name that ListDAO reads and writes.
 */
package com.zalnerio.xscanpet.database;

public class ListVO {

    private Long id_list;
    private String name_list;

    public Long getId_list() {
        return id_list;
    }

    public void setId_list(Long id_list) {
        this.id_list = id_list;
    }

    public String getName_list() {
        return name_list;
    }

    public void setName_list(String name_list) {
        this.name_list = name_list;
    }

}
