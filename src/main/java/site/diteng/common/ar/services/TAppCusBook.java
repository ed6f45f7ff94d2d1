/*
 * Answers a customer's running account for a date range, and the line detail behind it, from the
 * sales, sales-return and receipt tables. get_custrade_history asks opening for the balance before
 * the range, then walks the rows that documents returns in date order, giving each row one amount
 * column and carrying a running balance. opening reads the balance from the book and then replays
 * documents' rows over the early part of the month. Both use the same sign rule: BC and other
 * ARCashH types raise the balance, and AG and AR lower it. GetARDetailedHistory builds its own
 * union query and returns its rows unchanged.
 */
package site.diteng.common.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * The receivable of a customer CusCode_ from TBDate_From to TBDate_To, document by document: sales (BC)
 * add to it, sales returns (AG) and receipts (ARCashH TB_ AR) reduce it, other receivable documents of
 * ARCashH adjust it. The opening balance is the month's opening (ARAPamount, TB_ AR) moved by the
 * documents of the month before TBDate_From.
 */
@Component
@Scope("prototype")
@Description("客户往来账")
public class TAppCusBook extends CustomService {

    /**
     * A first row with the opening balance, one row per document (Amount1 sale, Amount5 return, Amount2
     * receipt, Amount4 adjustment when AdjAmountTag, Amount3 balance after it) and a last row of totals
     * whose Amount3 is the closing balance.
     */
    public boolean get_custrade_history() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        // Stops before any query when no customer is given; the dates are checked next, so a
        // missing TBDate_From is reported before a missing TBDate_To.
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));
        FastDate dateFrom = date(headIn, "TBDate_From");
        FastDate dateTo = date(headIn, "TBDate_To");
        // When true, ARCashH documents of every type are read and counted as adjustments; when
        // false, only receipts (TB_ AR) are read from ARCashH.
        boolean adjust = headIn.getBoolean("AdjAmountTag");
        // The replay inside opening stops the day before dateFrom, so no document is counted both
        // in the opening and in the rows below.
        double balance = opening(cusCode, dateFrom, adjust);
        DataSet dataOut = dataOut();
        // This first row carries only a date, a name and the opening balance; its Amount1, 2, 4
        // and 5 are not set.
        dataOut.append();
        dataOut.setValue("TBDate_", dateFrom.getDate());
        dataOut.setValue("TBName", Lang.as("期初余额"));
        dataOut.setValue("Amount3", balance);
        // Sized 6 so that the column number indexes it directly; amounts are added only to slots
        // 1, 2, 4 and 5.
        double[] totals = new double[6];
        MysqlQuery docs = documents(cusCode, dateFrom.getDate(), dateTo.getDate(), adjust);
        while (docs.fetch()) {
            String tb = docs.getString("TB_");
            double amount = docs.getDouble("Amount_");
            // BC goes to column 1, AG to 5 and AR to 2; any other code, which only appears when
            // adjust is true, goes to 4.
            int column = TBType.BC.name().equals(tb) ? 1 : TBType.AG.name().equals(tb) ? 5
                    : TBType.AR.name().equals(tb) ? 2 : 4;
            // Sales and adjustments add, and returns and receipts subtract. The balance is rounded
            // at every step, so each row's Amount3 is the rounded figure. Example: opening 100, a
            // sale of 50 and then a receipt of 30 give 150 and then 120.
            balance = Utils.roundTo(balance + (column == 1 || column == 4 ? amount : -amount), -4);
            // Totals stay unrounded until the totals row is written.
            totals[column] += amount;
            dataOut.append();
            dataOut.setValue("TBDate_", docs.getFastDate("TBDate_").getDate());
            dataOut.setValue("TBNo_", docs.getString("TBNo_"));
            dataOut.setValue("TB_", tb);
            TBType type = TBType.of(tb);
            // For a code that TBType.of does not resolve, the raw TB_ code is shown as the name.
            dataOut.setValue("TBName", type == null ? tb : type.title());
            // Writes 0 into the three columns the document does not belong to, so each row has at
            // most one non-zero amount.
            for (int i : new int[] { 1, 2, 4, 5 })
                dataOut.setValue("Amount" + i, i == column ? amount : 0);
            dataOut.setValue("Amount3", balance);
        }
        // The totals row has no date or document number.
        dataOut.append();
        dataOut.setValue("TBName", Lang.as("合计"));
        for (int i : new int[] { 1, 2, 4, 5 })
            dataOut.setValue("Amount" + i, Utils.roundTo(totals[i], -4));
        // The closing balance is the last running balance, or the opening balance when the range
        // holds no documents.
        dataOut.setValue("Amount3", balance);
        return true;
    }

    /**
     * The lines of the customer's sales (OriAmount_ debit), sales returns (negative) and receipts
     * (DaiAmount_ credit) from TBDate_From to TBDate_To, in Currency_ when given; BillStatus_ 0 keeps
     * the documents not yet billed, 1 those billed.
     */
    public boolean GetARDetailedHistory() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));
        // Both dates are required by date() and are quoted with SqlWhere.toSql before being built
        // into the text.
        String from = SqlWhere.toSql(date(headIn, "TBDate_From").getDate());
        String to = SqlWhere.toSql(date(headIn, "TBDate_To").getDate());
        // This condition uses the head alias h and is shared by every branch of the union; only
        // confirmed heads (Final_=1) are kept.
        String where = String.format("h.CorpNo_=%s and h.CusCode_=%s and h.Final_=1 and h.TBDate_ between %s and %s",
                SqlWhere.toSql(getCorpNo()), SqlWhere.toSql(cusCode), from, to);
        if (headIn.hasValue("Currency_"))
            where += " and h.Currency_=" + SqlWhere.toSql(headIn.getString("Currency_"));
        String bill = "";
        // 0 keeps heads whose BillNo_ is null or empty; any other value keeps those that have one.
        if (headIn.hasValue("BillStatus_"))
            bill = headIn.getInt("BillStatus_") == 0 ? " and ifnull(h.BillNo_,'')=''" : " and ifnull(h.BillNo_,'')<>''";
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.TBDate_,h.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUP_,");
        query.add("b.OriAmount_,0 as DaiAmount_,0 as IVAmount_,h.ManageNo_,b.Remark_");
        query.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1H", "TranB1B");
        query.add("where h.TB_='%s' and %s%s", TBType.BC.name(), where, bill);
        query.add("union all");
        // Returns negate both quantity and amount, so they offset sales in the same columns.
        query.add("select h.TBDate_,h.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,-b.Num_,b.OriUP_,");
        // This branch takes the head's Remark_, while the sales branch takes the line's.
        query.add("-b.OriAmount_,0,0,h.ManageNo_,h.Remark_");
        query.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB2H", "TranB2B");
        query.add("where h.TB_='%s' and %s%s", TBType.AG.name(), where, bill);
        // Receipts have no BillNo_ condition, so they are left out whenever BillStatus_ is given.
        if (!headIn.hasValue("BillStatus_")) {
            query.add("union all");
            // Constant columns keep the column count and order of the line selects: Subject_ fills
            // Desc_, and the receipt amount goes into DaiAmount_.
            query.add("select h.TBDate_,h.TBNo_,null,'',h.Subject_,'','',0,0,0,h.OriAmount_,0,'',h.Remark_");
            query.add("from %s h", "ARCashH");
            // ARCashH keeps the customer in ObjCode_, so the shared condition is rewritten by
            // replacing text.
            query.add("where h.TB_='%s' and %s", TBType.AR.name(), where.replace("h.CusCode_", "h.ObjCode_"));
        }
        // Receipts have a null It_, which MySQL sorts before numbered lines of the same date and
        // number.
        query.add("order by TBDate_,TBNo_,It_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    /** The balance before dateFrom: the month's opening moved by the month's documents before dateFrom. */
    private double opening(String cusCode, FastDate dateFrom, boolean adjust) {
        // The year and month of dateFrom as an integer in the form stored in YM_.
        int ym = Integer.parseInt(dateFrom.getYearMonth());
        MysqlQuery book = new MysqlQuery(this);
        book.add("select YM_,InitAmount_,EndAmount_ from %s", "ARAPamount");
        // Together with the descending order and the limit of 1 below, this picks the newest book
        // row at or before the month.
        book.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", TBType.AR.name()).eq("ObjCode_", cusCode).lte("YM_", ym)
                .build();
        book.add("order by YM_ desc");
        book.setMaximum(1);
        book.openReadonly();
        // A row of the month itself gives its InitAmount_; a row of an earlier month gives that
        // month's EndAmount_, the balance carried forward; no row at all starts from 0.
        double balance = book.eof() ? 0
                : book.getInt("YM_") == ym ? book.getDouble("InitAmount_") : book.getDouble("EndAmount_");
        String monthBof = dateFrom.toMonthBof().getDate();
        // When dateFrom is the first day of its month, the book figure is already the balance
        // before it and nothing is replayed.
        if (!monthBof.equals(dateFrom.getDate())) {
            // Replays from the first of the month through the day before dateFrom; for example, a
            // dateFrom on the 10th replays days 1 to 9.
            String dayBefore = dateFrom.inc(Datetime.DateType.Day, -1).getDate();
            MysqlQuery docs = documents(cusCode, monthBof, dayBefore, adjust);
            while (docs.fetch()) {
                String tb = docs.getString("TB_");
                double amount = docs.getDouble("Amount_");
                // The same sign rule as the column choice in get_custrade_history: only AG and AR
                // subtract.
                boolean add = TBType.BC.name().equals(tb)
                        || !(TBType.AG.name().equals(tb) || TBType.AR.name().equals(tb));
                balance += add ? amount : -amount;
            }
        }
        return Utils.roundTo(balance, -4);
    }

    /** The customer's confirmed documents from dateFrom to dateTo with their amounts, by date. */
    private MysqlQuery documents(String cusCode, String dateFrom, String dateTo, boolean adjust) {
        String corpNo = SqlWhere.toSql(getCorpNo());
        String code = SqlWhere.toSql(cusCode);
        // Both ends of the range are inclusive.
        String between = String.format("between %s and %s", SqlWhere.toSql(dateFrom), SqlWhere.toSql(dateTo));
        MysqlQuery query = new MysqlQuery(this);
        // The alias Amount_ in the first select names the column for the whole union, so the later
        // branches need no alias.
        query.add("select TBDate_,TBNo_,TB_,TOriAmount_ as Amount_ from %s", "TranB1H");
        query.add("where CorpNo_=%s and CusCode_=%s and TB_='%s' and Final_=1 and TBDate_ %s", corpNo, code,
                TBType.BC.name(), between);
        query.add("union all select TBDate_,TBNo_,TB_,TOriAmount_ from %s", "TranB2H");
        query.add("where CorpNo_=%s and CusCode_=%s and TB_='%s' and Final_=1 and TBDate_ %s", corpNo, code,
                TBType.AG.name(), between);
        query.add("union all select TBDate_,TBNo_,TB_,OriAmount_ from %s", "ARCashH");
        // The customer is matched on ObjCode_ here; unless the TB_ condition below is added, every
        // ARCashH type of the customer is included.
        query.add("where CorpNo_=%s and ObjCode_=%s and Final_=1 and TBDate_ %s", corpNo, code, between);
        if (!adjust)
            query.add("and TB_='%s'", TBType.AR.name());
        query.add("order by TBDate_,TBNo_");
        query.openReadonly();
        return query;
    }

    /**
     * Stops with the field name in the message when the field is absent, and otherwise returns it
     * as a FastDate.
     */
    private static FastDate date(DataRow headIn, String field) throws DataValidateException {
        DataValidateException.stopRun(String.format(Lang.as("%s 不允许为空！"), field), !headIn.hasValue(field));
        return headIn.getFastDate(field);
    }
}
