package com.sytenix.ord.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;

@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

    @Autowired
    private UserList userList;

    // 导出会员销售汇总信息
    private void downloadDetail_VipSalesTotal(boolean isBoss) {

        DataRow headIn = dataIn().head();
        // 获取满足条件的会员以及相应的销售额
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        f.byParam("H.TB_='BE' or H.TB_='AI'");
        // Without the show-all-customers option, users see only the documents where they are the
        // salesperson.
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", getUserCode());
        }
        if (headIn.hasValue("Phone_")) {
            f.byField("v.Phone_", headIn.getString("Phone_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"v.Name_", "v.Phone_", "v.Remark_", "h.TBNo_"},
                    headIn.getString("SearchText_"));
        }
        Variant hideDays = new Variant();
        // When the user option hides older data, only documents from the last hideDays days are
        // included, counting back from today.
        if (HideHistory.isHideHistoryData(this, hideDays)) {
            f.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -hideDays.getInt()).toString()));
        }
        f.byField("B.Final_", true); // 只统计已确认的单据
        f.add(
                "select H.CardNo_ as Code_,v.Name_,(v.Values_-v.UseValues_) as EffectValues_,");
        if (isBoss) {
            // Rows of type AI are returns, so their cost is subtracted. Quantities and amounts for
            // AI rows go into BackNum_ and BackAmount_ instead of the sales columns.
            f.add("sum(case when H.TB_='AI' then -B.Num_*B.CostUP_ ");
            f.add("else B.Num_*B.CostUP_ end) as CostAmount_,");
        }
        // Quantities and amounts leave out SpareNum_, so spare units count as neither sold nor
        // returned.
        f.add("sum(case when H.TB_='AI' then 0 else B.Num_-B.SpareNum_ end) as Num_,");
        f.add(
                "sum(case when H.TB_='AI' then B.Num_-B.SpareNum_ else 0 end) as BackNum_,");
        f.add(
                "sum(case when H.TB_='AI' then 0 else (B.Num_-B.SpareNum_)*B.OriUP_ end) as Amount_,");
        f.add(
                "sum(case when H.TB_='AI' then (B.Num_-B.SpareNum_)*B.OriUP_ else 0 end) as BackAmount_");
        f.add(
                "from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ",
                "TranB2H", "TranB2B");
        f.add(
                "inner join %s v on v.CorpNo_=H.CorpNo_ and v.Code_=H.CardNo_ and v.CusCode_=H.CusCode_ ",
                "vipcard");
        f.setOrderText("group by H.CardNo_,v.Name_");

        MysqlQuery cdsAmount = f.open();
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // Rows with the same card number are merged into one output row by adding their
            // quantities and amounts, and a new row is appended only when the card is not already
            // in the output.
            if (dataOut().locate("Code_", cdsAmount.getString("Code_"))) {
                dataOut().setValue("Num_",
                        dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("BackNum_",
                        dataOut().getDouble("BackNum_") + cdsAmount.getDouble("BackNum_"));

                dataOut().setValue("Amount_",
                        dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));

                dataOut().setValue("BackAmount_", dataOut().getDouble("BackAmount_")
                        + cdsAmount.getDouble("BackAmount_"));

                if (isBoss) {
                    // Cost is rounded to two decimals each time it is added, so the total cost can
                    // differ slightly from rounding the full sum once.
                    dataOut().setValue("CostAmount_", Utils.roundTo(
                            dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_"), -2));
                }
            } else {
                dataOut().append().current().copyValues(cdsAmount.current());
            }
            if (isBoss) {
                // Net sales are sales minus returns. For example, 500 sold and 100 returned give
                // 400, and with a cost of 300 the profit is 100 and the rate is 25.0.
                double totalAmount = dataOut().getDouble("Amount_") - dataOut().getDouble("BackAmount_");
                dataOut().setValue("Profit_", Utils.roundTo(
                        totalAmount - dataOut().getDouble("CostAmount_"), -2));

                // The profit rate is set only when net sales are non-zero, which avoids dividing
                // by zero. A card whose sales and returns cancel out keeps its previous rate or
                // none at all.
                if (totalAmount != 0) {
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / totalAmount * 100, -1));
                }
            }
            // Every row written to the output is flagged with is_total set to -1.
            dataOut().setValue("is_total", -1);
        }
    }

    public boolean saveRemark() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("\u96f6\u552e\u5355\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), Utils.isEmpty(tbNo));
        String remark = headIn.getString("Remark_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                "TranB2H", this.getCorpNo(), tbNo.replace("\\", "\\\\").replace("'", "''"));
        ds.open();
        // The error message adds the document number after the text.
        DataValidateException.stopRun(Lang.as("\u96f6\u552e\u5355\u4e0d\u5b58\u5728\uff01") + tbNo, ds.eof());

        ds.edit();
        ds.setValue("Remark_", remark);
        ds.post();

        // 保存历史记录
        if (!Utils.isEmpty(remark)) {
            HistoryRemark.save(this, tbNo, remark);
        }
        return true;
    }

    // 查询历史备注
    public boolean getHistoryRemark() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("\u96f6\u552e\u5355\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), Utils.isEmpty(tbNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_oc_history_remark");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(),
                tbNo.replace("\\", "\\\\").replace("'", "''"));
        ds.open();
        dataOut().appendDataSet(ds);
        // Each history row gets a display name looked up from the AppUser_ code.
        while (dataOut().fetch()) {
            String appUser = dataOut().getString("AppUser_");
            dataOut().setValue("AppName_", userList.getName(appUser));
        }
        return true;
    }

    // 零售单合并打印
    public boolean getMergePrintData() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("\u6253\u5370\u6570\u636e\u4e3a\u7a7a\uff01"), dataIn.eof());

        // 多零售单合并
        List<String> items = new ArrayList<>();
        // The numbers of all the documents passed in are gathered so one query can merge their
        // lines.
        while (dataIn.fetch()) {
            items.add(dataIn.getString("TBNo_"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byRange("b.TBNo_", items.toArray(new String[0]));
        // Lines are grouped per part. The quantities are summed and the document numbers are
        // joined into Remark_ so the sources appear on the print.
        f.add(
                "select b.PartCode_,b.Desc_,b.Spec_,sum(b.Num_) as Num_,group_concat(b.TBNo_) as Remark_,p.Stock_");
        f.add("from %s b", "TranB2B");
        f.add(
                "inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_",
                "PartStock");
        f.setOrderText(
                "group by b.PartCode_ order by b.Desc_,b.Spec_");

        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        while (dataOut().fetch()) {
            // Output rows are numbered in print order starting from recNo.
            dataOut().setValue("It_", dataOut().recNo());
            // OweNum is the shortfall against stock and is never below zero. For example, 10
            // ordered with 4 in stock gives 6, and 3 ordered with 8 in stock gives 0.
            dataOut().setValue("OweNum", dataOut().getDouble("Num_") - dataOut().getDouble("Stock_"));
            if (dataOut().getDouble("OweNum") < 0) {
                dataOut().setValue("OweNum", 0);
            }
        }
        ReportOptions app = new ReportOptions(this);
        dataOut().head().setValue("CorpName_", app.getCorpName());
        return true;
    }
}
