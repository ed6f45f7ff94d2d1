/*
 * Holds one year of monthly quantities per company, tb_ value and object code in the MySQL table
 * t_year_report, as twelve month columns plus a total. Its insert and update hooks stamp the
 * company and audit fields from the IHandle they receive, so callers need not set those when the
 * hooks run. Setters return the entity, so calls can be chained, e.g. new
 * YearReportEntity().setYear_(y).setTb_(t).setObj_code_(c).
 */
package com.sytenix.ord.entity;

import cn.cerc.db.core.Datetime;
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

/**
 * The entity key lists the same four fields as the unique Index1_, so at most one row exists per
 * company, year, tb_ and object code. Index2_ covers lookups by company and tb_ alone.
 */
@EntityKey(fields = { "corp_no_", "year_", "tb_", "obj_code_" }, corpNo = true)
@Component
@Entity
@Table(name = YearReportEntity.TABLE, indexes = { 
			@Index(columnList = "UID_", name = "PRIMARY", unique = true), 
			@Index(columnList = "corp_no_,year_,tb_,obj_code_", name = "Index1_", unique = true), 
			@Index(columnList = "corp_no_,tb_", name = "Index2_"), 
		}
)
@SqlServer(type = SqlServerType.Mysql)
@Description("年统计表") 
public class YearReportEntity extends CustomEntity {
	// This public constant feeds the @Table annotation below, so other code can refer to the table
	// name without repeating the literal.
	public static final String TABLE ="t_year_report";
	
	// The key is an Integer of length 11, unlike the Long keys of tranxjb and tranxjh, so ids
	// cannot go past 2147483647.
	@Id
	@GeneratedValue
	@Column(length = 11, name = "主键", nullable = false)
	private Integer UID_;
	
	@Column(length = 10, name = "公司别", nullable = false)
	private String corp_no_;
	
	@Column(length = 4, name = "年份", nullable = false)
	private Integer year_;
	
	@Column(length = 4, name = "公司别", nullable = false)
	private String tb_;
	
	@Column(length = 18, name = "对象代码", nullable = false)
	private String obj_code_;
	
	// The month columns are nullable, unlike the key fields, so a month with no data can stay null
	// rather than zero. A getter then returns null, and unboxing it into a double throws
	// NullPointerException.
	@Column(precision = 18, scale = 4, name = "1月数量")
	private Double num1_;
	
	@Column(precision = 18, scale = 4, name = "2月数量")
	private Double num2_;
	
	@Column(precision = 18, scale = 4, name = "3月数量")
	private Double num3_;

	@Column(precision = 18, scale = 4, name = "4月数量")
	private Double num4_;
	
	@Column(precision = 18, scale = 4, name = "5月数量")
	private Double num5_;

	@Column(precision = 18, scale = 4, name = "6月数量")
	private Double num6_;

	@Column(precision = 18, scale = 4, name = "7月数量")
	private Double num7_;

	@Column(precision = 18, scale = 4, name = "8月数量")
	private Double num8_;

	@Column(precision = 18, scale = 4, name = "9月数量")
	private Double num9_;

	@Column(precision = 18, scale = 4, name = "10月数量")
	private Double num10_;

	@Column(precision = 18, scale = 4, name = "11月数量")
	private Double num11_;

	@Column(precision = 18, scale = 4, name = "12月数量")
	private Double num12_;
	
	// Nothing in this class derives total_num_ from the month fields. If num1_ is 3, num2_ is 4
	// and the rest are null, the total stays whatever was last set, not 7.
	@Column(precision = 18, scale = 4, name = "总数量")
	private Double total_num_;
	
	@Column(columnDefinition = "datetime", name = "更新时间", nullable = false)
	private Datetime update_time_;
	
	@Column(length = 10, name = "更新人", nullable = false)
	private String update_user_;
	
	@Column(columnDefinition = "datetime", name = "创建时间", nullable = false)
	private Datetime create_time_;
	
	@Column(length = 10, name = "创建人", nullable = false)
	private String create_user_;

	// Marked with @Version, the JPA attribute for optimistic locking, and declared non-null. No
	// code in this class increments it.
	@Version
	@Column(length = 11, name = "版本号", nullable = false)
	private Integer version_;
	
	// Calls the base hook first, then overwrites corp_no_ with the handle's company even if a
	// caller set another one. It sets both creation and update time to now and both users to the
	// handle's user. A fresh row therefore starts with matching creation and update stamps, held
	// in two separate Datetime objects.
	@Override
	public void onInsertPost(IHandle handle) {
		super.onInsertPost(handle);
		this.setCorp_no_(handle.getCorpNo());
		this.setCreate_time_(new Datetime());
		this.setCreate_user_(handle.getUserCode());
		this.setUpdate_time_(new Datetime());
		this.setUpdate_user_(handle.getUserCode());
	}
	
