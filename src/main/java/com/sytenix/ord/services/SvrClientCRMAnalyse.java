/*
 * Builds a sales analysis for one customer over a date range, summed by product class. search runs
 * BCorAGPartClassDetail twice, once for each header/body table pair, and both runs merge their
 * class rows into the same dataOut. It then sets each row's share of the total Amount_ and stores
 * a count of matching OD order headers in the output head. The grouping goes deeper as class
 * filters are given: a Class1_ filter splits rows by Class2_, and a Class2_ filter splits them by
 * Class3_. Cost, profit and margin columns exist only when the user may view profit.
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
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.pdm.utils.PdmTools;

@Description("客户CRM分析")
@Component
@Scope("prototype")
public class SvrClientCRMAnalyse extends CustomService {

    @Autowired
    public CurrencyRate currencyRate;

    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        // The second call merges into the rows written by the first, so the ratios below cover
        // both table pairs combined.
        BCorAGPartClassDetail("TranB1H", "TranB1B", allowViewProfit);
        BCorAGPartClassDetail("TranB2H", "TranB2B", allowViewProfit);

        // 计算总计与占比
        SumRecord sr = new SumRecord(this.dataOut());
        sr.addField("Amount_");
        sr.run();
        // Rewinds the cursor so the fetch loop starts at the first row.
        this.dataOut().first();
        while (this.dataOut().fetch()) {
            // Negated 'A' rows can bring the total to zero; in that case every ratio is 0, which
            // avoids dividing by zero.
            if (sr.getDouble("Amount_") != 0)
                this.dataOut().setValue("Ratio_", Utils.roundTo(this.dataOut().getDouble("Amount_") / sr.getDouble("Amount_") * 100, -2));
            else
                this.dataOut().setValue("Ratio_", 0);
        }

        // 订单数量
        BuildQuery bq = new BuildQuery(handle);
        bq.byField("CorpNo_", this.getCorpNo());
        bq.byField("TB_", TBType.OD.name());
        bq.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        bq.byField("CusCode_", headIn.getString("CusCode_"));
        bq.byField("Status_", 1);
        bq.add("select count(TB_) as Count_ from %s", "OrdH");
        MysqlQuery ds = bq.openReadonly();
        this.dataOut().head().setValue("OrdCount_", ds.getDouble("Count_"));

        // State 1 marks the result as successful for the caller.
        return this.dataOut().setState(1);
    }

    /**
     * 按商品分类汇总指定单据的明细，并合并到输出数据集
     */
    public void BCorAGPartClassDetail(String tableH, String tableB, boolean allowViewProfit) throws DataValidateException, WorkingException {
        // Reads the service's own input head, not the headIn passed to search, so both must
        // describe the same request.
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("客户不允许为空！"), !headIn.hasValue("CusCode_"));
        DataValidateException.stopRun(Lang.as("起始时间不允许为空！"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("截止时间不允许为空！"), !headIn.hasValue("TBDate_To"));
        FastDate TBDateTo = headIn.getFastDate("TBDate_To");
        FastDate TBDateFrom = headIn.getFastDate("TBDate_From");
        // Rejects any range longer than 365 days between TBDate_From and TBDate_To.
        DataValidateException.stopRun(Lang.as("只允许查询近一年的记录！"), (TBDateTo.subtract(Datetime.DateType.Day, TBDateFrom)) > 365);
        BuildQuery bq = new BuildQuery(this);
        bq.byField("h.CorpNo_", this.getCorpNo());
        bq.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        bq.byField("h.CusCode_", headIn.getString("CusCode_"));
        bq.byField("h.Status_", 1);
        // Without the show-all-customers option, only documents whose salesman is the current user
        // are counted.
        if(!ShowAllCus.isOn(this)) {
            bq.byField("h.SalesCode_", this.getUserCode());
        }
        if (headIn.hasValue("Currency_"))
            bq.byField("h.Currency_", headIn.getString("Currency_"));
        if (headIn.hasValue("Class1_"))
            bq.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            bq.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            bq.byField("pi.Class3_", headIn.getString("Class3_"));

        Variant ADay = new Variant();
        // When history hiding is on, ADay is filled with a day count, and records older than today
        // minus that many days are excluded on top of the requested range.
        if (HideHistory.isHideHistoryData(this, ADay))
            bq.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));

        //权限内客户区域控制
        if(PdmTools.enableUserAccredit(this)) {
            // Both the customer's and the part's ObjType_ must start with one of the user's
            // accredited ObjCode_ prefixes; for example, ObjCode_ 01 matches ObjType_ 0102.
            bq.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_) ", "UserAccredit",this.getCorpNo(),this.getUserCode()));
            bq.byParam(String.format("exists(select ObjCode_ from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit",this.getCorpNo(),this.getUserCode()));
        }
        // Only body lines flagged Final_ are summed.
        bq.byField("b.Final_", true);
        bq.add("select pi.Class1_,");
        if (headIn.hasValue("Class1_"))
            bq.add("pi.Class2_,");
        if (headIn.hasValue("Class2_"))
            bq.add("pi.Class3_,");
        if (allowViewProfit) {
            // Documents whose TB_ starts with 'A' are negated so they reduce the totals. Cost is
            // divided by the header exchange rate: with Num 10, CostUP 5 and ExRate 1, a normal
            // line adds 50 and an 'A' line subtracts 50.
            bq.add("sum(case when left(H.TB_,1)='A' then -B.Num_*B.CostUP_/H.ExRate_ ");
            bq.add("else B.Num_*B.CostUP_/H.ExRate_ end) as CostAmount_,");
        }
        bq.add("sum(case when left(H.TB_,1)='A' then -B.Num_ else B.Num_ end) as Num_,");
        bq.add("sum(case when left(H.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        bq.add("sum(case when left(H.TB_,1)='A' then -B.OriAmount_ else B.OriAmount_ end) as Amount_");
        bq.add("from %s h", tableH);
        bq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_ ", tableB);
        bq.add("inner join %s pi on h.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        bq.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");

        // The grouping must match the class columns selected above.
        bq.setGroup("group by pi.Class1_");
        if (headIn.hasValue("Class1_"))
            bq.setGroup("group by pi.Class1_,pi.Class2_");
        if (headIn.hasValue("Class2_"))
            bq.setGroup("group by pi.Class1_,pi.Class2_,pi.Class3_");
        MysqlQuery ds = bq.openReadonly();

        // The currency used to format the merged cost is the requested one, or the company default
        // when none is given.
        String currency = headIn.hasValue("Currency_") ? headIn.getString("Currency_") : this.currencyRate.getDefaultCurrency(this);
        ds.first();
        while (ds.fetch()) {
            // The locate key has the same depth as the grouping. A match moves the output cursor
            // to that row, so the else branch updates it.
            boolean hasClass = this.dataOut().locate("Class1_", ds.getString("Class1_"));
            if (headIn.hasValue("Class1_"))
                hasClass = this.dataOut().locate("Class1_;Class2_", ds.getString("Class1_"), ds.getString("Class2_"));
            if (headIn.hasValue("Class2_"))
                hasClass = this.dataOut().locate("Class1_;Class2_;Class3_", ds.getString("Class1_"), ds.getString("Class2_"), ds.getString("Class3_"));
            if (!hasClass) {
                // A new class row copies the query row unchanged, so its cost is formatted only
                // once a later row merges into it.
                this.dataOut().append().current().copyValues(ds.current());
            } else {
                // Adds the second table's sums to the existing class row; for example, Num 5 plus
                // 3 gives 8.
                this.dataOut().setValue("Num_", this.dataOut().getDouble("Num_") + ds.getDouble("Num_"));
                this.dataOut().setValue("SpareNum_", this.dataOut().getDouble("SpareNum_") + ds.getDouble("SpareNum_"));
                this.dataOut().setValue("Amount_", this.dataOut().getDouble("Amount_") + ds.getDouble("Amount_"));
                if (allowViewProfit) {
                    this.dataOut().setValue("CostAmount_", this.currencyRate.formatAmount(this, currency, this.dataOut().getDouble("CostAmount_") + ds.getDouble("CostAmount_")));
                }
            }
            // Profit is recomputed on the current row after every insert or merge; for example,
            // Amount 200 and cost 150 give profit 50 and rate 25. If Amount_ is zero, ProfitRate_
            // is left untouched.
            if (allowViewProfit) {
                this.dataOut().setValue("Profit_", this.dataOut().getDouble("Amount_") - this.dataOut().getDouble("CostAmount_"));
                if (this.dataOut().getDouble("Amount_") != 0)
                    this.dataOut().setValue("ProfitRate_", Utils.roundTo(this.dataOut().getDouble("Profit_") / this.dataOut().getDouble("Amount_") * 100d, -1));
            }
        }
    }
}
