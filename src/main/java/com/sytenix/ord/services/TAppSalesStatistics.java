/*
 * Builds sales statistics from two header/line table pairs, TranB1H/TranB1B and TranB2H/TranB2B.
 * It counts only lines whose header TB_ is AG or BC and whose line is Final_, and it can further
 * narrow them by date range, currency, salesperson, hidden-history days and user accreditation.
 * Each public entry point runs the same query against both pairs in turn. Rows are merged into
 * dataOut by a key (Name_, Class1_ or CusCode_), so the second pair adds to rows the first pair
 * created. A total row is then appended and the sums are stored in the head. Finally each row's
 * percentage share of those sums is computed, so the calls must run in that order. TB_ codes
 * beginning with 'A' are subtracted from the net Num_ and Amount_ and are counted on their own in
 * the AG columns.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope gives every lookup its own instance, because each request fills this instance's
 * dataOut through several chained calls.
 */
@Scope("prototype")
@Component
public class TAppSalesStatistics extends CustomService {

    /**
     * Turns SalesCode_ values into display names, both for the SalesCode_ grouping in
     * downloadDetail_ByTB and for the Name_ column in appendSalesClassToItem.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the fallback currency when the request has no Currency_. It also reformats
     * CostAmount_ each time two rows are merged.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Groups sales by a PartInfo column, or by the header PayType_, named in GroupField_.
     * TBDate_From and TBDate_To are required. A missing date or a GroupField_ that is not a plain
     * identifier raises WorkingException before any rows are written.
     */
    public boolean GetTotal_Product() throws WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String groupField = headIn.getString("GroupField_");

        boolean allowViewProfit = AllowViewProfit.isOn(this);
        // Both pairs must be downloaded before appendTotal. appendTotal sums every row then in
        // dataOut, and the second call merges its groups into rows the first call already created.
        downloadDetail_ByProduct("TranB1B", "TranB1H", groupField, allowViewProfit);
        downloadDetail_ByProduct("TranB2B", "TranB2H", groupField, allowViewProfit);
        appendTotal(allowViewProfit);

