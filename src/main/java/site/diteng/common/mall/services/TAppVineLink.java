package site.diteng.common.mall.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.sign.CrmServices;

/**
 * The corps linked on the platform (cusinfo/supinfo VineCorp_): completion of the orders received from
 * linked customers (OD shipped by BC) and of our purchase orders (DA received by AB), the linked
 * customers, the brands we open to them and their stock and sales of our products.
 */
@Component
@Scope("prototype")
public class TAppVineLink extends CustomService {

    /**
     * For each linked customer, its confirmed orders (OD) of Date_From to Date_To: number of orders,
     * share of the ordered quantity shipped (Achieve_, %) and average days from order to last shipment
     * of the fully shipped orders (Aiveriage_).
     */
    public boolean Search_CusDAComplete() throws DataValidateException {
        // A null customer code takes the orders of every linked customer; each gets one total row.
        DataSet orders = cusOrders(dataIn().head(), null);
        DataSet dataOut = dataOut();
        while (orders.fetch()) {
            // locate moves onto the customer's total row, and append onto a new one, so addOrder
            // adds to that row. The query sorts by CusCode_, but locate does not depend on that
            // order.
            if (!dataOut.locate("CusCode_", orders.getString("CusCode_"))) {
                dataOut.append();
                dataOut.copyRecord(orders.current(), "CusCode_", "CusName_", "CusType_", "SalesArea_");
            }
            addOrder(dataOut, orders.current());
        }
        // Achieve_ and Aiveriage_ need the finished sums, so they are worked out only after all
        // orders are added.
        complete(dataOut);
        return true;
    }

