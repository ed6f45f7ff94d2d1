/*
 * Maps the MySQL table tranoclogs, an operation log for online orders per its description. Each
 * row records one action on an order identified by the upstream account CorpNo_, the downstream
 * account CusCorpNo_ and the order number TBNo_, together with a status code and its creator and
 * time. The class only holds values with plain getters and setters, and CustomEntity plus the
 * annotations supply the persistence.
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
 * The only index declared is the unique one on UID_, so no index here covers lookups by CorpNo_,
 * CusCorpNo_ or TBNo_.
 */
@Entity
@Component
@Description("网单操作日志表")
@Table(name = "tranoclogs", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true), })
@SqlServer(type = SqlServerType.Mysql)
public class Tranoclogs extends CustomEntity {
    @Id
    @GeneratedValue
    @Column(name = "主键UID", nullable = false, length = 19)
    private Long UID_;
    @Column(name = "上游帐套", nullable = false, length = 10)
    private String CorpNo_;
    @Column(name = "下游帐套", nullable = false, length = 10)
    private String CusCorpNo_;
    @Column(name = "网单单号", nullable = false, length = 20)
    private String TBNo_;
    // Log_ is non-null and capped at 255 characters by its column length.
    @Column(name = "日志内容", nullable = false, length = 255)
    private String Log_;
    // Status_ holds one of the codes 0 to 9 given in the column label: 0 upstream dispatch, 1
    // upstream return, 2 downstream timeout, 3 downstream accept, 4 downstream reject, 5
    // downstream withdrawal, 6 downstream shipment, 7 headquarters shipment, 8 supplier shipment,
    // 9 receipt completed. Nothing in this class checks that range.
    @Column(name = "0、上游派单 1、上游退单 2、下游超时 3、下游接单 4、下游拒单 5、下游撤单 6、下游发货 7、总部发货 8、供应商发货 9、完成收货", nullable = false, length = 11)
    private Integer Status_;
    @Column(name = "建档人员", nullable = false, length = 10)
    private String AppUser_;
    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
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

    public String getCusCorpNo_() {
        return CusCorpNo_;
    }

    public void setCusCorpNo_(String cusCorpNo_) {
        CusCorpNo_ = cusCorpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        TBNo_ = tBNo_;
    }

    public String getLog_() {
        return Log_;
    }

    public void setLog_(String log_) {
        Log_ = log_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer status_) {
        Status_ = status_;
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