	// After the base hook, this refreshes only the update time and user. The create_time_,
	// create_user_ and corp_no_ values set on insert are left unchanged.
	@Override
	public void onUpdatePost(IHandle handle) {
		super.onUpdatePost(handle);
		this.setUpdate_time_(new Datetime());
		this.setUpdate_user_(handle.getUserCode());
	}

	public Integer getUID_() {
		return UID_;
	}

	public YearReportEntity setUID_(Integer uID_) {
		UID_ = uID_;
		return this;
	}

	public String getCorp_no_() {
		return corp_no_;
	}

	public YearReportEntity setCorp_no_(String corp_no_) {
		this.corp_no_ = corp_no_;
		return this;
	}

	public Integer getYear_() {
		return year_;
	}

	public YearReportEntity setYear_(Integer year_) {
		this.year_ = year_;
		return this;
	}

	public String getTb_() {
		return tb_;
	}

	public YearReportEntity setTb_(String tb_) {
		this.tb_ = tb_;
		return this;
	}

	public String getObj_code_() {
		return obj_code_;
	}

	public YearReportEntity setObj_code_(String obj_code_) {
		this.obj_code_ = obj_code_;
		return this;
	}

	public Double getNum1_() {
		return num1_;
	}

	public YearReportEntity setNum1_(Double num1_) {
		this.num1_ = num1_;
		return this;
	}

	public Double getNum2_() {
		return num2_;
	}

	public YearReportEntity setNum2_(Double num2_) {
		this.num2_ = num2_;
		return this;
	}

	public Double getNum3_() {
		return num3_;
	}

	public YearReportEntity setNum3_(Double num3_) {
		this.num3_ = num3_;
		return this;
	}

	public Double getNum4_() {
		return num4_;
	}

	public YearReportEntity setNum4_(Double num4_) {
		this.num4_ = num4_;
		return this;
	}

	public Double getNum5_() {
		return num5_;
	}

	public YearReportEntity setNum5_(Double num5_) {
		this.num5_ = num5_;
		return this;
	}

	public Double getNum6_() {
		return num6_;
	}

	public YearReportEntity setNum6_(Double num6_) {
		this.num6_ = num6_;
		return this;
	}

	public Double getNum7_() {
		return num7_;
	}

	public YearReportEntity setNum7_(Double num7_) {
		this.num7_ = num7_;
		return this;
	}

	public Double getNum8_() {
		return num8_;
	}

	public YearReportEntity setNum8_(Double num8_) {
		this.num8_ = num8_;
		return this;
	}

	public Double getNum9_() {
		return num9_;
	}

	public YearReportEntity setNum9_(Double num9_) {
		this.num9_ = num9_;
		return this;
	}

	public Double getNum10_() {
		return num10_;
	}

	public YearReportEntity setNum10_(Double num10_) {
		this.num10_ = num10_;
		return this;
	}

	public Double getNum11_() {
		return num11_;
	}

	public YearReportEntity setNum11_(Double num11_) {
		this.num11_ = num11_;
		return this;
	}

	public Double getNum12_() {
		return num12_;
	}

	public YearReportEntity setNum12_(Double num12_) {
		this.num12_ = num12_;
		return this;
	}

	public Double getTotal_num_() {
		return total_num_;
	}

	public YearReportEntity setTotal_num_(Double total_num_) {
		this.total_num_ = total_num_;
		return this;
	}

	public Datetime getUpdate_time_() {
		return update_time_;
	}

	public YearReportEntity setUpdate_time_(Datetime update_time_) {
		this.update_time_ = update_time_;
		return this;
	}

	public String getUpdate_user_() {
		return update_user_;
	}

	public YearReportEntity setUpdate_user_(String update_user_) {
		this.update_user_ = update_user_;
		return this;
	}

	public Datetime getCreate_time_() {
		return create_time_;
	}

	public YearReportEntity setCreate_time_(Datetime create_time_) {
		this.create_time_ = create_time_;
		return this;
	}

	public String getCreate_user_() {
		return create_user_;
	}

	public YearReportEntity setCreate_user_(String create_user_) {
		this.create_user_ = create_user_;
		return this;
	}

	public Integer getVersion_() {
		return version_;
	}

	// Like the other setters, this returns this. Setting version_ by hand replaces the value that
	// the @Version marker relies on.
	public YearReportEntity setVersion_(Integer version_) {
		this.version_ = version_;
		return this;
	}
}
