/*
 * Service for customer receivables: it reads a month's book figures, and saves receipts and
 * changes their status, each receipt being a head in ARCashH with lines in ARCashB. save and
 * update_status each run inside a Transaction that is committed only after all their writes. Both
 * load rows through open, which filters by the caller's corp and the document number.
 * update_status hands the head and line queries to TAppTranFY.changeStatus, which makes the status
 * change.
 */
package site.diteng.common.ar.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ap.services.TAppTranFY;

/** Receivables of a customer (the receivable book ARAPamount, TB_ AR) and its receipts (ARCashH/ARCashB). */
@Component
@Scope("prototype")
@Description("应收账款")
public class TAppTranAR extends CustomService {

    /**
     * The receivable of customer CusCode_ in month YM_ (yyyyMM): opening balance, sales added, returns,
     * amount received (CutAmount_), other adjustments and closing balance; no record when the month has
     * none.
     */
    public boolean getARInfo2() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select InitAmount_,AddAmount_,BackAmount_,CutAmount_,EndAmount_ from ARAPamount");
        query.add("where CorpNo_=%s and TB_='AR' and ObjCode_=%s and YM_=%s", SqlWhere.toSql(getCorpNo()),
                SqlWhere.toSql(headIn.getString("CusCode_")), SqlWhere.toSql(headIn.getInt("YM_")));
        query.open();
        // A month without a book row yields no output row at all, not a row of zeros.
        if (query.eof())
            return true;
        double init = query.getDouble("InitAmount_");
        double add = query.getDouble("AddAmount_");
        double back = query.getDouble("BackAmount_");
        double actual = query.getDouble("CutAmount_");
        double end = query.getDouble("EndAmount_");
        dataOut().append();
        dataOut().setValue("InitAmount_", init);
        dataOut().setValue("AddAmount_", add);
        dataOut().setValue("BackAmount_", back);
        dataOut().setValue("ActualAmount_", actual);
        // The adjustment is the part of the month's movement not covered by sales, returns and
        // receipts. Example: init 100, add 50, back 10, actual 30 and end 115 give 115 − 100 − 50
        // + 10 + 30 = 5.
        dataOut().setValue("AdjAmount_", end - init - add + back + actual);
        dataOut().setValue("EndAmount_", end);
        return true;
    }

    /**
     * Saves a receipt: a new draft under a new number when TBNo_ is empty, else the draft TBNo_ rewritten;
     * answers the head with TBNo_ and the saved lines.
     */
    public boolean save() throws DataException {
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        // Both input checks run before the transaction is opened.
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), !headIn.hasValue("ObjCode_"));
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许保存！"), dataIn.eof());
        try (Transaction tx = new Transaction(this)) {
            String tbNo = headIn.getString("TBNo_");
            MysqlQuery cdsTranH;
            // An empty number means a new receipt; the number is issued inside the transaction.
            if ("".equals(tbNo)) {
                tbNo = BuildTBNo.CreateOfTB(this, TBType.AR);
                cdsTranH = open("ARCashH", tbNo);
                cdsTranH.append();
                cdsTranH.setValue("CorpNo_", getCorpNo());
                cdsTranH.setValue("TB_", TBType.AR.name());
                cdsTranH.setValue("TBNo_", tbNo);
                // A new receipt starts as a draft with Final_ false; update_status moves it on
                // from there.
                cdsTranH.setValue("Status_", TBStatusEnum.未生效.ordinal());
                cdsTranH.setValue("Final_", false);
                cdsTranH.setValue("AppUser_", getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
            } else {
                cdsTranH = open("ARCashH", tbNo);
                // The number must exist, and the receipt must still be a draft, before it is
                // edited.
                if (cdsTranH.eof())
                    throw new TBNoNotFindException(tbNo);
                DataValidateException.stopRun(Lang.as("只有在草稿单据才可以进行修改保存！"),
                        cdsTranH.getInt("Status_") != TBStatusEnum.未生效.ordinal());
                cdsTranH.edit();
            }
            // When TBDate_ is missing, today's date is used.
            cdsTranH.setValue("TBDate_", headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            // Only fields present in the input are copied, so on an edit any field the caller
            // leaves out keeps its stored value.
            for (String field : new String[] { "ObjCode_", "ObjName_", "BankName_", "DueDate_", "SalesCode_",
                    "Subject_", "IsBE_", "Offset_", "OffsetStatus_", "ODNo_", "Currency_", "ExRate_", "Remark_" }) {
                if (headIn.hasValue(field))
                    cdsTranH.setValue(field, headIn.getValue(field));
            }
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());

            MysqlQuery cdsTranB = open("ARCashB", tbNo);
            // All stored lines are deleted first, so the saved lines are exactly the input rows,
            // numbered again.
            while (!cdsTranB.eof())
                cdsTranB.delete();
            double total = 0;
            // Rewinds the input so that fetch visits every line row from the start.
            dataIn.first();
            while (dataIn.fetch()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // It_ takes the record number after append, so on the emptied line set the lines
                // are numbered 1, 2, 3 in input order.
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.setValue("Amount_", dataIn.getDouble("Amount_"));
                cdsTranB.setValue("Subject_", dataIn.getString("Subject_"));
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();
                total += dataIn.getDouble("Amount_");
            }
            // Amount_ is the sum of the lines; OriAmount_ takes the input value when given and
            // otherwise the same sum. Example: lines of 30 and 20 give 50.
            cdsTranH.setValue("Amount_", total);
            cdsTranH.setValue("OriAmount_", headIn.hasValue("OriAmount_") ? headIn.getDouble("OriAmount_") : total);
            cdsTranH.post();
            // The head and lines are copied into the output only after the commit.
            tx.commit();

            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            return true;
        }
    }

    /** Sets the receipt TBNo_ to Status_: effective from draft, draft from effective, void from draft. */
    public boolean update_status() throws DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // An empty number is rejected here, and a number with no stored head raises
        // TBNoNotFindException below.
        DataValidateException.stopRun(Lang.as("调用错误，单号不允许为空！"), "".equals(tbNo));
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = open("ARCashH", tbNo);
            if (cdsTranH.eof())
                throw new TBNoNotFindException(tbNo);
            // The head and lines are passed together, so changeStatus can change both within this
            // transaction.
            TAppTranFY.changeStatus(cdsTranH, open("ARCashB", tbNo),
                    headIn.getEnum("Status_", TBStatusEnum.class), getUserCode());
            tx.commit();
            return true;
        }
    }

    /**
     * Opens with open rather than openReadonly, so callers can edit, append and delete rows; rows
     * are limited to the caller's corp.
     */
    private MysqlQuery open(String table, String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", table);
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        query.open();
        return query;
    }
}
