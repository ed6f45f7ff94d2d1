/*
 * Maps the MySQL table transerialnumber, which records barcodes scanned during outgoing shipment
 * re-inspection. Each row ties a scanned barcode to a sales order line by CorpNo_, TBNo_ and It_,
 * and optionally to a packing box by BoxNo_. The class only holds values with getters and setters,
 * and its indexes support lookup by barcode, by creation date and by order line within a company.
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
 * None of the secondary indexes is unique, so nothing declared here prevents a company from
 * recording the same SerialNumber_ twice.
 */
@Entity
@Component
@Description("出货复检-条码记录表")
@Table(name = "transerialnumber", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_CorpNo_", columnList = "CorpNo_,SerialNumber_"),
        @Index(name = "IX_AppDate_", columnList = "CorpNo_,AppDate_"),
        @Index(name = "IX_CorpNo_TBNo_", columnList = "CorpNo_,TBNo_,It_"), })
@SqlServer(type = SqlServerType.Mysql)
public class Transerialnumber extends CustomEntity {
    // UID_ is an Integer of length 11, unlike the Long keys of the other order tables. Its
    // generated ids therefore stay within the int range, at most 2,147,483,647.
    @Id
    @GeneratedValue
    @Column(name = "主键UID", nullable = false, length = 11)
    private Integer UID_;
    @Column(name = "公司别", nullable = false, length = 10)
    private String CorpNo_;
    @Column(name = "销售单号", nullable = false, length = 20)
    private String TBNo_;
    @Column(name = "销售单序", nullable = false, length = 11)
    private Integer It_;
    @Column(name = "扫描条码", nullable = false, length = 20)
    private String SerialNumber_;
    // BoxNo_ is the only nullable column, up to 6 characters long, so a barcode can be recorded
    // without a box number.
    @Column(name = "包装箱号", length = 6)
    private String BoxNo_;
    @Column(name = "建档人员", nullable = false, length = 10)
    private String AppUser_;
    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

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

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        TBNo_ = tBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public String getSerialNumber_() {
        return SerialNumber_;
    }

    public void setSerialNumber_(String serialNumber_) {
        SerialNumber_ = serialNumber_;
    }

    public String getBoxNo_() {
        return BoxNo_;
    }

    public void setBoxNo_(String boxNo_) {
        BoxNo_ = boxNo_;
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
