/*
 * Maps one detail line of a sales-order change document (described as 销售单变更单据-单身) to a MySQL
 * entity keyed by company, change-document number and line sequence. Each line points at the sales
 * order line it changes through src_no_ and src_it_. It keeps both the new quantity and price and
 * the original ones. The only hook, onInsertPost, copies the company code from the handle; there
 * are no audit or version columns.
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
@EntityKey(fields = {"corp_no_", "tb_no_", "it_"}, corpNo = true)
@Table(name = Tranb1ChangeBEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "UK_tbNo_it", columnList = "corp_no_,tb_no_,it_", unique = true),
        @Index(name = "IX_partCode", columnList = "corp_no_,part_code_"),
        @Index(name = "IX_srcNo_srcIt", columnList = "corp_no_,src_no_,src_it_"),
})
@SqlServer(type=SqlServerType.Mysql)
@Description("销售单变更单据-单身")
public class Tranb1ChangeBEntity extends CustomEntity {
    public static final String TABLE = "t_tranb1_change_b";
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;
    // Set from the handle only in onInsertPost; an update keeps the stored value.
    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;
    @Column(name = "变更单据号", length = 20, nullable = false)
    private String tb_no_;
    @Column(name = "变更单单序", length = 11, nullable = false)
    private Integer it_;
    @Column(name = "料号", length = 18, nullable = false)
    private String part_code_;
    // Together with src_it_, this identifies the sales order line being changed; the pair is
    // indexed with corp_no_ for lookups from the sales side.
    @Column(name = "销售单号", length = 20, nullable = false)
    private String src_no_;
    @Column(name = "销售单单序", length = 11, nullable = false)
    private Integer src_it_;
    @Column(name = "确认否", length = 1, nullable = false)
    private Boolean final_;
    // num_ and price_ hold the changed values, while src_num_ and src_price_ keep the originals.
    // For example, a line cut from 10 to 8 at an unchanged price 5.0000 stores num_ 8, src_num_
    // 10, and 5.0000 in both price fields. All four use four decimals but are held as Double.
    @Column(name = "数量", precision = 18, scale = 4, nullable = false)
    private Double num_;
    @Column(name = "单价", precision = 18, scale = 4, nullable = false)
    private Double price_;
    @Column(name = "原数量", precision = 18, scale = 4, nullable = false)
    private Double src_num_;
    @Column(name = "原单价", precision = 18, scale = 4, nullable = false)
    private Double src_price_;
    // Unlike every other column here, remark_ is not declared nullable = false, so it may be
    // stored as null.
    @Column(name = "备注", length = 200)
    private String remark_;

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

    public String getSrc_no_() {
        return src_no_;
    }

    public void setSrc_no_(String src_no_) {
        this.src_no_ = src_no_;
    }

    public Integer getSrc_it_() {
        return src_it_;
    }

    public void setSrc_it_(Integer src_it_) {
        this.src_it_ = src_it_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public Double getPrice_() {
        return price_;
    }

    public void setPrice_(Double price_) {
        this.price_ = price_;
    }

    public Double getSrc_num_() {
        return src_num_;
    }

    public void setSrc_num_(Double src_num_) {
        this.src_num_ = src_num_;
    }

    public Double getSrc_price_() {
        return src_price_;
    }

    public void setSrc_price_(Double src_price_) {
        this.src_price_ = src_price_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    // Only the company code is stamped; this row has no user or time columns to fill.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
    }
}
