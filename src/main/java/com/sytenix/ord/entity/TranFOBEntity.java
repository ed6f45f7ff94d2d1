/*
 * Maps one line row of the tranfob MySQL table. Each row belongs to a document identified by
 * company and document number and is ordered within it by the sequence it_. A line holds a part
 * code with its name, specification, unit and store code, three quantity figures and a stock
 * figure. The only behaviour lies in the two write hooks, and each only replaces corp_no_ with the
 * handle's company. Every other field, including the not-null numeric ones and the remark, is
 * stored exactly as set.
 */
package com.sytenix.ord.entity;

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
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Entity
@Table(name = "tranfob", indexes = { //
        @Index(name = "PRIMARY", columnList = "UID_", unique = true), //
        @Index(name = "corp_tbno_it", columnList = "corp_no_,tb_no_,it_", unique = true), //
        @Index(name = "corp_tbno_part", columnList = "corp_no_,tb_no_,part_code_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("预测订单-单身")
public class TranFOBEntity extends CustomEntity {
    // Same string as the @Table name, so a change to either must be made in both.
    public static final String TABLE = "tranfob";

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "订单单号", length = 20, nullable = false)
    private String tb_no_;

    // Sequence of the line inside its document, unique only in combination with corp_no_ and
    // tb_no_.
    @Column(name = "单序", length = 11, nullable = false)
    private Integer it_;

    @Column(name = "料号", length = 18, nullable = false)
    private String part_code_;

    @Column(name = "品名", length = 100, nullable = false)
    private String desc_;

    @Column(name = "规格", length = 250, nullable = false)
    private String spec_;

    @Column(name = "单位", length = 4, nullable = false)
    private String unit_;

    @Column(name = "仓别", length = 10, nullable = false)
    private String cw_code_;

    @Column(name = "预测数量", precision = 18, scale = 4, nullable = false)
    private Double num_;

    @Column(name = "下月预测数量", precision = 18, scale = 4, nullable = false)
    private Double next_num_;

    @Column(name = "下下月预测数量", precision = 18, scale = 4, nullable = false)
    private Double nnext_num_;

    @Column(name = "仓存量", precision = 18, scale = 4, nullable = false)
    private Double cur_stock_;

    @Column(name = "确认否", length = 1, nullable = false)
    private Boolean final_;

    // Declared not-null, and its setter stores input unchanged with no length cut, so a caller has
    // to supply a non-null value of at most 100 characters.
    @Column(name = "备注", length = 100, nullable = false)
    private String remark_;

    // Marked with JPA @Version as the optimistic-lock counter.
    @Column(name = "版本号", length = 11, nullable = false)
    @Version
    private Integer version_;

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

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getDesc_() {
        return desc_;
    }

    public void setDesc_(String desc_) {
        this.desc_ = desc_;
    }

    public String getSpec_() {
        return spec_;
    }

    public void setSpec_(String spec_) {
        this.spec_ = spec_;
    }

    public String getUnit_() {
        return unit_;
    }

    public void setUnit_(String unit_) {
        this.unit_ = unit_;
    }

    public String getCw_code_() {
        return cw_code_;
    }

    public void setCw_code_(String cw_code_) {
        this.cw_code_ = cw_code_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public Double getNext_num_() {
        return next_num_;
    }

    public void setNext_num_(Double next_num_) {
        this.next_num_ = next_num_;
    }

    public Double getNnext_num_() {
        return nnext_num_;
    }

    public void setNnext_num_(Double nnext_num_) {
        this.nnext_num_ = nnext_num_;
    }

    public Double getCur_stock_() {
        return cur_stock_;
    }

    public void setCur_stock_(Double cur_stock_) {
        this.cur_stock_ = cur_stock_;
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

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

    // After the parent hook, replaces any caller-set company with the handle's. No audit fields or
    // numeric defaults are filled here, so num_, next_num_, nnext_num_ and cur_stock_ need values
    // before a write.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCorp_no_(handle.getCorpNo());
    }

    // Restamps the company on every update, so a line saved through a handle of a different
    // company takes that company's number.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        setCorp_no_(handle.getCorpNo());
    }
}
