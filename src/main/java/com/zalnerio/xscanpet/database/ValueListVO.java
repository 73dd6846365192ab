/*
 * Holds one listvalues row as ValueListDAO reads and writes it; boxed types let each field be
 * null, which the DAO uses when a column cannot be read.
 */
package com.zalnerio.xscanpet.database;

public class ValueListVO {
	private Long id_value;
	private Long id_list;
	private String value;
	private Integer order_value;

	public Long getId_value() {
		return id_value;
	}
	public void setId_value(Long id_value) {
		this.id_value = id_value;
	}
	public Long getId_list() {
		return id_list;
	}
	public void setId_list(Long id_list) {
		this.id_list = id_list;
	}

	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public Integer getOrder_value() {
		return order_value;
	}
	public void setOrder_value(Integer order_value) {
		this.order_value = order_value;
	}
}
