/*
 * Maps the header of a logistics quote in MySQL table t_logistics_quote_h as a CustomEntity: the
 * document date, carrier, management number, remark, status and effective flag. It is keyed within
 * the corp by document number; the lines in LogisticsQuoteBEntity carry the same CorpNo_ and TBNo_
 * plus a sequence. The insert and update hooks stamp who created and who last changed the row and
 * when.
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

/**
 * The unique index uk_corp_tb lets a corp hold only one header per document number, so a duplicate
 * TBNo_ is refused by the database.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Table(name = LogisticsQuoteHEntity.Table, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_tb", columnList = "CorpNo_,TBNo_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("物流报价单单头")
public class LogisticsQuoteHEntity extends CustomEntity {
    // Shared by @Table and by any code that builds SQL against this table, so both name the same
    // table.
    public static final String Table = "t_logistics_quote_h";

    // Left for the database to generate on insert; the hooks below never set it.
    @Id
    @GeneratedValue
    @Column(name = "UID")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "单号")
    private String TBNo_;

    @Column(name = "单据日期")
    private Datetime TBDate_;

    // The carrier is held as plain text on the header; nothing in this class ties it to a row of
    // another table.
    @Column(name = "物流公司")
    private String Logistics_;

    // ManageNo_ and Remark_ default to "" and Status_ to 0, so a header saved without them stores
    // these values rather than null; TBDate_, Logistics_ and Final_ start null.
    @Column(name = "管理编号")
    private String ManageNo_ = "";

    @Column(name = "备注")
    private String Remark_ = "";

    @Column(name = "状态")
    private Integer Status_ = 0;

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

    // On insert, the corp is taken from the session handle, replacing any value set before, and
    // creator and updater both get the current user and two freshly taken current times.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCorpNo_(handle.getCorpNo());
        setAppUser_(handle.getUserCode());
        setAppDate_(new Datetime());
        setUpdateUser_(handle.getUserCode());
        setUpdateDate_(new Datetime());
    }

    // On update, only the updater and the update time change; the corp, the creator and the create
    // date keep their stored values.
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

    // Any corp set here is overwritten by the session's corp when the header is inserted.
    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getLogistics_() {
        return Logistics_;
    }

    public void setLogistics_(String Logistics_) {
        this.Logistics_ = Logistics_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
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
