package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.SalesUnitPriceField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.services.TAppPartStock;
import site.diteng.trade.api.ApiTranOD;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {
    @Autowired
    private UserList userList;

    // 按条码查找商品，并按客户取价方式返回单价与折扣
    public boolean InputFromBarcode() throws CusNotFindException, DataValidateException, PartNotFindException, WorkingException {
        final Variant Discount = new Variant();
        Variant GetLastUP = new Variant();
        DataRow headIn = this.dataIn().head();

        String cusCode = headIn.getString("CusCode_");
        String Barcode = headIn.getString("Barcode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));
        SalesUnitPriceField upf = new SalesUnitPriceField(this);
        String UPField = upf.GetUPFieldByCusCode(cusCode, Discount, GetLastUP);

        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        // Doubles backslashes and single quotes so the barcode stays a literal inside the quoted
        // SQL text; the same value is matched against four columns.
        String safeBarcode = Barcode.replace("\\", "\\\\").replace("'", "''");
        f.byParam(String.format("pi.IDCode_='%s' or BoxCode_='%s' or pi.Barcode_='%s' or pi.OldBarcode_='%s'", safeBarcode, safeBarcode, safeBarcode, safeBarcode));
        f.byParam("pi.Used_<2");//停用产品不查询
        // At most two rows are fetched so a barcode matching several products can be told apart
        // from a unique match; only the single-match case fills the output.
        f.setMaximum(2); //检索结果大于1需另写处理逻辑
        f.add("select pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        f.add("pi.%s as OriUP_,pi.SupCode_,", UPField);
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.AllowDiscount_ ");
        f.add("from %s pi ", "PartInfo");
        MysqlQuery cdsTmp = f.open();

        //客户最后售价
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
        // Last-price lookups are prepared for every returned code before reading, so the later
        // price.of call finds the customer's previous price for that part.
        if (GetLastUP.getBoolean()) {
            cdsTmp.forEach((rs) -> {
                price.prepare(rs.getString("Code_"));
            });
        }

        //只找到一笔记录
        if (cdsTmp.size() == 1) {
            this.dataOut().append();
            this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            this.dataOut().setValue("AllowDiscount_", cdsTmp.getInt("AllowDiscount_"));      //是否允许选择折扣
            // Scanning the box barcode defaults the quantity to the box count; any other matched
            // code defaults to one unit.
            if (cdsTmp.getString("BoxCode_").equals(Barcode))
                this.dataOut().setValue("Num_", cdsTmp.getDouble("BoxNum_"));
            else
                this.dataOut().setValue("Num_", 1);
            this.dataOut().setValue("SpareNum_", 0);

            // GoodUP_ keeps the undiscounted price from the customer's price field, and Discount_
            // is derived against it when a last price is used.
            this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            if (GetLastUP.getBoolean()) {
                double LastUP = price.of(cdsTmp.getString("Code_")).orGetLastPrice().get();
                // No previous sale price for this customer means falling back to the customer
                // discount, e.g. base 10.00 × 0.85 gives 8.5000 at four decimals.
                if (LastUP == 0) {
                    this.dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));
                    this.dataOut().setValue("Discount_", Discount.getDouble());
                } else {
                    this.dataOut().setValue("OriUP_", LastUP);
                    // Guards against dividing by a zero base price; e.g. last price 9 over base 12
                    // gives a discount of 0.75.
                    if (this.dataOut().getDouble("GoodUP_") != 0)
                        this.dataOut().setValue("Discount_", Utils.roundTo(LastUP / this.dataOut().getDouble("GoodUP_"), -4));
                    else
                        this.dataOut().setValue("Discount_", Discount.getDouble());
                }
            } else {
                this.dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));
                this.dataOut().setValue("Discount_", Discount.getDouble());
            }
            this.dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));

            // With a warehouse given, stock is read for that warehouse only; otherwise the
            // corporation-wide total is returned.
            if (headIn.hasValue("CWCode_")) {
                this.dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"), headIn.getString("CWCode_")));
            } else {
                this.dataOut().setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTmp.getString("Code_")));
            }
        }
        // Returns true even when zero or two products matched, leaving the output empty in that
        // case.
        return true;
    }

    //按条件查询订单明细，并带出库存与按供应商折扣计算的进价
    public boolean Search_ODToDA() throws SupNotFindException {
        DataRow headIn = this.dataIn().head();

        String supCode = headIn.getString("SupCode_");
        // The supplier must exist, since its discount drives every purchase price returned below.
        SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));
        double Discount = supInfo.getDiscount_();

        ReportOptions app = new ReportOptions(this);

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // isMK switches the source documents from OD orders to MK documents and also enables the
        // purchased-quantity calculation further down.
        if (headIn.hasValue("isMK")) {
            f.byField("H.TB_", TBType.MK.name());
        } else {
            f.byField("H.TB_", TBType.OD.name());
        }
        if (headIn.hasValue("CusCode_"))
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"H.ManageNo_"}, headIn.getString("ManageNo_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("B.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("B.It_", headIn.getInt("It_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"B.PartCode_", "B.Desc_", "B.Spec_", "B.Remark_", "H.Remark_"}, headIn.getString("SearchText_"));
        // Only confirmed documents are listed.
        f.byField("H.Final_", 1);
        // For this customer plugin, lines that already have a purchase line with Finish_ below 2
        // are excluded.
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
            f.byParam(String.format("not exists (select * from %s where CorpNo_='%s' and ODNo_=B.TBNo_ and ODIt_=B.It_ and Finish_<2)", "PurB", this.getCorpNo()));
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        f.add("select H.TBDate_,H.TBNo_,B.It_,B.PartCode_,B.Desc_,B.Spec_,B.Remark_,B.OutNum_,B.CWCode_,B.OutDate_,");
        f.add("B.Unit_,B.Num_,B.SpareNum_,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,pi.InUP_,pi.UPControl_,");
        f.add("B.MakeNum_,B.Num_ as PurNum_,H.ManageNo_");
        f.add("from %s H", "OrdH");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "OrdB");
        f.add("inner join %s pi on H.CorpNo_=pi.CorpNo_ and B.PartCode_=pi.Code_", "PartInfo");
        f.setOrder("order by B.TBNo_,B.It_,H.TBDate_");
        MysqlQuery cdsTmp = f.open();

        // When the user's price-control option hides purchase prices, price, discount and purchase
        // price are all sent as zero.
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        while (cdsTmp.fetch()) {
            this.dataOut().append();
            this.dataOut().current().copyValues(cdsTmp.current());
            this.dataOut().setValue("Stock_", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), cdsTmp.getString("CWCode_")));

            if (showInUP) {
                this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("InUP_"));
                this.dataOut().setValue("Discount_", Discount);
                // Purchase price is the part's InUP_ scaled by the supplier discount, e.g. 20 ×
                // 0.9 = 18.0000.
                this.dataOut().setValue("InUP_", Utils.roundTo(cdsTmp.getDouble("InUP_") * Discount, -4));
            } else {
                this.dataOut().setValue("GoodUP_", 0);
                this.dataOut().setValue("Discount_", 0);
                this.dataOut().setValue("InUP_", 0);
            }

            // One extra query per row sums purchase quantities already entered for this order line
            // in purchase documents with Status_ 1.
            if (headIn.hasValue("isMK")) {
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select sum(b.Num_) as Num_ from %s b", "PurB");
                ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
                SqlWhere where = ds.addWhere();
                where.eq("b.CorpNo_", this.getCorpNo());
                where.eq("b.ODNo_", cdsTmp.getString("TBNo_"));
                where.eq("b.ODIt_", cdsTmp.getString("It_"));
                where.eq("b.PartCode_", cdsTmp.getString("PartCode_"));
                where.eq("h.Status_", 1);
                where.build();
                ds.openReadonly();
                this.dataOut().setValue("DBNum_", ds.getDouble("Num_"));
                // PurNum_ is overwritten with the remaining quantity to buy, e.g. MakeNum_ 100
                // minus 30 already purchased gives 70; Num_ is null-summed when none exist.
                this.dataOut().setValue("PurNum_", cdsTmp.getDouble("MakeNum_") - ds.getDouble("Num_"));
            }
        }
        return true;
    }

    // 返回订单对应的客户订单号
    public boolean Get_CusOrdNo() throws TBNoNotFindException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        String TBNo = headIn.getString("TBNo");
        // The document number is escaped before being embedded in the SQL literal.
        cdsTmp.add("select CusOrdNo_ from %s where CorpNo_=N'%s' and TBNo_=N'%s'", "OrdH", this.getCorpNo(),
                TBNo.replace("\\", "\\\\").replace("'", "''"));
        cdsTmp.open();
        // An unknown document number is reported as an exception rather than an empty result.
        if (cdsTmp.eof()) {
            throw new TBNoNotFindException(TBNo);
        }
        this.dataOut().head().setValue("CusOrdNo", cdsTmp.getString("CusOrdNo_"));
        return true;
    }

    @Deprecated
    public boolean Search_CusOD() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", true);
        f.byField("h.TB_", TBType.OD.name());
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("CusOrdNo_"))
            f.byField("h.CusOrdNo_", headIn.getString("CusOrdNo_"));
        // Without permission to see all customers, results are limited to orders entered by the
        // current user.
        if (!ShowAllCus.isOn(this))
            f.byField("h.AppUser_", this.getUserCode());
        if (headIn.hasValue("AppUser_"))
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        //判断是否权限查看所有客户
        if (ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("h.AppUser_", this.getUserCode());
        }

        // 关联客户资料取客户简称
        f.add("select h.*,c.ShortName_ as CusName_ ");
        f.add("from %s h ", "OrdH");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        MysqlQuery cdsTmp = f.open();
        // Empty results stop with a validation error instead of returning an empty set.
        DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), cdsTmp.eof());
        // User codes for applicant, last updater and salesperson are resolved to display names on
        // each row.
        while (cdsTmp.fetch()) {
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", userList.getName(appUser));

            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", userList.getName(updateUser));

            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName", userList.getName(salesCode));
        }
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    @Deprecated
    public boolean Download_ODDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.add("select It_,PartCode_,CusPart_,Desc_,Spec_,Unit_,Num_,");
        f.add("SpareNum_,OriUP_,OriAmount_,OutDate_,Remark_ ");
        f.add("from %s ", "OrdB");
        f.add("where CorpNo_=N'%s' and TBNo_=N'%s'", this.getCorpNo(),
                headIn.getString("TBNo_").replace("\\", "\\\\").replace("'", "''"));
        MysqlQuery cdsTmp = f.open();
        DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), cdsTmp.eof());
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    public DataSet Search_ODDetail(IHandle handle, DataRow headIn) throws DataException {
        // Customer code and both ends of the date range are mandatory for this query.
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), !headIn.hasValue("CusCode_"));
        DataValidateException.stopRun(Lang.as("时间范围不允许为空！"), !headIn.hasValue("TBDate_From") || !headIn.hasValue("TBDate_To"));
        String cusCode = headIn.getString("CusCode_");
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("h.TB_", TBType.OD.name());
        f.byField("h.CusCode_", cusCode);
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("SearchText_")) {
            // Asterisks are stripped from the search text; the first character of the generated
            // condition is dropped before it is added as a parameter.
            String SQLCmd = TAppPartStock.AddSearch("p", Utils.replace(headIn.getString("SearchText_"), "*", ""));
            f.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
        }
        if (headIn.hasValue("Brand_"))
            f.byField("p.Brand_", headIn.getString("Brand_"));
        // Paging applies only when both page number and page size are given; page 3 of size 20
        // skips 40 rows.
        if (headIn.hasValue("PageNo_") && headIn.hasValue("MaxRecord_")) {
            int pageNo = headIn.getInt("PageNo_");
            int maxRecord = headIn.getInt("MaxRecord_");
            f.setMaximum(maxRecord);
            f.setOffset((pageNo - 1) * maxRecord);
        }
        if (headIn.hasValue("Stock_"))
            f.byParam("ps.Stock_<>0 ");
        if (headIn.hasValue("ListUP_From") && headIn.hasValue("ListUP_To"))
            f.byBetween("p.ListUP_", headIn.getDouble("ListUP_From"), headIn.getDouble("ListUP_To"));
        if (headIn.hasValue("Class1_"))
            f.byField("p.Class1_", headIn.getString("Class1_"));
        // Class2_ and Class3_ accept comma-separated lists matched as a set.
        if (headIn.hasValue("Class2_"))
            f.byRange("p.Class2_", headIn.getString("Class2_").split(","));
        if (headIn.hasValue("Class3_"))
            f.byRange("p.Class3_", headIn.getString("Class3_").split(","));
        f.byField("h.Final_", true);
        // 读取客户信息
        CusInfoEntity cusInfo = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode)
                .orElseThrow(() -> new CusNotFindException(cusCode));

        // The customer's price level names the PartInfo column read as GoodUP_.
        String UPField = cusInfo.getOutUPLevel_().name();
        f.add("select p.Brand_,p.Code_,p.Desc_,p.Spec_,p.Unit_,");
        f.add("p.BoxUnit_ as Unit1_,p.BoxNum_ as Rate1_,p.LowerShelf_,");
        f.add("p.ListUP_,p.%s as GoodUP_,ps.Stock_,b.OriUP_,h.TBDate_ ", UPField);
        f.add("from %s h ", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        f.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_ ", "PartInfo");
        f.add("inner join %s ps on p.CorpNo_=ps.CorpNo_ and p.Code_=ps.Code_ ", "PartStock");
        // Sorting by code and then newest date and update time puts each part's most recent order
        // first, which the loop below relies on.
        f.setOrder("order by p.Code_,h.TBDate_ desc,h.UpdateDate_ desc");
        DataSet dataSet = f.openReadonly().disableStorage();

        // 每个商品只保留最近一笔
        DataSet dataOut = new DataSet();
        // Rows are kept only when the code changes, so each part appears once with its latest
        // order price.
        String code = "";
        while (dataSet.fetch()) {
            if (!code.equals(dataSet.getString("Code_"))) {
                code = dataSet.getString("Code_");
                dataOut.append().copyRecord(dataSet.current(), new String[]{});
            }
        }
        return dataOut.setOk();
    }

}
