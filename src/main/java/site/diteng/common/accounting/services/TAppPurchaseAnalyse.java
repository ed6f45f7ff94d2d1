/*
 * Both line reports read through lines, which returns the company's confirmed purchase receipt
 * lines that pass the filters of headIn, ordered by date, document and line number. download folds
 * these lines into one row per product through a LinkedHashMap, relies on that order for
 * LastInUP_, then sorts and trims the result. getABAmount runs separate sum queries over the same
 * date range and combines them into one row: receipts and returns in TranA2H, payments in APCashH,
 * and RA and RB documents in APDeptH. No state is kept between calls.
 */
package site.diteng.common.accounting.services;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;

/**
 * 进货分析: the confirmed purchase receipts (AB) of a period by product and line by line, and the period's
 * purchase totals (receipts, returns BG, cash paid on receipts, payments AP, what is left to pay).
 */
@Component
@Scope("prototype")
public class TAppPurchaseAnalyse implements IService {

    /**
     * Per product: Num_, Amount_, its purchase price InUP_ and the price of its latest receipt LastInUP_; sorted
     * by Sort (Amount, Num, ClassDescSpec), at most MaxRecord_ rows when given.
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        // A new product starts from a copy of its first line, so InUP_, Desc_ and the classes come
        // from that line. Num_ and Amount_ are reset to 0.0 before every line, including the
        // first, is added.
        Map<String, DataRow> items = new LinkedHashMap<>();
        for (DataRow line : lines(handle, headIn)) {
            DataRow item = items.get(line.getString("PartCode_"));
            if (item == null) {
                item = new DataRow();
                item.copyValues(line);
                item.setValue("Num_", 0.0);
                item.setValue("Amount_", 0.0);
                items.put(line.getString("PartCode_"), item);
            }
            item.setValue("Num_", Utils.roundTo(item.getDouble("Num_") + line.getDouble("Num_"), -4));
            item.setValue("Amount_", Utils.roundTo(item.getDouble("Amount_") + line.getDouble("OriAmount_"), -4));
            // This is overwritten on every line; since lines run oldest first, the value left is
            // the OriUP_ of the product's latest receipt line.
            item.setValue("LastInUP_", line.getDouble("OriUP_"));
        }
        DataSet dataOut = new DataSet();
        items.values().forEach(dataOut::append);
        switch (headIn.getString("Sort")) {
        case "Amount" -> dataOut.setSort("Amount_ DESC");
        case "Num" -> dataOut.setSort("Num_ DESC");
        default -> dataOut.setSort("Class1_", "Class2_", "Class3_", "Desc_", "Spec_");
        }
        // A MaxRecord_ of 0 or less means no limit. Otherwise rows are deleted from the end of the
        // sorted set: 25 rows with MaxRecord_ 20 lose their last 5, keeping the top 20 of the
        // chosen sort.
        int max = headIn.getInt("MaxRecord_");
        while (max > 0 && dataOut.size() > max) {
            dataOut.setRecNo(dataOut.size());
            dataOut.delete();
        }
        // setRecNo moved the cursor to the last row; first() puts it back on the first row before
        // returning.
        dataOut.first();
        return dataOut.setState(1);
    }

    /** The receipt lines of one product, oldest first. */
    public DataSet download_PurchaseDetail(IHandle handle, DataRow headIn) {
        DataSet dataOut = lines(handle, headIn);
        dataOut.first();
        return dataOut.setState(1);
    }

