/*
 * Handles sales commission settlement. It lists the yearly settlement summaries for a corporation,
 * loads one summary with its per-customer detail rows, and edits the amounts on a summary that is
 * not yet confirmed. It can also confirm a summary and return one customer's part-detail rows.
 * Each method reads its keys from the input head and finds summary rows in
 * t_commission_sales_total by corporation and UID. Names come from the user cache or the customer
 * entity cache before the method returns. modify refuses once Final_ is set and updateFinal is
 * what sets it, so edits must happen before confirmation.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;

@Description("业务奖金结算")
@Component
@Scope("prototype")
public class SvrSalesCommission extends CustomService {

    /**
     * Turns salesperson codes into display names in search, download and getPartDetail.
     */
    @Autowired
    private UserList userList;

    /**
     * 业务奖金结算总表查询
     *
     * @return 业务奖金结算总表记录
     */
    public boolean search() {
        var headIn = dataIn().head();
        // 年份处理
        String year = headIn.getString("Year_");
        // With no Year_ in the input the current year is used, so an empty head returns only this
        // year's summaries for the caller's corporation.
        if (Utils.isEmpty(year)) {
            year = new Datetime().getYear();
        }
        // 查询结算总表
        var f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Year_", year);
        // The salesperson filter is optional; without it every summary of the year is returned.
        if (headIn.hasValue("SalesCode_")) {
            f.byField("SalesCode_", headIn.getString("SalesCode_"));
        }
        f.add("select * from %s", "t_commission_sales_total");
        f.open();
        // 返回结算总表记录
        dataOut().appendDataSet(f.dataSet());
        // Runs over the output after the records are appended, filling SalesName_ row by row from
        // each row's SalesCode_.
        while (dataOut().fetch()) {
            String salesCode = dataOut().getString("SalesCode_");
            dataOut().setValue("SalesName_", userList.getName(salesCode));
        }
        return true;
    }

    /**
     * 业务奖金结算记录下载
     *
     * @return 业务奖金结算记录
     * @throws DataException 数据集错误
     */
    public boolean download() throws DataException {
        var headIn = dataIn().head();
        // 单号验证
        String salesUID = headIn.getString("SalesUID_");
        // An empty UID stops the call before any query runs.
        DataValidateException.stopRun(Lang.as("业务结算记录号不允许为空！"), Utils.isEmpty(salesUID));
        // 查询结算总表
        var ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and UID_='%s'",
                "t_commission_sales_total", getCorpNo(), salesUID);
        ds.open();
        // eof right after open means no summary matched this corporation and UID.
        if (ds.eof()) {
            throw new WorkingException(Lang.as("客户结算记录不存在！"));
        }
        // The summary columns go to the output head and the detail rows to the output body, so a
        // caller reads one settlement as head plus lines.
        dataOut().head().copyValues(ds.current());
        // 结算人员
        dataOut().head().setValue("SalesName_", userList.getName(ds.getString("SalesCode_")));
        // 查询结算单详细记录
        ds.clear();
        ds.add("select * from %s where CorpNo_='%s' and SalesUID_='%s'",
                "t_commission_sales_cus_detail", getCorpNo(), salesUID);
        ds.open();
        dataOut().appendDataSet(ds);

        // A batch cache serves the per-row customer lookups below, each keyed by the row's
        // CusCode_ and yielding the short name.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut().getString("CusCode_")));
        }
        return true;
    }

    /**
     * 业务奖金结算修改
     *
     * @return true
     * @throws DataValidateException 数据验证错误
     * @throws WorkingException      工作错误
     */
    public boolean modify() throws DataValidateException, WorkingException {
        var headIn = dataIn().head();
        // 单号验证
        String salesUID = headIn.getString("SalesUID_");
        DataValidateException.stopRun(Lang.as("业务结算记录号不允许为空！"), Utils.isEmpty(salesUID));
        // 查询结算总表
        var ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and UID_='%s'",
                "t_commission_sales_total", getCorpNo(), salesUID);
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(Lang.as("客户结算记录不存在！"));
        }
        // A confirmed summary (Final_ true) is locked against edits; only records not yet passed
        // through updateFinal reach the edit below.
        DataValidateException.stopRun(Lang.as("业务结算记录已确认，不允许修改！"), ds.getBoolean("Final_"));
        ds.edit();
        // Both amounts are stored exactly as sent; nothing here derives TAmount_ from DiffAmount_,
        // so the caller must send matching values.
        ds.setValue("DiffAmount_", headIn.getDouble("DiffAmount_"));
        ds.setValue("TAmount_", headIn.getDouble("TAmount_"));
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * 业务结算单确认
     *
     * @return true
     * @throws DataValidateException 数据验证错误
     * @throws WorkingException      工作错误
     */
    public boolean updateFinal() throws DataValidateException, WorkingException {
        var headIn = dataIn().head();
        // 单号验证
        String salesUID = headIn.getString("SalesUID_");
        DataValidateException.stopRun(Lang.as("业务结算记录号不允许为空！"), Utils.isEmpty(salesUID));
        // 权限验证
        PassportRecord ps = new PassportRecord(this, "sell.base.manage");
        DataValidateException.stopRun(Lang.as("您没有审核权限，无法审核！"), !ps.isFinish());
        // 查询结算总表
        var ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and UID_='%s'",
                "t_commission_sales_total", getCorpNo(), salesUID);
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(Lang.as("客户结算记录不存在！"));
        }
        // Final_ is not checked first, so confirming an already confirmed summary only rewrites
        // the update user and time.
        ds.edit();
        ds.setValue("Final_", true);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * Returns the part-detail rows of one customer within one settlement. The head carries the
     * customer's short name and, when rows exist, the salesperson's name.
     */
    public boolean getPartDetail() throws DataValidateException, ServiceExecuteException {
        var headIn = dataIn().head();
        // 单号验证
        String salesUID = headIn.getString("SalesUID_");
        DataValidateException.stopRun(Lang.as("业务结算记录号不允许为空！"), Utils.isEmpty(salesUID));
        // 客户代码验证
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));
        // 查询业务人员结算单客户部分明细
        var ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and SalesUID_='%s' and CusCode_='%s'",
                "t_commission_sales_part_detail", getCorpNo(), salesUID, cusCode);
        ds.open();
        // 客户名称
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // CusName_ is set even when the customer has no part-detail rows.
        dataOut().head().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        // SalesName_ comes from the first row's SalesCode_ and is left unset when the query
        // returned nothing.
        if (!ds.eof()) {
            // 结算人员
            dataOut().head().setValue("SalesName_", userList.getName(ds.getString("SalesCode_")));
        }
        dataOut().appendDataSet(ds);
        return true;
    }
}
