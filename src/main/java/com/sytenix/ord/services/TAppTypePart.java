/*
 * Builds a per-model sales summary over a date range from two pairs of header and detail order
 * tables. It returns quantities, returns, spares and amounts, and optionally cost, profit and
 * profit rate. search checks the date range, reads the profit-view option once and calls
 * downloadDetail for each table pair. Each call runs one grouped query with the request's filters
 * and hands every result row to addRecord. addRecord merges rows into dataOut keyed by the Marque_
 * value, so the second table pair adds to rows the first created, and sorting is set only after
 * both loads.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.stock.services.TAppPartStock;

@Component
@Scope("prototype")
public class TAppTypePart extends CustomService {
    @Autowired
    public CurrencyRate currencyRate;

    // 查询
    public boolean search() throws WorkingException, DataValidateException {
        DataRow headIn = dataIn().head();
        // Both bounds are required here, so the date-range check in downloadDetail is always true
        // on this path.
        if (!headIn.hasValue("TBDate_From")) {
            throw new WorkingException(Lang.as("起始时间不允许为空"));
        }
        if (!headIn.hasValue("TBDate_To")) {
            throw new WorkingException(Lang.as("截止时间不允许为空"));
        }
        // Read once and passed to both loads, so the cost column is selected by both queries or by
        // neither; addRecord relies on this when it reads CostAmount_.
        boolean isAllowVieProfit = AllowViewProfit.isOn(this);

        // Both calls write into the same dataOut; the first call creates rows and the second adds
        // its totals to any row with the same key.
        this.downloadDetail(headIn, "TranB1B", "TranB1H", isAllowVieProfit);
        this.downloadDetail(headIn, "TranB2B", "TranB2H", isAllowVieProfit);
        // Sorting runs after both loads, so it orders the merged totals; a Sort value other than
        // these four sets no sort here.
        if (headIn.hasValue("Sort")) {
            if ("Amount".equals(headIn.getString("Sort"))) {
                dataOut().setSort("Amount_ DESC");
            } else if ("Profit".equals(headIn.getString("Sort"))) {
                dataOut().setSort("Profit_ DESC");
            } else if ("ProfitRate".equals(headIn.getString("Sort"))) {
                dataOut().setSort("ProfitRate_ DESC");
            } else if ("Num".equals(headIn.getString("Sort"))) {
                dataOut().setSort("Num_ DESC");
            }
        }
        return true;
    }

    /**
     * Runs one grouped query over the given header table (alias h) and detail table (alias b),
     * joined to part info and customer info, and passes each result row to addRecord. Each
     * optional filter is added only when its request field has a value; the company filter and the
     * fixed detail and part conditions are always applied.
     */
    private void downloadDetail(DataRow headIn, String tableBName, String tableHName, boolean isAllowVieProfit)
            throws WorkingException, DataValidateException {
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        FastDate dateFrom = headIn.getFastDate("TBDate_From");
        FastDate dateTo = headIn.getFastDate("TBDate_To");
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("H.TBDate_", dateFrom, dateTo);
        }
        // Without the show-all-customers option, a user sees only customers whose SalesCode_ is
        // their own user code.
        if (!ShowAllCus.isOn(this)) {
            f.byField("ci.SalesCode_", this.getUserCode());
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // Asterisks are stripped from the search text before it is turned into a part-search
            // condition.
            String SQLCmd = TAppPartStock.AddSearch("pi",
                    Utils.replace(headIn.getString("SearchText_"), "*", ""));
            f.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
        }
        if (headIn.hasValue("Desc_")) {
            f.byLink(new String[]{"pi.Desc_"}, headIn.getString("Desc_"));
        }
        if (headIn.hasValue("Spec_")) {
            f.byLink(new String[]{"pi.Spec_"}, headIn.getString("Spec_"));
        }
        if (headIn.hasValue("CusCode_")) {
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("WHCode_")) {
            f.byField("H.WHCode_", headIn.getString("WHCode_"));
        }
        if (headIn.hasValue("Currency_")) {
            f.byField("H.Currency_", headIn.getString("Currency_"));
        }
        // 最大记录数
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // 按员工号过滤
        if (headIn.hasValue("SalesCode_")) {
            f.byField("H.SalesCode_", headIn.getString("SalesCode_"));
        }
        Variant ADay = new Variant();// 返回影响天数
        // ADay is filled in by the call; when history is hidden, documents dated before today
        // minus ADay days are dropped, so ADay 30 keeps only the last 30 days.
        if (HideHistory.isHideHistoryData(this, ADay)) {// 隐藏 ADay 天之前的数据
            f.byParam(String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // With user accreditation on, both the customer's and the part's ObjType_ must begin with
        // some ObjCode_ granted to the current user in UserAccredit.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), this.getUserCode()));
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), this.getUserCode()));
        }
        // 按区域查询
        if (headIn.hasValue("searchArea")) {
            // Levels are matched from the top down: "A/B/C" filters three area levels, "A/B"
            // filters two and "A" filters one; any parts after the third are ignored.
            String[] area = headIn.getString("searchArea").split("/");
            if (area.length > 2) {
                f.byField("ci.Area1_", area[0]);
                f.byField("ci.Area2_", area[1]);
                f.byField("ci.Area3_", area[2]);
            } else if (area.length > 1) {
                f.byField("ci.Area1_", area[0]);
                f.byField("ci.Area2_", area[1]);
            } else {
                f.byField("ci.Area1_", area[0]);
            }
        }
        // 客户类型
        if (headIn.hasValue("CusType_")) {
            f.byField("ci.CusType_", headIn.getString("CusType_"));
        }

        // Fixed conditions for every call: only final detail rows, parts with UPControl_ of at
        // least 0, and Classify_ equal to 2.
        f.byField("B.Final_", true);
        f.byParam("pi.UPControl_>=0");
        f.byParam("pi.Classify_=2");
        f.add("select b.PartCode_,pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,");
        f.add("pi.Classify_,pi.Marque_,");
        // Documents of type AG or AI count as returns: their quantity goes to BackNum_ and their
        // amount to BackAmount_, while their spare quantity is subtracted. Other types feed Num_
        // and Amount_; both Num_ and BackNum_ leave out the spare quantity.
        f.add("sum(case when h.TB_ in ('AG', 'AI') then -(b.SpareNum_) else (b.SpareNum_) end) as SpareNum_,");
        f.add("sum(case when h.TB_ in ('AG', 'AI') then 0 else b.Num_-b.SpareNum_ end) as Num_,");
        f.add("sum(case when h.TB_ in ('AG', 'AI') then b.Num_-b.SpareNum_ else 0 end) as BackNum_,");
        f.add("sum(case when h.TB_ in ('AG', 'AI') then 0 else b.OriAmount_ end) as Amount_,");
        f.add("sum(case when h.TB_ in ('AG', 'AI') then b.OriAmount_ else 0 end) as BackAmount_");
        if (isAllowVieProfit) {
            // Cost is quantity times unit cost divided by the header exchange rate, negated for AG
            // and AI. The leading comma continues the select list, and the column exists only when
            // profit may be viewed.
            f.add(",sum(case when h.TB_ in ('AG', 'AI') then -b.Num_*b.CostUP_/h.ExRate_");
            f.add("else b.Num_*b.CostUP_/H.ExRate_ end) as CostAmount_ ");
        }
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", tableHName, tableBName);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_", "cusinfo");
        // Rows are grouped by part code, so each result row holds one part's totals for this table
        // pair.
        f.setOrderText("group by b.PartCode_ order by pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
        MysqlQuery cdsAmount = f.openReadonly(); // 查询出来的合计金额
        // The requested currency, or the default one, is used only to format cost amounts in
        // addRecord.
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_")
                : currencyRate.getDefaultCurrency(this);
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            this.addRecord(cdsAmount, currency, isAllowVieProfit);
        }
    }

    /**
     * Merges one grouped row into dataOut, keyed by the row's Marque_ value, which is stored as
     * PartCode_. A new key appends a row filled from the part entity found by that value and
     * throws WorkingException if none exists. An existing key has its totals added to. After
     * either branch, num holds the accumulated sales amount and amount holds the return amount;
     * the profit step uses both.
     */
    private void addRecord(MysqlQuery cdsAmount, String currency, boolean isAllowVieProfit) throws WorkingException {
        double num;
        double amount;
        String marque = cdsAmount.getString("Marque_");
        // locate makes the matching dataOut row current, so the setValue calls in the else branch
        // update that row.
        if (!dataOut().locate("PartCode_", marque)) {
            PartinfoEntity partInfo = EntityQuery.findOne(this, PartinfoEntity.class, marque)
                    .orElseThrow(() -> new WorkingException(Lang.as("找不到商品型号！") + marque));
            dataOut().append();
            dataOut().setValue("PartCode_", marque);
            dataOut().setValue("Desc_", partInfo.getDesc_())
                    .setValue("Spec_", partInfo.getSpec_());
            dataOut().setValue("ReadmeUrl_", partInfo.getReadmeUrl_())
                    .setValue("Brand_", partInfo.getBrand_());
            dataOut().setValue("Class1_", partInfo.getClass1_())
                    .setValue("Class2_", partInfo.getClass2_());
            dataOut().setValue("Class3_", partInfo.getClass3_())
                    .setValue("Classify_", partInfo.getClassify_());
            dataOut().setValue("Num_", cdsAmount.getDouble("Num_"));
            dataOut().setValue("BackNum_", cdsAmount.getDouble("BackNum_"));
            dataOut().setValue("SpareNum_", cdsAmount.getDouble("SpareNum_"));
            num = cdsAmount.getDouble("Amount_");
            amount = cdsAmount.getDouble("BackAmount_");
            dataOut().setValue("Amount_", num);
            dataOut().setValue("BackAmount_", amount);
            if (isAllowVieProfit) {
                double costAmount = currencyRate.formatAmount(this, currency, cdsAmount.getDouble("CostAmount_"));
                dataOut().setValue("CostAmount_", costAmount);
            }
        } else {
            num = cdsAmount.getDouble("Num_");
            if (num != 0 && dataOut().getDouble("Num_") > num)
                dataOut().setValue("Num_", num);
            dataOut().setValue("BackNum_",
                    dataOut().getDouble("BackNum_") + cdsAmount.getDouble("BackNum_"));
            dataOut().setValue("SpareNum_",
                    dataOut().getDouble("SpareNum_") + cdsAmount.getDouble("SpareNum_"));
            // Amounts accumulate across calls: Amount_ 500 from the first table pair plus 300 from
            // the second gives 800.
            num = dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_");
            amount = dataOut().getDouble("BackAmount_") + cdsAmount.getDouble("BackAmount_");
            dataOut().setValue("Amount_", num);
            dataOut().setValue("BackAmount_", amount);
            if (isAllowVieProfit) {
                // Cost is summed first and then formatted in the chosen currency.
                double costAmount = currencyRate.formatAmount(this, currency,
                        dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_"));
                dataOut().setValue("CostAmount_", costAmount);
            }
        }
        if (isAllowVieProfit) {
            // Profit is sales minus returns minus cost, rounded to two decimals: 1000 - 200 - 600
            // = 200.
            double profit = Utils.roundTo(dataOut().getDouble("Amount_")
                    - dataOut().getDouble("BackAmount_") - dataOut().getDouble("CostAmount_"), -2); // 利润
            double _amount = num - amount; // 销售金额减退货金额
            dataOut().setValue("Profit_", profit);

            // The rate is profit over net amount as a percentage with one decimal, so 200 / 800
            // gives 25.0. When both values are negative the quotient is positive and is negated
            // here, so profit -50 on net -100 gives -50.0.
            if (profit < 0 && _amount < 0) {
                dataOut().setValue("ProfitRate_", -Utils.roundTo(profit / _amount * 100, -1)); // 利润率
            } else if (profit == 0) {
                dataOut().setValue("ProfitRate_", 0);
            } else if (_amount == 0) { // 金额为0时分母无意义，利润率记为负100
                dataOut().setValue("ProfitRate_", -100);
            } else {
                dataOut().setValue("ProfitRate_", Utils.roundTo(profit / _amount * 100, -1)); // 利润率
            }
        }
        // Every row this method touches is marked with is_total -1.
        dataOut().setValue("is_total", -1);
    }
}
