/*
 * Returns one company's yearly sales rows from t_year_sale for a required year. Each row is joined
 * to PartInfo for description, spec and unit and to PartStock for stock. Optional head fields
 * narrow the result, and rows are sorted by brand, classes, description and spec. The data set is
 * given state 1 before it is returned.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.DitengCommon;

@Component
@Scope("prototype")
public class SvrPartYearSale implements IService {

	public DataSet search(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {

		DataRow headIn = dataIn.head();

		String year = headIn.getString("Year_");
		// A Year_ equal to the empty string stops the request with a validation error.
		DataValidateException.stopRun(Lang.as("查询年份不能为空！"), "".equals(year));

		BuildQuery f = new BuildQuery(handle);
		f.byField("ts.CorpNo_", handle.getCorpNo());
		f.byField("ts.Year_", year);

		if (headIn.hasValue("PartCode_")) {
			f.byField("ts.ObjCode_", headIn.getString("PartCode_"));
		}
		if (headIn.hasValue("Brand_")) {
			f.byField("p.Brand_", headIn.getString("Brand_"));
		}
		if (headIn.hasValue("SearchText_")) {
			List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
			// One or more parsed items are matched exactly against ObjCode_; otherwise the raw
			// text is fuzzy-matched over code, description and spec.
			if (items.size() > 0) {
				f.byRange("ts.ObjCode_", items.toArray(new String[] {}));
			} else {
				f.byLink(new String[] { "ts.ObjCode_", "p.Desc_", "p.Spec_" }, headIn.getString("SearchText_"));
			}
		}

		if (headIn.hasValue("Desc_")) {
			// %% yields a literal %, which gives like '%text%'. escape doubles quotes and
			// backslashes but leaves % and _ in the input acting as wildcards.
			f.byParam(String.format("p.Desc_ like '%%%s%%'", escape(headIn.getString("Desc_"))));
		}
		if (headIn.hasValue("Spec_")) {
			f.byParam(String.format("p.Spec_ like '%%%s%%'", escape(headIn.getString("Spec_"))));
		}
		if (headIn.hasValue("Class1_")) {
			f.byField("p.Class1_", headIn.getString("Class1_"));
		}
		if (headIn.hasValue("Class2_")) {
			f.byField("p.Class2_", headIn.getString("Class2_"));
		}
		if (headIn.hasValue("Class3_")) {
			f.byField("p.Class3_", headIn.getString("Class3_"));
		}
		if (headIn.hasValue("CWCode_")) {
			f.byField("p.CWCode_", headIn.getString("CWCode_"));
		}

		if (headIn.hasValue("MaxRecord_")) {
			f.setMaximum(headIn.getInt("MaxRecord_"));
		}

		f.add("select ts.*,p.Desc_,p.Spec_,p.Unit_,ps.Stock_ from %s ts", "t_year_sale");
		f.add("inner join %s p on p.CorpNo_=ts.CorpNo_ and p.Code_=ts.ObjCode_", "PartInfo");
		// Because both joins are inner joins, a sale row appears only if PartInfo and PartStock
		// both have a row for the same company and code.
		f.add("inner join %s ps on ps.CorpNo_=ts.CorpNo_ and ps.Code_=ts.ObjCode_", "PartStock");
		f.setOrderText("order by p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_");

		f.openReadonly();
		return f.dataSet().setState(1);
	}

	// 转义后用于 SQL 单引号字符串内
	private static String escape(String value) {
		// Doubles backslashes and then single quotes for use inside quoted SQL, and returns null
		// unchanged.
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

}
