/*
 * Maps one line of a logistics quote in MySQL table t_logistics_quote_b as a CustomEntity. Each
 * line pairs a province, city and county with a unit price, a remark and an effective flag. It is
 * keyed within the corp by document number and line sequence, sharing CorpNo_ and TBNo_ with the
 * key of LogisticsQuoteHEntity. The insert and update hooks stamp who created and who last changed
 * the row and when, so callers need not fill those columns.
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

@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Table(name = LogisticsQuoteBEntity.Table, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_tb_it", columnList = "CorpNo_,TBNo_,It_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("物流报价单单身")
public class LogisticsQuoteBEntity extends CustomEntity {
    // Shared by @Table and by any code that builds SQL against this table, so both always name the
    // same table.
    public static final String Table = "t_logistics_quote_b";

    // Left for the database to generate on insert, so it is not set by the hooks below.
    @Id
    @GeneratedValue
    @Column(name = "UID")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "单号")
    private String TBNo_;

    @Column(name = "序")
    private Integer It_;

    @Column(name = "省份")
    private String Area1_;

    @Column(name = "城市")
    private String Area2_;

    // Area3_ and Remark_ default to empty strings, so a line saved without a county or remark
    // stores "" rather than null; Area1_ and Area2_ start null.
    @Column(name = "区县")
    private String Area3_ = "";

    // The unit price for the region given by the three area columns.
    @Column(name = "单价")
    private Double OriUP_;

    @Column(name = "备注")
    private String Remark_ = "";

    @Column(name = "生效")
    private Boolean Final_;

    @Column(name = "建档人员")
    private String AppUser_;

    @Column(name = "建档日期")
    private Datetime AppDate_;

    @Column(name = "更新人员")
    private String UpdateUser_;

    @Column(name = "更新日期")
    private Datetime UpdateDate_;

    // On insert, the corp is taken from the session handle, replacing any value set before.
    // Creator and updater both get the current user and the current time, taken as two separate
    // Datetime values, so a new row starts with matching create and update marks.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCorpNo_(handle.getCorpNo());
        setAppUser_(handle.getUserCode());
        setAppDate_(new Datetime());
        setUpdateUser_(handle.getUserCode());
        setUpdateDate_(new Datetime());
    }

    // On update, only the updater and the update time are refreshed; the corp and the creator
    // columns keep their stored values.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        setUpdateUser_(handle.getUserCode());
        setUpdateDate_(new Datetime());
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    // Any corp set here is overwritten by the session's corp when the row is inserted.
    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getArea1_() {
        return Area1_;
    }

    public void setArea1_(String Area1_) {
        this.Area1_ = Area1_;
    }

    public String getArea2_() {
        return Area2_;
    }

    public void setArea2_(String Area2_) {
        this.Area2_ = Area2_;
    }

    public String getArea3_() {
        return Area3_;
    }

    public void setArea3_(String Area3_) {
        this.Area3_ = Area3_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double OriUP_) {
        this.OriUP_ = OriUP_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }
}
