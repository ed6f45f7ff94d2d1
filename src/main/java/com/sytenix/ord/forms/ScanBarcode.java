/*
 * Holds the state of one barcode scan: the scanned code, part and customer codes, a quantity,
 * candidate stock records and a chosen one, plus DataSets and warning and success flags. Each
 * field is only stored and read back through its accessor; no method computes or checks anything.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataSet;

import java.util.List;

import site.diteng.common.stock.entity.PartStockEntityCache;

public class ScanBarcode {
	private List<PartStockEntityCache.PartStockRecord> items = null;
	private PartStockEntityCache.PartStockRecord item;
	private String barcode;
	private String partCode;
	private String cusCode;
	private double num;
	private DataSet CWCode_list;
	/**
	 * Both flags start false. Their accessors take and return Boolean while the fields are
	 * primitive, so passing null to setWarn or setSuccess throws a NullPointerException on
	 * unboxing.
	 */
	private boolean warn = false;
	private boolean success = false;
	private DataSet dataSet;

	public List<PartStockEntityCache.PartStockRecord> getItems() {
		return items;
	}

	public void setItems(List<PartStockEntityCache.PartStockRecord> items) {
		this.items = items;
	}

	public PartStockEntityCache.PartStockRecord getItem() {
		return item;
	}

	public void setItem(PartStockEntityCache.PartStockRecord item) {
		this.item = item;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getCusCode() {
		return cusCode;
	}

	public void setCusCode(String cusCode) {
		this.cusCode = cusCode;
	}

	public String getPartCode() {
		return partCode;
	}

	public void setPartCode(String partCode) {
		this.partCode = partCode;
	}

	public double getNum() {
		return num;
	}

	public void setNum(double num) {
		this.num = num;
	}

	public DataSet getCWCode_list() {
		return CWCode_list;
	}

	public void setCWCode_list(DataSet cWCode_list) {
		CWCode_list = cWCode_list;
	}

	public Boolean getWarn() {
		return warn;
	}

	public void setWarn(Boolean warn) {
		this.warn = warn;
	}

	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	/**
	 * This reader is named dataSet(), not getDataSet(), so callers must use this exact name.
	 */
	public DataSet dataSet() {
		return dataSet;
	}

	public void setDataSet(DataSet dataSet) {
		this.dataSet = dataSet;
	}
}
