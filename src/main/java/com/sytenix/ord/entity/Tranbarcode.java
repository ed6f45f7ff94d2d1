/*
 * Maps one production-reporting scan record (described as 报工扫描记录表) to the tranbarcode table. Each
 * row ties a scanned barcode to a work-order sequence (TBNo_, It_) and optionally to a process
 * code and to report, receiving and issue document numbers. The class has only accessors and
 * overrides no hooks, so, unlike the other entities here, nothing in it fills CorpNo_, AppUser_ or
 * AppDate_. Fields use capitalised names such as CorpNo_, and the indexes refer to them by exactly
 * those names.
 */
package com.sytenix.ord.entity;

import cn.cerc.db.core.Datetime;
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
 * 报工扫描记录
 */
@Component
@Entity
// 主键构成中不包含uid_（唯一）
@EntityKey(fields = {"CorpNo_", "Barcode_"}, corpNo = true)
@Table(name = "tranbarcode", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_Barcode_", columnList = "CorpNo_,Barcode_"),
        @Index(name = "IX_TBNo_", columnList = "CorpNo_,TBNo_"),
        @Index(name = "IX_OPNo_", columnList = "CorpNo_,OPNo_")
})
@SqlServer(type=SqlServerType.Mysql)
@Description("报工扫描记录表")
public class Tranbarcode extends CustomEntity {
    // A Long (declared length 19), where the other entities use Integer keys. Per the @EntityKey,
    // row identity for the framework is company plus barcode rather than this generated value.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 19, nullable = false)
    private Long UID_;
    // Leading column of the entity key and of every secondary index, so lookups are scoped to one
    // company.
    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "制令单号", length = 20, nullable = false)
    private String TBNo_;
    @Column(name = "制序", length = 11, nullable = false)
    private Integer It_;
    // With CorpNo_ this forms the @EntityKey. The matching index IX_Barcode_ is declared without
    // unique = true.
    @Column(name = "条码", length = 20, nullable = false)
    private String Barcode_;
    // ProcCode_, OPNo_, ABNo_ and BCNo_ are nullable, so a scan may exist before it is linked to a
    // process or to any later document. OPNo_ is indexed per company for finding the scans behind
    // a report.
    @Column(name = "制程代码", length = 10)
    private String ProcCode_;
    @Column(name = "报工单号", length = 20)
    private String OPNo_;
    @Column(name="进货单号", length = 20)
    private String ABNo_;
    @Column(name="出库单号", length = 20)
    private String BCNo_;
    // Required column with no hook in this class to fill it, so the caller must set it, along with
    // AppDate_, before saving.
    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;
    @Column(name="建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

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

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public String getBarcode_() {
        return Barcode_;
    }

    public void setBarcode_(String barcode_) {
        Barcode_ = barcode_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String procCode_) {
        ProcCode_ = procCode_;
    }

    public String getOPNo_() {
        return OPNo_;
    }

    public void setOPNo_(String OPNo_) {
        this.OPNo_ = OPNo_;
    }

    public String getABNo_() {
        return ABNo_;
    }

    public void setABNo_(String ABNo_) {
        this.ABNo_ = ABNo_;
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

    public String getBCNo_() {
        return BCNo_;
    }

    public void setBCNo_(String BCNo_) {
        this.BCNo_ = BCNo_;
    }
}