        // 计算各项金额占比
        DataSet ds = dataOut();
        DataRow head = ds.head();
        // The loop also visits the total row appended by appendTotal, so that row gets 100 for
        // each share whose denominator is nonzero. Example: AGAmount_ values of 30 and 70 give a
        // TAGAmount of 100, so the shares are 30, 70, and 100 on the total row.
        for (ds.first(); ds.fetch(); ) {
            // The zero check avoids dividing by zero. With no AG lines in the range every AGScale_
            // becomes 0.0.
            if (head.getDouble("TAGAmount") != 0) {
                ds.setValue("AGScale_", ds.getDouble("AGAmount_") / head.getDouble("TAGAmount") * 100);
            } else {
                ds.setValue("AGScale_", 0.0);
            }
            if (head.getDouble("TBCAmount") != 0) {
                ds.setValue("BCScale_", ds.getDouble("BCAmount_") / head.getDouble("TBCAmount") * 100);
            } else {
                ds.setValue("BCScale_", 0.0);
            }
            // SumProfit is written to the head only when profit viewing is allowed. The same
            // condition decides whether Profit_ exists on the rows.
            if (head.getDouble("SumProfit") != 0) {
                ds.setValue("ProfitScale_", ds.getDouble("Profit_") / head.getDouble("SumProfit") * 100);
            } else {
                ds.setValue("ProfitScale_", 0.0);
            }
            if (head.getDouble("TVirtualAmount") != 0) {
                ds.setValue("VirtualScale", ds.getDouble("VirtualAmount") / head.getDouble("TVirtualAmount") * 100);
            } else {
                ds.setValue("VirtualScale", 0.0);
            }
        }
        return true;
    }

    /**
     * Same flow as GetTotal_Product, but grouped by a header column. Only OrdType_, TB_,
     * SalesCode_ and PayType_ are turned into names. Any other valid identifier fails in
     * downloadDetail_ByTB, but only once the query has returned at least one row.
     */
    public boolean GetTotal_TB() throws TBNotSupportException, WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String groupField = headIn.getString("GroupField_");

        boolean allowViewProfit = AllowViewProfit.isOn(this);
        downloadDetail_ByTB("TranB1B", "TranB1H", groupField, allowViewProfit);
        downloadDetail_ByTB("TranB2B", "TranB2H", groupField, allowViewProfit);
        // The totals need the merged rows of both pairs, so this runs only after both downloads.
        appendTotal(allowViewProfit);

        // 计算各项金额占比
        DataSet ds = dataOut();
        DataRow head = ds.head();
        // The shares are computed against the head values that appendTotal just stored.
        for (ds.first(); ds.fetch(); ) {
            if (head.getDouble("TAGAmount") != 0) {
                ds.setValue("AGScale_", ds.getDouble("AGAmount_") / head.getDouble("TAGAmount") * 100);
            } else {
                ds.setValue("AGScale_", 0.0);
            }
            if (head.getDouble("TBCAmount") != 0) {
                ds.setValue("BCScale_", ds.getDouble("BCAmount_") / head.getDouble("TBCAmount") * 100);
            } else {
                ds.setValue("BCScale_", 0.0);
            }
            if (head.getDouble("SumProfit") != 0) {
                ds.setValue("ProfitScale_", ds.getDouble("Profit_") / head.getDouble("SumProfit") * 100);
            } else {
                ds.setValue("ProfitScale_", 0.0);
            }
            if (head.getDouble("TVirtualAmount") != 0) {
                ds.setValue("VirtualScale", ds.getDouble("VirtualAmount") / head.getDouble("TVirtualAmount") * 100);
            } else {
                ds.setValue("VirtualScale", 0.0);
            }
        }
        return true;
    }

    //TotalByCus
    public boolean GetTotal_Cus() throws WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String groupField = headIn.getString("GroupField_");

        boolean allowViewProfit = AllowViewProfit.isOn(this);
        downloadDetail_ByCus("TranB1B", "TranB1H", groupField, allowViewProfit);
        downloadDetail_ByCus("TranB2B", "TranB2H", groupField, allowViewProfit);
        appendTotal(allowViewProfit);

        // 计算各项金额占比
        DataSet ds = dataOut();
        DataRow head = ds.head();
        for (ds.first(); ds.fetch(); ) {
            if (head.getDouble("TAGAmount") != 0) {
                ds.setValue("AGScale_", ds.getDouble("AGAmount_") / head.getDouble("TAGAmount") * 100);
            } else {
                ds.setValue("AGScale_", 0.0);
            }

            // BCAmount_ holds only the non-A lines, so this share is measured against TBCAmount
            // and not against the net SumAmount.
            if (head.getDouble("TBCAmount") != 0) {
                ds.setValue("BCScale_", ds.getDouble("BCAmount_") / head.getDouble("TBCAmount") * 100);
            } else {
                ds.setValue("BCScale_", 0.0);
            }
            if (head.getDouble("SumProfit") != 0) {
                ds.setValue("ProfitScale_", ds.getDouble("Profit_") / head.getDouble("SumProfit") * 100);
            } else {
                ds.setValue("ProfitScale_", 0.0);
            }
            if (head.getDouble("TVirtualAmount") != 0) {
                ds.setValue("VirtualScale", ds.getDouble("VirtualAmount") / head.getDouble("TVirtualAmount") * 100);
            } else {
                ds.setValue("VirtualScale", 0.0);
            }
        }
        return true;
    }

    //SearchByCus
    public boolean Search_Cus_Detail() throws TBNotSupportException, WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String groupField = headIn.getString("GroupField_");

        boolean allowViewProfit = AllowViewProfit.isOn(this);
        download_Cus_Detail("TranB1B", "TranB1H", groupField, allowViewProfit);
        download_Cus_Detail("TranB2B", "TranB2H", groupField, allowViewProfit);
        double num = 0;
        double amount = 0;
        double costAmount = 0;
        double agNum = 0;
        double agAmount = 0;
        double bcNum = 0;
        double bcAmount = 0;
        double virtualNum = 0;
        double virtualAmount = 0;

        // 计数合计值
        dataOut().first();
        // The totals are summed before the total row is appended, so that row is never counted
        // into itself.
        while (!dataOut().eof()) {
            num = num + dataOut().getDouble("Num_");
            amount = amount + dataOut().getDouble("Amount_");
            costAmount = costAmount + dataOut().getDouble("CostAmount_");
            agNum = agNum + dataOut().getDouble("AGNum_");
            agAmount = agAmount + dataOut().getDouble("AGAmount_");
            bcNum = bcNum + dataOut().getDouble("BCNum_");
            bcAmount = bcAmount + dataOut().getDouble("BCAmount_");
            virtualNum = virtualNum + dataOut().getDouble("VirtualNum");
            virtualAmount = virtualAmount + dataOut().getDouble("VirtualAmount");
            dataOut().next();
        }
        // Rewinding before the eof test makes eof mean that dataOut is empty, and in that case no
        // total row is added.
        dataOut().first();

        // 添加合计值
        if (!dataOut().eof()) {
            dataOut().append();
            dataOut().setValue("CusCode_", Lang.as("合计："));
            dataOut().setValue("Num_", num);
            dataOut().setValue("Amount_", amount);
            dataOut().setValue("AGNum_", agNum);
            dataOut().setValue("AGAmount_", agAmount);
            dataOut().setValue("BCNum_", bcNum);
            dataOut().setValue("BCAmount_", bcAmount);
            dataOut().setValue("VirtualNum", virtualNum);
            dataOut().setValue("VirtualAmount", virtualAmount);
            if (allowViewProfit) {
                dataOut().setValue("CostAmount_", costAmount);
                // Profit is the net amount minus the cost. Example: Amount_ 200 and CostAmount_
                // 150 give a Profit_ of 50 and a rate of 50 / 200 * 100 = 25 before Utils.roundTo.
                dataOut().setValue("Profit_", amount - costAmount);
                if (amount != 0) {
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / amount * 100, -1));
                }
            }
        }

        // 保存合计销售金额、利润
        dataOut().head().setValue("SumAmount", amount);
        if (allowViewProfit) {
            dataOut().head().setValue("SumProfit", amount - costAmount);
        }

        // 检索结束，计算销售金额、利润占比
        DataSet ds = dataOut();
        DataRow head = ds.head();
        // The total row is included in this loop, so its AmountScale_ comes out as 100 whenever
        // SumAmount is nonzero.
        for (ds.first(); ds.fetch(); ) {
            if (head.getDouble("SumAmount") != 0) {
                ds.setValue("AmountScale_", ds.getDouble("Amount_") / head.getDouble("SumAmount") * 100);
            } else {
                ds.setValue("AmountScale_", 0.0);
            }
            if (head.getDouble("SumProfit") != 0) {
                ds.setValue("ProfitScale_", ds.getDouble("Profit_") / head.getDouble("SumProfit") * 100);
            } else {
                ds.setValue("ProfitScale_", 0.0);
            }
        }
        return true;
    }

    /**
     * Groups sales by PartInfo Class1_. The optional Name_ is a salesperson name that is resolved
     * to a code and used as a filter. Both pairs merge by Class1_ before appendSalesClassTotal
     * adds the total.
     */
    public boolean Search_SalesClass() throws DataException {
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        downloadSalesClass_ByTB("TranB1B", "TranB1H", allowViewProfit);
        downloadSalesClass_ByTB("TranB2B", "TranB2H", allowViewProfit);
        appendSalesClassTotal(allowViewProfit);

        // 检索结束，计算销售金额、利润占比
        DataSet ds = dataOut();
        DataRow head = ds.head();
        // SumProfit is written only when profit viewing is allowed and dataOut is not empty.
        for (ds.first(); ds.fetch(); ) {
            if (head.getDouble("SumAmount") != 0) {
                ds.setValue("AmountScale_", ds.getDouble("Amount_") / head.getDouble("SumAmount") * 100);
            } else {
                ds.setValue("AmountScale_", 0.0);
            }
            if (head.getDouble("SumProfit") != 0) {
                ds.setValue("ProfitScale_", ds.getDouble("Profit_") / head.getDouble("SumProfit") * 100);
            } else {
                ds.setValue("ProfitScale_", 0.0);
            }
        }
        return true;
    }

    /**
     * Same flow as Search_SalesClass, but Name_ here is a brand, matched directly against
     * pi.Brand_.
     */
    public boolean Search_BrandClass() throws DataException {
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        downloadBrandClass_ByTB("TranB1B", "TranB1H", allowViewProfit);
        downloadBrandClass_ByTB("TranB2B", "TranB2H", allowViewProfit);
        // The total helper keyed on Class1_ is reused because the brand rows are also keyed on
        // Class1_.
        appendSalesClassTotal(allowViewProfit);

        // 检索结束，计算销售金额、利润占比
        DataSet ds = dataOut();
        DataRow head = ds.head();
        for (ds.first(); ds.fetch(); ) {
            if (head.getDouble("SumAmount") != 0) {
                ds.setValue("AmountScale_", ds.getDouble("Amount_") / head.getDouble("SumAmount") * 100);
            } else {
                ds.setValue("AmountScale_", 0.0);
            }
            if (head.getDouble("SumProfit") != 0) {
                ds.setValue("ProfitScale_", ds.getDouble("Profit_") / head.getDouble("SumProfit") * 100);
            } else {
                ds.setValue("ProfitScale_", 0.0);
            }
        }
        return true;
    }

    /**
     * groupField is spliced into the SQL text with %s, so it is checked first and must match
     * checkGroupField's identifier pattern. The query then groups both the A and the non-A lines
     * per group value.
     */
    private void downloadDetail_ByProduct(String tabelBName, String tabelHName, String groupField, boolean allowViewProfit) throws WorkingException, DataValidateException {
        checkGroupField(groupField);
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        // Both dates are required here, unlike in the Search_ methods, where the range is
        // optional.
        if (!headIn.hasValue("TBDate_From")) {
            throw new WorkingException(Lang.as("起始日期不允许为空！"));
        }
        if (!headIn.hasValue("TBDate_To")) {
            throw new WorkingException(Lang.as("截止日期不允许为空！"));
        }
        f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // Only AG and BC headers are read. The left(H.TB_,1)='A' tests below therefore split AG
        // from BC.
        f.byParam("H.TB_ in ('AG', 'BC')");
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        f.byField("B.Final_", true);

        // Unless the ShowAllCus option is on, only documents whose SalesCode_ is the current user
        // are counted.
        if (!ShowAllCus.isOn(this))
            f.byField("H.SalesCode_", this.getUserCode());

        // 判断是否隐藏历史资料
        Variant ADay = new Variant();
        // HideHistory fills ADay with a number of days, and an extra lower bound of today minus
        // that many days is added. Example: ADay 90 drops documents older than 90 days, even when
        // TBDate_From is earlier.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        //查询权限
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));
        }

        // PayType_ is a header column, so it is read from H. Every other group field is read from
        // PartInfo.
        if (groupField != null && "PayType_".equals(groupField))
            f.add("select H.%s,", groupField);
        else
            f.add("select pi.%s,", groupField);

        // CostAmount_ is selected only when profit may be seen, which shifts every later column by
        // one. The cost is converted by dividing by the header's ExRate_.
        if (allowViewProfit)
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        // A lines count negatively in the net figures. Example: BC 10 units and AG 3 units give
        // Num_ 7, AGNum_ 3 and BCNum_ 10.
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then B.Num_ else 0 end) as AGNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then B.OriAmount_ else 0 end) as AGAmount_,");
        f.add("sum(case when left(H.TB_,1)<>'A' then B.Num_ else 0 end) as BCNum_,");
        f.add("sum(case when left(H.TB_,1)<>'A' then B.OriAmount_ else 0 end) as BCAmount_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_,");
        // The Virtual columns apply the same sign rule, but only to parts whose UPControl_ is
        // below zero.
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        f.add("from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tabelHName, tabelBName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        // The order is by the third select column. With profit on that column is Num_; with profit
        // off it is AGNum_, because CostAmount_ is then absent.
        if (groupField != null && "PayType_".equals(groupField))
            f.setOrderText(String.format("group by H.%s order by 3 desc", groupField));
        else
            f.setOrderText(String.format("group by pi.%s order by 3 desc", groupField));
        MysqlQuery cdsAmount = f.openReadonly();

        // The currency is needed only when appendToItem reformats a merged CostAmount_.
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);

        cdsAmount.first();
        while (!cdsAmount.eof()) {
            String strName;
            // SalesStatus_ is stored as a number, so it is shown by its label. Values outside 0 to
            // 4 share the label of 0 and therefore merge into one Name_ row.
            if ("SalesStatus_".equals(groupField)) {
                strName = this.getSalesStatusName(cdsAmount.getInt(groupField));
            } else {
                strName = cdsAmount.getString(groupField);
            }
            // The label becomes the Name_ merge key, so the same group found in both table pairs
            // ends up as one row.
            this.appendToItem(allowViewProfit, cdsAmount, strName, currency);
            cdsAmount.next();
        }
    }

    /**
     * Groups by a header column, which is checked as an identifier because it is spliced into the
     * SQL. Only the four column names handled in the loop below produce rows.
     */
    private void downloadDetail_ByTB(String tabelBName, String tabelHName, String groupField, boolean allowViewProfit) throws TBNotSupportException, WorkingException, DataValidateException {
        checkGroupField(groupField);
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        if (!headIn.hasValue("TBDate_From")) {
            throw new WorkingException(Lang.as("起始日期不允许为空！"));
        }
        if (!headIn.hasValue("TBDate_To")) {
            throw new WorkingException(Lang.as("截止日期不允许为空！"));
        }
        f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byParam("h.TB_ in ('AG', 'BC')");
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        if (!ShowAllCus.isOn(this))
            f.byField("H.SalesCode_", this.getUserCode());

        // 判断是否隐藏历史资料
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        //查询权限
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("B.Final_", true);

        // The group column is always read from H in this method.
        f.add(String.format("select H.%s,", groupField));
        if (allowViewProfit)
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_,");
        f.add("sum(case when left(H.TB_,1)='A' then B.Num_ else 0 end) as AGNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then B.OriAmount_ else 0 end) as AGAmount_,");
        f.add("sum(case when left(H.TB_,1)<>'A' then B.Num_ else 0 end) as BCNum_,");
        f.add("sum(case when left(H.TB_,1)<>'A' then B.OriAmount_ else 0 end) as BCAmount_,");
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        f.add("from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tabelHName, tabelBName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");

        // Both variants order by Amount_: it is the fourth column when CostAmount_ is present and
        // the third when it is absent.
        if (allowViewProfit)
            f.setOrderText(String.format("group by H.%s order by 4 desc", groupField));
        else
            f.setOrderText(String.format("group by H.%s order by 3 desc", groupField));

        MysqlQuery cdsAmount = f.openReadonly();

        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);

        cdsAmount.first();
        while (!cdsAmount.eof()) {
            String Result;
            // The raw value is kept for the SalesCode_ and PayType_ branches, which show it either
            // as a looked-up name or unchanged.
            String cdsGroupField = cdsAmount.getString(groupField);
            String strName;
            // The query filter lets only AG and BC reach getTBName, so its TBNotSupportException
            // path is not hit for the TB_ grouping.
            if ("OrdType_".equals(groupField)) {
                Result = getOrdTypeName(cdsAmount.getInt(groupField));
                strName = Result;
            } else if ("TB_".equals(groupField)) {
                Result = getTBName(cdsAmount.getString(groupField));
                strName = Result;
            } else if ("SalesCode_".equals(groupField)) {
                // Two sales codes that resolve to the same user name merge into one Name_ row.
                strName = this.userList.getName(cdsGroupField);
            } else if ("PayType_".equals(groupField)) {
                strName = cdsGroupField;
            } else {
                // This error fires only inside the loop, so an unsupported group field that yields
                // no rows returns without complaint.
                throw new WorkingException(Lang.as("不支持的分类方式！"));
            }
            this.appendToItem(allowViewProfit, cdsAmount, strName, currency);
            cdsAmount.next();
        }
    }

    /**
     * Aggregates by Class1_ for an optional brand filter. This query has no ShowAllCus,
     * accreditation or customer join, and no ORDER BY.
     */
    private void downloadBrandClass_ByTB(String tabelBName, String tabelHName, boolean allowViewProfit) throws DataException {
        DataRow headIn = dataIn().head();
        String brand = headIn.getString("Name_");

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        // The date range is applied only when TBDate_From is given, and TBDate_To is then read
        // together with it.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.byParam("H.TB_ in ('AG', 'BC')");
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        if (headIn.hasValue("Name_"))
            f.byField("pi.Brand_", brand);

        // 判断是否隐藏历史资料
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        f.byField("B.Final_", true);

        // No SalesCode_ column is selected here, although appendSalesClassToItem reads SalesCode_
        // from each newly copied row.
        f.add("select pi.Class1_,");
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_");
        f.add("else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then B.Num_ else 0 end) as AGNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then B.OriAmount_ else 0 end) as AGAmount_,");
        // Since only AG and BC are read, the else branches here count exactly the BC lines, just
        // as the <>'A' tests do elsewhere.
        f.add("sum(case when left(H.TB_,1)='A' then 0 else B.Num_ end) as BCNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then 0 else B.OriAmount_ end) as BCAmount_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_,");
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        f.add("from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tabelHName, tabelBName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");

        f.setOrderText("group by pi.Class1_");
        // The result is read back through f.dataSet() and not from a returned query object.
        f.openReadonly();

        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        f.dataSet().first();
        while (!f.dataSet().eof()) {
            this.appendSalesClassToItem(allowViewProfit, f.dataSet(), f.dataSet().getString("Class1_"), currency);
            f.dataSet().next();
        }
    }

    /**
     * Aggregates by Class1_ and SalesCode_, optionally filtered to one salesperson. The rows then
     * merge by Class1_ alone, so every salesperson within a class folds into one row.
     */
    private void downloadSalesClass_ByTB(String tabelBName, String tabelHName, boolean allowViewProfit) throws DataException {
        DataRow headIn = dataIn().head();
        // The name is resolved before the hasValue check, so the remote lookup runs even when
        // Name_ is empty.
        String salesCode = getSalesCode(headIn.getString("Name_"));

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.byParam("H.TB_ in ('AG', 'BC')");
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        if (headIn.hasValue("Name_"))
            f.byField("H.SalesCode_", salesCode);

        // 判断是否隐藏历史资料
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        f.byField("B.Final_", true);

        // SalesCode_ is selected so that the first row copied for each class can take its Name_
        // from that salesperson.
        f.add("select pi.Class1_,h.SalesCode_,");
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_");
        f.add("else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then B.Num_ else 0 end) as AGNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then B.OriAmount_ else 0 end) as AGAmount_,");
        f.add("sum(case when left(H.TB_,1)='A' then 0 else B.Num_ end) as BCNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then 0 else B.OriAmount_ end) as BCAmount_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_,");
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        f.add("from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tabelHName, tabelBName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");

        // Because the grouping includes SalesCode_, one class can arrive here as several rows, and
        // they are summed in appendSalesClassToItem.
        f.setOrderText("group by pi.Class1_,h.SalesCode_");
        f.openReadonly();

        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        f.dataSet().first();
        while (!f.dataSet().eof()) {
            this.appendSalesClassToItem(allowViewProfit, f.dataSet(), f.dataSet().getString("Class1_"), currency);
            f.dataSet().next();
        }
    }

    /**
     * Groups by a customer column read from cusinfo (alias ci), after the identifier check. Only
     * OutUPLevel_, CusType_ and SalesArea_ are turned into names in the loop.
     */
    private void downloadDetail_ByCus(String tabelBName, String tabelHName, String groupField, boolean allowViewProfit) throws WorkingException, DataValidateException {
        checkGroupField(groupField);
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        if (!headIn.hasValue("TBDate_From")) {
            throw new WorkingException(Lang.as("起始日期不允许为空！"));
        }
        if (!headIn.hasValue("TBDate_To")) {
            throw new WorkingException(Lang.as("截止日期不允许为空！"));
        }
        f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byParam("H.TB_ in ('AG', 'BC')");
        if (headIn.hasValue("Currency_"))
            f.byField("H.Currency_", headIn.getString("Currency_"));
        if (!ShowAllCus.isOn(this))
            f.byField("H.SalesCode_", this.getUserCode());

        // 判断是否隐藏历史资料
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        //查询权限
        if (PdmTools.enableUserAccredit(this)) {
            // The accreditation test here reads ObjType_ through the ci alias, because this query
            // names the customer join ci.
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byField("B.Final_", true);

        f.add("select ci.%s,", groupField);
        if (allowViewProfit)
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_,");
        f.add("sum(case when left(H.TB_,1)='A' then B.Num_ else 0 end) as AGNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then B.OriAmount_ else 0 end) as AGAmount_,");
        f.add("sum(case when left(H.TB_,1)<>'A' then B.Num_ else 0 end) as BCNum_,");
        f.add("sum(case when left(H.TB_,1)<>'A' then B.OriAmount_ else 0 end) as BCAmount_,");
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        f.add("from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tabelHName, tabelBName);
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_", "cusinfo");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");

        // The order is by the third column, which is Num_ when CostAmount_ is present and Amount_
        // when it is absent.
        f.setOrderText(String.format("group by ci.%s order by 3 desc", groupField));
        MysqlQuery cdsAmount = f.openReadonly();

        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);
        cdsAmount.first();
        while (!cdsAmount.eof()) {
            String strName;
            // Price levels are numbers, so they are shown as labels. Every level other than 0 and
            // 1 shares the third label and merges into one row.
            if ("OutUPLevel_".equals(groupField)) {
                strName = this.getUPLevelName(cdsAmount.getInt(groupField));
            } else if ("CusType_".equals(groupField)) {
                strName = cdsAmount.getString(groupField);
            } else if ("SalesArea_".equals(groupField)) {
                strName = cdsAmount.getString(groupField);
            } else {
                throw new WorkingException(Lang.as("不支持的分类方式！"));
            }
            this.appendToItem(allowViewProfit, cdsAmount, strName, currency);
            cdsAmount.next();
        }
    }

    /**
     * Lists per-customer sums restricted to one value of the chosen group field. groupField is
     * only compared with fixed names here, so it never reaches the SQL. An unrecognised name
     * simply adds no group filter.
     */
    private void download_Cus_Detail(String tabelBName, String tabelHName, String groupField, boolean allowViewProfit) throws TBNotSupportException, WorkingException, DataValidateException {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.byParam("H.TB_ in ('AG', 'BC')");

        // An empty Value_ is swapped for the marker string below before filtering. The label
        // converters used further down would reject that marker.
        String Value = headIn.getString("Value_");
        if ("".equals(Value)) {
            Value = "`is null";
        }
        if ("Class1_".equals(groupField)) {
            f.byField("pi.Class1_", Value);
        } else if ("Brand_".equals(groupField)) {
            f.byField("pi.Brand_", Value);
        } else if ("PartType_".equals(groupField)) {
            f.byField("pi.PartType_", Value);
        } else if ("SalesStatus_".equals(groupField)) {
            // Numeric and coded columns take labels in Value_, so the label is first turned back
            // into its code. An unknown label raises an exception.
            f.byField("pi.SalesStatus_", this.getSalesStatus(Value));
        } else if ("TB_".equals(groupField)) {
            f.byField("H.TB_", this.getTB(Value));
        } else if ("OrdType_".equals(groupField)) {
            f.byField("H.OrdType_", this.getOrdTypeIt(Value));
        } else if ("SalesCode_".equals(groupField)) {
            // getSalesCode returns Value unchanged when no user has that name.
            f.byField("H.SalesCode_", this.getSalesCode(Value));
        } else if ("SalesArea_".equals(groupField)) {
            f.byField("ci.SalesArea_", Value);
        } else if ("CusType_".equals(groupField)) {
            f.byField("ci.CusType_", Value);
        } else if ("OutUPLevel_".equals(groupField)) {
            f.byField("ci.OutUPLevel_", this.getUPLevelIt(Value));
        }
        if (headIn.hasValue("Currency_")) {
            f.byField("H.Currency_", headIn.getString("Currency_"));
        }
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", this.getUserCode());
        }

        // 判断是否隐藏历史资料
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        f.byField("B.Final_", true);

        // 按客户查询
        f.add("select H.CusCode_,ci.ShortName_ as CusShortName_,");
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_");
        f.add("else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then B.Num_ else 0 end) as AGNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then B.OriAmount_ else 0 end) as AGAmount_,");
        f.add("sum(case when left(H.TB_,1)='A' then 0 else B.Num_ end) as BCNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then 0 else B.OriAmount_ end) as BCAmount_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_,");
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) else 0 end) as VirtualNum,");
        f.add("sum(case when pi.UPControl_<0 then (case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) else 0 end) as VirtualAmount");
        f.add("from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", tabelHName, tabelBName);
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");

        // Both variants order by Num_, since CostAmount_ shifts it from the third column to the
        // fourth.
        if (allowViewProfit) {
            f.setOrderText("group by H.CusCode_,ci.ShortName_ order by 4 desc");
        } else {
            f.setOrderText("group by H.CusCode_,ci.ShortName_ order by 3 desc");
        }

        MysqlQuery cdsAmount = f.openReadonly();

        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(this);

        cdsAmount.first();
        while (!cdsAmount.eof()) {
            // The merge key is CusCode_. The first occurrence copies every selected column,
            // CusShortName_ included, and later occurrences add their figures into that row.
            if (!dataOut().locate("CusCode_", cdsAmount.getString("CusCode_"))) {
                dataOut().append().current().copyValues(cdsAmount.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("AGNum_", dataOut().getDouble("AGNum_") + cdsAmount.getDouble("AGNum_"));
                dataOut().setValue("BCNum_", dataOut().getDouble("BCNum_") + cdsAmount.getDouble("BCNum_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                dataOut().setValue("AGAmount_", dataOut().getDouble("AGAmount_") + cdsAmount.getDouble("AGAmount_"));
                dataOut().setValue("BCAmount_", dataOut().getDouble("BCAmount_") + cdsAmount.getDouble("BCAmount_"));
                dataOut().setValue("VirtualNum", dataOut().getDouble("VirtualNum") + cdsAmount.getDouble("VirtualNum"));
                dataOut().setValue("VirtualAmount", dataOut().getDouble("VirtualAmount") + cdsAmount.getDouble("VirtualAmount"));

                // Only the merged cost is passed through currencyRate.formatAmount. A first-time
                // row keeps the raw queried value.
                if (allowViewProfit)
                    dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency,
                            dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
            }

            // Profit is recomputed from the current combined totals after every insert or merge,
            // so it always matches them.
            if (allowViewProfit) {
                dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
                if (dataOut().getDouble("Amount_") != 0) {
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_") * 100, -1));
                }
                if (!allowViewProfit) {
                    dataOut().setValue("Profit_", null);
                    dataOut().setValue("ProfitRate_", null);
                }
            }
            // Detail rows are flagged with -1. The total row appended in Search_Cus_Detail does
            // not set this field.
            dataOut().setValue("is_total", -1);
            cdsAmount.next();
        }
    }

    /**
     * Merges one grouped row into dataOut by Class1_. locate leaves the cursor on the match, and
     * append makes the new row current, so the setValue calls below edit the right row.
     */
    private void appendSalesClassToItem(boolean allowViewProfit, DataSet cdsAmount, String strName, String currency) throws ServiceExecuteException {
        if (!dataOut().locate("Class1_", strName)) {
            dataOut().append().current().copyValues(cdsAmount.current());
            // Name_ is taken from the SalesCode_ of the first row copied for the class. Later rows
            // of the same class do not change it.
            dataOut().setValue("Name_", this.userList.getName(dataOut().getString("SalesCode_")));
            dataOut().setValue("Class1_", strName);
        } else {
            dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
            dataOut().setValue("AGNum_", dataOut().getDouble("AGNum_") + cdsAmount.getDouble("AGNum_"));
            dataOut().setValue("BCNum_", dataOut().getDouble("BCNum_") + cdsAmount.getDouble("BCNum_"));
            dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
            dataOut().setValue("AGAmount_", dataOut().getDouble("AGAmount_") + cdsAmount.getDouble("AGAmount_"));
            dataOut().setValue("BCAmount_", dataOut().getDouble("BCAmount_") + cdsAmount.getDouble("BCAmount_"));
            dataOut().setValue("VirtualNum", dataOut().getDouble("VirtualNum") + cdsAmount.getDouble("VirtualNum"));
            dataOut().setValue("VirtualAmount", dataOut().getDouble("VirtualAmount") + cdsAmount.getDouble("VirtualAmount"));

            // As in the other merge helpers, only a merged CostAmount_ is formatted for the
            // currency.
            if (allowViewProfit)
                dataOut().setValue("CostAmount_", currencyRate.formatAmount(this, currency,
                        dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
        }
        // Profit and its rate are recomputed on the current row after each insert or merge.
        // Example: Amount_ 80 and CostAmount_ 60 give Profit_ 20 and a rate of 25.
        if (allowViewProfit) {
            dataOut().setValue("Profit_", dataOut().getDouble("Amount_") - dataOut().getDouble("CostAmount_"));
            if (dataOut().getDouble("Amount_") != 0) {
                dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / dataOut().getDouble("Amount_") * 100, -1));
            }
        }
        dataOut().setValue("is_total", -1);
    }

    /**
     * Totals the Class1_ rows, appends a Class1_ total row when any rows exist, and stores
     * SumAmount and SumProfit in the head for the share calculation.
     */
    private void appendSalesClassTotal(boolean allowViewProfit) {
        double num = 0;
        double amount = 0;
        double costAmount = 0;
        double agNum = 0;
        double agAmount = 0;
        double bcNum = 0;
        double bcAmount = 0;
        double virtualNum = 0;
        double virtualAmount = 0;

        // 计算合计值
        dataOut().first();
        while (!dataOut().eof()) {
            num = num + dataOut().getDouble("Num_");
            amount = amount + dataOut().getDouble("Amount_");
            costAmount = costAmount + dataOut().getDouble("CostAmount_");
            agNum = agNum + dataOut().getDouble("AGNum_");
            agAmount = agAmount + dataOut().getDouble("AGAmount_");
            bcNum = bcNum + dataOut().getDouble("BCNum_");
            bcAmount = bcAmount + dataOut().getDouble("BCAmount_");
            virtualNum = virtualNum + dataOut().getDouble("VirtualNum");
            virtualAmount = virtualAmount + dataOut().getDouble("VirtualAmount");
            dataOut().next();
        }
        // The rewind serves both the emptiness test below and the scale loops in the callers.
        dataOut().first();

        // 添加合计值
        if (!dataOut().eof()) {
            dataOut().append();
            dataOut().setValue("Class1_", Lang.as("合计："));
            dataOut().setValue("Num_", num);
            dataOut().setValue("Amount_", amount);
            dataOut().setValue("AGNum_", agNum);
            dataOut().setValue("AGAmount_", agAmount);
            dataOut().setValue("BCNum_", bcNum);
            dataOut().setValue("BCAmount_", bcAmount);
            dataOut().setValue("VirtualNum", virtualNum);
            dataOut().setValue("VirtualAmount", virtualAmount);
            if (allowViewProfit) {
                dataOut().setValue("CostAmount_", costAmount);
                dataOut().setValue("Profit_", amount - costAmount);
                if (amount != 0) {
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / amount * 100, -1));
                }
            }
        }

        // 保存合计销售金额、利润
        if (dataOut().size() > 0) {
            dataOut().head().setValue("SumAmount", amount);
            if (allowViewProfit) {
                dataOut().head().setValue("SumProfit", amount - costAmount);
            }
        }
    }

    /**
     * Merges one grouped row into dataOut by Name_. Example: the first table pair gives Name_ X
     * with Num_ 5 and the second gives X with Num_ 2, leaving one row with Num_ 7.
     */
    private void appendToItem(boolean allowViewProfit, DataSet cdsAmount, String strName, String currency) {
        var dataOut = this.dataOut();
        // When locate succeeds the matched row becomes current, so the setValue calls in the else
        // branch update that row and not the last one appended.
        if (!dataOut.locate("Name_", strName)) {
            var row = dataOut.append().current();
            row.copyValues(cdsAmount.current());
            row.setValue("Name_", strName);
        } else {
            dataOut.setValue("Num_", dataOut.getDouble("Num_") + cdsAmount.getDouble("Num_"));
            dataOut.setValue("Amount_", dataOut.getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
            dataOut.setValue("BCNum_", dataOut.getDouble("BCNum_") + cdsAmount.getDouble("BCNum_"));
            dataOut.setValue("BCAmount_", dataOut.getDouble("BCAmount_") + cdsAmount.getDouble("BCAmount_"));
            dataOut.setValue("AGNum_", dataOut.getDouble("AGNum_") + cdsAmount.getDouble("AGNum_"));
            dataOut.setValue("AGAmount_", dataOut.getDouble("AGAmount_") + cdsAmount.getDouble("AGAmount_"));
            dataOut.setValue("VirtualNum", dataOut.getDouble("VirtualNum") + cdsAmount.getDouble("VirtualNum"));
            dataOut.setValue("VirtualAmount", dataOut.getDouble("VirtualAmount") + cdsAmount.getDouble("VirtualAmount"));

            // The merged cost is reformatted for the currency, while a newly copied row keeps the
            // queried value.
            if (allowViewProfit)
                dataOut.setValue("CostAmount_", currencyRate.formatAmount(this, currency,
                        dataOut.getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
        }
        // This runs for new and merged rows alike, so Profit_ and ProfitRate_ always reflect the
        // row's current totals.
        if (allowViewProfit) {
            dataOut.setValue("Profit_", dataOut.getDouble("Amount_") - dataOut.getDouble("CostAmount_"));
            if (dataOut.getDouble("Amount_") != 0) {
                dataOut.setValue("ProfitRate_", Utils.roundTo(dataOut.getDouble("Profit_") / dataOut.getDouble("Amount_") * 100, -1));
            }
        }
        dataOut.setValue("is_total", -1);
    }

    /**
     * Totals every row in dataOut keyed on Name_. It appends a total row when there are rows and
     * stores the share denominators in the head. Those head values are written even when dataOut
     * is empty.
     */
    private void appendTotal(boolean allowViewProfit) {
        double TNum = 0;
        double TAmount = 0;
        double TCostAmount = 0;
        double TBCAmount = 0;
        double TAGAmount = 0;
        double TBCNum = 0;
        double TAGNum = 0;
        double TVirtualNum = 0;
        double TVirtualAmount = 0;

        // 计数合计值
        DataSet dataOut = dataOut();
        dataOut.first();
        // The loop runs before the total row is appended, so the totals cover detail rows only.
        while (!dataOut.eof()) {
            TNum = TNum + dataOut.getDouble("Num_");
            TBCNum = TBCNum + dataOut.getDouble("BCNum_");
            TAGNum = TAGNum + dataOut.getDouble("AGNum_");
            TAmount = TAmount + dataOut.getDouble("Amount_");
            TBCAmount = TBCAmount + dataOut.getDouble("BCAmount_");
            TAGAmount = TAGAmount + dataOut.getDouble("AGAmount_");
            TCostAmount = TCostAmount + dataOut.getDouble("CostAmount_");
            TVirtualNum = TVirtualNum + dataOut.getDouble("VirtualNum");
            TVirtualAmount = TVirtualAmount + dataOut.getDouble("VirtualAmount");
            dataOut.next();
        }
        dataOut.first();

        // 添加合计值
        if (!dataOut.eof()) {
            // The total row gets no is_total flag, which sets it apart from the detail rows marked
            // -1.
            dataOut.append();
            dataOut.setValue("Name_", Lang.as("合计："));
            dataOut.setValue("Num_", TNum);
            dataOut.setValue("BCNum_", TBCNum);
            dataOut.setValue("AGNum_", TAGNum);
            dataOut.setValue("Amount_", TAmount);
            dataOut.setValue("BCAmount_", TBCAmount);
            dataOut.setValue("AGAmount_", TAGAmount);
            dataOut.setValue("VirtualNum", TVirtualNum);
            dataOut.setValue("VirtualAmount", TVirtualAmount);
            if (allowViewProfit) {
                dataOut.setValue("CostAmount_", TCostAmount);
                dataOut.setValue("Profit_", TAmount - TCostAmount);
                // The rate is skipped when the net amount is 0, so a range whose returns exactly
                // cancel its sales leaves ProfitRate_ unset on the total row.
                if (TAmount != 0) {
                    dataOut.setValue("ProfitRate_", Utils.roundTo(dataOut.getDouble("Profit_") / TAmount * 100, -1));
                }
            }
        }

        // 保存合计销售金额、利润
        dataOut.head().setValue("SumAmount", TAmount);
        // These head values, with SumAmount above, are the denominators the public methods divide
        // by. TBCAmount and TAGAmount split the net amount into its non-A and A parts.
        dataOut.head().setValue("TBCAmount", TBCAmount);
        dataOut.head().setValue("TAGAmount", TAGAmount);
        dataOut.head().setValue("TVirtualAmount", TVirtualAmount);
        if (allowViewProfit) {
            dataOut.head().setValue("SumProfit", TAmount - TCostAmount);
        }
    }

    /**
     * Accepts only a letter or underscore followed by letters, digits or underscores, and rejects
     * null. Example: "Class1_" passes, while "Class1_ desc" fails because of the space.
     */
    private void checkGroupField(String groupField) throws WorkingException {
        if (groupField == null || !groupField.matches("[A-Za-z_][A-Za-z0-9_]*"))
            throw new WorkingException(Lang.as("不支持的分类方式！"));
    }

    /**
     * Maps price level 0 and 1 to their labels and every other value to the third label.
     * getUPLevelIt maps the three labels back to 0, 1 and 2.
     */
    private String getUPLevelName(int level) {
        String result;
        switch (level) {
            case 0:
                result = Lang.as("出厂价");
                break;
            case 1:
                result = Lang.as("批发价");
                break;
            default:
                result = Lang.as("零售价");
                break;
        }
        return result;
    }

    /**
     * Reverses getUPLevelName. A level such as 5 is shown with the third label but is searched
     * back as 2. Any other text raises WorkingException with the text appended.
     */
    private int getUPLevelIt(String level) throws WorkingException {
        int result = 0;
        if (Lang.as("出厂价").equals(level)) {
            result = 0;
        } else if (Lang.as("批发价").equals(level)) {
            result = 1;
        } else if (Lang.as("零售价").equals(level)) {
            result = 2;
        } else {
            throw new WorkingException(Lang.as("不清楚的售价类别") + level);
        }
        return result;
    }

    /**
     * Reverses getSalesStatusName for the five labels, returning 0 to 4. An unknown name raises
     * WorkingException with the name appended.
     */
    private int getSalesStatus(String statusName) throws WorkingException {
        int result = 0;
        if (Lang.as("普通").equals(statusName)) {
            result = 0;
        } else if (Lang.as("新品").equals(statusName)) {
            result = 1;
        } else if (Lang.as("热销").equals(statusName)) {
            result = 2;
        } else if (Lang.as("特价").equals(statusName)) {
            result = 3;
        } else if (Lang.as("经典").equals(statusName)) {
            result = 4;
        } else {
            throw new WorkingException(Lang.as("不清楚的销售类别") + statusName);
        }
        return result;
    }

    /**
     * Values outside 0 to 4 fall back to the label of 0, so they cannot be told apart from 0 once
     * labelled.
     */
    private String getSalesStatusName(int salesStatus) {
        String result;
        switch (salesStatus) {
            case 0:
                result = Lang.as("普通");
                break;
            case 1:
                result = Lang.as("新品");
                break;
            case 2:
                result = Lang.as("热销");
                break;
            case 3:
                result = Lang.as("特价");
                break;
            case 4:
                result = Lang.as("经典");
                break;
            default:
                result = Lang.as("普通");
                break;
        }
        return result;
    }

    /**
     * Maps order types 0 to 4 to labels and everything else to the last label. getOrdTypeIt maps
     * that label to 5, so a value of 7 is shown with it and searched back as 5.
     */
    private String getOrdTypeName(int value) {
        String Result;
        switch (value) {
            case 0:
                Result = Lang.as("线下");
                break;
            case 1:
                Result = Lang.as("天猫");
                break;
            case 2:
                Result = Lang.as("淘宝");
                break;
            case 3:
                Result = Lang.as("京东");
                break;
            case 4:
                Result = Lang.as("微信");
                break;
            default:
                Result = Lang.as("其他");
                break;
        }
        return Result;
    }

    /**
     * Reverses getOrdTypeName, returning 0 to 5. Unknown text raises WorkingException.
     */
    private int getOrdTypeIt(String ordType) throws WorkingException {
        int result = 0;
        if (Lang.as("线下").equals(ordType)) {
            result = 0;
        } else if (Lang.as("天猫").equals(ordType)) {
            result = 1;
        } else if (Lang.as("淘宝").equals(ordType)) {
            result = 2;
        } else if (Lang.as("京东").equals(ordType)) {
            result = 3;
        } else if (Lang.as("微信").equals(ordType)) {
            result = 4;
        } else if (Lang.as("其他").equals(ordType)) {
            result = 5;
        } else {
            throw new WorkingException(Lang.as("不清楚的订单类别：") + ordType);
        }
        return result;
    }

    /**
     * Labels the four TBType codes BC, BE, AG and AI and throws TBNotSupportException for any
     * other code. tb must not be null, because equals is called on it.
     */
    private String getTBName(String tb) throws TBNotSupportException {
        String Result = "";
        if (tb.equals(TBType.BC.name())) {
            Result = Lang.as("销售单");
        } else if (tb.equals(TBType.BE.name())) {
            Result = Lang.as("零售单");
        } else if (tb.equals(TBType.AG.name())) {
            Result = Lang.as("销售退货单");
        } else if (tb.equals(TBType.AI.name())) {
            Result = Lang.as("零售退货单");
        } else {
            throw new TBNotSupportException(tb);
        }
        return Result;
    }

    /**
     * Reverses getTBName, turning a label back into its TBType name. Unknown labels, including the
     * empty-value marker from download_Cus_Detail, throw TBNotSupportException.
     */
    private String getTB(String tb) throws TBNotSupportException {
        String Result = "";
        if (Lang.as("销售单").equals(tb)) {
            Result = TBType.BC.name();
        } else if (Lang.as("零售单").equals(tb)) {
            Result = TBType.BE.name();
        } else if (Lang.as("销售退货单").equals(tb)) {
            Result = TBType.AG.name();
        } else if (Lang.as("零售退货单").equals(tb)) {
            Result = TBType.AI.name();
        } else {
            throw new TBNotSupportException(tb);
        }
        return Result;
    }

    /**
     * Asks the CSP ApiUserInfo service for the user code matching a name within this corporation.
     * A failed call raises WorkingException with the service message. If the name is not found,
     * the name itself is returned, so it is then used as a code.
     */
    private String getSalesCode(String defName) throws WorkingException {
        DataSet ds = CspServer.target(ApiUserInfo.class).getCodeByName(this,
                DataRow.of("CorpNo_", getCorpNo(), "Name_", defName).toDataSet());
        if (ds.isFail()) {
            throw new WorkingException(ds.message());
        }
        return !ds.eof() ? ds.getString("Code_") : defName;
    }
}
