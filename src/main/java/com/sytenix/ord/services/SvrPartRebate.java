/*
 * Maintains a per-company table of part codes (part_rebate) for the current corporation. search
 * lists its rows with part details, and searchPart lists candidate parts from PartInfo. append
 * inserts one row per incoming part code, save changes effective and end dates after an overlap
 * check, and delete removes rows by UID_. Every query and write is limited to getCorpNo(). In save
 * and delete, input values are passed through escape before being placed inside quoted SQL text.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.DitengCommon;

@Description("无扣点产品表")
@Component
@Scope("prototype")
public class SvrPartRebate extends CustomService {

	public boolean search() {

		DataRow headIn = this.dataIn().head();

		BuildQuery f = new BuildQuery(this);
		f.byField("pr.CorpNo_", this.getCorpNo());

		// Each date-range filter is added only when its From_ value is present; the matching To_
		// value is then read without its own check.
		if (headIn.hasValue("EffectDateFrom_")) {
			f.byBetween("pr.EffectDate_", headIn.getFastDate("EffectDateFrom_"), headIn.getFastDate("EffectDateTo_"));
		}
		if (headIn.hasValue("EndDateFrom_")) {
			f.byBetween("pr.EndDate_", headIn.getFastDate("EndDateFrom_"), headIn.getFastDate("EndDateTo_"));
		}
		if (headIn.hasValue("SearchText_")) {
			// The search text is matched across part code, description and spec.
			f.byLink(new String[] { "pr.PartCode_", "pi.Desc_", "pi.Spec_" }, headIn.getString("SearchText_"));
		}

		f.add("select pr.*,pi.Desc_,pi.Spec_ from %s pr", "part_rebate");
		// The inner join drops part_rebate rows whose part code has no PartInfo row for the same
		// company.
		f.add("inner join %s pi on pr.CorpNo_=pi.CorpNo_ and pr.PartCode_=pi.Code_", "PartInfo");
		f.setOrderText("order by pr.PartCode_");

		f.openReadonly();
		this.dataOut().appendDataSet(f.dataSet());
		return true;
	}

	public boolean searchPart() throws DataValidateException {
		DataRow headIn = this.dataIn().head();

		BuildQuery f = new BuildQuery(this);
		f.byField("pi.CorpNo_", this.getCorpNo());
		// These three fixed filters on Used_, UPControl_ and Classify_ are added to every request,
		// before the optional filters.
		f.byParam("pi.Used_<2");
		f.byParam("pi.UPControl_>-1");
		f.byParam("pi.Classify_<>1");

		if (headIn.hasValue("Brand_")) {
			f.byField("pi.Brand_", headIn.getString("Brand_"));
		}

		if (headIn.hasValue("SearchText_")) {
			// If DitengCommon.stringAsList yields one or more items, they are matched exactly
			// against part codes; an empty list falls back to a fuzzy match over code,
			// description, spec and PYCode_.
			List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
			if (items.size() > 0) {
				f.byRange("pi.Code_", items.toArray(new String[] {}));
			} else {
				f.byLink(new String[] { "pi.Code_", "pi.Desc_", "pi.Spec_", "pi.PYCode_" },
						headIn.getString("SearchText_"));
			}
		}

		if (headIn.hasValue("Class1_")) {
			f.byField("pi.Class1_", headIn.getString("Class1_"));
		}
		if (headIn.hasValue("Class2_")) {
			f.byField("pi.Class2_", headIn.getString("Class2_"));
		}
		if (headIn.hasValue("Class3_")) {
			f.byField("pi.Class3_", headIn.getString("Class3_"));
		}

		// MaxRecord_ caps the rows returned only when supplied.
		if (headIn.hasValue("MaxRecord_")) {
			f.setMaximum(headIn.getInt("MaxRecord_"));
		}

		// 排除当天已在 part_level_scale_detail 中生效的料号
		f.byParam(String.format(
				"not exists(select * from %s where CorpNo_='%s' and EffectDate_='%s' and PartCode_=pi.Code_)",
				"part_level_scale_detail", this.getCorpNo(), new Datetime().getDate()));

		f.add("select pi.* from %s pi", "PartInfo");
		f.setOrderText("order by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");

		f.openReadonly();
		this.dataOut().appendDataSet(f.dataSet());
		return true;
	}

	public boolean append() {

		DataSet dataIn = this.dataIn();

		MysqlQuery ds = new MysqlQuery(this);
		// The query is opened with a maximum of 0, so no stored rows are needed; it serves only as
		// the target for the append and post calls below.
		ds.setMaximum(0);
		ds.add("select * from %s", "part_rebate");
		ds.add("where CorpNo_='%s'", this.getCorpNo());
		ds.open();

		// first() rewinds the input so fetch visits every incoming row. Only PartCode_ comes from
		// the input, while company, user and both timestamps are set by the service.
		dataIn.first();
		while (dataIn.fetch()) {
			String partCode = dataIn.getString("PartCode_");

			ds.append();
			ds.setValue("CorpNo_", this.getCorpNo());
			ds.setValue("PartCode_", partCode);
			ds.setValue("UpdateUser_", this.getUserCode());
			ds.setValue("UpdateDate_", new Datetime());
			ds.setValue("AppUser_", this.getUserCode());
			ds.setValue("AppDate_", new Datetime());
			ds.post();
		}
		return true;
	}

	public boolean delete() throws DataValidateException {
		DataSet dataIn = this.dataIn();
		// Empty input stops with a validation error before any SQL is built.
		DataValidateException.stopRun(Lang.as("传入数据为空！"), dataIn.eof());

		BatchScript bs = new BatchScript(this);
		// One delete statement per incoming row is added to the batch, separated by semicolons,
		// and exec runs them together.
		while (dataIn.fetch()) {
			String uid = dataIn.getString("UID_");
			bs.add("delete from %s where CorpNo_='%s' and UID_='%s'", "part_rebate", this.getCorpNo(), escape(uid));
			bs.addSemicolon();
		}

		bs.exec();
		return true;
	}

	public boolean save() throws DataValidateException, WorkingException {

		DataSet dataIn = this.dataIn();
		DataValidateException.stopRun(Lang.as("传入数据为空！"), dataIn.eof());

		MysqlQuery ds = new MysqlQuery(this);
		// For each row, the date check runs first; the row with this UID_ is updated only if no
		// conflict is found.
		while (dataIn.fetch()) {
			String uid = dataIn.getString("UID_");
			String partCode = dataIn.getString("PartCode_");
			String effectDate = dataIn.getString("EffectDate_");
			String endDate = dataIn.getString("EndDate_");

			ds.clear();
			ds.add("select * from %s", "part_rebate");
			// UID_<>uid leaves out the row being edited, so saving it again with its own dates is
			// not a conflict. Example: another row covers days 10 to 20; new dates 15 to 30 are
			// rejected because 15 lies inside that range, while 21 to 30 pass.
			ds.add("where CorpNo_='%s' and PartCode_='%s' and UID_<>'%s'", this.getCorpNo(), escape(partCode),
					escape(uid));
			ds.add("and ('%s' between EffectDate_ and EndDate_ or '%s' between EffectDate_ and EndDate_)",
					escape(effectDate), escape(endDate));
			ds.open();

			if (!ds.eof()) {
				// A conflict throws and ends the loop, and the message names the part code and
				// both dates.
				throw new WorkingException(String.format(Lang.as("料号 %s 生效日期 %s 失效日期 %s 不允许在已有时间范围内"), partCode, effectDate, endDate));
			}

			ds.clear();
			ds.add("select * from %s", "part_rebate");
			ds.add("where CorpNo_='%s' and UID_='%s'", this.getCorpNo(), escape(uid));
			ds.open();
			// A UID_ with no row for this company is skipped without an error.
			if (!ds.eof()) {
				ds.edit();
				ds.setValue("EffectDate_", effectDate);
				ds.setValue("EndDate_", endDate);
				ds.setValue("UpdateUser_", this.getUserCode());
				ds.setValue("UpdateDate_", new Datetime());
				ds.post();
			}
		}

		return true;
	}

	// 转义后用于 SQL 单引号字符串内
	private static String escape(String value) {
		// Backslashes are doubled first, then single quotes are doubled, so ab'c\ becomes ab''c\\.
		// A null value is returned as null.
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

}
