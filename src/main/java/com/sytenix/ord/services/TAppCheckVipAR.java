/*
 * Builds member-card receivable reports for the current corporation over a month range, read from
 * the monthly rows of vipamount. vipTotals folds those rows into one row per card and feeds both
 * getVipAR and compareDiff. months returns one card's monthly rows and feeds getDetailByYM and
 * getDetailByCard. ym turns each month bound into yyyyMM and stops the call with a validation
 * error before any query runs when a bound is malformed. compareDiff runs one extra query per card
 * against the customer receivable table.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * Receivables of the members (vipamount: one row per card and month, yyyyMM) over the months YMFrom_
 * to YMTo_: by card, by month of one card, the retail documents of one card, and each card beside the
 * receivable of its customer (ARAPamount, TB_ AR).
 */
@Component
@Scope("prototype")
public class TAppCheckVipAR extends CustomService {
    /**
     * Only these movement fields are summed across months. Opening and closing are not summed: the
     * opening comes from the first month and the closing from the last.
     */
    private static final String[] AMOUNTS = { "AddAmount_", "BackAmount_", "ActualAmount_", "AdjAmount_" };

    /**
     * One row per card: opening of the first month, movements of the range, closing of the last month;
     * filtered by CusCode_, SearchText_ (card, name or phone) and, with Status_, enabled cards only.
     */
    public boolean getVipAR() throws DataValidateException {
        dataOut().appendDataSet(vipTotals(dataIn().head()));
        return true;
    }

