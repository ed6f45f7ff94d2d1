/*
 * Keeps per-line commission exclusion rows in t_commission_part for a sale. Every write goes
 * through setExclude, which keys the row by corp, TBNo_ and It_. freeProductExclude marks gift
 * lines that have no row yet. download lists the sale's lines with their flags. appendExclude and
 * cancelExclude set or clear the flag for the rows passed in dataIn.
 */
package com.sytenix.ord.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.other.TBType;

/**
 * 佣金排除设置：lines of a sale (BC) left out of the sales commission (table t_commission_part, Exclude_ 1),
 * which SvrTaskSalesCommission skips.
 */
@Description("佣金排除设置")
@Component
@Scope("prototype")
public class SvrExcludeCommission extends CustomService {

    /** Excludes the free (gift) lines of sale TBNo_ that have no exclusion setting yet. */
    public boolean freeProductExclude() throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        // Only the empty string is refused here. An unknown sale number simply finds no lines.
        DataValidateException.stopRun(Lang.as("销售单号不允许为空！"), "".equals(tbNo));
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.It_,b.PartCode_ from %s b", "TranB1B");
        // Gift lines are those with SpareNum_ above 0.
        cdsTranB.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", tbNo).gt("b.SpareNum_", 0).build();
        // Skips any line that already has a row, so a gift line that cancelExclude took back into
        // the commission keeps Exclude_ false.
        cdsTranB.add("and not exists(select * from %s p where p.CorpNo_=b.CorpNo_ and p.TBNo_=b.TBNo_ and p.It_=b.It_)",
                "t_commission_part");
        cdsTranB.openReadonly();
        while (cdsTranB.fetch())
            setExclude(tbNo, cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_"), true);
        return true;
    }

    /** The lines of sale TBNo_ with whether each is excluded (Exclude_) and is a gift (IsFree_). */
    public boolean download() throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("销售单号不允许为空！"), "".equals(tbNo));
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select TBNo_ from %s", "TranB1H");
        // The sale must exist as a BC header of this corp; otherwise the error names the missing
        // number.
        cdsTranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("TB_", TBType.BC.name()).build();
        cdsTranH.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("找不到销售单 %s"), tbNo), cdsTranH.eof());

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,");
        // A line without a t_commission_part row reads 0, meaning not excluded.
        f.add("ifnull((select max(p.Exclude_) from %s p where p.CorpNo_=b.CorpNo_ and p.TBNo_=b.TBNo_ and p.It_=b.It_),0) as Exclude_",
                "t_commission_part");
        f.add("from %s b", "TranB1B");
        f.setOrderText("order by b.It_");
        DataSet dataOut = dataOut();
        // The rows are copied into dataOut so that Exclude_ and IsFree_ can be rewritten in place.
        dataOut.appendDataSet(f.openReadonly());
        dataOut.first();
        while (dataOut.fetch()) {
            // Turns the stored 1 into true. IsFree_ uses the same SpareNum_ > 0 test as
            // freeProductExclude.
            dataOut.setValue("Exclude_", dataOut.getInt("Exclude_") == 1);
            dataOut.setValue("IsFree_", dataOut.getDouble("SpareNum_") > 0);
        }
        return true;
    }

    /** Excludes each row's line (TBNo_, It_, PartCode_) from the commission. */
    public boolean appendExclude() throws DataValidateException {
        // An empty dataIn means no row was ticked, and the call stops before writing anything.
        DataValidateException.stopRun(Lang.as("请勾选记录"), dataIn().eof());
        for (DataRow row : dataIn().records())
            setExclude(row.getString("TBNo_"), row.getInt("It_"), row.getString("PartCode_"), true);
        return true;
    }

    /** Takes each row's line (TBNo_, It_, PartCode_) back into the commission. */
    public boolean cancelExclude() throws DataValidateException {
        DataValidateException.stopRun(Lang.as("请勾选记录"), dataIn().eof());
        for (DataRow row : dataIn().records())
            setExclude(row.getString("TBNo_"), row.getInt("It_"), row.getString("PartCode_"), false);
        return true;
    }

    private void setExclude(String tbNo, int it, String partCode, boolean exclude) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_commission_part");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
        // Opened with open() rather than openReadonly(), so the row can be appended or edited and
        // then posted.
        ds.open();
        // The first write for a line inserts it and stamps the creator. Later writes edit the same
        // row, so there is at most one row per corp, sale and line from this path.
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("TBNo_", tbNo);
            ds.setValue("It_", it);
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
        } else
            ds.edit();
        // On both paths the product, the flag and the update user and time are overwritten.
        ds.setValue("PartCode_", partCode);
        ds.setValue("Exclude_", exclude);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }
}
