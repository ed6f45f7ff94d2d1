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
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UrlRecord;

import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.options.corp.EnableBusinessTemplate;
import site.diteng.common.admin.services.options.corp.OEDefaultBusiness;
import site.diteng.common.admin.utils.UserTool;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.make.utils.ManufactureTools;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.ord.entity.TranNaHEntity;
import site.diteng.common.ord.entity.TranNaTotalEntity;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.pur.entity.PurLogType;
import site.diteng.common.pur.services.PurLog;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiCusInfo;
import site.diteng.trade.api.ApiTranDA;

@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {
    @Autowired
    private PurLog purLog;

    public interface Plugin_TAppTranDA_UpdateStatus3 extends Plugin {
        void UpdateStatus3_deleteProdayDetail(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB);
    }


    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException, DataValidateException, ServiceExecuteException, DataQueryException, WorkingException {
        String isDA = ATBNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外");
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        // 增加权限验证
        PassportRecord ps = new PassportRecord(this, "purchase.order");
        // 检查用户是否有采购单撤销权限
        DataValidateException.stopRun(String.format(Lang.as("您没有%s订单撤销权限，不允许撤销！"), isDA), !(ps.isCancel() || isAsync));
        // 开启主单
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataQueryException(Lang.as("不可以重复撤消单据！"));
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataQueryException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }
        if (cdsTranH.getBoolean("IsReturn_")) {
            throw new DataQueryException(String.format(Lang.as("此%s单已被供应商确认，不允许撤消！"), isDA));
        }

        // 检查是否启用待审核状态
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", cdsTranH.getString("TB_")))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) { // 若启用待审核状态，则更新工作流
            WorkflowConfig.updateFlowStatus(this, ATBNo);
        }

        // 寻找进货单
        checkFinalAB(ATBNo);

        if (ATBNo.startsWith(TBType.DB.name())) {
            // 若委外单为关联制令单采购自动指派,则检查制令单是否已转采购
            checkMakelistb(cdsTranH.getString("ManageNo_"));
        }

        // 已存在生效的进货单时，不允许撤消
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("PurNo_", ATBNo);
        f.byParam("Num_<>0 and Final_=1");

        f.setMaximum(1);
        f.add("select TBNo_ ");
        f.add("from %s ", "TranA2B");
        f.open();
        if (!f.dataSet().eof()) {
            throw new DataQueryException(String.format(Lang.as("该%s单%s:已存在进货单[%s],不允许撤消！"), isDA, ATBNo, f.dataSet().getString("TBNo_")));
        }

        // 单身取消生效
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            if (cdsTranB.getString("ODNo_").startsWith(TBType.IW.name()) && !isAsync) {
                throw new DataQueryException(Lang.as("此单由云仓生成，不允许撤销！"));
            }
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 如果有业务单据模板,则更新业务单据的生效状态
        if (EnableBusinessTemplate.isOn(this) && cdsTranH.current().hasValue("TemplateNo_")
                && Utils.isNotEmpty(cdsTranH.getString("OrderNo_"))) {
            var businessRow = new DataRow()
                    .setValue("orderNo", cdsTranH.getString("OrderNo_"))
                    .setValue("final", false);
            SpringBean.get(SvrBusinessOrder.class).updateFinal(this, businessRow);
        }

        // 同步单据状态到ERP
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranDA", ds);

        // 记录操作日志
        String tempStr = String.format(Lang.as("%s 撤消了已生效的%s订单 %s"),
                getUserCode(), isDA, ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    private void checkMakelistb(String ordNo) throws DataValidateException, WorkingException {
        var makelistb = EntityMany.open(this, Makelistb.class, ordNo);
        List<String> partCodes = new ArrayList<>();
        for (var item : makelistb) {
            partCodes.add(item.getPartCode_());
            DataValidateException.stopRun(Lang.as("该委外订单已转采购，无法撤销！"), item.getPurStatus_() == Makelistb.PurStatusEnum.已转采购);
        }
        if (!Utils.isEmpty(partCodes)) {
            ManufactureTools.checkManageNo(this, ordNo, partCodes);
        }
        makelistb.deleteAll();
    }


    private void checkFinalAB(String purNo) throws DataQueryException {
        BuildQuery f = new BuildQuery(this);
        f.setMaximum(1);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.PurNo_", purNo);
        f.byParam("b.Final_=0 and h.TB_='AB' and h.Status_=0 and h.Final_=0");
        f.add("select b.TBNo_ from %s b", "TranA2B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("如要撤销%s订单,请先将已生成的草稿进货单 %s 作废！"),
                    purNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外"), ds.getString("TBNo_")));
        }

    }

    // 向供应商推送新采购订单消息
    private void sendPushMsg(IHandle handle, MysqlQuery cdsTranH) throws DataQueryException {
        // 1、首先找到对应的供应商企业号
        String supCode = cdsTranH.getString("SupCode_");

        //1.SupCode_对应的店铺的用户，并推送信息
        String supCorpNo = getSupCorpNo(handle, supCode);
        if ("".equals(supCorpNo)) {
            return;
        }
        String salesCode = getCusSalesCode(handle, supCorpNo);

        // 2.3.发送新的供应商采购信息
        MessageQueue queue = new MessageQueue(salesCode);
        queue.setCorpNo(supCorpNo);
        queue.append(Lang.as("单据日期：%s "), cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        queue.append(Lang.as("采购单号：%s "), cdsTranH.getString("TBNo_"));
        queue.append("<br />");
        queue.append(Lang.as("管理编号：%s "), "".equals(cdsTranH.getString("ManageNo_")) ? Lang.as("(空)") : cdsTranH.getString("ManageNo_"));
        queue.append("<br />");
        queue.append(Lang.as("采购说明：%s"), "".equals(cdsTranH.getString("Remark_")) ? Lang.as("(空)") : cdsTranH.getString("Remark_"));
        queue.append("<br />");

        // 采购单明细链接
        UrlRecord url = new UrlRecord();
        url.setName(Lang.as("点击查看"));
        url.setSite("FrmSearchCusDA.modify");
        url.putParam("tbNo", cdsTranH.getString("TBNo_"));
        url.putParam("cusCorpNo", this.getCorpNo());
        queue.append(String.format("%s<a href=\"%s\">%s</a>", Lang.as("采购明细："), url.getUrl(), url.getName()));
        queue.setSubject(Lang.as("新的采购订单，下游帐套%s，单号%s"), this.getCorpNo(), cdsTranH.getString("TBNo_"));
        // 推送消息
        queue.send(handle);
    }

    // 返回上游EC端对相应的采购人员
    private String getCusSalesCode(IHandle handle, String supCorpNo) {
        DataSet cdsTmp1 = ErpServer.target(ApiCusInfo.class, supCorpNo)
                .getCusSalesCode(handle, DataRow.of("CusCorpNo_", handle.getCorpNo()));

        if (cdsTmp1.isFail())
            throw new RuntimeException(cdsTmp1.message());

        if (!cdsTmp1.eof() && !"".equals(cdsTmp1.getString("SalesCode_")))
            return cdsTmp1.getString("SalesCode_");

        OEDefaultBusiness bean = Application.getBean(OEDefaultBusiness.class);
        String value = bean.getOtherValue(handle, supCorpNo);
        if (!Utils.isEmpty(value))
            return value;

        // 如果所有方法都无法获得采购人员，则直接返回帐号的第一个用户
        return UserTool.getFirstUserCode(handle, supCorpNo);
    }

    //根据供应商代码supCode，查询其对应的集团账套Code
    private static String getSupCorpNo(IHandle handle, String supCode) throws DataQueryException {
        MysqlQuery cdsSup = new MysqlQuery(handle);
        cdsSup.add("select VineCorp_ from %s where CorpNo_='%s' and Code_='%s' and Disable_=0", "supinfo",
                escapeSqlValue(handle.getCorpNo()), escapeSqlValue(supCode));
        cdsSup.open();
        if (cdsSup.eof()) //找不到供应商代码
            throw new DataQueryException(Lang.as("找不到供应商代码：") + supCode);
        return cdsSup.getString("VineCorp_");
    }

    // 更新物料信息的采购供应商
    private void UpdatePartInfoSupCode(String ATBNo, String ASupCode) {
        BatchScript bs = new BatchScript(this);
        bs.add("update %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ set pi.LastSupCode_='%s' where h.CorpNo_='%s' and h.TBNo_='%s' and h.Final_=1",
                "PurH", "PurB", "PartInfo", escapeSqlValue(ASupCode), escapeSqlValue(this.getCorpNo()),
                escapeSqlValue(ATBNo));
        bs.exec();
    }

    private static String escapeSqlValue(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataException {
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        String isDA = tbNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外");
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        // 作废单据时,需验证是否具有权限
        PassportRecord ps = new PassportRecord(this, "purchase.order");
        DataValidateException.stopRun(String.format(Lang.as("您没有%s订单作废权限，不允许作废单据！"), isDA),
                !(ps.isRecycle() || isAsync));

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataQueryException(Lang.as("不可以重复作废单据！"));
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataQueryException(Lang.as("您不可以直接作废已生效的单据！"));
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.post();

        // 更新物料最在在库
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            if (tbNo.startsWith(TBType.DA.name())
                    || (tbNo.startsWith(TBType.DB.name()) && cdsTranH.getBoolean("MakeToDA_"))) {
                MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setPurNum(cdsTranB.getDouble("Num_") * -1);
            }
            TradeServices.SvrTranFA.clearObj.callLocal(this,
                            DataRow.of("TBNo_", tbNo, "It_", cdsTranB.getInt("It_")))
                    .isOkElseThrow();
        }

        um.execute();

        PluginFactory.getPlugins(this, Plugin_TAppTranDA_UpdateStatus3.class).forEach(item -> {
            item.UpdateStatus3_deleteProdayDetail(this, cdsTranH, cdsTranB);
        });


        // 解除委外审核单据TranNA与本单的关联
        var entityNA1 = EntityMany.open(this, TranNaTotalEntity.class, where -> {
            where.eq("fa_no_", tbNo);
        });
        if (entityNA1.isPresent()) {
            entityNA1.updateAll(item -> item.setFa_no_(""));

            String naNo = entityNA1.get(0).getTb_no_();
            var entityNA2 = EntityMany.open(this, TranNaTotalEntity.class, naNo);
            var listNA = entityNA2.stream()
                    .filter(f -> Utils.isNotEmpty(f.getFa_no_()))
                    .toList();
            if (listNA.size() == 0) {
                EntityOne.open(this, TranNaHEntity.class, naNo)
                        .update(item -> item.setFinish_(TranNaHEntity.NaFinish.未结案));
            }
        }

        //判断业务单据业务数量更新
        if (Utils.isNotEmpty(cdsTranH.getString("OrderNo_"))) {
            SvrBusinessOrder.backBusinessData(this, tbNo, cdsTranH.getString("OrderNo_"));
        }

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的%s订单 %s"),
                getUserCode(), isDA, tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "PurH", escapeSqlValue(getCorpNo()),
                escapeSqlValue(ATBNo));
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(ATBNo);
        }
        cdsTranB.clear();
        cdsTranB.add("select b.*,pi.PartSource_ from %s b", "PurB");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", escapeSqlValue(cdsTranH.getString("CorpNo_")),
                escapeSqlValue(ATBNo));
        cdsTranB.open();
    }

    // 设置请购单身的审核状态，审核时同时刷新单头日期与交期，并记录采购日志
    private void UpdatePurB(String tbNo, String partCode, int it, int newStatus) {
        var body = EntityOne.open(this, PurBodyEntity.class, tbNo, String.valueOf(it));
        var head = EntityOne.open(this, PurHeadEntity.class, tbNo);
        if (head.isPresent() && newStatus == 1) {
            head.update(item -> {
                FastDate date = new FastDate();
                item.setTBDate_(date);
                item.setSalesCode_(getUserCode());
                if (item.getReceiveDate_().before(date)) {
                    item.setReceiveDate_(date.inc(Datetime.DateType.Day, 3));
                }
            });
        }
        if (body.isPresent()) {
            body.update(item -> {
                item.setApproval_(newStatus == 1);
                if (newStatus == 1) {
                    item.setApprovalUser_(getUserCode());
                    item.setApprovalTime_(new Datetime());
                } else {
                    item.setApprovalUser_(null);
                    item.setApprovalTime_(null);
                }
            });
            PurBodyEntity purBodyEntity = body.get();
            String text = newStatus == 1 ? Lang.as("已审核") : Lang.as("未审核");
            purLog.savePurLog(this, PurLogType.请购审核, tbNo, partCode, purBodyEntity.getNum_(),
                    purBodyEntity.getNum_(),
                    String.format(Lang.as("%s 将该商品设置为 %s"), getSession().getUserName(), text));
        }
    }
}