    /** One row per month of card CardNo_. */
    public boolean getDetailByYM() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // Rejects a missing card up front, since months would otherwise query by an empty card
        // number.
        DataValidateException.stopRun(Lang.as("会员卡号不允许为空！"), !headIn.hasValue("CardNo_"));
        // Each monthly row is copied out as stored. Nothing is summed or recalculated here.
        MysqlQuery query = months(headIn);
        while (query.fetch()) {
            dataOut().append();
            dataOut().setValue("YM_", query.getString("YM_"));
            dataOut().setValue("CardNo_", query.getString("CardNo_"));
            for (String field : new String[] { "InitAmount_", "AddAmount_", "BackAmount_", "ActualAmount_",
                    "AdjAmount_", "EndAmount_" })
                dataOut().setValue(field, query.getDouble(field));
        }
        return true;
    }

    /**
     * The confirmed retail sales (BE, the unpaid part adds to the receivable) and retail returns (AI,
     * the unrefunded part reduces it) of card CardNo_, each with the balance before and after it.
     */
    public boolean getDetailByCard() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String cardNo = headIn.getString("CardNo_");
        DataValidateException.stopRun(Lang.as("会员卡号不允许为空！"), Utils.isEmpty(cardNo));
        String ymFrom = ym(headIn, "YMFrom_");
        String ymTo = ym(headIn, "YMTo_");
        MysqlQuery init = months(headIn);
        // The opening balance is the InitAmount_ of the earliest month the query returns. When the
        // card has no row in the range, the running balance starts at 0.
        double balance = init.eof() ? 0 : init.getDouble("InitAmount_");

        MysqlQuery query = new MysqlQuery(this);
        // Amount_ is the unpaid part of each document. A sale of 100 with 30 paid contributes 70.
        query.add("select TB_,TBNo_,TBDate_,TOriAmount_-PayAmount_ as Amount_ from %s", "TranB2H");
        // The month bounds become whole-month dates. For example, 202401 to 202403 covers the
        // first day of 202401 through the last day of 202403.
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("CardNo_", cardNo).eq("Final_", true)
                .in("TB_", java.util.List.of(TBType.BE.name(), TBType.AI.name()))
                .between("TBDate_", new Datetime(ymFrom).toMonthBof().getDate(),
                        new Datetime(ymTo).toMonthEof().getDate())
                .build();
        // Date-then-number order lets the running balance follow the documents in sequence.
        query.add("order by TBDate_,TBNo_");
        query.openReadonly();
        while (query.fetch()) {
            boolean sale = TBType.BE.name().equals(query.getString("TB_"));
            double amount = query.getDouble("Amount_");
            dataOut().append();
            dataOut().setValue("TBDate_", query.getFastDate("TBDate_"));
            dataOut().setValue("TBName_", sale ? TBType.BE.title() : TBType.AI.title());
            dataOut().setValue("TBNo_", query.getString("TBNo_"));
            dataOut().setValue("InitAmount_", balance);
            // Every movement column is zeroed so each row shows only its own document in one
            // column.
            for (String field : AMOUNTS)
                dataOut().setValue(field, 0);
            dataOut().setValue(sale ? "AddAmount_" : "BackAmount_", amount);
            // A sale adds to the balance and a return subtracts from it. For example, 500 plus a
            // sale of 70 gives 570, then a return of 20 gives 550. Rounding to 4 decimals keeps
            // float drift out of the running sum.
            balance = Utils.roundTo(balance + (sale ? amount : -amount), -4);
            dataOut().setValue("EndAmount_", balance);
        }
        return true;
    }

    /** Each card of the range beside the receivable of its customer over the same months. */
    public boolean compareDiff() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataSet vips = vipTotals(headIn);
        while (vips.fetch()) {
            dataOut().append();
            dataOut().setValue("CusCode_", vips.getString("CusCode_"));
            dataOut().setValue("CusName_", vips.getString("CusName_"));
            dataOut().setValue("CardNo_", vips.getString("CardNo_"));
            dataOut().setValue("VipName_", vips.getString("VipName_"));
            for (String field : new String[] { "InitAmount_", "AddAmount_", "BackAmount_", "ActualAmount_",
                    "AdjAmount_", "EndAmount_" })
                dataOut().setValue("Vip" + field, vips.getDouble(field));

            // Customer receivable rows are matched by the card's CusCode_. Two cards of one
            // customer therefore show the same customer figures.
            MysqlQuery ar = new MysqlQuery(this);
            ar.add("select YM_,InitAmount_,AddAmount_,BackAmount_,CutAmount_,EndAmount_ from %s", "ARAPamount");
            ar.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", TBType.AR.name())
                    .eq("ObjCode_", vips.getString("CusCode_"))
                    .between("YM_", Integer.parseInt(ym(headIn, "YMFrom_")), Integer.parseInt(ym(headIn, "YMTo_")))
                    .build();
            ar.add("order by YM_");
            ar.openReadonly();
            // The customer's opening is its first month's InitAmount_. end starts equal to init,
            // so a customer with no rows gets 0 for both.
            double init = ar.eof() ? 0 : ar.getDouble("InitAmount_");
            double add = 0, back = 0, actual = 0, end = init;
            while (ar.fetch()) {
                add += ar.getDouble("AddAmount_");
                back += ar.getDouble("BackAmount_");
                actual += ar.getDouble("CutAmount_");
                end = ar.getDouble("EndAmount_");
            }
            dataOut().setValue("CusInitAmount_", init);
            dataOut().setValue("CusAddAmount_", add);
            dataOut().setValue("CusBackAmount_", back);
            dataOut().setValue("CusActualAmount_", actual);
            // The adjustment is derived as whatever makes init + add - back - actual + adj equal
            // end. For example, 100, 50, 10, 30 and a closing of 115 give 5.
            dataOut().setValue("CusAdjAmount_", Utils.roundTo(end - init - add + back + actual, -4));
            dataOut().setValue("CusEndAmount_", end);
        }
        return true;
    }

    /**
     * Rows arrive ordered by card, then month. The first row of a card supplies its opening and
     * descriptive fields, and every row adds its movements.
     */
    private DataSet vipTotals(DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select a.CardNo_,a.YM_,a.InitAmount_,a.AddAmount_,a.BackAmount_,a.ActualAmount_,a.AdjAmount_,");
        // The customer comes from the card record when one exists, otherwise from the amount row
        // itself.
        query.add("a.EndAmount_,ifnull(v.CusCode_,a.CusCode_) as CusCode_,c.ShortName_ as CusName_,");
        query.add("v.Name_ as VipName_,ifnull(v.Values_-v.UseValues_,0) as EffectValues_");
        query.add("from %s a", "vipamount");
        query.add("left join %s v on v.CorpNo_=a.CorpNo_ and v.Code_=a.CardNo_", "vipcard");
        query.add("left join %s c on c.CorpNo_=a.CorpNo_ and c.Code_=ifnull(v.CusCode_,a.CusCode_)", "cusinfo");
        var where = query.addWhere().eq("a.CorpNo_", getCorpNo()).between("a.YM_",
                Integer.parseInt(ym(headIn, "YMFrom_")), Integer.parseInt(ym(headIn, "YMTo_")));
        if (headIn.hasValue("CusCode_"))
            where.eq("ifnull(v.CusCode_,a.CusCode_)", headIn.getString("CusCode_"));
        // With Status_ set, cards whose status is 2 are dropped. Amount rows with no card record
        // count as 0 and are kept.
        if (headIn.getBoolean("Status_"))
            where.neq("ifnull(v.Status_,0)", 2);
        if (headIn.hasValue("SearchText_")) {
            // The trimmed text is matched as one AND group against card number, card name or
            // phone.
            String text = headIn.getString("SearchText_").trim();
            where.AND().like("a.CardNo_", text).or().like("v.Name_", text).or().like("v.Phone_", text);
        }
        where.build();
        query.add("order by a.CardNo_,a.YM_");
        query.openReadonly();
        DataSet totals = new DataSet();
        while (query.fetch()) {
            // locate finds the card's existing total and positions on it. Only a card not yet seen
            // gets a new row.
            if (!totals.locate("CardNo_", query.getString("CardNo_"))) {
                totals.append();
                totals.copyRecord(query.current(), "CardNo_", "CusCode_", "CusName_", "VipName_", "EffectValues_",
                        "InitAmount_");
                for (String field : AMOUNTS)
                    totals.setValue(field, 0);
            }
            for (String field : AMOUNTS)
                totals.setValue(field, Utils.roundTo(totals.getDouble(field) + query.getDouble(field), -4));
            // The closing value is overwritten each month, so the last month in YM_ order wins.
            totals.setValue("EndAmount_", query.getDouble("EndAmount_"));
        }
        return totals;
    }

    /** The rows of card CardNo_ from month YMFrom_ to YMTo_, the first month first. */
    private MysqlQuery months(DataRow headIn) throws DataValidateException {
        // Rows come back positioned on the earliest month. Callers read InitAmount_ from there or
        // fetch through every month.
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "vipamount");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("CardNo_", headIn.getString("CardNo_"))
                .between("YM_", Integer.parseInt(ym(headIn, "YMFrom_")), Integer.parseInt(ym(headIn, "YMTo_")))
                .build();
        query.add("order by YM_");
        query.openReadonly();
        return query;
    }

    /** The year-month (yyyyMM) in field of headIn. */
    private static String ym(DataRow headIn, String field) throws DataValidateException {
        // Dashes are stripped and the first six characters must be digits. For example,
        // "2024-03-15" gives "20240315" and returns "202403", while "2024-3" fails and throws.
        String value = headIn.getString(field).replace("-", "");
        DataValidateException.stopRun(Lang.as("年月格式不正确！"), !value.matches("\\d{6}.*"));
        return value.substring(0, 6);
    }
}
