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
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.make.entity.MakeListBSecondaryEntity;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.PartreplaceLogEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.pur.services.CreatePur;
import site.diteng.common.pur.services.DaStore;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.trade.api.ApiTranOD;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {
    @Autowired
    public CurrencyRate currencyRate;

    public boolean splitMK() throws DataException {
        DataSet dataIn = this.dataIn();
        DataRow headIn = dataIn.head();

        String OrdNo_ = headIn.getString("TBNo_");  // 发起拆的订单编号
        MysqlQuery dsH = new  MysqlQuery(this);
        MysqlQuery dsB = new  MysqlQuery(this);
        this.OpenTranDetail(dsH, dsB, OrdNo_);

        DataValidateException.stopRun(Lang.as("单据还未添加商品明细，不允许执行分单操作！"), dsB.eof());
        DataValidateException.stopRun(Lang
                .as("单据只有一个商品，不需要执行分单操作！"), dsB.size() == 1);
        DataValidateException.stopRun(Lang
                .as("单据不是草稿状态，不允许执行分单操作！"), dsH.getInt("Status_") != 0);

        try (Transaction tx = new Transaction(this)) {
            //将每个商品拆分为一个单据
            dsB.first();
            while (dsB.fetch()) {
                //创建新MK单号
                String newMKNo = BuildTBNo.CreateOfTB(this, TBType.MK);

                DataSet ds = new DataSet();
                DataRow ds_head = ds.head();

                //头信息
                ds_head.copyValues(dsH.current());
                ds_head.setValue("TBNo_", newMKNo);
                ds_head.setValue("ID_", Utils.newGuid());
                //记录该分单对应的原订单号
                ds_head.setValue("ManageNo_", OrdNo_);
                ds_head.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());  //出货日期改为系统日期+3
                ds_head.setValue("AppUser_", this.getUserCode());
                ds_head.setValue("AppDate_", new Datetime());
                ds_head.setValue("UpdateUser_", this.getUserCode());
                ds_head.setValue("UpdateDate_", new Datetime());
                ds.append();

                //身信息
                ds.copyRecord(dsB.current());
                ds.setValue("TBNo_", newMKNo);
                ds.setValue("It_", 1);
                //新增MK单
                TAppTranOD_append appendTran = Application.getBean(this, TAppTranOD_append.class);
                appendTran.execute(this, ds);

                //更新MK确认状态
                TAppTranOD_updateStatus1 statusOfTbNo = Application.getBean(this, TAppTranOD_updateStatus1.class);
                ds.clear();
                ds.head().setValue("TBNo_", newMKNo);
                statusOfTbNo.execute(this, ds);
            }

            //原单状态改为分单
            dsH.edit();
            dsH.setValue("Status_", -1);
            dsH.post();

            tx.commit();
        }

        return true;
    }

    //按选中项次拆分订单；若选中全部项次，则只修改生产交期；可同时转委外
    public boolean splitMKDetail() throws DataException {
        // 开启事务
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();

            String TBNo_ = headIn.getString("TBNo_");   //合约单号
            Datetime receiveDate = headIn.getDatetime("ReceiveDate_"); // 采购交期
            String remark = headIn.getString("Remark_");  //变更原因备注
            boolean isDB = headIn.getBoolean("isDB");

            // 打开源单据记录
            EntityOne<OrdHeadEntity> entityH = EntityOne
                    .open(this, OrdHeadEntity.class, TBNo_)
                    .isEmptyThrow(() -> new TBNoNotFindException(TBNo_));
            if (entityH.get().getStatus_() != 1) {
                throw new DataValidateException(String.format(Lang.as("单据未确认，无法%s！"), isDB ? Lang.as("转委外订单") : Lang.as("进行拆单")));
            }
            EntityMany<OrdBodyEntity> entityB = EntityMany.open(this, OrdBodyEntity.class, TBNo_);
            DataSet dataB = entityB.dataSet();

            MysqlQuery dsOP = new MysqlQuery(this);     //用于检查是否存在草稿报工单

            if (dataIn.size() == entityB.size()) { //如果是全部项次，则只做交期修改
                if (isDB) {
                    entityH.update(item -> {
                        // 更改制单类型为委外
                        item.setMakeTB_(OrdHeadEntity.MakeTBEnum.DB.name());
                    });
                    // 直接按全单转委外处理
                    createDB(this, dataIn, TBNo_);
                    tx.commit();
                    return true;
                }

                // 以下只修改生产交期，生产任务也不修改
                dataIn.first();
                while (dataIn.fetch()) {
                    if (dataB.locate("It_", dataIn.getString("It_"))) {
                        if (dataB.getInt("MKFinish_") != 0) { //已完成或已结案
                            throw new DataValidateException(String.format(Lang
                                    .as("单号 %s，序 %s，商品编号 %s 已完成或已结案，不允许拆分！"),
                                    TBNo_, dataB.getInt("It_"), dataB.getString("PartCode_")));
                        }
                        String opNo = existDraftOP(dsOP, TBNo_, dataB.getInt("It_"));
                        if (!Utils.isEmpty(opNo)) {                 //已存在草稿报工单时不允许拆分
                            throw new DataValidateException(String.format(Lang
                                    .as("单号 %s，序 %s，商品编号 %s，存在草稿报工单 %s，不允许拆分！"),
                                    TBNo_, dataB.getInt("It_"), dataB.getString("PartCode_"), opNo));
                        }
                    }
                }
                // 记录修改前的交期
                Datetime oldDate = entityH.get().getMakeDate_();

                Datetime receiveDate1 = receiveDate;
                entityH.update(item -> {
                    item.setMakeDate_(receiveDate1);
                    // 标记为需要重新同步
                    item.setSyncStatus_(0);
                });

                SyncERP sync = new SyncERP(this);

                DataSet ds = new DataSet();
                ds.head().copyValues(entityH.dataSet().current());
                ds.head().setValue("ChangeOutDate", true);      //写上交期修改标识，传给接口上传至进销存
                ds.appendDataSet(dataB);
                sync.upload(ds, "TranOD", ds);

                TBChangeLog changeLog = new TBChangeLog();
                changeLog.setTb(TBType.MK.name());
                changeLog.setTbNo(TBNo_);
                changeLog.setIt(0);
                changeLog.setLog(remark);
                changeLog.setField("MakeDate_");
                changeLog.setFieldName(Lang.as("生产交期"));
                changeLog.setOldValue(oldDate.getDate());
                changeLog.setNewValue(receiveDate.getDate());
                changeLog.save(this);
            } else {
                if (entityH.get().getStatus_() == 1) {
                    // 将原订单先回复为草稿状态
                    TAppTranOD_updateStatus0 statusToDraft = new TAppTranOD_updateStatus0();
                    statusToDraft.setSession(this.getSession());
                    DataSet dataIn_ = new DataSet();
                    dataIn_.head().setValue("TBNo_", TBNo_);
                    if (isDB) {
                        // 标记为转委外拆单
                        dataIn_.head().setValue("isSplit", true);
                    }
                    statusToDraft.execute(this, dataIn_);
                }

                // 重新打开源单据记录
                entityH = EntityOne
                        .open(this, OrdHeadEntity.class, TBNo_)
                        .isEmptyThrow(() -> new TBNoNotFindException(TBNo_));
                entityB = EntityMany.open(this, OrdBodyEntity.class, TBNo_);
                dataB = entityB.dataSet();

                if (isDB) {
                    // 转委外时沿用原单的生产交期
                    receiveDate = entityH.get().getMakeDate_();
                }

                // 创建一个新的分批订单
                DataSet newData = new DataSet();
                newData.head().copyValues(entityH.dataSet().current());    //从原订单复制表头
                String newTBNo = getNewTBNo(TBNo_);
                newData.head().setValue("TBNo_", newTBNo);  //取得新订单编号
                newData.head().setValue("OutDate_", receiveDate); //出货日期改为交货日期
                newData.head().setValue("MakeDate_", receiveDate);  //取得要求生产日期
                newData.head().setValue("ID_", Utils.newGuid()); //取得新uid
                if (isDB) {
                    newData.head().setValue("MakeTB_", OrdHeadEntity.MakeTBEnum.DB.name());
                }

                TAppTranOD_append appendNew = (TAppTranOD_append) Application.getBean(this, TAppTranOD_append.class);
                DataSet dataIn3 = new DataSet();
                dataIn3.head().copyValues(newData.head());
                appendNew.execute(this, dataIn3);

                dataIn.first();
                while (dataIn.fetch()) {
                    if (dataB.locate("It_", dataIn.getString("It_"))) {
                        if (dataB.getInt("MKFinish_") != 0) { //已完成或已结案
                            throw new DataValidateException(String.format(Lang
                                    .as("单号 %s，序 %s，商品编号 %s 已完成或已结案，不允许拆分！"),
                                    TBNo_, dataB.getInt("It_"), dataB.getString("PartCode_")));
                        }
                        String opNo = existDraftOP(dsOP, TBNo_, dataB.getInt("It_"));
                        if (!Utils.isEmpty(opNo)) {                 //已存在草稿报工单时不允许拆分
                            throw new DataValidateException(String.format(Lang
                                    .as("单号 %s，序 %s，商品编号 %s，存在草稿报工单 %s，不允许拆分！"),
                                    TBNo_, dataB.getInt("It_"), dataB.getString("PartCode_"), opNo));
                        }
                        // 变更订单身数据
                        entityB.updateAll(item -> {
                            if (item.getIt_() == dataIn.getInt("It_")) {
                                item.setTBNo_(newTBNo);
                                item.setIt_(dataIn.recNo());
                            }
                        });
                    }
                }
                // 重新打开原单身
                entityB = EntityMany.open(this, OrdBodyEntity.class, TBNo_);
                // 重排序号
                entityB.updateAll(item -> {
                    item.setIt_(item.findRecNo());
                });

                // 更新原订单结论
                TAppTranOD_updateStatus1 statusOfTbNo = (TAppTranOD_updateStatus1) Application.getBean(this, TAppTranOD_updateStatus1.class);
                DataSet dataIn2 = new DataSet();
                dataIn2.head().setValue("TBNo_", TBNo_);
                statusOfTbNo.execute(this, dataIn2);

                // 同步更新新订单结论
                TAppTranOD_updateStatus1 statusOfNewTbNo = (TAppTranOD_updateStatus1) Application.getBean(this, TAppTranOD_updateStatus1.class);
                DataSet dataIn4 = new DataSet();
                dataIn4.head().setValue("TBNo_", newTBNo);
                statusOfNewTbNo.execute(this, dataIn4);

                // 拆分成功后，返回新订单的订单编号
                this.dataOut().head().setValue("TBNo_", newTBNo);
                // 新增拆分的日志
                TBChangeLog changeLog = new TBChangeLog();
                changeLog.setTb(TBType.MK.name());
                changeLog.setTbNo(newTBNo);
                changeLog.setIt(0);
                changeLog.setLog(remark);
                changeLog.setField("MakeDate_");
                changeLog.setFieldName(Lang.as("生产交期"));
                changeLog.setOldValue("");
                changeLog.setNewValue(receiveDate.getDate());
                changeLog.save(this);
                // 若转委外，则直接创建委外采购订单
                if (isDB) {
                    dataIn.head().setValue("TBNo_", newTBNo);
                    createDB(this, dataIn, TBNo_);
                }
            }

            tx.commit();
        }
        return true;
    }

    // 转委外：按订单单身生成委外采购单
    private void createDB(IHandle handle, DataSet dataIn, final String ordNo) throws DataException {
        String tbNo = dataIn.head().getString("TBNo_");
        final String SupCode_ = dataIn.head().getString("SupCode_");

        DataValidateException.stopRun(Lang.as("订单单号不能为空！"), Utils.isEmpty(tbNo));
        DataValidateException.stopRun(Lang.as("供应商不能为空！"), Utils.isEmpty(SupCode_));

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(new Datetime().getYearMonth());
        um.addBook(new StockTotalBook());

        // 将作令生成的Mrp自动清除
        deleteMakelistb(handle, um, ordNo);

        // 取得订单单身
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.PartCode_,b.TBNo_,b.It_,b.MakeNum_,pi.PurFrontDay_,pi.CWCode_,h.ManageNo_");
        ds.add("from %s b", "OrdB");
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), tbNo);
        ds.open();
        DataValidateException.stopRun(String.format(Lang.as("订单 %s 单身记录为空！"), tbNo), ds.eof());

        dataIn.first();
        while (dataIn.fetch()) {
            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select b.TBNo_ from %s h", "PurH");
            mq.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "PurB");
            mq.add("where h.CorpNo_='%s' and b.ODNo_='%s' and b.ODIt_='%s' and h.Status_<>-1",
                    handle.getCorpNo(), ordNo, dataIn.getInt("It_"));
            mq.openReadonly();
            if (!mq.eof()) {
                StringBuilder msg = new StringBuilder();
                msg.append(String.format(Lang.as("订单 %s 单序 %s 已生成如下委外采购订单，请先作废以下单据："), ordNo, dataIn.getString("It_")));
                String dbNo = mq.getString("TBNo_");
                msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", dbNo, dbNo));
                throw new WorkingException(msg.toString());
            }
        }

        // 设置仓库代码，用户默认入库仓优先
        String whCode = DefaultCWCode.getString(this);
        LocalDefaultWHIn ldConfig = Application.getBean(LocalDefaultWHIn.class);
        String temp = ldConfig.getValue(handle, handle.getUserCode());
        if (!Utils.isEmpty(temp)) {
            whCode = temp;
        }

        String lastPurFrontDay = "";
        DaStore store = null;
        // 生成采购单
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        ds.first();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            double reqNum = ds.getDouble("MakeNum_");
            String cwCode = ds.getString("CWCode_");
            String purFrontDay = ds.getString("PurFrontDay_");
            String odNo = ds.getString("TBNo_"); // 订单编号
            int odIt = ds.getInt("It_"); // 订单序号

            SupInfoEntity supInfo = EntityQuery
                    .findOne(handle, SupInfoEntity.class, SupCode_)
                    .orElseThrow(() -> new SupNotFindException(SupCode_));

            // 使用启用多币别时，默认使用供应商的现金币别，如果供应商没有设置则使用默认币别
            String currency;
            if (isOrderMenu) {
                currency = supInfo.getCurrency_();
            } else {
                currency = currencyRate.getDefaultCurrency(handle);
            }
            if (Utils.isEmpty(currency)) {
                //取默认本位币别
                currency = currencyRate.DefaultCurrency();
            }

            // 供应商设置了仓别时使用供应商仓别
            if (supInfo.getCWCode_().isPresent())
                whCode = supInfo.getCWCode_().get();

            // 使用启用多币别时，默认使用当前的汇率
            double exRate = EntityQuery//
                    .findOne(handle, CurrencyHeadEntity.class, currency)
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0);

            CreatePur pur = new CreatePur(handle);

            // 采购前置天数不同时另开一张采购单
            if (!lastPurFrontDay.equals(purFrontDay)) {
                if (store != null) {
                    store.save();
                }
                store = SpringBean.get(DaStore.class);
                store.setSession(handle.getSession());
                String newTBNo = BuildTBNo.CreateOfTB(handle, TBType.DB);
                store.open(newTBNo);

                MysqlQuery cdsTranH = store.getQuery(0);
                pur.appendPurH(cdsTranH, newTBNo, SupCode_, tbNo, whCode);
                cdsTranH.edit();
                cdsTranH.setValue("ReceiveDate_",
                        cdsTranH.getFastDate("TBDate_").inc(Datetime.DateType.Day, Integer.parseInt(purFrontDay)).getDate()); // 单据日期加上采购前置天数
                cdsTranH.setValue("Currency_", currency);
                cdsTranH.setValue("ExRate_", exRate); //汇率
                cdsTranH.setValue("DBType_", PurHeadEntity.DBTypeEnum.委外制令);
                cdsTranH.post();
            }
            lastPurFrontDay = purFrontDay;
            double inUP = 0.0; // 取得产品进价
            GetSupProductPrice price = new GetSupProductPrice(handle, SupCode_);
            price.prepare(partCode);

            // 若非默认本位币别，取得产品的最后单价
            if (!currency.equals(currencyRate.DefaultCurrency())) {
                inUP = price.of(partCode).orGetCDPrice(currency, reqNum, true).get();
            } else {
                inUP = price.of(partCode).orGetCDPrice(reqNum, true).orGetBasePrice().orElse(inUP);
            }
            //获取到的价格为0且未开启多币别时，用商品档的进价作为默认进价
            if (inUP == 0 && !isOrderMenu) {
                PartinfoEntity part = new GetPartInfo(handle).lookup(partCode);
                inUP = part != null ? part.getInUP_() : 0;
            }


            String dbNo = store.getQuery(0).getString("TBNo_");
            FastDate receiveDate = store.getQuery(0).getFastDate("ReceiveDate_");
            MysqlQuery cdsTranB = store.getQuery(1);
            // 若商品设置的仓别存在，则委外生成的采购仓库使用该仓别
            Optional<StockCWListEntity> entity = EntityQuery.findOne(handle, StockCWListEntity.class, cwCode);
            if ("".equals(cwCode) || entity.isEmpty()) {
                pur.appendPurB(cdsTranB, um, dbNo, partCode, reqNum, inUP, false, receiveDate, "", whCode, odNo, odIt,
                        false);
            } else {
                pur.appendPurB(cdsTranB, um, dbNo, partCode, reqNum, inUP, false, receiveDate, "", cwCode, odNo, odIt,
                        false);
            }
            if (!dataOut().locate("DBNo_", dbNo)) {
                dataOut().append();
                dataOut().setValue("DBNo_", dbNo);
            }
        }
        store.save();
    }

    private void deleteMakelistb(IHandle handle, UpdateManager um, final String ordNo) throws DataException {
        // 将作令生成的Mrp自动清除
        EntityMany<Makelistb> openB = EntityMany.open(handle, Makelistb.class, ordNo);
        for (Makelistb makelistb : openB) {
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(new FastDate());
            data.setPartCode(makelistb.getPartCode_());
            data.setCwCode(DefaultCWCode.getString(handle)); // 删除通常在默认仓库
            data.setPlanNum(makelistb.getNeedNum_() * -1);
        }
        um.execute();
        openB.deleteAll();
        // 删除采购的替代料记录
        EntityMany.open(handle, PartreplaceLogEntity.class,
                        String.valueOf(PartreplaceLogEntity.ReplaceType.采购.ordinal()), ordNo)
                .deleteAll();
        // 删除二阶内容
        EntityMany.open(handle, MakeListBSecondaryEntity.class, ordNo).deleteAll();
    }
}
