/*
 * Maintains per-customer commission settings in t_commission_cus_set. Each row is keyed by
 * company, current year, customer and sales person. search lists the current year's settings with
 * the customer short name and sales name joined in. append and appendFromExcel create rows, taking
 * the sales person from the customer master rather than from input; download and modify then
 * locate a row by the CusCode_ and SalesCode_ pair that append returns. findBusinessRatio reads
 * the sales bonus ratio of a setting whose date range covers today, and values placed into raw SQL
 * text by MysqlQuery pass through escapeSql first.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.ISystemTable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;

@Component
@Scope("prototype")
public class SvrCusCommissionSet extends CustomService {
    /**
     * Supplies the user-info table name that search and download join on to turn SalesCode_ into
     * SalesName_.
     */
    @Autowired
    private ISystemTable systemTable;

    /**
     * Results are limited to the caller's company and the current calendar year. The inner joins
     * drop any setting whose customer or sales person has no matching record, so such rows never
     * appear in the list.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("cs.CorpNo_", this.getCorpNo());
        f.byField("cs.Year_", new Datetime().getYear());
        if (headIn.hasValue("SalesCode_")) {
            f.byField("cs.SalesCode_", headIn.getString("SalesCode_"));
        }

        // The search text is matched against the customer code, full name, short name and PYCode_
        // together, so one input box finds a customer by any of them.
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"cs.CusCode_", "ci.Name_", "ci.ShortName_", "ci.PYCode_"}, headIn.getString("SearchText_"));
        }

        f.add("select cs.*,ci.ShortName_ as CusName_,ui.Name_ as SalesName_ from %s cs ", new Object[]{"t_commission_cus_set"});
        f.add("inner join %s as ci on cs.CorpNo_=ci.CorpNo_ and cs.CusCode_=ci.Code_", new Object[]{"cusinfo"});
        f.add("inner join %s as ui on cs.CorpNo_=ui.CorpNo_ and cs.SalesCode_=ui.Code_", new Object[]{this.systemTable.getUserInfo()});
        DataSet dataSet = f.open();
        this.dataOut().appendDataSet(dataSet);
        return true;
    }

    /**
     * Creates one setting for the current year. The sales person is not read from input but taken
     * from the customer record, so the row key depends on the customer master at the time of the
     * call.
     */
    public boolean append() throws DataValidateException, CusNotFindException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("客户代码不允许为空"), !headIn.hasValue("CusCode_"));
        DataValidateException.stopRun(Lang.as("生效日期不允许为空"), !headIn.hasValue("BeginDate_"));
        DataValidateException.stopRun(Lang.as("失效日期不允许为空"), !headIn.hasValue("EndDate_"));
        DataValidateException.stopRun(Lang.as("客户佣金比例不允许为空"), !headIn.hasValue("CusScale_"));
        DataValidateException.stopRun(Lang.as("客户佣金额度不允许为空"), !headIn.hasValue("CusAmount_"));
        DataValidateException.stopRun(Lang.as("业务奖金比例不允许为空"), !headIn.hasValue("SalesScale_"));
        String cusCode = headIn.getString("CusCode_");
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // A customer code missing from the batch cache raises CusNotFindException. A customer with
        // an empty SalesCode_ is rejected next, because SalesCode_ is part of the row key and of
        // the duplicate check.
        String salesCode = ((CusInfoEntity)((CusInfoEntity)cusList.get(new String[]{cusCode}).orElseThrow(() -> {
            return new CusNotFindException(cusCode);
        }))).getSalesCode_();
        if (Utils.isEmpty(salesCode)) {
            throw new WorkingException(String.format(Lang.as("客户 %s 还未维护主责业务，不允许增加！"), cusCode));
        } else {
            String year = (new Datetime()).getYear();
            // Only the begin date's year is compared with the current year, so Year_ written below
            // always equals the year of BeginDate_; a begin date in any other year is refused.
            String beginYear = headIn.getFastDate("BeginDate_").getYear();
            if (!beginYear.equals(year)) {
                throw new WorkingException(Lang.as("生效日期必须为当年！"));
            } else {
                // Looks for an existing row with the same company, year, customer and sales
                // person; a match aborts the call, so this method never creates a second setting
                // for that key.
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select * from %s", new Object[]{"t_commission_cus_set"});
                ds.add("where CorpNo_='%s' and Year_=%s", new Object[]{escapeSql(this.getCorpNo()), year});
                ds.add("and CusCode_='%s' and SalesCode_='%s'", new Object[]{escapeSql(cusCode), escapeSql(salesCode)});
                ds.open();
                DataValidateException.stopRun(String.format(Lang.as("客户【%s】与业务人员【%s】已经存在佣金设置记录，请勿重复添加"), cusCode, salesCode), !ds.eof());
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("Year_", year);
                ds.setValue("CusCode_", cusCode);
                ds.setValue("SalesCode_", salesCode);
                ds.setValue("BeginDate_", headIn.getFastDate("BeginDate_"));
                ds.setValue("EndDate_", headIn.getFastDate("EndDate_"));
                ds.setValue("CusScale_", headIn.getDouble("CusScale_"));
                ds.setValue("CusAmount_", headIn.getDouble("CusAmount_"));
                ds.setValue("SalesScale_", headIn.getDouble("SalesScale_"));
                ds.setValue("Remark_", headIn.getString("Remark_"));
                // AppUser_ and AppDate_ record who created the row and are written only by the two
                // append paths; modify touches just the Update fields.
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
                // The key pair is echoed back so the caller can pass it straight to download or
                // modify.
                DataRow headOut = this.dataOut().head();
                headOut.setValue("CusCode_", cusCode);
                headOut.setValue("SalesCode_", salesCode);
                return true;
            }
        }
    }

    /**
     * Requires both key codes and returns the current-year row with SalesName_ joined; when no row
     * matches, a DataValidateException is raised instead of an empty result.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("客户代码不允许为空"), !headIn.hasValue("CusCode_"));
        DataValidateException.stopRun(Lang.as("主责业务代码不允许为空"), !headIn.hasValue("SalesCode_"));
        String cusCode = headIn.getString("CusCode_");
        String salesCode = headIn.getString("SalesCode_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select cs.*,ui.Name_ as SalesName_ from %s as cs", new Object[]{"t_commission_cus_set"});
        ds.add("inner join %s as ui on cs.CorpNo_=ui.CorpNo_ and cs.SalesCode_=ui.Code_", new Object[]{this.systemTable.getUserInfo()});
        ds.add("where cs.CorpNo_='%s' and cs.Year_=%s", new Object[]{escapeSql(this.getCorpNo()), (new Datetime()).getYear()});
        ds.add("and cs.CusCode_='%s' and cs.SalesCode_='%s'", new Object[]{escapeSql(cusCode), escapeSql(salesCode)});
        ds.open();
        DataValidateException.stopRun(Lang.as("记录不存在"), ds.eof());
        // Only the current row of the result is copied into the output head.
        this.dataOut().head().copyValues(ds.current());
        return true;
    }

    /**
     * Updates the dates, ratios, amount and remark of an existing current-year setting; CusCode_,
     * SalesCode_, Year_ and the creation fields are left as stored.
     */
    public boolean modify() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("客户代码不允许为空"), !headIn.hasValue("CusCode_"));
        DataValidateException.stopRun(Lang.as("主责业务代码不允许为空"), !headIn.hasValue("SalesCode_"));
        DataValidateException.stopRun(Lang.as("起始日期不允许为空"), !headIn.hasValue("BeginDate_"));
        DataValidateException.stopRun(Lang.as("失效日期不允许为空"), !headIn.hasValue("EndDate_"));
        DataValidateException.stopRun(Lang.as("客户佣金比例不允许为空"), !headIn.hasValue("CusScale_"));
        DataValidateException.stopRun(Lang.as("客户佣金额度不允许为空"), !headIn.hasValue("CusAmount_"));
        DataValidateException.stopRun(Lang.as("业务奖金比例不允许为空"), !headIn.hasValue("SalesScale_"));
        String cusCode = headIn.getString("CusCode_");
        String salesCode = headIn.getString("SalesCode_");
        String year = new Datetime().getYear();
        String beginYear = headIn.getFastDate("BeginDate_").getYear();
        // Same current-year rule as append, so an edited begin date cannot fall outside the year
        // stored in Year_.
        if (!beginYear.equals(year)) {
            throw new WorkingException(Lang.as("生效日期必须为当年！"));
        } else {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", new Object[]{"t_commission_cus_set"});
            ds.add("where CorpNo_='%s' and Year_=%s", new Object[]{escapeSql(this.getCorpNo()), year});
            ds.add("and CusCode_='%s' and SalesCode_='%s'", new Object[]{escapeSql(cusCode), escapeSql(salesCode)});
            ds.open();
            DataValidateException.stopRun(String.format(Lang.as("客户【%s】与业务人员【%s】佣金设置记录不存在，修改失败"), cusCode, salesCode), ds.eof());
            ds.edit();
            ds.setValue("BeginDate_", headIn.getFastDate("BeginDate_"));
            ds.setValue("EndDate_", headIn.getFastDate("EndDate_"));
            ds.setValue("CusScale_", headIn.getDouble("CusScale_"));
            ds.setValue("CusAmount_", headIn.getDouble("CusAmount_"));
            ds.setValue("SalesScale_", headIn.getDouble("SalesScale_"));
            ds.setValue("Remark_", headIn.getString("Remark_"));
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
            return true;
        }
    }

    /**
     * Applies append's checks to every imported row, but skips rows whose key already exists
     * instead of failing. The first row that fails a check stops the import with an exception.
     */
    public boolean appendFromExcel() throws DataValidateException, CusNotFindException, WorkingException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("导入数据为空，无法导入"), dataIn.eof());
        // Rewinds the cursor so the fetch loop walks the rows from the first one.
        dataIn.first();

        while(dataIn.fetch()) {
            DataRow headIn = dataIn.current();
            DataValidateException.stopRun(Lang.as("客户代码不允许为空"), !headIn.hasValue("CusCode_"));
            DataValidateException.stopRun(Lang.as("生效日期不允许为空"), !headIn.hasValue("BeginDate_"));
            DataValidateException.stopRun(Lang.as("失效日期不允许为空"), !headIn.hasValue("EndDate_"));
            DataValidateException.stopRun(Lang.as("客户佣金比例不允许为空"), !headIn.hasValue("CusScale_"));
            DataValidateException.stopRun(Lang.as("客户佣金额度不允许为空"), !headIn.hasValue("CusAmount_"));
            DataValidateException.stopRun(Lang.as("业务奖金比例不允许为空"), !headIn.hasValue("SalesScale_"));
            String cusCode = headIn.getString("CusCode_");
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            // Each row's sales person comes from its customer record, exactly as in append.
            String salesCode = ((CusInfoEntity)((CusInfoEntity)cusList.get(new String[]{cusCode}).orElseThrow(() -> {
                return new CusNotFindException(cusCode);
            }))).getSalesCode_();
            if (Utils.isEmpty(salesCode)) {
                throw new WorkingException(String.format(Lang.as("客户 %s 还未维护主责业务，不允许增加！"), cusCode));
            }

            String year = (new Datetime()).getYear();
            String beginYear = headIn.getFastDate("BeginDate_").getYear();
            if (!beginYear.equals(year)) {
                throw new WorkingException(Lang.as("生效日期必须为当年！"));
            }

            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", new Object[]{"t_commission_cus_set"});
            ds.add("where CorpNo_='%s' and Year_=%s", new Object[]{escapeSql(this.getCorpNo()), year});
            ds.add("and CusCode_='%s' and SalesCode_='%s'", new Object[]{escapeSql(cusCode), escapeSql(salesCode)});
            ds.open();
            // Existing rows are left untouched, so importing the same sheet twice neither updates
            // nor duplicates them.
            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("Year_", year);
                ds.setValue("CusCode_", cusCode);
                ds.setValue("SalesCode_", salesCode);
                ds.setValue("BeginDate_", headIn.getFastDate("BeginDate_"));
                ds.setValue("EndDate_", headIn.getFastDate("EndDate_"));
                ds.setValue("CusScale_", headIn.getDouble("CusScale_"));
                ds.setValue("CusAmount_", headIn.getDouble("CusAmount_"));
                ds.setValue("SalesScale_", headIn.getDouble("SalesScale_"));
                ds.setValue("Remark_", headIn.getString("Remark_"));
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
            }
        }

        return true;
    }

    /**
     * Returns the SalesScale_ of the first setting for this customer whose BeginDate_ to EndDate_
     * range contains today (BETWEEN includes both ends), regardless of year or sales person. With
     * no match, the output is 0. If two settings cover today, the value comes from whichever row
     * the database returns first.
     */
    public boolean findBusinessRatio() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("客户代码不允许为空"), !headIn.hasValue("CusCode_"));
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("CusCode_", headIn.getString("CusCode_"));
        // Today's FastDate is written into the condition as a quoted literal.
        f.byParam(String.format("'%s' between BeginDate_ and EndDate_", new FastDate()));
        f.add("select SalesScale_ from %s", new Object[]{"t_commission_cus_set"});
        DataSet dataSet = f.open();
        if (dataSet.eof()) {
            this.dataOut().head().setValue("SalesScale_", 0);
        } else {
            this.dataOut().head().setValue("SalesScale_", dataSet.getDouble("SalesScale_"));
        }
        return true;
    }

    /**
     * Makes a value usable inside a single-quoted SQL literal: null becomes an empty string, and
     * each backslash and each quote is doubled. For example, O'Neil becomes O''Neil and a\b
     * becomes a\\b.
     */
    private static String escapeSql(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }
}
