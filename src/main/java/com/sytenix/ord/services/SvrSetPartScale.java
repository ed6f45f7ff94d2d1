/*
 * Maintains per-part commission scales: each part_level_scale_detail row holds three LevelScale
 * values for one company, part and effective date, plus a Final_ flag. Drafts dated today are
 * created by append or importBatchExcel, their scales are changed by modify, save and importExcel,
 * and update, confirm and cancel set or clear Final_. Setting Final_ copies the detail row's
 * scales into part_level_scale_total through updateTotal, which looks the total up by part alone
 * and only moves it to a later NewDate_; clearing it deletes, through cancelTotal, the total row
 * whose NewDate_ equals that date. The search methods read detail or total rows joined to PartInfo
 * for descriptions.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;

/**
 * 提成比例设置
 */
@Description("提成比例设置")
@Component
@Scope("prototype")
public class SvrSetPartScale extends CustomService {

    /**
     * Lists detail rows with part description, spec and Classify_, applying only the filters
     * present in the head.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("pd.CorpNo_", this.getCorpNo());
        // Only DateFrom_ is checked; DateTo_ is read with it as the upper bound.
        if (headIn.hasValue("DateFrom_")) {
            query.byBetween("pd.EffectDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // Matches the search text against part code, description or spec.
            query.byLink(new String[]{"pd.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Final_")) {
            query.byField("pd.Final_", headIn.getBoolean("Final_"));
        }
        // MaxRecord_ caps the number of rows returned.
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }
        query.add("select pd.*,pi.Desc_,pi.Spec_,pi.Classify_");
        query.add("from %s pd", "part_level_scale_detail");
        // Inner join, so detail rows without a PartInfo row for the same company and code are left
        // out.
        query.add("inner join %s pi on pd.CorpNo_=pi.CorpNo_ and pd.PartCode_=pi.Code_", "PartInfo");
        query.setOrderText("order by pd.EffectDate_,pd.PartCode_");
        query.openReadonly();

        this.dataOut().appendDataSet(query.dataSet());
        return true;
    }

    /**
     * 下载
     */
    @DataValidates({
            @DataValidate(value = "PartCode_", message = "%s 不允许为空！"),
            @DataValidate(value = "EffectDate_", message = "%s 不允许为空！")
    })
    public DataSet download(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        String partCode = headIn.getString("PartCode_");
        String effectDate = headIn.getString("EffectDate_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "part_level_scale_detail");
        ds.add("where CorpNo_='%s' and EffectDate_='%s'", this.getCorpNo(), escapeString(effectDate));
        ds.add("and PartCode_='%s'", escapeString(partCode));
        ds.open();
        if (ds.eof()) {
            ds.setState(0);
            ds.setMessage(Lang.as("没有找到对应的记录"));
        } else {
            ds.setState(1);
        }
        return ds;
    }

    /**
     * Lists parts that can still be given a draft for today, filtered by the optional brand, class
     * and search fields.
     */
    public boolean searchPart() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("pi.CorpNo_", this.getCorpNo());
        // These three conditions drop parts by Used_, UPControl_ and Classify_; Classify_ 2 is the
        // same class importBatchExcel refuses.
        query.byParam("pi.Used_<2");
        query.byParam("pi.UPControl_>-1");
        query.byParam("pi.Classify_<>2");
        if (headIn.hasValue("Brand_")) {
            query.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // When the search text yields a non-empty list, those codes are matched exactly
            // through byRange; otherwise the text is a fuzzy match over code, description, spec
            // and PYCode_.
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                query.byRange("pi.Code_", items.toArray(new String[]{}));
            } else {
                query.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_", "pi.PYCode_"},
                        headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Class1_")) {
            query.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            query.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            query.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // Excludes parts that already have a detail row dated today, the date append uses, so the
        // list offers only parts append would still insert.
        query.byParam(String.format("not exists(select * from %s where CorpNo_='%s' and EffectDate_='%s' and PartCode_=pi.Code_)",
                "part_level_scale_detail", this.getCorpNo(), new Datetime().getDate()));
        query.add("select pi.* from %s pi", "PartInfo");
        query.setOrderText("order by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
        query.openReadonly();
        this.dataOut().appendDataSet(query.dataSet());
        return true;
    }

    //提成综合比例查询
    public boolean searchNewScale() {
        // Lists total rows by NewDate_ and part, with the same date, text and row-limit filters as
        // search.
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("pt.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("DateFrom_")) {
            query.byBetween("pt.NewDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            query.byLink(new String[]{"pt.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }
        query.add("select pt.*,pi.Desc_,pi.Spec_,pi.Classify_");
        query.add("from %s pt", "part_level_scale_total");
        query.add("inner join %s pi on pt.CorpNo_=pi.CorpNo_ and pt.PartCode_=pi.Code_", "PartInfo");
        query.setOrderText("order by pt.NewDate_,pt.PartCode_");
        query.openReadonly();

        this.dataOut().appendDataSet(query.dataSet());
        return true;
    }

    /**
     * Creates a non-final draft with all three scales at zero, dated today, for each incoming
     * PartCode_; parts that already have a row for today are skipped, so a repeat call adds
     * nothing.
     */
    public boolean append() {
        DataSet dataIn = this.dataIn();
        String effectDate = new Datetime().getDate();
        MysqlQuery ds = new MysqlQuery(this);
        dataIn.first();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            // The single query object is reused, so clear drops the previous part's SQL and rows
            // before the next lookup.
            ds.clear();
            ds.add("select * from %s", "part_level_scale_detail");
            ds.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'", this.getCorpNo(), effectDate,
                    escapeString(partCode));
            ds.open();
            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("EffectDate_", effectDate);
                ds.setValue("PartCode_", partCode);
                ds.setValue("LevelScale1_", 0);
                ds.setValue("LevelScale2_", 0);
                ds.setValue("LevelScale3_", 0);
                ds.setValue("Final_", false);
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            }
        }
        return true;
    }