    /**
     * The period's InAmount_ (receipts AB), ReturnAmount_ (returns BG), CashAmount_ (paid in cash on the
     * receipts), RAAmount_ and RBAmount_ (payable added by RA and cut by RB documents of APDeptH), APAmount_
     * (payments AP) and NotPayAmount_ (what is left to pay, RA added and RB taken off).
     */
    public DataSet getABAmount(IHandle handle, DataRow headIn) {
        // Unlike lines, this method reads both ends of the date range without a check, and every
        // query below uses them.
        String from = new Datetime(headIn.getString("TBDate_From")).getDate();
        String to = new Datetime(headIn.getString("TBDate_To")).getDate();
        DataSet dataOut = new DataSet();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(TOriAmount_) as InAmount_,sum(CashAmount_) as CashAmount_ from %s", "TranA2H");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", TBType.AB.name()).eq("Status_", 1)
                .between("TBDate_", from, to).build();
        query.openReadonly();
        // CashAmount_ is the cash already paid, summed from the same receipt heads as InAmount_.
        double in = query.getDouble("InAmount_");
        double cash = query.getDouble("CashAmount_");
        query = new MysqlQuery(handle);
        query.add("select sum(TOriAmount_) as ReturnAmount_ from %s", "TranA2H");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", TBType.BG.name()).eq("Status_", 1)
                .between("TBDate_", from, to).build();
        query.openReadonly();
        double back = query.getDouble("ReturnAmount_");
        query = new MysqlQuery(handle);
        query.add("select sum(OriAmount_) as APAmount_ from %s", "APCashH");
        // Payments are picked by Final_ rather than by Status_, as are the RA and RB documents
        // below.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", TBType.AP.name()).eq("Final_", true)
                .between("TBDate_", from, to).build();
        query.openReadonly();
        double paid = query.getDouble("APAmount_");
        // adjust[0] holds the RA sum and adjust[1] the RB sum, one query each, in the order of
        // adjustTB.
        double[] adjust = new double[2];
        TBType[] adjustTB = {TBType.RA, TBType.RB};
        for (int i = 0; i < adjust.length; i++) {
            query = new MysqlQuery(handle);
            query.add("select sum(OriAmount_) as Amount_ from %s", "APDeptH");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", adjustTB[i].name()).eq("Final_", true)
                    .between("TBDate_", from, to).build();
            query.openReadonly();
            adjust[i] = query.getDouble("Amount_");
        }
        dataOut.append();
        dataOut.setValue("InAmount_", in);
        dataOut.setValue("ReturnAmount_", back);
        dataOut.setValue("CashAmount_", cash);
        dataOut.setValue("RAAmount_", adjust[0]);
        dataOut.setValue("RBAmount_", adjust[1]);
        dataOut.setValue("APAmount_", paid);
        // Example: receipts 1000, returns 100, cash 200, RA 50, RB 30 and payments 400 leave 1000
        // - 100 - 200 + 50 - 30 - 400 = 320 to pay.
        dataOut.setValue("NotPayAmount_", Utils.roundTo(in - back - cash + adjust[0] - adjust[1] - paid, -4));
        return dataOut.setState(1);
    }

    /** The confirmed receipt (AB) lines of the filters of headIn, oldest first. */
    private static DataSet lines(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.TB_", TBType.AB.name());
        f.byField("h.Status_", 1);
        // The date range applies only when both ends are given.
        if (headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To"))
            f.byBetween("h.TBDate_", new Datetime(headIn.getString("TBDate_From")).getDate(),
                    new Datetime(headIn.getString("TBDate_To")).getDate());
        String[][] filters = {{"Currency_", "h.Currency_"}, {"SupCode_", "h.SupCode_"},
                {"PartCode_", "b.PartCode_"}, {"Brand_", "pi.Brand_"}, {"Class1_", "pi.Class1_"},
                {"Class2_", "pi.Class2_"}, {"Class3_", "pi.Class3_"}};
        for (String[] item : filters) {
            if (headIn.hasValue(item[0]))
                f.byField(item[1], headIn.getString(item[0]));
        }
        // SearchText_ matches product code, description or specification.
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        f.add("select h.TBNo_,h.TBDate_,h.SupCode_,s.ShortName_ as SupName_,b.It_,b.PartCode_,b.Desc_,b.Spec_,");
        f.add("b.Num_,b.SpareNum_,b.GoodUP_,b.Discount_,b.OriUP_,b.OriAmount_,b.Remark_,");
        f.add("pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.InUP_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H", "TranA2B");
        f.add("left join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.add("left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "supinfo");
        // This order is what makes LastInUP_ in download the latest price.
        f.setOrder("order by h.TBDate_,h.TBNo_,b.It_");
        DataSet dataOut = new DataSet().appendDataSet(f.openReadonly());
        for (DataRow row : dataOut)
            row.setValue("TBDate_", new Datetime(row.getString("TBDate_")).getDate());
        return dataOut;
    }
}
