package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import java.util.Optional;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.BusinessOrderRecordEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.TradeServices;
import site.diteng.trade.api.ApiTranOD;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {
    @Autowired
    public CurrencyRate currencyRate;

    // 从客户采购导入资料
    @Override
    public DataSet ImportFromCusDA2(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String cusTBNo = headIn.getString("CusPurNo_");
        DataValidateException.stopRun(Lang.as("CusPurNo_ 不允许为空"), "".equals(cusTBNo));
        String supCorpNo = headIn.getString("SupCorpNo_");
        DataValidateException.stopRun(Lang.as("SupCorpNo_ 不允许为空"), "".equals(supCorpNo));
        boolean areaControl = headIn.getBoolean("AreaControl_");

        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("CusCode_ 不允许为空"), "".equals(cusCode));
        int cusAreaControl = headIn.getInt("CusAreaControl_");
        String salesArea = headIn.getString("SalesArea_");

        // pb ->PurBody 客户采购
        // pc ->PartSup 商品供应商资料
        BuildQuery f = new BuildQuery(handle);
        f.byField("pb.CorpNo_", handle.getCorpNo());
        f.byField("pb.TBNo_", cusTBNo);
        f.byField("pb.Finish_", 0);
        f.byField("pb.Final_", true);
        f.add("select pb.TBNo_,pb.It_,pb.Num_,pb.SpareNum_,pb.ReceiveDate_,"
                + "pb.Unit1_,pb.Rate1_,pb.Num1_,pb.Remark_,");
        f.add("pc.SupPart_ as Code_");
        if (areaControl) {
            // Only when area control is requested does the query add the AllowSale_ column
            // computed by the GetAreaSaleNew database function.
            f.add(",GetAreaSaleNew('%s', '%s', pc.PartCode_, null, %d, '%s')"
                            + " as AllowSale_",
                    escapeSqlString(supCorpNo), escapeSqlString(cusCode), cusAreaControl,
                    escapeSqlString(salesArea));
        }
        f.add("from %s pb", "PurB");
        // Left join keeps purchase lines that have no part_sup mapping for this supplier; their
        // Code_ comes back null.
        f.add("left join %s pc on pc.CorpNo_='%s' and pc.SupCorpNo_='%s'"
                        + " and pc.PartCode_=pb.PartCode_", "part_sup",
                escapeSqlString(handle.getCorpNo()), escapeSqlString(supCorpNo));
        return f.open().setOk().disableStorage();
    }

    /**
     * Doubles backslashes and single quotes so these values can be placed inside quoted SQL
     * literals; null is passed through as null.
     */
    private static String escapeSqlString(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @DataValidate(value = "TBNo_", name = "制令单号不允许为空")
    public DataSet getMKToDBSupCode(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        var entity = EntityOne.open(handle, OrdHeadEntity.class, headIn.getString("TBNo_"));
        if (entity.isEmpty()) {
            return dataOut.setMessage(Lang.as("没有找到对应的制令单"));
        }
        var lineCode = entity.get().getLineCode_();
        if (Utils.isEmpty(lineCode)) {
            return dataOut.setMessage(Lang.as("线别为空，请检查"));
        }
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // The supplier short name is taken as the last dash-separated part of the department name
        // found for the line code.
        String[] split = deptBatch.getOrDefault(DeptEntity::getName_, lineCode).split("-");
        String supName = split[split.length - 1];
        Set<SupInfoEntity> many = EntityQuery.findMany(handle, SupInfoEntity.class,
                where -> where.eq("ShortName_", supName).eq("Disable_", false));
        if (many.isEmpty()) {
            return dataOut.setMessage(Lang.as("没有找到对应的供应商，请确认资料"));
        }
        // Requires exactly one enabled supplier with that short name; zero or several matches
        // return a message and no code.
        if (many.size() > 1) {
            return dataOut.setMessage(Lang.as("有多个供应商，请设置好供应商资料"));
        }
        dataOut.head().setValue("SupCode_", many.stream().findFirst().get().getCode_());
        return dataOut.setOk();
    }

    public DataSet getODDetail(IHandle handle, DataRow headIn) {
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select h.TBNo_,b.It_,h.TBDate_,c.ShortName_,b.Desc_,b.Spec_");
        mq.add("from %s h", "ordh");
        mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        mq.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        SqlWhere where = mq.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.OD.name()).eq("h.Status_", 1);
        // TBDate_To is read whenever TBDate_From is present.
        if (headIn.hasValue("TBDate_From")) {
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("SearchText_")) {
            where.AND().eq("h.TBNo_", headIn.getString("SearchText_"))
                    .or().like("c.ShortName_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("b.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("b.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // Without MaxRecord_ the result is limited to 50 rows.
        if (headIn.hasValue("MaxRecord_"))
            mq.setMaximum(headIn.getInt("MaxRecord_"));
        else
            mq.setMaximum(50);
        mq.openReadonly();
        while (mq.fetch()) {
            mq.setValue("TBNoIt_", mq.getString("TBNo_") + "-" + mq.getString("It_"));
            mq.setValue("DescSpec_", mq.getString("Desc_"));
            if (Utils.isNotEmpty(mq.getString("Spec_"))) {
                // The full-width comma joins name and spec only when a spec exists; otherwise
                // DescSpec_ is just Desc_.
                mq.setValue("DescSpec_", mq.getString("Desc_") + "，" + mq.getString("Spec_"));
            }
        }
        return mq.setOk();
    }

    @Override
    public DataSet createODToDA(IHandle handle, DataRow headIn) {
        String daNo = "";
        boolean autoConfirm = true;
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = headIn.getString("TBNo_");
            if (Utils.isEmpty(tbNo)) {
                return new DataSet().setMessage(Lang.as("业务单号不允许为空！"));
            }
            EntityOne<BusinessOrderRecordEntity> entityBusDA = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
                where.eq("order_no_", tbNo);
                where.eq("target_corp_no_", handle.getCorpNo());
                where.eq("tb_", TBType.DA.name());
            });
            var busDAItem = entityBusDA.get();
            // busDAItem was read before this check; it is used only after the check passes, so an
            // empty record stops here first.
            if (entityBusDA.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 账套 %s 对应的采购订单记录不存在！"), tbNo, handle.getCorpNo()));
            }
            // A filled Tb_no_ means a purchase order was already generated for this business
            // order, so a second run is refused instead of creating a duplicate.
            if (Utils.isNotEmpty(busDAItem.getTb_no_())) {
                throw new DataValidateException(String.format(Lang.as("账套 %s 已存在采购订单 %s，不允许重复生成！"), handle.getCorpNo(), busDAItem.getTb_no_()));
            }
            autoConfirm = busDAItem.getAuto_confirm_();
            var entityBusOD = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
                where.eq("order_no_", tbNo);
                where.eq("target_corp_no_", handle.getCorpNo());
                where.eq("tb_", TBType.OD.name());
            });
            if (entityBusOD.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 账套 %s 对应的销售订单记录不存在！"), tbNo, handle.getCorpNo()));
            }
            String ordNo = entityBusOD.get().getTb_no_();
            if (Utils.isEmpty(ordNo)) {
                throw new DataValidateException(Lang.as("销售订单不存在！"));
            }

            // Looks up the record one step further along the same business order chain (It_ + 1);
            // if that company has a linked, enabled supplier, it becomes the header supplier,
            // otherwise the supplier stored on the purchase record is used.
            var entityBusOD2 = EntityOne.open(handle, BusinessOrderRecordEntity.class, tbNo,
                    String.valueOf(busDAItem.getIt_() + 1));
            // 抬头采购供应商
            String supCode = "";
            if (entityBusOD2.isPresent()) {
                String nextCorpNo = entityBusOD2.get().getTarget_corp_no_();
                var entitySup = EntityOne.open(handle, SupInfoEntity.class, where -> {
                    where.eq("VineCorp_", nextCorpNo);
                    where.eq("Disable_", 0);
                });
                if (entitySup.isPresent()) {
                    supCode = entitySup.get().getCode_();
                }
            }
            if (Utils.isEmpty(supCode)) {
                supCode = busDAItem.getSup_code_();
            }
            final String supCode1 = supCode;
            final double ratio = busDAItem.getRatio_();
            // 销售单抬头数据
            EntityOne<OrdHeadEntity> entityOrdH = EntityOne.open(handle, OrdHeadEntity.class, ordNo);
            if (entityOrdH.isEmpty()) {
                return new DataSet().setMessage(String.format(Lang.as("销售订单 %s 不存在！"), ordNo));
            }
            var ordh = entityOrdH.get();
            if (ordh.getStatus_() != 1) {
                throw new DataValidateException(Lang.as(String.format("销售订单 %s 未生效，无法转单！", ordNo)));
            }
            // 明细数据
            EntityMany<OrdBodyEntity> entityOrdB = EntityMany.open(handle, OrdBodyEntity.class, ordNo);
            SupInfoEntity supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, supCode1)
                    .orElseThrow(() -> new SupNotFindException(supCode1));

            // 启用附加币别的业务描述
            boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");

            // 拉单
            DataSet dsDA = new DataSet();
            DataRow head = dsDA.head();
            head.setValue("WHCode_", ordh.getWHCode_());//出货仓库
            head.setValue("RecCode_", supCode1);//签收地址
            head.setValue("SupCode_", supCode1);//供应商代码
            head.setValue("PayType_", 1);//结算方式：1-按月、2-按批
            //币别
            if (isOrderMenu) {
                head.setValue("Currency_", supInfo.getCurrency_());
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
            }
            //汇率
            head.setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class, head.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1.0));

            head.setValue("Tax_", 0);//税率
            head.setValue("Status_", 0);//处理状态
            head.setValue("SalesCode_", handle.getUserCode());//业务员
            head.setValue("TBDate_", new FastDate());//交易日期
            head.setValue("Final_", false);//是否最终
            head.setValue("IsReturn_", false);//是否退货
            head.setValue("MakeToDA_", false);//是否备货转单
            // 存入客户订单
            head.setValue("OrderNo_", tbNo);

            BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
            String currency = head.getString("Currency_");
            GetSupProductPrice price = new GetSupProductPrice(handle, supCode1);
            String defCurrency = currencyRate.getDefaultCurrency(handle);
            for (var ordb : entityOrdB) {
                var partCode = ordb.getPartCode_();
                price.prepare(partCode);
                Integer ordIt = ordb.getIt_();
                Optional<PartinfoEntity> part = partBatch.get(partCode);
                // Parts not found in the part master are skipped and never reach the purchase
                // order.
                if (part.isEmpty())
                    continue;

                // 合并来自用一张订单的相同品号
                if (dsDA.locate("PartCode_", partCode)) {
                    dsDA.setValue("Num_", dsDA.getDouble("Num_") + ordb.getNum_());
                } else {
                    dsDA.append();//添加一条明细
                    dsDA.setValue("It_", dsDA.recNo());
                    dsDA.setValue("PartCode_", partCode);//品号
                    dsDA.setValue("Desc_", ordb.getDesc_());//中文品名
                    dsDA.setValue("Spec_", ordb.getSpec_());//商品规格
                    dsDA.setValue("Unit_", ordb.getUnit_());//单位
                    dsDA.setValue("Unit1_", ordb.getUnit1_());//箱->转订单时，采用此单位
                    dsDA.setValue("Rate1_", ordb.getRate1_());//转换率
                    dsDA.setValue("UPControl_", ordb.getUPControl_());//判断是否是品号维护负责人
                    dsDA.setValue("Num_", ordb.getNum_());
                    dsDA.setValue("ODManageNo_", ordh.getManageNo_());
                    dsDA.setValue("ODNo_", ordNo);
                    dsDA.setValue("ODIt_", ordIt);
                    // 优先找阶梯价
                    if (ratio == 0) {
                        // 存在附加币别 且 非本位币
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            // 单价
                            double oriUP = price.of(partCode).orGetCDPrice(currency, 0.0).get();
                            dsDA.setValue("OriUP_", oriUP);
                            dsDA.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(currency, ordb.getNum_(),
                                            dsDA.getString("Unit1_"))
                                    .orElse(oriUP * dsDA.getDouble("Rate1_")));
                        } else {
                            // When no tiered or base price exists, the fallback is the field's
                            // current value on the freshly appended row.
                            dsDA.setValue("OriUP_", price.of(partCode).orGetCDPrice(ordb.getNum_()).orGetBasePrice()
                                    .orElse(dsDA.getDouble("OriUP_")));
                            dsDA.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(ordb.getNum_(),
                                            dsDA.getString("Unit1_"))
                                    .orElse(dsDA.getDouble("OriUP_") * dsDA.getDouble("Rate1_")));// 单价(箱)
                        }
                    } else {
                        dsDA.setValue("OriUP_", ordb.getOriUP_() * ratio);
                        dsDA.setValue("BoxOriUP_", ordb.getBoxOriUP_() * ratio);
                    }
                    dsDA.setValue("GoodUP_", part.get().getInUP_());//标准进价
                    // Discount is actual price over standard purchase price, e.g. 8 / 10 = 0.8; a
                    // standard price of 0 gives a discount of 1.
                    dsDA.setValue("Discount_", dsDA.getDouble("GoodUP_") == 0 ? 1 : (dsDA.getDouble("OriUP_")
                            / dsDA.getDouble("GoodUP_")));//折扣率
                    dsDA.setValue("ReceiveDate_", new FastDate().inc(Datetime.DateType.Day, 3));//需求日期
                    dsDA.setValue("Approval_", true);//是否核准
                    dsDA.setValue("CWCode_", ordb.getCWCode_());//仓位
                }
                // 启用附加币别时，按币别精度对金额进行舍入
                double oriAmount = 0;
                if (isOrderMenu) {
                    oriAmount = currencyRate.formatAmount(handle, head.getString("Currency_"), dsDA.getDouble("Num_") * dsDA.getDouble("OriUP_"));
                } else {
                    oriAmount = dsDA.getDouble("Num_") * dsDA.getDouble("OriUP_");
                }
                dsDA.setValue("OriAmount_", oriAmount);//采购金额
                // Num1_ is the count in Unit1_; with Rate1_ 12 and Num_ 30 it is 2.5. A Rate1_ of
                // 0 falls back to Num_ to avoid dividing by zero.
                dsDA.setValue("Num1_", dsDA.getDouble("Rate1_") != 0 ? (dsDA.getDouble("Num_") / dsDA.getDouble("Rate1_")) : dsDA.getDouble("Num_"));
            }
            // The purchase order is saved inside this transaction; a failure throws, so the
            // transaction is not committed and the purchase record is not updated.
            ServiceSign svr = TradeServices.TAppTranDA.append.callLocal(handle, dsDA);
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }
            daNo = svr.dataOut().head().getString("TBNo_");
            String daNo1 = daNo;
            // Sup_code_ is filled only when empty, so an existing supplier on the record is never
            // overwritten.
            entityBusDA.update(item -> {
                item.setTb_no_(daNo1);
                if (Utils.isEmpty(item.getSup_code_())) {
                    item.setSup_code_(supCode1);
                    item.setSup_name_(supInfo.getShortName_());
                }
            });
            tx.commit();
        } catch (DataException e) {
            return new DataSet().setMessage(e.getMessage());
        }

        // The status change runs only after the transaction above has committed, so a failure here
        // leaves the purchase order saved but unconfirmed and returns only the message.
        if (Utils.isNotEmpty(daNo) && autoConfirm) {
            ServiceSign svr = TradeServices.TAppTranDA.update_status.callLocal(handle, DataRow.of("TBNo_", daNo, "Status_", 1));
            if (svr.isFail()) {
                return new DataSet().setMessage(svr.message());
            }
        }

        return new DataSet().setOk();
    }

}
