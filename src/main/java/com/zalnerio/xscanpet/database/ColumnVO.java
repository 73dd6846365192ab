/*
 * Holds one row of the columns table as boxed fields, so any field can be null when it was never
 * set or could not be read. ColumnDAO fills it from cursors and turns it back into ContentValues.
 */
package com.zalnerio.xscanpet.database;

import java.util.ArrayList;

public class ColumnVO {

    /**
     * Public and left null here; no code in ColumnDAO reads or fills it.
     */
    public ArrayList<String> listValues = null;

    private Long id_column;
    private Integer order_column;
    private String name_column;
    private String excel_col;
    private String data_type;
    private String default_value;
    /**
     * Holds the id of a row in the lists table for list-type columns; ListDAO.CreateTableFromArray
     * rewrites it when lists are reimported.
     */
    private Long id_list;
    /**
     * Null counts as unset; ColumnDAO writes the text "null" when this is null and otherwise
     * stores it as 1 or 0.
     */
    private Boolean visible;
    private Boolean needed;
    private Boolean editable;

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Long getId_column() {
        return id_column;
    }

    public void setId_column(Long id_column) {
        this.id_column = id_column;
    }

    public Integer getOrder_column() {
        return order_column;
    }

    public void setOrder_column(Integer order_column) {
        this.order_column = order_column;
    }

    public String getName_column() {
        return name_column;
    }

    public void setName_column(String name_column) {
        this.name_column = name_column;
    }

    public String getExcel_col() {
        return excel_col;
    }

    public void setExcel_col(String excel_col) {
        this.excel_col = excel_col;
    }

    public String getData_type() {
        return data_type;
    }

    public void setData_type(String data_type) {
        this.data_type = data_type;
    }

    public String getDefault_value() {
        return default_value;
    }

    public void setDefault_value(String default_value) {
        this.default_value = default_value;
    }

    public Long getId_list() {
        return id_list;
    }

    public void setId_list(Long id_list) {
        this.id_list = id_list;
    }

    public Boolean getNeeded() {
        return needed;
    }

    public void setNeeded(Boolean needed) {
        this.needed = needed;
    }

    public Boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

}
