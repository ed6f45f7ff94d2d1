/*
 * Maps one row of the MySQL table tradequeue to a bean whose fields are bound to columns through
 * their annotated names, with a unique index on UID_ and a second index on Status_. The class
 * holds only getters and setters; saving, loading and any lifecycle hooks come from CustomEntity.
 */
package com.sytenix.ord.entity;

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

@Component
@Entity
@Table(name = "tradequeue", indexes = {@Index(name = "PRIMARY", columnList = "UID_", unique = true),
		@Index(name = "Index1_", columnList = "Status_") })
@SqlServer(type = SqlServerType.Mysql)
@Description("网单队列表")
public class Tradequeue extends CustomEntity {

	// uid_
	@Id
	@Column(name = "UID_", length = 11, nullable = false)
	@GeneratedValue
	private Integer UID_;

	// 公司别
	@Column(name = "公司别", length = 10, nullable = false)
	private String CorpNo_;

	// 网单单号
	@Column(name = "网单单号", length = 20, nullable = false)
	private String TBNo_;

	// 代发等级
	@Column(name = "代发等级", length = 11, nullable = false)
	private Integer AreaLevel_;

	// 队列状态
	@Column(name = "队列状态", length = 11, nullable = false)
	private Integer Status_;

	// 代发类型（0、收货地址代发1、指定客户代发2、下游接单超时为发）
	@Column(name = "代发类型（0、收货地址代发1、指定客户代发2、下游接单超时为发）", length = 10, nullable = false)
	@Describe(def = "0")
	private Integer ProxyType_;

	// 备注
	@Column(name = "备注", length = 255)
	private String Remark_;

	// Stays null on a newly built instance until the key generated for UID_ is assigned.
	public Integer getUID_() {
		return UID_;
	}

	public void setUID_(Integer uID_) {
		UID_ = uID_;
	}

	/**
	 * 公司别
	 * 
	 */
	public String getCorpNo_() {
		return CorpNo_;
	}

	public void setCorpNo_(String CorpNo_) {
		this.CorpNo_ = CorpNo_;
	}

	/**
	 * 网单单号
	 * 
	 */
	public String getTBNo_() {
		return TBNo_;
	}

	public void setTBNo_(String TBNo_) {
		this.TBNo_ = TBNo_;
	}

	/**
	 * 代发等级
	 * 
	 */
	public Integer getAreaLevel_() {
		return AreaLevel_;
	}

	public void setAreaLevel_(Integer AreaLevel_) {
		this.AreaLevel_ = AreaLevel_;
	}

	/**
	 * 队列状态
	 * 
	 */
	public Integer getStatus_() {
		return Status_;
	}

	public void setStatus_(Integer Status_) {
		this.Status_ = Status_;
	}

	/**
	 * 代发类型（0、收货地址代发1、指定客户代发2、下游接单超时为发）
	 * 
	 */
	public Integer getProxyType_() {
		return ProxyType_;
	}

	// The codes 0, 1 and 2 follow the column's own wording; the setter takes any Integer without
	// checking the range, and a value never set falls back to the column default of 0.
	public void setProxyType_(Integer ProxyType_) {
		this.ProxyType_ = ProxyType_;
	}

	public String getRemark_() {
		return Remark_;
	}

	// Stores the value exactly as given, with no length check against the 255-character column,
	// unlike the remark setter in TranCXBEntity.
	public void setRemark_(String remark_) {
		Remark_ = remark_;
	}
}
