/*
 * Maps the MySQL table transab, the body lines of a sales order. Each row is one item line
 * numbered It_ within order TBNo_ of the downstream company CorpNo_. A line carries item data
 * (code, name, spec, unit), prices and quantities, confirmation and receipt flags, and a purchase
 * order line reference through PurNo_ and PurIt_. The class computes nothing, so whatever code
 * fills it must keep price, discount, quantity and amount consistent.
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

/**
 * Besides the unique UID_ index, each composite index leads with CorpNo_ and serves one lookup: an
 * order's lines in It_ order, lines for one item code, or lines for one purchase order line. None
 * is unique, so the table itself does not stop two rows from sharing CorpNo_, TBNo_ and It_.
 */
@Entity
@Component
@Description("销售单-单身")
@Table(name = "transab", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_CorpNo_", columnList = "CorpNo_,TBNo_,It_"),
        @Index(name = "IX_PartCode_", columnList = "CorpNo_,PartCode_"),
        @Index(name = "IX_PurNo_", columnList = "CorpNo_,PurNo_,PurIt_"), })
@SqlServer(type = SqlServerType.Mysql)
public class TransabEntity extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键UID", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "下游公司别", nullable = false, length = 10)
    private String CorpNo_;
    @Column(name = "单号", nullable = false, length = 20)
    private String TBNo_;
    @Column(name = "单序", nullable = false, length = 11)
    private Integer It_;
    @Column(name = "商品编号", nullable = false, length = 18)
    private String PartCode_;
    @Column(name = "品名", nullable = false, length = 100)
    private String Desc_;
    @Column(name = "规格", nullable = false, length = 250)
    private String Spec_;
    @Column(name = "单位", nullable = false, length = 4)
    private String Unit_;
    // The decimal fields use precision 18 and scale 4 with a @Describe default of 0.0000, so they
    // are stored to four decimal places while being held as Double in Java.
    @Column(name = "标准价", nullable = false, precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double GoodUP_;
    // Discount_ keeps only two decimals (scale 2) and defaults to 1.00, while the other decimal
    // fields default to zero.
    @Column(name = "折数", nullable = false, precision = 18, scale = 2)
    @Describe(def = "1.00")
    private Double Discount_;
    @Column(name = "数量", nullable = false, precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double Num_;
    // SpareNum_ counts gift units separately from Num_, per its label.
    @Column(name = "赠品数量", nullable = false, precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double SpareNum_;
    @Column(name = "单价", nullable = false, precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double OriUP_;
    @Column(name = "金额", nullable = false, precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double OriAmount_;
    @Column(name = "备注", length = 200)
    private String Remark_;
    // Final_ and IsReturn_ are non-null one-width flags, and IsReturn_ is labelled as whether the
    // downstream side has received the line.
    @Column(name = "确认否", nullable = false, length = 1)
    private Boolean Final_;
    @Column(name = "下游接收否", nullable = false, length = 1)
    private Boolean IsReturn_;
    // PurNo_ has length 18, two less than TBNo_. Together with PurIt_ it names a purchase order
    // line, which IX_PurNo_ indexes under CorpNo_.
    @Column(name = "采购单号", nullable = false, length = 18)
    private String PurNo_;
    @Column(name = "采购单序", nullable = false, length = 11)
    private Integer PurIt_;
    // Per their labels, Rate1_ is the packing quantity and Num1_ the piece count. Nothing here
    // derives either one from the other or from Num_.
    @Column(name = "包装量", nullable = false, precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double Rate1_;
    @Column(name = "件数", nullable = false, precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double Num1_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        TBNo_ = tBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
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

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    // IsReturn_ is reached through getReturn_ and setReturn_, so no accessor carries the IsReturn_
    // name.
    public Boolean getReturn_() {
        return IsReturn_;
    }

    public void setReturn_(Boolean isReturn_) {
        IsReturn_ = isReturn_;
    }

    public String getPurNo_() {
        return PurNo_;
    }

    public void setPurNo_(String purNo_) {
        PurNo_ = purNo_;
    }

    public Integer getPurIt_() {
        return PurIt_;
    }

    public void setPurIt_(Integer purIt_) {
        PurIt_ = purIt_;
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

}
