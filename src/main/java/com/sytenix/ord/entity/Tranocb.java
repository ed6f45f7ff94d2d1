/*
 * Maps one detail line of an online order (its Description reads 网单单身表) to the MySQL table
 * tranocb. Each row holds the company, order number, line sequence, product, quantity, pricing and
 * revenue-share figures. Spring registers the class as a component, and the JPA and cerc
 * annotations describe its columns, indexes and defaults. The getters and setters only read and
 * write the fields, with no checks or derived values.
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
 * PRIMARY keeps UID_ unique, IX_OrdB_1 finds a company's order lines by order number and sequence,
 * and IX_OrdB_2 finds lines by product within a company; IX_OrdB_1 is not unique, so it does not
 * stop two rows sharing the same order and sequence.
 */
@Component
@Entity
@Table(name = "tranocb", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_OrdB_1", columnList = "CorpNo_,TBNo_,It_"),
        @Index(name = "IX_OrdB_2", columnList = "CorpNo_,PartCode_")
})
@SqlServer(type = SqlServerType.Mysql)
@Description("网单单身表")
public class Tranocb extends CustomEntity {
    // The key is generated through @GeneratedValue, and as an Integer it can be null on an entity
    // that has not been stored yet.
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "订单单号", length = 20, nullable = false)
    private String TBNo_;

    // It_ places the line within the order named by CorpNo_ and TBNo_, the same three columns
    // IX_OrdB_1 covers in that order.
    @Column(name = "单序", length = 11, nullable = false)
    private Integer It_;

    @Column(name = "商品编码", length = 18, nullable = false)
    private String PartCode_;

    @Column(name = "品名", length = 100, nullable = false)
    private String Desc_;

    @Column(name = "规格", length = 250)
    private String Spec_;

    @Column(name = "单位", length = 4, nullable = false)
    private String Unit_;

    @Column(name = "数量", precision = 18, scale = 4, nullable = false)
    private Double Num_;

    // The @Describe default of 0 (not a gift) belongs to the column, while the Java field still
    // starts as null until it is set.
    @Column(name = "赠品", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean IsFree_;

    // Money columns declare precision 18 and scale 4 but are held as Double, so values in memory
    // are binary floating point rather than exact decimals.
    @Column(name = "单价", precision = 18, scale = 4, nullable = false)
    private Double OriUP_;

    // Nothing in this class derives OriAmount_ from Num_ and OriUP_, so whatever the caller sets
    // is stored as is.
    @Column(name = "商品金额", precision = 18, scale = 4, nullable = false)
    private Double OriAmount_;

    @Column(name = "确认否", length = 1, nullable = false)
    private Boolean Final_;

    // GoodUP_, Margin_ and MarginAmount_ are the only nullable numeric columns, and each declares
    // a default of 0.0000.
    @Column(name = "下游进货价", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double GoodUP_;

    @Column(name = "分成比例", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double Margin_;

    @Column(name = "分成金额", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double MarginAmount_;

    @Column(name = "备注", length = 100)
    private String Remark_;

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

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        Num_ = num_;
    }

    // The accessor pair is named for Free_ rather than IsFree_, so code that reaches this value by
    // bean property name must use the accessor's name.
    public Boolean getFree_() {
        return IsFree_;
    }

    public void setFree_(Boolean free_) {
        IsFree_ = free_;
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

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    public Double getGoodUP_() {
        return GoodUP_;
    }

    public void setGoodUP_(Double goodUP_) {
        GoodUP_ = goodUP_;
    }

    public Double getMargin_() {
        return Margin_;
    }

    public void setMargin_(Double margin_) {
        Margin_ = margin_;
    }

    public Double getMarginAmount_() {
        return MarginAmount_;
    }

    public void setMarginAmount_(Double marginAmount_) {
        MarginAmount_ = marginAmount_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

}
