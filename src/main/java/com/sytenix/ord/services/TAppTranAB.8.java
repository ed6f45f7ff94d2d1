package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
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
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import com.sytenix.stock.forms.lotNo.LotNo_AB;
import java.util.function.Consumer;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.pdm.entity.Partbarcode;
import site.diteng.common.pdm.entity.TotalSecurityEntity;
import site.diteng.common.pur.entity.PurReceiptBEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.PartRegionDetailEntity;
import site.diteng.common.stock.entity.PartRegionSummaryEntity;
import site.diteng.trade.api.ApiTranAB;

/**
 * 进货单
 */
@Component
@Scope("prototype")
public class TAppTranAB extends CustomService implements ApiTranAB {

    // 按进货明细扣减库区汇总数量，并将库区明细数量清零
    private void updateStorageRegion(MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
        final var tbNo = cdsTranH.getString("TBNo_");
        final var entityDetail = EntityMany.open(this, PartRegionDetailEntity.class, where
                -> where.eq("tb_no_", tbNo));
        if (entityDetail.isEmpty()) {
            return;
        }
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            var partCode = cdsTranB.getString("PartCode_");
            var detailEntity = EntityMany.open(this, PartRegionDetailEntity.class, where -> {
                where.eq("tb_no_", tbNo);
                where.eq("part_code_", partCode);
            });
            var dataDetail = detailEntity.dataSet();
            var summaryEntity = EntityMany.open(this, PartRegionSummaryEntity.class, where -> {
                where.eq("cw_code_", cdsTranH.getString("WHCode_"));
                where.eq("part_code_", partCode);
            });
            var dataSummary = summaryEntity.dataSet();

            dataDetail.first();
            while (dataDetail.fetch()) {
                var stCode = dataDetail.getString("st_code_");
                var num = dataDetail.getDouble("num_");
                if (dataSummary.locate("st_code_;cw_code_;part_code_",
                        new Object[] { stCode, cdsTranH.getString("WHCode_"), partCode })) {
                    PartRegionSummaryEntity summary = summaryEntity.get(dataSummary.recNo() - 1);
                    summary.setNum_(summary.getNum_() - num);
                    summary.post();
                }
                PartRegionDetailEntity detail = detailEntity.get(dataDetail.recNo() - 1);
                detail.setNum_(0.0);
                detail.post();
            }
        }
    }

    // 取采购单的管理编号
    private String getPurManageNo(String purNo, String purIt) {
        if (Utils.isEmpty(purNo))
            return "";
        MysqlQuery ds = new MysqlQuery(this);
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
            ds.add("select ODManageNo_ as ManageNo_ from %s", "PurB");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), purNo, purIt);
        } else {
            ds.add("select ManageNo_ from %s", "PurH");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), purNo);
        }
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    // 删除供应商出货单对应的序列号资料
    private void deleteBarcode(String supBCNo, int supBCIt, String supCode) throws SupNotFindException {
        String supCorpNo = this.getSupVineCorp(supCode);
        if ("".equals(supCorpNo))
            return;
        if (!CusMenus.isOrderMenu(this, supCorpNo, "FrmPartBarcode"))
            return;

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select pb.Barcode_,pc.CusPart_ from %s b", "TranB1B");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.CusPurNo_ and b.OrdIt_=ob.CusPurIt_",
                "OrdB");
        ds.add("inner join %s pb on ob.CorpNo_=pb.CorpNo_ and pb.TBNo_=ob.TBNo_ and pb.It_=ob.It_",
                "partbarcode");
        ds.add("inner join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and pc.PartCode_=b.PartCode_",
                "part_cus", supCorpNo, this.getCorpNo());
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s'", supCorpNo, supBCNo, supBCIt);
        ds.open();

        BatchScript bs = new BatchScript(this);
        while (ds.fetch()) {
            String serialNumber = ds.getString("Barcode_");
            bs.clean();
            bs.add("delete from %s where CorpNo_='%s' and SerialNumber_='%s'", "partserialnumber",
                    this.getCorpNo(), serialNumber);
            bs.exec();
        }
    }

    // 删除供应商出货单的扫描序列号记录
    private void deleteScanbeserialnumber(MysqlQuery cdsTranH) throws SupNotFindException {
        String supCode = cdsTranH.getString("SupCode_");
        String tbNo = cdsTranH.getString("TBNo_");
        String supCorpNo = this.getSupVineCorp(supCode);
        if ("".equals(supCorpNo))
            return;

        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select SupBCNo_ from %s ", "TranA2B");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranB.add("group by SupBCNo_");
        cdsTranB.open();
        while (cdsTranB.fetch()) {
            String bcNo = cdsTranB.getString("SupBCNo_");
            if (!"".equals(bcNo)) {
                MysqlQuery ds1 = new MysqlQuery(this);
                ds1.add("select * from %s ", "scanbeserialnumber");
                ds1.add("where CorpNo_='%s' and SupCorpNo_='%s' and BCNo_='%s'", this.getCorpNo(), supCorpNo, bcNo);
                ds1.open();
                while (ds1.fetch()) {
                    ds1.delete();
                }
            }
        }
    }

    // 取供应商的互联帐套
    private String getSupVineCorp(String supCode) throws SupNotFindException {
        MysqlQuery cdsSup = new MysqlQuery(this);
        cdsSup.add("select VineCorp_ from %s where CorpNo_='%s' and Code_='%s' and Disable_=0", "supinfo",
                this.getCorpNo(), supCode);
        cdsSup.open();
        if (cdsSup.eof())
            throw new SupNotFindException(supCode);
        return cdsSup.getString("VineCorp_");
    }

    public interface Plugin_TAppTranAB_UpdateStatus3 extends Plugin {
        default void UpdateStatus3_deleteProdayDetail(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
            String tbNo = cdsTranH.getString("TBNo_");
            BatchScript bs = new BatchScript(handle);
            bs.add("delete from %s where CorpNo_='%s' and TBNo_='%s'", "t_proday_detail", handle.getCorpNo(), tbNo);
            bs.exec();
        }
    }

    public interface Plugin_TAppTranAB_searchProdayDetail extends Plugin {
        DataSet prodayDetail_cusSearch(IHandle handle, DataRow headIn) throws DataException;
    }

    // 作废单据
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws DataException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);

        boolean isAsync = dataIn().head().getBoolean("isAsync");
        {
            PassportRecord ps = new PassportRecord(this, "purchase.stock.in");
            DataValidateException.stopRun(Lang.as("您没有进货单作废权限，不允许作废单据！"), !ps.isRecycle() && !isAsync);
        }

        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));

        {
            ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
            DataValidateException.stopRun(Lang.as("任务还在执行中，不允许作废！"), billTypeEnum == ToBillTypeEnum.抛转中);
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.post();

        if (CusMenus.isOrderMenu(this, "FrmPartSecurity"))
            this.changePartSecurity(ATBNo, true);

        // 更新库存表未完成采购量扣除
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        while (cdsTranB.fetch()) {
            // 无采购单号时冲减采购量
            if (cdsTranB.getString("PurNo_") == null || "".equals(cdsTranB.getString("PurNo_"))) {
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setPurNum(cdsTranB.getDouble("Num_") * -1);
            }

            // 删除安规扫描记录
            if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                if (!"212025".equals(this.getCorpNo()))
                    this.deleteTransecurity(ATBNo, cdsTranB.getString("It_"), "");
            }

            // 清空采购收货明细的进货单号
            EntityMany.open(this, PurReceiptBEntity.class, where -> where
                            .eq("src_no_", cdsTranB.getString("PurNo_"))
                            .eq("src_it_", cdsTranB.getString("PurIt_"))
                            .eq("do_no_", ATBNo))
                    .updateAll(item -> item.setDo_no_(null));
        }
        // 删除 tranbarcode 表资料
        this.deleteTranBarcode(ATBNo);

        //删除batchdetail表资料
        {
            LotNo_AB stra = Application.getBean(this, LotNo_AB.class);
            stra.delete(this, ATBNo);
        }

        um.execute();      //更新库存

        // 插件：删除产量明细
        PluginFactory.getPlugins(this, Plugin_TAppTranAB_UpdateStatus3.class)
                .forEach(item -> item.UpdateStatus3_deleteProdayDetail(this, cdsTranH, cdsTranB));

        // 更新库区资料
        this.deleteStorageRegion(cdsTranH, cdsTranB);

        // 回退业务单据数据
        if (Utils.isNotEmpty(cdsTranH.getString("OrderNo_"))) {
            SvrBusinessOrder.backBusinessData(this, ATBNo, cdsTranH.getString("OrderNo_"));
        }

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的进货单 %s"), getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 删除数量为零的库区资料
    private void deleteStorageRegion(MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
        final var tbNo = cdsTranH.getString("TBNo_");
        final var entityDetail = EntityMany.open(this, PartRegionDetailEntity.class, where
                -> where.eq("tb_no_", tbNo));
        if (entityDetail.isEmpty()) {
            return;
        }
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            var partCode = cdsTranB.getString("PartCode_");
            var detailEntity = EntityMany.open(this, PartRegionDetailEntity.class, where -> {
                where.eq("tb_no_", tbNo);
                where.eq("part_code_", partCode);
            });
            var dataDetail = detailEntity.dataSet();

            dataDetail.first();
            while (dataDetail.fetch()) {
                var stCode = dataDetail.getString("st_code_");
                var summaryEntity = EntityMany.open(this, PartRegionSummaryEntity.class, where -> {
                    where.eq("st_code_", stCode);
                    where.eq("part_code_", partCode);
                    where.eq("num_", 0);
                });
                // 删除 PartRegionSummaryEntity 库区资料
                if (summaryEntity.isPresent()) {
                    summaryEntity.deleteAll();
                }
                // 删除 PartRegionDetailEntity 库区资料
                detailEntity.deleteIf(item -> item.getNum_() == 0);
            }
        }
    }

    // 还原安规标签资料
    private void changePartSecurity(String abNo, boolean differentiate) {
        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select * from %s", "partsecurity");
        dsPart.add("where CorpNo_='%s' and ABNo_='%s'", this.getCorpNo(), abNo);
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);
        while (dsPart.fetch()) {
            dsPart.edit();
            String securityCode = dsPart.getString("SecurityCode_");
            // 标签方式删除
            if (differentiate) {
                dsPart.setValue("PartCode_", "");
                dsPart.setValue("CWCode_", "");
                dsPart.setValue("ABNo_", "");
                dsPart.setValue("ABIt_", 0);
                var entityOne = EntityOne.open(this, Partbarcode.class, securityCode);
                if (entityOne.isPresent()) {
                    entityOne.delete();
                }
            } else {
                // 安规序号方式删除
                boolean notExistOtherScan = this.isExistOtherScan(ds, securityCode, abNo);
                if (notExistOtherScan) {
                    dsPart.setValue("Status_", 0);
                    TotalSecurityEntity.updateTotalSecurity(this, dsPart.getString("LotNo_"), -1);
                }
            }
            dsPart.setValue("UpdateUser_", this.getUserCode());
            dsPart.setValue("UpdateDate_", new Datetime());
            dsPart.post();
        }
    }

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

    private void deleteTranBarcode(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "tranbarcode");
        ds.add("where CorpNo_='%s' and ABNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        if (ds.eof()) {
            return;
        }
        while (ds.fetch()) {
            ds.delete();
        }
    }

    /**
     * 更新订单的 ToAB_ 状态
     *
     * @param handle 服务接口
     * @param odNo   订单号
     * @param toAB   ToAB_ 状态值
     */
    public static void updateODToAB(IHandle handle, String odNo, int toAB) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), odNo);
        ds.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("ToAB_", toAB);
            ds.post();
        }
    }

    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException(Lang.as("单号不允许为空"));

        // 撤销流程
        WorkflowConfig.updateFlowH_B(this, tbNo);

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranA2H");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsH.open();
        if (dsH.eof())
            throw new TBNoNotFindException(tbNo);
        if (dsH.getInt("Status_") == 1)
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));

        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        return true;
    }
}
