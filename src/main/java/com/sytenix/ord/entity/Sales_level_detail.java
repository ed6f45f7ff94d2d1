/*
 * Maps one row of the MySQL table sales_level_detail, described as the sales level detail table.
 * Each row gives a salesperson's level in a company from an effective year-month, plus an optional
 * parent account that links salespeople to a parent. The class holds only fields and accessors and
 * declares no lifecycle hook, so the code that saves a row must fill the non-null audit user and
 * time columns.
 */
package com.sytenix.ord.entity;

import cn.cerc.db.core.Datetime;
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
 * The indexes cover lookups by period, by salesperson and by parent account within a company. None
 * is unique besides PRIMARY, so nothing declared here stops two rows for the same salesperson and
 * period.
 */
@Component
@Entity
@Table(name = "sales_level_detail", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_Index1_", columnList = "CorpNo_,YM_"),
        @Index(name = "IX_Index2_", columnList = "CorpNo_,SalesCode_"),
        @Index(name = "IX_Index3_", columnList = "CorpNo_,ParentCode_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("业务等级明细表")
public class Sales_level_detail extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 19, nullable = false)
    private Long UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    // Effective period stored as an Integer rather than a date. Its encoding is set by the code
    // that writes it, and IX_Index1_ lets queries filter on it per company.
    @Column(name = "生效年月", length = 11, nullable = false)
    private Integer YM_;

    @Column(name = "主责业务", length = 10, nullable = false)
    private String SalesCode_;

    // Level as a non-null integer with no declared default.
    @Column(name = "等级", length = 11, nullable = false)
    private Integer Level_;

    // Nullable parent account. IX_Index3_ lets a caller find every salesperson under a given
    // parent within a company.
    @Column(name = "父级帐号", length = 10, nullable = true)
    private String ParentCode_;

    @Column(name = "备注", length = 100, nullable = true)
    private String Remark_;

    // Non-null audit pair for the last update. Unlike PurBatchHEntity, no hook here stamps it.
    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    // Calls the CustomEntity constructor and sets nothing else, so every field starts null until
    // it is assigned.
    public Sales_level_detail() {
        super();
    }

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public Integer getYM_() {
        return YM_;
    }

    public void setYM_(Integer YM_) {
        this.YM_ = YM_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String SalesCode_) {
        this.SalesCode_ = SalesCode_;
    }

    public Integer getLevel_() {
        return Level_;
    }

    public void setLevel_(Integer Level_) {
        this.Level_ = Level_;
    }

    public String getParentCode_() {
        return ParentCode_;
    }

    public void setParentCode_(String ParentCode_) {
        this.ParentCode_ = ParentCode_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }

}
