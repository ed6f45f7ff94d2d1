/*
 * Reads a year of the corp's per-customer monthly sales rows from t_year_sale (ObjType_ 1). The
 * rows can be narrowed by customer, salesperson, customer type and area, and each gets the
 * customer's short name and first two area levels.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Monthly sales and returns of each customer in a year, as SvrTaskYearSale (Field_ CusCode_, ObjType_
 * 1) stored them in t_year_sale.
 */
@Component
@Scope("prototype")
public class SvrCusYearSale implements IService {

    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        String year = headIn.getString("Year_");
        // Only an empty Year_ is refused here. Any other text goes straight into the filter.
        DataValidateException.stopRun(Lang.as("查询年份不能为空！"), "".equals(year));

        BuildQuery f = new BuildQuery(handle);
        f.byField("ts.CorpNo_", handle.getCorpNo());
        f.byField("ts.Year_", year);
        f.byField("ts.ObjType_", 1);
        if (headIn.hasValue("ObjCode_"))
            f.byField("ts.ObjCode_", headIn.getString("ObjCode_"));
        // The salesperson, type and area filters test the customer's current cusinfo values, not
        // values stored with the sales rows.
        if (headIn.hasValue("SalesCode_"))
            f.byField("c.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("CusType_"))
            f.byField("c.CusType_", headIn.getString("CusType_"));
        for (String area : new String[] { "Area1_", "Area2_", "Area3_" }) {
            if (headIn.hasValue(area))
                f.byField("c." + area, headIn.getString(area));
        }
        f.add("select ts.*,c.ShortName_ as ObjName_,c.Area1_,c.Area2_ from %s ts", "t_year_sale");
        // The inner join drops t_year_sale rows whose customer has no cusinfo row.
        f.add("inner join %s c on c.CorpNo_=ts.CorpNo_ and c.Code_=ts.ObjCode_", "cusinfo");
        // The largest TotalOutNum_ comes first, with ties broken by customer code so the order
        // stays stable.
        f.setOrder("order by ts.TotalOutNum_ desc,ts.ObjCode_");
        return f.openReadonly().setState(1);
    }
}
