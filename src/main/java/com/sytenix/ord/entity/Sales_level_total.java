/*
 * Defines the stored row for the MySQL table sales_level_total. Each row holds one commission
 * amount for a salesperson in a computed year-month within a company, along with that person's
 * level and parent account. The class is a Spring component that extends CustomEntity and has only
 * fields with plain accessors. The caller must therefore set every value, including the creation
 * user and time, before saving.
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
 * Only UID_ is unique. The two secondary indexes serve lookups by company plus month and by
 * company plus salesperson. Nothing stops two rows for the same person and month.
 */
@Entity
@Table(name = "sales_level_total", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "CorpNo_,YM_"),
        @Index(name = "Index2_", columnList = "CorpNo_,SalesCode_")
})
@Component
@SqlServer(type = SqlServerType.Mysql)
@Description("业务等级提成总表")
public class Sales_level_total extends CustomEntity {
    // The generated key is stored as a Long, unlike the Integer keys of the other entities in this
    // package.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 19, nullable = false)
    private Long UID_;
    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;
    // Every column of this table is required, so a row cannot be saved with any field left null.
    @Column(name = "计算年月", length = 11, nullable = false)
    private Integer YM_;
    @Column(name = "业务人员", length = 10, nullable = false)
    private String SalesCode_;
    @Column(name = "等级", length = 11, nullable = false)
    private Integer Level_;
    @Column(name = "上级帐号", length = 10, nullable = false)
    private String ParentCode_;
    // Defaults to 0.0000 at the column level. Precision 18 with scale 4 leaves 14 digits before
    // the decimal point.
    @Column(name = "提成金额", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double Amount_;
    // No hook in this class fills these two fields, unlike Scanbch. Leaving them unset breaks
    // their not-null rule.
    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long uID_) {
        UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public Integer getYM_() {
        return YM_;
    }

    public void setYM_(Integer yM_) {
        YM_ = yM_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String salesCode_) {
        SalesCode_ = salesCode_;
    }

    public Integer getLevel_() {
        return Level_;
    }

    public void setLevel_(Integer level_) {
        Level_ = level_;
    }

    public String getParentCode_() {
        return ParentCode_;
    }

    public void setParentCode_(String parentCode_) {
        ParentCode_ = parentCode_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double amount_) {
        Amount_ = amount_;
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

}
