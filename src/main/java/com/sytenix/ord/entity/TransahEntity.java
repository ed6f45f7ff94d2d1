/*
 * Maps the MySQL table transah, the header of a sales order, identified by the downstream company
 * CorpNo_ and the order number TBNo_, the same pair that keys lines in transab. It records the
 * order and delivery dates, the upstream company SupCorpNo_, a total amount, status, confirmation,
 * print count, a QR code, and who created and last updated it. The class only holds values, so
 * callers must keep TOriAmount_ in step with the lines and move Status_.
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

@Entity
@Component
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Description("销售单-单头")
@Table(name = "transah", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "IX_CorpNo_", columnList = "CorpNo_,TBDate_"),
        @Index(name = "IX_TBNo_", columnList = "CorpNo_,TBNo_"), })
@SqlServer(type = SqlServerType.Mysql)
public class TransahEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键", nullable = false, length = 19)
    private Long UID_;

    @Column(name = "下游公司别", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "单号", length = 20, nullable = false)
    private String TBNo_;

    // TBDate_ and DeliveryDate_ are both non-null datetime columns, so both must be set before a
    // header is saved.
    @Column(name = "单据日期", nullable = false, columnDefinition = "datetime")
    private Datetime TBDate_;

    @Column(name = "交付日期", nullable = false, columnDefinition = "datetime")
    private Datetime DeliveryDate_;

    @Column(name = "上游公司别", length = 10, nullable = false)
    private String SupCorpNo_;

    @Column(name = "管理编号", length = 50)
    private String ManageNo_;

    // TOriAmount_ is a stored header amount at scale 4 that defaults to 0.0000, and nothing here
    // sums it from the lines.
    @Column(name = "金额", nullable = false, precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double TOriAmount_;

    @Column(name = "备注", length = 100)
    private String Remark_;

    // Status_ is a non-null integer, and this class defines no codes for it.
    @Column(name = "单据状态", nullable = false, length = 11)
    private Integer Status_;

    @Column(name = "确认否", nullable = false, length = 1)
    private Boolean Final_;

    // PrintTimes_ may be null but defaults to 0 through @Describe. Only the setter changes it, so
    // callers decide when it is incremented.
    @Column(name = "打印次数", length = 11)
    @Describe(def = "0")
    private Integer PrintTimes_;
    
    @Column(name = "二维码", length = 30)
    private String QRCode_;

    // The update pair and the creation pair are all non-null, so a new header needs UpdateUser_
    // and UpdateDate_ as well as AppUser_ and AppDate_.
    @Column(name = "更新人员", nullable = false, length = 10)
    private String UpdateUser_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "建档人员", nullable = false, length = 10)
    private String AppUser_;

    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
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

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        TBNo_ = tBNo_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime tBDate_) {
        TBDate_ = tBDate_;
    }

    public String getSupCorpNo_() {
        return SupCorpNo_;
    }

    public void setSupCorpNo_(String supCorpNo_) {
        SupCorpNo_ = supCorpNo_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String manageNo_) {
        ManageNo_ = manageNo_;
    }

    public Double getTOriAmount_() {
        return TOriAmount_;
    }

    public void setTOriAmount_(Double tOriAmount_) {
        TOriAmount_ = tOriAmount_;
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

    public Integer getPrintTimes_() {
        return PrintTimes_;
    }

    public void setPrintTimes_(Integer printTimes_) {
        PrintTimes_ = printTimes_;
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

    public String getQRCode_() {
        return QRCode_;
    }

    public void setQRCode_(String qRCode_) {
        QRCode_ = qRCode_;
    }

    public Datetime getDeliveryDate_() {
        return DeliveryDate_;
    }

    public void setDeliveryDate_(Datetime deliveryDate_) {
        DeliveryDate_ = deliveryDate_;
    }

}
