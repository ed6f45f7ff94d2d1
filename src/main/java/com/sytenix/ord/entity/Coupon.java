/*
 * Maps one row of the MySQL table coupon, described as used for temporary discount scans on retail
 * orders, through JPA annotations on private fields, each with a plain getter and setter. The
 * table declares four indexes. Three are unique: one on UID_, one on the pair (CorpNo_, Code_) and
 * one on (CorpNo_, Barcode_), so a coupon number or barcode can occur only once per company. The
 * fourth, on (CorpNo_, Status_), is non-unique and serves lookups by company and status. The class
 * is also a Spring @Component, so the container can create an instance of it.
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

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@Table(name = "coupon", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_Code", columnList = "CorpNo_,Code_", unique = true),
        @Index(name = "CorpNo_Barcode", columnList = "CorpNo_,Barcode_", unique = true),
        @Index(name = "CorpNo_Status", columnList = "CorpNo_,Status_") }
)
@SqlServer(type = SqlServerType.Mysql)
@Description("优惠券表（零售单临时优惠扫描使用）")
public class Coupon extends CustomEntity {

    // Primary key. @GeneratedValue marks it for generation rather than caller assignment, so a new
    // instance holds null here unless it is set.
    @Column(name = "UID", length = 20, nullable = false)
    @GeneratedValue
    @Id
    private Long UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private Integer CorpNo_;

    @Column(name = "会员卡号", length = 20)
    private String CardNo_;

    @Column(name = "零售单号", length = 20)
    private String TBNo_;

    @Column(name = "优惠券号", length = 18, nullable = false)
    private String Code_;

    @Column(name = "优惠券条码", length = 18, nullable = false)
    private String Barcode_;

    @Column(name = "有效截止日期", nullable = false, columnDefinition = "datetime")
    private Datetime EndDate_;

    // Declared with precision 18 and scale 4, which allows up to 18 digits with 4 after the point,
    // although the Java field itself is a Double.
    @Column(name = "优惠金额", precision = 18, scale = 4, nullable = false)
    private Double Amount_;

    // The status defaults to 0 through @Describe(def = "0"). The Java field has no initializer, so
    // it is null on a new instance.
    @Column(name = "优惠券状态", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer Status_;

    @Column(name = "更新人员", length = 10)
    private String UpdateUser_;

    @Column(name = "更新时间", columnDefinition = "datetime")
    private Datetime UpdateDate_;

    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    // The accessors below store and return values exactly as given. They do not check for null,
    // even for the columns marked nullable = false.
    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public Integer getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(Integer corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getCardNo_() {
        return CardNo_;
    }

    public void setCardNo_(String cardNo_) {
        CardNo_ = cardNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public String getBarcode_() {
        return Barcode_;
    }

    public void setBarcode_(String barcode_) {
        Barcode_ = barcode_;
    }

    public Datetime getEndDate_() {
        return EndDate_;
    }

    public void setEndDate_(Datetime endDate_) {
        EndDate_ = endDate_;
    }

    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double amount_) {
        Amount_ = amount_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer status_) {
        Status_ = status_;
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
