/*
 * Maps one row of the MySQL table t_materials: a part code requested under a forecast number, with
 * its requested quantity, a purchase-conversion status, a confirmation flag, audit columns and a
 * version counter. The fields are reached only through plain getters and setters. The two
 * lifecycle hooks at the end read the company and user from the same IHandle and stamp them onto
 * the row, so the company and audit values a caller sets are replaced before insert or update.
 * Within each company the forecast number and part code are unique together, as both the entity
 * key and a unique index declare.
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

/**
 * The three key fields match the unique index uk_corp_tbno_code, so the same part code may appear
 * only once per forecast number within one company.
 */
@Component
@EntityKey(fields = { "corp_no_", "tb_no_", "part_code_" }, corpNo = true)
@Entity
@Table(name = "t_materials", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_tbno_code", columnList = "corp_no_,tb_no_,part_code_", unique = true), })
@SqlServer(type = SqlServerType.Mysql)
@Description("物料分析表")
public class TmaterialsEntity extends CustomEntity {
    // Repeats the name given in @Table, so renaming the table means changing both places.
    public static final String TABLE = "t_materials";

    // Generated by the database and covered by the unique PRIMARY index; it is separate from the
    // business key declared above.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "预测单号", length = 20, nullable = false)
    private String tb_no_;

    // The column default "0" applies when no status is set.
    @Column(name = "转采购否", length = 11, nullable = false)
    @Describe(def = "0")
    private PurStatusEnum pur_status_;

    @Column(name = "料号", length = 18, nullable = false)
    private String part_code_;

    @Column(name = "请购数量", precision = 18, scale = 4, nullable = false)
    private Double req_num_;

    @Column(name = "确认否", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean final_;

    @Column(name = "更新人", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "创建人", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // Marks the column as the optimistic-lock counter, so an update that carries a stale version
    // conflicts instead of silently overwriting a newer row.
    @Column(name = "版本号", length = 11, nullable = false)
    @Version
    private Integer version_;

    // The constant names are the only status values a row can hold.
    public static enum PurStatusEnum {
        待转采购, 已转采购, 无需采购,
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

    public PurStatusEnum getPur_status_() {
        return pur_status_;
    }

    public void setPur_status_(PurStatusEnum pur_status_) {
        this.pur_status_ = pur_status_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public Double getReq_num_() {
        return req_num_;
    }

    public void setReq_num_(Double req_num_) {
        this.req_num_ = req_num_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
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

    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);

        this.setCorp_no_(handle.getCorpNo());
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
        this.setCreate_user_(handle.getUserCode());
        this.setCreate_time_(new Datetime());
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);

        this.setCorp_no_(handle.getCorpNo());
        this.setUpdate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
    }

}
