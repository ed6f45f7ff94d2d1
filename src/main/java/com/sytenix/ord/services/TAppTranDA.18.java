package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.BusinessOrderRecordEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiCusDAToOD;
import site.diteng.trade.api.ApiPartInfo;
import site.diteng.trade.api.ApiTranDA;

@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {

    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public DataSet createDAToOD(IHandle handle, DataRow headIn) {
        // odNo and vineCorpNo1 are declared outside the transaction so the sync and auto-confirm
        // steps after commit can read them.
        String odNo = "";
        String vineCorpNo1 = "";
        var dataSet = new DataSet();

        // Starts true but is overwritten from the business record before anything can succeed.
        // When validation fails, the method returns early and this value is never used.
        var autoConfirm = true;
        try (Transaction tx = new Transaction(handle)) {

            // 1.构建销售订单
            // 1.1.表头数据检测
            var tbNo = headIn.getString("TBNo_");
            if (Utils.isEmpty(tbNo)) {
                throw new DataValidateException(Lang.as("业务单号不允许为空！"));
            }
            var entityBusOD = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
                where.eq("order_no_", tbNo);
                where.eq("target_corp_no_", handle.getCorpNo());
                where.eq("tb_", TBType.OD.name());
            });
            var busODItem = entityBusOD.get();
            if (entityBusOD.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 账套 %s 对应的销售订单记录不存在！"), tbNo, handle.getCorpNo()));
            }
            // A business record that already carries a sales order number means this conversion
            // already ran, so it is refused to avoid a duplicate order.
            if (Utils.isNotEmpty(busODItem.getTb_no_())) {
                throw new DataValidateException(String.format(Lang.as("账套 %s 已存在销售订单 %s，不允许重复生成！"), handle.getCorpNo(), busODItem.getTb_no_()));
            }
            autoConfirm = busODItem.getAuto_confirm_();

            // The purchase order record is looked up by the same business number with an item one
            // below the sales order record's item. So an OD record at item 3 expects the DA record
            // at item 2.
            var entityBusDA = EntityOne.open(handle, BusinessOrderRecordEntity.class, tbNo,
                    String.valueOf(busODItem.getIt_() - 1));
            if (entityBusDA.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("业务单号 %s-%s 不存在！"), tbNo, busODItem.getIt_() - 1));
            }
            var busDAItem = entityBusDA.get();
            var daNo = busDAItem.getTb_no_();
            if (Utils.isEmpty(daNo)) {
                throw new DataValidateException(Lang.as("采购订单不存在！"));
            }

            var vineCorpNo = busDAItem.getTarget_corp_no_();
            vineCorpNo1 = vineCorpNo;
            var entityCus = EntityOne.open(handle, CusInfoEntity.class, where -> {
                where.eq("VineCorp_", vineCorpNo);
                where.eq("Disable_", 0);
            });
            if (entityCus.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("下游 %s 在上游 %s 客户资料中未登记，请确认！"), vineCorpNo, handle.getCorpNo()));
            }
            var cusInfo = entityCus.get();
            var cusCode = cusInfo.getCode_();
            var cusName = cusInfo.getShortName_();
            var salesCode = cusInfo.getSalesCode_();

            var whCode = DefaultCWCode.getString(handle);
            var svr = AdminServices.TAppTBOptions.DeptDefault.callLocal(handle, DataRow.of(
                    "TB_", TBType.OD.name(),
                    "TBName_", Lang.as("销售订单")));
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }
            var deptCode = svr.dataOut().head().getString("DeptCode_");

            var dsDA = ((ApiCusDAToOD) ErpServer.target(ApiCusDAToOD.class, vineCorpNo))
                    .downloadCusDA2(handle, DataRow.of("TBNo_", daNo));
            if (dsDA.isFail()) {
                throw new DataValidateException(dsDA.message());
            }
            // Only a purchase order with status 1 can be converted.
            if (dsDA.head().getInt("Status_") != 1) {
                throw new DataValidateException(
                        String.format(Lang.as("下游 %s 的采购订单 %s 未生效，无法转单！"), vineCorpNo, daNo));
            }
            var manageNo_DA = dsDA.head().getString("ManageNo_");
            var remark_DA = dsDA.head().getString("Remark_");
            var supCode_DA = dsDA.head().getString("SupCode_");
            var salesValueByCusInfo = SalesValueByCusInfo.isOn(handle);
            var isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");
            var dsOD = new DataSet();
            var head = dsOD.head();
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.OD.name());
            head.setValue("WHCode_", whCode); // 交货库房
            head.setValue("CusCode_", cusCode);
            head.setValue("CusName_", cusName);
            head.setValue("RecCode_", cusCode);
            head.setValue("RecName_", cusName);
            // The salesperson comes from the customer record when that option is on, otherwise
            // from the current user.
            if (salesValueByCusInfo) {
                head.setValue("SalesCode_", salesCode);
            } else {
                head.setValue("SalesCode_", handle.getUserCode());
            }
            head.setValue("PayType_", 1);
            head.setValue("Tax_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("DeptCode_", deptCode);
            // The currency comes from the customer only when the currency-rate menu is enabled.
            // The exchange rate falls back to 1.0 when the currency has no header row.
            if (isOrderMenu) {
                head.setValue("Currency_", cusInfo.getCurrency_());
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
            }
            head.setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class, head.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
            head.setValue("Final_", false);
            head.setValue("MakeToMK_", false);
            head.setValue("CusOrdNo_", daNo);
            head.setValue("ManageNo_", manageNo_DA);
            head.setValue("Remark_", remark_DA);
            head.setValue("OutDate_", dsDA.head().getFastDate("ReceiveDate_"));
            head.setValue("OrderNo_", tbNo);

            // 构建子表数据；
            while (dsDA.fetch()) {
                var partCode = dsDA.getString("PartCode_");
                // Must run before append, since searchPart may post new part rows and append to
                // dataSet.
                var part = searchPart(handle, supCode_DA, cusCode, vineCorpNo, partCode, dataSet);
                dsOD.append();
                // Quantities, prices and amounts are copied as they are from the purchase order
                // line. Only the part and stock fields are replaced with this corp's values.
                dsOD.copyRecord(dsDA.current(), new String[] {"Num1_", "Num_", "Remark_", "SpareNum_", "OriUP_",
                        "BoxOriUP_", "BoxOriAmount_", "OriAmount_"});
                dsOD.setValue("CusPurNo_", daNo);
                dsOD.setValue("CusPurIt_", dsDA.getString("It_"));
                dsOD.setValue("PartCode_", part.getString("Code_"));
                dsOD.setValue("Desc_", part.getString("Desc_"));
                dsOD.setValue("Spec_", part.getString("Spec_"));
                dsOD.setValue("Unit_", part.getString("Unit_"));
                dsOD.setValue("Unit1_", part.getString("Unit1_"));
                dsOD.setValue("Rate1_", part.getString("Rate1_"));
                // An empty part storehouse falls back to the order's delivery storehouse.
                dsOD.setValue("CWCode_",
                        Utils.isEmpty(part.getString("CWCode_")) ? head.getString("WHCode_") : part.getString("CWCode_"));
                dsOD.setValue("CurStock_", GetStockDetail.getStockNum(handle, part.getString("Code_"), dsOD.getString("CWCode_")));
                dsOD.setValue("UPControl_", 0);
                dsOD.setValue("MakeNum_", 0);
                dsOD.setValue("InNum_", 0);
                dsOD.setValue("It_", dsOD.recNo());
                dsOD.setValue("Final_", false);
                dsOD.setValue("IsFree_", false);
                // The line delivery date is the order date plus 3 days, regardless of the head
                // OutDate_ taken from the purchase order's ReceiveDate_.
                dsOD.setValue("OutDate_", head.getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));

                // Picks the reference price by the customer's price level. If the level is none of
                // these, GoodUP_ stays unset.
                if (cusInfo.getOutUPLevel_() == CusInfoEntity.OutUPLevelEnum.OutUP2_) {
                    dsOD.setValue("GoodUP_", part.getDouble("OutUP2_"));
                } else if (cusInfo.getOutUPLevel_() == CusInfoEntity.OutUPLevelEnum.ListUP_) {
                    dsOD.setValue("GoodUP_", part.getDouble("ListUP_"));
                } else if (cusInfo.getOutUPLevel_() == CusInfoEntity.OutUPLevelEnum.OutUP_) {
                    dsOD.setValue("GoodUP_", part.getDouble("OutUP_"));
                } else if (cusInfo.getOutUPLevel_() == CusInfoEntity.OutUPLevelEnum.InUP_) {
                    dsOD.setValue("GoodUP_", part.getDouble("InUP_"));
                }

                // Discount is the original price divided by the reference price, or 1 when the
                // reference price is 0, to avoid dividing by zero. For example, OriUP_ 8 and
                // GoodUP_ 10 give 0.8.
                dsOD.setValue("Discount_",
                        dsOD.getDouble("GoodUP_") == 0 ? 1 : dsOD.getDouble("OriUP_") / dsOD.getDouble("GoodUP_"));
                // A line with spare quantity is billed at zero amount.
                if (dsOD.getDouble("SpareNum_") > 0) {
                    dsOD.setValue("OriAmount_", 0);
                    dsOD.setValue("BoxOriAmount_", 0);
                }
            }
            var svr4 = TradeServices.TAppTranOD.append.callLocal(handle, dsOD);
            if (svr4.isFail()) {
                throw new DataValidateException(svr4.message());
            }
            odNo = svr4.dataOut().head().getString("TBNo_");
            var odNo1 = odNo;
            // Records the new sales order number on the business record. The customer code and
            // name are filled only when they were empty, so existing values are kept.
            entityBusOD.update(item -> {
                item.setTb_no_(odNo1);
                if (Utils.isEmpty(item.getCus_code_())) {
                    item.setCus_code_(cusCode);
                    item.setCus_name_(cusName);
                }
            });

            // Only the local order creation and the business record update are committed together.
            // The part sync and the status update below run after commit, so a failure there
            // returns an error message while the sales order already exists.
            tx.commit();
        } catch (DataException e) {
            // Validation failures come back as a message on an empty DataSet instead of
            // propagating, and the transaction closes without commit.
            return new DataSet().setMessage(e.getMessage());
        }

        // 同步
        if (dataSet.size() > 0 && Utils.isNotEmpty(vineCorpNo1)) {
            while (dataSet.fetch()) {
                var svr = PdmServices.ApiCusPart.appendPart_Sup.callRemote(new RemoteToken(handle, vineCorpNo1), dataSet.current());
                if (svr.isFail()) {
                    return new DataSet().setMessage(svr.message());
                }
            }
        }

        // 自动确认时直接更新销售订单状态
        if (Utils.isNotEmpty(odNo) && autoConfirm) {
            var svr = TradeServices.TAppTranOD.update_status.callLocal(handle, DataRow.of("TBNo_", odNo, "Status_", 1));
            if (svr.isFail()) {
                return new DataSet().setMessage(svr.message());
            }
        }

        return new DataSet().setOk();
    }

    /**
     * Maps the downstream corp's part code to this corp's own part through part_cus, filtered by
     * this corp, customer code, customer corp and customer part. When no mapping exists, the part
     * is created locally from the downstream part data, the mapping row is posted, and a row is
     * appended to dataSet so the caller can push the new pairing back downstream. Returns this
     * corp's part row. Any failed call throws DataValidateException.
     */
    private DataRow searchPart(IHandle handle, String supCode, String cusCode, String cusCorpNo, String cusPartCode,
            DataSet dataSet) throws DataValidateException {
        var dsCus = new MysqlQuery(handle);
        dsCus.add("select * from %s ", "part_cus");
        dsCus.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .eq("CusCode_", cusCode)
                .eq("CusCorpNo_", cusCorpNo)
                .eq("CusPart_", cusPartCode)
                .build();
        dsCus.open();
        if (dsCus.eof()) {
            // 客户品号自动登入，自动关联供应商的品号
            var cusPartData = ((ApiPartInfo) ErpServer.target(ApiPartInfo.class, cusCorpNo))
                    .openSinglePart(handle, DataRow.of("PartCode_", cusPartCode));
            if (cusPartData.isFail()) {
                throw new DataValidateException(cusPartData.message());
            }
            var cwCode = cusPartData.getString("CWCode_");
            // The downstream storehouse code is kept only if that storehouse exists locally.
            // Otherwise the default storehouse is used.
            if (EntityOne.open(handle, StockCWListEntity.class, cwCode).isEmpty()) {
                cwCode = DefaultCWCode.getString(handle);
            }
            var deptCode = "";
            var deptName = cusPartData.getString("DeptName");
            // The department is matched by name, and deptCode stays empty when there is no name or
            // no match.
            if (!Utils.isEmpty(deptName)) {
                var entityDept = EntityOne.open(handle, DeptEntity.class, where -> {
                    where.eq("Name_", deptName);
                });
                if (entityDept.isPresent()) {
                    deptCode = entityDept.get().getCode_();
                }
            }

            // Starts from the full downstream part row and then overrides the fields that must be
            // local. The part keeps the downstream part code as its own code.
            var headIn = new DataRow();
            headIn.copyValues(cusPartData.current());
            headIn.setValue("Code_", cusPartCode);
            headIn.setValue("CWCode_", cwCode);
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("Classify_", 0);
            headIn.setValue("Option_", "");
            headIn.setValue("Marque_", "");
            var part = StockServices.TAppPartStock.Append.callLocal(handle, headIn);
            if (part.isFail()) {
                throw new DataValidateException(part.message());
            }
            // The code returned by the append is used rather than cusPartCode, because the stored
            // part code may differ from the one requested.
            var supPartCode = part.dataOut().head().getString("Code_");
            // 生成客户对应品号表数据
            dsCus.append();
            dsCus.setValue("CorpNo_", handle.getCorpNo());
            dsCus.setValue("CusCode_", cusCode);
            dsCus.setValue("CusCorpNo_", cusCorpNo);
            dsCus.setValue("PartCode_", supPartCode);
            dsCus.setValue("CusPart_", cusPartCode);
            dsCus.setValue("UpdateUser_", handle.getUserCode());
            dsCus.setValue("UpdateDate_", new Datetime());
            dsCus.setValue("AppUser_", handle.getUserCode());
            dsCus.setValue("AppDate_", new Datetime());
            dsCus.post();
            // 返回客户品号更新数据，用于同步数据
            dataSet.append();
            dataSet.setValue("SupCode_", supCode);
            dataSet.setValue("SupCorpNo_", handle.getCorpNo());
            dataSet.setValue("PartCode_", cusPartCode);
            dataSet.setValue("SupPart_", supPartCode);
            // Reads the part back from this corp so the caller gets local prices and units, not
            // the downstream values.
            var supPartData = SpringBean.get(ApiPartInfo.class)
                    .openSinglePart(handle, DataRow.of("PartCode_", supPartCode));
            if (supPartData.isFail()) {
                throw new DataValidateException(supPartData.message());
            }
            return supPartData.current();
        } else {
            var supPartCode = dsCus.getString("PartCode_");
            var partData = SpringBean.get(ApiPartInfo.class)
                    .openSinglePart(handle, DataRow.of("PartCode_", supPartCode));
            if (partData.isFail()) {
                throw new DataValidateException(partData.message());
            }
            return partData.current();
        }
    }
}
