package com.sytenix.ord.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.pdm.services.price.SalesUnitPriceField;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.trade.api.ApiTranOD;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {

    @Autowired
    private UserList userList;

    // 取出未结案的销售订单明细
    public boolean OrdOwnDetail() {
        DataRow headIn = dataIn().head();
        var f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            // The upper bound is moved one day later so that orders dated on TBDate_To itself
            // still fall inside the range. TBDate_To is read without a presence check and is
            // expected whenever TBDate_From is sent.
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1));
        }
        f.byField("h.TB_", TBType.OD.name());
        f.byField("h.Status_", 1);
        f.byField("b.PartCode_", headIn.getString("PartCode_"));
        f.byParam("b.Finish_=0");
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "b.Unit_", "h.TBNo_", "h.CusCode_", "c.ShortName_",}, headIn.getString("SearchText_"));
        //其它搜索条件
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", headIn.getString("Desc_").replace("'", "''")));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", headIn.getString("Spec_").replace("'", "''")));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        // The same one-day extension applies here, so LastOutDate_ values on OweDate_To are
        // included.
        if (headIn.hasValue("OweDate_From"))
            f.byBetween("h.LastOutDate_", headIn.getFastDate("OweDate_From"),
                    headIn.getFastDate("OweDate_To").inc(Datetime.DateType.Day, 1));
        //隐藏历史数据
        final Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            // With a setting of, for example, 90 days, only orders whose TBDate_ is on or after
            // today minus 90 days are listed.
            f.byParam(String.format("(h.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (ShowAllCus.isOn(this) && headIn.hasValue("AppUser_"))
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        //用户授权，只显示有权限的数据
        if (PdmTools.enableUserAccredit(this))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        //客户订单号、业务员
        if (headIn.hasValue("CusPurNo_"))
            f.byField("h.CusOrdNo_", headIn.getString("CusPurNo_"));
        if (headIn.hasValue("SalesCode_"))
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        //客户订单状态
        if (headIn.hasValue("Process_")) {
            // Process_ 3 is not a stored state. It selects headers with Process_ below 2 and a
            // non-negative Status_.
            if (headIn.getInt("Process_") == 3) {
                f.byParam("(h.Process_<2) and (h.Status_>=0)");
            } else {
                f.byField("h.Process_", headIn.getInt("Process_"));
            }
        }

        f.add("select h.ID_,h.CorpNo_,h.CusCode_,c.ShortName_ as CusName,");
        f.add("h.TBNo_,b.It_,h.TBDate_,h.Currency_,h.ExRate_,h.Status_,");
        f.add("h.SalesCode_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.OutDate_,");
        f.add("b.Num1_,b.Num_,b.SpareNum_,b.OutNum_,b.SpareOut_,ps.PurNum_,");
        // The undelivered quantity counts ordered minus shipped only. Spare quantities (SpareNum_,
        // SpareOut_) are returned separately and not netted in.
        f.add("(b.Num_-b.OutNum_) as NotFNum_,h.CusOrdNo_ as CusPurNo_,b.CusPurIt_,");
        f.add("b.Finish_,b.OriUP_,b.OriAmount_,h.AppUser_,ps.Stock_,ps.AvaiStock_,ps.OrdNum_ ");
        f.add("from %s h ", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        f.add("inner join %s c on c.Code_=h.CusCode_ and c.CorpNo_=h.CorpNo_ ", "cusinfo");
        // These are inner joins, so a line with no PartStock or PartInfo row for its part code is
        // left out of the result.
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ", "PartStock");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_,h.CusCode_");
        var cdsTmp = f.openReadonly();
        //封装预计未交金额
        while (cdsTmp.fetch()) {
            // For example, 5 undelivered at an original price of 12.5 gives NotAmount_ 62.5. This
            // value is computed here and is not stored.
            cdsTmp.setValue("NotAmount_", cdsTmp.getDouble("NotFNum_") * cdsTmp.getDouble("OriUP_"));
            //加入业务员姓名
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName_", userList.getName(salesCode));
        }
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    @Override
    public boolean getPartCodeReplace() throws CusNotFindException, DataValidateException, PartNotFindException, WorkingException {
        final DataRow headIn = dataIn().head();
        final Variant Discount = new Variant();
        final Variant GetLastUP = new Variant();
        final ReportOptions app = new ReportOptions(this);
        final BuildQuery f = new BuildQuery(this);
        //是否显示单价
        boolean ShowOutUP = app.getShowOutUP() != UserPriceControlEnum.upHide;
        //取出替用商品规格组
        String PartCode = headIn.getString("PartCode_");
        String Model = getPartCodeToModel(PartCode);
        // An empty model means the part has no substitute group, so the request stops here before
        // any price lookup.
        DataValidateException.stopRun(String.format(Lang.as("商品 %s 没有替用商品！"), PartCode), "".equals(Model));
        //取出客户代码及对应的单价字段
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), "".equals(cusCode));
        SalesUnitPriceField upf = new SalesUnitPriceField(this);
        // Discount and GetLastUP are filled by this call. They control which price column is read
        // and whether the last transaction price takes priority.
        String UPField = upf.GetUPFieldByCusCode(cusCode, Discount, GetLastUP);
        //取出替用商品，过滤当前商品
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam("pi.Used_<2");
        f.byField("pi.ModelCode_", Model);
        // The requested part shares the model code, so it is excluded to list only its
        // substitutes.
        f.byParam(String.format("pi.Code_<>'%s'", PartCode.replace("'", "''")));
        //用户授权，只显示有权限的商品
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        f.add("pi.%s as OriUP_,pi.SupCode_,", UPField);
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.AllowDiscount_ ");
        f.add("from %s pi ", "PartInfo");
        f.setOrderText("order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
        MysqlQuery cdsTmp = f.open();
        //初始化对象
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
        //准备单价
        if (ShowOutUP && GetLastUP.getBoolean()) {
            // All codes are prepared before the output loop, presumably so that later price.of
            // calls find the last prices already loaded.
            cdsTmp.forEach((row) -> {
                price.prepare(row.getString("Code_"));
            });
        }
        cdsTmp.first();
        while (!cdsTmp.eof()) {
            //取出预设字段
            dataOut().append();
            dataOut().setValue("Brand_", cdsTmp.getString("Brand_"));
            dataOut().setValue("Class1_", cdsTmp.getString("Class1_"));
            dataOut().setValue("Class2_", cdsTmp.getString("Class2_"));
            dataOut().setValue("Class3_", cdsTmp.getString("Class3_"));
            dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            // Rate1_ is the box quantity (BoxNum_), so each row carries the units-per-box rate for
            // Unit1_.
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("AllowDiscount_", cdsTmp.getInt("AllowDiscount_"));
            //设置公式
            if (ShowOutUP) {
                dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
                if (GetLastUP.getBoolean()) {
                    final double LastUP = price.of(cdsTmp.getString("Code_"))
                            .orGetLastPrice()
                            .get();
                    // When there is no last price, the list price is discounted and rounded to 4
                    // decimals. For example, 10 × 0.85 gives 8.5. The first OriUP_ assignment is
                    // overwritten by the second.
                    if (LastUP == 0) {
                        dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
                        dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));
                        dataOut().setValue("Discount_", Discount.getDouble());
                    } else {
                        dataOut().setValue("OriUP_", LastUP);
                        // The discount is derived from the last price relative to the list price,
                        // to 2 decimals. For example, 8 / 10 gives 0.8. A zero list price falls
                        // back to the customer discount to avoid dividing by zero.
                        if (dataOut().getDouble("GoodUP_") != 0)
                            dataOut().setValue("Discount_", Utils.roundTo(LastUP / dataOut().getDouble("GoodUP_"), -2));
                        else {
                            dataOut().setValue("Discount_", Discount.getDouble());
                        }
                    }
                } else {
                    dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
                    dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));
                    dataOut().setValue("Discount_", Discount.getDouble());
                }
            }
            // When unit prices are hidden, no price fields are written at all, and only control
            // and stock fields follow.
            dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
            //实际库存
            if (headIn.hasValue("CWCode_")) {
                // If a warehouse is given, the stock figure is for that warehouse. Otherwise it is
                // the corporation-wide total.
                dataOut().setValue("Stock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"), headIn.getString("CWCode_")));
            } else {
                dataOut().setValue("Stock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTmp.getString("Code_")));
            }
            cdsTmp.next();
        }
        return true;
    }

    // 取得商品的替用型号
    public String getPartCodeToModel(String partCode) throws PartNotFindException {
        PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));
        return item.getMarque_();
    }

    @Override
    public boolean update_outdate() throws WorkingException {
        var cdsOrdH = new MysqlQuery(this);
        var cdsOrdB = new MysqlQuery(this);
        try (Transaction tx = new Transaction(this)) {
            dataIn().first();
            while (dataIn().fetch()) {
                cdsOrdB.clear();
                // Only lines with Final_=1 get a new OutDate_. The header update below still runs
                // for the TBNo_ even when no such line matches.
                cdsOrdB.add("select * from %s where CorpNo_='%s'and Final_=1 and TBNo_='%s' and It_=%d",
                        "OrdB", this.getCorpNo(),
                        dataIn().getString("TBNo_").replace("'", "''"), dataIn().getInt("It_"));
                cdsOrdB.open();
                if (!cdsOrdB.eof()) {
                    cdsOrdB.edit();
                    cdsOrdB.setValue("OutDate_", dataIn().getDatetime("OutDate_"));
                    cdsOrdB.post();

                    var tempStr = String.format(Lang.as("%s 在 %s 变更%s-%d交期 "), this.getUserCode(), new Datetime(), dataIn().getString("TBNo_"), dataIn().getInt("It_"));
                    HistoryLevel.Month3.append(this, tempStr);
                }

                cdsOrdH.clear();
                cdsOrdH.add("select * from %s where CorpNo_='%s' and TBNo_='%s' ", "OrdH", this.getCorpNo(), dataIn().getString("TBNo_").replace("'", "''"));
                cdsOrdH.open();

                if (!cdsOrdH.eof()) {
                    // Validation runs per row inside the transaction, so one bad date throws
                    // before commit and rolls back every earlier OrdB/OrdH edit in this call.
                    if (dataIn().getFastDate("OutDate_").compareTo(cdsOrdH.getFastDate("TBDate_")) < 0) {
                        throw new WorkingException(Lang.as("订单交期小于此单的单据日期，不允许执行！"));
                    }

                    cdsOrdH.edit();
                    cdsOrdH.setValue("OutDate_", dataIn().getDatetime("OutDate_"));
                    // MakeDate_ follows the new delivery date only while ToMK_ is 0; once it is
                    // non-zero the header keeps its own MakeDate_.
                    if (cdsOrdH.getInt("ToMK_") == 0) {
                        cdsOrdH.setValue("MakeDate_", dataIn().getDatetime("OutDate_"));
                    }
                    // Resetting SyncStatus_ to 0 marks the header as changed so it is picked up
                    // again by ERP sync.
                    cdsOrdH.setValue("SyncStatus_", 0);
                    cdsOrdH.post();
                }
            }

            // The upload runs before commit, so if it throws, the transaction closes uncommitted
            // and the date changes are discarded.
            var sync = new SyncERP(this);
            sync.upload(dataIn(), "UpOutDate", dataIn());
            tx.commit();
        }
        return true;
    }

    @Override
    public boolean updateOrdBCurStock() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), tbNo, "");
        boolean stockOption = AvailableStockOption.isOn(this);
        // The lock key is per corporation and order number, so concurrent refreshes of the same
        // order are serialized while other orders proceed.
        String key = String.join(".", this.getCorpNo(), tbNo);
        try (Locker lock = new Locker(TAppTranOD.class.getSimpleName() + ".updateOrdBCurStock", key)) {
            // The call waits up to 10000 for the lock. If it is not obtained, nothing is updated
            // and the method still returns true.
            if (lock.requestLock("updateStock", 10000)) {
                EntityMany<OrdBodyEntity> entityMany = EntityMany.open(this, OrdBodyEntity.class, tbNo);
                entityMany.forEach((item) -> {
                    // With the available-stock option on, CurStock_ holds the available quantity
                    // for the line's warehouse. Otherwise it holds the physical stock there.
                    if (stockOption) {
                        item.setCurStock_(GetStockDetail.getAvaiNum(this, item.getPartCode_(), item.getCWCode_()));
                    } else {
                        item.setCurStock_(GetStockDetail.getStockNum(this, item.getPartCode_(), item.getCWCode_()));
                    }
                    item.post();
                });
            }
        }
        return true;
    }

    @Override
    public boolean getSortData() throws TBNoNotFindException {
        final DataRow headIn = dataIn().head();
        final String tbNo = headIn.getString("TBNo_");
        var cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", this.getCorpNo(), tbNo.replace("'", "''"));
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        // Header fields are copied as-is. Body lines are joined to PartInfo only for sorting, so
        // lines whose part is missing from PartInfo are dropped.
        dataOut().head().copyValues(cdsTranH.current());
        //获取订单单身信息
        var cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.* from %s b", "OrdB");
        cdsTranB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), tbNo.replace("'", "''"));
        // Converting to gbk makes Chinese text sort in GBK code order rather than by the column's
        // own collation.
        cdsTranB.add("order by convert(p.Class1_ using gbk),convert(p.Class2_ using gbk),convert(p.Class3_ using gbk),");
        cdsTranB.add("convert(p.Desc_ using gbk),convert(p.Spec_ using gbk)");
        cdsTranB.open();
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    @Override
    public boolean RepairTranOD_OriUP()
            throws NumberFormatException, PartNotFindException, CusNotFindException,
            WorkingException, DataValidateException {
        DataRow headIn = dataIn().head();
        DataSet dataIn = dataIn();
        final String cusCode = headIn.getString("CusCode_");
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
        //准备单价
        dataIn.forEach((row) -> {
            price.prepare(row.getString("PartCode_"));
        });
        //开始输出单价
        dataIn.first();
        while (dataIn.fetch()) {
            ProductPrice productPrice = price.of(dataIn.getString("PartCode_"));
            // Price precedence is the customer contract price, then the last price, then the base
            // price, so the first non-zero source wins.
            final double oriUP = productPrice.orGetCCPrice(0)
                    .orGetLastPrice()
                    .orGetBasePrice()
                    .get();
            dataOut().append();
            dataOut().setValue("It_", dataIn.getInt("It_"));
            dataOut().setValue("OriUP_", oriUP);
            dataOut().setValue("GoodUP_", productPrice.getGoodPrice());
            // The discount is written as text formatted to at most 2 decimals. For example, 7.5 /
            // 10 gives "0.75". It defaults to 1 when either price is zero.
            if (oriUP != 0 && dataOut().getDouble("GoodUP_") != 0) {
                dataOut().setValue("Discount_", Utils.formatFloat("0.##", oriUP / dataOut().getDouble("GoodUP_")));
            } else {
                dataOut().setValue("Discount_", 1);
            }
        }
        return true;
    }

    @Override
    public boolean saveRemarkB() throws WorkingException {
        DataSet dataIn = dataIn();
        final String tbNo = dataIn.head().getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s ", "OrdH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s' ", this.getCorpNo(), tbNo.replace("'", "''"));
        dsH.open();
        if (dsH.eof())
            throw new WorkingException(Lang.as("未找到销售订单：") + tbNo);
        final String cusCode = dsH.getString("CusCode_");
        dataIn.first();
        while (dataIn.fetch()) {
            int it = dataIn.getInt("It_");
            String remark = dataIn.getString("Remark_");

            MysqlQuery dsB = new MysqlQuery(this);
            dsB.add("select * from %s ", "OrdB");
            // A missing line aborts the whole call. Earlier lines already posted in this loop are
            // not run inside a transaction here.
            dsB.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s ", this.getCorpNo(), tbNo.replace("'", "''"), it);
            dsB.open();
            if (dsB.eof())
                throw new WorkingException(
                        String.format(Lang.as("订单 %s-%s 不存在，无法保存单身备注"), tbNo, it));

            String partCode = dsB.getString("PartCode_");
            dsB.edit();
            dsB.setValue("Remark_", remark);
            dsB.post();

            // The remark is also kept per customer and part in MongoDB. A record is created on
            // first use and updated after that, so the last remark saved wins for that customer
            // and part.
            MongoQuery dsMongo = new MongoQuery(this);
            dsMongo.add("select * from %s ", MongoTable.getCusPart());
            dsMongo.add("where corpNo_='%s' ", this.getCorpNo());
            dsMongo.add("and cusCode_='%s' and partCode_='%s' ", cusCode, partCode);
            dsMongo.open();
            if (dsMongo.eof()) {
                dsMongo.append();
                dsMongo.setValue("corpNo_", this.getCorpNo());
                dsMongo.setValue("cusCode_", cusCode);
                dsMongo.setValue("partCode_", partCode);
            } else {
                dsMongo.edit();
            }
            dsMongo.setValue("remark_", remark);
            dsMongo.post();
        }
        return true;
    }
}
