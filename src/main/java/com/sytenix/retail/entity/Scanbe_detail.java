/*
 * Maps one row of the MySQL table scanbe_detail, a retail scan line, to a Spring component entity
 * with a getter and setter per column. Each row carries a barcode, part code, quantity and unit
 * price under a CorpNo_ and PID_. The non-unique IX_DataCollection_0 index on CorpNo_ and PID_
 * lets all rows of one PID_ in a corp be fetched together.
 */
package com.sytenix.retail.entity;

import cn.cerc.db.core.Datetime;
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

@Component
@Entity
@Table(name = "scanbe_detail", indexes = { //
        @Index(name = "PRIMARY", columnList = "UID_", unique = true), //
        @Index(name = "IX_DataCollection_0", columnList = "CorpNo_,PID_") //
})
@SqlServer(type = SqlServerType.Mysql)
@Description("零售扫描单身")
public class Scanbe_detail extends CustomEntity {

    // UID_ starts as null in a new object, and @GeneratedValue leaves it to be assigned on insert.
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "客户名", length = 11, nullable = false)
    private Integer PID_;

    // Barcode_ and PartCode_ are both required and both limited to 18 characters.
    @Column(name = "条码", length = 18, nullable = false)
    private String Barcode_;

    @Column(name = "商品编号", length = 18, nullable = false)
    private String PartCode_;

    // Num_ and OriUP_ keep up to 18 digits with 4 after the point and default to 0.0000 by
    // @Describe; their labels read quantity and unit price.
    @Column(name = "数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double Num_;

    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "单价", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double OriUP_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public Integer getPID_() {
        return PID_;
    }

    public void setPID_(Integer PID_) {
        this.PID_ = PID_;
    }

    public String getBarcode_() {
        return Barcode_;
    }

    public void setBarcode_(String barcode_) {
        Barcode_ = barcode_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        PartCode_ = partCode_;
    }

    // Num_ and OriUP_ are Double objects, so these getters return null until a value is set or
    // loaded.
    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        Num_ = num_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double oriUP_) {
        OriUP_ = oriUP_;
    }

}
