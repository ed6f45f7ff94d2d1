/*
 * Maps the header of an inquiry form (described as 询价单-单头) to the MySQL table tranxjh. It holds
 * the company, inquiry number and date, the suppliers asked, status and confirmation flag, and who
 * created and last updated the row and when. It carries CorpNo_ and TBNo_ with the same lengths as
 * the line table tranxjb, which lets lines be matched to a header. Unlike YearReportEntity it has
 * no insert or update hooks. No code here fills UpdateUser_, UpdateDate_, AppUser_ or AppDate_,
 * yet all four are declared non-null.
 */
package com.sytenix.ord.entity;

import cn.cerc.db.core.Datetime;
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
 * Neither secondary index is unique, so as far as these indexes go the same TBNo_ may appear twice
 * within one company. IX_CorpNo_ orders by company and then TBDate_, which fits listing a
 * company's inquiries by date.
 */
@Component
@Entity
@Table(name = "tranxjh", indexes = {
    // PRIMARY KEY
    @Index(columnList = "UID_", name = "PRIMARY", unique = true),
    // KEYS
    @Index(columnList = "CorpNo_,TBDate_", name = "IX_CorpNo_"),
    @Index(columnList = "CorpNo_,TBNo_", name = "IX_TBNo_")})
@SqlServer(type = SqlServerType.Mysql)
@Description("询价单-单头")
public class Tranxjh extends CustomEntity {

	@Id
	@GeneratedValue
	@Column(length = 19, name = "主键", nullable = false)
	private Long UID_;
	
	@Column(length = 10, name = "下游公司别", nullable = false)
	private String CorpNo_;
	
	@Column(length = 20, name = "询价单号", nullable = false)
	private String TBNo_;

	@Column(columnDefinition = "datetime", name = "询价日期", nullable = false)
	private Datetime TBDate_;

	// One 50-character column holds every supplier code as a comma-separated list, so the whole
	// text, commas included, must fit in 50 characters. For example, five 9-character codes plus
	// four commas make 49.
	@Column(length = 50, name = "询价供应商(多个，逗号隔开)", nullable = false)
	private String SupCode_;

	@Column(length = 50, name = "管理编号")
	private String ManageNo_;

	@Column(length = 100, name = "备注信息")
	private String Remark_;
	
	// Status values are plain integers with no meaning defined here. Final_ below is a separate
	// confirmation flag.
	@Column(length = 11, name = "单据状态", nullable = false)
	private Integer Status_;
	
	@Column(length = 1, name = "确认否", nullable = false)
	private Boolean Final_;
	
	@Column(length = 10, name = "更新人员", nullable = false)
	private String UpdateUser_;
	
	@Column(columnDefinition = "datetime", name = "更新时间", nullable = false)
	private Datetime UpdateDate_;
	
	@Column(length = 10, name = "建档人员", nullable = false)
	private String AppUser_;
	
	@Column(columnDefinition = "datetime", name = "建档时间", nullable = false)
	private Datetime AppDate_;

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

	public Datetime getTBDate_() {
		return TBDate_;
	}

	public void setTBDate_(Datetime TBDate_) {
		this.TBDate_ = TBDate_;
	}

	public String getSupCode_() {
		return SupCode_;
	}

	public void setSupCode_(String supCode_) {
		SupCode_ = supCode_;
	}

	public String getManageNo_() {
		return ManageNo_;
	}

	public void setManageNo_(String manageNo_) {
		ManageNo_ = manageNo_;
	}

	public String getRemark_() {
		return Remark_;
	}

	public void setRemark_(String remark_) {
		Remark_ = remark_;
	}

	public Integer getStatus_() {
		return Status_;
	}

	public void setStatus_(Integer status_) {
		Status_ = status_;
	}

	public Boolean getFinal_() {
		return Final_;
	}

	public void setFinal_(Boolean final_) {
		Final_ = final_;
	}

	public String getUpdateUser_() {
		return UpdateUser_;
	}

	public void setUpdateUser_(String updateUser_) {
		UpdateUser_ = updateUser_;
	}

	public Datetime getUpdateDate_() {
		return UpdateDate_;
	}

	public void setUpdateDate_(Datetime updateDate_) {
		UpdateDate_ = updateDate_;
	}

	public String getAppUser_() {
		return AppUser_;
	}

	public void setAppUser_(String appUser_) {
		AppUser_ = appUser_;
	}

	public Datetime getAppDate_() {
		return AppDate_;
	}

	public void setAppDate_(Datetime appDate_) {
		AppDate_ = appDate_;
	}


}
