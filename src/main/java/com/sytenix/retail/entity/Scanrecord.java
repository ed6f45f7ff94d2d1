/*
 * Records one scan of a serial number: who scanned it, when, under which company and with which
 * kind of scanner. Fields are private and reached only through plain getters and setters that
 * assign or return values without checks. Only the primary-key index is declared.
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
 * 
 * 标识码扫描记录表
 * 
 */

@Component
@Entity
@Table(name = "scanrecord", indexes = { // 
        @Index(name = "PRIMARY", columnList = "UID_", unique = true) //
})
@SqlServer(type = SqlServerType.Mysql)
@Description("标识码扫描记录表")
public class Scanrecord extends CustomEntity {
    //UID_ 主键UID
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 11, nullable = false)
    private Integer UID_;
    
//    CorpNo_ 公司别
    @Column(name="公司别", length = 10)
    private String CorpNo_;
    
//    SerialNumber_ 序列号
    @Column(name="序列号", length = 18, nullable = false)
    private String SerialNumber_;
    
//    Type_ 扫描类别（0、供应商扫描1、商家扫描,2顾客扫描）
    @Column(name="扫描类别（0、供应商扫描1、商家扫描,2顾客扫描）", length = 11, nullable = false)
    private Integer Type_;
    
//    AppUser_ 建档人员
    @Column(name="建档人员", length = 10)
    private String AppUser_;
    
//    AppDate_ 建档时间
    @Column(name="建档时间", columnDefinition = "datetime", nullable = false)
    private Datetime AppDate_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    // CorpNo_ and AppUser_ are nullable columns, so this getter and getAppUser_ may return null.
    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getSerialNumber_() {
        return SerialNumber_;
    }

    public void setSerialNumber_(String serialNumber_) {
        SerialNumber_ = serialNumber_;
    }

    // Type_ is an Integer with no range check here, so values outside the documented 0, 1 and 2
    // pass through the setter unchanged.
    public Integer getType_() {
        return Type_;
    }

    public void setType_(Integer type_) {
        Type_ = type_;
    }

    // Returns the value exactly as set. The class does not stamp the scan time itself.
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
}
