/*
 * Maps the MySQL table t_coupon_b to a CustomEntity with plain getters and setters. Each row is
 * one numbered entry (It_) under a coupon number (Code_) for a company. The Status_ label names 0
 * as unused and 1 as used. UseDate_, CusCode_ and VineCorp_ are nullable columns that only the
 * caller fills in, and Index_2 lets rows be found by company and customer code.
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

import org.springframework.stereotype.Component;

/**
 * Index_1 over CorpNo_, Code_ and It_ is not declared unique, so the schema does not stop two rows
 * from sharing the same coupon number and sequence.
 */
@Component
@Entity
@Table(name = "t_coupon_b", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index_1", columnList = "CorpNo_,Code_,It_"),
        @Index(name = "Index_2", columnList = "CorpNo_,CusCode_") })
@SqlServer(type = SqlServerType.Mysql)
public class T_coupon_b extends CustomEntity {

    // Integer key; length 11 fits the widest int text, -2147483648.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "优惠券编号", length = 20, nullable = false)
    private String Code_;

    @Column(name = "序", length = 11, nullable = false)
    private Integer It_;

    // The label names only the values 0 and 1, but the setter accepts any Integer without checking
    // it.
    @Column(name = "使用状态(0未使用1已使用)", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer Status_;

    // Nullable and with no default, unlike Status_.
    @Column(name = "使用时间", columnDefinition = "datetime")
    private Datetime UseDate_;

    @Column(name = "客户代码", length = 10)
    private String CusCode_;

    @Column(name = "下游公司别", length = 10)
    private String VineCorp_;

    @Column(name = "备注", length = 100)
    private String Remark_;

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

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public Datetime getUseDate_() {
        return UseDate_;
    }

    public void setUseDate_(Datetime useDate_) {
        UseDate_ = useDate_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String cusCode_) {
        CusCode_ = cusCode_;
    }

    public String getVineCorp_() {
        return VineCorp_;
    }

    public void setVineCorp_(String vineCorp_) {
        VineCorp_ = vineCorp_;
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
}
