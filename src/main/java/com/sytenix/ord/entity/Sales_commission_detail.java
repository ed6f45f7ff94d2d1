/*
 * Maps one row of the MySQL table sales_commission_detail, described as the sales commission
 * detail table. For each document line it records the customer, the responsible salespeople, the
 * item sold, its quantity, price and amount, and the commission rate and commission amount. The
 * class is plain data with no lifecycle hook, so the code that builds the row fills every non-null
 * column, including the company. Quantity, price and money columns are decimals with 18 digits and
 * 4 places, held as Double, with declared defaults of 0.0000.
 */
package com.sytenix.ord.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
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
 * Apart from PRIMARY, no index is unique, so the declared indexes do not stop the same document
 * line from being stored twice. Each of the five secondary indexes leads with CorpNo_, serving
 * per-company lookups by date, document number, part and line, customer, or salesperson.
 */
@Component
@Entity
@Table(name = "sales_commission_detail", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "CorpNo_,TBDate_"),
        @Index(name = "Index2_", columnList = "CorpNo_,TBNo_"),
        @Index(name = "Index3_", columnList = "CorpNo_,PartCode_,It_"),
        @Index(name = "Index4_", columnList = "CorpNo_,CusCode_"),
        @Index(name = "Index5_", columnList = "CorpNo_,SalesCode_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("业务提成明细表")
public class Sales_commission_detail extends CustomEntity {

    // Long key declared with length 19, unlike the Integer keys used by the purchase-batch
    // entities.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 19, nullable = false)
    private Long UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "单据日期", nullable = false, columnDefinition = "datetime")
    private Datetime TBDate_;

    @Column(name = "单据编号", length = 20, nullable = false)
    private String TBNo_;

    @Column(name = "客户代码", length = 10, nullable = false)
    private String CusCode_;

    // SalesCode_ and UserCode_ are separate columns, labelled the responsible salesperson and the
    // document's responsible salesperson. Only SalesCode_ has an index.
    @Column(name = "主责业务", length = 10, nullable = false)
    private String SalesCode_;

    @Column(name = "单据主责业务", length = 10, nullable = false)
    private String UserCode_;

    @Column(name = "商品编号", length = 18, nullable = false)
    private String PartCode_;

    // Line sequence. Index3_ pairs it with PartCode_ rather than with TBNo_.
    @Column(name = "序", length = 11, nullable = false)
    private Integer It_;

    @Column(name = "品名", length = 100, nullable = false)
    private String Desc_;

    // The only column in this entity declared nullable.
    @Column(name = "规格", length = 250, nullable = true)
    private String Spec_;

    @Column(name = "单位", length = 4, nullable = false)
    private String Unit_;

    @Column(name = "数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double Num_;

    // Unit price and line amount are stored as given. This class derives neither of them from the
    // other or from Num_, so keeping them consistent rests with the writer.
    @Column(name = "单价", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double OriUP_;

    @Column(name = "金额", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double OriAmount_;

    // Commission rate and commission amount are stored side by side. Nothing here computes Amount_
    // from Scale_, so both must be written together.
    @Column(name = "提成比例", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double Scale_;

    @Column(name = "提成金额", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double Amount_;

    public Sales_commission_detail() {
        super();
    }

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String SalesCode_) {
        this.SalesCode_ = SalesCode_;
    }

    public String getUserCode_() {
        return UserCode_;
    }

    public void setUserCode_(String UserCode_) {
        this.UserCode_ = UserCode_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String Desc_) {
        this.Desc_ = Desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String Spec_) {
        this.Spec_ = Spec_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double OriUP_) {
        this.OriUP_ = OriUP_;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double OriAmount_) {
        this.OriAmount_ = OriAmount_;
    }

    public Double getScale_() {
        return Scale_;
    }

    public void setScale_(Double Scale_) {
        this.Scale_ = Scale_;
    }

    // Returns the commission amount Amount_, not the line amount OriAmount_.
    public Double getAmount_() {
        return Amount_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

}
