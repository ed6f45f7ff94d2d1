/*
 * Serves BG documents, each stored as one TranA2H header with TranA2B detail lines. It lists and
 * loads them, creates and rewrites drafts, changes their status, copies lines between drafts,
 * reprices lines, builds print data, and binds security codes to lines. Every write method runs
 * inside a Transaction. Lines without a PurNo_ add negative MrpNumStockData quantities to an
 * UpdateManager tied to the document month's StockTotalBook, and execute applies them before
 * commit. update_status holds a Redis lock per corporation and document number, hands the work to
 * AbandonBG, RepealBG or FinishBG, and queues follow-up work only after its commit.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.SecurityPolice;

import com.sytenix.stock.forms.lotNo.LotNo_BG;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.RecognitionExpenditure;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ap.queue.QueueCancelAP;
import site.diteng.common.ap.queue.QueueCancelCP;
import site.diteng.common.ap.queue.QueueCancelHistoryCP;
import site.diteng.common.ap.queue.QueueCreateCP;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.other.CustomCredential;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;

/**
 * A new instance is created on each bean lookup, so the request data read through dataIn and
 * written through dataOut is never shared between calls.
 */
@Component
@Scope("prototype")
public class TAppTranBG extends CustomService {

    /**
     * Resolves user codes to display names for AppUser_, UpdateUser_, SalesCode_ and the printing
     * user.
     */
    @Autowired
    private UserList userList;
    /**
     * Used where the FrmCurrencyRate menu is ordered, to format amounts per currency and to read
     * the default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    // 进货退回单主档查询
    public boolean search() {
        // Every filter comes from this request header; the rows are returned through dataOut.
        DataRow headIn = this.dataIn().head();

        // The corporation and TB_='BG' conditions are always applied, so only BG headers of the
        // caller's corporation can match.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byParam("h.TB_='BG'");
        // Counts the filters the caller supplied. The forced user filter and the history cut-off
        // are not counted, so a request with none of the counted filters falls back to the 100-row
        // cap below.
        int total = 0;

        // 供应商
        if (headIn.hasValue("SupCode_")) {
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
            total++;
        }

        // 按单据编号过滤
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
            total++;
        }

        // 按制单人过滤，指定只显示某人的单据
        if (ShowAllCus.isOn(this)) {
            // With ShowAllCus on, the requested AppUser_ is used and counts as a filter. Otherwise
            // the filter is fixed to the caller's own user code and is not counted.
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
            total++;
        } else {
            f.byField("h.AppUser_", this.getUserCode());
        }

        // 按 付款方式 过滤
        if (headIn.hasValue("PayType_")) {
            f.byField("h.PayType_", headIn.getInt("PayType_"));
            total++;
        }

        // 按单据状态 过滤
        if (headIn.hasValue("Status_")) {
            // A Status_ above -2 selects that exact status. A value of -2 or lower becomes
            // Status_>-1, which hides status -1 rows and is not counted as a filter. For example,
            // Status_ -2 returns statuses 0 and 1 together.
            if (headIn.getInt("Status_") > -2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
                total++;
            } else
                f.byParam("h.Status_>-1");
        }

        // 按单据日期 过滤
        if (headIn.hasValue("TBDate_From")) {
            // TBDate_To is read as the upper bound whenever TBDate_From is present.
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            total++;
        }

        // 屏蔽历史过往数据
        Variant ADay = new Variant();
        // HideHistory fills ADay with a day count; headers dated before today minus that many days
        // are excluded. For example, 30 keeps only the last 30 days.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        // An explicit MaxRecord_ caps the rows and counts as a filter, so the 100-row default does
        // not apply.
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
            total++;
        }

        // 按权限过滤供应商
        if (PdmTools.enableUserAccredit(this))
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(si.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));

        // An unfiltered request is limited to 100 rows, and the caller is told so through the
        // message field.
        if (total == 0) {
            f.setMaximum(100);
            this.dataOut().head().setValue("message", Lang.as("您没有输入任何查询条件，为保障系统性能，只显示前100笔"));
        }

        // 查询
        f.add("select h.*,si.ShortName_ as SupName,sp.ShortName_ as RecName_ ");
        // Both joins to supinfo are inner joins: si supplies the supplier short name and sp the
        // receiver's. A header whose SupCode_ or RecCode_ has no supinfo row is dropped. The si
        // alias is also the one the UserAccredit clause above refers to.
        f.add("from %s h ", "TranA2H");
        f.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.SupCode_=si.Code_", "supinfo");
        f.add("inner join %s sp on h.CorpNo_=sp.CorpNo_ and h.RecCode_=sp.Code_", "supinfo");
        f.setOrderText("order by h.TBNo_,h.TBDate_");
        // open assembles the SQL from the collected conditions, the order and the maximum, then
        // runs it.
        MysqlQuery cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 下载整张单据资料
    @DataValidate(value = "TBNo_", name = "单据编号")
    public boolean download() {
        // Both queries are filled by OpenTranDetail. Its public form throws TBNoNotFindException
        // for an unknown number, which is turned into a failed result below.
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String tbNo = this.dataIn().head().getString("TBNo_");
        try {
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        } catch (TBNoNotFindException e) {
            return this.fail(String.format(Lang.as("找不到单据编号：%s"), tbNo));
        }
        // 主档内容
        this.dataOut().head().copyValues(cdsTranH.current());

        // 查找供应商
        var supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        // findBatch loads supinfo entities for lookup by code; getOrDefault gives the short name,
        // first for the receiver code and then for the supplier code.
        this.dataOut().head().setValue("RecName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("RecCode_")));
        this.dataOut().head().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("SupCode_")));

        // 查找制单人名
        String appUser = cdsTranH.getString("AppUser_");
        // Output field names (AppName, UpdateName, RecName_, SupName_) are the ones the caller
        // reads; they are not columns of TranA2H.
        this.dataOut().head().setValue("AppName", userList.getName(appUser));

        // RDName_ is looked up only when the loaded header carries an RDCode_.
        if (this.dataOut().head().hasValue("RDCode_")) {
            var findBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
            this.dataOut().head().setValue("RDName_", findBatch.getOrDefault(ReceiveDispatchEntity::getName_, this.dataOut().head().getString("RDCode_")));
        }

        // 查找最后修改人名
        String updateUser = cdsTranH.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", userList.getName(updateUser));

        // Lines arrive with the extra CurStock_ and PartSource_ columns from OpenTranDetail's
        // joins.
        this.dataOut().appendDataSet(cdsTranB);
        this.dataOut().first();
        while (!this.dataOut().eof()) {
            // Num1_ is filled in when it is stored as 0 but a conversion rate exists: Num_ /
            // Rate1_ rounded to three decimals. For example, Num_ 10 with Rate1_ 3 gives 3.333.
            if ((this.dataOut().getDouble("Num1_") == 0) && (this.dataOut().getDouble("Rate1_") != 0))
                this.dataOut().setValue("Num1_", Utils.roundTo(this.dataOut().getDouble("Num_")
                        / this.dataOut().getDouble("Rate1_"), -3));
            // IsFree_ is not stored; it is true for any line with a positive SpareNum_.
            this.dataOut().setValue("IsFree_", this.dataOut().getDouble("SpareNum_") > 0);
            this.dataOut().next();
        }
        // The filled-in Num1_ and IsFree_ values exist only in this response; nothing is written
        // back.
        return true;
    }

    // 追加一笔单头入表，将返回的单号写回至ds中
    public boolean append() throws DataException {
        // The insert right on purchase.stock.return is checked before the transaction opens, so a
        // refused call touches nothing.
        if (!SecurityPolice.check(this, "purchase.stock.return", "insert")) {
            return this.fail(String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "append"));
        }

        // Header, lines and stock-book changes share this transaction. Any exception thrown before
        // tx.commit leaves all of them uncommitted.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();

            MysqlQuery cdsTranB = new MysqlQuery(this);
            MysqlQuery cdsTranH = new MysqlQuery(this);

            // The new number is reserved first. OpenTranDetail is then called with AllowEof true,
            // so an empty header result does not throw, and both queries are bound to the right
            // tables for appending.
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.BG);
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

            // A request that marks the document as final is rejected, because new documents must
            // start as drafts.
            if (headIn.getBoolean("Final_"))
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));

            // Only PayType_ 1 passes; the header is then written with PayType_ 1 in any case.
            if (headIn.getInt("PayType_") != 1)
                throw new DataValidateException(Lang.as("付款方式错误，系统只支持月结付款方式！"));

            // The warehouse control mode decides below whether lines take the header WHCode_ or
            // their own CWCode_.
            TWHControl whs = TWHControl.getWHControl(this);

            // 写入单头
            cdsTranH.append();
            cdsTranH.setValue("ID_", Utils.newGuid());
            cdsTranH.setValue("AppUser_", this.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TB_", TBType.BG.name());
            cdsTranH.setValue("TBNo_", tbNo);
            // copyRecord copies the listed request fields onto the new header row.
            cdsTranH.copyRecord(headIn, "SupCode_", "SalesCode_", "ManageNo_", "Remark_", "BankName_", "TaxRate_");
            // TBDate_ falls back to today when the request omits it. This date also sets the
            // stock-book month and the date of every stock change.
            cdsTranH.setValue("TBDate_", headIn.exists("TBDate_") ? headIn.getDatetime("TBDate_") : new FastDate());
            cdsTranH.setValue("Currency_", headIn.getString("Currency_"));
            cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("IsReturn_", headIn.getBoolean("IsReturn_"));
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));
            cdsTranH.setValue("PayType_", 1); // 1：月结
            // PayAmount_ and GiveAmount_ are written together, and only when PayAmount_ has a
            // value.
            if (headIn.hasValue("PayAmount_")) {
                cdsTranH.setValue("PayAmount_", headIn.getDouble("PayAmount_"));
                cdsTranH.setValue("GiveAmount_", headIn.getDouble("GiveAmount_"));
            }
            cdsTranH.setValue("ERPControl_", 0);

            // A RecCode_ that is present but blank is replaced by SupCode_. When the field is
            // absent, RecCode_ is not set here.
            if (headIn.hasValue("RecCode_")) {
                cdsTranH.copyRecord(headIn, "RecCode_");
                if ("".equals(Utils.trim(cdsTranH.getString("RecCode_"))))
                    cdsTranH.setValue("RecCode_", cdsTranH.getString("SupCode_"));
            }
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            // WHCode_ is taken only when the request gives one.
            if (headIn.hasValue("WHCode_"))
                cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));

            // In whcNone mode the header warehouse is always the localized word for warehouse,
            // whatever the request sent.
            if (whs.equals(TWHControl.whcNone))
                cdsTranH.setValue("WHCode_", Lang.as("仓库"));

            cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
            // The header is posted before any line is written, so its WHCode_ can be read back,
            // checked and copied onto lines.
            cdsTranH.post();

            // The empty check comes after post, so it also catches a warehouse that was absent
            // from the request.
            String whCode = cdsTranH.getString("WHCode_");
            if ("".equals(whCode))
                throw new DataValidateException(Lang.as("仓别不允许为空"));

            // 清空表身
            cdsTranB.first();
            while (!cdsTranB.eof())
                cdsTranB.delete();

            // Stock changes are collected for the month of TBDate_ and applied to StockTotalBook
            // only when execute runs.
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            // stopRun throws when its condition holds, so more than 500 request rows stop the save
            // before any line is written.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), this.dataIn().size() > 500);

            // 准备供货价格
            String supCode = headIn.getString("SupCode_");
            // Prices for every requested part are prepared in one pass, so that price.of can
            // answer each line inside the loop.
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            this.dataIn().forEach(row -> price.prepare(row.getString("PartCode_")));

            // 单身录入
            this.dataIn().first();
            // fetch advances and returns false past the last row, so each request row becomes
            // exactly one new line.
            while (this.dataIn().fetch()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.copyRecord(this.dataIn().current(), "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_",
                        "Num_", "SpareNum_", "OriUP_", "OriAmount_", "UPControl_", "Remark_", "Final_", "PurNo_", "LotNo_");

                // Rate1_, Num1_ and PurIt_ are read with typed getters, so a missing value arrives
                // as the getter's default.
                cdsTranB.setValue("Rate1_", this.dataIn().getDouble("Rate1_"));
                cdsTranB.setValue("Num1_", this.dataIn().getDouble("Num1_"));
                cdsTranB.setValue("PurIt_", this.dataIn().getInt("PurIt_"));
                // A zero Rate1_ becomes 1, and Num1_ then mirrors Num_. For example, Num_ 5 with
                // Rate1_ 0 is stored as Rate1_ 1 and Num1_ 5.
                if (this.dataIn().getDouble("Rate1_") == 0) {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", this.dataIn().getDouble("Num_"));
                }
                // 商品折扣价
                if (this.dataIn().current().exists("GoodUP_"))
                    cdsTranB.setValue("GoodUP_", this.dataIn().getDouble("GoodUP_"));
                else
                    cdsTranB.setValue("GoodUP_", 0);

                // Discount_ defaults to 1 when the request row lacks the field.
                if (this.dataIn().current().exists("Discount_"))
                    cdsTranB.setValue("Discount_", this.dataIn().getDouble("Discount_"));
                else
                    cdsTranB.setValue("Discount_", 1);

                // A null OriUP_ is stored as 0, so the price arithmetic below never reads a null.
                if (cdsTranB.isNull("OriUP_"))
                    cdsTranB.setValue("OriUP_", 0);
                // In whcNone and whcHead modes every line takes the header warehouse. In whcBody
                // mode each request line must carry its own non-blank CWCode_, or the save stops.
                switch (whs) {
                    case whcNone:
                    case whcHead: {
                        cdsTranB.setValue("CWCode_", whCode);
                        break;
                    }
                    case whcBody: {
                        if (!"".equals(Utils.trim(this.dataIn().getString("CWCode_"))))
                            cdsTranB.setValue("CWCode_", this.dataIn().getString("CWCode_"));
                        else
                            throw new DataValidateException(Lang.as("单身仓别不允许为空"));
                        break;
                    }
                    default:
                        break;
                }
                //判断是否启用供货认证
                if (SupplyQuotationGrade.isOn(this)) {
                    // With SupplyQuotationGrade on, the request's price is replaced. The lookup
                    // tries the quotation for this quantity, then the base price, and finally the
                    // OriUP_ the request sent.
                    String partCode = this.dataIn().getString("PartCode_");
                    //获取报价
                    double oriUP = price.of(partCode).orGetCDPrice(this.dataIn().getDouble("Num_")).orGetBasePrice().orElse(this.dataIn().getDouble("OriUP_"));
                    // GoodUP_ was already settled above, from the request or as 0.
                    double goodUP = cdsTranB.getDouble("GoodUP_");
                    //带入该商品的供货价
                    cdsTranB.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                    //折扣带出
                    if (oriUP != 0 && goodUP != 0) {
                        // Discount_ is the quotation price divided by GoodUP_, kept to two
                        // decimals; for example, 8 over 10 gives 0.8. If either value is 0,
                        // Discount_ is 1.
                        cdsTranB.setValue("Discount_", Utils.formatFloat("0.##", oriUP / goodUP));
                    } else {
                        cdsTranB.setValue("Discount_", 1);
                    }
                    // Any spare quantity prices the line at 0. Otherwise OriAmount_ is Num_ times
                    // OriUP_; for example, 4 at 2.5 gives 10.
                    cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("SpareNum_") > 0 ? 0.00 : cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"));
                }
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                // Only lines without a PurNo_ record a stock change: minus Num_ for the line's
                // warehouse and part on the document date.
                if ("".equals(cdsTranB.getString("PurNo_"))) {
                    var data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(cdsTranB.getDouble("Num_") * -1);
                }
                cdsTranB.post();
            }

            // 写入库存信息
            um.execute();

            // The caller gets the saved header, including the generated TBNo_, followed by the
            // lines as written.
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);
            // Committing last makes the header, the lines and the executed stock changes take
            // effect together.
            tx.commit();
            return true;
        }
    }

    // 修改单据：更新单头并重写单身
    public boolean modify() throws DataException {
        // The update right on purchase.stock.return is checked before the transaction opens.
        if (!SecurityPolice.check(this, "purchase.stock.return", "update")) {
            return this.fail(String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "modify"));
        }

        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            // 若数据已生效，则不允许再次修改
            if (headIn.getBoolean("Final_"))
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));

            // The same warehouse control mode as in append governs header and line warehouses
            // here.
            TWHControl whs = TWHControl.getWHControl(this);
            String tbNo = headIn.getString("TBNo_");
            // An empty number is rejected before any query runs.
            if ("".equals(tbNo))
                throw new DataValidateException(Lang.as("单据编号不允许为空！"));

            // 打开单头并检查资料
            MysqlQuery cdsTranH = new MysqlQuery(this);
            // The header must exist and must not have Status_ 1. Both checks run before anything
            // is written.
            cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "TranA2H", this.getCorpNo(),
                    tbNo.replace("'", "''"));
            cdsTranH.open();
            if (cdsTranH.eof())
                throw new TBNoNotFindException(tbNo);

            if (!cdsTranH.eof() && cdsTranH.getInt("Status_") == 1)
                throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));

            // 打开单身
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // Old lines are loaded for two uses: to compare quantities for repricing, and to
            // reverse their stock changes before they are deleted.
            cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", "TranA2B", this.getCorpNo(),
                    tbNo.replace("'", "''"));
            cdsTranB.open();

            // 更新单头数据（肯定存在）
            cdsTranH.edit();
            // Unlike append, RDCode_ is copied too. The document is then reset to an unconfirmed
            // draft: IsReturn_ false, Status_ 0, Final_ false.
            cdsTranH.copyRecord(headIn, "SupCode_", "SalesCode_", "ManageNo_", "Remark_", "BankName_", "TaxRate_", "RDCode_");
            if (headIn.hasValue("TBDate_"))
                cdsTranH.setValue("TBDate_", headIn.getDatetime("TBDate_"));
            cdsTranH.setValue("IsReturn_", false);
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));
            // BoxAmount_ from the request is only provisional; it is overwritten with the
            // recalculated box total after the lines are written.
            cdsTranH.setValue("BoxAmount_", headIn.getDouble("BoxAmount_"));

            if (headIn.hasValue("PayAmount_")) {
                cdsTranH.setValue("PayAmount_", headIn.getDouble("PayAmount_"));
                cdsTranH.setValue("GiveAmount_", headIn.getDouble("GiveAmount_"));
            }
            cdsTranH.setValue("ERPControl_", 0);
            if (headIn.hasValue("RecCode_")) {
                cdsTranH.copyRecord(headIn, "RecCode_");
                if ("".equals(Utils.trim(cdsTranH.getString("RecCode_"))))
                    cdsTranH.setValue("RecCode_", cdsTranH.getString("SupCode_"));
            }
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            // WHCode_ is always replaced from the request here, even when it is blank. whcNone
            // then overrides it, as in append.
            cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
            if (whs.equals(TWHControl.whcNone))
                cdsTranH.setValue("WHCode_", Lang.as("仓库"));
            cdsTranH.post();
            String whCode = cdsTranH.getString("WHCode_");
            if ("".equals(whCode))
                throw new DataValidateException(Lang.as("仓别不允许为空"));

            // 库存更新管理
            UpdateManager um = new UpdateManager(this);
            // The stock-book month follows TBDate_ after any change the request made to it.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            // When the FrmCurrencyRate menu is ordered, the repricing below is skipped and the
            // header totals are formatted per currency.
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // Repricing touches only request rows that match an old line by It_, have a different
            // Num_ and carry no PurNo_. Their OriUP_, Discount_ and OriAmount_ are rewritten in
            // the request rows, which are then copied into the new lines below.
            if (SupplyQuotationGrade.isOn(this) && !isOrderMenu) {
                // 准备供货价格
                String supCode = headIn.getString("SupCode_");
                var dataIn = this.dataIn();
                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));

                dataIn.first();
                while (dataIn.fetch()) {
                    //匹配到对应明细
                    if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                        //判断数量改变
                        if (cdsTranB.getDouble("Num_") != dataIn.getDouble("Num_")) {
                            //判断非采购单拉入商品
                            if ("".equals(dataIn.getString("PurNo_"))) {
                                // Same lookup order as in append: quotation for the new quantity,
                                // then base price, then the request's OriUP_.
                                String partCode = dataIn.getString("PartCode_");
                                //获取报价
                                double oriUP = price.of(partCode).orGetCDPrice(dataIn.getDouble("Num_")).orGetBasePrice().orElse(dataIn.getDouble("OriUP_"));
                                // Here GoodUP_ comes straight from the request row, not from a
                                // line already written.
                                double goodUP = dataIn.getDouble("GoodUP_");
                                //带入该商品的供货价
                                dataIn.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                                //折扣带出
                                if (oriUP != 0 && goodUP != 0) {
                                    // Same discount rule as in append; for example, quotation 9
                                    // with GoodUP_ 10 gives 0.9.
                                    dataIn.setValue("Discount_", Utils.formatFloat("0.##", oriUP / goodUP));
                                } else {
                                    dataIn.setValue("Discount_", 1);
                                }
                                // Spare lines get 0; otherwise Num_ times the new OriUP_.
                                dataIn.setValue("OriAmount_", dataIn.getDouble("SpareNum_") > 0 ? 0.00 : dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));

                            }
                        }
                    }
                }
            }

            // 删除单身
            cdsTranB.first();
            // Each old line without a PurNo_ adds its Num_ back as a positive quantity, undoing
            // the minus Num_ it recorded when it was written. Then every old line is deleted,
            // whatever its PurNo_.
            while (cdsTranB.fetch()) {
                if ("".equals(cdsTranB.getString("PurNo_"))) {
                    var data = um.add(new MrpNumStockData());
                    // 移除当前数量
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(cdsTranB.getDouble("Num_"));
                }
                cdsTranB.delete();
            }

            DataSet dataIn = this.dataIn();
            // More than 500 request rows stop the save inside the transaction, so the deletions
            // above are never committed.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);
            // The bean tells whether a part uses lot numbers and records lot movements against
            // this document.
            LotNo_BG bean = Application.getBean(this, LotNo_BG.class);
            // Running totals over the new lines. They replace the header amounts after the loop,
            // so lines that were dropped stop counting.
            double toriAmount = 0;
            double tboxAmount = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // Lines are rebuilt from the request only. Fields the request omits come back as
                // the typed getters' defaults, not as the old values.
                cdsTranB.copyRecord(dataIn.current(), "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Remark_", "PurNo_", "SupBCNo_", "LotNo_");
                cdsTranB.setValue("SupBCIt_", dataIn.getInt("SupBCIt_"));
                cdsTranB.setValue("PurIt_", dataIn.getInt("PurIt_"));
                cdsTranB.setValue("Final_", false);
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));
                cdsTranB.setValue("BoxOriUP_", dataIn.getDouble("BoxOriUP_"));
                cdsTranB.setValue("UPControl_", dataIn.getInt("UPControl_"));
                cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
                cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));

                // 修改Num_时Num1_一起修订
                if (dataIn.getDouble("Rate1_") == 0) {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
                }

                // LotNo_ may be overwritten up to three times, in this order. First BManageNo,
                // when the OEM_214021 plugin is enabled. Then LotNo_ and SrcNo_ joined by a
                // backtick, e.g. L01 and P99 give L01`P99. Last, a lot taken from a referenced
                // document.
                if (dataIn.current().hasValue("BManageNo") && PluginFactory.enabled(this, CustomerList.OEM_214021.class))
                    // 先开后管
                    cdsTranB.setValue("LotNo_", dataIn.getString("BManageNo"));
                if (dataIn.current().hasValue("LotNo_") && dataIn.current().hasValue("SrcNo_"))
                    // 非标准批号`采购批号
                    cdsTranB.setValue("LotNo_", dataIn.getString("LotNo_") + "`" + dataIn.getString("SrcNo_"));
                // Runs only when the line has a LotNoABNo_, the header carries appendAB and the
                // part uses lot numbers. The line takes the first lot found for that part and
                // referenced document. Each lot detail found is then saved against this document
                // with its own quantity and the line's CWCode_.
                if (dataIn.current().hasValue("LotNoABNo_") && headIn.hasValue("appendAB") && bean.isUseLotNo(this, dataIn.getString("PartCode_"))) {
                    // 将自身的批号写到单身
                    String abNo = dataIn.current().getString("LotNoABNo_");
                    var entity = EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
                        where.eq("PartCode_", dataIn.getString("PartCode_"));
                        where.eq("TBNo_", abNo);
                    });
                    // Only the first matching lot is written to the line; the others are still
                    // recorded by the loop below.
                    cdsTranB.setValue("LotNo_", entity.get(0).getLotNo_());
                    // 将自身的明细写入批号进销存
                    entity.forEach(item -> {
                        bean.save(tbNo, item.getLotNo_(), cdsTranH.getFastDate("TBDate_"),
                                dataIn.getString("PartCode_"), item.getNum_(), dataIn.getString("CWCode_"), abNo);
                    });
                }
                // Spare lines get a box amount of 0; otherwise Num1_ times BoxOriUP_. For example,
                // 2 boxes at 30 gives 60.
                cdsTranB.setValue("BoxOriAmount_", dataIn().getDouble("SpareNum_") > 0 ? 0.00 : cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"));

                // 商品折扣价
                if (dataIn.current().hasValue("GoodUP_"))
                    cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));
                else
                    cdsTranB.setValue("GoodUP_", 0);

                // Discount_ defaults to 1 when the request row lacks a value.
                if (dataIn.current().hasValue("Discount_"))
                    cdsTranB.setValue("Discount_", dataIn.getDouble("Discount_"));
                else
                    cdsTranB.setValue("Discount_", 1);

                if (cdsTranB.isNull("OriUP_"))
                    cdsTranB.setValue("OriUP_", 0);

                // The source number and item are recorded only when ABNo_ has a value.
                if (dataIn.current().hasValue("ABNo_")) {
                    // 记录来源单号
                    cdsTranB.setValue("ABNo_", dataIn.getString("ABNo_"));
                    cdsTranB.setValue("ABIt_", dataIn.getString("ABIt_"));
                }

                // Same warehouse rules as in append: the header warehouse in whcNone and whcHead
                // modes, the line's own non-blank CWCode_ in whcBody mode.
                switch (whs) {
                    case whcNone:
                    case whcHead: {
                        cdsTranB.setValue("CWCode_", whCode);
                        break;
                    }
                    case whcBody: {
                        if (!"".equals(Utils.trim(dataIn.getString("CWCode_"))))
                            cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_"));
                        else
                            throw new DataValidateException(Lang.as("单身仓别不允许为空"));
                        break;
                    }
                    default:
                        break;
                }

                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                // 无采购单号时更新在途数量
                if ("".equals(cdsTranB.getString("PurNo_"))) {
                    // The new quantity is recorded as minus Num_, the mirror of the reversal made
                    // for the old lines above.
                    var data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(cdsTranB.getDouble("Num_") * -1);
                }
                cdsTranB.post();

                // Totals are read after post, so they include the repriced or defaulted amounts.
                toriAmount += cdsTranB.getDouble("OriAmount_");
                tboxAmount += cdsTranB.getDouble("BoxOriAmount_");
            }

            // 写入库存信息
            um.execute();

            // 重新计算单头总额，税额未手动修改时按税率重算
            cdsTranH.edit();
            // Without the currency menu, Amount_ and TOriAmount_ both take the raw line total.
            // With it, Amount_ is formatted in the document currency, and TOriAmount_ is the total
            // times ExRate_ formatted in the default currency. For example, 100 at rate 7 gives
            // 700.
            if (!isOrderMenu) {
                cdsTranH.setValue("Amount_", toriAmount);
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), toriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), toriAmount * cdsTranH.getDouble("ExRate_")));
            }
            // The box total always replaces the BoxAmount_ copied from the request.
            cdsTranH.setValue("BoxAmount_", tboxAmount);
            // TaxRate_ is a fraction, e.g. 0.13.
            Double taxRate = cdsTranH.getDouble("TaxRate_"); // 取税率
            // Tax is extracted from the tax-inclusive TOriAmount_ as amount / (1 + rate) × rate,
            // to two decimals. For example, 113 at 0.13 gives 13.
            String tax = Utils.formatFloat("0.##", cdsTranH.getDouble("TOriAmount_") / (1 + taxRate) * taxRate);
            // This edit does not set Tax_, so the left side is the stored value. When it equals
            // the request's Tax_, the tax counts as not edited by hand and the computed value is
            // used; otherwise the request's value is kept.
            if (cdsTranH.getDouble("Tax_") == headIn.getDouble("Tax_"))
                cdsTranH.setValue("Tax_", tax);
            else
                cdsTranH.setValue("Tax_", headIn.getDouble("Tax_")); // 手动输入的税额
            cdsTranH.post();

            // 重排序号
            this.setBodyReindex(cdsTranB);

            // The caller gets the recalculated header and the renumbered lines.
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);

            // 执行最后的事务提交
            tx.commit();
            // The line rows returned above already hold the It_ values renumbered by
            // setBodyReindex.
            return true;
        }
    }

    /**
     * Sets each line's It_ to its row position from recNo, so item numbers follow dataset order
     * without gaps left by the request's values.
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    // 作废、确认与取消确认
    public boolean update_status() throws DataException {
        // The requested Status_ picks the action: -1 abandons, 0 cancels confirmation, 1 confirms;
        // any other value throws.
        int status = this.dataIn().head().getInt("Status_");
        String tbNo = this.dataIn().head().getString("TBNo_");
        // The lock key is the corporation and document number joined by a dot, so concurrent calls
        // on one document exclude each other while different documents do not.
        String key = String.join(".", this.getCorpNo(), tbNo);
        // row stays empty for -1. For 0 and 1 it becomes the helper's output header, which drives
        // the queue choice after commit.
        DataRow row = new DataRow();

        boolean result;
        // 加线程锁，避免同一凭证重复调用
        try (Locker lock = new Locker(Trana2h.class.getSimpleName(), key);
             Transaction tx = new Transaction(this)) {
            // Waits for the lock with a timeout of 3000. Failing to get it throws WorkingException
            // before anything is loaded.
            if (!lock.requestLock("advanceRollback", 3000)) {
                throw new WorkingException("网络异常，请重新操作");
            }

            // The document is loaded once and passed to whichever helper runs.
            var credential = new CustomCredential(this, TBType.BG);
            credential.open(tbNo, true);
            switch (status) {
                case -1: {
                    // After abandoning, the security codes bound to this document are released,
                    // but only when the FrmPartSecurity menu is ordered.
                    var bg = new AbandonBG(this);
                    result = bg.run(credential);
                    if (CusMenus.isOrderMenu(this, "FrmPartSecurity"))
                        changePartSecurity(tbNo);
                    break;
                }
                case 0: {
                    // 如果明细中有尚未结单的MR单，阻断当前执行
                    DitengCommon.mrNotFinishLock(this);
                    // isAsync is worked out from this request header and passed to the helper
                    // through the helper's own input header.
                    boolean isAsync = DitengCommon.isAsync(this, this.dataIn().head());

                    // 取消确认
                    RepealBG bg = Application.getBean(this, RepealBG.class);
                    bg.dataIn().head().setValue("isAsync", isAsync);
                    result = bg.run(credential);

                    // The helper's output header carries createType, PayAmount_ and the other
                    // fields read after commit.
                    row = bg.dataOut().head();
                    break;
                }
                case 1: {
                    // 如果明细中有尚未结单的MR单，阻断当前执行
                    DitengCommon.mrNotFinishLock(this);
                    boolean isAsync = DitengCommon.isAsync(this, this.dataIn().head());

                    // 确认BG单据
                    FinishBG bg = Application.getBean(this, FinishBG.class);
                    bg.dataIn().head().setValue("isAsync", isAsync);
                    result = bg.run(credential);

                    row = bg.dataOut().head();
                    // The confirm helper's message is passed on to the caller.
                    this.dataOut().setMessage(bg.dataOut().message());
                    break;
                }
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            // The transaction commits only on success. A false result closes it uncommitted, and
            // the queue steps below are also skipped.
            if (result) {
                tx.commit();
            }
        }

        // Queue work runs only after the lock and transaction are closed, and only on success.
        if (result) {
            if (status == 0) {
                // Cancel confirmation: nothing is queued when createType is 手动建立 and PayAmount_ is
                // 0. 手动建立 with a payment queues QueueCancelAP. Any type other than 历史结转 queues
                // QueueCancelCP. 历史结转 queues QueueCancelHistoryCP.
                CreateBillEnum createBillEnum = row.getEnum("createType", CreateBillEnum.class);
                boolean isPay = row.getDouble("PayAmount_") != 0;
                if (createBillEnum != CreateBillEnum.手动建立 || isPay) {
                    if (createBillEnum == CreateBillEnum.手动建立
                            && isPay) {
                        SpringBean.get(QueueCancelAP.class).append(this, row);
                    } else if (createBillEnum != CreateBillEnum.历史结转) {
                        SpringBean.get(QueueCancelCP.class).append(this, row);
                    } else {
                        SpringBean.get(QueueCancelHistoryCP.class).append(this, row);
                    }
                }
            } else if (status == 1) {
                // Confirm: QueueCreateCP receives the row only when the supplier's expenditure
                // recognition is 进货即确认支出.
                boolean bool = FinanceTools2.getSupIncome(this, row.getString("SupCode_")) == RecognitionExpenditure.ExpenditureEnum.进货即确认支出;
                if (bool) {
                    SpringBean.get(QueueCreateCP.class).append(this, row);
                }
            }
            // Abandon (-1) skips both steps. For 0 and 1, cost recalculation is queued locally
            // only under 移动加权平均, and the U9 plugin, when present, is sent the number and the new
            // status.
            if (status == 0 || status == 1) {
                // 非费用商品异动登记
                CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
                if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                    var data = new CostPriceData(tbNo, status);
                    QueueCostPrice queue = SpringBean.get(QueueCostPrice.class);
                    queue.appendToLocal(this, data);
                }

                // 向U9推送资料
                Optional<Plugin_SearchU9> pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
                if (pluginsOne.isPresent()) {
                    pluginsOne.get().syncToU9(this, tbNo, status);
                }
            }
        }
        // The caller gets the helper's result; a false value means nothing was committed and no
        // queue work was added.
        return result;
    }

    // 采购入库明细（display），参数：出货日期_起、出货日期_止、供应商代码、品号、品名、规格 进行模糊查询
    public boolean purSaleDetail() {
        // Lists final lines joined with their headers; every filter is optional except corporation
        // and Final_=1.
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        // Only the caller's corporation is searched; the optional filters below are added on top
        // of this one.
        f.byField("H.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // TB_ 1 limits the rows to AB headers and 2 to BG headers. Any other value, or none,
        // leaves the type unfiltered.
        if (headIn.hasValue("TB_")) {
            if (headIn.getInt("TB_") == 1)
                f.byField("H.TB_", TBType.AB.name());
            else if (headIn.getInt("TB_") == 2)
                f.byField("H.TB_", TBType.BG.name());
        }
        // Only final documents are listed.
        f.byParam("H.Final_=1");
        if (headIn.hasValue("SupCode_"))
            f.byField("H.SupCode_", headIn.getString("SupCode_"));
        // byLink matches SearchText_ against part code, description and spec together.
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"B.PartCode_", "B.Desc_", "B.Spec_"}, headIn.getString("SearchText_"));
        // ManageNo_ filters by exact value.
        if (headIn.hasValue("ManageNo_"))
            f.byField("H.ManageNo_", headIn.getString("ManageNo_"));

        // 屏蔽历史过往数据
        Variant ADay = new Variant();
        // Same history cut-off as in search.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        // 按权限过滤用户
        if (PdmTools.enableUserAccredit(this))
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));

        // Headers are joined to their lines, their supplier and PartInfo; pi is the alias the
        // UserAccredit clause above checks.
        f.add("select H.SupCode_,H.TBDate_,C.ShortName_ as SupName,");
        f.add("H.Currency_,B.TBNo_,B.It_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,");
        f.add("B.Num_,B.SpareNum_,B.Unit_,B.Num1_,B.Rate1_,B.OriUP_,B.OriAmount_ ");
        f.add("from %s H inner join %s B on H.TBNo_=B.TBNo_ and H.CorpNo_=B.CorpNo_ ", "TranA2H", "TranA2B");
        f.add("inner join %s C on H.SupCode_=C.Code_ and C.CorpNo_=B.CorpNo_ ", "supinfo");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        // Rows are read through f.dataSet() after open.
        f.open();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Public form, which treats a missing header as an error.
     */
    public void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException {
        this.OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);
    }

    /**
     * AllowEof true lets a caller go on with an empty header result, as append does for a freshly
     * reserved number. Otherwise an unknown number throws.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof)
            throws TBNoNotFindException {
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranA2H", this.getCorpNo(),
                ATBNo.replace("'", "''"));
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof()) {
            throw new TBNoNotFindException(ATBNo);
        }

        // Lines carry CurStock_, which is 0 when no StockNum row matches, and PartSource_. The
        // inner join on PartInfo drops any line whose part has no PartInfo row.
        cdsTranB.add("select b.*,ifnull(sn.Stock_,0) as CurStock_,pi.PartSource_ from %s b ", "TranA2B");
        // Stock is read for the current month, not the document month. A document dated earlier
        // still shows this month's stock.
        cdsTranB.add(
                "left join %s sn on sn.CorpNo_='%s' and b.CorpNo_=sn.CorpNo_ and b.PartCode_=sn.PartCode_ and b.CWCode_=sn.CWCode_ and sn.YM_=%s ",
                "StockNum", this.getCorpNo(), new Datetime().getYearMonth());
        cdsTranB.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s' ", this.getCorpNo(), ATBNo.replace("'", "''"));
        // The line query runs even when the header is missing and AllowEof is true.
        cdsTranB.open();
    }


    // 取得打印用的单据资料
    public boolean getDetailData1() {
        // Unless unit prices are set to upHide, lines keep their prices; with upHide, OriUP_ and
        // OriAmount_ are zeroed on every line.
        ReportOptions app = new ReportOptions(this);
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;

        // Results go straight into dataOut: header fields into its head, lines into its rows.
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        // The number is read without an existence check; an unknown number yields an empty head
        // and no lines.
        String tbNo = this.dataIn().head().getString("TBNo_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        // The supplier join is an inner join, so a header without a supinfo row leaves the head
        // empty.
        cdsTmp.add("select h.SupCode_,h.Remark_,h.TBNo_,h.TBDate_,h.AppUser_,h.RecCode_,");
        cdsTmp.add("h.FastMail_,h.Logistics_,s.ShortName_,h.WHCode_,h.ManageNo_,h.SalesCode_,h.Tax_,h.TaxRate_");
        cdsTmp.add("from %s h", "TranA2H");
        cdsTmp.add("inner join %s s on h.CorpNo_=s.CorpNo_ and h.SupCode_=s.Code_", "supinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), tbNo.replace("'", "''"));
        cdsTmp.open();
        // Header fields are filled only when the header was found; the line query below runs
        // either way.
        if (!cdsTmp.eof()) {
            // The address and contact come from RecCode_, or from SupCode_ when RecCode_ is empty.
            String RecCode;
            if (!"".equals(cdsTmp.getString("RecCode_")))
                RecCode = cdsTmp.getString("RecCode_");
            else
                RecCode = cdsTmp.getString("SupCode_");
            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_");
            cdsAddr.add("from %s", "supinfo");
            cdsAddr.add("where CorpNo_=N'%s' and Code_=N'%s'", this.getCorpNo(), RecCode.replace("'", "''"));
            cdsAddr.open();
            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("RecCode_", cdsTmp.getString("RecCode_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("TBNo_", tbNo);
            String appUser = cdsTmp.getString("AppUser_");
            // For printing, AppUser_ holds the user's name instead of the code.
            cdsTranH.setValue("AppUser_", userList.getName(appUser));
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            cdsTranH.setValue("Logistics_", cdsTmp.getString("Logistics_"));
            // The phone falls back to Mobile_ when Tel1_ is empty.
            if (!"".equals(cdsAddr.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
            }
            cdsTranH.setValue("ConTact_", cdsAddr.getString("ConTact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            // The corporation name and the printing user come from the report options and the
            // current session, not from the document.
            cdsTranH.setValue("CorpName_", app.getCorpName());
            String userCode = this.getUserCode();
            cdsTranH.setValue("PrintUser_", userList.getName(userCode));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            // The sales user is shown by name, resolved from SalesCode_.
            cdsTranH.setValue("SalesName", userList.getName(cdsTmp.getString("SalesCode_")));
            cdsTranH.setValue("Tax_", cdsTmp.getString("Tax_"));
            cdsTranH.setValue("TaxRate_", cdsTmp.getString("TaxRate_"));
        }

        // 整理单身栏位，赠品在备注中标明
        cdsTmp.clear();
        // cdsTmp is cleared and reused for the lines, ordered by It_.
        cdsTmp.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s' ", "TranA2B", this.getCorpNo(),
                tbNo.replace("'", "''"));
        cdsTmp.add("order by It_");
        cdsTmp.open();
        cdsTranB.appendDataSet(cdsTmp);
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // 批号的后续逻辑，统一切割
            String lotNo = cdsTranB.getString("LotNo_");
            // Only the text before the first backtick is printed; for example, L01`P99 prints L01.
            if (!Utils.isEmpty(lotNo)) {
                cdsTranB.setValue("LotNo_", lotNo.split("`")[0]);
            }

            // A line whose whole quantity is spare (SpareNum_ equals Num_ and is positive) gets a
            // gift prefix in Remark_.
            if ((cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_")) && (cdsTranB.getDouble("SpareNum_") > 0))
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTranB.getString("Remark_"));
            // For two specific corporation codes, SupBCNo_ shows the line warehouse instead.
            if ("184006".equals(this.getCorpNo()) || "204015".equals(this.getCorpNo()))
                cdsTranB.setValue("SupBCNo_", cdsTranB.getString("CWCode_"));
            // Prices are blanked after the other fields, so the gift remark and lot cut still
            // apply.
            if (!showInUP) {
                cdsTranB.setValue("OriUP_", 0);
                cdsTranB.setValue("OriAmount_", 0);
            }
        }

        return true;
    }

    // 复制单据
    public boolean copyTicket() throws DataException {

        // Appends copies of a source BG document's lines to an existing target BG draft;
        // everything, including stock changes, commits together.
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();
            // 确定源单别暂时只支持从BG单复制
            String srcTB = dataIn.getString("srcTB");
            // Source and target types must both be BG; any other value stops the copy.
            DataValidateException.stopRun(Lang.as("暂只支持从BG单复制"), !TBType.BG.name().equals(srcTB));

            // 确定目标单别暂时只支持复制到BG单
            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun(Lang.as("暂只支持复制到BG单"), !TBType.BG.name().equals(tarTB));

            CustomCredential source = new CustomCredential(this, TBType.BG);
            // The source must exist and have at least one line.
            source.open(dataIn.getString("srcTBNo"), true);
            DataValidateException.stopRun(String.format(Lang.as("单据编号 %s 单身为空，无法复制！"), source.getTbNo()), source.getBody().size() == 0);

            CustomCredential target = new CustomCredential(this, TBType.BG);
            // The target must be a draft: Status_ 1 or Final_ stops the copy.
            target.open(dataIn.getString("targetTBNo"), true);
            DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"), target.head().getInt("Status_") == 1);
            DataValidateException.stopRun(Lang.as("调用错误，不允许修改已生效的单据！"), target.head().getBoolean("Final_"));

            MysqlQuery cdsSrcH = source.head();
            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();

            // 确认是否同一币别
            String tarCurrency = cdsTarH.getString("Currency_");
            String srcCurrency = cdsSrcH.getString("Currency_");
            // Source and target must use the same currency.
            DataValidateException.stopRun(Lang.as("调用错误，两张单据币别不同，不允许复制粘贴！"), !tarCurrency.equals(srcCurrency));

            // The currency menu switches foreign-currency pricing and how amounts are formatted.
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String defCurrency = currencyRate.getDefaultCurrency(this);

            // 确认是否重复添加
            cdsSrcB.first();
            // All source parts are checked against the target first. A single duplicate stops the
            // whole copy before any line is written.
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                String err = String.format(Lang.as("当前单据已经存在商品编号 %s ，不允许重复添加！"), partCode);
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }
            // 确定“仓别控制”类型
            TWHControl whs = TWHControl.getWHControl(this);

            // 获取供应商信息与折扣
            String WHCode = cdsTarH.getString("WHCode_");
            // The target's supplier is used, not the source's.
            String supCode = cdsTarH.getString("SupCode_");
            // The supplier must exist; its Discount_ is applied to every copied line's price.
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));
            double Discount = supInfo.getDiscount_();

            //合计金额
            double totalAmount = 0;
            //是否启动行管理仓库
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            // 库存更新管理
            UpdateManager um = new UpdateManager(this);
            // Stock changes are booked in the target document's month.
            um.setBookMonth(cdsTarH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            // 准备价格
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            // Prices are prepared for every source part before the copy loop.
            cdsSrcB.forEach(row -> price.prepare(row.getString("PartCode_")));
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                cdsTarB.append();
                cdsTarB.setValue("CorpNo_", this.getCorpNo());
                // It_ is the new row's position, so copied lines continue after the target's
                // existing lines.
                cdsTarB.setValue("It_", cdsTarB.recNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                cdsTarB.setValue("PartCode_", partCode);
                cdsTarB.setValue("Desc_", cdsSrcB.getString("Desc_"));
                cdsTarB.setValue("Spec_", cdsSrcB.getString("Spec_"));
                cdsTarB.setValue("Unit_", cdsSrcB.getString("Unit_"));
                cdsTarB.setValue("Unit1_", cdsSrcB.getString("Unit1_"));
                cdsTarB.setValue("Remark_", cdsSrcB.getString("Remark_"));
                cdsTarB.setValue("Final_", false);
                cdsTarB.setValue("Num_", cdsSrcB.getDouble("Num_"));
                cdsTarB.setValue("SpareNum_", cdsSrcB.getDouble("SpareNum_"));
                // The source price and amount are copied first, but both are recomputed below.
                cdsTarB.setValue("OriUP_", cdsSrcB.getDouble("OriUP_"));
                cdsTarB.setValue("OriAmount_", cdsSrcB.getDouble("OriAmount_"));
                cdsTarB.setValue("UPControl_", cdsSrcB.getInt("UPControl_"));
                cdsTarB.setValue("Rate1_", cdsSrcB.getDouble("Rate1_"));
                cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num1_"));
                cdsTarB.setValue("UpdateKey_", Utils.newGuid());

                // 填充单身仓别
                String cwCode = whs.getBodyWH(cdsSrcB, WHCode);
                // whs.getBodyWH derives the line warehouse from the source line and the target's
                // WHCode_; a blank result stops the copy.
                DataValidateException.stopRun(Lang.as("单身仓别不允许为空"), "".equals(cwCode));
                // The part must exist. With EnableTranDetailCW on, the part's own CWCode_ replaces
                // the derived warehouse.
                PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode).orElseThrow(() -> new PartNotFindException(partCode));
                if (cwctrl)
                    cwCode = item.getCWCode_();
                cdsTarB.setValue("CWCode_", cwCode);

                // 带入商品供货价格
                double inUP = price.of(partCode).orGetCDPrice(0).orGetBasePrice().orElse(item.getInUP_());
                // The price is the quotation at quantity 0, then the base price, then the part's
                // InUP_. OriUP_ is that price times the supplier discount, to four decimals; for
                // example, 10 at 0.9 gives 9.
                cdsTarB.setValue("GoodUP_", inUP);
                cdsTarB.setValue("Discount_", Discount);
                cdsTarB.setValue("OriUP_", Utils.roundTo(inUP * Discount, -4)); // 原最终价
                // For a foreign-currency target under the currency menu, only a quotation in that
                // currency is accepted. A 0 price stops the copy; otherwise it is used
                // undiscounted, with Discount_ 1.
                if (isOrderMenu && !tarCurrency.equals(defCurrency)) {
                    // 添加外币
                    inUP = price.of(partCode).orGetCDPrice(tarCurrency, 0).get();
                    DataValidateException.stopRun(String.format(Lang.as("商品 %s,%s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！"), cdsSrcB.getString("Desc_"), cdsSrcB.getString("Spec_"), partCode, tarCurrency), inUP == 0);
                    cdsTarB.setValue("OriUP_", inUP); // 外币未税价
                    cdsTarB.setValue("GoodUP_", inUP);
                    cdsTarB.setValue("Discount_", 1);
                }

                // OriAmount_ is Num_ times OriUP_, formatted for the target currency under the
                // currency menu or rounded to two decimals otherwise. For example, 3 at 9 gives
                // 27.
                if (isOrderMenu) {
                    cdsTarB.setValue("OriAmount_", currencyRate.formatAmount(this, tarCurrency, cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_")));
                } else {
                    cdsTarB.setValue("OriAmount_", Utils.roundTo(cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"), -2));
                }


                cdsTarB.post();
                // Only copied lines are summed; existing target lines keep their amounts.
                totalAmount += cdsTarB.getDouble("OriAmount_");

                //增加在途更新
                var data = um.add(new MrpNumStockData());
                // Every copied line records minus Num_ as a stock change. Copied lines carry no
                // PurNo_, so the check used elsewhere never applies.
                data.setDate(cdsTarH.getFastDate("TBDate_"));
                data.setCwCode(cdsTarB.getString("CWCode_"));
                data.setPartCode(cdsTarB.getString("PartCode_"));
                data.setPurNum(cdsTarB.getDouble("Num_") * -1);

            }

            // 写入库存信息
            um.execute();

            // 修改主档amount金额
            cdsTarH.edit();
            // Header amounts grow by the copied total rather than being recomputed from all lines.
            if (!isOrderMenu) {
                cdsTarH.setValue("Amount_", cdsTarH.getDouble("Amount_") + totalAmount);
                cdsTarH.setValue("TOriAmount_", cdsTarH.getDouble("TOriAmount_") + totalAmount);
            } else {
                cdsTarH.setValue("Amount_", currencyRate.formatAmount(this, tarCurrency, cdsTarH.getDouble("Amount_") + totalAmount));
                // TOriAmount_ is derived from the Amount_ just set, times ExRate_, in the default
                // currency.
                cdsTarH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), cdsTarH.getDouble("Amount_") * cdsTarH.getDouble("ExRate_")));
            }
            cdsTarH.post();

            // 执行最后的事务提交
            tx.commit();
            return true;
        }
    }

    /**
     * Reprices the request lines without saving. For each line whose part exists in PartInfo, it
     * outputs It_, GoodUP_, OriUP_ and Discount_ based on supplier quotations and the supplier
     * discount.
     */
    public boolean RepairTranBG_OriUP() throws SupNotFindException, PartNotFindException, WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataSet dataIn = this.dataIn();

        String supCode = headIn.getString("SupCode_");
        StringBuffer partList = new StringBuffer();

        // 获取供应商信息与折扣
        SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));
        // The supplier must exist; its Discount_ is applied to every repriced line.
        double Discount = supInfo.getDiscount_();
        dataIn.first();
        // Builds a quoted, comma-separated part list for an IN clause, so 'A1' then 'B2' gives
        // 'A1','B2'. A code already found within the list text is skipped.
        while (!dataIn.eof()) {
            String partCode = dataIn.getString("PartCode_");
            if ("".equals(partList.toString())) {
                partList.append(String.format("'%s'", partCode.replace("'", "''")));
            } else {
                if (Utils.pos(partCode, partList.toString()) == 0)
                    partList.append(String.format(",'%s'", partCode.replace("'", "''")));
            }
            dataIn.next();
        }
        // No part codes means success with no output rows.
        if ("".equals(Utils.trim(partList.toString())))
            return true;
        MysqlQuery cdsPartUP = new MysqlQuery(this);
        // InUP_ is the final fallback price for each part.
        cdsPartUP.add("select Code_, InUP_ as OriUP_ from %s where CorpNo_='%s' and Code_ in (%s)", "PartInfo", this.getCorpNo(), partList);
        cdsPartUP.open();

        // 准备价格
        GetSupProductPrice price = new GetSupProductPrice(this, supCode);
        // Prices are prepared for every part before the pricing loop.
        dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));
        // 重新查询商品的供货价并折扣计算
        dataIn.first();
        while (!dataIn.eof()) {
            // A dataOut row is appended for every request line, but it is filled only when the
            // part is found, so an unmatched line leaves an empty row.
            dataOut().append();
            if (cdsPartUP.locate("Code_", dataIn.getString("PartCode_"))) {
                // The lookup order is the quotation at quantity 0, then the base price, then the
                // part's InUP_.
                double inUP = price.of(dataIn.getString("PartCode_")).orGetCDPrice(0).orGetBasePrice().orElse(cdsPartUP.getDouble("OriUP_"));
                dataOut().setValue("It_", dataIn.getInt("It_"));
                dataOut().setValue("GoodUP_", inUP);
                // OriUP_ is GoodUP_ times the supplier discount, to four decimals; for example, 20
                // at 0.85 gives 17.
                dataOut().setValue("OriUP_", Utils.roundTo(inUP * Discount, -4)); // 原最终价
                dataOut().setValue("Discount_", Discount);
            }
            dataIn.next();
        }

        return true;
    }

    /**
     * Binds a scanned security code to a line of the given document. The code must exist in
     * partsecurity with Status_ 1, must not sit on any draft in transecurity, and its part must
     * appear on the document.
     */
    public boolean securityBG() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));
        String securityCode = headIn.getString("SecurityCode_");
        String bgNo = headIn.getString("BGNo_");
        String bgIt = headIn.getString("BGIt_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode.replace("'", "''"));
        ds.open();
        DataValidateException.stopRun(Lang.as("退回失败，不存在此防伪码！"), ds.eof());
        // Only codes with Status_ 1 may be bound; any other status stops the scan.
        DataValidateException.stopRun(Lang.as("退回失败，该防伪码未入库，请先入库再进行退回扫描！"), ds.getInt("Status_") != 1);
        // 防伪码不可重复存在于草稿单据中
        MysqlQuery dsTran = new MysqlQuery(this);
        // Any transecurity row with Final_ 0 for this code blocks the scan, and the message names
        // that document.
        dsTran.add("select * from %s", "transecurity");
        dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), securityCode.replace("'", "''"));
        dsTran.setMaximum(1);
        dsTran.open();
        if (!dsTran.eof())
            throw new DataValidateException(String.format(Lang.as("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！"), securityCode, dsTran.getString("TBNo_")));
        String partCode = ds.getString("PartCode_");
        // The document's lines for the code's part are loaded; having none stops the scan.
        MysqlQuery dsBG = new MysqlQuery(this);
        dsBG.add("select * from %s", "TranA2B");
        dsBG.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), bgNo.replace("'", "''"),
                partCode.replace("'", "''"));
        dsBG.open();
        DataValidateException.stopRun(String.format(Lang.as("该防伪码 %s 对应商品不在此进货退回单中！"), securityCode), dsBG.eof());
        //单身记录多笔，则遍历单身
        String it = dsBG.getString("It_");
        if (dsBG.size() > 1) {
            while (dsBG.fetch()) {
                it = dsBG.getString("It_");
                MysqlQuery dsPart = new MysqlQuery(this);
                dsPart.add("select count(*) as ScanNum from %s", "transecurity");
                dsPart.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), bgNo.replace("'", "''"), it);
                dsPart.open();
                if (dsPart.getDouble("ScanNum") >= dsBG.getDouble("Num_"))
                    continue;// 已扫描数量已超过或者等于本笔商品数量，继续寻找下一笔商品
                else
                    break;
            }
        }
        // The chosen It_ replaces any BGIt_ the request sent.
        bgIt = it;
        // The transecurity row is written first; partsecurity then records the document and line.
        addTransecurity(bgNo, bgIt, securityCode, ds.getString("PartCode_"));
        ds.edit();
        ds.setValue("BGNo_", bgNo);
        ds.setValue("BGIt_", bgIt);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        // The caller learns which line received the code.
        this.dataOut().head().setValue("BGIt_", bgIt);
        return true;
    }

    /**
     * Undoes a scan. The document comes from partsecurity, not the request, and it must exist and
     * must not have Status_ 1.
     */
    public boolean deleteSecurityBG() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));
        String securityCode = headIn.getString("SecurityCode_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode.replace("'", "''"));
        ds.open();
        DataValidateException.stopRun(Lang.as("退回失败，不存在此防伪码！"), ds.eof());
        String bgNo = ds.getString("BGNo_");
        // An empty BGNo_ means the code was never bound.
        DataValidateException.stopRun(Lang.as("退回失败，请先扫描再进行退回操作！"), "".equals(bgNo));
        // 删除前先判断该单据是否存在，以及是否已经确认
        MysqlQuery dsBG = new MysqlQuery(this);
        dsBG.add("select Status_ from %s", "TranA2H");
        dsBG.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), bgNo.replace("'", "''"));
        dsBG.open();
        DataValidateException.stopRun(String.format(Lang.as("进货退回单 %s 不存在，无法删除防伪码！"), bgNo), dsBG.eof());
        DataValidateException.stopRun(String.format(Lang.as("进货退回单 %s 已生效，不允许删除防伪码！"), bgNo), dsBG.getInt("Status_") == 1);
        // The transecurity row goes first, then the partsecurity binding is cleared.
        deleteTransecurity(ds.getString("BGNo_"), ds.getString("BGIt_"), securityCode);
        ds.edit();
        ds.setValue("BGNo_", "");
        ds.setValue("BGIt_", 0);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * Inserts one transecurity row, taking date, supplier and type from the document header. If a
     * row for the same document, line and code already exists, nothing is inserted, so a repeated
     * scan adds no second row.
     */
    private void addTransecurity(String bgNo, String bgIt, String securityCode, String partCode) {
        String corpNo = this.getCorpNo();
        // 获取单头数据
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranA2H", corpNo, bgNo.replace("'", "''"));
        dsH.open();
        //插入数据，若存在相同数据，则不重新插入
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", corpNo, bgNo.replace("'", "''"));
        ds.add("and It_=%s and SecurityCode_='%s'", bgIt, securityCode.replace("'", "''"));
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", corpNo);
            // Header fields are read without an existence check on dsH.
            ds.setValue("TBDate_", dsH.getString("TBDate_"));
            ds.setValue("ObjCode_", dsH.getString("SupCode_"));
            ds.setValue("TB_", dsH.getString("TB_"));
            ds.setValue("TBNo_", bgNo);
            ds.setValue("It_", bgIt);
            ds.setValue("PartCode_", partCode);
            ds.setValue("SecurityCode_", securityCode);
            ds.post();
        }
    }

    /**
     * Deletes every transecurity row that matches the document, line and code.
     */
    private void deleteTransecurity(String tbNo, String bgIt, String securityCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s' and SecurityCode_='%s'", this.getCorpNo(),
                tbNo.replace("'", "''"), bgIt.replace("'", "''"), securityCode.replace("'", "''"));
        ds.open();
        while (ds.fetch())
            ds.delete();
    }

    /**
     * Clears BGNo_ and BGIt_ on every partsecurity row bound to the document, stamping the current
     * user and time.
     */
    private void changePartSecurity(String BGNo) {
        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select * from %s", "partsecurity");
        dsPart.add("where CorpNo_='%s' and BGNo_='%s'", this.getCorpNo(), BGNo.replace("'", "''"));
        dsPart.open();
        while (dsPart.fetch()) {
            dsPart.edit();
            dsPart.setValue("BGNo_", "");
            dsPart.setValue("BGIt_", 0);
            dsPart.setValue("UpdateUser_", this.getUserCode());
            dsPart.setValue("UpdateDate_", new Datetime());
            dsPart.post();
        }
    }
}
