package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.admin.ILogisticsRequest;
import com.sytenix.admin.LogisticsFactoryImpl;
import com.sytenix.ord.entity.Tranbarcode;
import com.sytenix.ord.queue.QueueTranBCToGoodsImpl;
import com.sytenix.stock.forms.lotNo.LotNo_BC;
import java.util.function.Consumer;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.TStringList;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.PartRegionDetailEntity;
import site.diteng.common.stock.entity.PartRegionSummaryEntity;
import site.diteng.trade.api.ApiTranBC;

@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {

    private void updateStorageRegion(MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
        String tbNo = cdsTranH.getString("TBNo_");
        EntityMany<PartRegionDetailEntity> entityDetail = EntityMany.open(this, PartRegionDetailEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("tb_no_", tbNo);
        });
        if (entityDetail.isEmpty())
            return;

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String partCode = cdsTranB.getString("PartCode_");
            EntityMany<PartRegionDetailEntity> detailEntity = EntityMany.open(this, PartRegionDetailEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("tb_no_", tbNo);
                where.eq("part_code_", partCode);
            });
            SqlQuery dataDetail = detailEntity.dataSet();

            EntityMany<PartRegionSummaryEntity> summaryEntity = EntityMany.open(this, PartRegionSummaryEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("cw_code_", cdsTranH.getString("WHCode_"));
                where.eq("part_code_", partCode);
            });
            SqlQuery dataSummary = summaryEntity.dataSet();


            dataDetail.first();
            while (dataDetail.fetch()) {
                String stCode = dataDetail.getString("st_code_");
                double num = dataDetail.getDouble("num_");

                if (dataSummary.locate("st_code_;cw_code_;part_code_", stCode, cdsTranH.getString("WHCode_"), partCode)) {
                    PartRegionSummaryEntity partRegionSummaryEntity = summaryEntity.get(dataSummary.recNo() - 1);
                    partRegionSummaryEntity.setNum_(partRegionSummaryEntity.getNum_() + num);
                    partRegionSummaryEntity.post();
                }

                PartRegionDetailEntity partRegionDetailEntity = detailEntity.get(dataDetail.recNo() - 1);
                partRegionDetailEntity.setNum_(0D);
                partRegionDetailEntity.post();
            }
        }
    }

    private void updateExcludePart(String tbNo) {
        BatchScript script = new BatchScript(this);
        script.add("update %s set Exclude_=false", "t_commission_part");
        script.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        script.exec();
    }

    /**
     * 校正商品追溯码状态（已销售、未销售）
     */
    private void validatePartSecurity(MysqlQuery ds, MysqlQuery ds2, String bcNo, String bcIt) {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s' and BCIt_='%s'", this.getCorpNo(), bcNo, bcIt);
        ds.open();
        while (ds.fetch()) {
            String securityCode = ds.getString("SecurityCode_");
            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, bcNo);
            ds.edit();
            if (notExistOtherScan) {
                ds.setValue("Status_", 1);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        BatchScript script = new BatchScript(this);
        script.add("update %s set Final_=false", "transecurity");
        script.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), bcNo, bcIt);
        script.exec();
    }

    /**
     * 判断追溯码在本销售单之后是否没有被其他单据扫描过，没有则返回true
     *
     * @param securityCode 追溯码
     * @param tbNo         销售单号
     */
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", this.getCorpNo(), securityCode);
        ds2.add("and TBNo_='%s'", tbNo);
        ds2.open();
        if (ds2.eof())
            return true;
        String uid = ds2.getString("UID_");

        ds2.clear();
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", this.getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", securityCode, tbNo);
        ds2.open();
        return ds2.eof();
    }

    /*
     * 是否存在成品入库到ERP上
     */
    private boolean existsOPToAD(String tbNo) {
        boolean result = false;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select *");
        if (tbNo.startsWith(TBType.OP.name())) {
            cdsTmp.add("from %s", "ProDayH");
        } else {
            cdsTmp.add("from %s", "TranC2H");
        }
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and Final_=1", getCorpNo(), tbNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            return true;
        }
        return result;
    }

    /**
     * 通过单号获取该单据的仓库编号
     */
    private String getCWCode(String tbNo) {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select b.CWCode_ as BCWCode,pi.CWCode_ as PartCWCode,sl.CWAccount_ from %s b ", "TranB1B");
        cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        cdsTmp.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ ", "stockcwlist");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s' ", getCorpNo(), tbNo);
        cdsTmp.add("group by b.CWCode_");
        cdsTmp.open();
        StringBuilder cwCode = new StringBuilder();
        while (cdsTmp.fetch()) {
            if (!"".equals(cdsTmp.getString("CWAccount_"))) {
                cwCode.append(cdsTmp.getString("BCWCode")).append(",");
            }
        }
        return cwCode.toString();
    }

    private void deletePrintCW(String tbNo) {
        BatchScript bs = new BatchScript(this);
        bs.add("delete from %s where CorpNo_='%s' and TBNo_='%s' ", "printcwsorting", getCorpNo(), tbNo);
        bs.exec();
    }

    private void deleteinspection(String tbNo) {
        BatchScript bs = new BatchScript(this);
        bs.add("delete from %s where CorpNo_='%s' and TBNo_='%s' ", "inspection", getCorpNo(), tbNo);
        bs.exec();
    }

    private String getCusObjType(String cusCode) throws CusNotFindException {
        return EntityOne.open(this, CusInfoEntity.class, cusCode)
                .isEmptyThrow(() -> new CusNotFindException(cusCode))
                .get()
                .getObjType_();
    }

    /**
     * 检查是否存在生效的销售退货
     */
    private void checkExistFinalAG(String tbNo) throws DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s ", "TranB2B");
        ds.add("where CorpNo_='%s' and BCNo_='%s' and Final_=1", this.getCorpNo(), tbNo);
        ds.open();
        if (!ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("此销售单 %s 已存在生效的销售退货单 %s ，不允许撤销！"), tbNo, ds.getString("TBNo_")));
        }
    }

    /**
     * 改为作废状态
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // 3.1、开启主单数据
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        // 判断是否为抛转中
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许作废！"), billTypeEnum == ToBillTypeEnum.抛转中);
        // 判断是否有作废权限
        PassportRecord ps = new PassportRecord(this, "sell.stock.out.wholesale");
        DataValidateException.stopRun(Lang.as("您没有销售单作废权限，不允许作废！"), !ps.isRecycle());

        // 3.2、判断是否存在状态为作废的单据
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }

        // 3.3、判断单据是否已生效
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        // 修改对应拣货单据为作废
        WorkflowConfig.updateLogisticsH_B(this, tbNo);

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.post();

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        //更新库存总账
        um.addBook(new StockTotalBook());

        //更新账表
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        MysqlQuery ds = null;
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        if (isOrderMenu) {
            ds = new MysqlQuery(this);
            changePartSecurity(tbNo);
        }
        TStringList ordNoList = new TStringList();
        while (cdsTranB.fetch()) {
            MrpNumStockData mrpData = um.add(new MrpNumStockData());
            mrpData.setDate(cdsTranH.getFastDate("TBDate_"));
            mrpData.setPartCode(cdsTranB.getString("PartCode_"));
            mrpData.setCwCode(cdsTranB.getString("CWCode_"));
            mrpData.setSurNum(cdsTranB.getDouble("Num_") * -1);
            if (cdsTranB.getString("OrdNo_") != null && !"".equals(cdsTranB.getString("OrdNo_"))) {
                ordNoList.add(cdsTranB.getString("OrdNo_"));
                UpdateOrd.updatePrepareNum(this, cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
            } else {
                mrpData.setOrdNum(cdsTranB.getDouble("Num_") * -1);
            }

            if (isOrderMenu && !"212025".equals(this.getCorpNo())) {
                deleteTransecurity(ds, tbNo, cdsTranB.getString("It_"), "");
            }
        }
        um.execute();

        // 特定客户删除终检信息
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                || PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
            deleteinspection(tbNo);
        }

        // 同步预出货量
        if (ordNoList.count() > 0)
            UpdateOrd.updatePrepareStatus(this, ordNoList);

        if ("181018".equals(this.getCorpNo())) {
            if (!Utils.isEmpty(cdsTranH.getString("FastMail_")) && cdsTranH.getString("Logistics_").contains(Lang.as("菜鸟"))) {
                try {
                    boolean isCancel = this.cancelWaybill(cdsTranH);
                    if (isCancel) {
                        cdsTranH.edit();
                        cdsTranH.setValue("Remark_", cdsTranH.getString("Remark_") + Lang.as("，快递单号已取消，尽快联系发货人员确认包裹是否已发出。"));
                        cdsTranH.post();
                    }
                } catch (Exception e) {
                    cdsTranH.edit();
                    cdsTranH.setValue("Remark_", cdsTranH.getString("Remark_") + "，" + e.getMessage());
                    cdsTranH.post();
                }
            }
        }

        Application.getBean(this, LotNo_BC.class).delete(this, tbNo);

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的销售单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        // 一些特殊单据作废后间接作废商品调整单
        if (Application.containsBean(QueueTranBCToGoodsImpl.class)) {
            QueueTranBCToGoodsImpl queue = (QueueTranBCToGoodsImpl) Application.getBean(QueueTranBCToGoodsImpl.class);
            if (queue != null) {
                String cusCode = cdsTranH.getString("CusCode_");
                EntityOne<CusInfoEntity> cusinfo = EntityOne.open(this, CusInfoEntity.class, where -> {
                    where.eq("ShortName_", Lang.as("司机商城客户"));
                });
                if (cdsTranH.current().hasValue("ManageNo_")
                        && !cusinfo.isEmpty()
                        && !Utils.isEmpty(cusCode)
                        && cusCode.equals(cusinfo.get().getCode_())) {
                    queue.append(this, cdsTranH.getString("ManageNo_"));
                }
            }
        }

        // 取货区
        deleteStorageRegion(cdsTranH, cdsTranB);

        // 追溯码行为中的销售单号
        EntityMany.open(this, Tranbarcode.class, (Consumer<SqlWhere>) where -> {
            where.eq("BCNo_", tbNo);
        }).updateAll(item -> item.setBCNo_(null));

        if (Utils.isNotEmpty(cdsTranH.getString("OrderNo_"))) {
            SvrBusinessOrder.backBusinessData(this, tbNo, cdsTranH.getString("OrderNo_"));
        }

        return true;
    }

    private void deleteStorageRegion(MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
        String tbNo = cdsTranH.getString("TBNo_");
        EntityMany<PartRegionDetailEntity> entityDetail = EntityMany.open(this, PartRegionDetailEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("tb_no_", tbNo);
        });
        if (entityDetail.isEmpty())
            return;

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String partCode = cdsTranB.getString("PartCode_");
            EntityMany<PartRegionDetailEntity> detailEntity = EntityMany.open(this, PartRegionDetailEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("tb_no_", tbNo);
                where.eq("part_code_", partCode);
            });
            SqlQuery dataDetail = detailEntity.dataSet();

            dataDetail.first();
            while (dataDetail.fetch()) {
                String stCode = dataDetail.getString("st_code_");
                EntityMany<PartRegionSummaryEntity> summaryEntity = EntityMany.open(this, PartRegionSummaryEntity.class, (Consumer<SqlWhere>) where -> {
                    where.eq("st_code_", stCode);
                    where.eq("part_code_", partCode);
                    where.eq("num_", 0);
                });
                if (summaryEntity.isPresent()) {
                    summaryEntity.deleteAll();
                }
                detailEntity.deleteIf(item -> item.getNum_() == 0D);
            }
        }
    }

    // 菜鸟作废快递单
    private boolean cancelWaybill(MysqlQuery cdsTranH) throws DataException {
        String logistics = cdsTranH.getString("Logistics_");
        if (Utils.isEmpty(logistics)) {
            return false;
        }

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select ol.LogisticsCode_ from %s ol", "t_o2o_logistics");
        cdsTmp.add("left join %s lu on lu.CorpNo_='%s' and lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_", "LogisticsUsed", this.getCorpNo());
        cdsTmp.add("where ol.CorpNo_='%s' and ol.Status_=1", this.getCorpNo());
        cdsTmp.add("and lu.Name_='%s'", logistics);
        cdsTmp.open();
        if (cdsTmp.eof()) {
            return false;
        }

        String logisticsCode = cdsTmp.getString("LogisticsCode_");
        if (Utils.isEmpty(logisticsCode)) {
            return false;
        }

        DataRow record = new DataRow();
        record.setValue("LogisticsCode_", logisticsCode);
        record.setValue("FastMail_", cdsTranH.getString("FastMail_"));

        ILogisticsRequest logisticsRequest = Application.getBean(LogisticsFactoryImpl.class).get(this, logisticsCode, "");
        if (!logisticsRequest.cancel(record)) {
            throw new DataValidateException(Lang.as("电子面单取消失败，") + logisticsRequest.getMessage());
        }
        return true;
    }

    private void changePartSecurity(String bcNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s'", this.getCorpNo(), bcNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("BCNo_", "");
            ds.setValue("BCIt_", 0);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
    }

}
