/*
 * Rebuilds one month of customer rebate data with plain SQL statements run in order. It deletes
 * the month's cus_rebate_detail rows, inserts the sales lines and then the return lines, drops
 * cus_rebate_total rows left without detail, and upserts one total per document. The two line
 * inserts share one SQL template filled by String.format with the sign and the header and body
 * tables. The totals are derived from the detail rows just written, so the detail steps must run
 * first.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * Recomputes the customer rebates (扣点) of a month YM_ (yyyyMM) from the confirmed sales (BC) and sales
 * return (AG) documents of rebate customers (those with a customer type): one cus_rebate_detail row per
 * document line (returns negative; RebateAmount_ 0 for a part left out in part_rebate on that day) and one
 * cus_rebate_total row per document, whose Remark_ is kept. FrmCusRebate queues it ("重新计算").
 */
@Description("客户返点统计计算")
@Component
@Scope("prototype")
public class SvrTaskCusRebate extends CustomService {

    @Override
    public boolean execute() throws Exception {
        String ym = dataIn().head().getString("YM_");
        // Only emptiness is checked here; the month bounds come from parsing YM_ with Datetime.
        DataValidateException.stopRun(Lang.as("统计年月不允许为空"), Utils.isEmpty(ym));
        String beginDate = new Datetime(ym).toMonthBof().getDate();
        String endDate = new Datetime(ym).toMonthEof().getDate();
        String corpNo = getCorpNo();

        MysqlServer.execute("delete from cus_rebate_detail where CorpNo_=? and TBDate_ between ? and ?", corpNo,
                beginDate, endDate);
        // %1$s is the sign, and %2$s and %3$s are the header and body tables; the ? marks stay for
        // the execute parameters. Customers with an empty or null CusType_ are skipped. A line
        // whose part has a part_rebate row covering the document date gets RebateAmount_ 0. E.g. a
        // return line of 300 is stored as OriAmount_ -300 with RebateAmount_ -300, or 0 if the
        // part is left out.
        String lines = "insert into cus_rebate_detail (CorpNo_,TBNo_,It_,TBDate_,CusCode_,PartCode_,Desc_,Spec_,"
                + "Unit_,Num_,OriUP_,OriAmount_,RebateAmount_) "
                + "select h.CorpNo_,h.TBNo_,b.It_,h.TBDate_,h.CusCode_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,"
                + "b.OriUP_,b.OriAmount_*%1$s,(case when pr.PartCode_ is not null then 0 else b.OriAmount_*%1$s end) "
                + "from %2$s h inner join %3$s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ "
                + "inner join cusinfo c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ "
                + "left join part_rebate pr on pr.CorpNo_=b.CorpNo_ and pr.PartCode_=b.PartCode_ "
                + "and h.TBDate_ between pr.EffectDate_ and pr.EndDate_ "
                + "where h.CorpNo_=? and h.TB_=? and h.Final_=1 and h.TBDate_ between ? and ? "
                + "and ifnull(c.CusType_,'')<>''";
        // Sales with sign 1, then returns with sign -1, each limited to its TB_ and to headers
        // with Final_ 1.
        MysqlServer.execute(String.format(lines, "1", "TranB1H", "TranB1B"), corpNo, TBType.BC.name(), beginDate,
                endDate);
        MysqlServer.execute(String.format(lines, "-1", "TranB2H", "TranB2B"), corpNo, TBType.AG.name(), beginDate,
                endDate);

        // Totals of the month whose document has no detail row any more are removed; those still
        // backed by detail are updated below rather than re-created.
        MysqlServer.execute("delete t from cus_rebate_total t where t.CorpNo_=? and t.TBDate_ between ? and ? "
                + "and not exists(select * from cus_rebate_detail d where d.CorpNo_=t.CorpNo_ and d.TBNo_=t.TBNo_)",
                corpNo, beginDate, endDate);
        String now = new Datetime().toString();
        // Grouped by TBNo_, summing the signed amounts; SalesCode_ comes from whichever header
        // table holds the number, the sales table first. On a duplicate key only the listed
        // columns change, so AppUser_ and AppDate_ keep their first values.
        MysqlServer.execute("insert into cus_rebate_total (CorpNo_,TBNo_,TBDate_,CusCode_,SalesCode_,TOriAmount_,"
                + "RebateAmount_,UpdateUser_,UpdateDate_,AppUser_,AppDate_) "
                + "select d.CorpNo_,d.TBNo_,d.TBDate_,d.CusCode_,ifnull(h1.SalesCode_,h2.SalesCode_),"
                + "sum(d.OriAmount_),sum(d.RebateAmount_),?,?,?,? from cus_rebate_detail d "
                + "left join TranB1H h1 on h1.CorpNo_=d.CorpNo_ and h1.TBNo_=d.TBNo_ "
                + "left join TranB2H h2 on h2.CorpNo_=d.CorpNo_ and h2.TBNo_=d.TBNo_ "
                + "where d.CorpNo_=? and d.TBDate_ between ? and ? group by d.TBNo_ "
                + "on duplicate key update TBDate_=values(TBDate_),CusCode_=values(CusCode_),"
                + "SalesCode_=values(SalesCode_),TOriAmount_=values(TOriAmount_),"
                + "RebateAmount_=values(RebateAmount_),UpdateUser_=values(UpdateUser_),UpdateDate_=values(UpdateDate_)",
                getUserCode(), now, getUserCode(), now, corpNo, beginDate, endDate);
        return true;
    }
}
