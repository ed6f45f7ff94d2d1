/*
 * Accrues sales commission for the current year from every customer–salesperson assignment whose
 * BeginDate_ falls in that year. Each assignment scans sales documents (TranB1) and AG-type
 * documents (TranB2) and stores per-line amounts in t_commission_sales_part_detail, per-customer
 * sums in t_commission_sales_cus_detail and per-salesperson sums in t_commission_sales_total.
 * execute hands each assignment to process, which picks or opens a non-final total row and passes
 * its UID_ to getAmountAndSaveDetail. That method feeds lines to appendPartDetail, which returns
 * only the change since the line was last stored, so a rerun adds deltas rather than full amounts.
 * setLastDate finally stamps the open totals of the year.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Description("业务奖金结算")
@Component
@Scope("prototype")
public class SvrTaskSalesCommission extends CustomService {

    @Override
    public boolean execute() {
        // The year string filters the assignments and keys Year_ on every total and detail row;
        // yearBeginDate is the scan start used only when a salesperson has no total row yet.
        String year = new Datetime().getYear();
        String yearBeginDate = year + "-01-01";
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select CusCode_,SalesCode_,SalesScale_ from %s",
                "t_commission_cus_set");
        ds.add("where CorpNo_='%s' and extract(year from BeginDate_)=%s", getCorpNo(), year);
        ds.open();

        // A salesperson with several customers reaches process once per customer, and each call
        // adds that customer's delta to the same open total.
        while (ds.fetch()) {
            String cusCode = ds.getString("CusCode_");
            String salesCode = ds.getString("SalesCode_");
            double salesScale = ds.getDouble("SalesScale_");
            process(cusCode, salesCode, salesScale, yearBeginDate, year);
        }
        // Runs after all assignments, so LastDate_ on every Final_=0 total becomes now, replacing
        // the year-start value written for a new total; the next run scans from this stamp.
        setLastDate(year);
        return true;
    }

    private void setLastDate(String year) {
        MysqlQuery dsTotal = new MysqlQuery(this);
        dsTotal.add("select * from %s", "t_commission_sales_total");
        dsTotal.add("where CorpNo_='%s' and Year_=%s and Final_=0", getCorpNo(), year);
        dsTotal.open();
        while (dsTotal.fetch()) {
            dsTotal.edit();
            dsTotal.setValue("LastDate_", new Datetime());
            dsTotal.post();
        }
    }

    /**
     * Chooses the total row to accrue into and the scan start. When totals exist, the first
     * non-final row supplies both UID_ and LastDate_; if every row is final, a new total is
     * appended and the scan starts at the LastDate_ of the last final row read. With no totals, a
     * fresh row is appended and the scan starts at yearBeginDate with isFirst set, which skips the
     * changed-document pass.
     */
    private void process(String cusCode, String salesCode, double salesScale, String yearBeginDate, String year) {
        MysqlQuery dsTotal = new MysqlQuery(this);
        dsTotal.add("select * from %s", "t_commission_sales_total");
        dsTotal.add("where CorpNo_='%s' and Year_=%s and SalesCode_='%s'", getCorpNo(), year, salesCode);
        dsTotal.open();
        if (!dsTotal.eof()) {
            int uid = 0;
            boolean hasNotFinal = false;
            // The yesterday default is kept only if the loop below reads no row.
            String lastDate = new Datetime().inc(Datetime.DateType.Day, -1).getDate();
            dsTotal.first();
            while (dsTotal.fetch()) {
                lastDate = dsTotal.getFastDate("LastDate_").getDate();
                if (!dsTotal.getBoolean("Final_")) {
                    hasNotFinal = true;
                    uid = dsTotal.getInt("UID_");
                    break;
                }
            }
            if (!hasNotFinal) {
                appendTotal(salesCode, year, dsTotal);
                uid = dsTotal.getInt("UID_");
            }
            // Passing false also re-reads documents whose t_commission_part entries changed since
            // yesterday.
            double amount = getAmountAndSaveDetail(uid, salesCode, cusCode, salesScale, lastDate, false, year);
            dsTotal.first();
            // Amount_ grows by the rounded commission of this delta only, e.g. a delta of 250 at
            // scale 0.05 adds 12.5. TAmount_ then reads back the just-set Amount_ plus
            // DiffAmount_, so these two setValue calls must stay in this order.
            while (dsTotal.fetch()) {
                if (!dsTotal.getBoolean("Final_")) {
                    double tAmount = dsTotal.getDouble("SaleAmount_") + amount;
                    dsTotal.edit();
                    dsTotal.setValue("SaleAmount_", tAmount);
                    dsTotal.setValue("Amount_", dsTotal.getDouble("Amount_") + Utils.roundTo(amount * salesScale, -2));
                    dsTotal.setValue("TAmount_", dsTotal.getDouble("Amount_") + dsTotal.getDouble("DiffAmount_"));
                    dsTotal.post();
                }
            }
        } else {
            // With no total yet for this salesperson and year, the whole year is scanned and the
            // new row's amounts are set outright instead of incremented.
            appendTotal(salesCode, year, dsTotal);
            int salesUid = dsTotal.getInt("UID_");
            double amount = getAmountAndSaveDetail(salesUid, salesCode, cusCode, salesScale, yearBeginDate, true, year);
            dsTotal.edit();
            dsTotal.setValue("LastDate_", yearBeginDate);
            dsTotal.setValue("SaleAmount_", amount);
            dsTotal.setValue("Amount_", Utils.roundTo(amount * salesScale, -2));
            dsTotal.setValue("TAmount_", Utils.roundTo(amount * salesScale, -2));
            dsTotal.post();
        }
    }

    /**
     * Returns the summed delta of all lines given to appendPartDetail, after folding it into the
     * customer detail row. Sales lines are chosen by header UpdateDate_ between beginDate and
     * today, skipping lines flagged Exclude_=1 in t_commission_part; the AG pass has no such
     * exclusion.
     */
    private double getAmountAndSaveDetail(int salesUid, String salesCode, String cusCode, double salesScale,
                                          String beginDate, boolean isFirst, String year) {
        double amount = 0;
        MysqlQuery dsBC = new MysqlQuery(this);
        dsBC.setMaximum(-1);
        dsBC.add("select h.TBDate_,h.Status_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_");
        dsBC.add("from %s h", "TranB1H");
        dsBC.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        dsBC.add("where h.CorpNo_='%s' and h.CusCode_='%s' and h.SalesCode_='%s'", getCorpNo(), cusCode, salesCode);
        dsBC.add("and h.UpdateDate_ between '%s' and '%s'", beginDate, new Datetime().getDate());
        dsBC.add("and not exists(select * from %s where CorpNo_='%s' and TBNo_=b.TBNo_ and it_=b.It_ and Exclude_=1)",
                "t_commission_part", getCorpNo());
        dsBC.add("order by h.TBDate_,b.TBNo_,b.It_");
        dsBC.open();
        while (dsBC.fetch()) {
            amount += appendPartDetail(dsBC.current(), salesUid, year, salesCode, cusCode, salesScale);
        }
        MysqlQuery dsAG = new MysqlQuery(this);
        dsAG.setMaximum(-1);
        dsAG.add("select h.TBDate_,h.Status_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_");
        dsAG.add("from %s h", "TranB2H");
        dsAG.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        dsAG.add("where h.CorpNo_='%s' and h.CusCode_='%s' and h.TB_='%s' and h.SalesCode_='%s'",
                getCorpNo(), cusCode, TBType.AG.name(), salesCode);
        dsAG.add("and h.UpdateDate_ between '%s' and '%s'", beginDate, new Datetime().getDate());
        dsAG.add("order by h.TBDate_,b.TBNo_,b.It_");
        dsAG.open();
        while (dsAG.fetch()) {
            amount += appendPartDetail(dsAG.current(), salesUid, year, salesCode, cusCode, salesScale);
        }
        // 修改后的数据
        if (!isFirst) {
            // Documents whose t_commission_part rows were updated since yesterday are re-read
            // whatever their header UpdateDate_. A line already handled above yields a zero delta
            // here, because appendPartDetail compares it against the row it just stored.
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select distinct TBNo_ from %s", "t_commission_part");
            ds.add("where CorpNo_='%s' and UpdateDate_ between '%s' and '%s'", getCorpNo(),
                    new Datetime().inc(Datetime.DateType.Day, -1).getDate(),
                    new Datetime().getDate());
            ds.open();
            while (ds.fetch()) {
                String tbNo = ds.getString("TBNo_");
                // BC
                dsBC.clear();
                dsBC.add("select h.TBDate_,h.Status_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_");
                dsBC.add("from %s b", "TranB1B");
                dsBC.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
                dsBC.add("where b.CorpNo_='%s' and b.TBNo_='%s' and h.CusCode_='%s' and h.SalesCode_='%s'",
                        getCorpNo(), tbNo, cusCode, salesCode);
                dsBC.add("and not exists(select * from %s where CorpNo_='%s' and TBNo_=b.TBNo_ and it_=b.It_ and Exclude_=1)",
                        "t_commission_part", getCorpNo());
                dsBC.open();
                dsBC.first();
                while (dsBC.fetch()) {
                    amount += appendPartDetail(dsBC.current(), salesUid, year, salesCode, cusCode, salesScale);
                }
            }
        }
        // The delta is returned unchanged to process.
        return appendCusDetail(salesUid, salesCode, cusCode, salesScale, year, amount);
    }

    /**
     * Upserts one row per year, total UID_, salesperson and customer. TAmount_ accumulates deltas,
     * but Amount_ is recomputed from the whole TAmount_ each time: a TAmount_ of 1000 plus a delta
     * of 200 at scale 0.05 gives an Amount_ of 60.
     */
    private double appendCusDetail(int salesUid, String salesCode, String cusCode, double salesScale, String year, double amount) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_commission_sales_cus_detail");
        ds.add("where CorpNo_='%s' and Year_=%s and SalesUID_=%s and SalesCode_='%s' and CusCode_='%s'",
                getCorpNo(), year, salesUid, salesCode, cusCode);
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("Year_", year);
            ds.setValue("SalesUID_", salesUid);
            ds.setValue("SalesCode_", salesCode);
            ds.setValue("CusCode_", cusCode);
        } else {
            ds.edit();
        }
        double tAmount = ds.getDouble("TAmount_") + amount;
        double totalAmount = Utils.roundTo(tAmount * salesScale, -2);
        ds.setValue("TAmount_", tAmount);
        ds.setValue("SalesScale_", salesScale);
        ds.setValue("Amount_", totalAmount);
        ds.post();
        return amount;
    }

    /**
     * Keeps one stored row per document number and line item, and returns how much this line
     * changes the commission base. Only lines with Status_ 1 are stored. A new line returns its
     * full signed amount. An existing line returns new minus stored, so stored 300 and now 450
     * gives 150. An existing line whose Status_ is no longer 1 is deleted and returns the negated
     * stored amount, -300.
     */
    private double appendPartDetail(DataRow record, int salesUid, String year,
                                    String salesCode, String cusCode, double salesScale) {
        double amount = 0;
        String tbNo = record.getString("TBNo_");
        String it = record.getString("It_");
        int status = record.getInt("Status_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_commission_sales_part_detail");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), tbNo, it);
        ds.open();
        if (ds.eof()) {
            if (status == 1) {
                ds.append();
                ds.setValue("CorpNo_", getCorpNo());
                ds.setValue("Year_", year);
                ds.setValue("SalesUID_", salesUid);
                ds.setValue("SalesCode_", salesCode);
                ds.setValue("CusCode_", cusCode);
                ds.setValue("TBDate_", record.getFastDate("TBDate_").getDate());
                ds.setValue("TBNo_", record.getString("TBNo_"));
                ds.setValue("It_", record.getString("It_"));
                ds.copyRecord(record, "PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "OriUP_");
                ds.setValue("OriAmount_", record.getDouble("OriAmount_"));
                // Document numbers whose prefix taken by Utils.copy is AG are stored with a
                // negated amount, so they lower the base.
                if (TBType.AG.name().equals(Utils.copy(record.getString("TBNo_"), 1, 2))) {
                    ds.setValue("OriAmount_", -record.getDouble("OriAmount_"));
                }
                ds.setValue("SalesScale_", salesScale);
                ds.setValue("Amount_", Utils.roundTo(ds.getDouble("OriAmount_") * salesScale, -2));
                ds.post();
                amount = ds.getDouble("OriAmount_");
            }
        } else {
            if (status == 1) {
                amount = record.getDouble("OriAmount_") - ds.getDouble("OriAmount_");
                // For AG lines the stored value is already negative, so the negated new amount is
                // compared: stored -200 and a new amount of 250 give -250 - (-200) = -50.
                if (TBType.AG.name().equals(Utils.copy(record.getString("TBNo_"), 1, 2))) {
                    amount = -record.getDouble("OriAmount_") - ds.getDouble("OriAmount_");
                }
                ds.edit();
                ds.copyRecord(record, "PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "OriUP_");
                ds.setValue("OriAmount_", record.getDouble("OriAmount_"));
                if (TBType.AG.name().equals(Utils.copy(record.getString("TBNo_"), 1, 2))) {
                    ds.setValue("OriAmount_", -record.getDouble("OriAmount_"));
                }
                ds.setValue("SalesScale_", salesScale);
                ds.setValue("Amount_", Utils.roundTo(ds.getDouble("OriAmount_") * salesScale, -2));
                ds.post();
            } else {
                amount = -ds.getDouble("OriAmount_");
                ds.delete();
            }
        }
        return amount;
    }

    /**
     * Appends an open total (Final_ false) with zeroed amounts and posts it. The cursor stays on
     * this row, so callers read UID_ right after.
     */
    private void appendTotal(String salesCode, String year, MysqlQuery dsTotal) {
        dsTotal.append();
        dsTotal.setValue("CorpNo_", getCorpNo());
        dsTotal.setValue("Year_", year);
        dsTotal.setValue("SalesCode_", salesCode);
        dsTotal.setValue("SaleAmount_", 0);
        dsTotal.setValue("Amount_", 0);
        dsTotal.setValue("DiffAmount_", 0);
        dsTotal.setValue("TAmount_", 0);
        dsTotal.setValue("Final_", false);
        dsTotal.setValue("LastDate_", new Datetime());
        dsTotal.setValue("UpdateUser_", getUserCode());
        dsTotal.setValue("UpdateDate_", new Datetime());
        dsTotal.setValue("AppUser_", getUserCode());
        dsTotal.setValue("AppDate_", new Datetime());
        dsTotal.post();
    }
}
