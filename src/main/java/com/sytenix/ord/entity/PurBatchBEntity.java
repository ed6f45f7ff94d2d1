/*
 * Maps one line of a purchase batch to the MySQL table t_pur_batch_b; its description pairs it as
 * the body of the header kept by PurBatchHEntity. A line is identified by company, purchase order
 * number, batch number and order line sequence. The insert hook stamps the company from the
 * session handle, so callers need not set corp_no_.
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

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "lot_no_", "it_" }, corpNo = true)
@Table(name = PurBatchBEntity.Table, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_tb_lot_it", columnList = "corp_no_,tb_no_,lot_no_,it_", unique = true),
        @Index(name = "ix_corp_part_code", columnList = "corp_no_,part_code_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("采购批次单单身")
public class PurBatchBEntity extends CustomEntity {
    // The @Table annotation above references this constant, and it is public so other code can use
    // the same table name.
    public static final String Table = "t_pur_batch_b";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "采购单号", length = 20, nullable = false)
    private String tb_no_;

    // Batch number. Together with corp_no_ and tb_no_ it forms the full key of PurBatchHEntity, so
    // those three values locate the matching header row.
    @Column(name = "批次", length = 11, nullable = false)
    private Integer lot_no_;

    @Column(name = "采购单序", length = 11, nullable = false)
    private Integer it_;

    @Column(name = "料号", length = 18, nullable = false)
    private String part_code_;

    // Quantity column with 18 digits, 4 of them decimal places. It is non-null and has no default.
    @Column(name = "数量", precision = 18, scale = 4, nullable = false)
    private Double num_;

    @Column(name = "备注", length = 100)
    private String remark_;

    public PurBatchBEntity() {
        super();
    }

    // Runs the base insert hook first and then overwrites corp_no_ with the handle's company. Any
    // company a caller set is replaced, so inserted lines belong to the company of the current
    // handle.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCorp_no_(handle.getCorpNo());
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

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

}
