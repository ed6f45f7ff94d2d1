package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;

@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

    @Autowired
    private UserList userList;

    //扫码单据
    public boolean saveTempBarcode() {
        DataRow headIn = this.dataIn().head();
        String uid = headIn.getString("UID_");
        String tb = headIn.getString("TB_");

        if ("".equals(uid)) {
            return this.fail(Lang.as("UID不允许为空！"));
        }

        String barcode = headIn.getString("Barcode_");
        String partCode = headIn.getString("PartCode_");
        if ("".equals(partCode)) {
            return this.fail(Lang.as("商品编号不允许为空！"));
        }

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("UID_", uid);
        f1.add("select * from %s", "scanbe_head");
        MysqlQuery ds1 = f1.open();
        if (ds1.eof()) {
            return this.fail(Lang.as("UID 不存在！"));
        }

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("pi.CorpNo_", this.getCorpNo());
        f2.byField("pi.Code_", partCode);
        f2.add("select pi.BoxNum_,pi.BoxCode_,pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_");
        f2.add("from %s pi", "PartInfo");
        MysqlQuery ds2 = f2.open();
        if (ds2.eof()) {
            return this.fail(Lang.as("商品编号不存在！"));
        }

        double num = 1d;
        if ((headIn.exists("Num_"))) {
            num = headIn.getDouble("Num_");

            // A scan of the box barcode counts whole boxes. With BoxNum_ = 12 and Num_ = 3, 36
            // units are added. Any other barcode adds Num_ units as given.
            if (ds2.getString("BoxCode_").equals(barcode)) {
                num = ds2.getDouble("BoxNum_") * num;
            }
        } else {
            // With no Num_ sent, one scan counts as 1 unit, or as BoxNum_ units when the box
            // barcode was scanned.
            if (ds2.getString("BoxCode_").equals(barcode)) {
                num = ds2.getDouble("BoxNum_");
            }
        }

        //插入或保存明细
        BuildQuery f3 = new BuildQuery(this);
        f3.add("select * from %s", "scanbe_detail");
        f3.byField("CorpNo_", this.getCorpNo());
        f3.byField("PID_", uid);
        f3.byField("Barcode_", barcode);
        f3.byField("PartCode_", partCode);
        MysqlQuery ds3 = f3.open();
        if (ds3.eof()) {
            ds3.append();
            ds3.setValue("CorpNo_", this.getCorpNo());
            ds3.setValue("PID_", uid);
            ds3.setValue("Barcode_", barcode);
            ds3.setValue("PartCode_", partCode);
            ds3.setValue("Num_", num);

            // The unit price is fixed only when the row is first inserted. Later scans of the same
            // row change Num_ and leave OriUP_ as it is. AE takes InUP_ and BE takes ListUP_. For
            // other types, Type_ "0" picks OutUP_ and anything else picks OutUP2_.
            if(TBType.AE.name().equals(tb)) {
                ds3.setValue("OriUP_", ds2.getDouble("InUP_"));
            } else if(TBType.BE.name().equals(tb)) {
                ds3.setValue("OriUP_", ds2.getDouble("ListUP_"));
            } else if ("0".equals(headIn.getString("Type_"))) {
                ds3.setValue("OriUP_", ds2.getDouble("OutUP_"));
            } else {
                ds3.setValue("OriUP_", ds2.getDouble("OutUP2_"));
            }

            ds3.setValue("AppUser_", this.getUserCode());
            ds3.setValue("AppDate_", new Datetime());
        } else {
            // The existing row accumulates. num may already be box-multiplied at this point.
            ds3.edit();
            ds3.setValue("Num_", ds3.getDouble("Num_") + num);
        }
        ds3.post();

        return true;
    }

    /**
     * 扫码时查询当前主控中的明细
     *
     * @throws CusNotFindException
     * @throws DataValidateException
     */
    public boolean getTempScanDetail() throws CusNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataRow row = this.dataIn().head();
        String uid = row.getString("UID_");
        if ("".equals(uid))
            return this.fail(Lang.as("UID不允许为空！"));

        BuildQuery f1 = new BuildQuery(this);
        f1.add("select CusName_,Type_,TB_ from %s", "scanbe_head");
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("UID_", uid);
        MysqlQuery ds1 = f1.open();

        if (ds1.eof())
            return this.fail(Lang.as("UID 不存在！"));

        this.dataOut().head().setValue("CusName_", ds1.getValue("CusName_"));
        this.dataOut().head().setValue("Type_", ds1.getValue("Type_"));
        this.dataOut().head().setValue("TB_", ds1.getValue("TB_"));

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("d.CorpNo_", this.getCorpNo());
        f2.byField("d.PID_", uid);
        f2.add("select d.PartCode_,d.Num_,p.Desc_,p.Spec_,p.Unit_,p.UPControl_,p.BoxUnit_ as Unit1_,p.BoxNum_ as Rate1_,");
        f2.add("p.InUP_,p.OutUP_,p.OutUP2_,p.ListUP_,d.AppUser_,d.AppDate_,d.Barcode_,d.OriUP_");
        f2.add("from %s d", "scanbe_detail");
        f2.add("inner join %s p on p.CorpNo_=d.CorpNo_ and p.Code_=d.PartCode_", "PartInfo");
        MysqlQuery cdsTmp = f2.open();
        DataValidateException.stopRun(Lang.as("没有找到对应的商品信息，请您选择其他明细进行查看！"), cdsTmp.eof());
        cdsTmp.first();

        while (!cdsTmp.eof()) {
            dataOut().append();

            dataOut().setValue("PartCode_", cdsTmp.getString("PartCode_"));
            dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
            dataOut().setValue("Barcode_", cdsTmp.getString("Barcode_"));

            dataOut().setValue("AppDate_", cdsTmp.getDatetime("AppDate_"));
            dataOut().setValue("AppUser_", cdsTmp.getString("AppUser_"));

            dataOut().setValue("AllowDiscount_", cdsTmp.getInt("AllowDiscount_"));
            String appUser = cdsTmp.getString("AppUser_");
            dataOut().setValue("AppName", this.userList.getName(appUser));

            // With a customer code, the price is re-derived from the customer's price field and
            // discount, and the stored OriUP_ is ignored. Without one, the stored OriUP_ and the
            // raw price columns are passed through.
            if (headIn.hasValue("CusCode_")) {
                String CusCode = headIn.getString("CusCode_");
                Variant Discount = new Variant();
                String UPField = TAppTranOD.GetUPFieldByCusCode(this, CusCode, Discount);
                if ("OutUP_".equals(UPField)) {
                    dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OutUP_") * Discount.getDouble(), -4));
                } else if ("OutUP2_".equals(UPField)) {
                    dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OutUP2_") * Discount.getDouble(), -4));
                } else if ("ListUP_".equals(UPField)) {
                    dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("ListUP_") * Discount.getDouble(), -4));
                } else if ("InUP_".equals(UPField)) {
                    dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("InUP_") * Discount.getDouble(), -4));
                } else {
                    this.setMessage(Lang.as("客户单价类别错误，请核对！"));
                }

                // The discount is applied twice. GoodUP_ holds the once-discounted price and
                // OriUP_ is multiplied by Discount again. With OutUP_ = 100 and discount 0.9,
                // GoodUP_ = 90 and OriUP_ = 81. When the price field is unrecognized, OriUP_ is
                // still unset at this point and only a message is set.
                dataOut().setValue("GoodUP_", dataOut().getDouble("OriUP_"));
                dataOut().setValue("OriUP_", Utils.roundTo(dataOut().getDouble("OriUP_") * Discount.getDouble(), -4));
                dataOut().setValue("Discount_", Discount.getDouble());
            } else {
                dataOut().setValue("InUP_", cdsTmp.getDouble("InUP_"));
                dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
                dataOut().setValue("OutUP_", cdsTmp.getDouble("OutUP_"));
                dataOut().setValue("OutUP2_", cdsTmp.getDouble("OutUP2_"));
                dataOut().setValue("InUP_", cdsTmp.getDouble("InUP_"));
                dataOut().setValue("ListUP_", cdsTmp.getDouble("ListUP_"));
            }

            dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));

            // With a warehouse code, stock comes from that warehouse. Without one, it is the
            // corp-wide total.
            if (headIn.hasValue("CWCode_")) {
                dataOut().setValue("Stock_", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), headIn.getString("CWCode_")));
            } else {
                dataOut().setValue("Stock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTmp.getString("PartCode_")));
            }
            cdsTmp.next();
        }
        return true;
    }

    /**
     * Deletes every scanbe_detail row for the UID and part, across all barcodes. This input reads
     * the keys "UID" and "PartCode" without a trailing underscore.
     */
    public boolean deleteScanOneDetail() {
        DataRow row = this.dataIn().head();
        String uid = row.getString("UID");
        String partCode = row.getString("PartCode");
        if ("".equals(uid))
            return this.fail(Lang.as("UID不允许为空！"));

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byField("PID_", uid);
        f2.byField("PartCode_", partCode);
        f2.add("select * from %s", "scanbe_detail");
        MysqlQuery ds2 = f2.open();
        while (ds2.fetch()) {
            ds2.delete();
        }
        return true;
    }

    public boolean getScanOneDetail() {
        DataRow headIn = this.dataIn().head();
        String uid = headIn.getString("UID_");
        String partCode = headIn.getString("PartCode_");
        if ("".equals(uid))
            return this.fail(Lang.as("UID不允许为空！"));

        BuildQuery f = new BuildQuery(this);
        f.byField("sd.CorpNo_", this.getCorpNo());
        f.byField("sd.PID_", uid);

        //查询明细的时候 编号可以为空
        if (!"".equals(partCode))
            f.byField("sd.PartCode_", partCode);

        f.add("select sd.PartCode_,sd.OriUP_,sd.Num_,pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_");
        f.add("from %s sd", "scanbe_detail");
        f.add("inner join %s pi on sd.PartCode_=pi.Code_ and sd.CorpNo_=pi.CorpNo_", "PartInfo");

        f.open();
        this.dataOut().appendDataSet(f.dataSet());

        return true;
    }

    /**
     * Overwrites Num_ and OriUP_ on the first matching row only. Rows under other barcodes for the
     * same part are left as they are. When no row matches, nothing is written and the call still
     * succeeds.
     */
    public boolean saveoneSeacDetail() {
        DataRow headIn = this.dataIn().head();
        String uid = headIn.getString("UID");
        String partCode = headIn.getString("PartCode");
        double num = headIn.getDouble("Num_");
        double oriup = headIn.getDouble("OriUP_");

        if ("".equals(uid)) {
            return this.fail(Lang.as("UID不允许为空！"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("PID_", uid);
        f.byField("PartCode_", partCode);
        f.add("select * from %s", "scanbe_detail");
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("Num_", num);
            ds.setValue("OriUP_", oriup);
            ds.post();
        }
        return true;
    }

    /**
     * Voids every non-final TranB2H document of the corp whose Status_ is 0, one at a time, and
     * logs each void at the one-year history level. The void step UpdateStatus3 gets fresh query
     * objects on each pass.
     */
    public boolean update_status0() throws DataValidateException, TBNoNotFindException, CusNotFindException {

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Final_", false);
        f.byField("Status_", 0);
        f.add("select * from %s", "TranB2H");
        MysqlQuery cdsTmp = f.open();
        while (cdsTmp.fetch()) {
            // 零售单作废
            String TBNo = cdsTmp.getString("TBNo_");
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            UpdateStatus3(cdsTranH, cdsTranB, TBNo);
            // 记录日志
            String tempStr = String.format(Lang.as("%s 在 %s 作废了零售单 %s"),
                    this.getSession().getUserName(), new Datetime(), cdsTmp.getString("TBNo_"));
            HistoryLevel.Year1.append(this, tempStr);
        }
        return true;
    }

    /**
     * 零售销售报表
     */
    public boolean salesBE() {
        boolean allowViewProfit = AllowViewProfit.isOn(this);

        DataRow headIn = this.dataIn().head();
        Datetime dateFrom = headIn.getDatetime("DateFrom_");
        Datetime dateTo = headIn.getDatetime("DateTo_");

        // Only final BE and AI documents inside the date range count. AI amounts enter with a
        // negative sign, so returns reduce each salesperson's totals.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", true);
        f.byParam("h.TB_ in('BE','AI')");
        f.byBetween("h.TBDate_", dateFrom, dateTo);

        //零售按业务员汇总
        f.add("select (case when ifnull(h.SalesCode_,'')='' then h.AppUser_ else h.SalesCode_ end) as SalesCode_,");
        // Lines whose UPControl_ is 0 or above feed the actual and original amounts. Lines with a
        // negative UPControl_ feed only the raw PreferentialAmount_.
        f.add("sum(case when pi.UPControl_>=0 and h.TB_='BE' then b.GoodUP_*b.Num_ when pi.UPControl_>=0 and h.TB_='AI' then -b.GoodUP_*b.Num_ else 0 end) as ActualAmount_, ");
        f.add("sum(case when pi.UPControl_>=0 and h.TB_='BE' then b.OriAmount_ when pi.UPControl_>=0 and h.TB_='AI' then -b.OriAmount_ else 0 end) as OriAmount_,");
        f.add("sum(case when pi.UPControl_<0 and h.TB_='BE' then b.OriAmount_ when pi.UPControl_<0 and h.TB_='AI' then -b.OriAmount_ else 0 end) as PreferentialAmount_,");
        f.add("sum(case when b.SpareNum_> 0 and h.TB_='BE' then (b.OriUP_*b.SpareNum_) when b.SpareNum_> 0 and h.TB_='AI' then -(b.OriUP_*b.SpareNum_) else 0 end) as SpareAmount_"); // 备台
        // The cost column is selected only when the user may view profit, and CostAmount_ is read
        // only under the same check.
        if (allowViewProfit) {
            f.add(",sum(case when pi.UPControl_>=0 and h.TB_='BE' then b.Num_*b.CostUP_ when pi.UPControl_>=0 and h.TB_='AI' then -(b.Num_*b.CostUP_) else 0 end) as CostAmount_");
        }
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranB2H",
                "TranB2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.setOrderText("group by (case when ifnull(h.SalesCode_,'')='' then h.AppUser_ else h.SalesCode_ end) ");

        MysqlQuery ds = f.open();
        // fetch() moves from the current position, so first() resets the cursor before the loop.
        ds.first();
        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("SalesCode_", ds.getString("SalesCode_"));
            String salesCode = ds.getString("SalesCode_");
            this.dataOut().setValue("SalesName_", this.userList.getName(salesCode));
            this.dataOut().setValue("ActualAmount_", ds.getDouble("ActualAmount_"));
            this.dataOut().setValue("OriAmount_", ds.getDouble("OriAmount_"));
            // The reported PreferentialAmount_ is derived as Actual - Ori - the raw
            // negative-control amount. For example, 900 - 1000 - 50 = -150.
            this.dataOut().setValue("PreferentialAmount_", ds.getDouble("ActualAmount_") - ds.getDouble("OriAmount_") - ds.getDouble("PreferentialAmount_"));
            this.dataOut().setValue("SpareAmount_", ds.getDouble("SpareAmount_"));
            if (allowViewProfit) {
                double oriAmount = ds.getDouble("OriAmount_");
                double costAmount = ds.getDouble("CostAmount_");
                double profit = oriAmount - costAmount;
                // The profit rate is skipped when the original amount is 0, to avoid dividing by
                // zero. Example: Ori 1000, Cost 700 gives Profit 300 and a rate of 30.0.
                if (oriAmount != 0) {
                    double profitRate = profit / oriAmount * 100;
                    this.dataOut().setValue("ProfitRate_", Utils.roundTo(profitRate, -1));
                }

                this.dataOut().setValue("Profit_", profit);
            }

        }
        return true;
    }

    /**
     * 销售报表明细
     */
    public boolean salesBEDetail() {
        DataRow headIn = this.dataIn().head();
        Datetime dateFrom = headIn.getDatetime("DateFrom_");
        Datetime dateTo = headIn.getDatetime("DateTo_");
        String salesCode = headIn.getString("SalesCode_");

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", true);
        // The filter uses the same salesperson expression as the summary report, so a summary row
        // drills down to exactly its own documents.
        f.byField("(case when ifnull(h.SalesCode_,'')='' then h.AppUser_ else h.SalesCode_ end)", salesCode);
        f.byParam("h.TB_ in('BE','AI')");
        f.byBetween("h.TBDate_", dateFrom, dateTo);

        f.add("select (case when ifnull(h.SalesCode_,'')='' then h.AppUser_ else h.SalesCode_ end) as SalesCode_,");
        f.add("h.TB_,h.TBNo_,h.TBDate_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,");
        // Unlike the summary report, AI amounts here keep their positive sign, so row sums for a
        // salesperson do not equal the summary total when returns exist.
        f.add("(case when pi.UPControl_>=0 and h.TB_='BE' then b.GoodUP_*b.Num_ when pi.UPControl_>=0 and h.TB_='AI' then b.GoodUP_*b.Num_ else 0 end) as ActualAmount_, ");
        f.add("(case when pi.UPControl_>=0 and h.TB_='BE' then b.OriAmount_ when pi.UPControl_>=0 and h.TB_='AI' then b.OriAmount_ else 0 end) as OriAmount_,");
        f.add("(case when pi.UPControl_<0 and h.TB_='BE' then b.OriAmount_ when pi.UPControl_<0 and h.TB_='AI' then b.OriAmount_ else 0 end) as PreferentialAmount_,");
        f.add("(case when b.SpareNum_> 0 and h.TB_='BE' then (b.OriUP_*b.SpareNum_) when b.SpareNum_> 0 and h.TB_='AI' then (b.OriUP_*b.SpareNum_) else 0 end) as SpareAmount_"); // 备台

        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranB2H",
                "TranB2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");

        f.setOrderText("order by b.TBNo_,b.It_ ");
        MysqlQuery ds = f.open();
        ds.first();
        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("TB_", ds.getString("TB_"));
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("TBDate_", ds.getDatetime("TBDate_"));
            this.dataOut().setValue("PartCode_", ds.getString("PartCode_"));
            this.dataOut().setValue("Desc_", ds.getString("Desc_"));
            this.dataOut().setValue("Spec_", ds.getString("Spec_"));
            this.dataOut().setValue("Unit_", ds.getString("Unit_"));
            this.dataOut().setValue("Num_", ds.getDouble("Num_"));
            this.dataOut().setValue("ActualAmount_", ds.getDouble("ActualAmount_"));
            this.dataOut().setValue("OriAmount_", ds.getDouble("OriAmount_"));
            this.dataOut().setValue("PreferentialAmount_", ds.getDouble("ActualAmount_") - ds.getDouble("OriAmount_") - ds.getDouble("PreferentialAmount_"));
            this.dataOut().setValue("SpareAmount_", ds.getDouble("SpareAmount_"));
        }

        // The salesperson code and name go into the output head once, not into each row.
        this.dataOut().head().setValue("SalesCode_", salesCode);
        this.dataOut().head().setValue("SalesName_", userList.getName(salesCode));
        return true;
    }
}