    /**
     * Overwrites the three scales of the one detail row named by the head's PartCode_ and
     * EffectDate_; unlike importExcel it does not restrict the update to drafts.
     */
    public boolean modify() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));
        String effectDate = headIn.getString("EffectDate_");
        DataValidateException.stopRun(Lang.as("生效日期不允许为空！"), Utils.isEmpty(effectDate));
        BatchScript batch = new BatchScript(this);
        batch.add("update %s", "part_level_scale_detail");
        // The scales are written as bare numbers, so they stay unquoted in the SQL.
        batch.add("set LevelScale1_=%s,LevelScale2_=%s,LevelScale3_=%s,",
                headIn.getDouble("LevelScale1_"), headIn.getDouble("LevelScale2_"), headIn.getDouble("LevelScale3_"));
        batch.add("UpdateUser_='%s',UpdateDate_='%s'", this.getUserCode(), new Datetime());
        batch.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'",
                this.getCorpNo(), escapeString(effectDate), escapeString(partCode));
        batch.exec();
        return true;
    }

    /**
     * Sets Final_ on one detail row, then keeps the total in step: true runs updateTotal with the
     * date read by getFastDate, false runs cancelTotal with the date string as given.
     */
    public boolean update() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));
        String effectDate = headIn.getString("EffectDate_");
        DataValidateException.stopRun(Lang.as("生效日期不允许为空！"), Utils.isEmpty(effectDate));
        BatchScript batch = new BatchScript(this);
        batch.add("update %s", "part_level_scale_detail");
        batch.add("set Final_=%s,UpdateUser_='%s',UpdateDate_='%s'",
                headIn.getBoolean("Final_"), this.getUserCode(), new Datetime());
        batch.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'",
                this.getCorpNo(), escapeString(effectDate), escapeString(partCode));
        batch.exec();
        if (headIn.getBoolean("Final_")) {
            updateTotal(partCode, headIn.getFastDate("EffectDate_"), new MysqlQuery(this));
        } else {
            cancelTotal(partCode, effectDate, new MysqlQuery(this));
        }
        return true;
    }

    /**
     * Clears Final_ for every incoming row; the updates are collected into one batch that runs
     * after the loop, while each matching total row is deleted inside the loop as it is reached.
     */
    public boolean cancel() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("传入数据为空！"), dataIn.eof());
        MysqlQuery ds = new MysqlQuery(this);
        BatchScript batch = new BatchScript(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            String effectDate = dataIn.getString("EffectDate_");
            batch.add("update %s", "part_level_scale_detail");
            batch.add("set Final_=false,UpdateUser_='%s',UpdateDate_='%s'", this.getUserCode(), new Datetime());
            batch.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'",
                    this.getCorpNo(), escapeString(effectDate), escapeString(partCode));
            // Separates the per-row statements so the batch holds one update for each input row.
            batch.addSemicolon();
            cancelTotal(partCode, effectDate, ds);
        }
        batch.exec();
        return true;
    }

    /**
     * Deletes the total row whose NewDate_ equals the given date; if the total has since moved to
     * another date, nothing is removed. Takes the caller's query object so loops reuse one
     * instance.
     */
    private void cancelTotal(String partCode, String effectDate, MysqlQuery ds) {
        ds.clear();
        ds.add("select * from %s", "part_level_scale_total");
        ds.add("where CorpNo_='%s' and NewDate_='%s' and PartCode_='%s'", this.getCorpNo(),
                escapeString(effectDate), escapeString(partCode));
        ds.open();
        if (!ds.eof()) {
            ds.delete();
        }
    }

    private static String escapeString(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Marks every incoming row final; updateTotal runs inside the loop before batch.exec, so it
     * copies the scales already stored for that row, while Final_ itself is written only when the
     * batch runs after the loop.
     */
    public boolean confirm() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("传入数据为空！"), dataIn.eof());
        MysqlQuery ds = new MysqlQuery(this);
        BatchScript batch = new BatchScript(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            Datetime effectDate = dataIn.getFastDate("EffectDate_");
            batch.add("update %s", "part_level_scale_detail");
            batch.add("set Final_=true,UpdateUser_='%s',UpdateDate_='%s'", this.getUserCode(), new Datetime());
            batch.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'",
                    this.getCorpNo(), effectDate, escapeString(partCode));
            batch.addSemicolon();
            updateTotal(partCode, effectDate, ds);
        }
        batch.exec();
        return true;
    }

    /**
     * Deletes each named detail row with its own query; rows not found and rows already final are
     * skipped without error.
     */
    public boolean delete() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("传入数据为空！"), dataIn.eof());
        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            String effectDate = dataIn.getString("EffectDate_");
            ds.clear();
            ds.add("select * from %s", "part_level_scale_detail");
            ds.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'",
                    this.getCorpNo(), escapeString(effectDate), escapeString(partCode));
            ds.open();
            if (!ds.eof() && !ds.getBoolean("Final_")) {
                ds.delete();
            }
        }
        return true;
    }

    /**
     * Writes the three scales of each incoming row in one batch, whatever its Final_ value.
     */
    public boolean save() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("传入数据为空！"), dataIn.eof());
        BatchScript batch = new BatchScript(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            String effectDate = dataIn.getString("EffectDate_");
            batch.add("update %s", "part_level_scale_detail");
            batch.add("set LevelScale1_=%s,LevelScale2_=%s,LevelScale3_=%s,",
                    dataIn.getDouble("LevelScale1_"), dataIn.getDouble("LevelScale2_"), dataIn.getDouble("LevelScale3_"));
            batch.add("UpdateUser_='%s',UpdateDate_='%s'", this.getUserCode(), new Datetime());
            batch.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'",
                    this.getCorpNo(), escapeString(effectDate), escapeString(partCode));
            batch.addSemicolon();
        }
        batch.exec();
        return true;
    }

    //更新提成综合比例
    private void updateTotal(String partCode, Datetime effectDate, MysqlQuery ds) {
        // First reads the detail row for this part and date; record holds its scales for the
        // copies below.
        ds.clear();
        ds.add("select * from %s", "part_level_scale_detail");
        ds.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'",
                this.getCorpNo(), effectDate, escapeString(partCode));
        ds.openReadonly();
        DataRow record = ds.current();

        ds.clear();
        ds.add("select * from %s", "part_level_scale_total");
        // The total is found by company and part only, not by date.
        ds.add("where CorpNo_='%s' and PartCode_='%s'", this.getCorpNo(), escapeString(partCode));
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("NewDate_", effectDate);
            ds.setValue("PartCode_", partCode);
            ds.copyRecord(record, new String[]{"LevelScale1_", "LevelScale2_", "LevelScale3_"});
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.setValue("AppUser_", this.getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();
        } else {
            // Only a strictly later date replaces the total: a total dated day 10 is updated by a
            // confirmation for day 12, but one for day 8 or day 10 leaves it as it is.
            if (ds.getFastDate("NewDate_").compareTo(effectDate) < 0) {
                ds.edit();
                ds.setValue("NewDate_", effectDate);
                ds.copyRecord(record, new String[]{"LevelScale1_", "LevelScale2_", "LevelScale3_"});
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
            }
        }
    }

    //导入Excel文件
    public boolean importExcel() throws DataValidateException {
        // Changes the scales of existing drafts from the imported rows in one batch.
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("传入数据为空！"), dataIn.eof());
        BatchScript batch = new BatchScript(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            String effectDate = dataIn.getString("EffectDate_");
            batch.add("update %s", "part_level_scale_detail");
            batch.add("set LevelScale1_=%s,LevelScale2_=%s,LevelScale3_=%s,",
                    dataIn.getDouble("LevelScale1_"), dataIn.getDouble("LevelScale2_"), dataIn.getDouble("LevelScale3_"));
            batch.add("UpdateUser_='%s',UpdateDate_='%s'", this.getUserCode(), new Datetime());
            // Final_=0 limits each update to drafts; finalized or missing rows stay as they are
            // and no row is created.
            batch.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s' and Final_=0",
                    this.getCorpNo(), escapeString(effectDate), escapeString(partCode));
            batch.addSemicolon();
        }
        batch.exec();
        return true;
    }

    //批量导入
    public boolean importBatchExcel() throws PartNotFindException, WorkingException {
        // Creates or updates today's draft for each imported part with the imported scales.
        DataSet dataIn = this.dataIn();
        String effectDate = new Datetime().getDate();
        dataIn.first();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            // The part must exist and must not have Classify_ 2; either exception ends the import,
            // with earlier rows already posted.
            PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode)
                    .orElseThrow(() -> new PartNotFindException(partCode));
            if (item.getClassify_() == 2) {
                throw new WorkingException(String.format(Lang.as("料号 %s 为子项商品，不允许导入!"), partCode));
            }
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "part_level_scale_detail");
            ds.add("where CorpNo_='%s' and EffectDate_='%s' and PartCode_='%s'",
                    this.getCorpNo(), effectDate, escapeString(partCode));
            ds.open();
            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("EffectDate_", effectDate);
                ds.setValue("PartCode_", partCode);
                ds.setValue("LevelScale1_", dataIn.getDouble("LevelScale1_"));
                ds.setValue("LevelScale2_", dataIn.getDouble("LevelScale2_"));
                ds.setValue("LevelScale3_", dataIn.getDouble("LevelScale3_"));
                ds.setValue("Final_", false);
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            } else {
                // A row already final for today keeps its scales; only a draft takes the imported
                // values.
                if (!ds.getBoolean("Final_")) {
                    ds.edit();
                    ds.setValue("LevelScale1_", dataIn.getDouble("LevelScale1_"));
                    ds.setValue("LevelScale2_", dataIn.getDouble("LevelScale2_"));
                    ds.setValue("LevelScale3_", dataIn.getDouble("LevelScale3_"));
                    ds.post();
                }
            }
        }
        return true;
    }
}
