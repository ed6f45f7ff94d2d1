/*
 * Plain mutable holder for one goods line, a name, an integer quantity and a floating-point
 * weight, each read and written through its own getter and setter with no checks or defaults
 * beyond Java's own.
 */
package com.sytenix.ord.custom;

public class Commodity {
	private String GoodsName;// 货品名称
	private int Goodsquantity;// 货品数量
	private double GoodsWeight;// 货品重量

	public String getGoodsName() {
		return GoodsName;
	}

	public void setGoodsName(String goodsName) {
		GoodsName = goodsName;
	}

	public int getGoodsquantity() {
		return Goodsquantity;
	}

	public void setGoodsquantity(int goodsquantity) {
		Goodsquantity = goodsquantity;
	}

	public double getGoodsWeight() {
		return GoodsWeight;
	}

	public void setGoodsWeight(double goodsWeight) {
		GoodsWeight = goodsWeight;
	}

}
