/*
 * Builds a sales analysis by part category for the current corporation. download sums sales
 * orders, sales deliveries and sales returns per category and merges them into one DataSet keyed
 * by ClassName. It then adds any category from the category list that has no activity, and sorts
 * the result by sales amount, largest first. downloadDetail instead returns line-level delivery
 * and return rows, with each row split into outgoing and returned quantity and amount. Every query
 * is built with BuildQuery on shared filters: corporation, date range, customer, currency, brand,
 * category, customer type and area, user limits from ShowAllCus, HideHistory and user
 * accreditation, and final documents only. In download the later calls add into rows that earlier
 * calls created, so the order of calls matters.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.sign.PdmServices;
import site.diteng.csp.api.ApiPartClass;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope makes Spring create a new instance for each injection or lookup, and the
 * injected currencyRate is the only per-instance state; no query state is kept in fields.
 */
@Component
@Scope("prototype")
public class SvrClassAnalysis implements IService {

    /**
     * Used only by the delivery and return summary: it supplies the default currency when the
     * request has no Currency_, and it formats the running cost amount when two rows of one
     * category are merged.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Entry point for the category summary. headIn must carry BeginDate_ and EndDate_, because the
     * summary queries throw WorkingException if either is empty. It must also carry Field_, which
     * names the PartInfo category column to group by and also chooses which category list is read
     * afterwards. allowViewProfit is read once, so the delivery and return queries either both add
     * cost and profit columns or both leave them out.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        boolean allowViewProfit = AllowViewProfit.isOn(handle);
        DataSet dataSet = new DataSet();
        // 取得订单明细
        downloadDetail_ByODClass(handle, headIn, dataSet, "OrdB", "OrdH");
        // 取得销售收货明细
        downloadDetail_ByClass(handle, headIn, dataSet, "TranB1B", "TranB1H", allowViewProfit);
        // 取得销售退货明细
        downloadDetail_ByClass(handle, headIn, dataSet, "TranB2B", "TranB2H", allowViewProfit);
        // 取得不重复的分类
        DataSet dataIn;
        // Field_ picks the list: Class1_ reads all top-level names, Class2_ reads second-level
        // names under the requested Class1_, and any other value reads third-level names under the
        // requested Class1_ and Class2_.
        String field = headIn.getString("Field_");
        if ("Class1_".equals(field)) {
            dataIn = ((ApiPartClass) CspServer.target(ApiPartClass.class)).GetNameList(handle);
            // The top-level name list holds its names in Name_, so the column read in the loop
            // below switches from Class1_ to Name_.
            field = "Name_";
        } else if ("Class2_".equals(field))
            dataIn = PdmServices.TAppPartClass.GetClass2List.callLocal(handle, DataRow.of("Class1_", headIn.getString("Class1_"))).
                    dataOut();
        else
            dataIn = PdmServices.TAppPartClass.GetClass3List.callLocal(handle, DataRow.of("Class1_", headIn.getString("Class1_"), "Class2_", headIn.getString("Class2_"))).
                    dataOut();
        while (dataIn.fetch()) {
            // Blank names are replaced with the localized (空) marker before the lookup, so they
            // are kept under a visible label.
            if (Utils.isEmpty(dataIn.getString(field)))
                dataIn.setValue(field, Lang.as("(空)"));
            // Only names not already in the result are appended, with just ClassName set. A
            // category with no orders, deliveries or returns still gets a row, and a name listed
            // twice gets one row; if Bolts already came back from the order query, it is skipped
            // here.
            if (!dataSet.locate("ClassName", dataIn.getString(field))) {
                dataSet.append();
                dataSet.setValue("ClassName", dataIn.getString(field));
            }
        }
        // Sorting runs after all merging, so categories with the largest net sales amount come
        // first; rows appended from the category list carry no Amount_.
        dataSet.setSort(new String[]{"Amount_ DESC"});
        return dataSet.setState(1);
    }

    /**
     * Line-level counterpart of download: delivery lines are read first, then return lines, and
     * each is appended as its own row with no merging. Unlike the summary, this path does not
     * require dates.
     */
    public DataSet downloadDetail(IHandle handle, DataRow headIn) {
        DataSet dataSet = new DataSet();
        // 取得销售收货明细
        download_TBDetail(handle, headIn, dataSet, "TranB1B", "TranB1H");
        // 取得销售退货明细
        download_TBDetail(handle, headIn, dataSet, "TranB2B", "TranB2H");
        return dataSet.setState(1);
    }

