package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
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

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.ErrorListException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.trade.api.ApiTranOD;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {

    @Autowired
    private UserList userList;

    /**
     * 通过条码导入
     */
    public boolean T5ImportBarCode() throws CusNotFindException, DataValidateException {
        String UPField = "";
        Variant Discount = new Variant();
        DataRow rowIn = dataIn().head();

        // 开始处理条码资料
        String tb = rowIn.getString("TB_");
        if (tb.equals(TBType.AE.name())) {
            String CusCode = rowIn.getString("DeptCode_");
            if ("".equals(CusCode)) {
                return fail(Lang.as("部门代码不允许为空！"));
            }
        } else if (tb.equals(TBType.AB.name())) {
            String CusCode = rowIn.getString("SupCode_");
            if ("".equals(CusCode)) {
                return fail(Lang.as("供应商代码不允许为空！"));
            }
        } else {
            String CusCode = rowIn.getString("CusCode_");
            if ("".equals(CusCode)) {
                return fail(Lang.as("客户代码不允许为空！"));
            }
            // Only customer imports look up the price field and discount; department and supplier
            // imports leave UPField empty and Discount unset.
            UPField = GetUPFieldByCusCode(this, CusCode, Discount);

        }
        // The cursor is reset so every barcode row is processed, even if the head read moved it.
        dataIn().first();
        while (dataIn().fetch()) {
            String barCode = dataIn().getString("Barcode_");
            double orderNum = dataIn().getDouble("Num_");
            if (tb.equals(TBType.AE.name()))
                GetInputAEBarCode(barCode, orderNum);
            else if (tb.equals(TBType.AB.name())) {
                GetInputABBarCode(barCode, orderNum);
            } else {
                // Customer barcodes carry the price field and discount; department and supplier
                // barcodes use their own handlers with quantity only.
                GetInputBarCode(barCode, UPField, dataIn().getDouble("Num_"), Discount.getDouble());
            }
        }
        return true;
    }

    // 修改制令数量及计划状态
    public boolean Save_ODMakeNum() throws DataException {
        ErrorListException err = new ErrorListException();
        DataRow rowIn = dataIn().head();
        String tbNo = rowIn.getString("TBNo_");
        int it = rowIn.getInt("It_");
        double newNum = rowIn.getDouble("MakeNum_");
        int planStatus = rowIn.getInt("PlanStatus_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TBNo_", tbNo);
        f.byField("It_", it);
        f.byField("Final_", 1);
        f.add("select * from %s", "OrdB");
        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.eof()) {
            // Only a final order line can be changed; a missing or unconfirmed line raises an
            // error naming the order number and line.
            throw err.add(Lang.as("%s - %d 当前资料异常，请检查!"), tbNo, it);
        }

        // 如果已有入库数量则不可修改
        DataValidateException.stopRun(Lang.as("此制令存在入库数量，不允许变更制令数量"),
                cdsTmp.getDouble("InNum_") != 0);

        // 如果是直接根据订单制令,则制令数量只能改为订单数量或修改为0
        String partCode = cdsTmp.getString("PartCode_");
        double oldNum = cdsTmp.getDouble("MakeNum_");
        double num = cdsTmp.getDouble("Num_");

        // The check runs only when characters 1-2 of the number match the OD type name, so only
        // orders created directly from a sales order are restricted to zero or the full order
        // quantity.
        if (TBType.OD.name().equals(Utils.copy(tbNo, 1, 2))) {
            DataValidateException.stopRun(Lang.as("按订单生产时，制令数量只允许修改为订单数量，或修改为0！"),
                    newNum != num && newNum != 0);
        }

        // 更新备查库存
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(new Datetime().getYearMonth());
        um.addBook(new StockTotalBook());
        MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
        data.setDate(new FastDate());
        data.setPartCode(partCode);
        data.setCwCode(cdsTmp.getString("CWCode_"));

        // The stock book receives only the change, signed: raising 10 to 15 posts +5, lowering 15
        // to 10 posts -5, leaving it unchanged posts 0.
        if (newNum > oldNum) {
            data.setMakeNum(newNum - oldNum);
        } else {
            data.setMakeNum((oldNum - newNum) * -1);
        }
        // The stock book is updated before the order line is written, so if execute throws,
        // MakeNum_ stays at its old value and the two cannot drift apart.
        um.execute();

        // 更新制令数量
        cdsTmp.edit();
        cdsTmp.setValue("MakeNum_", newNum);
        cdsTmp.setValue("PlanStatus_", planStatus);
        cdsTmp.post();
        err.checkErrors();
        return true;
    }

    // 判断此订单是否存在未生效的出货单
    public boolean search_ExistBC() {
        DataRow rowIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);

        String tbNo = rowIn.getString("TBNo_");
        if ("".equals(tbNo)) {
            return fail(Lang.as("错误的调用方式，销售订单单号不允许为空，请确认！"));
        }

        // 取出此订单未生效的出货明细
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.OrdNo_", tbNo);
        // Only unconfirmed shipment lines of unconfirmed shipment headers count as pending.
        f.byParam("b.Final_=0");
        f.byParam("h.Status_=0");
        f.add("select * from %s b", "TranB1B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        f.open();

        // Exist is true when at least one such shipment line is found.
        dataOut().head().setValue("Exist", !f.dataSet().eof());
        return true;
    }

    public boolean ImportFromAB() throws CusNotFindException, DataValidateException {
        DataRow rowIn = dataIn().head();
        Variant Discount = new Variant();
        String SupCode = rowIn.getString("SupCode_");
        if ("".equals(SupCode)) {
            return fail(Lang.as("供应商代码不允许为空！"));
        }
        String CWCode = rowIn.getString("CWCode_");
        String CusCode = rowIn.getString("CusCode_");
        if ("".equals(CusCode)) {
            return fail(Lang.as("客户代码不允许为空！"));
        }
        if ("".equals(CWCode)) {
            return fail(Lang.as("仓别代码不允许为空！"));
        }
        String CusTBNo = rowIn.getString("ABNo_");
        if ("".equals(CusTBNo)) {
            return fail(Lang.as("进货单单号不允许为空"));
        }
        BuildQuery f = new BuildQuery(this);
        MysqlQuery cdsArea = new MysqlQuery(this);
        String UPField = GetUPFieldByCusCode(this, CusCode, Discount);

        boolean AreaControl = GetCusAreaControl(CusCode, cdsArea);
        f.add("select pb.TBNo_,pb.It_,pb.Num_,pb.SpareNum_,");
        f.add("pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.%s as OriUP_,", UPField);
        f.add("pb.Unit1_,pb.Rate1_,pb.Num1_,pi.CWCode_,");

        if (AreaControl) {
            // The area sale check is computed per part in SQL only when the customer has area
            // control; the customer code and area text are escaped because they are placed inside
            // quoted literals.
            f.add("GetAreaSaleNew(N'%s', N'%s', pi.Code_, null, %d, N'%s') as AllowSale_,", getCorpNo(),
                    escapeSql(CusCode), cdsArea.getInt("CusAreaControl_"),
                    escapeSql(cdsArea.getString("SalesArea_")));
        }
        f.add("pb.Remark_ ");
        f.add("from %s pb", "TranA2B");
        f.add("inner join %s pi on pi.CorpNo_=pb.CorpNo_ and pi.Code_=pb.PartCode_", "PartInfo");
        f.byField("pb.CorpNo_", getCorpNo());
        f.byField("pb.TBNo_", CusTBNo);
        f.byParam("pb.Final_ = 1");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            dataOut().append();
            // Without area control every part is allowed for sale.
            if (AreaControl) {
                dataOut().setValue("AllowSale_", cdsTmp.getInt("AllowSale_") == 1);
            } else {
                dataOut().setValue("AllowSale_", true);
            }
            dataOut().setValue("CusPurNo_", cdsTmp.getString("TBNo_"));
            dataOut().setValue("CusPurIt_", cdsTmp.getString("It_"));
            dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));
            dataOut().setValue("Num1_", cdsTmp.getDouble("Num1_"));
            dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
            // The good price starts equal to the original price from the customer's price field,
            // and the customer discount is applied to every line.
            dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
            dataOut().setValue("Discount_", Discount.getDouble());
            dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
            dataOut().setValue("UPControl_", 0);
            // Current stock is read for the warehouse given in the request, while the returned
            // CWCode_ is the part's own warehouse.
            dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"), CWCode));
            dataOut().setValue("CWCode_", cdsTmp.getString("CWCode_"));
        }
        return true;
    }

    // 订单出货金额分析
    public boolean OrdAmountAnalysis() {
        DataRow head = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.Status_", 1);
        if (head.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        if (head.hasValue("CusCode_"))
            f.byField("h.CusCode_", head.getString("CusCode_"));
        if (head.hasValue("TBNo_"))
            f.byField("h.TBNo_", head.getString("TBNo_"));
        if (head.hasValue("WHCode_"))
            f.byField("h.WHCode_", head.getString("WHCode_"));
        if (head.hasValue("SalesCode_"))
            f.byField("h.SalesCode_", head.getString("SalesCode_"));
        if (head.hasValue("MaxRecord_")) {
            f.setMaximum(head.getInt("MaxRecord_"));
        }
        f.add("select h.TBDate_,h.TBNo_,h.CusCode_,ci.ShortName_ as CusName,h.SalesCode_,h.WHCode_,");
        f.add("h.TOriAmount_ as OriAmount_,");
        f.add("(b.OutNum_*b.OriUP_) as OutAmount_,");
        // A line closed with Finish_=2 counts its unshipped remainder as finished; any other line
        // contributes 0.
        f.add("(case when b.Finish_=2 then (b.Num_-b.OutNum_) else 0 end)*b.OriUP_ as FinishAmount_ ");
        f.add("from %s h ", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        f.add("inner join %s ci on ci.CorpNo_=h.CorpNo_ and ci.Code_=h.CusCode_", "cusinfo");
        f.setOrderText("order by h.TBDate_ desc");
        f.open();

        f.dataSet().first();
        while (f.dataSet().fetch()) {
            // The query returns one row per order line, so the first line of an order copies the
            // header values and later lines only add to OutAmount_ and FinishAmount_; OriAmount_
            // comes from the header and is never summed.
            if (!dataOut().locate("TBNo_", f.dataSet().getString("TBNo_"))) {
                dataOut().append().current().copyValues(f.dataSet().current());
                String salesCode = f.dataSet().getString("SalesCode_");
                dataOut().setValue("SalesName_", userList.getName(salesCode));
            } else {
                dataOut().setValue("OutAmount_",
                        dataOut().getDouble("OutAmount_") + f.dataSet().getDouble("OutAmount_"));
                dataOut().setValue("FinishAmount_",
                        dataOut().getDouble("FinishAmount_") + f.dataSet().getDouble("FinishAmount_"));
            }
            // Recomputed after every line, so the last line of each order leaves the final value:
            // header amount minus shipped amount minus amount of lines closed with Finish_=2.
            dataOut().setValue("NotFinishAmount_",
                    dataOut().getDouble("OriAmount_") - dataOut().getDouble("OutAmount_")
                            - dataOut().getDouble("FinishAmount_"));
        }

        return true;
    }

    // 待出货明细
    public boolean OrdOwnSearch() {
        DataRow head = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (head.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1));
        f.byField("h.TB_", TBType.OD.name());
        f.byField("h.Status_", 1);

        if (head.hasValue("TBNo_")) {
            f.byField("h.TBNo_", head.getString("TBNo_"));
        }
        if (head.hasValue("CusCode_")) {
            f.byField("h.CusCode_", head.getString("CusCode_"));
        }
        if (head.hasValue("SearchText_")) {
            // The search text is matched against part, description, spec, unit, order number,
            // customer code and customer short name.
            f.byLink(new String[]{"b.PartCode_", "pi.Desc_", "pi.Spec_", "b.Unit_", "h.TBNo_", "h.CusCode_", "c.ShortName_"}, head.getString("SearchText_"));
        }
        if (head.hasValue("Desc_")) {
            // Description and spec are escaped before being placed inside the LIKE literal; the
            // doubled percent signs produce the wildcards on both sides.
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", escapeSql(head.getString("Desc_"))));
        }
        if (head.hasValue("Spec_")) {
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", escapeSql(head.getString("Spec_"))));
        }
        if (head.hasValue("Brand_")) {
            f.byField("pi.Brand_", head.getString("Brand_"));
        }
        // 分类选择
        if (head.hasValue("Class1_")) {
            f.byField("pi.Class1_", head.getString("Class1_"));
        }
        if (head.hasValue("Class2_")) {
            f.byField("pi.Class2_", head.getString("Class2_"));
        }
        if (head.hasValue("Class3_")) {
            f.byField("pi.Class3_", head.getString("Class3_"));
        }
        // 欠出时间
        if (head.hasValue("OweDate_From")) {
            f.byBetween("h.LastOutDate_", head.getFastDate("OweDate_From"),
                    head.getFastDate("OweDate_To").inc(Datetime.DateType.Day, 1));
        }
        Variant AType = new Variant();
        boolean hideHistory = HideHistory.isHideHistoryData(this, AType);
        if (hideHistory) {
            // When history is hidden, only orders from the last AType days are kept, counted back
            // from today.
            f.byParam(String.format("(h.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -AType.getInt()).toString()));
        }
        // 指定录入人员时只取其订单
        if (ShowAllCus.isOn(this) && head.hasValue("AppUser_")) {
            f.byField("h.AppUser_", head.getString("AppUser_"));
        }
        // 根据权限过滤客户分类
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode()));
        }

        if (head.hasValue("CusPurNo_")) {
            f.byField("h.CusOrdNo_", head.getString("CusPurNo_"));
        }

        // 按销售人员取出订单
        if (head.hasValue("SalesCode_")) {
            f.byField("h.SalesCode_", head.getString("SalesCode_"));
        }

        // 按订单状态取出订单
        if (head.hasValue("Process_")) {
            if (head.getInt("Process_") == 3) {
                // Process_ 3 is a combined filter meaning any order whose process is below 2;
                // other values match exactly.
                f.byParam("(h.Process_<2) and (h.Status_>=0)");
            } else {
                f.byField("h.Process_", head.getInt("Process_"));
            }
        }
        if (head.hasValue("MaxRecord_")) {
            f.setMaximum(head.getInt("MaxRecord_"));
        }
        // 根据权限过滤商品分类
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.byParam("b.Finish_=0");
        f.byParam("b.Num_-b.OutNum_>0");

        if (head.hasValue("OweStatus_")) {
            // 按商品欠货状态查看
            if (head.getInt("OweStatus_") == 0) {
                // Num_ here is the per-line open quantity, since the where clause runs before
                // grouping; status 0 keeps lines covered by stock, any other value keeps lines
                // short of stock.
                f.byParam("ps.Stock_>=Num_");
            } else {
                f.byParam("ps.Stock_<Num_");
            }
        }
        f.add("select b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,ps.Stock_,");
        f.add("sum(b.Num_) as ODNum_,sum(b.OutNum_) as OutNum_,sum(b.Num_-b.OutNum_) as Num_,");
        f.add("sum(b.RetNum_) as RetNum_,");
        // Shortage is the open quantity minus stock, floored at 0: open 8 with stock 5 gives 3,
        // open 8 with stock 10 gives 0.
        f.add("(case when sum(b.Num_-b.OutNum_)-ps.Stock_<0 then 0 else sum(b.Num_-b.OutNum_)-ps.Stock_ end) as OweNum_");

        f.add("from %s h ", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ", "PartStock");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        // The group and having clauses are passed as the order text so they follow the where
        // clause built by byField and byParam.
        f.setOrderText("group by b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_ having sum(b.Num_-b.OutNum_)>0 order by b.PartCode_");

        MysqlQuery cdsTmp = f.openReadonly();
        while (cdsTmp.fetch()) {
            // Rows are deleted from the result while fetching, so only parts with a positive
            // shortage remain when oweNumBeZero is set; without the flag every grouped row is
            // returned.
            if (head.getBoolean("oweNumBeZero")) {
                // 过滤掉欠货量不大于0的商品
                if (cdsTmp.getDouble("OweNum_") <= 0)
                    cdsTmp.delete();
            }
        }
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 转义字符串中的引号与反斜杠，供拼接到 SQL 字面量中使用
    private static String escapeSql(String value) {
        // A null value is passed through unchanged so callers can test it themselves.
        if (value == null)
            return null;
        // Backslashes are doubled first so that the backslashes added for quotes are not escaped
        // again.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
