/*
 * Two actions on the signed-in corp's sales documents. Updata_PayRemark edits one header field in
 * place and records who changed it. search_CusHistory_Detail groups confirmed sales lines per
 * customer, then derives cost, profit and profit rate into dataOut(). Both read their input from
 * dataIn().head() and stop with a DataValidateException when a required key is missing.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/** Sales documents (TranB1H, TB_ BC): the payment remark of one, and the sales of each customer. */
@Component
@Scope("prototype")
public class TAppTranB1H extends CustomService {

    /** Saves PayRemark_ on sales document TBNo_. */
    public boolean Updata_PayRemark() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
        // Opened with open() rather than openReadonly() because the row found is edited and posted
        // back.
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "TranB1H");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        query.open();
        // An empty result means no document with this number exists in the signed-in corp.
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 不存在！"), tbNo), query.eof());
        query.edit();
        query.setValue("PayRemark_", headIn.getString("PayRemark_"));
        // UpdateUser_ records the signed-in user as the last editor of the document.
        query.setValue("UpdateUser_", getUserCode());
        query.post();
        return true;
    }

    /**
     * The confirmed sales (BC) of each customer from TBDate_From to TBDate_To (of salesman SalesCode_
     * when given): amount, cost (CostUP_ times quantity), profit and profit rate.
     */
    public boolean search_CusHistory_Detail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // Both bounds are required, since byBetween below reads both dates and has no fallback for
        // either.
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.TB_", TBType.BC.name());
        // Final_ true keeps confirmed documents only, so drafts never enter the totals.
        f.byField("h.Final_", true);
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").getDate(),
                headIn.getFastDate("TBDate_To").getDate());
        if (headIn.hasValue("SalesCode_"))
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        f.add("select h.CusCode_,c.ShortName_ as CusName,c.SalesArea_,c.Contact_,c.Tel1_,c.Mobile_,");
        // Cost is summed per line as quantity times cost price; for example, lines of 2×5 and 3×4
        // give a CostAmount_ of 22.
        f.add("sum(b.OriAmount_) as Amount_,sum(b.Num_*b.CostUP_) as CostAmount_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1H", "TranB1B");
        f.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        // The customer columns appear in the group so they can be selected; a customer missing
        // from cusinfo still forms its own group by code, with null details.
        f.setGroup("group by h.CusCode_,c.ShortName_,c.SalesArea_,c.Contact_,c.Tel1_,c.Mobile_");
        MysqlQuery query = f.openReadonly();
        while (query.fetch()) {
            // Copies every grouped column, CusName included; the amounts are then overwritten with
            // their rounded values.
            dataOut().append().current().copyValues(query.current());
            double amount = query.getDouble("Amount_");
            // Profit comes from the unrounded sums, and each value is rounded only when it is
            // stored.
            double profit = amount - query.getDouble("CostAmount_");
            dataOut().setValue("Amount_", Utils.roundTo(amount, -2));
            dataOut().setValue("CostAmount_", Utils.roundTo(query.getDouble("CostAmount_"), -2));
            dataOut().setValue("Profit_", Utils.roundTo(profit, -2));
            // ProfitRate_ is a percentage with one decimal, and 0 when the amount is 0 so there is
            // no division by zero. Example: amount 200 and cost 150 give profit 50 and rate 25.0.
            dataOut().setValue("ProfitRate_", amount == 0 ? 0 : Utils.roundTo(profit / amount * 100, -1));
        }
        return true;
    }
}
