/*
 * Registers a member card under a brand company, with the holder's contact details, who issued it
 * and when, its points balances, its status, and creation and update data. Each field is private
 * and reached only through a plain getter and setter, so values are stored as given. The points
 * totals are not recomputed from one another, and the update fields are not stamped automatically.
 * The unique index BrandCorpNo_ pairs the brand company with the card number, so a card number can
 * exist only once per brand. CorpNo_, the company that opened the card, is a separate nullable
 * field outside that key.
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
 * 会员卡号登记
 * 
 */
@Component
@Entity
@Table(name = "vipcardno", indexes = { //
        @Index(name = "PRIMARY", columnList = "UID_", unique = true) //
        , @Index(name = "BrandCorpNo_", columnList = "BrandCorpNo_,CardNo_"
                , unique = true) //
})
@SqlServer(type = SqlServerType.Mysql)
@Description("会员卡号码登记")
public class Vipcardno extends CustomEntity {

    // UID_ 主键
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;

    // BrandCorpNo_ 品牌企业编号
    @Column(name = "品牌企业编号", length = 10, nullable = false)
    private String BrandCorpNo_;

    // CardNo_ 会员卡号
    @Column(name = "会员卡号", length = 20, nullable = false)
    private String CardNo_;

    // CorpNo_ 开卡企业
    @Column(name = "开卡企业", length = 10)
    private String CorpNo_;

    // VipName_ 会员姓名
    @Column(name = "会员姓名", length = 30)
    private String VipName_;

    // VipPhone_ 会员电话
    @Column(name = "会员电话", length = 20)
    private String VipPhone_;

    // VipAddress_ 会员地址
    @Column(name = "会员地址", length = 100)
    private String VipAddress_;

    // VipMail_ 会员邮箱
    @Column(name = "会员邮箱", length = 100)
    private String VipMail_;

    // CusCode_ 顾客代码
    @Column(name = "顾客代码", length = 10)
    private String CusCode_;

    // SendDate_ 发放时间
    @Column(name = "发放时间", columnDefinition = "datetime")
    private Datetime SendDate_;

    // SendUser_ 发放人员
    @Column(name = "发放人员", length = 10)
    private String SendUser_;

    // BrandValues_ 品牌积分值
    @Column(name = "品牌积分值", length = 11, nullable = false)
    private Integer BrandValues_;

    // Values_ 总积分值
    @Column(name = "总积分值", length = 11, nullable = false)
    private Integer Values_;

    // UseBrandValues_ 已用分值
    @Column(name = "已用分值", length = 11, nullable = false)
    private Integer UseBrandValues_;

    // EnableDate_ 开通日期
    @Column(name = "开通日期", columnDefinition = "datetime")
    private Datetime EnableDate_;

    // Status_ 单据类型
    @Column(name = "单据类型", length = 11)
    private Integer Status_;

    // UpdateUser_ 更新人员
    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;

    // UpdateDate_ 更新日期
    @Column(name = "更新日期", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;

    // AppUser_ 建档人员
    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    // AppDate_ 建档日期
    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    // UpdateKey_ 更新标识
    @Column(name = "更新标识", length = 38, nullable = false)
    private String UpdateKey_;

    // Returns null on a new instance until an identifier is assigned. The PRIMARY index covers
    // this field.
    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    // BrandCorpNo_ and CardNo_ together form the unique key, so changing either on a stored row
    // changes which registration it can collide with.
    public String getBrandCorpNo_() {
        return BrandCorpNo_;
    }

    public void setBrandCorpNo_(String brandCorpNo_) {
        BrandCorpNo_ = brandCorpNo_;
    }

    public String getCardNo_() {
        return CardNo_;
    }

    public void setCardNo_(String cardNo_) {
        CardNo_ = cardNo_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    // VipName_, VipPhone_, VipAddress_ and VipMail_ are all nullable, so a card can be registered
    // with none of them.
    public String getVipName_() {
        return VipName_;
    }

    public void setVipName_(String vipName_) {
        VipName_ = vipName_;
    }

    public String getVipPhone_() {
        return VipPhone_;
    }

    public void setVipPhone_(String vipPhone_) {
        VipPhone_ = vipPhone_;
    }

    public String getVipAddress_() {
        return VipAddress_;
    }

    public void setVipAddress_(String vipAddress_) {
        VipAddress_ = vipAddress_;
    }

    public String getVipMail_() {
        return VipMail_;
    }

    public void setVipMail_(String vipMail_) {
        VipMail_ = vipMail_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String cusCode_) {
        CusCode_ = cusCode_;
    }

    // SendDate_ and SendUser_ are both nullable and set independently. Nothing here requires one
    // when the other is present.
    public Datetime getSendDate_() {
        return SendDate_;
    }

    public void setSendDate_(Datetime sendDate_) {
        SendDate_ = sendDate_;
    }

    public String getSendUser_() {
        return SendUser_;
    }

    public void setSendUser_(String sendUser_) {
        SendUser_ = sendUser_;
    }

    // BrandValues_, Values_ and UseBrandValues_ are non-null columns with no declared default, so
    // a new instance holds null in each until set.
    public Integer getBrandValues_() {
        return BrandValues_;
    }

    public void setBrandValues_(Integer brandValues_) {
        BrandValues_ = brandValues_;
    }

    public Integer getValues_() {
        return Values_;
    }

    public void setValues_(Integer values_) {
        Values_ = values_;
    }

    public Integer getUseBrandValues_() {
        return UseBrandValues_;
    }

    // The class does not compare used points with BrandValues_, so a value larger than the brand
    // points is accepted.
    public void setUseBrandValues_(Integer useBrandValues_) {
        UseBrandValues_ = useBrandValues_;
    }

    public Datetime getEnableDate_() {
        return EnableDate_;
    }

    public void setEnableDate_(Datetime enableDate_) {
        EnableDate_ = enableDate_;
    }

    // Status_ is a nullable Integer with no range check, so the getter may return null.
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

    // Other setters do not refresh this value; it changes only through this call.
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

    // UpdateKey_ is a non-null string of up to 38 characters that the class neither generates nor
    // checks.
    public String getUpdateKey_() {
        return UpdateKey_;
    }

    public void setUpdateKey_(String updateKey_) {
        UpdateKey_ = updateKey_;
    }

}
