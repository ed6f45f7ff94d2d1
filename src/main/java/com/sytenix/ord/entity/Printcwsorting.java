/*
 * Maps one row of the MySQL table printcwsorting, described as the warehouse sorting print table,
 * which records for each company and document how many times a printer account has printed it. The
 * class holds only fields and plain accessors and overrides no lifecycle hook, so the code that
 * builds a row must fill every non-null column, including both audit user and date pairs, before
 * saving it. The field names match the index column lists, while each @Column name carries a
 * Chinese label.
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
 * The unique IX_TBNo_ index allows one row per company, document number and printer account. TB_
 * is not part of that key, so two document types that share a number and an account would collide.
 * The other two indexes serve lookups by printer account or by picking number within a company.
 */
@Component
@Entity
@Table(name = "printcwsorting", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_TBNo_", columnList = "CorpNo_,TBNo_,PrintCWAccount_", unique = true),
        @Index(name = "IX_PrintCWAccount_", columnList = "CorpNo_,PrintCWAccount_"),
        @Index(name = "IX_PickingNo_", columnList = "CorpNo_,PickingNo_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("仓别分拣打印表")
public class Printcwsorting extends CustomEntity {
    // Generated surrogate key, covered by the unique PRIMARY index.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "单别", length = 4, nullable = false)
    private String TB_;

    @Column(name = "单号", length = 20, nullable = false)
    private String TBNo_;

    @Column(name = "客户代码", length = 10, nullable = true)
    private String CusCode_;

    @Column(name = "打印机账号", length = 10, nullable = false)
    private String PrintCWAccount_;

    // Print count. It is non-null and, unlike PickingNo_ and Final_, has no @Describe default, so
    // an insert has to set it explicitly.
    @Column(name = "打印次数", length = 10, nullable = false)
    private Integer PrintTimes_;

    // Nullable, with a declared default of 0. Every row left at that default shares one value
    // under the IX_PickingNo_ lookup.
    @Column(name = "拣货号", length = 11, nullable = true)
    @Describe(def = "0")
    private Integer PickingNo_;

    // Nullable flag with a declared default of 1.
    @Column(name = "生效否", length = 1, nullable = true)
    @Describe(def = "1")
    private Boolean Final_;

    // Audit columns for the updater, update date, creator and creation date. All four are
    // non-null, and nothing in this class sets them.
    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;

    @Column(name = "更新日期", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public String getPrintCWAccount_() {
        return PrintCWAccount_;
    }

    public void setPrintCWAccount_(String PrintCWAccount_) {
        this.PrintCWAccount_ = PrintCWAccount_;
    }

    public Integer getPrintTimes_() {
        return PrintTimes_;
    }

    public void setPrintTimes_(Integer PrintTimes_) {
        this.PrintTimes_ = PrintTimes_;
    }

    public Integer getPickingNo_() {
        return PickingNo_;
    }

    public void setPickingNo_(Integer PickingNo_) {
        this.PickingNo_ = PickingNo_;
    }

    // Returns the boxed value, which can be null because the column is nullable. Unboxing it
    // straight into a boolean would then throw.
    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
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
