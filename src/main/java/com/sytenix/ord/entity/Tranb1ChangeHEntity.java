/*
 * Maps the header of a sales-order change document (described as 销售单变更单据-单头) to a MySQL entity
 * keyed by company plus change-document number. Tranb1ChangeBEntity rows use the same corp_no_ and
 * tb_no_ column pair, adding a line number. onInsertPost stamps company, creator and updater from
 * the handle. onUpdatePost refreshes only the updater fields and, unlike TranFOHEntity, leaves
 * corp_no_ as stored. version_ is the JPA optimistic-lock counter.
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

import site.diteng.common.admin.entity.TBStatusEnum;

/**
 * 销售单变更单单头
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "tb_no_"}, corpNo = true)
@Table(name = Tranb1ChangeHEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "UK_tbNo", columnList = "corp_no_,tb_no_", unique = true),
        @Index(name = "IX_tbDate_tb", columnList = "corp_no_,tb_date_,tb_"),
        @Index(name = "IX_cusCode_", columnList = "corp_no_,cus_code_"),
})
@SqlServer(type=SqlServerType.Mysql)
@Description("销售单变更单据-单头")
public class Tranb1ChangeHEntity extends CustomEntity {
    // The @Table annotation reads this constant, so the table name is changed here only.
    public static final String TABLE = "t_tranb1_change_h";
    // Surrogate key from @GeneratedValue. The unique index UK_tbNo enforces the @EntityKey pair
    // corp_no_ + tb_no_, so a change-document number is unique within a company.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;
    // Document-type code of up to four characters. It is the last column of IX_tbDate_tb, after
    // company and date, so that index helps date-range queries that also filter on type.
    @Column(name = "单别", length = 4, nullable = false)
    private String tb_;
    @Column(name = "变更单据号", length = 20, nullable = false)
    private String tb_no_;
    @Column(name = "变更单据日期", nullable = false, columnDefinition = "datetime")
    private Datetime tb_date_;
    // Indexed with corp_no_ in IX_cusCode_ for listing one customer's change documents.
    @Column(name = "客户代码", length = 10, nullable = false)
    private String cus_code_;
    // Holds a TBStatusEnum rather than the raw Integer status used by TranFOHEntity, so callers
    // compare enum constants, not numbers.
    @Column(name = "单据状态", length = 11, nullable = false)
    private TBStatusEnum status_;
    @Column(name = "确认否", length = 1, nullable = false)
    private Boolean final_;
    // Not declared nullable = false, unlike the audit columns, so a header may have no remark.
    @Column(name = "备注", length = 200)
    private String remark_;
    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;
    @Column(name="建档人员", length = 10, nullable = false)
    private String create_user_;
    @Column(name="建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;
    // @Version marks the optimistic-lock counter; under JPA rules an update with a stale value
    // fails rather than overwriting a newer change.
    @Version
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getTb_() {
        return tb_;
    }

    public void setTb_(String tb_) {
        this.tb_ = tb_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public String getCus_code_() {
        return cus_code_;
    }

    public void setCus_code_(String cus_code_) {
        this.cus_code_ = cus_code_;
    }

    public TBStatusEnum getStatus_() {
        return status_;
    }

    public void setStatus_(TBStatusEnum status_) {
        this.status_ = status_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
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

    // Runs the base hook first, then writes the company and the same user code into both creator
    // and updater. The two times come from separate new Datetime() calls and can differ slightly.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_user_(handle.getUserCode());
        this.setCreate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

    // Touches only update_user_ and update_time_, so the company and creation fields stay as first
    // saved.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }
}
