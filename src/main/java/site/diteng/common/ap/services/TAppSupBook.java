/*
 * Reports a supplier's payable account over a date range from purchase receipts and returns in
 * TranA2H and confirmed cash documents in APCashH, reading only rows with Final_ 1. Both reports
 * start from opening(), which takes the month's row of the ARAPamount book and replays documents
 * from the first of that month up to the day before the range. documents() feeds both the summary
 * listing and that replay, so they share one set of sign rules; GetAPDetailedHistory lists item
 * lines with its own query.
 */
package site.diteng.common.ap.services;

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
 * The payable to a supplier SupCode_ from TBDate_From to TBDate_To, document by document: purchase
 * receipts (AB) add to it, purchase returns (BG) and payments (APCashH TB_ AP) reduce it, other payable
 * documents of APCashH (expenses excepted) adjust it. The opening balance is the month's opening
 * (ARAPamount, TB_ AP) moved by the documents of the month before TBDate_From.
 */
@Component
@Scope("prototype")
@Description("供应商往来账")
public class TAppSupBook extends CustomService {

    /**
     * One row per document (Amount1 receipt, Amount4 return, Amount2 payment, Amount5 adjustment when
     * AdjAmountTag, Amount3 balance after it) and a last row of totals whose Amount3 is the closing
     * balance.
     */
    public boolean get_SupTrade_Detail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空！"), Utils.isEmpty(supCode));
        // Both dates are required; date() stops the run when either is absent.
        FastDate dateFrom = date(headIn, "TBDate_From");
        FastDate dateTo = date(headIn, "TBDate_To");
        // With AdjAmountTag every APCashH type except FY enters the book, both in the opening and
        // in the listing; without it only AP payments do.
        boolean adjust = headIn.getBoolean("AdjAmountTag");
        double balance = opening(supCode, dateFrom, adjust);
        DataSet dataOut = dataOut();
        // Indexed by column number: 1 receipts, 2 payments, 4 returns, 5 adjustments; slots 0 and
        // 3 stay unused, as Amount3 carries the running balance.
        double[] totals = new double[6];
        MysqlQuery docs = documents(supCode, dateFrom.getDate(), dateTo.getDate(), adjust);
        while (docs.fetch()) {
            String tb = docs.getString("TB_");
            double amount = docs.getDouble("Amount_");
            // AB maps to column 1, BG to 4, AP to 2, and any other type, which documents() returns
            // only with AdjAmountTag, to 5.
            int column = TBType.AB.name().equals(tb) ? 1 : TBType.BG.name().equals(tb) ? 4
                    : TBType.AP.name().equals(tb) ? 2 : 5;
            // Receipts and adjustments raise the balance, returns and payments lower it. Example:
            // opening 500, a receipt of 200 gives 700, then a payment of 150 gives 550.
            balance = Utils.roundTo(balance + (column == 1 || column == 5 ? amount : -amount), -4);
            totals[column] += amount;
            dataOut.append();
            dataOut.setValue("TBDate_", docs.getFastDate("TBDate_").getDate());
            dataOut.setValue("TBNo_", docs.getString("TBNo_"));
            dataOut.setValue("TB_", tb);
            TBType type = TBType.of(tb);
            dataOut.setValue("TBName", type == null ? tb : type.title());
            // Only the document's own column gets its amount; the other three get 0.
            for (int i : new int[] { 1, 2, 4, 5 })
                dataOut.setValue("Amount" + i, i == column ? amount : 0);
            dataOut.setValue("Amount3", balance);
        }
        dataOut.append();
        dataOut.setValue("TBName", Lang.as("合计"));
        for (int i : new int[] { 1, 2, 4, 5 })
            dataOut.setValue("Amount" + i, Utils.roundTo(totals[i], -4));
        // The totals row repeats the last balance, or the opening balance when no document falls
        // in the range.
        dataOut.setValue("Amount3", balance);
        return true;
    }

    /**
     * The lines of the receipts (OriAmount_ payable), returns (negative) and payments (DaiAmount_ paid)
     * from TBDate_From to TBDate_To, in Currency_ when given, each with the balance after it
     * (EndAmount_); IsBill_ 0 keeps the documents not yet billed, 1 those billed.
     */
    public boolean GetAPDetailedHistory() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空！"), Utils.isEmpty(supCode));
        FastDate dateFrom = date(headIn, "TBDate_From");
        // Each value passes through SqlWhere.toSql before it goes into the text, and the same
        // filter serves both halves of the union.
        String where = String.format("h.CorpNo_=%s and h.SupCode_=%s and h.Final_=1 and h.TBDate_ between %s and %s",
                SqlWhere.toSql(getCorpNo()), SqlWhere.toSql(supCode), SqlWhere.toSql(dateFrom.getDate()),
                SqlWhere.toSql(date(headIn, "TBDate_To").getDate()));
        if (headIn.hasValue("Currency_"))
            where += " and h.Currency_=" + SqlWhere.toSql(headIn.getString("Currency_"));
        String bill = "";
        // IsBill_ 0 keeps heads with an empty or null BillNo_; any other value keeps those that
        // have one.
        if (headIn.hasValue("IsBill_"))
            bill = headIn.getInt("IsBill_") == 0 ? " and ifnull(h.BillNo_,'')=''" : " and ifnull(h.BillNo_,'')<>''";
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.TBDate_,h.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        // Returns flip the sign of both quantity and amount, so they lower the balance like
        // payments.
        query.add("(case when h.TB_='%s' then -b.Num_ else b.Num_ end) as Num_,b.OriUP_,", TBType.BG.name());
        query.add("(case when h.TB_='%s' then -b.OriAmount_ else b.OriAmount_ end) as OriAmount_,", TBType.BG.name());
        query.add("0 as DaiAmount_,0 as IVAmount_,h.ManageNo_,b.Remark_");
        query.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H", "TranA2B");
        query.add("where h.TB_ in ('%s','%s') and %s%s", TBType.AB.name(), TBType.BG.name(), where, bill);
        // Payment rows are listed only when IsBill_ is absent; with it the report holds receipts
        // and returns alone.
        if (!headIn.hasValue("IsBill_")) {
            query.add("union all");
            // Columns line up by position with the first select: Subject_ fills Desc_, the payment
            // amount fills DaiAmount_, and OriAmount_ is 0, so the row only lowers the balance.
            query.add("select h.TBDate_,h.TBNo_,null,'',h.Subject_,'','',0,0,0,h.OriAmount_,0,'',h.Remark_");
            query.add("from %s h", "APCashH");
            // APCashH names the supplier ObjCode_, so the shared filter is rewritten for it;
            // Currency_ and Final_ apply as they are.
            query.add("where h.TB_='%s' and %s", TBType.AP.name(), where.replace("h.SupCode_", "h.ObjCode_"));
        }
        query.add("order by TBDate_,TBNo_,It_");
        query.openReadonly();
        // The opening ignores AdjAmountTag here, counting only AP payments besides receipts and
        // returns.
        double balance = opening(supCode, dateFrom, false);
        while (query.fetch()) {
            dataOut().append().current().copyValues(query.current());
            // Example: opening 100, a receipt line of 80 gives 180, a return line shown as -30
            // gives 150, and a payment of 60 gives 90.
            balance = Utils.roundTo(balance + query.getDouble("OriAmount_") - query.getDouble("DaiAmount_"), -4);
            dataOut().setValue("EndAmount_", balance);
        }
        return true;
    }

    /** The balance before dateFrom: the month's opening moved by the month's documents before dateFrom. */
    private double opening(String supCode, FastDate dateFrom, boolean adjust) {
        int ym = Integer.parseInt(dateFrom.getYearMonth());
        MysqlQuery book = new MysqlQuery(this);
        book.add("select YM_,InitAmount_,EndAmount_ from %s", "ARAPamount");
        book.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", TBType.AP.name()).eq("ObjCode_", supCode)
                .lte("YM_", ym).build();
        book.add("order by YM_ desc");
        book.setMaximum(1);
        book.openReadonly();
        // A row of dateFrom's own month gives its InitAmount_; otherwise the newest earlier row
        // gives its EndAmount_; with no row the opening is 0.
        double balance = book.eof() ? 0
                : book.getInt("YM_") == ym ? book.getDouble("InitAmount_") : book.getDouble("EndAmount_");
        String monthBof = dateFrom.toMonthBof().getDate();
        // When dateFrom is the first day of its month, the month's opening is already the answer.
        if (!monthBof.equals(dateFrom.getDate())) {
            MysqlQuery docs = documents(supCode, monthBof, dateFrom.inc(Datetime.DateType.Day, -1).getDate(), adjust);
            while (docs.fetch()) {
                String tb = docs.getString("TB_");
                double amount = docs.getDouble("Amount_");
                // Same signs as the listing: AB and adjustment types add, BG and AP subtract.
                // Example: InitAmount_ 1000 with a receipt of 200 and a payment of 500 earlier in
                // the month gives 700.
                boolean add = TBType.AB.name().equals(tb)
                        || !(TBType.BG.name().equals(tb) || TBType.AP.name().equals(tb));
                balance += add ? amount : -amount;
            }
        }
        return Utils.roundTo(balance, -4);
    }

    /** The supplier's confirmed documents from dateFrom to dateTo with their amounts, by date. */
    private MysqlQuery documents(String supCode, String dateFrom, String dateTo, boolean adjust) {
        String corpNo = SqlWhere.toSql(getCorpNo());
        String code = SqlWhere.toSql(supCode);
        String between = String.format("between %s and %s", SqlWhere.toSql(dateFrom), SqlWhere.toSql(dateTo));
        MysqlQuery query = new MysqlQuery(this);
        // The union takes its column names from the first select, so APCashH's OriAmount_ is read
        // as Amount_.
        query.add("select TBDate_,TBNo_,TB_,TOriAmount_ as Amount_ from %s", "TranA2H");
        query.add("where CorpNo_=%s and SupCode_=%s and TB_ in ('%s','%s') and Final_=1 and TBDate_ %s", corpNo, code,
                TBType.AB.name(), TBType.BG.name(), between);
        query.add("union all select TBDate_,TBNo_,TB_,OriAmount_ from %s", "APCashH");
        query.add("where CorpNo_=%s and ObjCode_=%s and Final_=1 and TBDate_ %s", corpNo, code, between);
        if (adjust)
            query.add("and TB_<>'%s'", TBType.FY.name());
        else
            query.add("and TB_='%s'", TBType.AP.name());
        query.add("order by TBDate_,TBNo_");
        query.openReadonly();
        return query;
    }

    private static FastDate date(DataRow headIn, String field) throws DataValidateException {
        DataValidateException.stopRun(String.format(Lang.as("%s 不允许为空！"), field), !headIn.hasValue(field));
        return headIn.getFastDate(field);
    }
}