    /** The orders of linked customer CusCode_, each with its last shipment date and Achieve_. */
    public boolean Search_CusDACompleteDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), !headIn.hasValue("CusCode_"));
        DataSet orders = cusOrders(headIn, headIn.getString("CusCode_"));
        while (orders.fetch()) {
            dataOut().append().current().copyValues(orders.current(), "TBNo_", "TBDate_", "ReceiveDate_");
            // Share of this one order, e.g. 30 shipped of 40 ordered gives 75.
            dataOut().setValue("Achieve_", rate(orders.getDouble("DoneNum_"), orders.getDouble("AllNum_")));
        }
        return true;
    }

    /**
     * For each supplier, our confirmed purchase orders (DA) of Date_From to Date_To: amount, number of
     * orders and of lines, share of the ordered quantity received (Achieve_, %) and average days from
     * order to last receipt of the fully received orders (Aiveriage_).
     */
    public boolean Search_MyDAComplete() throws DataValidateException {
        DataSet orders = purOrders(dataIn().head(), null);
        DataSet dataOut = dataOut();
        while (orders.fetch()) {
            if (!dataOut.locate("SupCode_", orders.getString("SupCode_"))) {
                dataOut.append();
                dataOut.copyRecord(orders.current(), "SupCode_", "SupName_");
                // Both sums start at 0 and grow with each order of the supplier.
                dataOut.setValue("Amount_", 0);
                dataOut.setValue("AllNum_", 0);
            }
            // The running amount is rounded to 2 decimals after each order is added.
            dataOut.setValue("Amount_", Utils.roundTo(dataOut.getDouble("Amount_") + orders.getDouble("Amount_"), -2));
            // Here AllNum_ counts order lines (Items_), not quantity; the ordered quantity goes
            // into OrderNum_ through addOrder.
            dataOut.setValue("AllNum_", dataOut.getInt("AllNum_") + orders.getInt("Items_"));
            addOrder(dataOut, orders.current());
        }
        complete(dataOut);
        return true;
    }

    /** Our purchase orders to supplier SupCode_, each with its last receipt date and Achieve_. */
    public boolean Search_MyDACompleteDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空！"), !headIn.hasValue("SupCode_"));
        DataSet orders = purOrders(headIn, headIn.getString("SupCode_"));
        while (orders.fetch()) {
            dataOut().append().current().copyValues(orders.current(), "TBNo_", "TBDate_", "ReceiveDate_", "Amount_");
            // AllNum_ of the output is the line count, while Achieve_ uses the order's quantity
            // AllNum_.
            dataOut().setValue("AllNum_", orders.getInt("Items_"));
            dataOut().setValue("Achieve_", rate(orders.getDouble("DoneNum_"), orders.getDouble("AllNum_")));
        }
        return true;
    }

    /** The linked customers (VineCorp_ set) matching SearchText_ (code, name, contact or phone). */
    public boolean Search_CusDetail() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Disable_", false);
        // Only customers whose VineCorp_ is neither null nor empty are linked.
        f.byParam("ifnull(VineCorp_,'')<>''");
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] { "Code_", "ShortName_", "Name_", "Contact_", "Mobile_", "Tel1_" },
                    headIn.getString("SearchText_"));
        f.add("select Code_ as CusCode_,ShortName_ as CusName_,Contact_,Mobile_,Tel1_ from %s", "cusinfo");
        f.setOrder("order by Code_");
        dataOut().appendDataSet(f.openReadonly());
        return true;
    }

    /** The brands this corp opens (CusShareBrand, on its link cards) to the corp of linked customer CusCode_. */
    public boolean search_cusBrandShare() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), !headIn.hasValue("CusCode_"));
        String cusCorpNo = cusCorpNo(headIn.getString("CusCode_"));
        // elseThrow raises when the brand service fails, so no partial list is returned.
        DataSet brands = CrmServices.TAppCusShareBrand.GetSupBrands.callLocal(this, DataRow.of("CusCorpNo_", cusCorpNo))
                .elseThrow();
        dataOut().appendDataSet(brands);
        return true;
    }

    /**
     * For linked customer CusCode_, each of our products of brand Brand_ shipped to it (confirmed BC):
     * quantity shipped (OutNum_), its own code (CusPart_), its stock (CusStock_) and confirmed sales
     * (Num_) of that code in its corp, our factory price (OriUp_) and the value of its stock at that
     * price (OriAmount_).
     */
    public boolean search_cusSellDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));
        String cusCorpNo = cusCorpNo(cusCode);

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.TB_", TBType.BC.name());
        f.byField("h.Final_", true);
        f.byField("h.CusCode_", cusCode);
        if (headIn.hasValue("Brand_"))
            f.byField("p.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] { "b.PartCode_", "p.Desc_", "p.Spec_" }, headIn.getString("SearchText_"));
        // MaxRecord_ limits only the product rows; each row still runs its own stock and sales
        // queries.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // The sales query is built by string formatting, so the corp number is passed as a quoted
        // SQL literal.
        String cusCorp = SqlWhere.toSql(cusCorpNo);
        f.add("select b.PartCode_,p.Desc_,p.Spec_,p.OutUP_ as OriUp_,sum(b.Num_) as OutNum_,");
        // The greatest customer part code of the lines is used, and an empty or null one falls
        // back to our code. Because '' sorts lowest, any line that has a code wins.
        f.add("ifnull(nullif(max(b.CusPartCode_),''),b.PartCode_) as CusPart_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1H", "TranB1B");
        f.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        // OutUP_ is in the group, so each row carries a single factory price.
        f.setGroup("group by b.PartCode_,p.Desc_,p.Spec_,p.OutUP_");
        f.setOrder("order by b.PartCode_");
        MysqlQuery query = f.openReadonly();
        while (query.fetch()) {
            dataOut().append().current().copyValues(query.current());
            String cusPart = query.getString("CusPart_");
            MysqlQuery stock = new MysqlQuery(this);
            // ifnull gives 0 when the customer's corp has no stock row for the code.
            stock.add("select ifnull(sum(Stock_),0) as Stock_ from %s", "PartStock");
            stock.addWhere().eq("CorpNo_", cusCorpNo).eq("Code_", cusPart).build();
            stock.openReadonly();
            MysqlQuery sales = new MysqlQuery(this);
            sales.add("select ifnull(sum(b.Num_),0) as Num_ from %s h", "TranB1H");
            sales.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1B");
            // These are the customer's own confirmed BC sales of its code over all dates, not only
            // Date_From to Date_To.
            sales.add("where h.CorpNo_=%s and h.TB_='%s' and h.Final_=1 and b.PartCode_=%s", cusCorp,
                    TBType.BC.name(), SqlWhere.toSql(cusPart));
            sales.openReadonly();
            dataOut().setValue("CusStock_", stock.getDouble("Stock_"));
            dataOut().setValue("Num_", sales.getDouble("Num_"));
            // Stock value at our factory price, e.g. stock 12 × OriUp_ 3.5 = 42.00.
            dataOut().setValue("OriAmount_", Utils.roundTo(stock.getDouble("Stock_") * query.getDouble("OriUp_"), -2));
        }
        return true;
    }

    /** The corp of linked customer cusCode (its VineCorp_). */
    private String cusCorpNo(String cusCode) throws DataValidateException {
        MysqlQuery cus = new MysqlQuery(this);
        cus.add("select VineCorp_ from %s", "cusinfo");
        cus.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", cusCode).build();
        cus.openReadonly();
        String cusCorpNo = cus.getString("VineCorp_");
        // A customer with no VineCorp_ stops the call, because every lookup in its corp needs that
        // number.
        DataValidateException.stopRun(Lang.as("下游客户尚未与系统联接！"), Utils.isEmpty(cusCorpNo));
        return cusCorpNo;
    }

    /** Confirmed orders (OD) of linked customers with their quantities ordered and shipped. */
    private DataSet cusOrders(DataRow headIn, String cusCode) throws DataValidateException {
        BuildQuery f = new BuildQuery(this);
        range(f, headIn);
        f.byField("h.TB_", TBType.OD.name());
        f.byParam("ifnull(c.VineCorp_,'')<>''");
        if (cusCode != null)
            f.byField("h.CusCode_", cusCode);
        f.add("select h.TBNo_,h.TBDate_,h.CusCode_,c.ShortName_ as CusName_,c.CusType_,c.SalesArea_,");
        f.add("(select sum(Num_) from %s x where x.CorpNo_=h.CorpNo_ and x.TBNo_=h.TBNo_) as AllNum_,", "OrdB");
        // least keeps an over-shipped line at its ordered quantity, e.g. 12 shipped of 10 counts
        // 10. So DoneNum_ never passes AllNum_ for non-negative quantities.
        f.add("(select sum(least(OutNum_,Num_)) from %s x where x.CorpNo_=h.CorpNo_ and x.TBNo_=h.TBNo_) as DoneNum_,",
                "OrdB");
        f.add("(select max(bh.TBDate_) from %s bb inner join %s bh on bh.CorpNo_=bb.CorpNo_ and bh.TBNo_=bb.TBNo_",
                "TranB1B", "TranB1H");
        // The date of the latest confirmed BC that refers to the order by OrdNo_; it is null when
        // nothing has been shipped.
        f.add("where bb.CorpNo_=h.CorpNo_ and bb.OrdNo_=h.TBNo_ and bh.Final_=1) as ReceiveDate_");
        // The inner join drops orders whose customer row is missing. Suppliers use a left join,
        // which keeps them with an empty name.
        f.add("from %s h inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "OrdH", "cusinfo");
        f.setOrder("order by h.CusCode_,h.TBDate_,h.TBNo_");
        return f.openReadonly();
    }

    /** Our confirmed purchase orders (DA) with their amount, lines and quantities ordered and received. */
    private DataSet purOrders(DataRow headIn, String supCode) throws DataValidateException {
        BuildQuery f = new BuildQuery(this);
        range(f, headIn);
        f.byField("h.TB_", TBType.DA.name());
        if (supCode != null)
            f.byField("h.SupCode_", supCode);
        f.add("select h.TBNo_,h.TBDate_,h.SupCode_,s.ShortName_ as SupName_,h.TOriAmount_ as Amount_,");
        f.add("(select count(*) from %s x where x.CorpNo_=h.CorpNo_ and x.TBNo_=h.TBNo_) as Items_,", "PurB");
        f.add("(select sum(Num_) from %s x where x.CorpNo_=h.CorpNo_ and x.TBNo_=h.TBNo_) as AllNum_,", "PurB");
        // Over-received lines are capped at their ordered quantity, as for shipments.
        f.add("(select sum(least(InNum_,Num_)) from %s x where x.CorpNo_=h.CorpNo_ and x.TBNo_=h.TBNo_) as DoneNum_,",
                "PurB");
        f.add("(select max(ah.TBDate_) from %s ab inner join %s ah on ah.CorpNo_=ab.CorpNo_ and ah.TBNo_=ab.TBNo_",
                "TranA2B", "TranA2H");
        f.add("where ab.CorpNo_=h.CorpNo_ and ab.PurNo_=h.TBNo_ and ah.Final_=1) as ReceiveDate_");
        // The left join keeps a purchase order even without a supinfo row; its SupName_ is then
        // null.
        f.add("from %s h left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "PurH", "supinfo");
        f.setOrder("order by h.SupCode_,h.TBDate_,h.TBNo_");
        return f.openReadonly();
    }

    /**
     * Both dates are required. Only this corp's confirmed documents with TBDate_ between the two
     * dates are kept.
     */
    private void range(BuildQuery f, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("Date_From"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("Date_To"));
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.Final_", true);
        f.byBetween("h.TBDate_", headIn.getFastDate("Date_From").getDate(), headIn.getFastDate("Date_To").getDate());
    }

    /** Adds one order to a total row: count, quantities, and the days of a fully done order. */
    private static void addOrder(DataSet total, DataRow order) {
        // The sums build up in the current row of total, which the caller has positioned.
        total.setValue("Num_", total.getInt("Num_") + 1);
        total.setValue("OrderNum_", total.getDouble("OrderNum_") + order.getDouble("AllNum_"));
        total.setValue("DoneNum_", total.getDouble("DoneNum_") + order.getDouble("DoneNum_"));
        // Only an order with some quantity, fully shipped or received, and with a dated document
        // counts toward the average days.
        if (order.getDouble("AllNum_") > 0 && order.getDouble("DoneNum_") >= order.getDouble("AllNum_")
                && order.hasValue("ReceiveDate_")) {
            // Days from order date to the last shipment or receipt, e.g. ordered on the 3rd and
            // last shipped on the 10th gives 7.
            long days = order.getFastDate("ReceiveDate_").subtract(cn.cerc.db.core.Datetime.DateType.Day,
                    order.getFastDate("TBDate_"));
            total.setValue("Days_", total.getDouble("Days_") + days);
            total.setValue("DoneOrders_", total.getInt("DoneOrders_") + 1);
        }
    }

    /** Turns the sums of addOrder into Achieve_ and Aiveriage_. */
    private static void complete(DataSet total) {
        // first() rewinds the fetch cursor, so the loop visits every total row from the start.
        total.first();
        while (total.fetch()) {
            total.setValue("Achieve_", rate(total.getDouble("DoneNum_"), total.getDouble("OrderNum_")));
            int done = total.getInt("DoneOrders_");
            // Average over the fully done orders only, to 1 decimal, e.g. 20 days over 3 orders
            // gives 6.7. With no done order it is 0.
            total.setValue("Aiveriage_", done == 0 ? 0 : Utils.roundTo(total.getDouble("Days_") / done, -1));
        }
    }

    private static double rate(double done, double all) {
        // A percentage to 2 decimals. A total of 0 gives 0 instead of dividing by zero.
        return all == 0 ? 0 : Utils.roundTo(done * 100 / all, -2);
    }
}
