/*
 * Maps one line item of a sales quotation (described as 销售报价-单身) to the MySQL table ordsupplyb
 * through the CustomEntity base. Within a company, each row is identified by the document number
 * TBNo_ and the line sequence It_. CorpNo_ and TBNo_ are the same fields that key the header
 * entity Ordsupplyh. Apart from getters and setters, the only logic is the Integer overload of
 * setBodyType_, which turns an ordinal into a BodyTypePart constant, so the declaration order of
 * that enum is part of its contract.
 */
package com.sytenix.ord.entity;

import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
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
 * The entity key CorpNo_, TBNo_, It_ matches the unique index named CorpNo_, so one company's
 * document cannot hold two lines with the same It_. UID_ is a separate generated value with its
 * own unique index.
 */
@Component
@Entity
@Table(name = "ordsupplyb", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "CorpNo_", columnList = "CorpNo_,TBNo_,It_", unique = true)})
@SqlServer(type = SqlServerType.Mysql)
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Description("销售报价-单身")
public class Ordsupplyb extends CustomEntity {
    // Table name as a constant for callers. The @Table annotation spells the same name literally,
    // so a rename must change both.
    public static final String table = "ordsupplyb";
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 10, nullable = false)
    private Integer UID_;
    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "异动单号", length = 20, nullable = false)
    private String TBNo_;
    // Line sequence within a document. Together with CorpNo_ and TBNo_ it must be unique, so a new
    // line needs an It_ not yet used in that document.
    @Column(name = "单序", length = 11, nullable = false)
    private Integer It_;
    @Column(name = "料号", length = 18, nullable = false)
    private String PartCode_;
    @Column(name = "品名", length = 100, nullable = false)
    private String Desc_;
    @Column(name = "规格", length = 250)
    private String Spec_;
    @Column(name = "单位", length = 4, nullable = false)
    private String Unit_;
    // Required quoted unit price. LastOriUp_ below holds the previous quote and may be null, so
    // code comparing the two must handle a missing prior price.
    @Column(name = "报价", precision = 18, scale = 4, nullable = false)
    private Double OriUP_;
    @Column(name = "上次报价", precision = 18, scale = 4, nullable = true)
    private Double LastOriUp_;
    // Quote type is held as the BodyTypePart enum rather than a number. It may be null, and the
    // Integer setter fills it by ordinal.
    @Column(name = "报价类型", length = 4, nullable = true)
    private BodyTypePart BodyType_;
    @Column(name = "产品质保期（月）", length = 10)
    private String Warranty_;
    @Column(name = "使用周期(万）", length = 10)
    private String LifeCycle_;
    @Column(name = "价格变动说明", length = 100)
    private String PriceChanges_;
    @Column(name = "外币单价", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double ExUP_;
    @Column(name = "确认否", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean Final_;
    @Column(name = "备注", length = 100)
    private String Remark_;
    @Column(name = "货期", length = 50)
    private String DeliveryTime_;
    // MinNum_ and MaxNum_ declare defaults of 0 and 999999 through @Describe, so a line with no
    // explicit limits spans 0 to 999999.
    @Column(name = "最小批量", length = 11)
    @Describe(def = "0")
    private Integer MinNum_;
    @Column(name = "最大批量", length = 11)
    @Describe(def = "999999")
    private Integer MaxNum_;
    // Completed quantity is a Double although the batch limits are Integer, so fractional
    // completions can be stored.
    @Column(name = "完成数量", length = 11)
    @Describe(def = "0")
    private Double FinishNum_;

    // The Box fields describe the line in its secondary unit (副单位): a home-currency price, an
    // original-currency price, the unit code and the packing quantity. Each numeric one declares a
    // default of 0.0000.
    @Column(name = "副单位母币单价", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double BoxOriUP_;
    @Column(name = "副单位原币单价", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double BoxExUP_;
    @Column(name = "副单位", length = 4)
    private String BoxUnit_;
    @Column(name = "包装量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double BoxNum_;
    // Ordinal order matters: setBodyType_(Integer) maps 0 to 报价, 1 to 新增, 2 to 涨价, 3 to 降价 and 4
    // to 移除. Inserting or reordering constants changes what callers' numbers map to.
    public enum BodyTypePart {
        报价,
        新增,
        涨价,
        降价,
        移除,
    }
    // 按枚举序号设置报价类型
    public void setBodyType_(Integer body_type_) {
        // values() is indexed directly, so 2 gives 涨价. 5 or -1 throws
        // ArrayIndexOutOfBoundsException, and a null argument throws NullPointerException on
        // unboxing, so callers must pass 0 to 4.
        this.BodyType_ = BodyTypePart.values()[body_type_];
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

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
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

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        PartCode_ = partCode_;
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

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double oriUP_) {
        OriUP_ = oriUP_;
    }

    public Double getLastOriUp_() {
        return LastOriUp_;
    }

    public void setLastOriUp_(Double lastOriUp_) {
        LastOriUp_ = lastOriUp_;
    }

    public BodyTypePart getBodyType_() {
        return BodyType_;
    }

    // Overload taking the enum itself. Unlike the Integer form, it accepts null and clears the
    // quote type.
    public void setBodyType_(BodyTypePart bodyType_) {
        BodyType_ = bodyType_;
    }

    public String getWarranty_() {
        return Warranty_;
    }

    public void setWarranty_(String warranty_) {
        Warranty_ = warranty_;
    }

    public String getLifeCycle_() {
        return LifeCycle_;
    }

    public void setLifeCycle_(String lifeCycle_) {
        LifeCycle_ = lifeCycle_;
    }

    public String getPriceChanges_() {
        return PriceChanges_;
    }

    public void setPriceChanges_(String priceChanges_) {
        PriceChanges_ = priceChanges_;
    }

    public Double getExUP_() {
        return ExUP_;
    }

    public void setExUP_(Double exUP_) {
        ExUP_ = exUP_;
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

    public String getDeliveryTime_() {
        return DeliveryTime_;
    }

    public void setDeliveryTime_(String deliveryTime_) {
        DeliveryTime_ = deliveryTime_;
    }

    public Integer getMinNum_() {
        return MinNum_;
    }

    public void setMinNum_(Integer minNum_) {
        MinNum_ = minNum_;
    }

    public Integer getMaxNum_() {
        return MaxNum_;
    }

    public void setMaxNum_(Integer maxNum_) {
        MaxNum_ = maxNum_;
    }

    public Double getBoxOriUP_() {
        return BoxOriUP_;
    }

    public void setBoxOriUP_(Double boxOriUP_) {
        BoxOriUP_ = boxOriUP_;
    }

    public Double getBoxExUP_() {
        return BoxExUP_;
    }

    public void setBoxExUP_(Double boxExUP_) {
        BoxExUP_ = boxExUP_;
    }

    public String getBoxUnit_() {
        return BoxUnit_;
    }

    public void setBoxUnit_(String boxUnit_) {
        BoxUnit_ = boxUnit_;
    }

    public Double getBoxNum_() {
        return BoxNum_;
    }

    public void setBoxNum_(Double boxNum_) {
        BoxNum_ = boxNum_;
    }

    public Double getFinishNum_() {
        return FinishNum_;
    }

    public void setFinishNum_(Double finishNum_) {
        FinishNum_ = finishNum_;
    }
}
