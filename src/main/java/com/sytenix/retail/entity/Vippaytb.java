/*
 * Stores one member consumption entry of a company: the consumption document number and kind, the
 * date, the amount, a category, a remark, and creation and update-key data. Fields are private and
 * reached only through plain getters and setters that assign or return values without checks.
 * Besides the primary key, the non-unique IX_VipPayTB_0 index covers company and date, so queries
 * filtering by a company and a date range can use it.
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
 * 会员藤币消费明细表
 * 
 */

@Component
@Entity
@Table(name = "vippaytb", indexes = { // 
        @Index(name = "PRIMARY", columnList = "UID_", unique = true) //
        , @Index(name = "IX_VipPayTB_0", columnList = "CorpNo_,Date_") //
})
@SqlServer(type = SqlServerType.Mysql)
@Description("会员藤币消费明细表")
public class Vippaytb extends CustomEntity {

    // UID_ 主键
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;
    
    // CorpNo_ 企业编号
    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;
    
    // TBNo_ 消费单号
    @Column(name = "消费单号", length = 20)
    private String TBNo_;
    
    // TB_ XF单别
    @Column(name = "XF单别", length = 4)
    private String TB_;
    
    // Date_ 消费日期
    @Column(name = "消费日期", columnDefinition = "datetime", nullable = false)
    private Datetime Date_;
    
    // Amount_ 消费金额
    @Column(name = "消费金额", precision = 18, scale = 4, nullable = false)
    private Double Amount_;
    
    // Type_ 类别
    @Column(name = "类别", length = 11, nullable = false) 
    private Integer Type_;
    
    // Remark_ 备注
    @Column(name = "备注", length = 50)
    private String Remark_;
    
    // AppUser_ 建档人员
    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;
    
    // AppDate_ 建档时间
    @Column(name = "建档时间", columnDefinition = "datetime", nullable = false)
    private Datetime AppDate_;
    
    // UpdateKey_ 更新ID
    @Column(name = "更新ID", length = 38, nullable = false)
    private String UpdateKey_;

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

    // TBNo_ and TB_ are nullable, so an entry can exist without a document number or document
    // kind.
    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        TBNo_ = tBNo_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String tB_) {
        TB_ = tB_;
    }

    public Datetime getDate_() {
        return Date_;
    }

    public void setDate_(Datetime date_) {
        Date_ = date_;
    }

    // Unlike the amounts in the monthly balance entity, Amount_ has no @Describe default. It stays
    // null until set, even though its column is declared non-null.
    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double amount_) {
        Amount_ = amount_;
    }

    public Integer getType_() {
        return Type_;
    }

    // Type_ is an unrestricted Integer, and the class defines no allowed values.
    public void setType_(Integer type_) {
        Type_ = type_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    // Returns the creation time as stored. This is separate from Date_, the consumption date used
    // by the index.
    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

    public String getUpdateKey_() {
        return UpdateKey_;
    }

    // Stores the string as given; no key is generated here.
    public void setUpdateKey_(String updateKey_) {
        UpdateKey_ = updateKey_;
    }
}
