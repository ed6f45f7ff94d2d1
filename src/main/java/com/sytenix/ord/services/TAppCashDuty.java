/*
 * Runs the cash hand-over sheets stored in CashDutyH: listing them, creating one, settling it and
 * confirming it. A sheet moves through three states in order. append creates it unlocked with zero
 * totals and the caller as the on-duty AppUser_. modify is called only by that user; it sums the
 * user's final TranB2H orders of types BE and AI since AppDate_ into the sheet and sets Lock_.
 * update_status1 is then called by a different user; it sets Status_ to 1 and Final_ true and
 * records that user as UpdateUser_. The private exists* checks decide when a new sheet or a
 * settlement is allowed.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.text.ParseException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.admin.utils.BuildTBNo;

/**
 * Prototype scope gives each lookup of this service its own instance, so the dataIn and dataOut of
 * one call are not held by another.
 */
@Component
@Scope("prototype")
public class TAppCashDuty extends CustomService {
    /**
     * Resolves the user codes stored on sheets into display names for search and download.
     */
    @Autowired
    private UserList userList;

    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());

        // Counts the filters the caller supplied, so that an unfiltered search can be capped
        // further down.
        int total = 0;
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
            total++;
        }
        if (headIn.hasValue("UpdateUser_")) {
            f.byField("UpdateUser_", headIn.getString("UpdateUser_"));
            total++;
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("AppUser_", headIn.getString("AppUser_"));
            total++;
        }
        if (headIn.hasValue("TBDate_From")) {
            // TBDate_To is read whenever TBDate_From is present, so both must be sent together.
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            total++;
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
            total++;
        }
        // Status_ does not raise total, so a search on status alone still gets the 100-row cap;
        // the value -2 selects both Status_ 0 and 1.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") != -2)
                f.byField("Status_", headIn.getInt("Status_"));
            else
                f.byRange("Status_", new int[]{0, 1});
        }
        // For example, a request with only Status_=1 leaves total at 0, so at most 100 rows are
        // returned along with the message.
        if (total == 0) {
            f.setMaximum(100);
            this.dataOut().head().setValue("message", Lang.as("您没有输入任何查询条件，为保障系统性能，只显示前100笔"));
        }
        f.add("select TBNo_,TBDate_,InitAmount_,OriAmount_,CashAmount_,");
        f.add("OtherAmount_,FreeAmount_,PreAmount_,EndAmount_,Remark_,Status_,");
        f.add("Final_,Lock_,UpdateUser_,UpdateDate_,AppUser_,AppDate_");
        f.add("from %s ", "CashDutyH");
        f.open();

        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(f.dataSet());
        dataOut.first();

        // Adds AppName_ and UpdateName_ to each returned row; UpdateUser_ stays empty until a
        // sheet is confirmed.
        while (dataOut.fetch()) {
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName_", userList.getName(appUser));

            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName_", userList.getName(updateUser));
        }
        return true;
    }

    /**
     * 新增交接单
     */
    public boolean append() throws DataValidateException, ParseException {
        // The three checks run inside the transaction, so a rejected call commits nothing.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();

            // 检查是否允许新增交接单
            DataValidateException.stopRun(Lang.as("存在未确认的草稿单据，不允许增加新的交接记录！"), this.existsDrafts());
            DataValidateException.stopRun(String.format(Lang.as("当前用户 %s 还存在未完成交接单，不允许增加新的交接记录！")
                    , this.getSession().getUserName()), this.existsDuty());
            DataValidateException.stopRun(Lang.as("系统存在未生效确认的交接单，不允许接班人员建立新的交接单，请您先确认再进行作业！"), this.existsWaiting());

            // Finds the most recently updated locked (settled) sheet of this company; only its
            // UpdateDate_ is used.
            MysqlQuery ds = new MysqlQuery(this);
            ds.setMaximum(1);
            ds.add("select * from %s", "CashDutyH");
            ds.add("where CorpNo_='%s'", this.getCorpNo());
            ds.add("and Lock_=%s", true);
            ds.add("order by UpdateDate_ desc");
            ds.open();

            // 设置默认账户期
            String initMonth = AccInitYearMonth.getYearMonth(this);
            String updateDate = new Datetime(initMonth).toString();
            // Otherwise the new sheet starts where the last settled one ended, so consecutive duty
            // periods meet without a gap.
            if (!ds.eof())
                updateDate = ds.getString("UpdateDate_");
            ds.open();

            // 增加交接单头表
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.CT);
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("TB_", "CT");
            ds.setValue("TBNo_", tbNo);
            ds.setValue("TBDate_", new FastDate()); // 单据的业务日期设置为当前日期
            ds.setValue("InitAmount_", headIn.getDouble("InitAmount_"));
            // These totals stay at zero until modify computes them from the orders.
            ds.setValue("OriAmount_", 0.0);
            ds.setValue("CashAmount_", 0.0);
            ds.setValue("OtherAmount_", 0.0);
            ds.setValue("FreeAmount_", 0.0);
            ds.setValue("PreAmount_", 0.0);
            ds.setValue("EndAmount_", 0.0);
            ds.setValue("Remark_", headIn.getString("Remark_"));

            ds.setValue("Status_", 0);
            ds.setValue("Final_", false);
            ds.setValue("Lock_", false);
            ds.setValue("AppUser_", this.getUserCode()); // 当前默认值班人员
            // AppDate_ is the start of the window that getAccountUser later sums over.
            ds.setValue("AppDate_", updateDate);    // 当前默认账户期
            // Left empty until update_status1 stores the confirming user.
            ds.setValue("UpdateUser_", "");
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            this.dataOut().head().setValue("TBNo_", tbNo);
            tx.commit();
            return true;
        }
    }

    /**
     * 交接单主单对象
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // openDetail rejects an empty number and returns the sheet's row as the current record.
        MysqlQuery ds = this.openDetail(tbNo);

        DataSet dataOut = this.dataOut();
        // The name lookups below act on the current record of dataOut, which is the sheet row
        // copied in from ds.
        dataOut.appendDataSet(ds);
        // 返回用户姓名
        String appUser = dataOut.getString("AppUser_");
        dataOut.setValue("AppName_", userList.getName(appUser));
        String updateUser = dataOut.getString("UpdateUser_");
        dataOut.setValue("UpdateName_", userList.getName(updateUser));
        return true;
    }

    /**
     * 值班人员结账，未生效前允许重复执行
     */
    public boolean modify() throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String tbNo = headIn.getString("TBNo_");
            DataValidateException.stopRun(Lang.as("调用错误，交接单号不允许为空！"), "".equals(tbNo));
            // The Final_ flag sent by the client is checked here, and the stored flag is checked
            // again after the row is loaded.
            DataValidateException.stopRun(Lang.as("调用错误，不能保存已生效的单据!"), headIn.getBoolean("Final_"));
            DataValidateException.stopRun(Lang.as("存在未确认的草稿单据，不允许结账！"), this.existsDrafts());

            // 检查并打开单头资料
            MysqlQuery ds = this.openDetail(tbNo);
            DataValidateException.stopRun(Lang.as("调用错误，不能保存已生效的单据!"), ds.getBoolean("Final_"));
            // Only the on-duty user named on the sheet may settle it; any other user gets a
            // WorkingException.
            if (!this.getUserCode().equals(ds.getString("AppUser_")))
                throw new WorkingException(Lang.as("非当前值班人员不能执行结账功能！"));
            ds.edit();

            // The totals are read before UpdateDate_ is set to now, so the order window ends at
            // the sheet's stored UpdateDate_. That is its creation time, or its last settlement
            // time if modify has run before.
            DataSet dataSet = this.getAccountUser(ds);
            ds.setValue("OriAmount_", dataSet.getDouble("OriAmount_"));
            ds.setValue("CashAmount_", dataSet.getDouble("CashAmount_"));
            ds.setValue("OtherAmount_", dataSet.getDouble("OtherAmount_"));
            ds.setValue("FreeAmount_", dataSet.getDouble("FreeAmount_"));
            ds.setValue("PreAmount_", dataSet.getDouble("PreAmount_"));
            // Only cash and other (bank plus fast) are added to the opening amount; for example
            // InitAmount_ 100, CashAmount_ 50 and OtherAmount_ 30 give EndAmount_ 180.
            double endAmount = ds.getDouble("InitAmount_") + ds.getDouble("CashAmount_") + ds.getDouble("OtherAmount_");
            ds.setValue("EndAmount_", endAmount);

            ds.setValue("Remark_", headIn.getString("Remark_"));
            ds.setValue("Status_", 0);
            ds.setValue("Final_", false);
            // Setting Lock_ is what lets update_status1 confirm the sheet, and it makes
            // existsWaiting block other users' new sheets.
            ds.setValue("Lock_", true);     //结账后进行锁定单号
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            tx.commit();
            return true;
        }
    }

    /**
     * 接班人员确认生效交接单
     */
    public boolean update_status1() throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String tbNo = headIn.getString("TBNo_");
            MysqlQuery ds = this.openDetail(tbNo);

            // The on-duty user cannot confirm their own sheet, so a second person must accept the
            // hand-over.
            DataValidateException.stopRun(Lang.as("值班人员不允许自行生效交接单!"), this.getUserCode().equals(ds.getString("AppUser_")));
            DataValidateException.stopRun(Lang.as("当前交接单已经生效，不允许重复确认！"), ds.getBoolean("Final_"));

            // A sheet that modify has never settled has Lock_ false and is rejected here.
            boolean lock = ds.getBoolean("Lock_");
            if (!lock)
                throw new WorkingException(String.format(Lang.as("单号 %s 的值班人员还未进行结账，无法生效！"), tbNo));

            // 生效交接单
            ds.edit();
            // Once Final_ is true, modify and further confirmations on this sheet are refused.
            ds.setValue("Status_", 1);
            ds.setValue("Final_", true);
            ds.setValue("UpdateUser_", this.getUserCode()); // 确认交接的员工
            ds.setValue("UpdateDate_", new Datetime());     // 交接单真实时间
            ds.post();

            tx.commit();
            return true;
        }
    }

    /**
     * 获取未确认的草稿单据
     */
    public boolean getDrafts() {
        // Uses the same filter as existsDrafts and returns the open BE and AI orders that block
        // append and modify.
        BuildQuery f = new BuildQuery(this);
        f.add("select TB_,TBNo_,TOriAmount_ from %s", "TranB2H");
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Status_", 0);
        f.byField("Final_", false);
        f.byRange("TB_", new String[]{TBType.BE.name(), TBType.AI.name()});
        f.open();

        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * 检查并打开单头资料
     */
    private MysqlQuery openDetail(String tbNo) throws DataValidateException {
        // 检查单号
        DataValidateException.stopRun(Lang.as("调用错误，交接单号不允许为空！"), "".equals(tbNo));
        // 转义单号中的特殊字符后再拼入查询语句
        String safeTbNo = tbNo == null ? null : tbNo.replace("\\", "\\\\").replace("'", "\\'");
        // 检索交接单
        MysqlQuery ds = new MysqlQuery(this);
        // The sheet is looked up by company and the escaped number; callers take the current
        // record after open as the sheet.
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "CashDutyH", this.getCorpNo(), safeTbNo);
        ds.open();
        return ds;
    }

    /**
     * 当前值班人员交接班期间负责情况
     */
    private DataSet getAccountUser(MysqlQuery dataSet) {
        // Selects final orders completed by the on-duty user within the sheet's AppDate_ to
        // UpdateDate_ window.
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byField("Final_", true);
        f2.byField("UpdateUser_", dataSet.getString("AppUser_"));
        f2.byBetween("UpdateDate_", dataSet.getString("AppDate_"), dataSet.getString("UpdateDate_"));
        f2.add("select TB_,TOriAmount_,CashAmount_,BankAmount_,FastAmount_");
        f2.add("from %s", "TranB2H");
        f2.open();

        DataSet dataSet2 = f2.dataSet();
        double toriAmount = 0, tcashAmount = 0, tbankAmount = 0, tfastAmount = 0;
        dataSet2.first();
        while (dataSet2.fetch()) {
            // BE orders add to the totals and AI orders subtract from them; for example a BE with
            // CashAmount_ 200 and an AI with CashAmount_ 50 give tcashAmount 150.
            if (TBType.BE.name().equals(dataSet2.getString("TB_"))) {
                toriAmount = toriAmount + dataSet2.getDouble("TOriAmount_");
                tcashAmount = tcashAmount + dataSet2.getDouble("CashAmount_");
                tbankAmount = tbankAmount + dataSet2.getDouble("BankAmount_");
                tfastAmount = tfastAmount + dataSet2.getDouble("FastAmount_");
            }
            if (TBType.AI.name().equals(dataSet2.getString("TB_"))) {
                toriAmount = toriAmount + dataSet2.getDouble("TOriAmount_") * -1;
                tcashAmount = tcashAmount + dataSet2.getDouble("CashAmount_") * -1;
                tbankAmount = tbankAmount + dataSet2.getDouble("BankAmount_") * -1;
                tfastAmount = tfastAmount + dataSet2.getDouble("FastAmount_") * -1;
            }
        }

        // Reads the order lines of the same window, joined to their headers, to total prepaid and
        // free-gift amounts.
        BuildQuery f3 = new BuildQuery(this);
        f3.byField("h.CorpNo_", this.getCorpNo());
        f3.byField("h.Final_", true);
        f3.byField("h.UpdateUser_", dataSet.getString("AppUser_"));
        f3.byBetween("h.UpdateDate_", dataSet.getString("AppDate_"), dataSet.getString("UpdateDate_"));
        f3.add("select h.TB_,h.TBNo_,b.PartCode_,b.Num_,b.OriUP_,b.OriAmount_,b.SpareNum_");
        f3.add("from %s b", "TranB2B");
        f3.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB2H");
        f3.byRange("TB_", new String[]{TBType.BE.name(), TBType.AI.name()});
        f3.open();

        DataSet dataSet3 = f3.dataSet();
        double tpreAmount = 0, tfreeAmount = 0;
        dataSet3.first();
        while (dataSet3.fetch()) {
            // The signs here are the reverse of the header totals: a BE line subtracts OriAmount_
            // and an AI line adds it.
            if ("{03}".equals(dataSet3.getString("PartCode_"))) {   //预付
                if (TBType.BE.name().equals(dataSet3.getString("TB_")))
                    tpreAmount = tpreAmount + dataSet3.getDouble("OriAmount_") * -1;
                if (TBType.AI.name().equals(dataSet3.getString("TB_")))
                    tpreAmount = tpreAmount + dataSet3.getDouble("OriAmount_");

            }
            // A line with spare quantity counts its full OriUP_ times Num_; for example 5 times 2
            // adds 10 for BE and subtracts 10 for AI.
            if (dataSet3.getDouble("SpareNum_") > 0) {   //赠送
                if (TBType.BE.name().equals(dataSet3.getString("TB_")))
                    tfreeAmount = tfreeAmount + dataSet3.getDouble("OriUP_") * dataSet3.getDouble("Num_");
                if (TBType.AI.name().equals(dataSet3.getString("TB_")))
                    tfreeAmount = tfreeAmount + dataSet3.getDouble("OriUP_") * dataSet3.getDouble("Num_") * -1;
            }
        }
        // Returns a one-row set whose current record holds the totals that modify copies into the
        // sheet.
        DataSet dataOut = new DataSet();
        dataOut.append();
        dataOut.setValue("OriAmount_", toriAmount);
        dataOut.setValue("CashAmount_", tcashAmount);
        // Bank and fast payments are merged into a single OtherAmount_.
        dataOut.setValue("OtherAmount_", tbankAmount + tfastAmount);
        dataOut.setValue("PreAmount_", tpreAmount);
        dataOut.setValue("FreeAmount_", tfreeAmount);
        return dataOut;
    }

    /**
     * 检查是否存在未确认的草稿单据
     */
    private boolean existsDrafts() {
        BuildQuery f = new BuildQuery(this);
        f.add("select count(*) as Num_ from %s", "TranB2H");
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Status_", 0);
        f.byField("Final_", false);
        f.byRange("TB_", new String[]{TBType.BE.name(), TBType.AI.name()});
        f.open();
        // A count above zero means at least one BE or AI order still has Status_ 0 and is not
        // final.
        return f.dataSet().getInt("Num_") > 0;
    }

    /**
     * 检查当前用户是否还存在未完成交接单
     */
    private boolean existsDuty() {
        BuildQuery f = new BuildQuery(this);
        f.add("select count(*) as Num_ from %s", "CashDutyH");
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Status_", 0);
        f.byField("Final_", false);
        // This covers any open sheet of the current user, whether or not it has been settled.
        f.byField("AppUser_", this.getUserCode());
        f.open();
        return f.dataSet().getInt("Num_") > 0;
    }

    /**
     * 检查其他值班人员是否存在已结账但未生效的交接单
     */
    private boolean existsWaiting() {
        BuildQuery f = new BuildQuery(this);
        f.add("select count(*) as Num_ from %s", "CashDutyH");
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Lock_", true);
        f.byField("Status_", 0);
        f.byField("Final_", false);
        // The user code is put straight into the condition, so this counts sheets that other users
        // have settled but that no one has yet confirmed.
        f.byParam(String.format("AppUser_<>'%s'", this.getUserCode()));
        f.open();
        return f.dataSet().getInt("Num_") > 0;
    }
}
