/*
 * Maps the MySQL table shoppingcart, where each row is one part placed in a user's cart within a
 * company. A row carries description, unit, quantity and spare quantity, list price, discount,
 * unit price and amount, warehouse and stock, packing unit and packing quantity, a promotion
 * package, and a flag for selling in multiples of the packing quantity. The class has no hooks, so
 * the caller must fill every required value, including company and user. Column defaults cover
 * only list price, discount, packing rate, packing quantity and the multiples flag.
 */
package com.sytenix.ord.entity;

import cn.cerc.db.core.Describe;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Entity
@Table(name = "shoppingcart", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "FK_shoppingcart_PartCode_", columnList = "CorpNo_,PartCode_")
})
@Component
@SqlServer(type= SqlServerType.Mysql)
@Description("购物车")
public class Shoppingcart extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;
    // Required, yet no hook fills it from the session, unlike the scanning entities.
    @Column(name = "用户账号", length = 10, nullable = false)
    private String UserCode_;
    @Column(name = "料号", length = 18, nullable = false)
    private String PartCode_;
    @Column(name = "品名", length = 100, nullable = false)
    private String Desc_;
    @Column(name = "规格", length = 250)
    private String Spec_;
    @Column(name = "单位", length = 4, nullable = false)
    private String Unit_;
    @Column(name = "数量", precision = 18, scale = 4, nullable = false)
    private Double Num_;
    // Required and has no default, so an empty spare quantity has to be sent as 0.
    @Column(name = "备品数量", precision = 18, scale = 4, nullable = false)
    private Double SpareNum_;
    @Column(name = "牌价", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double GoodUP_;
    // Defaults to 1.000000 and keeps six decimals, finer than the four kept for prices and
    // amounts.
    @Column(name = "折数", precision = 18, scale = 6, nullable = false)
    @Describe(def = "1.000000")
    private Double Discount_;
    // Required and has no default. Nothing in this class derives it or OriAmount_ from the list
    // price and discount, so whatever the caller sets is stored as given.
    @Column(name = "单价", precision = 18, scale = 4, nullable = false)
    private Double OriUP_;
    @Column(name = "金额", precision = 18, scale = 4, nullable = false)
    private Double OriAmount_;
    // An integer code with no default. This class defines no values for it.
    @Column(name = "单价控制", length = 11, nullable = false)
    private Integer UPControl_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    @Column(name = "仓别", length = 10)
    private String CWCode_;
    // Warehouse and stock are both optional, so a row may carry neither.
    @Column(name = "仓存量", precision = 18, scale = 4)
    private Double CurStock_;
    @Column(name = "包装单位", length = 4)
    private String Unit1_;
    // Defaults to 1.000000, and packing quantity Num1_ defaults to 0.0000. The class keeps no link
    // between these and Num_.
    @Column(name = "单位包装量", precision = 18, scale = 6, nullable = false)
    @Describe(def = "1.000000")
    private Double Rate1_;
    @Column(name = "包装数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double Num1_;
    // Optional promotion package number of up to 20 characters, the same width as the document
    // numbers in the scanning tables.
    @Column(name = "促销包", length = 20)
    private String SPNo_;
    // Defaults to 0, the false value. Unlike the required numeric columns, it may be null.
    @Column(name = "按单位包装量倍数销售", length = 1)
    @Describe(def = "0")
    private Boolean BoxSales_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getUserCode_() {
        return UserCode_;
    }

    public void setUserCode_(String userCode_) {
        UserCode_ = userCode_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        PartCode_ = partCode_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String desc_) {
        Desc_ = desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String spec_) {
        Spec_ = spec_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String unit_) {
        Unit_ = unit_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        Num_ = num_;
    }

    public Double getSpareNum_() {
        return SpareNum_;
    }

    public void setSpareNum_(Double spareNum_) {
        SpareNum_ = spareNum_;
    }

    public Double getGoodUP_() {
        return GoodUP_;
    }

    public void setGoodUP_(Double goodUP_) {
        GoodUP_ = goodUP_;
    }

    public Double getDiscount_() {
        return Discount_;
    }

    public void setDiscount_(Double discount_) {
        Discount_ = discount_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double oriUP_) {
        OriUP_ = oriUP_;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double oriAmount_) {
        OriAmount_ = oriAmount_;
    }

    public Integer getUPControl_() {
        return UPControl_;
    }

    public void setUPControl_(Integer uPControl_) {
        UPControl_ = uPControl_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String cWCode_) {
        CWCode_ = cWCode_;
    }

    public Double getCurStock_() {
        return CurStock_;
    }

    public void setCurStock_(Double curStock_) {
        CurStock_ = curStock_;
    }

    public String getUnit1_() {
        return Unit1_;
    }

    public void setUnit1_(String unit1_) {
        Unit1_ = unit1_;
    }

    public Double getRate1_() {
        return Rate1_;
    }

    public void setRate1_(Double rate1_) {
        Rate1_ = rate1_;
    }

    public Double getNum1_() {
        return Num1_;
    }

    public void setNum1_(Double num1_) {
        Num1_ = num1_;
    }

    public String getSPNo_() {
        return SPNo_;
    }

    public void setSPNo_(String sPNo_) {
        SPNo_ = sPNo_;
    }

    public Boolean getBoxSales_() {
        return BoxSales_;
    }

    public void setBoxSales_(Boolean boxSales_) {
        BoxSales_ = boxSales_;
    }

}
