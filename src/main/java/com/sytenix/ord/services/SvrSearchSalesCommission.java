/*
 * Serves commission lookups for the caller's company. search reads monthly totals from
 * sales_level_total, and detail reads one salesperson's dated rows from sales_commission_detail
 * for a whole month. Both choose whose rows to read the same way: with the
 * AllowSearchAllCommission option on, the salesperson code comes from the request head, otherwise
 * the caller's own user code is used. After each query the output rows are walked once to add
 * display names from the injected userList cache.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.text.ParseException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.AllowSearchAllCommission;
import site.diteng.common.crm.entity.CusInfoEntity;

@Description("业务提成查询")
@Component
@Scope("prototype")
public class SvrSearchSalesCommission extends CustomService {
    /**
     * Injected by Spring and shared by both methods to turn sales and user codes into names.
     */
    @Autowired
    private UserList userList;

    public boolean search() {
        DataRow headIn = this.dataIn().head(); // headIn.YM_
        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", this.getCorpNo());
        query.byField("YM_", headIn.getString("YM_"));
        // Without the option a caller only sees their own rows, whatever SalesCode_ the request
        // carries.
        if (!AllowSearchAllCommission.isOn(this)) {
            query.byField("SalesCode_", this.getUserCode());
        } else {
            query.byField("SalesCode_", headIn.getString("SalesCode_"));
        }

        query.add("select * from %s", "sales_level_total");
        query.setOrderText("order by YM_");
        query.openReadonly();

        this.dataOut().appendDataSet(query.dataSet());
        // Adds a SalesName column to each returned row, looked up from its SalesCode_.
        while (this.dataOut().fetch()) {
            String salesCode = this.dataOut().getString("SalesCode_");
            this.dataOut().setValue("SalesName", userList.getName(salesCode));
        }
        return true;
    }

    /**
     * Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal, e.g.
     * a'b becomes a''b; null passes through as null.
     */
    private static String escapeString(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public boolean detail() throws DataValidateException, ParseException {
        DataRow headIn = this.dataIn().head();
        // Same choice as search, but here an empty code from either source stops the request with
        // a validation error.
        String salesCode = AllowSearchAllCommission.isOn(this) ? headIn.getString("SalesCode_") : this.getUserCode();
        DataValidateException.stopRun(Lang.as("业务代码不允许为空！"), Utils.isEmpty(salesCode));
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun(Lang.as("查询年月不允许为空！"), Utils.isEmpty(ym));
        // Both ends come from the month named by YM_, and between includes both, so every day of
        // that month is covered.
        String beginDate = new Datetime(ym).toMonthBof().getDate();
        String endDate = new Datetime(ym).toMonthEof().getDate();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "sales_commission_detail");
        ds.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", this.getCorpNo(), beginDate, endDate);
        ds.add("and SalesCode_='%s'", escapeString(salesCode));
        ds.open();

        // Batch cache of customer records, used below to turn each row's CusCode_ into a short
        // name.
        BatchCache<CusInfoEntity> cusInfos = EntityQuery.findBatch(this, CusInfoEntity.class);
        this.dataOut().appendDataSet(ds);
        while (this.dataOut().fetch()) {
            this.dataOut().setValue("CusName_",
                    cusInfos.getOrDefault(CusInfoEntity::getShortName_, this.dataOut().getString("CusCode_")));
            String salesCode2 = this.dataOut().getString("SalesCode_");
            this.dataOut().setValue("SalesName_", userList.getName(salesCode2));
            String userCode = this.dataOut().getString("UserCode_");
            this.dataOut().setValue("UserName_", userList.getName(userCode));
        }
        return true;
    }
}
