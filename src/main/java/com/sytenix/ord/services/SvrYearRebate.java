/*
 * Serves yearly customer rebate figures. search lists period totals from cus_year_rebate_total
 * with customer short names. detail lists one customer's document lines from
 * cus_year_rebate_detail over a month range, adding salesperson and customer names. save writes
 * edited target and amount columns back to the totals. Each method reads its parameters from
 * dataIn, and search and detail append their results to dataOut; the instance is prototype-scoped.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.text.ParseException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;

@Description("年度返点统计")
@Component
@Scope("prototype")
public class SvrYearRebate extends CustomService {

    /**
     * Resolves SalesCode_ to a user name for each detail row.
     */
    @Autowired
    private UserList userList;

    /*
     * 年度返点统计查询
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // The company is always a filter, while period bounds, customer code and CusType_ are
        // added only when present. An empty head therefore lists every total of the company,
        // ordered by YMFrom_.
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("YMFrom_"))
            f.byField("YMFrom_", headIn.getString("YMFrom_"));
        if (headIn.hasValue("YMTo_"))
            f.byField("YMTo_", headIn.getString("YMTo_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("CusType_"))
            f.byLink(new String[] {"CusType_"}, headIn.getString("CusType_"));

        f.add("select * from %s", "cus_year_rebate_total");
        f.setOrderText("order by YMFrom_");
        f.openReadonly();

        // 客户名称
        var cl = EntityQuery.findBatch(this, CusInfoEntity.class);

        // Totals are copied into dataOut, then each row gets CusName_ from the batch customer
        // lookup keyed by its CusCode_.
        this.dataOut().appendDataSet(f.dataSet());
        while (this.dataOut().fetch()) {
            this.dataOut().setValue("CusName_",
                    cl.getOrDefault(CusInfoEntity::getShortName_, this.dataOut().getString("CusCode_")));
        }
        return true;
    }

    // 年度返点详情列表
    public boolean detail() throws DataValidateException, ParseException {
        DataRow headIn = this.dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        // A detail listing needs a customer code; an empty one stops the call before any query.
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));

        String ymFrom = headIn.getString("YMFrom_");
        // The range widens to whole months, from the first day of the YMFrom_ month to the last
        // day of the YMTo_ month, compared inclusively against TBDate_.
        String beginDate = new Datetime(ymFrom).toMonthBof().getDate();
        String ymTo = headIn.getString("YMTo_");
        String endDate = new Datetime(ymTo).toMonthEof().getDate();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cus_year_rebate_detail");
        ds.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", this.getCorpNo(), beginDate, endDate);
        // The customer code is passed through safeString before entering the SQL text, and rows
        // come back ordered by date, document number and line.
        ds.add("and CusCode_='%s'", Utils.safeString(cusCode));
        ds.add("order by TBDate_,TBNo_,It_");
        ds.openReadonly();
        this.dataOut().appendDataSet(ds);

        var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // All rows belong to one customer, so its name is resolved once and copied into every row.
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

        while (this.dataOut().fetch()) {
            String salesCode = this.dataOut().getString("SalesCode_");
            this.dataOut().setValue("SalesName_", userList.getName(salesCode));
            this.dataOut().setValue("CusName_", cusName);
        }

        return true;
    }

    /*
     * 保存数据
     */
    public boolean save() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        // An empty input set is rejected before any statement is built.
        DataValidateException.stopRun(Lang.as("传入数据为空！"), dataIn.eof());

        // One UPDATE per input row is queued in the batch, and all of them run together on exec. A
        // row is matched by company, YMFrom_, YMTo_ and CusCode_, so input with no matching total
        // changes nothing.
        BatchScript bs = new BatchScript(this);
        while (dataIn.fetch()) {
            String cusCode = dataIn.getString("CusCode_");
            String ymFrom = dataIn.getString("YMFrom_");
            String ymTo = dataIn.getString("YMTo_");

            bs.add("update %s", "cus_year_rebate_total");
            bs.add("set LastYearAmount_=%s,AmountTarget_=%s,OverAmount_=%s,",
                    dataIn.getDouble("LastYearAmount_"), dataIn.getDouble("AmountTarget_"),
                    dataIn.getDouble("OverAmount_"));
            // Each updated total is stamped with the current user and the current time.
            bs.add("UpdateUser_='%s',UpdateDate_='%s'", this.getUserCode(), new Datetime());
            bs.add("where CorpNo_='%s' and YMFrom_='%s' and YMTo_='%s' and CusCode_='%s'", this.getCorpNo(),
                    Utils.safeString(ymFrom), Utils.safeString(ymTo), Utils.safeString(cusCode));
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }
}
