/*
 * Maps the MySQL table scanbcb, the detail rows of shipment barcode scanning. Each row records one
 * part counted into one box of a packing document: part code, brand, description, spec, unit,
 * quantity and a confirmed flag. Rows are keyed by company and document number. The only behaviour
 * is an insert hook that stamps the company from the current session.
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

@Entity
@EntityKey( fields = {"CorpNo_","SBNo_"}, corpNo=true)
@Table(name = "scanbcb",indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,SBNo_,BoxNo_,PartCode_", unique = true),
        @Index(name = "IX_PartCode_", columnList = "CorpNo_,PartCode_")
})
@Component
@SqlServer(type= SqlServerType.Mysql)
@Description("出货条码扫描单身维护")
public class Scanbcb extends CustomEntity {
    // Holds the same name as the @Table annotation. Code that uses the constant and the mapping
    // stay in step only while both are edited together.
    public static final String TABLE = "scanbcb";
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;
    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "装箱单号", length = 20, nullable = false)
    private String SBNo_;
    @Column(name = "包装箱号", length = 6, nullable = false)
    private String BoxNo_;
    @Column(name = "料号", length = 18, nullable = false)
    private String PartCode_;
    // Sequence within the document. No index requires it to be unique.
    @Column(name = "序", length = 11, nullable = false)
    private Integer It_;
    @Column(name = "品牌", length = 10, nullable = false)
    private String Brand_;
    @Column(name = "品名", length = 100, nullable = false)
    private String Desc_;
    @Column(name = "规格", length = 250)
    private String Spec_;
    @Column(name = "单位", length = 4, nullable = false)
    private String Unit_;
    @Column(name = "数量", precision = 18, scale = 6, nullable = false)
    private Double Num_;
    @Column(name = "确认否", length = 1, nullable = false)
    private Boolean Final_;
    @Column(name = "备注", length = 50)
    private String Remark_;
    // Required, yet no hook here sets it, so callers must supply it before inserting.
    @Column(name = "更新ID", length = 38, nullable = false)
    private String UpdateKey_;

    // Runs after the base insert handling and then overwrites CorpNo_ with the session's company.
    // Any company the caller set is discarded on insert.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorpNo_(handle.getCorpNo());
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getSBNo_() {
        return SBNo_;
    }

    public void setSBNo_(String sBNo_) {
        SBNo_ = sBNo_;
    }

    public String getBoxNo_() {
        return BoxNo_;
    }

    public void setBoxNo_(String boxNo_) {
        BoxNo_ = boxNo_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        PartCode_ = partCode_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public String getBrand_() {
        return Brand_;
    }

    public void setBrand_(String brand_) {
        Brand_ = brand_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String desc_) {
        Desc_ = desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String spec_) {
        Spec_ = spec_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String unit_) {
        Unit_ = unit_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double num_) {
        Num_ = num_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public String getUpdateKey_() {
        return UpdateKey_;
    }

    public void setUpdateKey_(String updateKey_) {
        UpdateKey_ = updateKey_;
    }

}
