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
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.services.options.corp.EnableBusinessTemplate;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.custom.plugin.Plugin_TAppTranDA_UpdateStatus1;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.MsgSubManageImpl;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiTranDA;

// 采购主档公共服务
@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {
    @Autowired
    public CurrencyRate currencyRate;

    // 生效采购单，将状态改为已生效
    private boolean UpdateStatus1(CustomService owner, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        String isDA = tbNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外");
        boolean isAsync = this.dataIn().head().getBoolean("isAsync");
        boolean isSplitDA = this.dataIn().head().getBoolean("SplitDA");

        PassportRecord ps = new PassportRecord(owner, "purchase.order");
        DataValidateException.stopRun(String.format(Lang.as("您没有%s订单生效权限，不允许生效单据！"), isDA),
                !ps.isFinish() && !isAsync);
        boolean isOrderMenu = CusMenus.isOrderMenu(owner, "FrmCurrencyRate");
        // 打开表头和表身
        TAppTranDA app = Application.getBean(owner, TAppTranDA.class);
        app.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        GetSupProductPrice price = new GetSupProductPrice(this, cdsTranH.getString("SupCode_"));
        cdsTranB.forEach(row -> price.prepare(row.getString("PartCode_")));
        // 是否开启了工作流
        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", tb.name()))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        WorkflowImpl obj = null;
        // 审核锁
        if (workFlowEnabled && !isAsync) {
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                if (!cdsTranB.getBoolean("Approval_")) {
                    throw new DataQueryException(String.format(Lang.as("%s清单中包含了未审核的商品, 不允许生效！"), isDA));
                }
                validateOriUP(cdsTranB, price, cdsTranH.getString("Currency_"), isOrderMenu, multiQuote);
            }
            String flowClass = TbUtils.getFlowClass(this, tb);
            obj = (WorkflowImpl) Application.getBean(this, flowClass);
            if (!obj.check(cdsTranH.current())) {
                cdsTranH.edit();
                // 设置单据状态为待审，不立即生效
                cdsTranH.setValue("Status_", 2);
                cdsTranH.setValue("UpdateUser_", getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                this.dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
        }
        // 帐套 164003、214015 须填写管理编号才允许生效
        if (!"164003".equals(getCorpNo()) && !"214015".equals(getCorpNo())
                || !Utils.isEmpty(cdsTranH.getString("ManageNo_"))) {
            if (cdsTranH.getInt("Status_") == 1)
                throw new DataQueryException(Lang.as("不可以重复确认单据！"));
            if (cdsTranH.getInt("Status_") == -1)
                throw new DataQueryException(Lang.as("不可以确认已作废单据！"));
            if (cdsTranB.eof())
                throw new DataQueryException(Lang.as("单身记录为空，不允许确认单据！"));

            List<Plugin_TAppTranDA_UpdateStatus1> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppTranDA_UpdateStatus1.class);
            for (Plugin_TAppTranDA_UpdateStatus1 plugins : pluginsList) {
                plugins.UpdateStatus1_validate(this, tbNo);
            }

            // 判断是否含有禁止采购的商品
            validateForbidPur(owner, cdsTranB);

            // 计算金额并更新
            double fOriAmount = 0;
            double fBoxOriAmount = 0;
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.DA);
            List<String> items = new ArrayList<>();
            double sum = 0;
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                String partCodeFree = cdsTranB.getString("PartCode_") + "`" + (cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0") + "`" + cdsTranB.getString("ODManageNo_");
                if (items.contains(partCodeFree)) {
                    throw new DataQueryException(String.format(Lang.as("单据中包含了重复商品 %s[%s]，不允许生效，请确认！"), cdsTranB.getString("PartCode_"), cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
                } else {
                    items.add(partCodeFree);
                }

                cdsTranB.edit();
                // 校验并补全单价
                validateOriUP(cdsTranB, price, cdsTranH.getString("Currency_"), isOrderMenu, multiQuote);
                DataValidateException.stopRun(String.format(Lang.as("%s清单中包含了未审核的商品, 不允许生效！"), isDA),
                        !cdsTranB.getBoolean("Approval_"));

                sum += cdsTranB.getDouble("Num_");
                cdsTranB.setValue("Final_", true);
                if (!isOrderMenu) {
                    if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"), -2));
                    }
                    cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"), -2));
                } else {
                    if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        cdsTranB.setValue("OriAmount_", this.currencyRate.formatAmount(owner, cdsTranH.getString("Currency_"), cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_")));
                    }
                    cdsTranB.setValue("BoxOriAmount_", this.currencyRate.formatAmount(owner, cdsTranH.getString("Currency_"), cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_")));
                }
                if (!multiQuote) {
                    cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("OriAmount_"));
                    if (cdsTranB.getDouble("Num1_") != 0) {
                        cdsTranB.setValue("BoxOriUP_",
                                Utils.roundTo(cdsTranB.getDouble("BoxOriAmount_") / cdsTranB.getDouble("Num1_"), -oriUPPoint));
                    }
                }
                if (cdsTranB.getDouble("SpareNum_") != 0) {
                    cdsTranB.setValue("OriAmount_", 0);
                    cdsTranB.setValue("BoxOriAmount_", 0);
                }

                // 累计金额
                fOriAmount += cdsTranB.getDouble("OriAmount_");
                fBoxOriAmount += cdsTranB.getDouble("BoxOriAmount_");

                // 委外数量大于生产数量，则不允许生效
                if (tb.equals(TBType.DB) && !cdsTranH.getBoolean("MakeToDA_") && !Utils.isEmpty(cdsTranB.getString("ODNo_"))) {
                    EntityOne<SupInfoEntity> entity = EntityOne.open(this, SupInfoEntity.class, cdsTranH.getString("SupCode_"))
                            .isEmptyThrow(() -> new DataQueryException(Lang.as("供应商不存在！")));
                    if (!entity.get().getDepute_())
                        throw new DataQueryException(Lang.as("不是委外供应商,不允许生效！"));
                    String ordNo = cdsTranB.getString("ODNo_");
                    String ordIt = cdsTranB.getString("ODIt_");
                    String partCode = cdsTranB.getString("PartCode_");
                    DataRow dataRow = new DataRow();
                    searchDBNumAndMakeNum(ordNo, ordIt, partCode, dataRow);

                    if (cdsTranB.getDouble("Num_") + dataRow.getDouble("Num_") > dataRow.getDouble("MakeNum_"))
                        throw new DataQueryException(
                                String.format(Lang.as("商品 %s[%s] 的委外数量大于生产数量，不允许生效！"),
                                        partCode, cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
                }
                cdsTranB.post();
            }

            // 开启工作流时由插件发送消息
            if (workFlowEnabled) {
                for (Plugin_TAppTranDA_UpdateStatus1 plugin : pluginsList) {
                    plugin.UpdateStatus1_sendMessage(this, cdsTranH);
                }
            }

            // 给主档写入新值
            cdsTranH.edit();
            cdsTranH.setValue("Status_", 1);
            cdsTranH.setValue("SumNum_", sum);
            cdsTranH.setValue("Final_", true);
            cdsTranH.setValue("SyncStatus_", 0);
            if (UpdateTBDateToEffectiveDate.isOn(owner)) {
                cdsTranH.setValue("TBDate_", new FastDate());
            }
            cdsTranH.setValue("UpdateUser_", this.dataIn().head().hasValue("UpdateUser_") ?
                    this.dataIn().head().getString("UpdateUser_") : app.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("ERPControl_", 0);

            if (!isOrderMenu) {
                cdsTranH.setValue("Amount_", fOriAmount);
                cdsTranH.setValue("TOriAmount_", fOriAmount);
                cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
            } else {
                cdsTranH.setValue("Amount_", this.currencyRate.formatAmount(owner, cdsTranH.getString("Currency_"), fOriAmount));
                cdsTranH.setValue("TOriAmount_", this.currencyRate.formatAmount(owner, this.currencyRate.getDefaultCurrency(owner), fOriAmount * cdsTranH.getDouble("ExRate_")));
                cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
            }
            cdsTranH.post();

            // 更新供应商的默认货品带出供应商
            String ASupCode = cdsTranH.getString("SupCode_");
            app.UpdatePartInfoSupCode(tbNo, ASupCode);
            if (tb.equals(TBType.DA)) {
                sendPushMsg(owner, cdsTranH);
            }

            // 订单更新状态
            if (EnableBusinessTemplate.isOn(this) && cdsTranH.current().hasValue("TemplateNo_")) {
                if (Utils.isEmpty(cdsTranH.getString("OrderNo_"))) {
                    DataRow businessRow = new DataRow()
                            .setValue("tbNo", tbNo)
                            .setValue("templateNo", cdsTranH.getString("TemplateNo_"))
                            .setValue("tb", tb.name());
                    SpringBean.get(SvrBusinessOrder.class).createBusinessNo(this, businessRow);
                } else {
                    DataRow businessRow = new DataRow()
                            .setValue("orderNo", cdsTranH.getString("OrderNo_"))
                            .setValue("final", true);
                    SpringBean.get(SvrBusinessOrder.class).updateFinal(this, businessRow);
                }
            }


            // 采购单生效后自动同步到ERP
            SyncERP sync = new SyncERP(owner);
            DataSet ds = new DataSet();
            ds.head().copyValues(cdsTranH.current());
            ds.appendDataSet(cdsTranB);
            sync.upload(ds, "TranDA", ds);

            // 确认单据写入历史记录
            if (!isSplitDA) { // 拆单采购时不写入
                String tempStr = String.format(Lang.as("%s 确认了草稿状态的%s订单 %s"), owner.getUserCode(), isDA, tbNo);
                HistoryLevel.Year1.append(owner, tempStr);
            }

            ((MsgSubManageImpl) Application.getBean(owner, MsgSubManageImpl.class)).setTbNo(tbNo).send("finalDA");
            WorkflowConfig.notifyUsers(obj, tbNo, getUserCode());
            return true;
        } else {
            throw new DataValidateException(Lang.as("管理编号不允许为空！"));
        }
    }

    private void validateOriUP(MysqlQuery cdsTranB, GetSupProductPrice price, String currency,
                               boolean isOrderMenu, boolean multiQuote) throws DataException {
        // 来源类型为客供件时，单价可以为零
        boolean isPartSource3 = cdsTranB.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class) == PartinfoEntity.PartSourceEnum.客供件; //来源类型为客供件
        double oriUP = cdsTranB.getDouble("OriUP_");
        if (oriUP == 0) {
            // 没有单价时抓取供应商阶梯单价
            if (isOrderMenu) {
                oriUP = price.of(cdsTranB.getString("PartCode_")).orGetCDPrice(currency, cdsTranB.getDouble("Num_")).get();
            } else {
                oriUP = price.of(cdsTranB.getString("PartCode_")).orGetCDPrice(cdsTranB.getDouble("Num_")).orGetBasePrice().get();

            }
        }
        //多单位报价重新计价
        if (multiQuote) {
            double boxOriUP = cdsTranB.getDouble("BoxOriUP_");
            if (boxOriUP == 0 && cdsTranB.getDouble("Rate1_") == 1) {
                boxOriUP = oriUP;
            }
            if (boxOriUP == 0) {  // 还是没有单价时抓取供应商阶梯单价
                if (isOrderMenu) {
                    boxOriUP = price.of(cdsTranB.getString("PartCode_"))
                            .orGetCDPrice(currency, cdsTranB.getDouble("Num_"), cdsTranB.getString("Unit1_"))
                            .orElse(oriUP * cdsTranB.getDouble("Rate1_"));
                } else {
                    boxOriUP = price.of(cdsTranB.getString("PartCode_"))
                            .orGetCDPrice(cdsTranB.getDouble("Num_"), cdsTranB.getString("Unit1_"))
                            .orElse(oriUP * cdsTranB.getDouble("Rate1_"));
                }
            }
            DataValidateException.stopRun(Lang.as("订单清单中包含了单价为零的商品，不允许生效！"),
                    boxOriUP == 0 && cdsTranB.getDouble("SpareNum_") == 0 && !isPartSource3);
            cdsTranB.setValue("BoxOriUP_", boxOriUP);
        }
        DataValidateException.stopRun(Lang.as("订单清单中包含了单价为零的商品，不允许生效！"),
                oriUP == 0 && cdsTranB.getDouble("SpareNum_") == 0 && !isPartSource3);
        cdsTranB.setValue("OriUP_", oriUP);
    }

    private void validateForbidPur(IHandle handle, MysqlQuery cdsTranB) throws DataValidateException {
        cdsTranB.first();
        if (!cdsTranB.eof()) {
            List<String> partCode = new ArrayList<>();
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                partCode.add(cdsTranB.getString("PartCode_"));
            }
            BuildQuery bq = new BuildQuery(handle);
            bq.byField("CorpNo_", getCorpNo());
            bq.byRange("Code_", partCode.toArray(new String[0]));
            bq.add("select * from %s", "PartInfo");
            MysqlQuery cdsTmp = bq.open();
            StringBuilder msg = new StringBuilder();
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                if (cdsTmp.locate("Code_", cdsTranB.getString("PartCode_"))) {
                    if (cdsTmp.getBoolean("ForbidPur_")) {
                        msg.append(String.format(Lang.as("商品[%s,%s]已禁止采购，不允许生效！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")) + "<br/>");
                    }
                }
            }
            DataValidateException.stopRun(msg.toString(), !"".equals(msg.toString()));
        }
    }

}
