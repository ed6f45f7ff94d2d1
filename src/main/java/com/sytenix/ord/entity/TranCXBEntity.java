/*
 * Maps one detail line of a customer inquiry, table trancxb, to a bean that the framework keys by
 * company, inquiry number and line number, the same three columns a unique index also enforces.
 * Before each insert or update, the lifecycle hooks set the company from the session handle. They
 * also replace nulls in several not-null columns with empty strings, zero, or an exchange rate of
 * one. The remaining fields are plain getters and setters, and the remark setter routes its value
 * through Utils.copy to fit the 100-character column.
 */
package com.sytenix.ord.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.Utils;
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
 * The key fields listed here are the same columns as the unique index uk_corp_tbno_it, so one
 * company cannot have two rows with the same inquiry number and line.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
@Table(name = "trancxb", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "uk_corp_tbno_it", columnList = "corp_no_,tb_no_,it_", unique = true),
		@Index(name = "ix_corp_proc", columnList = "corp_no_,proc_code_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("客户询价单-单身")
public class TranCXBEntity extends CustomEntity {
	// Same name as the @Table mapping, so code that refers to the table by name can use this
	// constant.
	public static final String TABLE = "trancxb";

	@Id
	@GeneratedValue
	@Column(name = "主键", length = 11, nullable = false)
	private Integer UID_;
	@Column(name = "企业编号", length = 10, nullable = false)
	private String corp_no_;
	@Column(name = "询价单号", length = 20, nullable = false)
	private String tb_no_;
	@Column(name = "询价单序", length = 11, nullable = false)
	private Integer it_;
	@Column(name = "制程代码", length = 11, nullable = false)
	private String proc_code_;
	@Column(name = "类别", length = 11, nullable = false)
	private TypeEnum type_;
	@Column(name = "品名", length = 100, nullable = false)
	private String desc_;
	@Column(name = "规格", length = 250)
	private String spec_;
	@Column(name = "单位", length = 4, nullable = false)
	private String unit_;
	@Column(name = "用量", precision = 18, scale = 4, nullable = false)
	private Double ass_num_;
	@Column(name = "币别", length = 4, nullable = false)
	private String currency_;
	@Column(name = "单价", precision = 18, scale = 4, nullable = false)
	private Double ori_up_;
	@Column(name = "进口税率", precision = 18, scale = 4, nullable = false)
	private Double tax_rate_;
	@Column(name = "汇率", precision = 18, scale = 4, nullable = false)
	private Double ex_rate_;
	// Nothing in this class derives it from the unit price, quantity or rates; the hooks only
	// default a null to 0.00.
	@Column(name = "金额", precision = 18, scale = 4, nullable = false)
	private Double amount_;
	@Column(name = "备注", length = 100)
	private String remark_;
	// Unlike the numeric columns, neither hook gives it a default, so a null stays null.
	@Column(name = "确认否", length = 1, nullable = false)
	private Boolean final_;

	// Category of a line; these constants are the only values type_ can hold.
	public enum TypeEnum {
		材料, // 材料
		人工, // 人工
		其他;// 其他
	}

	// Runs the parent hook first and then fills defaults, so values the caller set are kept and
	// only null fields are replaced.
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		// Replaces whatever company the caller set with the handle's company, so every inserted
		// line belongs to the session's company.
		this.setCorp_no_(handle.getCorpNo());
		if (this.proc_code_ == null)
			this.setProc_code_("");
		if (this.desc_ == null)
			this.setDesc_("");
		if (this.unit_ == null)
			this.setUnit_("");
		if (this.amount_ == null)
			this.setAmount_(0.00);
		// The exchange rate defaults to 1.00, while the other numbers default to 0.00.
		if (this.ex_rate_ == null)
			this.setEx_rate_(1.00);
		if (this.tax_rate_ == null)
			this.setTax_rate_(0.00);
		if (this.ori_up_ == null)
			this.setOri_up_(0.00);
		if (this.ass_num_ == null)
			this.setAss_num_(0.00);
		// Currency gets its empty-string default only here on insert; the update hook does not
		// touch it.
		if (this.currency_ == null)
			this.setCurrency_("");
	}

	// Applies the same defaults as onInsertPost except for currency, so a null currency on update
	// is left unchanged.
	@Override
	public void onUpdatePost(IHandle handle) {
		super.onUpdatePost(handle);
		// Reassigned on every update, so a corp_no_ changed by the caller is overwritten with the
		// session's company.
		this.setCorp_no_(handle.getCorpNo());
		if (this.proc_code_ == null)
			this.setProc_code_("");
		if (this.desc_ == null)
			this.setDesc_("");
		if (this.unit_ == null)
			this.setUnit_("");
		if (this.amount_ == null)
			this.setAmount_(0.00);
		if (this.ex_rate_ == null)
			this.setEx_rate_(1.00);
		if (this.tax_rate_ == null)
			this.setTax_rate_(0.00);
		if (this.ori_up_ == null)
			this.setOri_up_(0.00);
		if (this.ass_num_ == null)
			this.setAss_num_(0.00);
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

	public Integer getIt_() {
		return it_;
	}

	public void setIt_(Integer it_) {
		this.it_ = it_;
	}

	public String getProc_code_() {
		return proc_code_;
	}

	public void setProc_code_(String proc_code_) {
		this.proc_code_ = proc_code_;
	}

	public TypeEnum getType_() {
		return type_;
	}

	public void setType_(TypeEnum type_) {
		this.type_ = type_;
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

	public Double getAss_num_() {
		return ass_num_;
	}

	public void setAss_num_(Double ass_num_) {
		this.ass_num_ = ass_num_;
	}

	public String getCurrency_() {
		return currency_;
	}

	public void setCurrency_(String currency_) {
		this.currency_ = currency_;
	}

	public Double getOri_up_() {
		return ori_up_;
	}

	public void setOri_up_(Double ori_up_) {
		this.ori_up_ = ori_up_;
	}

	public Double getTax_rate_() {
		return tax_rate_;
	}

	public void setTax_rate_(Double tax_rate_) {
		this.tax_rate_ = tax_rate_;
	}

	public Double getEx_rate_() {
		return ex_rate_;
	}

	public void setEx_rate_(Double ex_rate_) {
		this.ex_rate_ = ex_rate_;
	}

	public Double getAmount_() {
		return amount_;
	}

	public void setAmount_(Double amount_) {
		this.amount_ = amount_;
	}

	public String getRemark_() {
		return remark_;
	}

	public void setRemark_(String remark_) {
		// Passes the text through Utils.copy with start 1 and length 100, the same size as the
		// remark column.
		this.remark_ = Utils.copy(remark_, 1, 100);
	}

	public Boolean getFinal_() {
		return final_;
	}

	public void setFinal_(Boolean final_) {
		this.final_ = final_;
	}
}
