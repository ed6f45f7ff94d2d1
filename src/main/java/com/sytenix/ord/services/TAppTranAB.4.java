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
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableAutoFinishDA;
import site.diteng.common.admin.services.options.corp.TranABOverchargeFlowUser;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.trade.api.ApiTranAB;

@Component
@Scope("prototype")
public class TAppTranAB extends CustomService implements ApiTranAB {
    @Autowired
    private UserList userList;

    /**
     * 进货导入 - 从供应商账套获取销售单明细，单价按本地供应商的折扣
     * {@link SupInfoEntity#getDiscount_()} 换算
     */
    public boolean Search_ImportFromSupBC() throws SupNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataRow svrHeadIn = new DataRow();
        svrHeadIn.copyValues(headIn);
        svrHeadIn.setValue("CusCorpNo_", this.getCorpNo());

        // 从供应商账套{CorpNo_}所属服务器获取明细数据
        String supCorpNo = headIn.getString("CorpNo_");
        DataSet cdsTmp = ErpServer.target(ApiTranAB.class, supCorpNo)
                .Search_ImportFromSupBC2(this, svrHeadIn);
        // Any failure from the supplier's server stops the import before local data is read.
        DataValidateException.stopRun(cdsTmp.message(), cdsTmp.isFail());

        // 取得本地供应商资料
        String supCode = headIn.getString("SupCode_");
        SupInfoEntity supInfo = EntityQuery
                .findOne(this, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));

        // 取得采购折扣
        double discount = supInfo.getDiscount_();

        DataSet dataOut = this.dataOut();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // 如果带过来的商品编号不存在，则要给出提示
            if (cdsTmp.isNull("SupBCPartCode_")) {
                // Failures are accumulated as text in the PartError head field, one line per
                // skipped item, and the remaining rows still import.
                dataOut.head().setValue("PartError", dataOut.head().getString("PartError")
                        + String.format(Lang.as("销售单 %s-%d 对应的商品料号 %s 没有登记，此项导入失败！"), //
                                cdsTmp.getString("SupBCNo_"), cdsTmp.getInt("SupBCIt_"),
                                cdsTmp.getString("SupBCPartCode_"))
                        + "\r\n");
                continue;
            }

            // 最终给客户端返回的结果集
            dataOut.append();
            dataOut.current().copyValues(cdsTmp.current());

            // 供应商的单价作为标准单价
            dataOut.setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            // 须将本地供应商设置好的折扣用于单价
            dataOut.setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * discount, -4));
            dataOut.setValue("Discount_", discount);
            this.setPurOriUP(dataOut);
        }
        return true;
    }

    /**
     * Replaces the imported unit price with the local purchase-order price when the row carries a
     * PurNo_. It runs after the supplier discount has been applied, so the purchase price wins.
     */
    private void setPurOriUP(DataSet dataOut) {
        String purNo = dataOut.getString("PurNo_");
        String purIt = dataOut.getString("PurIt_");
        if ("".equals(purNo))
            return;
        MysqlQuery dsDA = new MysqlQuery(this);
        dsDA.add("select OriUP_ from %s", "PurB");
        SqlWhere where = dsDA.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        where.eq("TBNo_", purNo);
        where.eq("It_", purIt);
        where.build();
        dsDA.openReadonly();
        // When no PurB row matches, the dataset is empty, and the value read from it is what
        // OriUP_ receives.
        dataOut.setValue("OriUP_", dsDA.getDouble("OriUP_"));
        if (dataOut.getDouble("GoodUP_") != 0) {
            // Discount_ is recomputed as the purchase price over the supplier's standard price,
            // kept to two decimals. For example, 8.5 / 10 gives 0.85. GoodUP_ of zero is skipped
            // so there is no division by zero, and Discount_ then keeps the supplier-discount
            // value set by the caller.
            dataOut.setValue("Discount_", Utils.roundTo(dsDA.getDouble("OriUP_") / dataOut.getDouble("GoodUP_"), -2));
        }
    }

    /**
     * Applies a receipt (num > 0) or a return (num < 0) to one line of a final purchase order. It
     * then updates the line's state, the received number and the order's achievement rate.
     */
    public static void UpdatePurB_InNum1(IHandle handle, String SupCode, String purNo, int purIt, String partCode,
            double num) throws DataException {
        BuildQuery f = new BuildQuery(handle);
        f.byField("H.CorpNo_", handle.getCorpNo());
        f.byField("H.SupCode_", SupCode);
        f.byField("H.Final_", true);
        f.byField("B.PartCode_", partCode);
        f.byField("B.TBNo_", purNo);
        f.byField("B.It_", purIt);
        f.add("select B.* from %s B inner join %s H ", new Object[] { "PurB", "PurH" });
        f.add("on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ");
        MysqlQuery cdsTmp = f.open();
        if (!cdsTmp.eof()) {
            // 更新验收数量
            double inNum = cdsTmp.getDouble("InNum_");

            // 进货数量不得超过采购数量
            if (CorpConfig.verifyABNumMoreDANum(handle) || purNo.startsWith(TBType.DB.name())) {
                // A negative num is a return. The running InNum_ must never drop below zero.
                if (inNum + num < 0)
                    throw new DataValidateException(
                            String.format(Lang.as("商品 %s 退货数量不允许大于采购数量"), partCode));
                Optional<PartinfoEntity> partOption = EntityQuery.findOne(handle, PartinfoEntity.class, partCode);
                if (partOption.isEmpty()) {
                    throw new DataQueryException(Lang.as("找不到商品编号：%s"), partCode);
                }
                // 取超收比例
                Double overScale = partOption.get().getOverScale_();
                // 验货数量大于采购数量，且超过超收比例
                if (inNum + num > cdsTmp.getDouble("Num_") * (1 + overScale)
                        // 指定的超收放行账号不受此限制
                        && !handle.getUserCode().equals(TranABOverchargeFlowUser.value(handle))) {
                    throw new DataValidateException(
                            String.format(Lang.as("商品 %s 进货数量不允许大于采购数量，且超过超收比例"), partCode));
                }
            }
            // 结案后不允许提交进货单
            if (cdsTmp.getInt("Finish_") == 2)
                throw new DataValidateException(
                        String.format(Lang.as("采购单号 %s-%d，已经结案，无法进货！"), purNo, purIt));

            cdsTmp.edit();
            cdsTmp.setValue("InNum_", Utils.roundTo(inNum + num, -4));
            // Finish_ is derived from the rounded new InNum_ on every call. A return that drops
            // below Num_ moves the line back to 0, even from 1 or 2.
            if (cdsTmp.getDouble("InNum_") >= cdsTmp.getDouble("Num_")) {
                // 开启自动结案的功能
                if (EnableAutoFinishDA.isOn(handle)) {
                    cdsTmp.setValue("Finish_", 2);
                } else {
                    // 进货数量达到采购数量，更新为"全部进货"
                    cdsTmp.setValue("Finish_", 1);
                }
                cdsTmp.setValue("SupAccept_", 2);
            } else {
                // 未达到进货数量达到采购数量，更新为"部份进货"
                cdsTmp.setValue("Finish_", 0);
            }
            cdsTmp.post();

            // 回写收货数量
            ServiceSign svr = TradeServices.SvrTranFA.updateReceiveNum.callLocal(handle,
                    DataRow.of("TBNo_", purNo, "It_", purIt, "Num_", num));
            DataValidateException.stopRun(svr.message(), svr.isFail());

            // 计算采购单的进货达成率
            MysqlQuery cdsTmp1 = new MysqlQuery(handle);
            MysqlQuery ds = new MysqlQuery(handle);
            cdsTmp1.add("select sum(Num_) as Num_, sum(InNum_) as InNum_ from %s", "PurB");
            SqlWhere sumWhere = cdsTmp1.addWhere();
            sumWhere.eq("CorpNo_", handle.getCorpNo());
            sumWhere.eq("TBNo_", cdsTmp.getString("TBNo_"));
            sumWhere.build();
            cdsTmp1.open();
            ds.clear();
            ds.add("select * from %s", "PurH");
            SqlWhere headWhere = ds.addWhere();
            headWhere.eq("CorpNo_", handle.getCorpNo());
            headWhere.eq("TBNo_", cdsTmp.getString("TBNo_"));
            headWhere.build();
            ds.open();
            if (ds.eof())
                throw new DataValidateException(
                        String.format(Lang.as("未找到相应的采购单号%s，无法回写待进货量，请确认！"), purNo));
            ds.edit();
            // Achieve_ is the fraction of the whole order received. For example, 30 received of
            // 120 ordered gives 0.25. The sums include the line just posted above, so this must
            // run after post().
            ds.setValue("Achieve_", cdsTmp1.getDouble("InNum_") / cdsTmp1.getDouble("Num_"));
            ds.post();
        }

        // 更新进货导入表的退货标识
        if (CusMenus.isOrderMenu(handle, "FrmImpSupSA")) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "transab");
            SqlWhere returnWhere = ds.addWhere();
            returnWhere.eq("CorpNo_", handle.getCorpNo());
            returnWhere.eq("PurNo_", purNo);
            returnWhere.eq("PurIt_", String.valueOf(purIt));
            returnWhere.build();
            ds.open();
            if (!ds.eof()) {
                ds.edit();
                // IsReturn_ follows the sign of num. A positive num sets it true; zero or a
                // negative num sets it false.
                ds.setValue("IsReturn_", num > 0);
                ds.post();
            }
        }
    }

    /**
     * Reflects a purchase receipt against the order line that the purchase line points to. The
     * purchase order must have Status_ 1, or the call stops.
     */
    public static void updateMKInNum(UpdateManager um,
            IHandle handle, String purNo, int purIt, String partCode, double num) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.ODNo_,b.ODIt_,b.Finish_,h.MakeToDA_ from %s b", "PurB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo());
        where.eq("b.TBNo_", purNo);
        where.eq("b.It_", purIt);
        where.eq("b.PartCode_", partCode);
        where.eq("h.Status_", 1);
        where.build();
        ds.open();
        DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 单序 %s 不存在！"), purNo, purIt), ds.eof());
        String ordNo = ds.getString("ODNo_");
        String ordIt = ds.getString("ODIt_");
        // Nothing is done for orders flagged MakeToDA_ or for purchase lines that are not tied to
        // an order line.
        if (ds.getBoolean("MakeToDA_") || Utils.isEmpty(ordNo))
            return;
        // 检测生产订单是否存在
        EntityOne<OrdBodyEntity> entityB = EntityOne.open(handle, OrdBodyEntity.class, where1 -> {
            where1.eq("TBNo_", ordNo);
            where1.eq("It_", ordIt);
            where1.eq("PartCode_", partCode);
            where1.eq("Final_", true);
        });
        DataValidateException.stopRun(String.format(Lang.as("生产订单 %s 单序 %s 不存在！"), ordNo, ordIt),
                entityB.isEmpty());
        // 登记在制数量的变动（含仓别）
        MrpNumStockData data = um.add(new MrpNumStockData());
        data.setDate(new FastDate());
        data.setPartCode(partCode);
        data.setCwCode(entityB.get().getCWCode_());
        // Received goods reduce the in-production quantity, so num is negated. For example,
        // receiving 10 records a make change of -10.
        data.setMakeNum(num * -1);
        // 原成品完工标识
        int oldMKFinish = entityB.get().getMKFinish_();
        // 更新订单明细的进货数量及完工标识
        entityB.update(item -> {
            item.setInNum_(item.getInNum_() + num);
            // The order line's MKFinish_ mirrors the purchase line's Finish_, as read before this
            // method changed anything.
            item.setMKFinish_(ds.getInt("Finish_"));
        });
        // 完工标识有变化时，回写生产领料明细
        if (oldMKFinish != ds.getInt("Finish_")
                && PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
            updateMakeListB(handle, um, ordNo, partCode, entityB.get().getCWCode_(), ds.getInt("Finish_"));
        }
    }

    // 回写生产领料明细的完成标识及待领数量
    public static void updateMakeListB(IHandle handle, UpdateManager um,
            String tbNo, String partCode, String cwCode, int finish) throws DataValidateException {
        BuildQuery f = new BuildQuery(handle);
        if ("".equals(tbNo)) {
            throw new DataValidateException(Lang.as("错误的调用方式：单据编号不允许为空！"));
        }
        if ("".equals(partCode)) {
            throw new DataValidateException(Lang.as("错误的调用方式：商品料号不允许为空！"));
        }
        f.byField("a.CorpNo_", handle.getCorpNo());
        f.byField("a.PartCode_", partCode);
        f.byParam("b.Final_=1");
        // The MBOM filter is added as a separate parameter expression, so an empty BomType_ also
        // counts as MBOM.
        f.byParam(String.format("b.BomType_='' or b.BomType_='%s'", "MBOM"));
        f.add("select b.* from %s a", "BOMB");
        f.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        DataSet ds = f.open();
        // Stops when the part has no matching final BOM, so no material-request lines are touched.
        if (ds.eof())
            return;

        EntityMany<Makelistb> makeEntity = EntityMany.open(handle, Makelistb.class, tbNo);
        for (Makelistb item : makeEntity) {
            // Outstanding quantity is NeedNum_ - TakeNum_, rounded to four decimals. Lines already
            // fully taken are left alone.
            double notNum = Utils.roundTo(item.getNeedNum_() - item.getTakeNum_(), -4);
            // 待领料数量大于零
            if (ds.locate("PartCode_", item.getPartCode_()) && notNum > 0) {
                // 完工：待领数量为负数
                notNum = finish > 0 ? -1 * notNum : notNum;
                // 修改单据完成标识
                item.setFinish_(finish);
                item.post();
                // 登记待领数量的变动
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setCwCode(cwCode);
                data.setPartCode(item.getPartCode_());
                data.setPlanNum(notNum);
            }
        }
    }

    public boolean SearchABToBG() {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Final_", 1);
        f.byField("TB_", TBType.AB.name());
        if (this.dataIn().head().exists("SupCode_")) {
            f.byField("SupCode_", this.dataIn().head().getString("SupCode_"));
        }
        if (this.dataIn().head().exists("TBNo_")) {
            f.byField("TBNo_", this.dataIn().head().getString("TBNo_"));
        }
        if (this.dataIn().head().exists("TBDate_From")) {
            f.byBetween("TBDate_", this.dataIn().head().getFastDate("TBDate_From"),
                    this.dataIn().head().getFastDate("TBDate_To"));
        }
        // Without the show-all option, users see only their own bills, and any AppUser_ passed in
        // is ignored.
        if (ShowAllCus.isOn(this)) {
            f.byField("AppUser_", this.dataIn().head().getString("AppUser_"));
        } else {
            f.byField("AppUser_", getUserCode());
        }
        f.add("select * from %s ", "TranA2H");
        f.setOrderText("order by TBDate_");
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            String appUser = ds.getString("AppUser_");
            ds.setValue("AppName", userList.getName(appUser));
            String updateUser = ds.getString("UpdateUser_");
            ds.setValue("UpdateName", userList.getName(updateUser));
        }
        this.dataOut().appendDataSet(ds);
        return true;
    }

    public boolean Search_ABDetail() throws DataValidateException {
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = this.dataIn().head();
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TB_", TBType.AB.name());
        f.byField("h.Final_", 1);
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("b.It_", headIn.getInt("It_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("SupCode_"))
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            // A text that parses into a list of codes is matched exactly against part codes.
            // Otherwise it is a fuzzy match on code, description and spec.
            if (items.size() > 0) {
                // 按料号列表查询商品
                f.byRange("b.PartCode_", items.toArray(new String[] {}));
            } else {
                f.byLink(new String[] { "b.PartCode_", "b.Desc_", "b.Spec_" }, headIn.getString("SearchText_"));
            }
        }
        f.add("select h.TB_,h.TBNo_,h.TBDate_,h.SupCode_,h.RecCode_,h.SalesCode_,h.WHCode_,h.Status_,");
        f.add("h.PayType_,h.CashAmount_,h.Currency_,h.ExRate_,h.TOriAmount_,h.Final_,");
        f.add("h.Tax_,h.SupBCNo_,b.SupBCIt_,h.IsReturn_,h.PrintTimes_,h.RecCode_,h.ManageNo_,b.BoxOriUP_,b.BoxOriAmount_,");
        f.add("b.It_,b.PartCode_,b.SupPart_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.LastUP_,b.Remark_,");
        f.add("b.OriUP_,b.OriAmount_,b.UPControl_,b.Unit1_,b.Rate1_,b.Num1_,b.PurNo_,b.PurIt_,");
        f.add("b.GoodUP_,b.Discount_,b.CWCode_,st.Stock_ as Stock,si.ShortName_ as RecName_");
        f.add("from %s h", "TranA2H");
        f.add("inner join %s b on h.CorpNo_=B.CorpNo_ and h.TBNo_=B.TBNo_ ", "TranA2B");
        f.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.RecCode_=si.Code_ ", "supinfo");
        // Stock comes from the current month's row for the bill's warehouse. The left join keeps
        // lines that have no stock row.
        f.add("left join %s st on st.CorpNo_='%s' and st.CorpNo_=B.CorpNo_ and st.PartCode_=B.PartCode_ and st.CWCode_=h.WHCode_ and st.YM_=%s",
                "StockNum", getCorpNo(), new Datetime().getYearMonth());
        f.setOrderText("Order By b.TBNo_,b.It_,h.TBDate_");
        f.open();
        this.dataOut().appendDataSet(f.dataSet());
        getODManageNo();
        return true;
    }

    public boolean PrintPartBarCode() throws DataValidateException {
        String TBNo = this.dataIn().head().getString("TBNo_");
        if ("".equals(TBNo))
            throw new DataValidateException(Lang.as("进货单号不允许为空！"));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add(
                "select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,p.IDCode_,p.BoxCode_,p.BoxNum_,p.ListUP_ from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_",
                "TranA2B", "TranA2H", "PartInfo");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("b.CorpNo_", this.getCorpNo());
        where.eq("h.TBNo_", TBNo);
        where.build();
        cdsTmp.add("order by b.TBNo_,b.It_");
        cdsTmp.open();
        // An empty result also occurs when the bill exists but none of its parts are in PartInfo,
        // since the joins are inner.
        if (cdsTmp.eof()) {
            throw new DataValidateException(String.format(Lang.as("进货单号 %s 不存在！"), TBNo));
        }
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

}
