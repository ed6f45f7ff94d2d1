/*
 * Maps the MySQL table t_oc_notice_b to a CustomEntity whose fields are reached through plain
 * getters and setters. Each row is one item line of a document identified by CorpNo_ and TBNo_. A
 * line names a product, a warehouse and a unit, and holds a quantity, a gift quantity, a unit
 * price and an amount, all four stored as given with no arithmetic between them. Index1_ makes
 * CorpNo_, TBNo_ and It_ unique, so It_ numbers one document's lines without repeats, and Index2_
 * finds lines by product code.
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

import org.springframework.stereotype.Component;

/**
 * Index1_ is the only unique index besides PRIMARY, so inserting a second line with an It_ already
 * used for the same CorpNo_ and TBNo_ fails at the database.
 */
@Component
@Entity
@Table(name = "t_oc_notice_b", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "CorpNo_,TBNo_,It_", unique = true),
        @Index(name = "Index2_", columnList = "CorpNo_,PartCode_") })
@SqlServer(type = SqlServerType.Mysql)
public class T_oc_notice_b extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "单号", length = 20, nullable = false)
    private String TBNo_;

    @Column(name = "序", length = 11, nullable = false)
    private Integer It_;

    @Column(name = "商品编号", length = 18, nullable = false)
    private String PartCode_;

    // The product name is required, while Spec_ below may be null.
    @Column(name = "品名", length = 100, nullable = false)
    private String Desc_;

    @Column(name = "规格", length = 250)
    private String Spec_;

    @Column(name = "仓别", length = 10, nullable = false)
    private String CWCode_;

    @Column(name = "单位", length = 4, nullable = false)
    private String Unit_;

    // Num_, SpareNum_, OriUP_ and OriAmount_ each take 18 digits, 4 of them after the point (for
    // example 12345678901234.5678), are non-null and default to 0.0000. OriAmount_ is not computed
    // from Num_ and OriUP_ here.
    @Column(name = "数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double Num_;

    @Column(name = "赠品数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double SpareNum_;

    @Column(name = "单价", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double OriUP_;

    @Column(name = "金额", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double OriAmount_;

    // Unlike the Final_ flags in the other classes above, this one may be null; Describe still
    // defaults it to 0.
    @Column(name = "确认否", length = 1)
    @Describe(def = "0")
    private Boolean Final_;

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

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String cWCode_) {
        CWCode_ = cWCode_;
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

    // Returns the wrapper, so a row with a null Final_ gives null rather than false.
    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }
}
