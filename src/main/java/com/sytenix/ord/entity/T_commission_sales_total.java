/*
 * Maps one row of the MySQL table t_commission_sales_total to a plain Java object that extends the
 * framework's CustomEntity. By its labels, the table holds a salesperson's bonus settlement totals
 * for one company and one year. Each column is a private field whose Column name holds a Chinese
 * label, and each field has a getter and a setter that return or store the value unchanged, with
 * no checks and no derived values. A row is found either by the generated UID_ key or, through
 * Index_1, by company, year and sales code.
 */
package com.sytenix.ord.entity;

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

/**
 * Component puts the class under Spring component scanning, Entity and Table give the JPA mapping,
 * and SqlServer selects MySQL. Index_1 is not declared unique, so the schema alone allows several
 * rows with the same CorpNo_, Year_ and SalesCode_.
 */
@Component
@Entity
@Table(name = "t_commission_sales_total", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index_1", columnList = "CorpNo_,Year_,SalesCode_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("业务奖金结算汇总表")
public class T_commission_sales_total extends CustomEntity {

    // Generated surrogate key; length 19 matches the digit count of the largest Long,
    // 9223372036854775807.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 19, nullable = false)
    private Long UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    // Four digits, so values run up to 9999; in Index_1 it sits between CorpNo_ and SalesCode_.
    @Column(name = "年份", length = 4, nullable = false)
    private Integer Year_;

    @Column(name = "业务代码", length = 10, nullable = false)
    private String SalesCode_;

    // Each of the four money columns holds 18 digits, 4 of them after the point (for example
    // 12345678901234.5678), in a Double field. SaleAmount_ is the only one that may be null,
    // though Describe still gives it a default of 0.0000.
    @Column(name = "销售总额", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double SaleAmount_;

    @Column(name = "应付奖金", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double Amount_;

    @Column(name = "扣补奖金", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double DiffAmount_;

    @Column(name = "合计奖金", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double TAmount_;

    // A one-character column whose default, set through Describe, is 0.
    @Column(name = "审核否", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean Final_;

    @Column(name = "备注", length = 100)
    private String Remark_;

    // A non-null datetime for the last settlement; nothing in this class fills it, so it must be
    // set before the row is written.
    @Column(name = "上次结算时间", nullable = false, columnDefinition = "datetime")
    private Datetime LastDate_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    public Long getUID_() {
        return UID_;
    }

    // Setters accept any value, null included; the nullable=false rules live only in the column
    // mapping.
    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String salesCode_) {
        SalesCode_ = salesCode_;
    }

    public Double getSaleAmount_() {
        return SaleAmount_;
    }

    public void setSaleAmount_(Double saleAmount_) {
        SaleAmount_ = saleAmount_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double amount_) {
        Amount_ = amount_;
    }

    public Double getDiffAmount_() {
        return DiffAmount_;
    }

    public void setDiffAmount_(Double diffAmount_) {
        DiffAmount_ = diffAmount_;
    }

    public Double getTAmount_() {
        return TAmount_;
    }

    public void setTAmount_(Double TAmount_) {
        this.TAmount_ = TAmount_;
    }

    // Returns the wrapper Boolean, so an unset field yields null rather than false, and unboxing
    // it into a boolean then throws.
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

    public Datetime getLastDate_() {
        return LastDate_;
    }

    public void setLastDate_(Datetime lastDate_) {
        LastDate_ = lastDate_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

    public Integer getYear_() {
        return Year_;
    }

    public void setYear_(Integer year_) {
        Year_ = year_;
    }
}
