/*
 * Maps the MySQL table scanbch, the header of shipment barcode scanning, with one row per box of a
 * document. Each row carries who stocked the box and where, the total piece count, the weight,
 * optional net and gross weight and box dimensions, plus confirmation and has-list flags. Two
 * hooks keep the audit columns consistent. Inserting stamps company, creator and updater from the
 * session with the current time, and each later update refreshes only the updater and update time.
 * Callers set the business fields and UpdateKey_ and leave the audit fields to the hooks.
 */
package com.sytenix.ord.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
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

@Entity
@Table(name = "scanbch", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,SBNo_,BoxNo_", unique = true)
})
@EntityKey( fields = {"CorpNo_","SBNo_"}, corpNo=true)
@Component
@SqlServer(type = SqlServerType.Mysql)
@Description("出货条码扫描单头维护")
public class Scanbch extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;
    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "出货单号", length = 20, nullable = false)
    private String SBNo_;
    @Column(name = "包装箱号", length = 6, nullable = false)
    private String BoxNo_;
    @Column(name = "备货区域", length = 1, nullable = false)
    private String ScanSite_;
    // Allows 30 characters, wider than the 10 used by the other user columns.
    @Column(name = "备货人员", length = 30, nullable = false)
    private String ScanUser_;
    @Column(name = "备货日期", nullable = false, columnDefinition = "datetime")
    private Datetime ScanDate_;
    // Required, as is Wight_. The net weight, gross weight and dimension columns below may be
    // null.
    @Column(name = "总件数", precision = 18, scale = 6, nullable = false)
    private Double TNum_;
    @Column(name = "重量", precision = 18, scale = 6, nullable = false)
    private Double Wight_;
    @Column(name = "稱重人員", length = 10)
    private String WightUser_;
    // Final_ and IsList_ are required one-character columns mapped to Boolean, so both need a
    // value before saving.
    @Column(name = "确认否", length = 1, nullable = false)
    private Boolean Final_;
    @Column(name = "是否有清单", length = 1, nullable = false)
    private Boolean IsList_;
    @Column(name = "备注", length = 50)
    private String Remark_;
    @Column(name = "业务自带项", length = 50)
    private String Remark1_;
    // These four audit columns are required. The hooks below fill them, so callers do not have to.
    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;
    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;
    // Neither hook touches this field, so it must be set before the first insert.
    @Column(name = "更新ID", length = 38, nullable = false)
    private String UpdateKey_;
    @Column(name = "净重", precision = 18, scale = 6)
    private Double NetWeight_;
    @Column(name = "毛重", precision = 18, scale = 6)
    private Double GrossWeight_;
    @Column(name = "长", precision = 18, scale = 6)
    private Double Length_;
    @Column(name = "宽", precision = 18, scale = 6)
    private Double Width_;
    @Column(name = "高", precision = 18, scale = 6)
    private Double Height_;


    // Runs after the base insert handling. It overwrites any company, creator or updater the
    // caller set, so a new row starts with the same session user as both creator and updater.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorpNo_(handle.getCorpNo());
        // Each stamp takes its own new Datetime. AppDate_ and UpdateDate_ can therefore differ by
        // the moment that passes between the two calls.
        this.setAppDate_(new Datetime());
        this.setAppUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
    }
    // Refreshes only the updater and update time. AppUser_ and AppDate_ keep the values stamped on
    // insert. CorpNo_ is not stamped again here, so a company changed by the caller is saved as
    // set.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdateDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
    }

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

    public String getSBNo_() {
        return SBNo_;
    }

    public void setSBNo_(String sBNo_) {
        SBNo_ = sBNo_;
    }

    public String getBoxNo_() {
        return BoxNo_;
    }

    public void setBoxNo_(String boxNo_) {
        BoxNo_ = boxNo_;
    }

    public String getScanSite_() {
        return ScanSite_;
    }

    public void setScanSite_(String scanSite_) {
        ScanSite_ = scanSite_;
    }

    public String getScanUser_() {
        return ScanUser_;
    }

    public void setScanUser_(String scanUser_) {
        ScanUser_ = scanUser_;
    }

    public Datetime getScanDate_() {
        return ScanDate_;
    }

    public void setScanDate_(Datetime scanDate_) {
        ScanDate_ = scanDate_;
    }

    public Double getTNum_() {
        return TNum_;
    }

    public void setTNum_(Double tNum_) {
        TNum_ = tNum_;
    }

    public Double getWight_() {
        return Wight_;
    }

    public void setWight_(Double wight_) {
        Wight_ = wight_;
    }

    public String getWightUser_() {
        return WightUser_;
    }

    public void setWightUser_(String wightUser_) {
        WightUser_ = wightUser_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    public Boolean getList_() {
        return IsList_;
    }

    public void setIsList_(Boolean list_) {
        IsList_ = list_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public String getRemark1_() {
        return Remark1_;
    }

    public void setRemark1_(String remark1_) {
        Remark1_ = remark1_;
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

    public String getUpdateKey_() {
        return UpdateKey_;
    }

    public void setUpdateKey_(String updateKey_) {
        UpdateKey_ = updateKey_;
    }

    public Double getNetWeight_() {
        return NetWeight_;
    }

    public void setNetWeight_(Double netWeight_) {
        NetWeight_ = netWeight_;
    }

    public Double getGrossWeight_() {
        return GrossWeight_;
    }

    public void setGrossWeight_(Double grossWeight_) {
        GrossWeight_ = grossWeight_;
    }

    public Double getLength_() {
        return Length_;
    }

    public void setLength_(Double length_) {
        Length_ = length_;
    }

    public Double getWidth_() {
        return Width_;
    }

    public void setWidth_(Double width_) {
        Width_ = width_;
    }

    public Double getHeight_() {
        return Height_;
    }

    public void setHeight_(Double height_) {
        Height_ = height_;
    }
}