    // 销售收退货明细
    private void download_TBDetail(IHandle handle, DataRow headIn, DataSet dataOut, String tabelBName, String tabelHName) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("b.CorpNo_", handle.getCorpNo());
        // 开始日期
        String dateFrom = headIn.getString("BeginDate_");
        // 截止日期
        String dateTo = headIn.getString("EndDate_");
        // The date range is applied only when both ends are given. With either end empty the query
        // spans all dates, still subject to the HideHistory limit below.
        if (!"".equals(dateFrom) && !"".equals(dateTo)) {
            f.byBetween("h.TBDate_", dateFrom, dateTo);
        }
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        // 未开启显示所有客户数据时，只查看自己负责的客户
        if (!ShowAllCus.isOn(handle))
            f.byField("h.SalesCode_", handle.getUserCode());
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            // The (空) marker selects parts whose Class2_ is null or empty, instead of matching the
            // marker text literally.
            if (Lang.as("(空)").equals(headIn.getString("Class2_"))) {
                f.byParam("ifnull(pi.Class2_,'')=''");
            } else {
                f.byField("pi.Class2_", headIn.getString("Class2_"));
            }
        }
        // Class3_ is filtered only in this line-level query; the summary queries ignore it.
        if (headIn.hasValue("Class3_")) {
            if (Lang.as("(空)").equals(headIn.getString("Class3_"))) {
                f.byParam("ifnull(pi.Class3_,'')=''");
            } else {
                f.byField("pi.Class3_", headIn.getString("Class3_"));
            }
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Currency_")) {
            f.byField("h.Currency_", headIn.getString("Currency_"));
        }
        if (headIn.hasValue("CusType_")) {
            f.byField("ci.CusType_", headIn.getString("CusType_"));
        }
        if (headIn.hasValue("Area1_")) {
            f.byField("ci.Area1_", headIn.getString("Area1_"));
        }
        if (headIn.hasValue("Area2_")) {
            f.byField("ci.Area2_", headIn.getString("Area2_"));
        }
        if (headIn.hasValue("Area3_")) {
            f.byField("ci.Area3_", headIn.getString("Area3_"));
        }

        // 隐藏历史数据时，只能查看指定天数内的数据
        Variant ADay = new Variant();
        // When history is hidden, ADay receives the number of visible days and the query gets a
        // lower bound on the document date. With ADay 30, only documents dated on or after the day
        // 30 days before today remain.
        if (HideHistory.isHideHistoryData(handle, ADay)) {
            f.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        // With user accreditation enabled, a row is kept only if the user has a UserAccredit
        // ObjCode_ that is a prefix of the customer's ObjType_ and, separately, one that is a
        // prefix of the part's ObjType_. For example, ObjCode_ 01 covers ObjType_ 0102 but not
        // 0201.
        if (PdmTools.enableUserAccredit(handle)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", handle.getCorpNo(), handle.getUserCode()));
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", handle.getCorpNo(), handle.getUserCode()));
        }

        // 只取已生效的单据
        f.byField("b.Final_", true);

        f.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.GoodUP_,b.Discount_,b.OriUP_,");
        // A document type starting with A counts as a return: its quantity and amount go to
        // BackNum_ and BackAmount_ and the Out columns are 0, and any other type does the
        // opposite. For example, Num_ 5 on such a line gives OutNum_ 0 and BackNum_ 5.
        f.add("(case when left(h.TB_,1)='A' then 0 else b.Num_ end) as OutNum_,");
        f.add("(case when left(h.TB_,1)='A' then b.Num_ else 0 end) as BackNum_,");
        f.add("(case when left(h.TB_,1)='A' then 0 else b.OriAmount_ end) as OutAmount_,");
        f.add("(case when left(h.TB_,1)='A' then b.OriAmount_ else 0 end) as BackAmount_");
        // The detail and header table names come from the caller, so the same query serves
        // delivery and return tables. The customer and part joins are inner, so lines whose
        // customer or part record is absent are dropped.
        f.add("from %s b inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", tabelBName, tabelHName);
        // 联接 cusinfo
        f.add("inner join %s ci on ci.CorpNo_=h.CorpNo_ and ci.Code_=h.CusCode_", "cusinfo");
        // 联接 partInfo
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");

        MysqlQuery cdsAmount = f.openReadonly();
        cdsAmount.first();
        // Each result row is copied into dataOut as a new row, so the two calls leave delivery
        // lines followed by return lines.
        while (!cdsAmount.eof()) {
            dataOut.append().current().copyValues(cdsAmount.current());
            cdsAmount.next();
        }
    }

    /**
     * Sums sales order lines per category and merges them into dataOut by ClassName. Both dates
     * are required, and an empty one throws before any query runs. Unlike the delivery summary it
     * has no cost columns.
     */
    private void downloadDetail_ByODClass(IHandle handle, DataRow headIn, DataSet dataOut, String TabelBName, String TabelHName) throws WorkingException {
        BuildQuery f = new BuildQuery(handle);
        f.byField("H.CorpNo_", handle.getCorpNo());
        String dateFrom = headIn.getString("BeginDate_");
        if (Utils.isEmpty(dateFrom)) {
            throw new WorkingException(Lang.as("起始日期不允许为空！"));
        }
        String dateTo = headIn.getString("EndDate_");
        if (Utils.isEmpty(dateTo)) {
            throw new WorkingException(Lang.as("截止日期不允许为空！"));
        }
        f.byBetween("H.TBDate_", dateFrom, dateTo);
        if (headIn.hasValue("CusCode_"))
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        // 未开启显示所有客户数据时，只查看自己负责的客户
        if (!ShowAllCus.isOn(handle))
            f.byField("H.SalesCode_", handle.getUserCode());
        if (headIn.hasValue("Currency_")) {
            // 币别
            f.byField("H.Currency_", headIn.getString("Currency_"));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            if (Lang.as("(空)").equals(headIn.getString("Class2_"))) {
                f.byParam("ifnull(pi.Class2_,'')=''");
            } else {
                f.byField("pi.Class2_", headIn.getString("Class2_"));
            }
        }
        if (headIn.hasValue("CusType_")) {
            f.byField("c.CusType_", headIn.getString("CusType_"));
        }
        if (headIn.hasValue("Area1_")) {
            f.byField("c.Area1_", headIn.getString("Area1_"));
        }
        if (headIn.hasValue("Area2_")) {
            f.byField("c.Area2_", headIn.getString("Area2_"));
        }
        if (headIn.hasValue("Area3_")) {
            f.byField("c.Area3_", headIn.getString("Area3_"));
        }
        // 隐藏历史数据时，只能查看指定天数内的数据
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(handle, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (PdmTools.enableUserAccredit(handle)) {
            f.byParam(String.format(
                    "exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_) ",
                    "UserAccredit", handle.getCorpNo(), handle.getUserCode()));
            f.byParam(String.format(
                    "exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", handle.getCorpNo(), handle.getUserCode()));
        }
        // 只取已生效的单据
        f.byField("B.Final_", true);
        // Field_ is wrapped by quoteColumn and used for both the ClassName expression and the
        // GROUP BY. Null and empty values group separately but both come out as (空), and the
        // locate below then merges them into one row.
        String classField = quoteColumn(headIn.getString("Field_"));
        // Open quantity is Num_ minus OutNum_, priced at OriUP_. Finish_ 2 counts as closed and 0
        // as not closed, while other values fall in neither pair. For example, Num_ 10, OutNum_ 4
        // and OriUP_ 3 with Finish_ 2 give FinishNum_ 6 and FinishAmount_ 18.
        f.add("select (case when ifnull(pi.%s,'')='' then '(空)' else pi.%s end) as ClassName,",
                classField, classField);
        // 订单数量与金额
        f.add("sum(B.Num_) as ODNum_,sum(B.OriAmount_) as ODAmount_,");
        // 关账数量
        f.add("sum(case when B.Finish_=2 then B.Num_-B.OutNum_ else 0 end) as FinishNum_,");
        // 关账金额
        f.add("sum(case when B.Finish_=2 then (B.Num_-B.OutNum_)*B.OriUP_ else 0 end) as FinishAmount_,");
        // 未关账数量
        f.add("sum(case when B.Finish_=0 then B.Num_-B.OutNum_ else 0 end) as NotFNum_,");
        // 未关账金额
        f.add("sum(case when B.Finish_=0 then (B.Num_-B.OutNum_)*B.OriUP_ else 0 end) as NotFAmount_");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", TabelBName, TabelHName);
        // 联接 partInfo
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        // 联接 cusinfo
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ ", "cusinfo");
        // 分组
        f.setOrderText(String.format("group by pi.%s", classField));
        MysqlQuery cdsAmount = f.openReadonly();
        cdsAmount.first();
        // A category already in dataOut gets the six order totals added to it, and a new one is
        // appended as a copy. dataOut is empty when download calls this first, but the merge also
        // handles rows already present.
        while (cdsAmount.fetch()) {
            // 检查dataOut中是否已存在相同分类
            if (!dataOut.locate("ClassName", cdsAmount.getString("ClassName"))) {
                dataOut.append().current().copyValues(cdsAmount.current());
            } else {
                // 订单数量
                dataOut.setValue("ODNum_", dataOut.getDouble("ODNum_") + cdsAmount.getDouble("ODNum_"));
                // 订单金额
                dataOut.setValue("ODAmount_", dataOut.getDouble("ODAmount_") + cdsAmount.getDouble("ODAmount_"));
                // 关账数量
                dataOut.setValue("FinishNum_", dataOut.getDouble("FinishNum_") + cdsAmount.getDouble("FinishNum_"));
                // 关账金额
                dataOut.setValue("FinishAmount_", dataOut.getDouble("FinishAmount_") + cdsAmount.getDouble("FinishAmount_"));
                // 未关账数量
                dataOut.setValue("NotFNum_", dataOut.getDouble("NotFNum_") + cdsAmount.getDouble("NotFNum_"));
                // 未关账金额
                dataOut.setValue("NotFAmount_", dataOut.getDouble("NotFAmount_") + cdsAmount.getDouble("NotFAmount_"));
            }
        }
    }

    /**
     * Sums delivery or return lines per category, with the tables chosen by the caller, and merges
     * the totals into dataOut, which may already hold order totals for the same category.
     * Validation and filters match the order summary. When allowViewProfit is on, cost, profit and
     * margin are added.
     */
    private void downloadDetail_ByClass(IHandle handle, DataRow headIn, DataSet dataOut, String TabelBName, String TabelHName,
                                        boolean allowViewProfit) throws WorkingException, DataValidateException {
        BuildQuery f = new BuildQuery(handle);
        f.byField("H.CorpNo_", handle.getCorpNo());
        String dateFrom = headIn.getString("BeginDate_");
        if (Utils.isEmpty(dateFrom)) {
            throw new WorkingException(Lang.as("起始日期不允许为空！"));
        }
        String dateTo = headIn.getString("EndDate_");
        if (Utils.isEmpty(dateTo)) {
            throw new WorkingException(Lang.as("截止日期不允许为空！"));
        }
        f.byBetween("H.TBDate_", dateFrom, dateTo);
        if (headIn.hasValue("CusCode_"))
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        // 未开启显示所有客户数据时，只查看自己负责的客户
        if (!ShowAllCus.isOn(handle))
            f.byField("H.SalesCode_", handle.getUserCode());
        if (headIn.hasValue("Currency_")) {
            // 币别
            f.byField("H.Currency_", headIn.getString("Currency_"));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            if (Lang.as("(空)").equals(headIn.getString("Class2_"))) {
                f.byParam("ifnull(pi.Class2_,'')=''");
            } else {
                f.byField("pi.Class2_", headIn.getString("Class2_"));
            }
        }
        if (headIn.hasValue("CusType_")) {
            f.byField("c.CusType_", headIn.getString("CusType_"));
        }
        if (headIn.hasValue("Area1_")) {
            f.byField("c.Area1_", headIn.getString("Area1_"));
        }
        if (headIn.hasValue("Area2_")) {
            f.byField("c.Area2_", headIn.getString("Area2_"));
        }
        if (headIn.hasValue("Area3_")) {
            f.byField("c.Area3_", headIn.getString("Area3_"));
        }
        // 隐藏历史数据时，只能查看指定天数内的数据
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(handle, ADay)) {
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (PdmTools.enableUserAccredit(handle)) {
            f.byParam(String.format(
                    "exists(select ObjCode_ from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_) ",
                    "UserAccredit", handle.getCorpNo(), handle.getUserCode()));
            f.byParam(String.format(
                    "exists(select ObjCode_ from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", handle.getCorpNo(), handle.getUserCode()));
        }
        // 只取已生效的单据
        f.byField("B.Final_", true);
        String classField = quoteColumn(headIn.getString("Field_"));
        f.add("select (case when ifnull(pi.%s,'')='' then '(空)' else pi.%s end) as ClassName,",
                classField, classField);
        // Cost is divided by the header's ExRate_ and, like quantity and amount, negated for types
        // starting with A. For example, Num_ 10, CostUP_ 6 and ExRate_ 2 give 30, or -30 on such a
        // document.
        if (allowViewProfit) {
            f.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ ");
            f.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        // Num_, SpareNum_ and Amount_ are net values because lines whose type starts with A
        // subtract. A category with 8 on other lines and 3 on A lines nets to 5.
        f.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", TabelBName, TabelHName);
        // 联接 partInfo
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        // 联接 cusinfo
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ ", "cusinfo");
        // 分组
        f.setOrderText(String.format("group by pi.%s", classField));
        MysqlQuery cdsAmount = f.openReadonly();
        // Merged cost is formatted in the requested Currency_, or, when none is given, in the
        // default currency that currencyRate returns for this handle.
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : currencyRate.getDefaultCurrency(handle);
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // 检查dataOut中是否已存在相同分类
            if (!dataOut.locate("ClassName", cdsAmount.getString("ClassName"))) {
                dataOut.append().current().copyValues(cdsAmount.current());
            } else {
                // 销售数量
                dataOut.setValue("Num_", dataOut.getDouble("Num_") + cdsAmount.getDouble("Num_"));
                // 赠送数量
                dataOut.setValue("SpareNum_", dataOut.getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
                // 销售金额
                dataOut.setValue("Amount_", dataOut.getDouble("Amount_") + cdsAmount.getDouble("Amount_"));
                // Only the merged cost goes through formatAmount; a newly appended row keeps the
                // raw summed cost from the query.
                if (allowViewProfit)
                    // 成本金额
                    dataOut.setValue("CostAmount_", currencyRate.formatAmount(handle, currency, dataOut.getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_")));
            }
            // 毛利
            if (allowViewProfit) {
                // Profit and margin are recomputed from the row's current totals after every
                // merge, so the final values reflect all deliveries and returns merged so far. For
                // example, Amount_ 200 and CostAmount_ 150 give Profit_ 50 and ProfitRate_ 25.
                dataOut.setValue("Profit_", dataOut.getDouble("Amount_") - dataOut.getDouble("CostAmount_"));

                // 毛利率
                if (dataOut.getDouble("Amount_") != 0) {
                    // Margin is skipped when the net amount is 0, which leaves any earlier
                    // ProfitRate_ in place rather than dividing by zero. The result is rounded
                    // with Utils.roundTo at scale -1.
                    dataOut.setValue("ProfitRate_", Utils.roundTo(dataOut.getDouble("Profit_") / dataOut.getDouble("Amount_") * 100.0, -1));
                }
            }
            // 设标记给汇总行
            dataOut.setValue("is_total", -1);
        }
    }

    /**
     * Wraps a column name in backticks and doubles any backtick inside it, so Class1_ becomes
     * `Class1_` and a`b becomes `a``b`, keeping the name a single identifier in the SQL text.
     */
    private static String quoteColumn(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Standalone entry point that only passes this class to ServiceSign.buildSourceCode; it plays
     * no part in the service calls above.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrClassAnalysis.class);
    }
}
