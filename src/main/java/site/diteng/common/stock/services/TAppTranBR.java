/*
 * Writes off stock with loss reports kept in TranC2H/TranC2B under type BR. importFromAG prepares
 * the lines from a sales return: it checks that the AG head exists in TranB2H, loads its TranB2B
 * lines with a fallback cost, and adds each product's current stock. append saves a new draft
 * report from the head and lines sent. It numbers the report, writes the head and the lines in one
 * transaction, and sets the head total from the lines. The private open helper loads a table's
 * rows for one document number for editing.
 */
package site.diteng.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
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
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.stock.bo.GetStockTotal;

/** 库存报损单 (TranC2H/TranC2B, TB_ BR): goods written off the stock, e.g. the goods of a sales return. */
@Component
@Scope("prototype")
public class TAppTranBR extends CustomService {

    /** The lines of the sales return (AG) TBNo_, with each product's cost and current stock. */
    public boolean importFromAG() throws DataException {
        // Only the empty string is refused here, so the number must be sent in the input head.
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("销售退货单号不允许为空！"), "".equals(tbNo));
        MysqlQuery cdsTranH = new MysqlQuery(this);
        // Only existence matters, so just TBNo_ is selected; the type filter keeps other documents
        // with the same number out.
        cdsTranH.add("select TBNo_ from %s", "TranB2H");
        cdsTranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("TB_", TBType.AG.name()).build();
        cdsTranH.openReadonly();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,");
        // A line cost that is null or 0 falls back to the product's PartInfo.InUP_. For example,
        // CostUP_ 0 with InUP_ 12.5 gives 12.5. The left join keeps lines whose product has no
        // PartInfo row.
        f.add("ifnull(nullif(b.CostUP_,0),pi.InUP_) as CostUP_");
        f.add("from %s b", "TranB2B");
        f.add("left join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.setOrderText("order by b.It_");
        MysqlQuery cdsTranB = f.openReadonly();

        DataSet dataOut = dataOut();
        dataOut.appendDataSet(cdsTranB);
        // first() rewinds the output so the fetch loop visits every copied line and adds its
        // CurStock_ from GetStockTotal.
        dataOut.first();
        while (dataOut.fetch())
            dataOut.setValue("CurStock_", GetStockTotal.getStockNum(this, getCorpNo(), dataOut.getString("PartCode_")));
        return true;
    }

    /** A new draft loss report from the head and lines given; answers its TBNo_. */
    public boolean append() throws DataException {
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        // A request with no lines is rejected before a number is taken.
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许保存！"), dataIn.eof());
        // Head and lines are written in this transaction, and tx.commit runs only after both posts
        // succeed.
        try (Transaction tx = new Transaction(this)) {
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.BR);
            // The number is new, so this query opens empty and serves only as the target for
            // append.
            MysqlQuery cdsTranH = open("TranC2H", tbNo);
            cdsTranH.append();
            cdsTranH.setValue("CorpNo_", getCorpNo());
            cdsTranH.setValue("TB_", TBType.BR.name());
            cdsTranH.setValue("TBNo_", tbNo);
            // TBDate_ defaults to today when the head does not carry it.
            cdsTranH.setValue("TBDate_", headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            // Only head fields that are given are copied; the rest keep their column defaults.
            for (String field : new String[] { "ID_", "DeptCode_", "WHCode_", "ManageNo_", "Currency_", "ExRate_",
                    "Tax_", "PayType_", "CashAmount_", "Remark_" }) {
                if (headIn.hasValue(field))
                    cdsTranH.setValue(field, headIn.getValue(field));
            }
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("AppUser_", getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());

            MysqlQuery cdsTranB = open("TranC2B", tbNo);
            double total = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.setValue("It_", cdsTranB.recNo());
                for (String field : new String[] { "PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_",
                        "CostUP_", "OriUP_", "CurStock_", "CWCode_", "Remark_" }) {
                    if (dataIn.current().hasValue(field))
                        cdsTranB.setValue(field, dataIn.getValue(field));
                }
                // Any OriAmount_ sent is not copied; it is recomputed, so 3 × 4.5 gives 13.5.
                cdsTranB.setValue("OriAmount_", dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();
                total += cdsTranB.getDouble("OriAmount_");
            }
            // The head is posted last because its total is known only after every line is posted.
            cdsTranH.setValue("TOriAmount_", total);
            cdsTranH.post();
            tx.commit();
            dataOut().head().setValue("TBNo_", tbNo);
            return true;
        }
    }

    private MysqlQuery open(String table, String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", table);
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        // open is used rather than openReadonly so the rows can be appended and posted.
        query.open();
        return query;
    }
}
