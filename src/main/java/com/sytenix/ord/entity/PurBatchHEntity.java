/*
 * Maps the header of a purchase batch to the MySQL table t_pur_batch_h, keyed by company, purchase
 * order number and batch number. PurBatchBEntity lines reuse those three values and add a line
 * sequence. The insert and update hooks fill the company and the audit users and times from the
 * session handle, so callers set only business fields such as tb_date_, in_status_ and remark_. A
 * version column marked with JPA's @Version sits alongside the audit fields.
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
import jakarta.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "lot_no_" }, corpNo = true)
@Table(name = PurBatchHEntity.Table, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_tb_lot", columnList = "corp_no_,tb_no_,lot_no_", unique = true),
        @Index(name = "ix_corp_tb_date", columnList = "corp_no_,tb_date_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("采购批次单单头")
public class PurBatchHEntity extends CustomEntity {
    public static final String Table = "t_pur_batch_h";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "采购单号", length = 20, nullable = false)
    private String tb_no_;

    @Column(name = "批次", length = 11, nullable = false)
    private Integer lot_no_;

    // Document date. It is non-null and neither hook fills it, so the caller must supply it.
    @Column(name = "单据日期", nullable = false, columnDefinition = "datetime")
    private Datetime tb_date_;

    // Stock-in status flag. It is non-null and has no default declared here, so a new header needs
    // it set explicitly.
    @Column(name = "进货状态", length = 1, nullable = false)
    private Boolean in_status_;

    @Column(name = "备注", length = 100)
    private String remark_;

    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新日期", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "建档人员", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "建档日期", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // Marked with JPA's @Version, the standard marker for an optimistic-locking counter. Neither
    // hook in this class touches it.
    @Version
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    // Runs after the base insert hook, so these assignments override anything it set. Company,
    // creator and updater all come from the handle, and the two times are separately created new
    // Datetime() values. Filling the update pair on insert keeps the non-null update columns
    // populated for new rows.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCorp_no_(handle.getCorpNo());
        setCreate_user_(handle.getUserCode());
        setCreate_time_(new Datetime());
        // 更新人员及日期
        setUpdate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());
    }

    // Refreshes only the update user and time after the base update hook. Company, creator and
    // creation time keep their stored values.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        // 更新人员及日期
        setUpdate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public Integer getLot_no_() {
        return lot_no_;
    }

    public void setLot_no_(Integer lot_no_) {
        this.lot_no_ = lot_no_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public Boolean getIn_status_() {
        return in_status_;
    }

    public void setIn_status_(Boolean in_status_) {
        this.in_status_ = in_status_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

}
