/*
 * Maps one scanned serial number of a downstream company to the upstream shipment it came from,
 * and to the downstream receipt, retail sale and retail return documents that reference it. The
 * class only holds data: each private field has a @Column annotation and is read and written only
 * through its own getter and setter. None of these methods contains logic or validation, and they
 * share no state. The @Table indexes list the field names themselves, so renaming a field means
 * updating the matching columnList entry.
 */
package com.sytenix.retail.entity;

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
 * 零售扫描（家具）扫描记录表（有成下游）
 */
@Component
@Entity
@Table(name = "scanbeserialnumber", indexes = { //
        @Index(name = "PRIMARY", columnList = "UID_", unique = true), //
        @Index(name = "IX_CorpNo_", columnList = "CorpNo_,SerialNumber_"), //
        @Index(name = "IX_CorpNo_1", columnList = "CorpNo_,SupCorpNo_,BCNo_"), //
        @Index(name = "IX_CorpNo_2", columnList = "CorpNo_,BENo_") //
})
@SqlServer(type = SqlServerType.Mysql)
@Description("零售扫描（家具）扫描记录表（有成下游）")
public class Scanbeserialnumber extends CustomEntity {
    // UID_ 主键
    @Id
    @GeneratedValue
    @Column(name = "主键UID_", length = 19, nullable = false)
    private Long UID_;
    // CorpNo_ 公司别
    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;
    // SupCorpNo_ 上游公司别
    @Column(name = "上游公司别", length = 10, nullable = false)
    private String SupCorpNo_;
    // BCNo_ 上游出货单号
    @Column(name = "上游出货单号", length = 20, nullable = false)
    private String BCNo_;
    // The annotation sits above the comment, but Java attaches annotations to the next
    // declaration, so this @Column still applies to SupPart_.
    @Column(name = "上游料号", length = 18, nullable = false)
    // SupPart_ 上游料号
    private String SupPart_;
    // SerialNumber_ 商品序列号
    @Column(name = "商品序列号", length = 20, nullable = false)
    private String SerialNumber_;
    // PartCode_ 下游料号
    @Column(name = "下游料号", length = 18, nullable = false)
    private String PartCode_;
    // Desc_ 下游料号品名
    @Column(name = "下游料号品名", length = 100, nullable = false)
    private String Desc_;
    // Spec_ 下游料号规格
    @Column(name = "下游料号规格", length = 250)
    private String Spec_;
    // Unit_ 单位
    @Column(name = "单位", length = 4, nullable = false)
    private String Unit_;
    // ABNo_ 下游進货单号
    @Column(name = "下游进货单号", length = 20, nullable = false)
    private String ABNo_;
    // BENo_ 下游零售单号
    @Column(name = "下游零售单号", length = 20)
    private String BENo_;
    // AINo_ 下游零售退货单号
    @Column(name = "下游零售退货单号", length = 20)
    private String AINo_;
    // AppUser_ 建档人员
    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;
    // AppDate_ 建档日期
    @Column(name = "建档日期", columnDefinition = "datetime", nullable = false)
    private Datetime AppDate_;

    // Returns the key as a Long, unlike the Integer keys of the sibling entities. It is null on a
    // new instance until something assigns it.
    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long uID_) {
        UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    // CorpNo_ leads all three secondary indexes. With SerialNumber_ it forms IX_CorpNo_, which is
    // not unique, so that index does not stop one serial number from being stored twice for a
    // company.
    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getSupCorpNo_() {
        return SupCorpNo_;
    }

    public void setSupCorpNo_(String supCorpNo_) {
        SupCorpNo_ = supCorpNo_;
    }

    public String getBCNo_() {
        return BCNo_;
    }

    // CorpNo_, SupCorpNo_ and this value make up IX_CorpNo_1, in that column order. The setter
    // stores the value without any check.
    public void setBCNo_(String bCNo_) {
        BCNo_ = bCNo_;
    }

    public String getSupPart_() {
        return SupPart_;
    }

    public void setSupPart_(String supPart_) {
        SupPart_ = supPart_;
    }

    public String getSerialNumber_() {
        return SerialNumber_;
    }

    public void setSerialNumber_(String serialNumber_) {
        SerialNumber_ = serialNumber_;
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

    // Spec_, BENo_ and AINo_ are the only nullable columns here, so callers of this getter must
    // handle null.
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

    public String getABNo_() {
        return ABNo_;
    }

    public void setABNo_(String aBNo_) {
        ABNo_ = aBNo_;
    }

    public String getBENo_() {
        return BENo_;
    }

    // Accepts null because the column is nullable. Paired with CorpNo_, this value is indexed by
    // IX_CorpNo_2.
    public void setBENo_(String bENo_) {
        BENo_ = bENo_;
    }

    public String getAINo_() {
        return AINo_;
    }

    // Nothing ties this value to BENo_, so a return number can be set whether or not a retail sale
    // number is present.
    public void setAINo_(String aINo_) {
        AINo_ = aINo_;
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

    // The class does not fill the creation date itself. The caller sets it, and the column is
    // declared non-null.
    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }
}
