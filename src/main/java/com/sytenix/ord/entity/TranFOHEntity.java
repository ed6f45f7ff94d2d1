/*
 * Maps one header row of the forecast order table (described as 预测订单-单头) to a Spring-managed MySQL
 * entity whose business key is the company code plus the order number. Plain getters and setters
 * carry the columns, and the two hook overrides stamp audit data from the session handle.
 * onInsertPost fills company, creator and updater with the current time. onUpdatePost refreshes
 * only company and updater, so the creation fields keep their first values. version_ is the JPA
 * optimistic-lock counter.
 */
package com.sytenix.ord.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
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
@EntityKey(fields = {"corp_no_", "tb_no_"}, corpNo = true)
@Entity
@Table(name = TranFOHEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_tbno", columnList = "corp_no_,tb_no_", unique = true),
        @Index(name = "ix_corp_date", columnList = "corp_no_,tb_date_")
})
@SqlServer(type = SqlServerType.Mysql)
@Description("预测订单-单头")
public class TranFOHEntity extends CustomEntity {
    // The @Table annotation reads this constant, so the physical table name is changed here only.
    public static final String TABLE = "tranfoh";
    // Surrogate key produced by @GeneratedValue; row identity for the framework is the corp_no_ +
    // tb_no_ pair in @EntityKey, which the unique index uk_corp_tbno also enforces. A second
    // header with the same order number in the same company is therefore rejected by the database.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;
    // Both hooks overwrite this from handle.getCorpNo(), so a value set by the caller is replaced
    // whenever either hook runs. The index column lists name fields such as corp_no_, not the
    // Chinese name values in these @Column annotations.
    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;
    @Column(name = "订单单号", length = 20, nullable = false)
    private String tb_no_;
    // Second column of ix_corp_date, which serves a company's orders filtered or sorted by
    // document date.
    @Column(name = "单据日期", nullable = false, columnDefinition = "datetime")
    private Datetime tb_date_;
    @Column(name = "自定义编号", length = 30, nullable = false)
    private String manage_no_;
    @Column(name = "存储仓别", length = 10, nullable = false)
    private String wh_code_;
    @Column(name = "单据状态", length = 11, nullable = false)
    private Integer status_;
    @Column(name = "确认否", length = 1, nullable = false)
    private Boolean final_;
    // Stored with four decimals (precision 18, scale 4) but held as a Double, so a value such as
    // 0.1 carries binary rounding until written. @Describe supplies the default "0.0000".
    @Column(name = "合计数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double sum_num_;
    // Integer status labelled 采购状态 with default "0" from @Describe; its other values are not
    // defined in this class.
    @Column(name = "采购状态", length = 11, nullable = false)
    @Describe(def="0")
    private Integer to_da_;
    @Column(name = "备注", length = 100, nullable = false)
    private String remark_;
    @Column(name = "更新人", length = 10, nullable = false)
    private String update_user_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;
    @Column(name = "创建人", length = 10, nullable = false)
    private String create_user_;
    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;
    // @Version marks the optimistic-lock counter. Under JPA rules, an update carrying a stale
    // version value fails instead of overwriting a newer row.
    @Column(name = "版本号", length = 11, nullable = false)
    @Version
    private Integer version_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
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

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public String getManage_no_() {
        return manage_no_;
    }

    public void setManage_no_(String manage_no_) {
        this.manage_no_ = manage_no_;
    }

    public String getWh_code_() {
        return wh_code_;
    }

    public void setWh_code_(String wh_code_) {
        this.wh_code_ = wh_code_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public Double getSum_num_() {
        return sum_num_;
    }

    public void setSum_num_(Double sum_num_) {
        this.sum_num_ = sum_num_;
    }

    public Integer getTo_da_() {
        return to_da_;
    }

    public void setTo_da_(Integer to_da_) {
        this.to_da_ = to_da_;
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

    // Runs the base hook first, then stamps company, updater and creator from the handle. The same
    // user code goes into create_user_ and update_user_. The two times come from separate new
    // Datetime() calls, so they can differ by a few milliseconds.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
        this.setCreate_user_(handle.getUserCode());
        this.setCreate_time_(new Datetime());
    }

    // Leaves create_user_ and create_time_ untouched. Writes the handle's company into corp_no_
    // again, then refreshes the updater and the update time.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }
}
