/*
 * Maps one line of an inquiry form (described as 询价单-单身, inquiry form detail) to the MySQL table
 * tranxjb. Each row holds the part, its name, spec and unit, the quantity, and the lowest, highest
 * and average unit price. Fields are read and written only through the getter and setter pairs
 * below. No method here computes or checks values, so min, max and average stay whatever callers
 * set.
 */
package com.sytenix.ord.entity;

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
 * Only UID_ is indexed as unique. The CorpNo_, TBNo_, It_ index is not unique, so these indexes do
 * not reject two rows with the same company, inquiry number and line sequence. IX_PartCode_ leads
 * with CorpNo_ and then PartCode_, so it covers searches for a part within one company.
 */
@Component
@Entity
@Table(name = "tranxjb", 
    indexes = {
	        //PRIMARY KEY
	        @Index(columnList = "UID_", name = "PRIMARY", unique = true),
	        @Index(columnList = "CorpNo_,TBNo_,It_", name = "IX_CorpNo_"),
	        @Index(columnList = "CorpNo_,PartCode_", name = "IX_PartCode_")
	    }
    )
@SqlServer(type = SqlServerType.Mysql)
@Description("询价单-单身") 
public class Tranxjb extends CustomEntity {
	
	@Id
	@GeneratedValue
	@Column(length = 19, name = "主键", nullable = false)
	private Long UID_;
	
	@Column(length = 10, name = "下游公司别", nullable = false)
	private String CorpNo_;

	@Column(length = 20, name = "询价单号", nullable = false)
	private String TBNo_;

	@Column(length = 11, name = "单序", nullable = false)
	private Integer It_;

	@Column(length = 18, name = "商品编号", nullable = false)
	private String PartCode_;

	@Column(length = 100, name = "品名", nullable = false)
	private String Desc_;

	@Column(length = 250, name = "规格", nullable = false)
	private String Spec_;

	@Column(length = 4, name = "单位", nullable = false)
	private String Unit_;

	// Precision 18 with scale 4 leaves 14 digits before the point and 4 after, e.g.
	// 12345678901234.5678. The Java side holds a Double, so a value such as 0.1 is not exact in
	// memory.
	@Column(precision = 18, scale = 4, name = "数量", nullable = false)
	private Double Num_;

	@Column(precision = 18, scale = 4, name = "最低价", nullable = false)
	private Double MinUP_;

	@Column(precision = 18, scale = 4, name = "最高价", nullable = false)
	private Double MaxUP_;

	@Column(precision = 18, scale = 4, name = "平均价", nullable = false)
	private Double AvgUP_;

	@Column(length = 100, name = "备注")
	private String Remark_;

	// The column is declared length 1 and non-null, so a saved line must carry an explicit true or
	// false rather than null.
	@Column(length = 1, name = "确认否", nullable = false)
	private Boolean Final_;

	public Long getUID_() {
		return UID_;
	}

	public void setUID_(Long UID_) {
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

	public Double getNum_() {
		return Num_;
	}

	public void setNum_(Double num_) {
		Num_ = num_;
	}

	public Double getMinUP_() {
		return MinUP_;
	}

	public void setMinUP_(Double minUP_) {
		MinUP_ = minUP_;
	}

	public Double getMaxUP_() {
		return MaxUP_;
	}

	public void setMaxUP_(Double maxUP_) {
		MaxUP_ = maxUP_;
	}

	public Double getAvgUP_() {
		return AvgUP_;
	}

	public void setAvgUP_(Double avgUP_) {
		AvgUP_ = avgUP_;
	}

	public String getRemark_() {
		return Remark_;
	}

	public void setRemark_(String remark_) {
		Remark_ = remark_;
	}

	public Boolean getFinal_() {
		return Final_;
	}

	public void setFinal_(Boolean final_) {
		Final_ = final_;
	}
	

}
