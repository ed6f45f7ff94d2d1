/*
 * Maps the header of a sales quotation (销售报价-单头) to the MySQL table OrdSupplyH, keyed within a
 * company by the document number TBNo_. The line entity Ordsupplyb and the extension entity
 * OrdsupplyhExtend use the same CorpNo_ and TBNo_ fields. The class holds document type, date,
 * customer, currency, validity end, contract flags and audit columns. It adds two enums: Status
 * names the document states, and OrdsHDateType maps a date choice to the name of the field that
 * holds it. Apart from those enums it is plain getters and setters.
 */
package com.sytenix.ord.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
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
 * TBNo_ is unique per CorpNo_ through both the entity key and the CorpNo_ index. The second,
 * non-unique index CorpNo__2 covers CorpNo_, TBDate_ and TB_ for lookups of a company's documents
 * by date and type.
 */
@Component
@Entity
@Table(name = "OrdSupplyH", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,TBNo_", unique = true),
        @Index(name = "CorpNo__2", columnList = "CorpNo_,TBDate_,TB_")})
@SqlServer(type = SqlServerType.Mysql)
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Description("销售报价-单头")
public class Ordsupplyh extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;
    @Column(name = "企业代码", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "单别", length = 4, nullable = false)
    private String TB_;
    @Column(name = "异动单号", length = 20, nullable = false)
    private String TBNo_;
    @Column(name = "单据日期", nullable = false, columnDefinition = "datetime")
    private Datetime TBDate_;
    @Column(name = "客户代码", length = 10, nullable = false)
    private String CusCode_;
    @Column(name = "管理编号", length = 30)
    private String ManageNo_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    // Document state as a plain Integer defaulting to 0. The Status enum below lists four states
    // whose ordinals run 0 to 3, but this field does not hold the enum type itself.
    @Column(name = "单据状态", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer Status_;
    @Column(name = "生效否", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean Final_;
    @Column(name = "外币代码", length = 10)
    private String CurrencyCode_;
    // Exchange rate with a declared default of 1.0000, alongside the optional CurrencyCode_.
    @Column(name = "外币汇率", precision = 18, scale = 4)
    @Describe(def = "1.0000")
    private Double CurrencyRate_;
    // Optional expiry time. Unlike TBDate_ and the audit times it may be null, and
    // OrdsHDateType.有效期止 names this field.
    @Column(name = "失效时间", columnDefinition = "datetime")
    private Datetime EndDate_; 
    // Contract flag defaulting to 0 (false), paired with ContractAmount_, which also defaults to
    // 0.
    @Column(name = "框架合同", length = 1)
    @Describe(def = "0")
    private Boolean IsContract_;
    @Column(name = "合同金额", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double ContractAmount_;
    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;
    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;
    // Declaration order fixes the ordinals 草稿=0, 生效=1, 作废=2, 拒绝=3. Adding a constant anywhere but
    // the end would shift the numbers of those after it.
    public enum Status {
        草稿,
        生效,
        作废,
        拒绝,
    }
    // 日期类型及其对应的字段名
    public enum OrdsHDateType {
        建档日期("AppDate_"),
        单据日期("TBDate_"),
        有效期止("EndDate_"),
        ;
        /**
         * Holds the exact Java field name of this entity, so renaming AppDate_, TBDate_ or
         * EndDate_ requires editing the matching string here.
         */
        private String code;
        private OrdsHDateType(String code) {
            this.code = code;
        }
        /**
         * Returns the field name, such as TBDate_ for 单据日期, so a caller can pick a date column by
         * enum instead of spelling the name.
         */
        public String getCode() {
            return this.code;
        }
    }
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

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String cusCode_) {
        CusCode_ = cusCode_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String manageNo_) {
        ManageNo_ = manageNo_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer status_) {
        Status_ = status_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    public String getCurrencyCode_() {
        return CurrencyCode_;
    }

    public void setCurrencyCode_(String currencyCode_) {
        CurrencyCode_ = currencyCode_;
    }

    public Double getCurrencyRate_() {
        return CurrencyRate_;
    }

    public void setCurrencyRate_(Double currencyRate_) {
        CurrencyRate_ = currencyRate_;
    }

    public Datetime getEndDate_() {
        return EndDate_;
    }

    public void setEndDate_(Datetime endDate_) {
        EndDate_ = endDate_;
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
    public Boolean getIsContract_() {
        return IsContract_;
    }
    public void setIsContract_(Boolean isContract_) {
        IsContract_ = isContract_;
    }
    public Double getContractAmount_() {
        return ContractAmount_;
    }
    public void setContractAmount_(Double contractAmount_) {
        ContractAmount_ = contractAmount_;
    }
    
}
