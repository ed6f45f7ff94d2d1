package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.core.UrlRecord;
import com.sytenix.ord.entity.PurBatchBEntity;
import com.sytenix.ord.entity.PurBatchHEntity;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.LogisticsOptionsEntity;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableAutoFinishDA;
import site.diteng.common.admin.services.options.corp.EnableBusinessTemplate;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.OEDefaultBusiness;
import site.diteng.common.admin.services.options.corp.OrdToPurFinal;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.services.options.user.AllowChangeNumOriUPFree;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.admin.services.options.user.ShowAllBusiness;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.admin.utils.UserTool;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.BusinessOrderRecordEntity;
import site.diteng.common.crm.entity.BusinessTemplateHeadEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.custom.plugin.Plugin_TAppTranDA_UpdateStatus1;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.make.entity.OrderChangeB;
import site.diteng.common.make.entity.ProdayDetailEntity;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.make.utils.ManufactureTools;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.my.other.MsgSubManageImpl;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.ord.entity.TranNaHEntity;
import site.diteng.common.ord.entity.TranNaTotalEntity;
import site.diteng.common.ord.other.CustomCredential;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.pdm.entity.BomL1Entity;
import site.diteng.common.pdm.entity.Bomb;
import site.diteng.common.pdm.entity.PartAssemblyHEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.pur.entity.PurLogType;
import site.diteng.common.pur.services.CreatePur;
import site.diteng.common.pur.services.DaStore;
import site.diteng.common.pur.services.PurLog;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.scm.utils.SupProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.queue.QueueCheckPartMRPNum;
import site.diteng.common.stock.queue.data.CheckPartMRPData;
import site.diteng.common.stock.utils.MRPAutoLocker;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.csp.api.ApiOurInfo;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiCusDAToOD;
import site.diteng.trade.api.ApiCusInfo;
import site.diteng.trade.api.ApiPartInfo;
import site.diteng.trade.api.ApiTranBC;
import site.diteng.trade.api.ApiTranDA;
import site.diteng.trade.api.ApiTranUD;



@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {
    private static final Logger log = LoggerFactory.getLogger(TAppTranDA.class);
    @Autowired
    private UserList userList;
    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private PurLog purLog;

    @Description("添加采购订单单身记录")
    public boolean append() throws DataException {
        // 判断权限（异步调用时跳过权限验证）
        if (!(SecurityPolice.check(this, "purchase.order", "insert")) && !DitengCommon.isAsync(this, dataIn().head()))
            return fail(String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "append"));

        try (Transaction tx = new Transaction(this); Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), getCorpNo() + "DA");) {
            if (!lock.requestLock("采购订单添加单身", 3_000))
                throw new WorkingException(lock.message());
            // 验证是否已生效
            DataRow headIn = dataIn().head();
            if (headIn.getBoolean("Final_"))
                throw new DataQueryException(Lang.as("调用错误，不能保存已生效的数据！"));
            if (headIn.getInt("PayType_") != 1)
                throw new DataQueryException(Lang.as("收款方式错误，系统只支持月结收款方式！"));

            TWHControl whs = TWHControl.getWHControl(this);

            // 采购单号由上层生成，如果未生成则由此处生成
            String tbNo = headIn.getString("TBNo_");
            TBType tb = TBType.ofElse(headIn.getString("TB_"), TBType.DA);
            if ("".equals(tbNo)) {
                tbNo = BuildTBNo.CreateOfTB(this, tb);
            }

            // 打开主档
            BuildQuery f1 = new BuildQuery(this);
            f1.setMaximum(0);
            f1.add("select * ");
            f1.add("from %s ", "PurH");
            f1.open();
            // 打开单身
            BuildQuery f2 = new BuildQuery(this);
            f2.setMaximum(0);
            f2.add("select * ");
            f2.add("from %s ", "PurB");
            f2.open();

            // 保存主档信息
            MysqlQuery dsH = f1.dataSet();
            dsH.append();
            dsH.setValue("ID_", Utils.newGuid());
            dsH.setValue("CorpNo_", getCorpNo());
            dsH.setValue("TB_", tb.name());
            dsH.setValue("TBNo_", tbNo);
            dsH.setValue("TBDate_", headIn.exists("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            dsH.setValue("PayType_", headIn.getInt("PayType_"));
            dsH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            dsH.setValue("Tax_", headIn.getDouble("Tax_"));
            dsH.setValue("SupCode_", headIn.getString("SupCode_"));
            if (headIn.exists("RecCode_")) {
                // RecCode_有可能为空值，空值情况下，直接替换为SupCode_数据
                f1.dataSet().copyRecord(headIn, "RecCode_");
                if ("".equals(Utils.trim(dsH.getString("RecCode_"))))
                    dsH.setValue("RecCode_", dsH.getString("SupCode_"));
            }
            dsH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            dsH.setValue("SalesCode_", headIn.getString("SalesCode_"));
            dsH.setValue("Remark_", headIn.getString("Remark_"));
            dsH.setValue("Currency_", headIn.getString("Currency_"));
            dsH.setValue("ExRate_", headIn.getDouble("ExRate_"));
            dsH.setValue("Status_", 0);
            dsH.setValue("Final_", false);
            dsH.setValue("ReceiveDate_", headIn.hasValue("ReceiveDate_") ? headIn.getFastDate("ReceiveDate_") : dsH.getFastDate("TBDate_").inc(Datetime.DateType.Day, 7));
            dsH.setValue("IsReturn_", false);
            dsH.setValue("ERPControl_", 0);
            dsH.setValue("UpdateUser_", getUserCode()).setValue("UpdateDate_", new Datetime());
            dsH.setValue("AppUser_", headIn.hasValue("AppUser_") ? headIn.getString("AppUser_") : this.getUserCode())
                    .setValue("AppDate_", new Datetime());
            dsH.setValue("UpdateKey_", Utils.newGuid());
            dsH.setValue("WHCode_", headIn.getString("WHCode_"));
            dsH.setValue("MakeToDA_", headIn.getBoolean("MakeToDA_"));
            if (headIn.hasValue("MakeNo_")) {
                dsH.setValue("MakeNo_", headIn.getString("MakeNo_"));
            }
            if (whs == TWHControl.whcNone) {
                // 未开仓别控制：仓别设置为仓库
                dsH.setValue("WHCode_", Lang.as("仓库"));
            }

            String whCode = dsH.getString("WHCode_");
            if ("".equals(whCode))
                throw new DataValidateException(Lang.as("仓别不允许为空"));
            if (headIn.hasValue("OrderNo_"))
                dsH.setValue("OrderNo_", headIn.getString("OrderNo_"));
            dsH.post();

            // 打开单身并清空
            MysqlQuery dsB = f2.dataSet();
            dsB.first();
            while (!dsB.eof()) {
                dsB.delete();
            }

            // 将本次影响到的月份扔进MRP自动统计中
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(dsH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            //判断单身是不是超过500笔，超过500笔不允许保存
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn().size() > 500);

            // 供应商产品预备
            String supCode = headIn.getString("SupCode_");
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            dataIn().forEach(row -> price.prepare(row.getString("PartCode_")));

            // 针对单身循环，清空后进行循环增加
            double toriAmount = 0;
            double tboxAmount = 0;
            dataIn().first();
            while (dataIn().fetch()) {
                DataRow src = dataIn().current();
                dsB.append();
                initPurB(dsB);
                dsB.setValue("CorpNo_", this.getCorpNo());
                dsB.setValue("TBNo_", tbNo);
                dsB.setValue("It_", src.exists("It_") ? src.getInt("It_") : dsB.recNo());
                dsB.setValue("PartCode_", src.getString("PartCode_"));
                dsB.setValue("Desc_", src.getString("Desc_"));
                dsB.setValue("Spec_", src.getString("Spec_"));
                dsB.setValue("Num_", src.getDouble("Num_"));
                dsB.setValue("Unit1_", src.getString("Unit1_"));
                dsB.setValue("Rate1_", src.getDouble("Rate1_"));
                dsB.setValue("Num1_", src.getDouble("Num1_"));
                dsB.setValue("ReqNum_", src.exists("ReqNum_") ? src.getDouble("ReqNum_") : 0);
                dsB.setValue("SpareNum_", src.exists("SpareNum_") ? src.getDouble("SpareNum_") : 0);
                dsB.setValue("ODNo_", src.getString("ODNo_"));
                dsB.setValue("ODIt_", src.getInt("ODIt_"));
                dsB.setValue("ODManageNo_", src.getString("ODManageNo_"));
                dsB.setValue("CDNo_", src.getString("CDNo_"));
                dsB.setValue("CDIt_", src.getInt("CDIt_"));
                dsB.setValue("Unit_", src.getString("Unit_"));
                dsB.setValue("OriUP_", src.getDouble("OriUP_"));
                dsB.setValue("GoodUP_", src.exists("GoodUP_") ? src.getDouble("GoodUP_") : src.getDouble("OriUP_"));
                dsB.setValue("Discount_", src.exists("Discount_") ? src.getDouble("Discount_") : 1);
                if (src.exists("OriAmount_")) {
                    dsB.setValue("OriAmount_", src.getDouble("OriAmount_"));
                } else {
                    dsB.setValue("OriAmount_", Utils.roundTo(dsB.getDouble("OriUP_") * dsB.getDouble("Num_"), -2));
                }
                // 箱单金额
                if (src.exists("BoxOriAmount_")) {
                    dsB.setValue("BoxOriAmount_", src.getDouble("BoxOriAmount_"));
                } else {
                    dsB.setValue("BoxOriAmount_", Utils.roundTo(dsB.getDouble("Num1_") * dsB.getDouble("BoxOriUP_"), -2));
                }
                dsB.setValue("Remark_", src.getString("Remark_"));
                dsB.setValue("Approval_", !src.exists("Approval_") || src.getBoolean("Approval_"));

                // 交货日期，第一笔单身的日期同步到主档
                if (src.exists("ReceiveDate_")) {
                    dsB.setValue("ReceiveDate_", src.getFastDate("ReceiveDate_"));
                    if (dataIn().recNo() == 1) {
                        dsH.edit();
                        dsH.setValue("ReceiveDate_", src.getFastDate("ReceiveDate_"));
                        dsH.post();
                    }
                } else {
                    dsB.setValue("ReceiveDate_", dsH.getFastDate("ReceiveDate_"));
                }

                // 验证
                if (dsB.getDouble("Num_") < 0)
                    throw new DataValidateException(String.format(Lang.as("%s数量不允许小于0"), tb.equals(TBType.DA) ? Lang.as("采购") : Lang.as("委外")));

                // 换算率为0时默认为1，折数为0时默认为1
                if (src.getDouble("Rate1_") == 0) {
                    dsB.setValue("Rate1_", 1.0).setValue("Num1_", src.getDouble("Num_"));
                }
                if (dsB.getDouble("Discount_") == 0) {
                    dsB.setValue("Discount_", 1.0).setValue("GoodUP_", src.getDouble("OriUP_"));
                }

                // 供应商采用报价单自动带出单价与原币金额
                if (SupplyQuotationGrade.isOn(this) && !dataIn().head().getBoolean("isAsync")) {
                    String partCode = dataIn().getString("PartCode_");
                    double oriUP = 0;
                    oriUP = price.of(partCode)
                            .orGetCDPrice(dataIn().getDouble("Num_"), tbNo.startsWith(TBType.DB.name()))
                            .orGetBasePrice().orElse(dataIn().getDouble("OriUP_"));
                    double goodUP = dsB.getDouble("GoodUP_");
                    dsB.setValue("OriUP_", Utils.formatFloat("0.##", oriUP));
                    if (oriUP == 0 || goodUP == 0) {
                        dsB.setValue("Discount_", 1);
                    } else {
                        dsB.setValue("Discount_", Utils.formatFloat("0.##", oriUP / goodUP));
                    }
                    dsB.setValue("OriAmount_", dsB.getDouble("SpareNum_") > 0 ? 0 : dsB.getDouble("Num_") * dsB.getDouble("OriUP_"));
                }

                switch (whs) {
                    case whcNone:
                    case whcHead:
                        dsB.setValue("CWCode_", whCode);
                        break;
                    case whcBody:
                        if (!"".equals(Utils.trim(src.getString("CWCode_"))))
                            dsB.setValue("CWCode_", src.getString("CWCode_"));
                        else
                            throw new DataValidateException(Lang.as("单身仓别不允许为空"));
                        break;
                }

                // 采购单类型需要增加在单进货数量
                if (tb.equals(TBType.DA)) {
                    // 在单进货数量
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(dsH.getFastDate("TBDate_"));
                    data.setCwCode(dsB.getString("CWCode_"));
                    data.setPartCode(dsB.getString("PartCode_"));
                    data.setPurNum(dsB.getDouble("Num_"));
                }
                dsB.post();

                // 累计原币金额与箱单金额
                toriAmount = toriAmount + dsB.getDouble("OriAmount_");
                tboxAmount = tboxAmount + dsB.getDouble("BoxOriAmount_");
                // 日志
                if (tb.equals(TBType.DA)) {
                    purLog.savePurLog(this, PurLogType.采购单, tbNo, dsB.getString("PartCode_"), 0, dsB.getDouble("Num_"), Lang.as("增加采购明细"));
                } else {
                    purLog.savePurLog(this, PurLogType.委外采购订单, tbNo, dsB.getString("PartCode_"), 0, dsB.getDouble("Num_"), Lang.as("增加委外明细"));
                }
            }
            // 保存采购单各项统计数据
            um.execute();

            // 保存采购单主档原币金额与本币金额
            if (toriAmount > 0) {
                String daNo = tbNo;
                EntityOne<PurHeadEntity> one = EntityOne.open(this, PurHeadEntity.class, daNo).isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), daNo));
                PurHeadEntity item = one.get();
                // 未启用汇率菜单时，本币金额等于原币金额
                if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    item.setAmount_(toriAmount);
                    item.setTOriAmount_(toriAmount);
                } else {
                    item.setAmount_(currencyRate.formatAmount(this, dsH.getString("Currency_"), toriAmount));
                    item.setTOriAmount_(currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), toriAmount * dsH.getDouble("ExRate_")));
                }
                item.setBoxAmount_(tboxAmount);
                one.post(item);
            }

            // 返回生成后的表头与表身
            dataOut().head().copyValues(f1.dataSet().current());
            dataOut().appendDataSet(f2.dataSet());
            tx.commit();
            return true;
        }
    }


    public boolean modify() throws DataException {
        if (!SecurityPolice.check(this, "purchase.order", "update"))
            return fail(String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "modify"));

        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if ("".equals(tbNo)) {
            throw new DataQueryException(Lang.as("单据编号不允许为空！"));
        } else if (headIn.getBoolean("Final_") && !headIn.getBoolean("isAync")) {
            throw new DataQueryException(Lang.as("调用错误，不能保存已生效的数据！"));
        }

        Set<String> partCodes = new HashSet<>();
        TWHControl whs = TWHControl.getWHControl(this);
        try (Transaction tx = new Transaction(this);
             // 开进 MRP锁
             Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), this.getCorpNo() + "DA")) {
            if (!lock.requestLock("采购订单增加/修改/删除", 3000)) {
                throw new WorkingException(lock.message());
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "PurH", getCorpNo(), tbNo);
            cdsTranH.open();
            if (cdsTranH.eof())
                throw new TBNoNotFindException(tbNo);
            if (!cdsTranH.eof()) {
                if (!headIn.getBoolean("isAync")) {
                    if (cdsTranH.getInt("Status_") == 1) {
                        throw new DataQueryException(Lang.as("已确认的单据不可以进行修改保存！"));
                    } else if (cdsTranH.getInt("Status_") == 2) {
                        throw new DataQueryException(Lang.as("该单据在签核中，不允许修改，请刷新页面"));
                    }
                }
            }

            // 读取采购单身
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "PurB", cdsTranH.getString("CorpNo_"), tbNo);
            cdsTranB.add("order by It_");
            cdsTranB.open();
            cdsTranH.edit();
            if (headIn.hasValue("TBDate_"))
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            cdsTranH.setValue("BoxAmount_", headIn.getDouble("BoxAmount_"));
            cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
            cdsTranH.setValue("SupCode_", headIn.getString("SupCode_"));
            if (headIn.hasValue("RecCode_")) {
                cdsTranH.copyRecord(headIn, new String[]{"RecCode_"});
                if ("".equals(Utils.trim(cdsTranH.getString("RecCode_")))) {
                    cdsTranH.setValue("RecCode_", cdsTranH.getString("SupCode_"));
                }
            }
            boolean modifyReceiveDateH = false;
            if (headIn.hasValue("ReceiveDate_")) {
                if (headIn.getFastDate("ReceiveDate_").compareTo(cdsTranH.getFastDate("TBDate_")) < 0)
                    throw new DataValidateException(Lang.as("订单交期小于此单的单据日期，不允许执行！"));
                // 有单头交期和数据库原单头交期不一致，则表示用户有修改
                if (headIn.getFastDate("ReceiveDate_").compareTo(cdsTranH.getFastDate("ReceiveDate_")) != 0) {
                    modifyReceiveDateH = true;
                }
                cdsTranH.setValue("ReceiveDate_", headIn.getString("ReceiveDate_"));
            } else {
                cdsTranH.setValue("ReceiveDate_", headIn.getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
            }
            if (headIn.hasValue("ManageNo_") && headIn.getString("ManageNo_").length() > 30) {
                throw new DataValidateException(Lang.as("管理编号长度不允许超过30！"));
            }
            cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            cdsTranH.setValue("SalesCode_", headIn.getString("SalesCode_"));
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
            cdsTranH.setValue("CDNo_", headIn.getString("CDNo_"));
            if (whs == TWHControl.whcNone)
                cdsTranH.setValue("WHCode_", Lang.as("仓库")); // 不管理仓库，则默认为一个仓
            if (headIn.hasValue("DBType_")) {
                cdsTranH.setValue("DBType_", headIn.getEnum("DBType_", PurHeadEntity.DBTypeEnum.class));
            }
            if (headIn.hasValue("TemplateNo_")) {
                if (Utils.isNotEmpty(cdsTranH.getString("OrderNo_")) && !headIn.getString("TemplateNo_").equals(cdsTranH.getString("TemplateNo_"))) {
                    cdsTranH.setValue("OrderNo_", "");
                }
                cdsTranH.setValue("TemplateNo_", headIn.getString("TemplateNo_"));
            }
            cdsTranH.post();

            String whCode = cdsTranH.getString("WHCode_");
            if ("".equals(whCode))
                throw new DataValidateException(Lang.as("仓别不允许为空"));

            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            // 采购日志
            PurLogType logType = tbNo.startsWith(TBType.DA.name()) ? PurLogType.采购单 : PurLogType.委外采购订单;

            // 删除不存在，单身数据
            double num;
            cdsTranB.first();
            dataIn().first();
            while (cdsTranB.fetch()) {
                if (dataIn().locate("It_", cdsTranB.getInt("It_"))) {
                    continue;
                }
                if (tbNo.startsWith(TBType.DA.name())) {
                    // 回退在途仓库備貨
                    MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(cdsTranB.getDouble("Num_") * -1);
                }

                purLog.savePurLog(this, logType, tbNo, cdsTranB.getString("PartCode_"),
                        cdsTranB.getDouble("Num_"), 0, String.format(Lang.as("修改时删除%s明细"), logType.name()));
                cdsTranB.delete();
            }

            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            // 单身记录大于500条时不允许保存
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn().size() > 500 && !CustomerList.skip500BodyVerify(this));

            String supCode = headIn.getString("SupCode_");
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            dataIn().forEach(row -> price.prepare(row.getString("PartCode_")));

            // 累计单身原币金额及包装金额
            double toriAmount = 0, tboxAmount = 0;
            dataIn().first();
            while (dataIn().fetch()) {
                num = dataIn().getDouble("Num_");

                int it = dataIn().getInt("It_");
                if (cdsTranB.locate("It_", it)) {
                    // 更新进货数量
                    if (num != cdsTranB.getDouble("Num_")) {
                        purLog.savePurLog(this, logType, tbNo, dataIn().getString("PartCode_"),
                                cdsTranB.getDouble("Num_"), dataIn().getDouble("Num_"),
                                String.format(Lang.as("修改%s明细"), logType.name()));
                        partCodes.add(dataIn().getString("PartCode_"));
                    }
                    num = num - cdsTranB.getDouble("Num_");
                    cdsTranB.edit();
                } else { //新增单身数据
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.copyRecord(cdsTranH.current(), new String[]{"CorpNo_", "TBNo_", "Final_"});
                    cdsTranB.setValue("SupAccept_", dataIn().getInt("SupAccept_"));
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    purLog.savePurLog(this, logType, tbNo, dataIn().getString("PartCode_"), 0,
                            dataIn().getDouble("Num_"), String.format(Lang.as("修改时增加%s明细"), logType.name()));
                    partCodes.add(dataIn().getString("PartCode_"));
                }
                if (SupplyQuotationGrade.isOn(this)) {
                    if (cdsTranB.getDouble("Num_") != dataIn().getDouble("Num_") && !isOrderMenu) {
                        String partCode = dataIn().getString("PartCode_");
                        // 获取该货品订货规格下的价格
                        double oriUP = 0;
                        oriUP = price.of(partCode)
                                .orGetCDPrice(dataIn().getDouble("Num_"), tbNo.startsWith(TBType.DB.name()))
                                .orGetBasePrice()
                                .orElse(dataIn().getDouble("OriUP_"));
                        double goodUP = dataIn().getDouble("GoodUP_");
                        dataIn().setValue("OriUP_", Utils.formatFloat("0.####", oriUP));

                        if (oriUP == 0 || goodUP == 0)
                            dataIn().setValue("Discount_", 1);
                        else
                            dataIn().setValue("Discount_", Utils.roundTo(oriUP / goodUP, -2));

                        dataIn().setValue("OriAmount_", dataIn().getDouble("SpareNum_") > 0 ? 0 : dataIn().getDouble("Num_") * dataIn().getDouble("OriUP_"));
                    }
                }

                cdsTranB.setValue("PartCode_", dataIn().getString("PartCode_"));
                cdsTranB.setValue("Desc_", dataIn().getString("Desc_"));
                cdsTranB.setValue("Spec_", dataIn().getString("Spec_"));
                cdsTranB.setValue("Unit_", dataIn().getString("Unit_"));
                cdsTranB.setValue("Rate1_", dataIn().getDouble("Rate1_"));
                cdsTranB.setValue("Num1_", dataIn().getDouble("Num1_"));
                cdsTranB.setValue("Unit1_", dataIn().getString("Unit1_"));
                cdsTranB.setValue("Num_", dataIn().getDouble("Num_"));
                cdsTranB.setValue("SpareNum_", dataIn().getDouble("SpareNum_"));
                if (dataIn().getDouble("OriUP_") == 0 && "204017".equals(getCorpNo())) {
                    cdsTranB.setValue("GoodUP_", 0);
                } else {
                    cdsTranB.setValue("GoodUP_", dataIn().getDouble("GoodUP_"));
                }
                cdsTranB.setValue("Discount_", dataIn().getDouble("Discount_"));
                cdsTranB.setValue("OriUP_", dataIn().getDouble("OriUP_"));
                cdsTranB.setValue("OriAmount_", dataIn().getDouble("OriAmount_"));
                cdsTranB.setValue("BoxOriUP_", dataIn().getDouble("BoxOriUP_"));
                cdsTranB.setValue("Remark_", dataIn().getString("Remark_"));
                cdsTranB.setValue("ODNo_", dataIn().getString("ODNo_"));
                cdsTranB.setValue("ODIt_", dataIn().getInt("ODIt_"));

                if (modifyReceiveDateH) {
                    cdsTranB.setValue("ReceiveDate_", cdsTranH.getFastDate("ReceiveDate_"));
                } else if (dataIn().fields().exists("ReceiveDate_")) {
                    if (dataIn().getFastDate("ReceiveDate_").compareTo(cdsTranH.getFastDate("TBDate_")) < 0) {
                        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                            throw new DataValidateException(Lang.as("订单交期小于此单的单据日期，不允许执行！"));
                        } else {
                            cdsTranB.setValue("ReceiveDate_", cdsTranH.getFastDate("ReceiveDate_"));
                        }
                    } else {
                        cdsTranB.setValue("ReceiveDate_", dataIn().getFastDate("ReceiveDate_"));
                    }
                } else {
                    cdsTranB.setValue("ReceiveDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());
                }
                if (dataIn().fields().exists("Approval_")) {
                    cdsTranB.setValue("Approval_", dataIn().getBoolean("Approval_"));
                }
                if (cdsTranB.getDouble("Num_") < 0) {
                    throw new DataValidateException(String.format(Lang.as("%s数量不允许小于0"), tbNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外")));
                }
                cdsTranB.setValue("InNum_", dataIn().getDouble("InNum_"));
                cdsTranB.setValue("SpareIn_", dataIn().getDouble("SpareIn_"));
                cdsTranB.setValue("RetNum_", dataIn().getDouble("RetNum_"));
                cdsTranB.setValue("Finish_", 0);
                cdsTranB.setValue("Final_", false);
                cdsTranB.setValue("UPControl_", 0);
                cdsTranB.setValue("ODManageNo_", dataIn().getString("ODManageNo_")); // 销单号

                cdsTranB.setValue("CDNo_", dataIn().getString("CDNo_"));
                cdsTranB.setValue("CDIt_", dataIn().getInt("CDIt_"));

                if (dataIn().getDouble("Rate1_") == 0) {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", dataIn().getDouble("Num_"));
                }
                cdsTranB.setValue("BoxOriAmount_",
                        Utils.roundTo(cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"), -2));
                if (cdsTranB.getDouble("Discount_") == 0) {
                    cdsTranB.setValue("Discount_", 1);
                    cdsTranB.setValue("GoodUP_", dataIn().getDouble("OriUP_"));
                }
                // 处理仓别问题
                switch (whs) {
                    case whcNone: // 不进行库区、库位的管理
                    case whcHead:
                        cdsTranB.setValue("CWCode_", whCode);
                        break;
                    case whcBody:
                        if ("".equals(Utils.trim(dataIn().getString("CWCode_")))) {
                            throw new DataValidateException(Lang.as("单身仓别不允许为空"));
                        }
                        cdsTranB.setValue("CWCode_", dataIn().getString("CWCode_"));
                        break;
                    default:
                        break;
                }
                // 采购在途先备货
                if (tbNo.startsWith(TBType.DA.name())) {
                    MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(num);
                }
                toriAmount += cdsTranB.getDouble("OriAmount_");
                tboxAmount += cdsTranB.getDouble("BoxOriAmount_");
                cdsTranB.post();
            }

            um.execute();

            cdsTranB.first();
            if (!headIn.hasValue("ReceiveDate_") && !cdsTranB.eof()) {
                if (cdsTranH.getDatetime("ReceiveDate_").compareTo(cdsTranB.getDatetime("ReceiveDate_")) != 0) {
                    cdsTranH.edit();
                    cdsTranH.setValue("ReceiveDate_", cdsTranB.getString("ReceiveDate_"));
                    cdsTranH.post();
                }
            }
            cdsTranH.edit();
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", toriAmount);
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), toriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), toriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.setValue("BoxAmount_", tboxAmount);
            cdsTranH.post();
            this.setBodyReindex(cdsTranB);

            // 返回
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);

            tx.commit();
        }

        // 用于MRP的欠料检查
        if (CustomerList.CustomerWeiPaiList().contains(getCorpNo())) {
            partCodes.forEach(code -> SpringBean.get(QueueCheckPartMRPNum.class).appendToLocal(this, new CheckPartMRPData(code, tbNo)));
        }
        return true;
    }

    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    // 暂不使用
    @Deprecated
    public boolean Split_DA() throws DataQueryException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String ACWCode = "";
            // 修改采购单身
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // TBNo_, It_, Num_, Approval_
            String ATBNo = headIn.getString("TBNo_");
            int AIt = headIn.getInt("It_");
            double ANum = headIn.getDouble("Num_");
            boolean Approval = headIn.getBoolean("Approval_");

            cdsTranB.clear();
            cdsTranB.add("select * From %s", "PurB");
            cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).build();
            cdsTranB.open();
            // Nothing is changed when the line number is not found, but the transaction still
            // commits and true is returned.
            if (cdsTranB.locate("It_", AIt)) {
                purLog.savePurLog(this, PurLogType.拆分采购单, ATBNo, cdsTranB.getString("PartCode_"),
                        cdsTranB.getDouble("Num_"), cdsTranB.getDouble("Num_") - ANum, Lang.as("拆分采购明细修改采购明细"));
                double reqNum = cdsTranB.getDouble("ReqNum_");
                cdsTranB.edit();
                // ReqNum_ is reduced only while it stays positive; otherwise it is left unchanged,
                // and the original value is handed to the new line.
                if (cdsTranB.getDouble("ReqNum_") - ANum > 0) {
                    cdsTranB.setValue("ReqNum_", cdsTranB.getDouble("ReqNum_") - ANum);
                }
                cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") - ANum);
                cdsTranB.post();
                // The new line takes the line's warehouse, falling back to the order header's
                // warehouse when the line has none.
                if (!"".equals(cdsTranB.getString("CWCode_"))) {
                    ACWCode = cdsTranB.getString("CWCode_");
                } else {
                    MysqlQuery cdsTranH = new MysqlQuery(this);
                    cdsTranH.clear();
                    cdsTranH.add("select WHCode_ from %s", "PurH");
                    cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).build();
                    cdsTranH.open();
                    if (!cdsTranH.eof())
                        ACWCode = cdsTranH.getString("WHCode_");
                }
                AppendPurB1(cdsTranB, cdsTranB.getString("TBNo_"), cdsTranB.getString("PartCode_"), ANum,
                        cdsTranB.getDouble("OriUp_"), Approval, ACWCode, reqNum);
            }
            tx.commit();
        }
        return true;
    }

    public boolean update_finish() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            UpdateManager um = new UpdateManager(this);
            // Stock postings are booked into the current month whatever the order date, and are
            // only applied by the execute call once all lines are handled.
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());
            PassportRecord passport = new PassportRecord(this, "purchase.report.process");
            // Distinct order numbers let all headers be fetched with one query instead of one per
            // line.
            List<String> tbNos = this.dataIn().records().stream().map(item -> item.getString("TBNo_")).distinct().toList();
            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s", "PurH");
            dsH.addWhere().eq("CorpNo_", getCorpNo()).in("TBNo_", tbNos).build();
            dsH.open();
            // Cutoff for stock bookkeeping: the start of the month six months before today.
            FastDate endDate = new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toFastDate();
            this.dataIn().first();
            while (this.dataIn().fetch()) {
                String tbNo = this.dataIn().getString("TBNo_");
                int it = this.dataIn().getInt("It_");
                int finish = this.dataIn().getInt("Value");
                final String finishRemark = this.dataIn().getString("FinishRemark_");
                MysqlQuery cdsPurB = new MysqlQuery(this);
                cdsPurB.add("select * from %s", "PurB");
                cdsPurB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
                cdsPurB.open();
                // Every line's order must appear in the headers loaded above; any missing order or
                // line stops the whole batch and rolls back the transaction.
                DataValidateException.stopRun(String.format(Lang.as("订单 %s 不存在"), tbNo), !dsH.locate("TBNo_", tbNo));
                DataValidateException.stopRun(String.format(Lang.as("订单 %s-%s 不存在"), tbNo, it), cdsPurB.eof());
                // Only confirmed lines (Final_ true) may be closed or reopened; drafts and voided
                // documents are rejected.
                DataValidateException.stopRun(Lang.as("草稿或作废状态的单据不允许结案"), !cdsPurB.getBoolean("Final_"));
                // Lines already in the requested state are skipped without a log entry, a history
                // entry or a stock posting.
                if (cdsPurB.getInt("Finish_") == finish) {
                    continue;
                }
                FastDate tbDate = dsH.getFastDate("TBDate_");
                switch (finish) {
                    case 0:
                        // A missing permission returns a failure from inside the transaction
                        // without commit, so edits already posted for earlier lines are not
                        // committed.
                        if (!passport.isCancel()) {
                            return this.fail(Lang.as("您没有订单反结案的权限"));
                        }
                        // 解锁
                        cdsPurB.edit();

                        // Reopening recomputes the line state instead of restoring an old value: a
                        // line whose received quantity equals its ordered quantity goes back to 1,
                        // anything else to 0.
                        if (cdsPurB.getDouble("Num_") == cdsPurB.getDouble("InNum_"))
                            cdsPurB.setValue("Finish_", 1);
                        else
                            cdsPurB.setValue("Finish_", 0);
                        cdsPurB.setValue("FinishRemark_", finishRemark);
                        cdsPurB.post();
                        if (tbNo.startsWith(TBType.DA.name())) {
                            purLog.savePurLog(this, PurLogType.取消采购单结案, tbNo, cdsPurB.getString("PartCode_"),
                                    cdsPurB.getDouble("Num_"), cdsPurB.getDouble("Num_"), Lang.as("取消采购单结案"));
                        } else {
                            purLog.savePurLog(this, PurLogType.取消委外采购订单结案, tbNo, cdsPurB.getString("PartCode_"),
                                    cdsPurB.getDouble("Num_"), cdsPurB.getDouble("Num_"), Lang.as("取消委外单结案"));
                        }
                        // 单号以“DA”开头、或单号以“DB”开头且勾选“并入DA单” 一定是外购
                        if (tbNo.startsWith(TBType.DA.name())
                                || tbNo.startsWith(TBType.DB.name()) && dsH.getBoolean("MakeToDA_")) {
                            // 重新登帐统计数据
                            double num = cdsPurB.getDouble("Num_") - cdsPurB.getDouble("InNum_");
                            // Only orders dated no earlier than the first day of the month six
                            // months back feed the stock book; older orders are left out of the
                            // pending purchase quantity.
                            if (num > 0 && tbDate.subtract(Datetime.DateType.Month, endDate) >= 0) {
                                // 记录回库存
                                MrpNumStockData data = um.add(new MrpNumStockData());
                                data.setDate(new FastDate());
                                data.setPartCode(cdsPurB.getString("PartCode_"));
                                data.setCwCode(cdsPurB.getString("CWCode_"));
                                data.setPurNum(num);
                            }
                        }
                        String tempStr = String.format(Lang.as("%s 在 %s 反结案了订单 %s-%d，反结案备注：%s"),
                                this.getUserCode(), new Datetime(), tbNo, it, finishRemark);
                        HistoryLevel.Year1.append(this, tempStr);
                        break;
                    case 2:
                        if (!passport.isFinish())
                            return this.fail(Lang.as("您没有订单结案的权限"));
                        // 锁定
                        cdsPurB.edit();
                        cdsPurB.setValue("Finish_", 2);
                        cdsPurB.setValue("FinishRemark_", finishRemark);
                        cdsPurB.post();
                        if (tbNo.startsWith(TBType.DA.name())) {
                            purLog.savePurLog(this, PurLogType.采购单结案, tbNo, cdsPurB.getString("PartCode_"),
                                    cdsPurB.getDouble("Num_"), cdsPurB.getDouble("Num_"),
                                    Lang.as("采购单结案"));
                        } else {
                            purLog.savePurLog(this, PurLogType.委外采购订单结案, tbNo, cdsPurB.getString("PartCode_"),
                                    cdsPurB.getDouble("Num_"), cdsPurB.getDouble("Num_"),
                                    Lang.as("委外单结案"));
                        }
                        // 单号以“DA”开头、或单号以“DB”开头且勾选“并入DA单” 一定是外购
                        if (tbNo.startsWith(TBType.DA.name())
                                || tbNo.startsWith(TBType.DB.name()) && dsH.getBoolean("MakeToDA_")) {
                            // 重新登帐统计数据
                            double num = cdsPurB.getDouble("Num_") - cdsPurB.getDouble("InNum_");
                            // Closing removes the outstanding quantity, so it is posted as a
                            // negative purchase number; reopening posts the same amount as a
                            // positive one. For example, Num_ 100 with InNum_ 60 posts -40 here
                            // and +40 when reopened.
                            if (num > 0 && tbDate.subtract(Datetime.DateType.Month, endDate) >= 0) {
                                // 回库存，转冲未进货数
                                MrpNumStockData data = um.add(new MrpNumStockData());
                                data.setDate(new FastDate());
                                data.setPartCode(cdsPurB.getString("PartCode_"));
                                data.setCwCode(cdsPurB.getString("CWCode_"));
                                data.setPurNum(num * -1);
                            }
                        }
                        String tempStr2 = String.format(Lang.as("%s 在 %s 结案了订单 %s-%d，结案备注：%s"),
                                this.getUserCode(), new Datetime(), tbNo, it, finishRemark);
                        HistoryLevel.Year1.append(this, tempStr2);
                        break;
                    default:
                        // Only 0 (reopen) and 2 (close) are valid targets; any other value aborts
                        // the batch.
                        throw new DataQueryException(Lang.as("非法的状态变更!"));
                }
                // Outsourced orders not merged into DA copy their finish state onto the linked
                // production order line, which must exist and belong to an approved order header
                // (Status_ 1).
                if (tbNo.startsWith(TBType.DB.name()) && !dsH.getBoolean("MakeToDA_")) {
                    String ordNo = cdsPurB.getString("ODNo_");
                    String ordIt = cdsPurB.getString("ODIt_");
                    DataValidateException.stopRun(String.format(Lang.as("生产订单为空！")),
                            Utils.isEmpty(ordNo) || Utils.isEmpty(ordIt));
                    MysqlQuery mq = new MysqlQuery(this);
                    mq.add("select * from %s b", "OrdB");
                    mq.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
                    SqlWhere where1 = mq.addWhere();
                    where1.eq("b.CorpNo_", this.getCorpNo());
                    where1.eq("b.TBNo_", ordNo);
                    where1.eq("b.It_", ordIt);
                    where1.eq("b.PartCode_", cdsPurB.getString("PartCode_"));
                    where1.eq("h.Status_", 1);
                    where1.build();
                    mq.open();
                    DataValidateException.stopRun(String.format(Lang.as("生产订单 %s 单序 %s 不存在！"), ordNo, ordIt), mq.eof());
                    int oldMKFinish = mq.getInt("MKFinish_");
                    mq.edit();
                    mq.setValue("MKFinish_", cdsPurB.getInt("Finish_"));
                    mq.post();

                    // The make list is only updated for this customer plugin and only when the
                    // production line's finish state actually changed.
                    if (oldMKFinish != cdsPurB.getInt("Finish_") && PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                        TAppTranAB.updateMakeListB(this, um, ordNo, cdsPurB.getString("PartCode_"), mq.getString("CWCode_"),
                                cdsPurB.getInt("Finish_"));
                }
            }
            // Postings accumulated during the loop are written here, before the ERP upload and
            // inside the same transaction.
            um.execute();


            // 上传 ERP 处理
            SyncERP sync = new SyncERP(this);
            DataSet ds = this.dataIn();
            // The audit fields are added to the input dataset itself, since the dataset sent to
            // ERP is the same object.
            ds.fields().add("UpdateUser_");
            ds.fields().add("UpdateDate_");
            ds.first();
            while (!ds.eof()) {
                ds.setValue("UpdateUser_", getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.next();
            }
            sync.upload(this.dataIn(), "FinishDA", ds);

            tx.commit();
            return true;
        }
    }

    public boolean update_status() throws DataException {
        // TBNo_, Status_
        DataRow headIn = this.dataIn().head();
        final String tbNo = headIn.getString("TBNo_");

        // The lock key is per corporation, so status changes on different DA orders of one
        // corporation run one at a time, sharing the MRP lock name.
        try (Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), getCorpNo() + "DA");
             Transaction tx = new Transaction(this)) {
            // 不能重复生效
            if (!lock.requestLock("采购订单生效/撤销/作废", 3000))
                throw new WorkingException(lock.message());

            int status = headIn.getInt("Status_"); // NewStatus
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            boolean result;
            switch (status) {
                // Status -1 is handled by UpdateStatus3, so the method number does not equal the
                // status value.
                case -1:
                    result = UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    result = UpdateStatus1(this, cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException(
                            Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            // Commit happens only when the status handler reports success; otherwise the
            // transaction closes without commit, yet the method still returns true.
            if (result) {
                tx.commit();
            }
            return true;
        }
    }

    // 获取采购单信息
    public boolean search() throws ServiceExecuteException, DataException {
        DataRow headIn = this.dataIn().head();

        var f = new BuildQuery(this);
        f.byField("ph.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TB_")) {
            f.byField("ph.TB_", headIn.getString("TB_"));
        }
        // Splits orders by whether any detail line in PurB is already approved: true keeps orders
        // with at least one approved line, false keeps orders with none.
        if (headIn.getBoolean("Approval_")) {
            f.byParam(String.format("exists(select Approval_ from %s where CorpNo_=N'%s' and TBNo_=ph.TBNo_ and Approval_=1)",
                    "PurB", this.getCorpNo()));
        } else {
            f.byParam(String.format("not exists(select Approval_ from %s where CorpNo_=N'%s' and TBNo_=ph.TBNo_ and Approval_=1)",
                    "PurB", this.getCorpNo()));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("ph.TBNo_", headIn.getString("TBNo_"));
        }

        // Without the show-all option a user only ever sees their own orders, whatever AppUser_
        // was passed in; with it only a requested AppUser_ narrows the list.
        if (ShowAllCus.isOn(this)) {
            if (headIn.hasValue("AppUser_"))
                f.byField("ph.AppUser_", headIn.getString("AppUser_"));
            if (headIn.hasValue("SalesCode_"))
                f.byField("ph.SalesCode_", headIn.getString("SalesCode_"));
        } else {
            f.byField("ph.AppUser_", this.getUserCode());
        }
        if (headIn.hasValue("SupCode_"))
            f.byField("ph.SupCode_", headIn.getString("SupCode_"));
        if (headIn.hasValue("Status_")) {
            // Any Status_ above -2 filters on that exact value; -2 or lower means every status
            // from 0 upward, which leaves out negative statuses.
            if (headIn.getInt("Status_") > -2) {
                f.byField("ph.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("ph.Status_>-1");
            }
        }
        // 隐藏指定天数之前的历史数据
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(ph.TBDate_>='%s')",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        FastDate startDate = headIn.getFastDate("TBDate_From");
        FastDate endDate = headIn.getFastDate("TBDate_To");
        // 日期范围大于一年，弹出提示
        if (headIn.hasValue("notGtOneYear") && headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To")
                && endDate.after(startDate.inc(Datetime.DateType.Year, 1))) {
            throw new DataValidateException(Lang.as("查询日期不允许大于1年"));
        }
        // The filter runs only when TBDate_From is present; TBDate_To is used without its own
        // presence check.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("ph.TBDate_", startDate, endDate);
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"ph.ManageNo_"}, headIn.getString("ManageNo_"));
        if (headIn.hasValue("IsReturn_")) {
            f.byField("ph.IsReturn_", headIn.getBoolean("IsReturn_"));
        }
        if (PdmTools.enableUserAccredit(this)) {
            // Refers to alias si, so it depends on the supinfo join added below; the row passes
            // only if the supplier's ObjType_ starts with one of the user's granted ObjCode_
            // prefixes.
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(si.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        // Only whether ERPControl_ has a value matters, not what it is; the filter keeps orders
        // that still have an unfinished line.
        if (headIn.hasValue("ERPControl_")) {
            f.byParam(String.format("exists(select Finish_ from %s where CorpNo_=N'%s' and TBNo_=ph.TBNo_ and Finish_=0)",
                    "PurB", this.getCorpNo()));
        }
        if (headIn.hasValue("MaxRecord_")) {
            int maxRecord = headIn.getInt("MaxRecord_");
            // The caller's record limit is capped at 50000 rows.
            f.setMaximum(maxRecord > 50000 ? 50000 : maxRecord);
        }

        f.add("select ph.ID_,ph.TBNo_,ph.TBDate_,ph.Status_,ph.TOriAmount_,ph.Tax_,ph.PrintTimes_,ph.RecCode_,");
        f.add("ph.Currency_,ph.ExRate_,ph.SalesCode_,ph.ManageNo_,ph.Remark_,ph.Final_,ph.TB_,ph.ReceiveDate_,ph.UpdateDate_,");
        f.add("ph.SupCode_,ph.ERPControl_,ph.AppUser_,ph.IsReturn_,ph.SumNum_,ph.PayRemark_,ph.WHCode_");
        f.add("from %s ph ", "PurH");
        f.add("inner join %s si on ph.CorpNo_=si.CorpNo_ and ph.SupCode_=si.Code_ ", "supinfo");
        f.setOrderText("order by ph.TBNo_ desc");
        MysqlQuery cdsTmp = f.open();

        this.dataOut().appendDataSet(cdsTmp);

        // The supplier list is loaded once before the loop and both RecCode_ and SupCode_ are
        // resolved against it. An unknown code falls back to the code itself.
        var sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of(
                        "tb", TBType.DA.name()))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        while (this.dataOut().fetch()) {
            dataOut().setValue("RecName_", sl.getOrDefault(SupInfoEntity::getShortName_, this.dataOut().getString("RecCode_")));
            dataOut().setValue("ShortName", sl.getOrDefault(SupInfoEntity::getShortName_, this.dataOut().getString("SupCode_")));

            String salesCode = this.dataOut().getString("SalesCode_");
            dataOut().setValue("SalesName_", userList.getName(salesCode));

            // The audit record is fetched only for status 2; line breaks are replaced so the text
            // stays on one line.
            if (this.dataOut().getInt("Status_") == 2) {
                var checkRecord = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this, DataRow.of(
                                "TBNo_", dataOut().getString("TBNo_"),
                                "data", ""))
                        .getHeadOutElseThrow()
                        .getString("result");
                this.dataOut().setValue("CheckRecord", checkRecord.replace("<br>", "&nbsp;"));
            }
            String tbNo = this.dataOut().getString("TBNo_");
            int status = this.dataOut().getInt("Status_");
            // The reject remark is looked up only when the workflow is enabled and the order is
            // back at status 0.
            if (workFlowEnabled && status == 0) {
                DitengCommon.getRejectCheckRemark(this, tbNo).ifPresent(
                        item -> this.dataOut().setValue("check_remark_", item));
            }

            NumBadgeItem numBadgeItem = new NumBadgeItem(this, tbNo);
            dataOut().setValue("AnnexNum_", numBadgeItem.getNum());
        }
        return true;
    }

    // 修改MPS清单
    public boolean ModifyMakelistB() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String AOrdNo = headIn.getString("OrdNo_");
            // An empty order number is a no-op and still counts as success.
            if ("".equals(AOrdNo)) {
                tx.commit();
                return true;
            }

            BuildQuery f = new BuildQuery(this);
            f.byField("CorpNo_", this.getCorpNo());
            f.byField("OrdNo_", AOrdNo);
            f.add("select * from %s", "MakeListB");
            f.open();

            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());

            this.dataIn().first();
            // 执行更新
            while (!this.dataIn().eof()) {
                // Lines matched by part code only have their quantities updated. Unmatched parts
                // get a new MakeListB row plus a planned-quantity stock entry. TakeNum_ starts at
                // 0.
                if (f.dataSet().locate("PartCode_", this.dataIn().getString("PartCode_"))) {
                    f.dataSet().edit();
                    f.dataSet().setValue("ReqNum_", this.dataIn().getDouble("ReqNum_"));
                    f.dataSet().setValue("DullAdd_", this.dataIn().getDouble("DullAdd_"));
                    f.dataSet().setValue("DullDel_", this.dataIn().getDouble("DullDel_"));
                } else {
                    var data = um.add(new MrpNumStockData());
                    data.setDate(new FastDate());
                    data.setPartCode(this.dataIn().getString("PartCode_"));
                    data.setCwCode(Lang.as("仓库"));
                    data.setPlanNum(this.dataIn().getDouble("NeedNum_"));

                    f.dataSet().append();
                    f.dataSet().setValue("CorpNo_", this.getCorpNo());
                    f.dataSet().setValue("OrdNo_", AOrdNo);
                    f.dataSet().setValue("PartCode_", dataIn().getString("PartCode_"));
                    f.dataSet().setValue("NeedNum_", this.dataIn().getDouble("NeedNum_"));
                    f.dataSet().setValue("TakeNum_", 0.0);
                    f.dataSet().setValue("ReqNum_", this.dataIn().getDouble("ReqNum_"));
                    f.dataSet().setValue("CurStock_", this.dataIn().getDouble("CurStock_"));
                    f.dataSet().setValue("DullAdd_", dataIn().getDouble("DullAdd_"));
                    f.dataSet().setValue("DullDel_", this.dataIn().getDouble("DullDel_"));
                    // AppUser_ is filled with the corporation number, not the user code.
                    f.dataSet().setValue("AppUser_", this.getCorpNo());
                    f.dataSet().setValue("AppDate_", new Datetime());
                    f.dataSet().setValue("TBDate_", new Datetime().getDate());
                }
                f.dataSet().post();
                this.dataIn().next();
            }
            // Stock books are written before the commit, so they roll back together with the list
            // rows if anything fails.
            um.execute();
            tx.commit();
            return true;
        }
    }

    private String getExistsPurNo(String supCode) {
        MakeList_toDA obj = new MakeList_toDA(this);
        return obj.getExistsPurNo(supCode, "");
    }

    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String ATBNo = headIn.getString("TBNo_");
        // The message picks the document kind from the number prefix, but the check itself only
        // stops on an empty number.
        DataValidateException.stopRun(String.format(Lang.as("错误的调用，%s单单号不允许为空！"), ATBNo.startsWith(TBType.DA.name()) ? Lang.as("采购")
                : Lang.as("委外")), Utils.isEmpty(ATBNo));

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("TBNo_", ATBNo);
        f1.add("select * From %s", "PurH");
        MysqlQuery cdsPurH = f1.open();

        if (cdsPurH.eof()) {
            this.setMessage(String.format(Lang.as("没有找到%s单 %s"), ATBNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外"), ATBNo));
            return false;
        }
        MysqlQuery mq = null;

        // Maintenance-list remarks are read only for these two corporations. Otherwise mq stays
        // null and the UseNum and MakeNum columns are never set.
        if("222019".equals(this.getCorpNo()) || "194005".equals(this.getCorpNo())){
            mq = new MysqlQuery(this);
            mq.add("select PartCode_,Remark_ from %s", "MakeListB");
            mq.addWhere().eq("CorpNo_", this.getCorpNo()).eq("OrdNo_",cdsPurH.getString("MakeNo_")).build();
            mq.openReadonly();
        }

        this.dataOut().head().copyValues(cdsPurH.current());
        var supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        this.dataOut().head().setValue("RecName_",
                supList.getOrDefault(SupInfoEntity::getShortName_, cdsPurH.getString("RecCode_")));
        this.dataOut().head().setValue("SupName_",
                supList.getOrDefault(SupInfoEntity::getShortName_, cdsPurH.getString("SupCode_")));
        String appUser = cdsPurH.getString("AppUser_");
        this.dataOut().head().setValue("AppName", userList.getName(appUser));
        String updateUser = cdsPurH.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", userList.getName(updateUser));
        String salesCode = cdsPurH.getString("SalesCode_");
        this.dataOut().head().setValue("SalesName", userList.getName(salesCode));

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("b.CorpNo_", this.getCorpNo());
        f2.byField("b.TBNo_", ATBNo);
        if (headIn.hasValue("Finish_")) {
            f2.byField("b.Finish_", headIn.getInt("Finish_"));
        }

        f2.add("select b.*,pi.PurFrontDay_,pi.Unit_,pi.Volume_,s.PlanNum_,pi.FileNum_,s.Stock_");
        f2.add("from %s b ", "PurB");
        f2.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        // Inner joins drop any detail line whose part has no PartInfo or PartStock row.
        f2.add("inner join %s s on b.CorpNo_=s.CorpNo_ and b.PartCode_=s.Code_ ", "PartStock");
        f2.setOrder("order by b.It_");
        MysqlQuery cdsPurB = f2.open();

        this.dataOut().appendDataSet(cdsPurB);
        this.dataOut().fields().add("IsFree_");
        Datetime tbDate = this.dataOut().head().getFastDate("TBDate_");
        Datetime receiveDate = this.dataOut().head().getFastDate("ReceiveDate_");

        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        // Distinct part codes are collected so images are looked up once per part rather than once
        // per line.
        if (showPartImage) {
            List<String> partCodes = this.dataOut()
                    .records()
                    .stream()
                    .map(item -> item.getString("PartCode_"))
                    .distinct()
                    .toList();
            partImage = new PartInfoImage(this, partCodes);
        }

        String manageNo = this.dataOut().head().getString("ManageNo_");
        this.dataOut().head().setValue("manageNo", manageNo);
        // 管理编号为生产计划单时，显示其订单号
        if (this.dataOut().head().getString("ManageNo_").startsWith(TBType.WK.name())) {
            EntityQuery.findOne(this, WorkplanEntity.class, manageNo).ifPresent(
                    item -> this.dataOut().head().setValue("manageNo", item.getOrdNo_()));
        }

        if (this.dataOut().head().hasValue("TemplateNo_")) {
            var findBatch = EntityQuery.findBatch(this, BusinessTemplateHeadEntity.class);
            this.dataOut().head().setValue("TemplateNo__name", findBatch.getOrDefault(BusinessTemplateHeadEntity::getName_,
                    this.dataOut().head().getString("TemplateNo_")));
        }
        // Logistics_ is always set, to an empty string when no option row exists.
        Optional<LogisticsOptionsEntity> logistics = EntityQuery.findOne(this, LogisticsOptionsEntity.class, ATBNo, "logistics_name_");
        if (logistics.isPresent()) {
            this.dataOut().head().setValue("Logistics_", logistics.get().getValue_());
        } else {
            this.dataOut().head().setValue("Logistics_", "");
        }

        // Rewinds the output set so that fetch walks the detail lines from the start.
        this.dataOut().first();
        while (this.dataOut().fetch()) {
            // Derives the secondary unit quantity only when it is missing and a conversion rate
            // exists, avoiding division by zero. Example: Num_ 12 with Rate1_ 4 gives Num1_ 3.000.
            if (this.dataOut().getDouble("Num1_") == 0 && this.dataOut().getDouble("Rate1_") != 0) {
                this.dataOut().setValue("Num1_",
                        Utils.roundTo(this.dataOut().getDouble("Num_") / this.dataOut().getDouble("Rate1_"), -3));
            }
            // 是否免费
            this.dataOut().setValue("IsFree_", this.dataOut().getDouble("SpareNum_") > 0);

            int purFrontDay = this.dataOut().getInt("PurFrontDay_");
            // Flags the whole order, not just this line, when any line's lead time is too short.
            // Example: TBDate_ 1st, PurFrontDay_ 5, ReceiveDate_ 10th gives the 6th, which is
            // before the 10th, so PurFrontTag is set. Once set it is never cleared by later lines.
            if (tbDate.inc(Datetime.DateType.Day, purFrontDay).compareTo(receiveDate) < 0) {
                this.dataOut().head().setValue("PurFrontTag", true);
            }
            if (partImage != null) {
                this.dataOut().setValue("ImgUrl_", partImage.getPartImage(this.dataOut().getString("PartCode_")));
            }

            // Price per unit of volume, rounded to four decimals; a zero Volume_ yields 0 instead
            // of dividing by zero.
            dataOut().setValue("AreaOriUP", this.dataOut().getDouble("Volume_") == 0 ? 0
                    : Utils.roundTo(this.dataOut().getDouble("OriUP_") / this.dataOut().getDouble("Volume_"),
                    -4));
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)){
                this.dataOut().setValue("ConfigBZGY_", getConfigBZGY(this.dataOut().getString("ODManageNo_")));
            }

            if(mq != null && mq.locate("PartCode_", dataOut().getString("PartCode_"))){
                if(Utils.isEmpty(mq.getString("Remark_"))) {
                    this.dataOut().setValue("UseNum", 0);
                    this.dataOut().setValue("MakeNum", 0);
                    // A blank remark zeroes both quantities and skips the remark split below,
                    // which would otherwise read a missing second element.
                    continue;
                }
                // 备注格式：用量`生产数
                String[] arr = mq.getString("Remark_").split("`");
                // Assumes the remark holds at least one backtick; a remark without one leaves arr
                // with a single element and arr[1] throws ArrayIndexOutOfBoundsException.
                String useNum = arr[0];
                String makeNum = arr[1];
                this.dataOut().setValue("UseNum", useNum);
                this.dataOut().setValue("MakeNum", makeNum);
            }
        }
        return true;
    }

    private String getConfigBZGY(String manageNo){
        // A blank management number skips the query and returns an empty string, as a missing
        // review row also does.
        if(Utils.isEmpty(manageNo)) return "";
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ConfigBZGY_ from %s", "t_reviewod");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ManageNo_", manageNo).build();
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("ConfigBZGY_");
    }

    // 生效采购单，将状态改为已生效
    private boolean UpdateStatus1(CustomService owner, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        String isDA = tbNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外");
        boolean isAsync = DitengCommon.isAsync(this, this.dataIn().head());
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

            Application.getBean(owner, MsgSubManageImpl.class).setTbNo(tbNo).send("finalDA");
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

    public interface Plugin_TAppTranDA_OrdPlanDetail extends Plugin {

        void OrdPlanDetail_attachTotalData(IHandle handle, MysqlQuery dsTmp);

        void OrdPlanDetail_attachField(DataRow current);
    }

    public DataSet OrdPlanDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        List<Plugin_TAppTranDA_OrdPlanDetail> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppTranDA_OrdPlanDetail.class);
        ReportOptions report = new ReportOptions(this);
        boolean showOutUP = report.getShowOutUP() != UserPriceControlEnum.upHide;
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("h.TB_", TBType.OD.name());
        // With Status0_, drafts and status 2 orders are included as well as confirmed ones;
        // otherwise only status 1 is shown.
        if (headIn.getBoolean("Status0_")) {
            f.byRange("h.Status_", new int[]{0, 1, 2});
        } else {
            f.byField("h.Status_", 1);
        }
        if (headIn.getBoolean("NotZero_")) {
            f.byParam("ps.Stock_ > 0");
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("RecCode_")) {
            f.byField("h.RecCode_", headIn.getString("RecCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            // When the text parses into a list, it is an exact match on part codes; otherwise it
            // is a fuzzy match across several header and line columns.
            if (items.size() > 0) {
                f.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "b.Unit_", "h.TBNo_", "h.CusCode_", "c.ShortName_", "h.ManageNo_", "b.Remark_"}, headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Desc_")) {
            // Backslashes and single quotes are doubled before the value is embedded in the LIKE
            // literal.
            f.byParam(String.format("b.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("b.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("OutDate_From")) {
            // OutDate_To is read even when only OutDate_From is given.
            f.byBetween("b.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        // 根据参数只查找最近若干天的数据
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            // Only orders dated within the last ADay days are kept, e.g. 30 excludes anything
            // older than 30 days before today.
            f.byParam(String.format("(h.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (ShowAllCus.isOn(this)) {
            if (headIn.hasValue("AppUser_")) {
                f.byField("h.AppUser_", headIn.getString("AppUser_"));
            }
        } else {
            if (ShowAllBusiness.isOn(this)) {
                // The user sees orders for customers they are assigned to in CusSales, plus orders
                // they entered or are the salesperson on.
                f.byParam(String.format(
                        "exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=h.CusCode_ and SalesCode_='%s') or (h.AppUser_='%s' or h.SalesCode_='%s')",
                        "CusSales", getCorpNo(), this.getUserCode(), getUserCode(), this.getUserCode()));
            } else {
                f.byParam(String.format("h.AppUser_='%s' or h.SalesCode_='%s'", getUserCode(), getUserCode()));
            }
        }
        if (PdmTools.enableUserAccredit(this)) {
            // Both the customer's and the part's ObjType_ must start with an ObjCode_ granted to
            // the user.
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));
        }
        if (headIn.hasValue("CusPurNo_")) {
            f.byField("b.CusPurNo_", headIn.getString("CusPurNo_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("Finish_")) {
            f.byField("b.Finish_", headIn.getInt("Finish_"));
        }
        if (headIn.hasValue("Process_") && headIn.getInt("Process_") >= 0) {
            if (headIn.getInt("Process_") == 3) {
                // Process_ 3 means every order still below process stage 2 whose status is not
                // negative.
                f.byParam("(h.Process_<2) and (h.Status_>=0)");
            } else {
                f.byField("h.Process_", headIn.getInt("Process_"));
            }
        }
        if (headIn.hasValue("CWCode_")) {
            f.byField("b.CWCode_", headIn.getString("CWCode_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            // Without MaxRecord_, results are capped at 500 rows.
            f.setMaximum(500);
        }
        if (headIn.hasValue("It_")) {
            f.byField("b.It_", headIn.getInt("It_"));
        }

        f.add("select h.ID_,h.CorpNo_,h.CusCode_,c.ShortName_ as CusName,c.Name_,h.RecCode_,pi.Brand_,");
        f.add("h.TBNo_,b.It_,h.TBDate_,h.Currency_,h.ExRate_,h.Status_,h.ManageNo_,h.Remark_ as RemarkH,");
        f.add("h.SalesCode_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,h.OutDate_,b.CWCode_,pi.SalesStatus_,");
        f.add("b.Num1_,b.Num_,b.Rate1_,b.SpareNum_,b.OutNum_,b.SpareOut_,b.InNum_ as ADNum_,b.MKFinish_,");
        f.add("(b.MakeNum_-b.InNum_) as NotFMakeNum,(b.Num_-b.OutNum_) as NotFNum,b.CusPurNo_,b.CusPurIt_,");
        f.add("b.Finish_,h.AppUser_,ps.Remark_ as PartRemark,pi.Volume_, (pi.Volume_*b.Num1_) as Cube,");
        f.add("ps.Stock_,ps.AvaiStock_,ps.OrdNum_,pi.Class1_,pi.Class2_,b.FinishRemark_,b.Remark_,ps.PurNum_,ps.MakeNum_,");
        f.add("pi.EnDesc_,pi.EnSpec_,pi.OldBarcode_");
        if (showOutUP) {
            f.add(",b.OriUP_,b.OriAmount_");
        }
        f.add("from %s h ", "ordh");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        f.add("inner join %s c on c.Code_=h.CusCode_ and c.CorpNo_=h.CorpNo_ ", "cusinfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ", "PartStock");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_,h.CusCode_");
        MysqlQuery cdsTmp = f.openReadonly();

        boolean showImage = CorpConfig.showPartImage(this);
        // Only the two listed corporations get the BCDate lookup, and only when the request
        // carries _Export_; for everyone else query16 stays null, so every later use must stay
        // behind the same is164003 check.
        boolean is164003 = ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) && headIn.hasValue("_Export_");
        boolean avaiStockOption = AvailableStockOption.isOn(this);
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // 按订单单号与序号查询对应的 BCDate
        DataSet query16 = null;
        if (is164003) {
            // Each key is "TBNo,It", e.g. order "OD001" line 3 gives "OD001,3"; getBCDateList
            // splits on the comma and parses the second part back to an int, so this format must
            // match on both sides.
            List<String> list = cdsTmp.records().stream().map(item -> item.getString("TBNo_") + "," + item.getInt("It_")).toList();
            query16 = getBCDateList(list);
        }

        //增加扩展功能
        pluginsList.forEach(plugin -> {
            plugin.OrdPlanDetail_attachTotalData(handle, cdsTmp);
        });

        // Rewinds the cursor, because the plugins above may have moved it; fetch then walks every
        // row from the first.
        cdsTmp.first();
        MyOss myOss = new MyOss(handle);
        while (cdsTmp.fetch()) {
            cdsTmp.setValue("RecNo", cdsTmp.recNo());
            // Lines with a nonzero SpareNum_ count as zero open amount; otherwise the amount is
            // OriUP_ times the undelivered quantity, e.g. 2.5 × 40 = 100. OriUP_ is only selected
            // when unit prices are shown.
            cdsTmp.setValue("NotFAmount_", cdsTmp.getDouble("SpareNum_") != 0 ? 0 : cdsTmp.getDouble("OriUP_") * cdsTmp.getDouble("NotFNum"));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName_", userList.getName(salesCode));
            cdsTmp.setValue("RecName", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("RecCode_")));
            if (showImage) {
                // Only the first main image link is used; a part with no files leaves both image
                // fields unset.
                DataSet partFiles = myOss.getFileLinkList(null, cdsTmp.getString("PartCode_"), null, "mainImages", true);
                if (!partFiles.eof()) {
                    partFiles.first();
                    cdsTmp.setValue("PDFImageUrl_", partFiles.getString("url_"));
                    cdsTmp.setValue("ExportPDFImageUrl_", partFiles.getString("object_id_"));
                }
            }
            if (is164003) {
                // query16 is ordered by TBDate_ ascending, so when several finished rows match one
                // order line, locate returns the earliest date.
                if (query16.locate("OrdNo_;OrdIt_", cdsTmp.getString("TBNo_"), cdsTmp.getString("It_"))) {
                    cdsTmp.setValue("BCDate", query16.getFastDate("TBDate_").getDate());
                } else {
                    // Rows with no match get an empty string rather than being left unset, so
                    // every exported row carries the BCDate field.
                    cdsTmp.setValue("BCDate", "");
                }
            }
            // Without the available-stock option, AvaiStock_ mirrors physical stock so the column
            // still has a value.
            if (!avaiStockOption) {
                cdsTmp.setValue("AvaiStock_", cdsTmp.getDouble("Stock_"));
            }
            // Each plugin gets the current row after the built-in fields are set, so it can read
            // or override them.
            pluginsList.forEach(plugin -> {
                plugin.OrdPlanDetail_attachField(cdsTmp.current());
            });
        }

        // The result is returned read-only for display, with storage disabled.
        return cdsTmp.setState(1).disableStorage();
    }

    private DataSet getBCDateList(List<String> list) {
        // An empty list returns an empty DataSet, so the query never ends up with an empty "and
        // ()" clause.
        if (list == null || list.isEmpty()) {
            return new DataSet();
        }

        var ds = new MysqlQuery(this);
        ds.add("select b.OrdNo_,b.OrdIt_,h.TBDate_ from %s b", "TranB1B");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        ds.add("where b.CorpNo_='%s'", getCorpNo());
        // The order-line conditions are ORed inside one pair of parentheses so that the
        // corporation and Final_ filters apply to all of them.
        ds.add(" and (");
        for (int i = 0; i < list.size(); i++) {
            var str = list.get(i).split(",");
            ds.add("(b.OrdNo_='%s' and b.OrdIt_=%s)", str[0], Integer.parseInt(str[1]));
            if (i != list.size() - 1) {
                ds.add(" or ");
            }
        }
        ds.add(") and b.Final_=1");
        ds.add("order by h.TBDate_");
        ds.openReadonly();
        return ds;
    }

    public boolean PurPlanDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        ReportOptions report = new ReportOptions(this);
        UserPriceControlEnum showInUP = report.getShowInUP();
        // 校验
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TB_")) {
            f.byField("H.TB_", headIn.getString("TB_"));
        }
        // With Status0_ set, drafts are included too, provided the line is approved; otherwise
        // only headers with Status_ 1 are included.
        if (headIn.getBoolean("Status0_")) {
            f.byParam("h.Status_>-1 and b.Approval_=1");
        } else {
            f.byField("h.Status_", 1);
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("H.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("UpdateUser_")) {
            f.byField("h.UpdateUser_", headIn.getString("UpdateUser_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            f.byLink(new String[]{"H.ManageNo_", "B.ODManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("SupCode_"))
            f.byField("H.SupCode_", headIn.getString("SupCode_"));

        // When the search text parses into a list, each item is matched exactly as a part code.
        // Otherwise the raw text is fuzzy-matched across several line fields.
        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0)
                f.byRange("B.PartCode_", items.toArray(new String[]{}));
            else
                f.byLink(new String[]{"B.PartCode_", "B.Desc_", "B.Spec_", "B.Unit_", "B.Remark_"}, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }

        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }

        if (headIn.hasValue("PartCode_")) {
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("Finish_")) {
            f.byField("B.Finish_", headIn.getInt("Finish_"));
        }

        // Only the start date is checked for a value, so ReceiveDateTo is read even when it is
        // empty.
        if (headIn.hasValue("ReceiveDateFrom")) {
            f.byBetween("b.ReceiveDate_", headIn.getFastDate("ReceiveDateFrom"), headIn.getFastDate("ReceiveDateTo"));
        }

        // 隐藏历史采购记录
        Variant ADay = new Variant();
        // When history hiding is on, ADay is filled with a number of days, and only orders dated
        // within that many days back from today are kept.
        if (HideHistory.isHideHistoryData(this, ADay))
            // 历史记录判断
            f.byParam(String.format("(H.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())));

        // When MaxRecord_ is not given, the result is capped at 500 rows.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        else
            f.setMaximum(500);

        if (headIn.hasValue("SalesCode_"))
            f.byField("H.SalesCode_", headIn.getString("SalesCode_"));
        // With user accreditation on, a row is kept only when both the part's and the supplier's
        // ObjType_ begin with an ObjCode_ granted to the current user.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), this.getUserCode()));
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), this.getUserCode()));
        }

        f.add("select H.ID_,H.SupCode_,C.ShortName_ as SupName,H.TBDate_,H.TBNo_,H.ManageNo_,H.SalesCode_,B.It_,C.VineCorp_,");
        f.add("B.PartCode_,B.Desc_,B.Spec_,B.Unit_,B.Num_,B.SpareNum_,B.LastInDate_,ps.Stock_,H.UpdateUser_,H.Status_,");
        f.add("b.InNum_,(B.Num_-B.InNum_+B.RetNum_) as NotFNum,B.OriUP_,B.OriAmount_,B.Finish_,H.Currency_,H.ExRate_,B.UPControl_,");
        f.add("H.ReceiveDate_,H.AppUser_,B.Remark_,B.FinishRemark_,B.Rate1_,B.Num1_,B.Unit1_,B.BoxOriUP_,B.ODManageNo_");
        f.add("from %s H inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "PurH", "PurB");
        f.add("inner join %s C on C.CorpNo_=H.CorpNo_ and C.Code_=H.SupCode_", "supinfo");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "PartStock");
        // SQL order is used by default; _exportSort_ re-sorts the output afterwards by manage
        // number, description and spec.
        f.setOrderText("order by H.TBDate_,H.TBNo_,B.It_,H.SupCode_");
        DataSet ds = f.openReadonly();

        boolean showSANotFNum = CorpConfig.purPlanShowSANotFNum(this);
        List<String> list = new ArrayList<>();
        DataSet allSAOutNum = new DataSet();
        DataSet allBGNum = new DataSet();
        // The per-line totals are loaded once for the whole result and looked up by "TBNo;It"
        // inside the loop, not queried per row. Only final sales-out records are counted here.
        if (showSANotFNum) {
            // The key must match the "pur" column built in SQL as PurNo_;PurIt_.
            list = ds.records().stream().map(item -> item.getString("TBNo_") + ";" + item.getString("It_")).toList();
            allSAOutNum = getSAOutNum(list, false);
            allBGNum = getBGNum(list);
        }
        while (ds.fetch()) {
            this.dataOut().append().current().copyValues(ds.current());
            String updateUser = dataOut().getString("UpdateUser_");
            String appUser = dataOut().getString("AppUser_");
            this.dataOut().setValue("UpdateName", userList.getName(updateUser));
            this.dataOut().setValue("AppName", userList.getName(appUser));

            if (showSANotFNum) {
                if ("".equals(ds.getString("VineCorp_"))) {
                    dataOut().setValue("SANotFNum", 0);
                } else {
                    double saNum = 0;
                    double bgNum = 0;
                    String pur = ds.getString("TBNo_") + ";" + ds.getString("It_");
                    if (allSAOutNum.locate("pur", pur))
                        saNum = allSAOutNum.getDouble("Num");
                    if (allBGNum.locate("pur", pur))
                        bgNum = allBGNum.getDouble("Num");
                    // SANotFNum is ordered minus shipped plus BG; for example Num_ 10, shipped 6
                    // and BG 1 give 5. Lines whose supplier has no VineCorp_ link always get 0.
                    dataOut().setValue("SANotFNum", ds.getDouble("Num_") - saNum + bgNum);
                }
            }

            // 根据用户价格权限进行隐藏单价
            if (showInUP == UserPriceControlEnum.upHide) {
                dataOut().setValue("OriUP_", 0);
                this.dataOut().setValue("OriAmount_", 0);
                this.dataOut().setValue("BoxOriUP_", 0);
            }
            // 添加业务员名称
            dataOut().setValue("SalesName", userList.getName(ds.getString("SalesCode_")));
            // 组装 tbNo 与 it
            dataOut().setValue("tbNoIt", String.format("%s-%s", ds.getString("TBNo_"), ds.getString("It_")));
        }
        if (headIn.hasValue("_exportSort_")) {
            dataOut().setSort(new String[]{"ManageNo_", "Desc_", "Spec_"});
        }
        return true;
    }

    /**
     * Returns one row per purchase line key, each taken from its own parenthesized subquery and
     * joined by "union all", so a key with no delivered quantity still yields a row whose Num is
     * null. Each entry must have the form "TBNo;It", because it is split on ";" and parts 0 and 1
     * are used; an empty list returns an empty DataSet without querying. With containsDraft, every
     * sales-out header with Status_ above -1 counts; otherwise only Status_ = 1.
     */
    private DataSet getSAOutNum(List<String> list, boolean containsDraft) {
        if (list.size() == 0)
            return new DataSet();
        MysqlQuery ds = new MysqlQuery(this);
        for (int i = 0; i < list.size(); i++) {
            String[] temp = list.get(i).split(";");
            ds.add("(select concat(b.PurNo_,';',b.PurIt_) as pur,sum(b.Num_) as Num from %s b", "transab");
            ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "transah");
            ds.add("where b.CorpNo_='%s' and b.PurNo_='%s' and b.PurIt_='%s'", this.getCorpNo(), temp[0], temp[1]);
            ds.add(containsDraft ? "and h.Status_>-1)" : "and h.Status_=1)");
            if (i != list.size() - 1) {
                ds.add("union all");
            }
        }
        ds.openReadonly();
        return ds;
    }

    /**
     * 单据调入检索
     *
     * @return true
     */
    public boolean Search_DA() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byParam("h.Status_<>-1");

        // exists() is used here rather than hasValue(), so a key sent with an empty value still
        // filters on that empty value.
        if (headIn.exists("SupCode_"))
            f.byField("h.SupCode_", headIn.getString("SupCode_"));

        // Without a specific order number, only non-final orders are listed, and without OrdNo_,
        // only orders with no manage number.
        if (headIn.exists("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        else
            f.byField("h.Final_", false);

        if (headIn.exists("OrdNo_"))
            f.byField("h.ManageNo_", headIn.getString("OrdNo_"));
        else
            f.byParam("(h.ManageNo_ = '' or h.ManageNo_ is null)");

        if (headIn.exists("Approval_"))
            f.byField("b.Approval_", headIn.getBoolean("Approval_"));
        if (headIn.exists("It_"))
            f.byField("b.It_", headIn.getInt("It_"));

        f.add("select h.TBNo_,h.TBDate_,h.SupCode_,h.ManageNo_,si.ShortName_,b.It_,");
        f.add("b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUp_,b.OriAmount_,ps.PurNum_,");
        f.add("ps.Stock_,b.Approval_,b.Remark_,b.ReceiveDate_,h.Remark_ as HRemark_ from %s h ", "PurH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "PurB");
        f.add("inner join %s si on si.CorpNo_=h.CorpNo_ and h.SupCode_=si.Code_ ", "supinfo");
        f.add("inner join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_ ", "PartStock");
        MysqlQuery cdsTmp = f.open();

        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * 采购入库时，原始采购单查询
     *
     * @return true
     */
    public boolean Search_DAToAA() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        // SupCode_ is always applied; only final orders with unfinished lines are candidates.
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.SupCode_", headIn.getString("SupCode_"));
        f.byField("b.Finish_", 0);
        f.byField("h.Final_", 1);
        if (headIn.hasValue("TB_")) {
            f.byField("h.TB_", headIn.getString("TB_"));
        }
        // Any value present in IsReturn_ filters on IsReturn_ = true.
        if (headIn.hasValue("IsReturn_")) {
            f.byField("h.IsReturn_", true);
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("It_")) {
            f.byField("b.It_", headIn.getInt("It_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            String manageNo = headIn.getString("ManageNo_");
            boolean containSpace = manageNo.contains(" ");
            // A manage number with several space-separated tokens is matched exactly against any
            // of them on the line field only. A single token uses a fuzzy match over the header
            // and the line.
            if (containSpace && manageNo.split(" ").length > 1) {
                f.byRange("b.ODManageNo_", manageNo.split(" "));
            } else {
                f.byLink(new String[]{"h.ManageNo_", "b.ODManageNo_"}, manageNo);
            }
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        // 指定公司增加按 b.Desc_ 和 b.Spec_ 搜索
        if ("224005".equals(this.getCorpNo())) {
            if (headIn.hasValue("Desc_")) {
                f.byParam(String.format("b.Desc_ like '%%%s%%'", headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
            }
            if (headIn.hasValue("Spec_")) {
                f.byParam(String.format("b.Spec_ like '%%%s%%'", headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
            }
        }

        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        }
        // Only lines with an outstanding quantity are offered: ordered minus received plus
        // returned must be above 0.
        f.byParam("(B.Num_-B.InNum_+RetNum_) > 0");
        if (PdmTools.enableUserAccredit(this))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), this.getUserCode()));

        f.add("select h.CorpNo_,h.TBNo_,h.TBDate_,h.SupCode_,h.RecCode_,b.It_,b.PartCode_,h.RecCode_,h.ManageNo_,h.CostCorpNo_,");
        f.add("(B.Num_-B.InNum_+RetNum_) as NotFNum,b.Desc_,b.Spec_,b.Num1_,b.Rate1_,b.Num_,b.Unit_,h.Currency_,h.PayType_,");
        f.add("b.SpareNum_,b.OriAmount_,b.GoodUP_,b.Discount_,b.OriUP_,h.Currency_,h.ReceiveDate_,b.UPControl_,h.WHCode_,");
        f.add("si.ShortName_ as RecName_,b.CWCode_,b.Remark_,b.InNum_,b.Unit1_,b.BoxOriUP_,b.BoxOriAmount_,b.ODManageNo_,h.OrderNo_");
        f.add("from %s b", "PurB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        f.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.RecCode_=si.Code_ ", "supinfo");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.setOrderText("order by h.TBNo_,b.It_");
        MysqlQuery cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);
        // The return path recomputes NotFNum from sales-out and BG totals, with drafts included.
        // The key list is made distinct, so each purchase line is queried only once.
        if (headIn.hasValue("IsReturn_")) {
            List<String> list = this.dataOut().records().stream()
                    .map(item -> item.getString("TBNo_") + ";" + item.getString("It_"))
                    .distinct()
                    .toList();
            DataSet allSAOutNum = getSAOutNum(list, true);
            DataSet allBGNum = getBGNum(list);
            while (dataOut().fetch()) {
                double saNum = 0;
                double bgNum = 0;
                String pur = dataOut().getString("TBNo_") + ";" + dataOut().getString("It_");
                if (allSAOutNum.locate("pur", pur))
                    saNum = allSAOutNum.getDouble("Num");
                if (allBGNum.locate("pur", pur))
                    bgNum = allBGNum.getDouble("Num");
                saNum -= bgNum;
                // When the shipped quantity, net of BG, reaches or exceeds the ordered quantity,
                // the row is dropped. Otherwise NotFNum becomes ordered minus net shipped; for
                // example Num_ 10, shipped 7 and BG 2 give net 5 and NotFNum 5. This replaces the
                // value computed by SQL.
                if (saNum >= dataOut().getDouble("Num_")) {
                    dataOut().delete();
                } else {
                    dataOut().setValue("NotFNum", dataOut().getDouble("Num_") - saNum);
                }
            }
        }
        return true;
    }

    /**
     * Same shape as getSAOutNum, but it sums quantities from final headers of type BG that point
     * back to each purchase line. Callers add this total back, so it offsets quantity already
     * counted as shipped. An empty list returns an empty DataSet.
     */
    private DataSet getBGNum(List<String> list) {
        if (list.size() == 0)
            return new DataSet();
        MysqlQuery ds = new MysqlQuery(this);
        for (int i = 0; i < list.size(); i++) {
            String[] temp = list.get(i).split(";");
            ds.add("(select concat(b.PurNo_,';',b.PurIt_) as pur,sum(b.Num_) as Num from %s b", "TranA2B");
            ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
            ds.add("where b.CorpNo_='%s' and b.PurNo_='%s' and b.PurIt_='%s' and h.Final_=1 and h.TB_='BG')", this.getCorpNo(), temp[0], temp[1]);
            if (i != list.size() - 1) {
                ds.add("union all");
            }
        }
        ds.openReadonly();
        return ds;
    }

    /**
     * 销售转采购时，原始凭证查询（销售出库单）
     *
     * @return true
     */
    public boolean searchSAToAB() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.SupCorpNo_", headIn.getString("SupCorpNo_"));
        f.byField("h.Final_", 1);
        // Rows whose purchase line is missing, because of the left join, or whose purchase line is
        // not finished, are kept.
        f.byParam("(pb.Finish_=0 or pb.Finish_ is null)");
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("It_")) {
            f.byField("b.It_", headIn.getInt("It_"));
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        }
        f.add("select b.*,pb.UPControl_,pb.CWCode_,pb.BoxOriUP_ from %s b", "transab");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "transah");
        f.add("left join %s pb on pb.CorpNo_=b.CorpNo_ and pb.TBNo_=b.PurNo_ and pb.It_=b.PurIt_", "PurB");
        f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery ds = f.openReadonly();
        // 遍历查询结果，若CWCode_为空，则查询物品资料表，取其CWCode_填入
        BatchCache<PartinfoEntity> findBatch = EntityQuery.findBatch(this, PartinfoEntity.class);
        // A CWCode_ missing on the purchase line is filled from the part record through a batch
        // cache; a part with no record leaves it empty.
        for (DataRow dataRow : ds) {
            if (!dataRow.hasValue("CWCode_")) {
                findBatch.get(dataRow.getString("PartCode_")).ifPresent(item -> dataRow.setValue("CWCode_", item.getCWCode_()));
            }
            dataOut().append().copyRecord(dataRow);
        }
        return true;
    }

    public interface Plugin_TAppTranDA_GetDetailData extends Plugin {
        void addBodyField(IHandle handle, DataSet cdsTmp, DataSet cdsTranB);
    }

    public boolean getPrintData() throws DataValidateException, ServiceExecuteException, UserNotFindException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("打印数据为空！"), dataIn.eof());

        DataSet dataOut = new DataSet();
        DataRow headOut = dataOut.head();

        MysqlQuery ds = new MysqlQuery(this);
        for (dataIn.first(); dataIn.fetch(); ) {
            String tbNo = dataIn.getString("TBNo_");
            String it = dataIn.getString("It_");
            if (dataIn.recNo() == 1) {
                this.setHead(headOut, tbNo);
            }

            ds.clear();
            ds.add("select b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.Remark_,h.ManageNo_ from %s b",
                    "PurB");
            ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
            ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), tbNo);
            if (!Utils.isEmpty(it))
                ds.add("and b.It_=%s", dataIn.getInt("It_"));
            ds.openReadonly();
            for (ds.first(); ds.fetch(); ) {
                String manageNo = ds.getString("ManageNo_");
                if (manageNo.contains("~"))
                    manageNo = manageNo.split("~")[0];
                String partCode = ds.getString("PartCode_");
                String remark = ds.getString("Remark_") + " " + manageNo + "，" + tbNo;
                if (!dataOut.locate("PartCode_;Remark_", partCode, remark)) {
                    dataOut.append();
                    dataOut.setValue("It_", dataOut.recNo());
                    dataOut.setValue("PartCode_", partCode);
                    dataOut.copyRecord(ds.current(), new String[]{"Desc_", "Spec_", "Num_", "Unit_"});
                    dataOut.setValue("Remark_", remark);
                    dataOut.setValue("TBNo_", tbNo);
                    dataOut.setValue("ManageNo_", manageNo);
                }
            }
        }
        dataOut.setSort(new String[]{"ManageNo_", "Desc_", "Spec_"});
        for (dataOut.first(); dataOut.fetch(); ) {
            dataOut.setValue("It_", dataOut.recNo());
        }

        this.dataOut().appendDataSet(dataOut);
        this.dataOut().head().copyValues(headOut);
        return true;
    }

    private void setHead(DataRow head, String tbNo) throws ServiceExecuteException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.Name_,c.ShortName_,h.RecCode_,h.ReceiveDate_,c.PayType_,");
        ds.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.WHCode_,h.UpdateUser_ from %s h", "PurH");
        ds.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_", "supinfo");
        ds.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        if (!ds.eof()) {
            // 取收货地址
            String recCode = "";
            if (!"".equals(ds.getString("RecCode_"))) {
                recCode = ds.getString("RecCode_");
            } else {
                recCode = ds.getString("SupCode_");
            }
            MysqlQuery ds_custinf = new MysqlQuery(this);
            ds_custinf.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_,Fax_");
            ds_custinf.add("from %s where CorpNo_='%s' and Code_='%s'", "supinfo", getCorpNo(), recCode);
            ds_custinf.open();
            head.setValue("TBDate_", ds.getFastDate("TBDate_"));
            head.setValue("TBNo_", ds.getString("TBNo_"));
            head.setValue("SupCode_", ds.getString("SupCode_"));
            head.setValue("SupName_", ds.getString("ShortName_"));
            head.setValue("Name_", ds.getString("Name_"));
            head.setValue("OurTel_", ds_custinf.getString("Tel1_")); // 对方电话
            head.setValue("Mobile_", ds_custinf.getString("Mobile_")); // 对方手机
            head.setValue("ManageNo_", ds.getString("ManageNo_"));
            if(ds.getString("ManageNo_").contains("~"))
                head.setValue("ManageNo_", ds.getString("ManageNo_").split("~")[1]);
            head.setValue("ReceiveDate_", ds.getFastDate("ReceiveDate_"));
            head.setValue("Contact_", ds_custinf.getString("Contact_")); // 对方联系人
            head.setValue("Fax_", ds_custinf.getString("Fax_"));
            head.setValue("PrintUser_", userList.getName(this.getUserCode()));
        }
        ReportOptions app = new ReportOptions(this);
        head.setValue("OurCorpName_", app.getCorpName());
    }

    public boolean GetDetailData() throws UserNotFindException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        List<Plugin_TAppTranDA_GetDetailData> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TAppTranDA_GetDetailData.class);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        if (headIn.hasValue("UserCode_")) {
            getSession().setProperty("user_code", headIn.getString("UserCode_"));
        }
        ReportOptions app = new ReportOptions(this);

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.Name_,c.ShortName_,h.RecCode_,h.ReceiveDate_,c.PayType_,");
        ds.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.WHCode_,h.UpdateUser_,c.ReportRemark_,");
        ds.add("h.PayRemark_,h.Currency_,h.MakeNo_");
        ds.add("from %s h", "PurH");
        ds.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_", "supinfo");
        ds.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        cdsTranH.copyValues(this.setHeadData(tbNo, ds, app));
        // 子表数据
        cdsTranB.appendDataSet(this.setBodyDatas(tbNo, pluginsList, ds, cdsTranH, app));

        if (headIn.getBoolean("ShowGenre")) {
            cdsTranB.head().setValue("MakeNo_", ds.getString("MakeNo_"));
            cdsTranB.head().setValue("Genre_", "");
            cdsTranB.head().setValue("GenreName_", "");
            ShowGenre(cdsTranB);
        }
        // 根据单号生成二维码
        String qrUrl = createQRCode(this, tbNo, "TFrmTranDA.modify");
        cdsTranH.setValue("QRCode_", qrUrl);

        return true;
    }

    // 创建二维码URL
    private String createQRCode(IHandle handle, String tbNo, String tranUrl) {
        QRCodeEntity qrEntity = new QRCodeEntity();
        qrEntity.setCorpNo_(this.getCorpNo());
        qrEntity.setData_(DataRow.of("corp_no_", this.getCorpNo(), "tb_no_", tbNo, "tran_url_", tranUrl).json());
        qrEntity.setName_(Lang.as("采购单二维码"));
        qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
        qrEntity.setIsLong_(true);
        qrEntity.setOrder_(tbNo);
        qrEntity.setClass_("FrmPhoneVerification");
        DataRow qrHeadIn = new DataRow().loadFromEntity(qrEntity);// 拿到二维码dataRow
        // 向生成二维码的服务发起调用
        DataSet svrQR = CspServer.target(ApiQRCode.class).create(this, qrHeadIn).elseThrow();
        // 根据返回来的DataSet判断是否成功了
        if (svrQR.isFail()) {
            log.error("采购单二维码生成失败 {}", svrQR.message(),
                    new KnowallException().add("headIn", qrHeadIn.json()));
            return "";
        }

        String qrcode = svrQR.getString("code_");
        String qrUrl = "";
        if (Utils.isNotEmpty(qrcode)) {
            // 获取外网URL的IP与端口
            MyConfig config = SpringBean.get(MyConfig.class);

            // 生成短码，成功则返回地址，失败返回空的字符串，不可以为 null
            String build = UrlRecord.builder(String.join("/", config.external(), "i")).build().getUrl();
            qrUrl = String.join(".", build, qrcode);
        }
        return qrUrl;
    }

    // 显示规格型号
    private void ShowGenre(DataSet cdsTranB) {
        if (cdsTranB.eof())
            return;
        String mkNo = cdsTranB.head().getString("MakeNo_");
        if (Utils.isEmpty(mkNo))
            return;
        String[] mkNos = mkNo.split(",");
        Set<OrdBodyEntity> ordB = EntityQuery.findMany(this, OrdBodyEntity.class, (Object[]) mkNos);
        List<String> list = ordB.stream().map(OrdBodyEntity::getPartCode_).toList();

        // 按条件查询到 BOMB
        DataSet bomB = new DataSet();
        if (!Utils.isEmpty(list)) {
            bomB = EntityQuery.findDataSet(this, Bomb.class,
                    o -> o.in("PartCode_", list).eq("Final_", 1)
            );
        }

        if (bomB.eof()) // ds 为空返回
            return;

        // 使用 stream api 取出所有 TBNo_
        Map<String, List<DataRow>> collect = bomB.records().stream()
                .collect(Collectors.groupingBy(i -> i.getString("TBNo_")));

        DataSet bomL1 = EntityQuery.findDataSet(
                this,
                BomL1Entity.class,
                q -> q.in("TBNo_", collect.keySet()));
        // 查询是否有对应记录
        if (bomL1.eof()) {
            return;
        }
        // 把设计规格取出来
        String genre = bomL1.getString("Genre_");
        BatchCache<PartAssemblyHEntity> findBatch;
        cdsTranB.first();
        findBatch = EntityQuery.findBatch(this, PartAssemblyHEntity.class);

        while (cdsTranB.fetch()) {
            // 如果料号一样则追加bomL1的备注
            if (bomL1.locate("PartCode_", cdsTranB.getString("PartCode_"))) {
                cdsTranB.setValue("Remark_", cdsTranB.getString("Remark_") + " "
                        + bomL1.getString("Remark_"));
            }
            // 最终规格编码
            if (Utils.isEmpty(genre)) {
                genre = bomL1.getString("Genre_");
            }
        }

        if (Utils.isEmpty(genre)) {
            return;
        }
        cdsTranB.head().setValue("Genre_", genre);
        cdsTranB.head().setValue("GenreName_", findBatch.getOrDefault(PartAssemblyHEntity::getName_, genre));
    }

    private DataSet setBodyDatas(String tbNo, List<Plugin_TAppTranDA_GetDetailData> pluginsList,
                                 MysqlQuery cdsTmp2, DataRow cdsTranH, ReportOptions app) {
        DataSet cdsTranB = new DataSet();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Rate1_,b.Spec_,b.Unit_,b.SpareNum_,b.Num1_,b.Num_,");
        cdsTmp.add("b.OriUP_,b.Remark_,b.ReceiveDate_,b.OriAmount_,b.SupAccept_,p.OldCode_,p.Remark_ as PartRemark,");
        cdsTmp.add("b.Unit1_,p.EnSpec_,p.Class1_,p.EnDesc_,p.Volume_,p.BoxNum_,b.BoxOriUP_,b.BoxOriAmount_,");
        cdsTmp.add("b.ODManageNo_,b.ODNo_,b.ODIt_ from %s b", "PurB");
        cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), tbNo);
        cdsTmp.add("order by b.It_");
        cdsTmp.open();

        PartInfoImage partImage = null;
        if ("184021".equals(getCorpNo()) || "194008".equals(getCorpNo())
                || StdCommon.CUSTOMER_HengWang(this)) {
            List<String> partCodes = cdsTmp.records().stream()
                    .map(item -> item.getString("PartCode_"))
                    .distinct()
                    .toList();
            partImage = new PartInfoImage(this, partCodes);
        }

        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), new String[]{"TBNo_", "It_", "PartCode_", "Desc_",
                    "Spec_", "Unit_", "Unit1_", "SpareNum_", "Rate1_", "Num1_", "Num_", "Remark_", "ReceiveDate_",
                    "SupAccept_", "OldCode_", "Class1_", "EnDesc_", "EnSpec_", "Volume_", "OriUP_", "OriAmount_",
                    "BoxNum_", "BoxOriUP_", "BoxOriAmount_", "ODManageNo_", "ODNo_", "ODIt_"});
            cdsTranB.setValue("ManageNo_", cdsTranH.getString("ManageNo_")); // 管理编号
            if (app.getShowInUP() == UserPriceControlEnum.upHide)
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);

            if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo())) {
                cdsTranB.setValue("PartCode",
                        Utils.copy(cdsTranB.getString("PartCode_"), 7, cdsTranB.getString("PartCode_").length()));
            }

            // 赠品
            if (cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_") && cdsTmp.getDouble("SpareNum_") > 0)
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTmp.getString("Remark_"));
            if ("204017".equals(getCorpNo()) && cdsTranB.getDouble("Rate1_") > 1) {
                cdsTranB.setValue("Num_", cdsTranB.getDouble("Num1_"));
                cdsTranB.setValue("Unit_", cdsTranB.getString("Unit1_"));
                cdsTranB.setValue("Remark_", String.format("%s/%s ",
                        Utils.formatFloat("#.####", cdsTmp.getDouble("Num_")), cdsTmp.getString("Unit_"))
                        + cdsTmp.getString("Remark_"));
            }
            if ("214009".equals(getCorpNo()))// 原单价为转换单价，此处转换
                cdsTranB.setValue("OriUP", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Rate1_"));
            // 产品库存
            cdsTranB.setValue("CurStock",
                    GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), cdsTranH.getString("WHCode_")));
            // 成品图片获取规则
            if ("184021".equals(getCorpNo()) || "194008".equals(getCorpNo())
                    || StdCommon.CUSTOMER_HengWang(this)) {
                cdsTranB.setValue("PDFImageUrl_", partImage.getPartImage(cdsTmp.getString("PartCode_")));
            }

            // 评审信息（214021）
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                setReviewInfo(cdsTranB.current());
            }
            pluginsList.forEach(plugins -> plugins.addBodyField(this, cdsTmp2, cdsTranB));
        }
        return cdsTranB;
    }

    // 评审信息（214021）
    private void setReviewInfo(DataRow current) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ConfigML_,ConfigGG_,ConfigBZGY_,ConfigTDYQ_ from %s", "t_reviewod");
        ds.add("where CorpNo_='%s' and ManageNo_='%s'", getCorpNo(), current.getString("ODManageNo_"));
        ds.openReadonly();
        if (ds.eof())
            return;

        // 获取评审信息
        current.setValue("ConfigML_", ds.getString("ConfigML_")).setValue("ConfigGG_", ds.getString("ConfigGG_"))
                .setValue("ConfigBZGY_", ds.getString("ConfigBZGY_"))
                .setValue("ConfigTDYQ_", ds.getString("ConfigTDYQ_"));
    }

    /**
     * 组装打印单据表头
     *
     * @param tbNo
     * @param cdsTmp
     * @param app
     * @return
     */
    private DataRow setHeadData(String tbNo, MysqlQuery cdsTmp, ReportOptions app) {
        var cdsTranH = new DataRow();
        if (!cdsTmp.eof()) {
            String recCode;
            if (!"".equals(cdsTmp.getString("RecCode_")))
                recCode = cdsTmp.getString("RecCode_");
            else
                recCode = cdsTmp.getString("SupCode_");

            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_,Fax_,TaxRate_,SupAccountNo_,PayDays_");
            cdsAddr.add("from %s where CorpNo_='%s' and Code_='%s'", "supinfo", this.getCorpNo(), Utils.safeString(recCode));
            cdsAddr.open();

            MysqlQuery bankInfo = new MysqlQuery(this);
            bankInfo.add("select Name_,AccountNo_,Code_,Remark_");
            bankInfo.add("from %s where CorpNo_='%s' and SupCode_='%s' and AccountNo_='%s'", "sup_bank_info", this.getCorpNo(), Utils.safeString(recCode), Utils.safeString(cdsAddr.getString("SupAccountNo_")));
            bankInfo.open();
            String bankName = null;
            String accountNo = null;
            String bankCode = null;
            String bankRemark = null;
            if (!bankInfo.eof()) {
                bankName = bankInfo.getString("Name_");
                accountNo = bankInfo.getString("AccountNo_");
                bankCode = bankInfo.getString("Code_");
                bankRemark = bankInfo.getString("Remark_");
            }
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("Name_", cdsTmp.getString("Name_"));
            cdsTranH.setValue("PayType_", cdsTmp.getString("PayType_"));
            cdsTranH.setValue("PayDays_", cdsAddr.getString("PayDays_"));
            cdsTranH.setValue("RecCode_", recCode);
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("OurAddress_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("OurTel_", cdsAddr.getString("Tel1_"));
            cdsTranH.setValue("Mobile_", cdsAddr.getString("Mobile_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("ReceiveDate_", cdsTmp.getFastDate("ReceiveDate_"));
            cdsTranH.setValue("ReportRemark_", cdsTmp.getString("ReportRemark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Fax_", cdsAddr.getString("Fax_"));
            cdsTranH.setValue("TaxRate_", cdsAddr.getString("TaxRate_"));
            cdsTranH.setValue("PayRemark_", cdsTmp.getString("PayRemark_"));
            cdsTranH.setValue("Currency_", cdsTmp.getString("Currency_"));
            cdsTranH.setValue("BankName_", bankName);
            cdsTranH.setValue("AccountNo_", accountNo);
            cdsTranH.setValue("BankCode_", bankCode);
            cdsTranH.setValue("BankRemark_", bankRemark);
            var appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", userList.getName(appUser));
            cdsTranH.setValue("UserMobile_", userList.get(appUser).map(UserInfoEntity::getMobile_).orElse(""));

            // 指定帐套的电话后附加传真
            if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo())) {
                cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_") + Lang.as("　传真：") + cdsAddr.getString("Fax_"));
            } else {
                cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_"));
            }
            String printUser = userList.getName(this.getUserCode());
            cdsTranH.setValue("PrintUser_", Utils.isEmpty(printUser) ? this.getUserCode() : printUser);

            // 指定帐套的 SalesName 显示传真
            if ("214007".equals(this.getCorpNo())) {
                cdsTranH.setValue("SalesName", cdsAddr.getString("Fax_"));
            } else {
                var saleName = cdsTmp.getString("SalesCode_");
                String salesName = userList.getName(saleName);
                cdsTranH.setValue("SalesName", Utils.isEmpty(salesName) ? saleName : salesName);
            }

            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            var updateUser = cdsTmp.getString("UpdateUser_");
            var updateName = userList.getName(updateUser);
            cdsTranH.setValue("UpdateUser_", Utils.isEmpty(updateName) ? updateUser : updateName);
            var userMobile = userList.get(updateUser).map(UserInfoEntity::getMobile_).orElse("");
            cdsTranH.setValue("UpdateUserMobile", userMobile);
        }
        // 公司抬头
        cdsTranH.setValue("OurCorpName_", app.getCorpName());
        // 公司编号
        cdsTranH.setValue("CorpNo_", this.getCorpNo());
        // 指定帐套显示工作流核准人
        if ("224005".equals(this.getCorpNo())) {
            cdsTmp.clear();
            cdsTmp.add("select b.FlowUser_ from %s h", "wf_flowh");
            cdsTmp.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and b.HUID_=h.UID_", "wf_flowb");
            cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s' and h.Status_=1", this.getCorpNo(), Utils.safeString(tbNo));
            cdsTmp.openReadonly();
            if (!cdsTmp.eof()) {
                var wf = new StringBuilder();
                cdsTmp.first();
                while (cdsTmp.fetch()) {
                    wf.append(String.format(Lang.as("%s已核准\n"), userList.getName(cdsTmp.getString("FlowUser_"))));
                }
                cdsTranH.setValue("WFFlow_", wf.substring(0, wf.length() - 1));
            }
        }
        return cdsTranH;
    }

    /**
     * 按传入的单号取得打印用的表头与表体
     *
     * @param dataIn
     * @return
     */
    @Override
    public DataSet GetDetailDatas(IHandle handle, DataSet dataIn) {
        var dataOut = new DataSet();
        DataRow headOut = dataOut.head();
        var headIn = dataIn.head();
        if (headIn.hasValue("UserCode_"))
            this.getSession().setProperty("user_code", headIn.getString("UserCode_"));
        ReportOptions app = new ReportOptions(this);

        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            MysqlQuery cdsTmp = new MysqlQuery(this);
            // 获取报表表头
            cdsTmp.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.Name_,c.ShortName_,h.RecCode_,h.ReceiveDate_,c.PayType_,");
            cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.WHCode_,h.UpdateUser_,c.ReportRemark_,");
            cdsTmp.add("h.PayRemark_,h.Currency_,h.MakeNo_");
            cdsTmp.add("from %s h", "PurH");
            cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_", "supinfo");
            cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), Utils.safeString(tbNo));
            cdsTmp.open();

            // 获取所有插件
            List<Plugin_TAppTranDA_GetDetailData> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppTranDA_GetDetailData.class);
            // 设置打印表头
            headOut.copyValues(setHeadData(tbNo, cdsTmp, app));
            // 设置打印表体
            dataOut.appendDataSet(setBodyDatas(tbNo, pluginsList, cdsTmp, headOut, app));
        }
        return dataOut.setOk();
    }

    @Override
    public boolean GetDetailDataList() throws UserNotFindException {
        DataSet dataSet = this.dataIn();
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        MysqlQuery cdsTmp = new MysqlQuery(this);

        // 获取主表
        cdsTmp.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.Name_,c.ShortName_,h.RecCode_,h.ReceiveDate_,c.PayType_,");
        cdsTmp.add("h.AppUser_,h.Remark_,h.SalesCode_,h.WHCode_,h.UpdateUser_,c.ReportRemark_,h.PayRemark_,h.Currency_");
        cdsTmp.add("from %s h", "PurH");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_", "supinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), Utils.safeString(dataSet.getString("tbNo")));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            String recCode;
            if (!"".equals(cdsTmp.getString("RecCode_")))
                recCode = cdsTmp.getString("RecCode_");
            else
                recCode = cdsTmp.getString("SupCode_");

            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_,Fax_,TaxRate_");
            cdsAddr.add("from %s where CorpNo_='%s' and Code_='%s'", "supinfo", this.getCorpNo(), Utils.safeString(recCode));
            cdsAddr.open();

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));

            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("OurAddress_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("ReceiveDate_", cdsTmp.getFastDate("ReceiveDate_"));

            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));

            cdsTranH.setValue("TaxRate_", cdsAddr.getString("TaxRate_"));
            cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));

            String printUser = userList.getName(this.getUserCode());
            cdsTranH.setValue("PrintUser_", Utils.isEmpty(printUser) ? this.getUserCode() : printUser);
            cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_"));
            cdsTranH.setValue("SalesName", userList.getName(cdsTmp.getString("SalesCode_")));
            cdsTranH.setValue("Currency_", cdsTmp.getString("Currency_"));
        }

        ReportOptions app = new ReportOptions(this);
        // 公司抬头
        cdsTranH.setValue("OurCorpName_", app.getCorpName());
        // 公司编号
        cdsTranH.setValue("CorpNo_", getCorpNo());

        // 指定帐套显示工作流核准人
        if ("224005".equals(getCorpNo())) {
            cdsTmp.clear();
            cdsTmp.add("select b.FlowUser_ from %s h", "wf_flowh");
            cdsTmp.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and b.HUID_=h.UID_", "wf_flowb");
            cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s' and h.Status_=1", this.getCorpNo(), Utils.safeString(dataSet.getString("tbNo")));
            cdsTmp.openReadonly();
            if (!cdsTmp.eof()) {
                var wf = new StringBuilder();
                cdsTmp.first();
                while (cdsTmp.fetch()) {
                    wf.append(String.format(Lang.as("%s已核准\n"), userList.getName(cdsTmp.getString("FlowUser_"))));
                }
                cdsTranH.setValue("WFFlow_", wf.substring(0, wf.length() - 1));
            }
        }

        while (dataSet.fetch()) {
            String tbNo = dataSet.getString("tbNo");
            int it = dataSet.getInt("it");

            cdsTmp.clear();
            // 获取报表表体
            cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Rate1_,b.Spec_,b.Unit_,b.SpareNum_,b.Num1_,b.Num_,");
            cdsTmp.add("b.OriUP_,b.Remark_,b.ReceiveDate_,b.OriAmount_,b.SupAccept_,p.Remark_ as PartRemark,");
            cdsTmp.add("b.Unit1_,p.EnSpec_,p.Class1_,p.EnDesc_,p.Volume_,h.ManageNo_");
            cdsTmp.add("from %s b", "PurB");
            cdsTmp.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "PurH");
            cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
            cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s'", this.getCorpNo(), Utils.safeString(tbNo), it);
            cdsTmp.open();

            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), new String[]{"TBNo_", "It_", "PartCode_",
                    "Desc_", "Spec_", "Unit_", "Unit1_", "SpareNum_", "Rate1_", "Num1_", "Num_", "Remark_",
                    "ReceiveDate_", "SupAccept_", "Class1_", "EnDesc_", "EnSpec_", "Volume_", "OriUP_",
                    "OriAmount_", "ManageNo_"}); // 货号

            // 设定不显示单价
            if (app.getShowInUP() == UserPriceControlEnum.upHide) {
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);
            }
            // 带出赠品
            if ((cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_")) && (cdsTmp.getDouble("SpareNum_") > 0))
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTmp.getString("Remark_"));
        }

        // 按品名、规格排序
        cdsTranB.setSort(new String[]{"Desc_", "Spec_"});
        return true;
    }

    /**
     * 按管理编号检查采购单是否已导入
     *
     * @return
     * @throws DataValidateException
     * @throws DataQueryException
     */
    @Override
    public boolean Search_DA_With_RRPTBNo() throws DataValidateException, DataQueryException {
        DataSet dataSet = this.dataIn();
        DataRow headIn = dataSet.head();

        String TBNo;
        TBNo = headIn.getString("TBNo_");
        if ("".equals(TBNo))
            throw new DataValidateException(Lang.as("采购单号不允许为空，请确认！"));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBNo_ from %s where CorpNo_=N'%s' and ManageNo_=N'%s' and Status_>=0", "PurH", getCorpNo(), Utils.safeString(TBNo));
        cdsTmp.open();

        if (cdsTmp.eof()) {
            throw new DataQueryException(Lang.as("该ERP采购单未导入系统，请确认！"));
        }
        return true;
    }

    @Override
    public boolean GetShoppingCartDetail() throws DataValidateException {
        String ATBNo;
        DataRow headIn = this.dataIn().head();
        String SupCode = headIn.getString("SupCode_");
        ATBNo = getExistsPurNo(SupCode);

        if ("".equals(ATBNo))
            throw new DataValidateException(Lang.as("您还没有往购物车里添加任何商品！"));

        BuildQuery f = new BuildQuery(this);

        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.SupCode_", SupCode);
        f.byField("h.TBNo_", ATBNo);

        f.add("select h.TBNo_,h.TBDate_,h.SupCode_,si.ShortName_,b.It_,");
        f.add("b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUp_,b.OriAmount_ from %s h ", "PurH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "PurB");
        f.add("inner join %s si on si.CorpNo_=N'%s' and h.SupCode_=si.Code_ ", "supinfo", getCorpNo());

        MysqlQuery cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);

        return true;
    }

    @Override
    public boolean RemovePartFromCart() {
        try (Transaction tx = new Transaction(this)) {
            String ATBNo;
            int AIt;

            DataRow headIn = this.dataIn().head();
            ATBNo = headIn.getString("TBNo_");
            AIt = headIn.getInt("It_");

            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s where CorpNo_=N'%S' and TBNo_=N'%s' and It_=%d", "PurB", getCorpNo(), Utils.safeString(ATBNo),
                    AIt);
            cdsTmp.open();

            if (!cdsTmp.eof())
                cdsTmp.delete();

            tx.commit();
        }

        return true;
    }

    /**
     * 更新采购单明细的审核状态，并按需生效采购单
     */
    @Override
    public boolean ApprovalDA() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            var NewStatus = dataIn.head().getInt("NewStatus_");

            dataIn.first();
            while (!dataIn.eof()) {
                String TBNo = dataIn.getString("TBNo_");
                String PartCode = dataIn.getString("PartCode_");
                int It = dataIn.getInt("It_");
                UpdatePurB(TBNo, PartCode, It, NewStatus);

                dataIn.next();
            }

            // 生效采购单
            if (dataIn.head().getBoolean("TakeEffect")) {
                List<String> tbNos = dataIn.records().stream().map(item -> item.getString("TBNo_")).distinct().toList();
                for (String tbNo : tbNos) {
                    ServiceSign svr = TradeServices.TAppTranDA.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1));
                    if (svr.isFail())
                        throw new DataValidateException(svr.message());
                }
            }
            tx.commit();
        }
        return true;
    }

    // 查找采购单变更记录
    public boolean search_PurLog() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("AppUser_"))
            f.byField("h.UpdateUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("Type_"))
            f.byField("h.Type_", headIn.getInt("Type_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.UpdateDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"h.Log_", "h.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // 如果启用用户权限，则判断权限表中是否有该商品的访问权限
        if (PdmTools.enableUserAccredit(this)) {
            // Only parts whose ObjType_ starts with one of the user's granted ObjCode_ values are
            // listed, so a grant on a parent class covers all of its sub-classes.
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.add("select h.TBNo_,h.Type_,h.PartCode_,pi.Desc_,pi.Spec_,h.OldNum_,h.NewNum_,h.Log_,h.UpdateUser_,");
        f.add("h.UpdateDate_,ph.ManageNo_ from %s h ", "PurLog");
        f.add("inner join %s ph on h.CorpNo_=ph.CorpNo_ and h.TBNo_=ph.TBNo_", "PurH");
        f.add("inner join %s pi on pi.CorpNo_=h.CorpNo_ and pi.Code_=h.PartCode_ ", "PartInfo");
        f.setOrderText("order by h.TBNo_,h.PartCode_,h.UpdateDate_");
        var ds = f.open();
        while (ds.fetch()) {
            var updateUser = ds.getString("UpdateUser_");
            // UpdateName_ is not stored in PurLog. It is filled per row from the user cache before
            // the row is copied out.
            ds.setValue("UpdateName_", userList.getName(updateUser));
            this.dataOut().append().copyRecord(ds.current());
        }
        return true;
    }

    public boolean copyTicket() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();
            String srcTB = dataIn.getString("srcTB");
            // Only the source and target types pass these checks. All other combinations stop the
            // run before any data is opened.
            DataValidateException.stopRun(Lang.as("暂只支持从DA、OD、BC单复制"), !"DA,OD,BC".contains(srcTB));

            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun(Lang.as("暂只支持复制到DA单"), !TBType.DA.name().equals(tarTB));

            TBType type;
            switch (TBType.of(srcTB)) {
                case OD -> type = TBType.OD;
                case BC -> type = TBType.BC;
                case BA -> type = TBType.BA;
                default -> type = TBType.DA;
            }
            // The source is opened with the type it was requested as, so head and body come from
            // the matching tables.
            var source = new CustomCredential(this, type);
            source.open(dataIn.getString("srcTBNo"), true);
            // An empty source would only add nothing to the target, so it is rejected outright.
            DataValidateException.stopRun(
                    String.format(Lang.as("单据编号 %s 单身为空，无法复制！"), source.getTbNo()),
                    source.getBody().size() == 0);

            var target = new CustomCredential(this, TBType.DA);
            target.open(dataIn.getString("targetTBNo"), true);
            // The target must be neither confirmed (Status_ = 1) nor final. Otherwise lines would
            // be added to a ticket that can no longer change.
            DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"),
                    target.head().getInt("Status_") == 1);
            DataValidateException.stopRun(Lang.as("调用错误，不允许修改已生效的单据！"),
                    target.head().getBoolean("Final_"));

            final MysqlQuery cdsSrcH = source.head();
            final MysqlQuery cdsSrcB = source.getBody();
            final MysqlQuery cdsTarH = target.head();
            final MysqlQuery cdsTarB = target.getBody();

            final String tarCurrency = cdsTarH.getString("Currency_");
            String srcCurrency = cdsSrcH.getString("Currency_");
            // Prices and amounts are copied without conversion, so both tickets must use the same
            // currency.
            DataValidateException.stopRun(Lang.as("调用错误，两张单据币别不同，不允许复制粘贴！"),
                    !tarCurrency.equals(srcCurrency));
            final boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String defCurrency = currencyRate.getDefaultCurrency(this);

            // 判断是否有重复录入的情况
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                String err = String.format(Lang.as("当前单据已经存在商品编号 %s 【%s,%s】，不允许重复添加！"), partCode,
                        cdsSrcB.getString("Desc_"), cdsSrcB.getString("Spec_"));
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            // 取出放置商品的预设仓别
            final TWHControl whs = TWHControl.getWHControl(this);
            final String WHCode = cdsTarH.getString("WHCode_");
            final String supCode = cdsTarH.getString("SupCode_");
            // 写入货品明细
            double totalAmount = 0;
            double totalBoxAmount = 0;
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            var um = new UpdateManager(this);
            um.setBookMonth(cdsTarH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            price.setCdNo(cdsTarH.getString("CDNo_"));
            // Every source part code is registered with the price lookup before the main loop, so
            // the price.of calls below can find them.
            cdsSrcB.forEach((row) -> price.prepare(row.getString("PartCode_")));
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");

                cdsTarB.append();
                // Stock counters, flags and UpdateKey_ are reset first, so no received or finished
                // state is carried over from the source.
                initPurB(cdsTarB);
                cdsTarB.setValue("CorpNo_", this.getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                // It_ follows the record position after append. With 3 existing lines, the first
                // copied line becomes 4.
                cdsTarB.setValue("It_", cdsTarB.recNo());
                cdsTarB.setValue("PartCode_", partCode);
                cdsTarB.setValue("Desc_", cdsSrcB.getString("Desc_"));
                cdsTarB.setValue("Spec_", cdsSrcB.getString("Spec_"));
                cdsTarB.setValue("Num_", cdsSrcB.getDouble("Num_"));
                cdsTarB.setValue("SpareNum_", cdsSrcB.getDouble("SpareNum_"));
                cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num1_"));
                cdsTarB.setValue("Remark_", cdsSrcB.getString("Remark_"));
                cdsTarB.setValue("Unit_", cdsSrcB.getString("Unit_"));
                cdsTarB.setValue("Rate1_", cdsSrcB.getDouble("Rate1_"));
                cdsTarB.setValue("Unit1_", cdsSrcB.getString("Unit1_"));
                if (cdsSrcB.exists("ReceiveDate_")) {
                    cdsTarB.setValue("ReceiveDate_", cdsSrcB.getDatetime("ReceiveDate_"));
                } else {
                    // Sources without a ReceiveDate_ column get today plus 3 days.
                    cdsTarB.setValue("ReceiveDate_", new FastDate().inc(Datetime.DateType.Day, 3));
                }
                // 取得当前单身仓别，如果没有默认使用表头仓别
                String cwCode = whs.getBodyWH(cdsSrcB, WHCode);
                // Every line needs a warehouse, either from the body or from the header WHCode_.
                DataValidateException.stopRun(Lang.as("单身仓别不允许为空"), "".equals(cwCode));

                // 取额外资料
                MysqlQuery cdsPart = new MysqlQuery(this);
                cdsPart.add("select InUP_ as OriUP_,CWCode_ from %s", "PartInfo");
                cdsPart.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), escapeSqlText(partCode));
                // Parts with Used_ of 2 or more are treated as absent, and copying them stops the
                // run.
                cdsPart.add("and Used_<2");
                cdsPart.open();
                DataValidateException.stopRun(String.format(
                        Lang.as("系统中不存在商品编号 %s【%s,%s】，无法添加！"), partCode,
                        cdsSrcB.getString("Desc_"), cdsSrcB.getString("Spec_")
                ), cdsPart.eof());

                // With per-line warehouse control on, the part's own CWCode_ replaces the body or
                // header warehouse.
                if (cwctrl) {
                    cwCode = cdsPart.getString("CWCode_");
                }
                // 取出当前商品的预设仓位,然后写进去
                cdsTarB.setValue("CWCode_", cwCode);

                double oriUP = 0d;
                // A foreign target currency under the currency-rate menu needs a supplier quote in
                // that currency. There is no fallback to the part's purchase price, and a zero
                // price stops the copy.
                if (isOrderMenu && !tarCurrency.equals(defCurrency)) {
                    oriUP = price.of(partCode)
                            .orGetCDPrice(tarCurrency, cdsTarB.getDouble("Num_"))
                            .get();
                    DataValidateException.stopRun(String.format(
                                    Lang.as("商品 %s,%s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！"),
                                    cdsSrcB.getString("Desc_"), cdsSrcB.getString("Spec_"),
                                    partCode, tarCurrency),
                            oriUP == 0);
                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", oriUP);

                    double boxOriUP = price.of(partCode)
                            .orGetCDPrice(tarCurrency, cdsTarB.getDouble("Num_"),
                                    cdsTarB.getString("Unit1_"))
                            .orElse(oriUP * cdsTarB.getDouble("Rate1_"));
                    cdsTarB.setValue("BoxOriUP_", boxOriUP);
                } else {
                    // Price order is quote, then base price, then PartInfo.InUP_. GoodUP_ always
                    // keeps InUP_, so Discount_ shows how the applied price compares with the list
                    // price.
                    oriUP = price.of(partCode)
                            .orGetCDPrice(0.0D).orGetBasePrice()
                            .orElse(cdsPart.getDouble("OriUP_"));
                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", cdsPart.getDouble("OriUP_"));
                    cdsTarB.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCDPrice(cdsTarB.getDouble("Num_"), cdsTarB.getString("Unit1_"))
                            .orElse(oriUP * cdsTarB.getDouble("Rate1_")));
                }
                SupProductPrice partPrice = price.of(partCode);
                cdsTarB.setValue("CDNo_", partPrice.getCdNo());
                cdsTarB.setValue("CDIt_", partPrice.getCdIt());

                // Discount_ is OriUP_ / GoodUP_ to two decimals. For example, 8 / 10 gives 0.8. A
                // zero on either side gives 1, which avoids dividing by zero.
                if (!(oriUP == 0.0d || cdsTarB.getDouble("GoodUP_") == 0.0d)) {
                    cdsTarB.setValue("Discount_", Utils.formatFloat("0.##", oriUP / cdsTarB.getDouble("GoodUP_")));
                } else {
                    cdsTarB.setValue("Discount_", 1);
                }
                // 未启用采购生效控制时，单身默认为已确认
                if (!OrdToPurFinal.isOn(this)) {
                    cdsTarB.setValue("Approval_", true); // 单身确认
                }
                if (isOrderMenu) {
                    cdsTarB.setValue("OriAmount_",
                            currencyRate.formatAmount(this, tarCurrency, cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_")));
                    cdsTarB.setValue("BoxOriAmount_",
                            currencyRate.formatAmount(this, tarCurrency, cdsTarB.getDouble("BoxOriUP_") * cdsTarB.getDouble("Num1_")));
                } else {
                    // Without the currency menu, amounts are rounded to two decimals instead of by
                    // the currency's rule.
                    cdsTarB.setValue("OriAmount_", Utils.roundTo(cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"), -2));
                    cdsTarB.setValue("BoxOriAmount_", Utils.roundTo(cdsTarB.getDouble("BoxOriUP_") * cdsTarB.getDouble("Num1_"), -2));
                }

                cdsTarB.post();

                // The totals are summed from the values after post, so they match what was stored
                // per line.
                totalAmount += cdsTarB.getDouble("OriAmount_");
                totalBoxAmount += cdsTarB.getDouble("BoxOriAmount_");

                //记录mrp在途量,在单据复制时使用
                var data = (MrpNumStockData) um.add(new MrpNumStockData());
                data.setDate(cdsTarH.getFastDate("TBDate_"));
                data.setCwCode(cdsTarB.getString("CWCode_"));
                data.setPartCode(cdsTarB.getString("PartCode_"));
                data.setPurNum(cdsTarB.getDouble("Num_"));
            }
            //更新在途量至库存档
            um.execute();
            // 写入单头金额
            cdsTarH.edit();
            // Header totals are increased, not replaced, because the target may already hold
            // lines.
            if (!isOrderMenu) {
                cdsTarH.setValue("Amount_", cdsTarH.getDouble("Amount_") + totalAmount);
                cdsTarH.setValue("TOriAmount_", cdsTarH.getDouble("TOriAmount_") + totalAmount);
            } else {
                // Amount_ is written first and then read back for TOriAmount_. Swapping these two
                // steps would convert the old amount. For example, an Amount_ of 100 at ExRate_ 7
                // gives 700 in the default currency.
                cdsTarH.setValue("Amount_", currencyRate.formatAmount(this, tarCurrency,
                        cdsTarH.getDouble("TOriAmount_") + totalAmount));
                cdsTarH.setValue("TOriAmount_", currencyRate.formatAmount(this,
                        currencyRate.getDefaultCurrency(this),
                        cdsTarH.getDouble("Amount_") * cdsTarH.getDouble("ExRate_")));
            }
            cdsTarH.setValue("BoxAmount_", cdsTarH.getDouble("BoxAmount_") + totalBoxAmount);
            cdsTarH.post();

            // Nothing is kept unless commit is reached. Any stop before this leaves the
            // transaction uncommitted when it closes.
            tx.commit();
            return true;
        }
    }

    /**
     * Quotes are doubled and backslashes are escaped so a part code can sit inside a quoted SQL
     * literal. A null value is returned as null.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private void initPurB(MysqlQuery dsB) {
        dsB.setValue("InNum_", 0.0);
        dsB.setValue("SpareIn_", 0.0);
        dsB.setValue("RetNum_", 0.0);
        dsB.setValue("Finish_", 0);
        dsB.setValue("SupAccept_", 0);
        dsB.setValue("Final_", false);
        dsB.setValue("UPControl_", 0);
        dsB.setValue("UpdateKey_", Utils.newGuid());
        dsB.setValue("Approval_", false);
    }

    /**
     * This appends one split purchase line for an existing part and logs it as a split with old
     * quantity 0 and new quantity ANum.
     */
    private void AppendPurB1(MysqlQuery cdsTranB, String ATBNo, String APartCode, Double ANum,
                             Double AInUP, boolean Approval, String ACWCode, double reqNum)
            throws DataQueryException {
        // 取出品名、规格
        MysqlQuery cdsPartInfo = new MysqlQuery(this);
        cdsPartInfo.add("select * from %s where CorpNo_='%s' and Code_='%s'", "PartInfo",
                this.getCorpNo(), escapeSqlText(APartCode));
        cdsPartInfo.open();
        if (cdsPartInfo.eof()) {
            // An unknown part code stops the run before the log entry or the line is written.
            throw new DataQueryException(String.format(Lang.as(" %s 商品编号不存在,禁止作业！"), APartCode));
        }
        purLog.savePurLog(this, PurLogType.拆分采购单, ATBNo, APartCode, 0.0, ANum,
                Lang.as("拆分采购明细增加采购明细"));
        cdsTranB.append();
        cdsTranB.setValue("CorpNo_", this.getCorpNo());
        cdsTranB.setValue("TBNo_", ATBNo);
        cdsTranB.setValue("It_", cdsTranB.size() + 1);
        cdsTranB.setValue("PartCode_", APartCode);
        cdsTranB.setValue("CWCode_", ACWCode);
        cdsTranB.setValue("Desc_", cdsPartInfo.getString("Desc_"));
        cdsTranB.setValue("Spec_", cdsPartInfo.getString("Spec_"));
        cdsTranB.setValue("Rate1_", cdsPartInfo.getDouble("BoxNum_"));
        cdsTranB.setValue("Unit1_", cdsPartInfo.getString("BoxUnit_"));
        cdsTranB.setValue("Num_", ANum);
        // A part without a box rate is treated as one unit per box, so Num1_ equals Num_.
        // Otherwise Num1_ = ANum / BoxNum_. For example, 24 / 12 = 2.
        if (cdsTranB.getDouble("Rate1_") == 0) {
            cdsTranB.setValue("Rate1_", 1.0).setValue("Num1_", cdsTranB.getDouble("Num_"));
        } else {
            cdsTranB.setValue("Num1_", ANum / cdsPartInfo.getDouble("BoxNum_"));
        }
        cdsTranB.setValue("SpareNum_", 0);
        cdsTranB.setValue("Unit_", cdsPartInfo.getString("Unit_"));
        cdsTranB.setValue("GoodUP_", AInUP);
        cdsTranB.setValue("Discount_", 1);
        cdsTranB.setValue("OriUP_", AInUP);
        cdsTranB.setValue("OriAmount_", ANum * AInUP);
        cdsTranB.setValue("Remark_", "");
        cdsTranB.setValue("ReceiveDate_", new FastDate());
        cdsTranB.setValue("InNum_", 0.0);
        cdsTranB.setValue("SpareIn_", 0.0);
        // RetNum_ holds the shortfall of reqNum over ANum, never negative. For example, reqNum 10
        // and ANum 6 give 4, while 6 and 10 give 0.
        if (reqNum - ANum > 0) {
            cdsTranB.setValue("RetNum_", reqNum - ANum);
        } else {
            cdsTranB.setValue("RetNum_", 0.0);
        }
        cdsTranB.setValue("Finish_", 0);
        cdsTranB.setValue("SupAccept_", 0);
        cdsTranB.setValue("Final_", false);
        cdsTranB.setValue("Approval_", Approval);
        cdsTranB.setValue("UPControl_", 0);
        if (cdsTranB.getDouble("Discount_") == 0) {
            cdsTranB.setValue("Discount_", 1.0);
            cdsTranB.setValue("GoodUP_", cdsTranB.getDouble("OriUP_"));
        }
        cdsTranB.setValue("UpdateKey_", Utils.newGuid());
        // The stored warehouse is always the company default from DefaultCWCode, whatever ACWCode
        // was set above.
        String WHCode = DefaultCWCode.getString(this);
        cdsTranB.setValue("CWCode_", WHCode);
        cdsTranB.post();
    }

    public interface Plugin_TAppTranDA_UpdateStatus3 extends Plugin {
        void UpdateStatus3_deleteProdayDetail(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB);
    }


    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException, DataValidateException, ServiceExecuteException, DataQueryException, WorkingException {
        String isDA = ATBNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外");
        boolean isAsync = DitengCommon.isAsync(this, dataIn().head());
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
        boolean isAsync = DitengCommon.isAsync(this, dataIn().head());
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

    /**
     * Lists purchase lines that have received more than was ordered. Receipts of type AB count as
     * plus and all other types as minus, and quantities are added up per part and purchase order.
     * For example, receipts of 60 and 50 against an order of 100 give OverNum_ 10.
     */
    public boolean searchMorePurNum() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // 公司代号
        f.byField("h.CorpNo_", getCorpNo());
        // 只取有采购单号的记录
        f.byParam("b.PurNo_<>'' and b.PurNo_ is not null");
        // 只取已生效的记录
        f.byField("b.Final_", true);

        if (headIn.exists("TBNo_")) {
            // 获取采购单的订单号TBNo_
            f.byField("b.PurNo_", headIn.getString("TBNo_"));
        }
        if (headIn.exists("SupCode_")) {
            // 获得供应商
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        }
        if (headIn.exists("SearchText_")) { // 快速搜索
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.exists("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        // Unlike the optional filters above, the date range always applies.
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_Begin"), headIn.getFastDate("TBDate_End"));
        f.add("select h.SupCode_,b.PurNo_,b.PurIt_,b.Desc_,b.Spec_,b.PartCode_,b.Unit_,");
        f.add("sum(case when h.TB_='AB' then b.Num_ else -b.Num_ end) as Num_, da.Num_ as PurNum_");
        //从交易详情表，调取一系列的信息
        f.add("from %s b ", new Object[]{"TranA2B"});
        //从采购收货表根据公司代号关联订单相等最为本表，调用订单号、供应商代号、交易类别、公司代号等
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"TranA2H"});
        //本表关联采购订货明细表拼接查询关联公司代号=公司代号，订单号=订单号，行号=行号
        f.add("inner join %s da on b.CorpNo_=da.CorpNo_ and b.PurNo_=da.TBNo_ and b.PurIt_=da.It_",
                new Object[]{"PurB"});
        // 按商品编号、采购单号分组，只取进货数量超过采购数量的记录
        f.setOrderText("group by b.PartCode_,b.PurNo_ having sum(case when h.TB_='AB' then b.Num_ else -b.Num_ end)>da.Num_");
        MysqlQuery ds = f.open();

        // Supplier names come from one batch cache rather than a lookup per row.
        DataSet dataOut = dataOut().appendDataSet(ds);
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));
            dataOut.setValue("OverNum_", dataOut.getDouble("Num_") - dataOut.getDouble("PurNum_"));
        }
        return true;
    }

    /**
     * Returns each receipt line of one part on one purchase order, with the sign rules of
     * searchMorePurNum, so the quantities add up to that search's Num_.
     */
    public boolean showInNumDetail() {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.PurNo_", headIn.getString("PurNo_"));
        f.byField("b.PartCode_", headIn.getString("PartCode_"));
        f.byField("b.Final_", true);

        f.add("select h.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        f.add("(case when h.TB_='AB' then b.Num_ else -b.Num_ end) as Num_");
        f.add("from %s b", new Object[]{"TranA2B"});
        f.add("inner join %s h on h.TBNo_=b.TBNo_ and h.CorpNo_=b.CorpNo_", new Object[]{"TranA2H"});
        MysqlQuery ds = f.open();
        dataOut().appendDataSet(ds);
        return true;
    }

    // 查询交期晚于采购日期加预设交期天数的采购单
    public boolean searchPurFront() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);

        // 获得公司代号
        f.byField("h.CorpNo_", getCorpNo());
        // 交易单已生效
        f.byField("h.Final_", true);
        if (headIn.hasValue("TBNo_")) {
            // 采购单号
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            // 采购日期
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("SupCode_")) {
            // 供应商代号
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        }
        // 采购订货单头全部栏位及商品的预设交期天数
        f.add("select h.*,pi.PurFrontDay_ from %s h ", new Object[]{"PurH"});
        // 公司代号和交易单号
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", new Object[]{"PurB"});
        // 根据 公司代号和商品代号关联
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", new Object[]{"PartInfo"});
        // 按照采购单号排序
        f.setOrderText("order by h.TBNo_");

        // 发送sql，赋值dataset
        MysqlQuery ds = f.open();

        DataSet dataOut = dataOut();
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);

        while (ds.fetch()) {
            // 预设交期前N天
            int purFrontDay = ds.getInt("PurFrontDay_");
            Datetime tbDate = ds.getFastDate("TBDate_");
            Datetime receiveDate = ds.getFastDate("ReceiveDate_");
            // Late means the order date plus the part's PurFrontDay_ falls strictly before
            // ReceiveDate_. For example, an order of the 1st with 5 days and delivery on the 8th
            // is late, while delivery on the 6th is not.
            if (tbDate.inc(Datetime.DateType.Day, purFrontDay).compareTo(receiveDate) < 0) {
                // 采购日期+预设交期前N天 小于交货日期（收货日）
                // 同一单号只输出一次
                if (!dataOut.locate("TBNo_", ds.getString("TBNo_"))) {
                    // 复制至DataOut
                    dataOut.append().copyRecord(ds.current(), new String[0]);
                    // 增加SupName_字段，根据供应商代号返回供应商名称
                    dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));
                    // 获取采购员代码，返回名称
                    String salesCode = dataOut.getString("SalesCode_");
                    dataOut.setValue("SalesName_", userList.getName(salesCode));
                }
            }
        }
        return true;
    }

    // 查询采购单详情
    public boolean searchPurFrontDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBDate_,h.ReceiveDate_,b.*,pi.PurFrontDay_ from %s b ", new Object[]{"PurB"});
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", new Object[]{"PurH"});
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", new Object[]{"PartInfo"});
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' ", new Object[]{getCorpNo(), sqlText(tbNo)});
        ds.open();
        while (ds.fetch()) {
            // 预设交期前N天
            int purFrontDay = ds.getInt("PurFrontDay_");
            Datetime tbDate = ds.getFastDate("TBDate_");
            Datetime receiveDate = ds.getFastDate("ReceiveDate_");
            if (tbDate.inc(Datetime.DateType.Day, purFrontDay).compareTo(receiveDate) < 0) {
                dataOut().append().copyRecord(ds.current(), new String[0]);
            }
        }
        return true;
    }

    /**
     * Finds parts bought more than once from the same supplier, counting detail lines across
     * effective orders.
     */
    public boolean searchPurRepeat() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // 获得公司代号
        f.byField("h.CorpNo_", getCorpNo());
        // 交易单已生效
        f.byField("h.Final_", true);
        if (headIn.hasValue("TBNo_")) {
            // 采购单号
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            // 采购日期
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("SupCode_")) {
            // 供应商代号
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"pi.Desc_", "pi.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        }
        // 供应商代号，商品编号数量，描述，规格
        f.add("select h.SupCode_,count(b.PartCode_) as Num_,pi.Desc_,pi.Spec_,b.PartCode_ from %s h ",
                new Object[]{"PurH"});

        // 公司代号和单据号相同
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", new Object[]{"PurB"});
        // 根据 公司代号和商品代号关联
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", new Object[]{"PartInfo"});
        // 供应商和商品数量大于 1
        f.setOrderText("group by h.SupCode_,b.PartCode_ having Num_>1 ");
        // 发送sql
        MysqlQuery ds = f.open();
        DataSet dataOut = dataOut();
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (ds.fetch()) {
            dataOut.append().copyRecord(ds.current(), new String[0]);
            dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));
        }
        return true;
    }

    /**
     * Supplier and part must both be given, and the date range always applies, unlike in
     * searchPurRepeat.
     */
    public boolean searchPurRepeatDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun(Lang.as("供应商不允许为空！"), "".equals(supCode));
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "".equals(partCode));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.It_,b.Num_,b.OriUP_,b.OriAmount_,pi.Desc_,pi.Spec_,pi.Unit_ from %s b ",
                new Object[]{"PurB"});
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", new Object[]{"PurH"});
        ds.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", new Object[]{"PartInfo"});
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' ", new Object[]{getCorpNo(), sqlText(partCode)});
        ds.add("and h.SupCode_='%s' and h.Final_=1 ", new Object[]{sqlText(supCode)});

        ds.add("and h.TBDate_ between '%s' and '%s' ",
                new Object[]{headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To")});
        ds.open();
        dataOut().appendDataSet(ds);

        return true;
    }

    /**
     * Doubles backslashes and single quotes so a value can sit inside a '...' literal in SQL built
     * by hand; null becomes an empty string.
     */
    private static String sqlText(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    //分交期资料下查--分交期操作
    public boolean splitDADetail() throws DataException {
        // All checks, the header/detail rewrites, the ERP uploads, the change log and the new
        // order run in one transaction; any DataQueryException thrown before commit leaves the
        // original order untouched.
        try (Transaction tx = new Transaction(this)) {
            //获取单头，单身资料
            DataRow headIn = dataIn().head();
            DataSet dataIn = dataIn();
            //获取前端需要修改的栏位
            String tbNo = headIn.getString("TBNo_");
            String remark = headIn.getString("Remark_");
            String receiveDate = headIn.getFastDate("ReceiveDate_").getDate();
            DataValidateException.stopRun(Lang.as("变更交期不允许为空！"), "".equals(receiveDate));

            //声明 旧资料
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            OpenTranDetail(cdsTranH, cdsTranB, tbNo);

            MysqlQuery dsAB = new MysqlQuery(this);

            //单号判断
            if (dataIn.size() == cdsTranB.size()) { //整张变分交期的单
                dataIn.first();
                //修改单身
                while (dataIn.fetch()) {
                    //单身判断
                    if (cdsTranB.locate("It_", dataIn.getString("It_"))) {
                        // These checks stop the run at the first blocking line, before any row is
                        // edited, so a line that is finished, partly received or has a draft
                        // receipt leaves the whole order as it was.
                        if (cdsTranB.getInt("Finish_") != 0 && !"".equals(receiveDate)) {
                            throw new DataQueryException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s 已完成或已结案，不允许拆分！"),
                                    tbNo, cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                        }
                        if (cdsTranB.getDouble("InNum_") != 0 && !"".equals(receiveDate)) {
                            throw new DataQueryException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s，已有入库，不允许拆分！"),
                                    tbNo, cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                        }
                        // ab单存在判断
                        String abNo = existDraftAB(dsAB, tbNo, cdsTranB.getInt("It_"));
                        if (!Utils.isEmpty(abNo)) {
                            throw new DataQueryException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s，存在草稿进货单 %s，不允许拆分！"),
                                    tbNo, cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_"), abNo));
                        }
                    }
                }
                // Read before edit so the change log can record the old delivery date next to the
                // new one.
                String oldReceiveDate = cdsTranH.getFastDate("ReceiveDate_").getDate();
                //修改单头收货日期
                cdsTranH.edit();
                cdsTranH.setValue("ReceiveDate_", receiveDate);
                cdsTranH.post();
                //上传erp
                SyncERP sync = new SyncERP(this);
                DataSet ds = new DataSet();
                ds.head().copyValues(cdsTranH.current());
                // ChangeReceiveDate tells the ERP upload that this is a date change only, not a
                // new order.
                ds.head().setValue("ChangeReceiveDate", true);
                ds.appendDataSet(cdsTranB);
                sync.upload(ds, "TranDA", ds);
                //添加更改记录
                TBChangeLog obj = new TBChangeLog();
                // Only the TBNo_ prefix decides the log type: a number starting with "DA" logs as
                // DA (purchase), any other number as DB (outsourcing).
                obj.setTb(tbNo.startsWith(TBType.DA.name()) ? TBType.DA.name() : TBType.DB.name());
                obj.setTbNo(tbNo);
                obj.setIt(0);
                obj.setField("ReceiveDate_");
                obj.setFieldName(String.format(Lang.as("%s交期"), tbNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外")));
                obj.setOldValue(oldReceiveDate);//旧交期
                obj.setNewValue(receiveDate);//新交期
                obj.setLog(remark);
                obj.save(this);
            } else {
                //部分分交期的单--需要拆分新的交易单
                //1赋值单头新数据
                DataSet newData = new DataSet();
                newData.head().copyValues(cdsTranH.current());
                //获取新单号
                String newTBNo;
                // A number from the caller is used as "DA" plus that text; with none given,
                // getNewTBNo derives one from the old number.
                if (headIn.hasValue("newTBNo")) {
                    String no = headIn.getString("newTBNo");
                    newTBNo = String.format("DA%s", no);
                } else {
                    newTBNo = getNewTBNo(tbNo);
                }
                newData.head().setValue("TBNo_", newTBNo);
                newData.head().setValue("ReceiveDate_", receiveDate);
                // The new order starts as a draft; append saves it in that state and update_status
                // then sets Status_ to 1.
                newData.head().setValue("Final_", 0);
                newData.head().setValue("Status_", 0);
                //上传erp2，结案--通知erp
                DataSet finishData = new DataSet();
                //2修改单身新数据
                dataIn.first();
                //修改单身--新交易单单身赋值
                while (dataIn.fetch()) {
                    //单身判断
                    if (cdsTranB.locate("It_", dataIn.getString("It_"))) {
                        if (cdsTranB.getInt("Finish_") != 0 && !"".equals(receiveDate)) {
                            throw new DataQueryException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s 已完成或已结案，不允许拆分！"),
                                    tbNo, cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                        }
                        if (cdsTranB.getDouble("InNum_") != 0 && !"".equals(receiveDate)) {
                            throw new DataQueryException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s，已有入库，不允许拆分！"),
                                    tbNo, cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                        }
                        // ab单存在判断
                        String abNo = existDraftAB(dsAB, tbNo, cdsTranB.getInt("It_"));
                        if (!Utils.isEmpty(abNo)) {
                            throw new DataQueryException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s，存在草稿进货单 %s，不允许拆分！"),
                                    tbNo, cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_"), abNo));
                        }
                        //修改单身--新交易单单身赋值
                        cdsTranB.edit();
                        // Moving a line rewrites its TBNo_ and It_ in place, so the line leaves
                        // the old order rather than being copied. It_ is renumbered by the
                        // position of the line in dataIn, so two lines sent in dataIn become 1 and
                        // 2 on the new order whatever their old numbers were.
                        cdsTranB.setValue("TBNo_", newTBNo);
                        cdsTranB.setValue("It_", dataIn.recNo());//多个货号重新赋值
                        //添加引用的交易单单号
                        cdsTranB.setValue("ODNo_", headIn.getString("newTBNo"));
                        cdsTranB.setValue("ODIt_", dataIn.recNo());
                        cdsTranB.post();

                        //上传数据赋值
                        finishData.append();
                        finishData.setValue("TBNo_", tbNo);
                        finishData.setValue("It_", dataIn.getString("It_"));
                        finishData.setValue("Value", "2");
                        finishData.setValue("FinishRemark_", Lang.as("拆分订单结案"));//结案原因
                        finishData.setValue("UpdateUser_", getUserCode());//结案人
                        finishData.setValue("UpdateDate_", new Datetime());//结案时间
                    }
                }

                //重新获取旧交易单单身，以便于重新计算金额
                OpenTranDetail(cdsTranH, cdsTranB, tbNo);
                double oriAmount = 0;
                cdsTranB.first();
                while (cdsTranB.fetch()) {
                    oriAmount += cdsTranB.getDouble("OriAmount_");
                }
                //修改单头金额
                cdsTranH.edit();
                // Without the currency-rate menu both totals are the raw sum. With it, Amount_ is
                // rounded in the order currency and TOriAmount_ is converted at ExRate_ into the
                // default currency. For example, a sum of 130 at rate 7 gives 910.
                if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    cdsTranH.setValue("Amount_", oriAmount);
                    cdsTranH.setValue("TOriAmount_", oriAmount);
                } else {
                    cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                    cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));
                }
                //修改单头资料
                cdsTranH.setValue("SyncStatus_", 0);
                cdsTranH.post();

                //新交易单单头赋值--保存
                TAppTranDA obj = Application.getBean(this, TAppTranDA.class);
                obj.dataIn().head().copyValues(newData.head());
                obj.append();

                //上传erp + 结案数据
                SyncERP syncFinish = new SyncERP(this);
                syncFinish.upload(dataIn, "FinishDA", finishData);

                //更新新交易单状态
                TAppTranDA app2 = Application.getBean(this, TAppTranDA.class);
                app2.dataIn().head().setValue("TBNo_", newTBNo);
                app2.dataIn().head().setValue("Status_", 1);
                app2.dataIn().head().setValue("SplitDA", true);
                app2.update_status();

                dataOut().head().setValue("TBNo_", newTBNo);
                //添加更改记录
                TBChangeLog objTB = new TBChangeLog();
                objTB.setTb(tbNo.startsWith(TBType.DA.name()) ? TBType.DA.name() : TBType.DB.name());
                objTB.setTbNo(newTBNo);
                objTB.setIt(0);
                objTB.setField("ReceiveDate_");
                objTB.setFieldName(String.format(Lang.as("%s交期"), tbNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外")));
                // The new order had no earlier delivery date, so the old value is left empty.
                objTB.setOldValue("");
                objTB.setNewValue(receiveDate);//新交期
                objTB.setLog(remark);
                objTB.save(this);
            }
            tx.commit();
        }
        return true;
    }

    /**
     * 返回关联该采购单序的草稿单据单号，不存在时返回空串
     */
    private String existDraftAB(MysqlQuery dsAB, String purNo, int purIt) {
        dsAB.clear();
        dsAB.add("select b.TBNo_ from %s h", "TranA2H");
        dsAB.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        SqlWhere where = dsAB.addWhere();
        where.eq("b.CorpNo_", getCorpNo());
        where.eq("b.PurNo_", purNo);
        where.eq("b.PurIt_", purIt);
        where.build();
        dsAB.add("and b.Final_=0 and h.Status_=0 and h.Final_=0");
        dsAB.openReadonly();
        return dsAB.eof() ? "" : dsAB.getString("TBNo_");
    }

    @Override
    public boolean changePurNum() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();
            String tbNo = headIn.getString("TBNo_");
            String remark = headIn.getString("Remark_");

            double num = headIn.getDouble("Num_");
            DataValidateException.stopRun(Lang.as("变更数量不允许为0！"), num == 0);
            // 判断是否允许变更数量大于
            boolean changeNumFree = "on".equals(Application.getBean(AllowChangeNumOriUPFree.class).getValue(this));
            // 开启单据
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            // 变更数量
            dataIn.first();
            // Each input row targets the detail line whose It_ matches; rows with no match are
            // skipped silently, but every matched line gets the same head Num_, so one call sets
            // all chosen lines to one quantity.
            while (dataIn.fetch()) {
                if (cdsTranB.locate("It_", dataIn.getString("It_"))) {
                    double oldNum = cdsTranB.getDouble("Num_");
                    String ordNo = cdsTranB.getString("ODNo_");
                    String ordIt = cdsTranB.getString("ODIt_");
                    String partCode = cdsTranB.getString("PartCode_");
                    // 如果关联的有成品信息，看数量限制
                    if (tbNo.startsWith(TBType.DB.name()) && !cdsTranH.getBoolean("MakeToDA_")) {
                        DataRow dataRow = new DataRow();
                        searchDBNumAndMakeNum(ordNo, ordIt, partCode, dataRow);
                        // For outsourcing orders linked to a production order, the delta (num -
                        // oldNum) is added to the quantity already outsourced; e.g. made 100,
                        // outsourced 90 with this line at 30, changing it to 45 gives 15 + 90 =
                        // 105 > 100 and is refused.
                        if ((num - oldNum) + dataRow.getDouble("Num_") > dataRow.getDouble("MakeNum_"))
                            throw new DataQueryException(String.format(Lang.as("商品 %s[%s] 的委外数量大于生产数量，不允许修改数量！"),
                                    partCode, cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
                    }
                    // The new quantity may never go below what has already been received, whatever
                    // the AllowChangeNumOriUPFree option says.
                    if (num < cdsTranB.getDouble("InNum_")) {
                        throw new DataQueryException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s，变更数量不允许小于入库数量"),
                                tbNo, cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                    }
                    // Increases are refused unless the option is "on"; decreases are always
                    // allowed down to InNum_.
                    if (num > oldNum && !changeNumFree)
                        throw new DataQueryException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s，变更数量不允许大于%s数量"), tbNo,
                                cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_"), tbNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外")));
                    // 采购单要回冲备料单
                    if (tbNo.startsWith(TBType.DA.name())
                            || (tbNo.startsWith(TBType.DB.name()) && cdsTranH.getBoolean("MakeToDA_"))) {
                        MrpNumStockData data = um.add(new MrpNumStockData());
                        data.setDate(cdsTranH.getFastDate("TBDate_"));
                        data.setCwCode(cdsTranB.getString("CWCode_"));
                        data.setPartCode(cdsTranB.getString("PartCode_"));
                        // This must run before Num_ is overwritten below, because the delta is
                        // taken from the stored value; e.g. 50 changed to 40 posts -10.
                        data.setPurNum(num - cdsTranB.getDouble("Num_"));
                    }
                    cdsTranB.edit();
                    cdsTranB.setValue("Num_", num);
                    cdsTranB.setValue("OriAmount_", num * cdsTranB.getDouble("OriUP_"));
                    // Box quantity is derived from the unit rate; Rate1_ of 0 gives an infinite or
                    // NaN value rather than an exception.
                    cdsTranB.setValue("Num1_", num / cdsTranB.getDouble("Rate1_"));
                    // Reads Num1_ just set above, so box amount uses the new box quantity.
                    cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"));
                    //备用料不计金额
                    if (cdsTranB.getDouble("SpareNum_") != 0) {
                        cdsTranB.setValue("SpareNum_", num);
                        cdsTranB.setValue("OriAmount_", 0);
                        cdsTranB.setValue("BoxOriAmount_", 0);
                    }
                    // 完工状态
                    if (cdsTranB.getDouble("InNum_") >= cdsTranB.getDouble("Num_")) {
                        if (EnableAutoFinishDA.isOn(this))
                            cdsTranB.setValue("Finish_", 2);
                        else
                            cdsTranB.setValue("Finish_", 1);
                        cdsTranB.setValue("SupAccept_", 2); // 验收状态
                    } else
                        cdsTranB.setValue("Finish_", 0);
                    cdsTranB.post();

                    // 更新成品单
                    if (tbNo.startsWith(TBType.DB.name()) && !cdsTranH.getBoolean("MakeToDA_")) {
                        MysqlQuery mq = new MysqlQuery(this);
                        mq.add("select * from %s b", "OrdB");
                        SqlWhere where = mq.addWhere();
                        where.eq("b.CorpNo_", this.getCorpNo());
                        where.eq("b.TBNo_", ordNo);
                        where.eq("b.It_", ordIt);
                        where.build();
                        mq.open();
                        // 如果不存在成品单，则异常
                        DataValidateException.stopRun(String.format(Lang.as("生产订单 %s 单序 %s 不存在！"), ordNo, ordIt), mq.eof());
                        // Kept before the update so downstream make-list bookkeeping runs only
                        // when the finish state actually changes.
                        int oldMKFinish = mq.getInt("MKFinish_");
                        mq.edit();
                        mq.setValue("MKFinish_", cdsTranB.getInt("Finish_"));
                        mq.post();
                        if (oldMKFinish != cdsTranB.getInt("Finish_")) {
                            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                                // 更新成品待制清单委外完工量，同步更新成品清单完成量
                                TAppTranAB.updateMakeListB(this, um, ordNo, partCode, mq.getString("CWCode_"), cdsTranB.getInt("Finish_"));
                            }
                        }
                    }
                    // One change-log record per changed line, holding old and new quantity plus
                    // the caller's remark.
                    TBChangeLog obj = new TBChangeLog();
                    obj.setTb(tbNo.startsWith(TBType.DA.name()) ? TBType.DA.name() : TBType.DB.name());
                    obj.setTbNo(tbNo);
                    obj.setIt(cdsTranB.getInt("It_"));
                    obj.setLog(remark);
                    obj.setField("Num_");
                    obj.setFieldName(String.format(Lang.as("%s数量"), tbNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外")));
                    obj.setOldValue(String.valueOf(oldNum));
                    obj.setNewValue(String.valueOf(num));
                    obj.save(this);
                }
            }
            // 变更数量后更新入库百分比、金额
            double purNum, inNum, oriAmount, boxAmount;
            purNum = inNum = oriAmount = boxAmount = 0;
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                purNum += cdsTranB.getDouble("Num_");
                inNum += cdsTranB.getDouble("InNum_");
                oriAmount += cdsTranB.getDouble("OriAmount_");
                boxAmount += cdsTranB.getDouble("BoxOriAmount_");
            }
            cdsTranH.edit();
            // Completion ratio is received over ordered; e.g. 30 received of 120 gives 0.25. A
            // zero total yields NaN or infinity.
            cdsTranH.setValue("Achieve_", inNum / purNum);
            // 如果启用了外币，则需要保存外币金额，其它情况外币金额=本币金额
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", oriAmount);
                cdsTranH.setValue("TOriAmount_", oriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.setValue("BoxAmount_", boxAmount);
            // Reset so the header is picked up again for outbound sync.
            cdsTranH.setValue("SyncStatus_", 0);
            cdsTranH.post();
            // 同步至别的erp系统
            SyncERP sync = new SyncERP(this);
            DataSet ds = new DataSet();
            ds.head().copyValues(cdsTranH.current());
            ds.head().setValue("ChangeReceiveDate", true);
            ds.appendDataSet(cdsTranB);
            // Head and all detail lines go together to the external sync, flagged as a
            // receive-date change.
            sync.upload(ds, "TranDA", ds);
            // 执行所有批量过账事务
            um.execute();
            tx.commit();
        }
        return true;
    }

    @Override
    public boolean changePurOriUP() throws TBNoNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();
            String tbNo = headIn.getString("TBNo_");
            String remark = headIn.getString("Remark_");
            double oriUP = headIn.getDouble("OriUP_");
            DataValidateException.stopRun(Lang.as("变更单价不允许为0！"), oriUP == 0);
            // 判断是否允许变更单价大于
            boolean changeOriUPFree = "on".equals(Application.getBean(AllowChangeNumOriUPFree.class).getValue(this));
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            OpenTranDetail(cdsTranH, cdsTranB, tbNo);
            //变更单价
            dataIn.first();
            while (dataIn.fetch()) {
                if (cdsTranB.locate("It_", dataIn.getString("It_"))) {
                    double oldOriUP = cdsTranB.getDouble("OriUP_");
                    // Price increases need the option switched on; decreases are always accepted.
                    if ((oriUP > oldOriUP) && (!changeOriUPFree))
                        throw new DataValidateException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s，变更单价不允许大于%s单价"), tbNo,
                                cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_"), tbNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外")));
                    cdsTranB.edit();
                    cdsTranB.setValue("OriUP_", oriUP);
                    cdsTranB.setValue("OriAmount_", oriUP * cdsTranB.getDouble("Num_"));
                    // Box price is derived from the unit price times the units per box; e.g. 2.5
                    // per unit at 12 per box gives 30.
                    cdsTranB.setValue("BoxOriUP_", oriUP * cdsTranB.getDouble("Rate1_"));
                    // Uses the stored Num1_, since only price changes here.
                    cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("BoxOriUP_") * cdsTranB.getDouble("Num1_"));
                    //如果是备用清单，单据金额为零
                    if (cdsTranB.getDouble("SpareNum_") != 0) {
                        cdsTranB.setValue("OriAmount_", 0);
                        cdsTranB.setValue("BoxOriAmount_", 0);
                    }
                    cdsTranB.post();
                    TBChangeLog objTB = new TBChangeLog();
                    objTB.setTb(tbNo.startsWith(TBType.DA.name()) ? TBType.DA.name() : TBType.DB.name());
                    objTB.setTbNo(tbNo);
                    objTB.setIt(cdsTranB.getInt("It_"));
                    objTB.setLog(remark);
                    objTB.setField("OriUP_");
                    objTB.setFieldName(String.format(Lang.as("%s单价"), tbNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外")));
                    objTB.setOldValue(String.valueOf(oldOriUP));
                    objTB.setNewValue(String.valueOf(oriUP));
                    objTB.save(this);
                }
            }
            //更新金额
            double oriAmount = 0;
            double boxAmount = 0;
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                oriAmount += cdsTranB.getDouble("OriAmount_");
                boxAmount += cdsTranB.getDouble("BoxOriAmount_");
            }
            cdsTranH.edit();
            //外币金额
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", oriAmount);
                cdsTranH.setValue("TOriAmount_", oriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));

            }

            cdsTranH.setValue("BoxAmount_", boxAmount);
            cdsTranH.setValue("SyncStatus_", 0);
            cdsTranH.post();

            // 同步至对方erp系统
            SyncERP sync = new SyncERP(this);
            DataSet ds = new DataSet();
            ds.head().copyValues(cdsTranH.current());
            ds.head().setValue("ChangeReceiveDate", true);
            ds.appendDataSet(cdsTranB);
            sync.upload(ds, "TranDA", ds);

            tx.commit();
        }
        return true;
    }

    //	返回采购单单头及单身（含商品分类）
    @Override
    public boolean getSortData() throws TBNoNotFindException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsPurH = new MysqlQuery(this);
        cdsPurH.add("select * from %s", "PurH");
        SqlWhere whereH = cdsPurH.addWhere();
        whereH.eq("CorpNo_", this.getCorpNo());
        whereH.eq("TBNo_", tbNo);
        whereH.build();
        cdsPurH.open();
        if (cdsPurH.eof())
            throw new TBNoNotFindException(tbNo);

        MysqlQuery cdsPurB = new MysqlQuery(this);
        // Inner join drops lines whose part code has no PartInfo row.
        cdsPurB.add("select b.*,pi.Class1_,pi.Class2_,pi.Class3_ from %s b", "PurB");
        cdsPurB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        SqlWhere whereB = cdsPurB.addWhere();
        whereB.eq("b.CorpNo_", this.getCorpNo());
        whereB.eq("b.TBNo_", tbNo);
        whereB.build();
        cdsPurB.open();

        // Detail lines are appended with their three product class columns for grouping by the
        // caller.
        this.dataOut().head().copyValues(cdsPurH.current());
        this.dataOut().appendDataSet(cdsPurB);
        return true;
    }

    @Override
    public boolean updateDescSpec() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.*,p.Desc_ as PDesc,p.Spec_ as PSpec,p.Unit_ as PUnit from %s b", "PurB");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", this.getCorpNo());
        where.eq("b.TBNo_", tbNo);
        where.build();
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("Desc_", ds.getString("PDesc"));
            ds.setValue("Spec_", ds.getString("PSpec"));
            ds.setValue("Unit_", ds.getString("PUnit"));
            ds.post();
        }
        return true;
    }

    /**
     * Builds the next revision number from the base before the first "-"; e.g. latest "DA001-3"
     * gives "DA001-4", and a latest without suffix gives tbNo + "-1".
     */
    private String getNewTBNo(String tbNo) throws DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        // Only the most recently inserted matching header, by UID_, is read.
        ds.setMaximum(1);
        ds.add("select * from %s ", "PurH");
        ds.add("where CorpNo_='%s' and TBNo_ like '%s%%' ", this.getCorpNo(), tbNo.split("-")[0]);
        ds.add("order by UID_ desc ");
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException(Lang.as("找不到单据编号：") + tbNo);
        } else {
            String[] arr = ds.getString("TBNo_").split("-");
            if (arr.length > 1) {
                return (arr[0] + "-" + (Integer.parseInt(arr[1]) + 1));
            } else
                return (tbNo + "-1");
        }
    }

    @Override
    public boolean updateRemark() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        // Each row is looked up by order number and line; rows whose line does not exist are
        // ignored without error.
        DataValidateException.stopRun(Lang.as("更新数据不允许为空"), dataIn.eof());
        while (dataIn.fetch()) {
            MysqlQuery cdsTmp = new MysqlQuery(this);
            String tbNo = dataIn.getString("TBNo_");
            String it = dataIn.getString("It_");
            String remark = dataIn.getString("Remark_");

            cdsTmp.add("select * from %s", "PurB");
            SqlWhere where = cdsTmp.addWhere();
            where.eq("CorpNo_", getCorpNo());
            where.eq("TBNo_", tbNo);
            where.eq("It_", it);
            where.build();
            cdsTmp.open();
            if (!cdsTmp.eof()) {
                cdsTmp.edit();
                cdsTmp.setValue("Remark_", remark);
                cdsTmp.post();
            }
        }
        return true;
    }

    @Override
    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空"));
        }
        // 操作
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "PurH");
        SqlWhere where = dsH.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        where.eq("TBNo_", tbNo);
        where.build();
        dsH.open();
        // 检查单据是否存在
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // 检查单据状态
        if (dsH.getInt("Status_") == 1) {
            throw new DataQueryException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        if (dsH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("该单据已作废，不允许撤销"));
        // 是否可以操作
        WorkflowConfig.updateFlowH_B(this, tbNo);
        dsH.edit();
        // Returning to status 0 puts the document back to draft and records who did it and when.
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }

     // 材料需求分析--------------------------------------------
    public boolean analysisMaterial() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("ml.CorpNo_", getCorpNo());
        // TBDate_To is read only when TBDate_From is present, so the caller must send both
        // together.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("ml.TBDate_", headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        }
        
        if (headIn.hasValue("Class1_")) 
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_")) 
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_")) 
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("Desc_")) 
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_")) 
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        if (headIn.hasValue("MaxRecord_")) 
            f.setMaximum(headIn.getInt("MaxRecord_"));

        // 未关闭
        f.byField("ml.Finish_", 0);
        // 仅取类型为空或 MBOM 的 BOM 明细
        f.byParam(String.format("l.BomType_='' or l.BomType_='%s'", "MBOM"));
        
        f.add("select ml.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,ps1.Stock_,sum(ml.NeedNum_) as DateNeedNum_,");
        f.add("l.PartCode_ as mPartCode_,s.Num_ as SumNeedNum_,ps1.PurNum_,ps2.Stock_ as MaterialStock_,");
        f.add("ps2.PurNum_ as MaterialPurNum_,pi2.Desc_ as mDesc,pi2.Spec_ as mSpec");
        f.add("from %s ml", "MakeListB");
        f.add("inner join %s pi on ml.CorpNo_=pi.CorpNo_ and ml.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s ps1 on ml.CorpNo_=ps1.CorpNo_ and ml.PartCode_=ps1.Code_", "PartStock");
        // Left joins keep parts that have no final BOM; those rows carry null material columns.
        // Only the first BOM line (It_=1) is joined, so each part shows at most one material.
        f.add("left join %s b on b.CorpNo_=ml.CorpNo_ and b.PartCode_=ml.PartCode_ and b.Final_=1", "BOMB");
        f.add("left join %s l on b.CorpNo_=l.CorpNo_ and b.TBNo_=l.TBNo_ and l.Final_=1 and l.It_=1", "BOML1");
        f.add("left join %s ps2 on l.CorpNo_=ps2.CorpNo_ and l.PartCode_=ps2.Code_", "PartStock");
        f.add("left join %s pi2 on l.CorpNo_=pi2.CorpNo_ and l.PartCode_=pi2.Code_", "PartInfo");

        // The subquery totals open need per part over all dates, so SumNeedNum_ ignores the date
        // range while DateNeedNum_ honours it.
        f.add("left join(select CorpNo_,PartCode_,Sum(NeedNum_) as Num_ from %s", "MakeListB");
        f.add("where CorpNo_='%s' and Finish_=0 group by PartCode_) s", getCorpNo());
        f.add("on s.CorpNo_= ml.CorpNo_ and ml.PartCode_=s.PartCode_");

        // The group clause is passed as the order text so it is appended after the generated WHERE
        // conditions.
        f.setOrderText("group by ml.PartCode_");
        MysqlQuery ds = f.openReadonly();

        dataOut().appendDataSet(ds);

        return true;
    }


    // 查询指定料号的需求明细--------------------------------------------
    public boolean searchMaterialDetail() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("ml.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("ml.TBDate_", headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        }
        
        if (headIn.hasValue("PartCode_")) 
            f.byField("ml.PartCode_", headIn.getString("PartCode_"));
        f.byField("ml.Finish_", 0);

        f.add("select ml.PartCode_,ml.OrdNo_,pi.Desc_,pi.Spec_,ml.TBDate_,ml.NeedNum_ from %s ml", "MakeListB");
        f.add("inner join %s pi on ml.CorpNo_=pi.CorpNo_ and ml.PartCode_=pi.Code_", "PartInfo");

        MysqlQuery ds = f.openReadonly();

        dataOut().appendDataSet(ds);

        return true;
    }

    public boolean getDetailIn() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String purNo = headIn.getString("PurNo_");
        int purIt = headIn.getInt("PurIt_");

        // The message names the order kind from the number's prefix: a DA prefix reads as
        // purchase, anything else as outsourcing. The check fires only when the number is empty.
        DataValidateException.stopRun(
                String.format(Lang.as("%s单号不允许为空！"),
                        purNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外")),
                Utils.isEmpty(purNo));
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.PurNo_", purNo);
        if (headIn.hasValue("PurIt_")) {
            f.byField("b.PurIt_", purIt);
        }
        f.byField("b.Final_", true);

        f.add("select b.TBNo_,b.It_,b.Desc_,b.Spec_,b.PartCode_,b.Unit_,b.Remark_,h.TBDate_,h.ManageNo_,");
        // Document numbers starting with "A" count as receipts and keep a positive quantity; any
        // other prefix is treated as a return and negated.
        f.add("(case when left(b.TBNo_,1)='A' then b.Num_ else -b.Num_ end) as InNum_");
        f.add("from %s b", "TranA2B");
        f.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H");
        f.add("inner join %s o", "PurB");
        f.add("on b.CorpNo_=o.CorpNo_ and b.PurNo_=o.TBNo_ and b.PurIt_=o.It_");

        f.openReadonly();

        dataOut().appendDataSet(f.dataSet());

        return true;
    }

    public boolean Updata_PayRemark() throws TBNoNotFindException {

        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String payRemark = headIn.getString("PayRemark_");

        MysqlQuery ds = new MysqlQuery(this);
        // Only the payment remark is overwritten; the order is looked up within the current
        // company, and a missing number raises an error.
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "PurH", getCorpNo(), Utils.safeString(tbNo));
        ds.open();

        if (ds.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        ds.edit();
        ds.setValue("PayRemark_", payRemark);
        ds.post();

        return true;
    }

    @DataValidates({
            @DataValidate(value = "TBNo_", message = "%s 不允许为空！"),
            @DataValidate(value = "It_", message = "%s 不允许为空！") })
    public boolean getBomDetail() throws DataQueryException {
        DataRow headIn = this.dataIn().head();
        String daNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBDate_,b.TBNo_,b.PartCode_,b.Num_,b.Desc_,b.Spec_");
        ds.add("from %s b", "PurB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s'", getCorpNo(), Utils.safeString(daNo),
                Utils.safeString(it));
        ds.openReadonly();

        // Item lookup is restricted to the current company; an unknown number and item pair stops
        // before any output is filled.
        if (ds.eof())
            throw new DataQueryException(String.format(Lang.as("采购单 %s-%s 不存在！"), daNo, it));
        String partCode = ds.getString("PartCode_");
        double num = ds.getDouble("Num_");
        
        dataOut().head().setValue("PartCode_", partCode);
        dataOut().head().setValue("Num_", num);
        dataOut().head().setValue("TBDate_", ds.getFastDate("TBDate_"));
        dataOut().head().setValue("Desc_", ds.getString("Desc_"));
        dataOut().head().setValue("Spec_", ds.getString("Spec_"));
        
        PartInfoImage partImage = new PartInfoImage(this, List.of(partCode));
        dataOut().head().setValue("ImageUrl_", partImage.getPartImage(partCode));

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_ from %s", "BOMB");
        dsB.add("where CorpNo_='%s' and PartCode_='%s' and Final_=1", getCorpNo(), Utils.safeString(partCode));
        dsB.openReadonly();
        
        DataSet dataL1 = new DataSet();
        DataSet dataL2 = new DataSet();
        
        // Only the first final BOM found for the part is used when several match.
        if (!dsB.eof()) {
            String tbNo = dsB.getString("TBNo_");
            // 查找物料明细
            MysqlQuery dsL1 = new MysqlQuery(this);
            dsL1.add("select l1.It_,l1.PartCode_,p.Desc_,p.Spec_,l1.AssNum_,l1.LoseRate_,l1.FixedLoss_,l1.BaseNum_,");
            dsL1.add("l1.Remark_,l1.ProcCode_,bp.Name_");
            dsL1.add("from %s l1", "BOML1");
            dsL1.add("inner join %s p on l1.CorpNo_=p.CorpNo_ and l1.PartCode_=p.Code_", "PartInfo");
            dsL1.add("inner join %s bp on l1.CorpNo_=bp.CorpNo_ and l1.ProcCode_=bp.Code_", "BOMProcess");
            dsL1.add("where l1.CorpNo_='%s' and l1.TBNo_='%s' and (l1.BomType_='' or l1.BomType_='%s')", getCorpNo(), Utils.safeString(tbNo), "MBOM");
            dsL1.openReadonly();
            
            dataL1.appendDataSet(dsL1);
            // 计算用料数
            while (dataL1.fetch()) {
                // Required quantity = order quantity × AssNum_ / BaseNum_ × (1 + LoseRate_) +
                // FixedLoss_; e.g. 100 × 2 / 1 × 1.05 + 3 = 213. A BaseNum_ of 0 yields an
                // infinite or NaN value, since the divisor is not checked.
                dataL1.setValue("NeedNum_", num * dataL1.getDouble("AssNum_") / dataL1.getDouble("BaseNum_")
                        * (1 + dataL1.getDouble("LoseRate_")) + dataL1.getDouble("FixedLoss_"));
            }
            
            // 查找工序
            MysqlQuery dsL2 = new MysqlQuery(this);
            dsL2.add("select l2.It_,l2.ProcCode_,bp.Name_,l2.Remark_");
            dsL2.add("from %s l2", "BOML2");
            dsL2.add("inner join %s bp on l2.CorpNo_=bp.CorpNo_ and l2.ProcCode_=bp.Code_", "BOMProcess");
            dsL2.add("where l2.CorpNo_='%s' and l2.TBNo_='%s'and (l2.BomType_='' or l2.BomType_='%s')", getCorpNo(), Utils.safeString(tbNo), "MBOM");
            dsL2.openReadonly();
            
            dataL2.appendDataSet(dsL2);
        }else {
            // 赋值空的十行
            for (int i = 1; i <= 10; i++) {
            
                dataL1.append();
                dataL1.setValue("It_", i).setValue("Name_", "");
                dataL1.setValue("PartCode_", "").setValue("Desc_", "").setValue("Spec_", "");
                dataL1.setValue("AssNum_", 0).setValue("LoseRate_", 0).setValue("BaseNum_", 0);
                dataL1.setValue("NeedNum_", 0).setValue("Remark_", "").setValue("ShowNull", true);
                
                dataL2.append();
                dataL2.setValue("It_", i).setValue("ProcCode_", "");
                dataL2.setValue("Name_", "").setValue("Remark_", "").setValue("ShowNull", true);
            }
        }
        // The material and process lists travel as JSON strings in two separate output rows, Out1
        // and Out2, rather than as nested data sets.
        dataOut().append().setValue("Out1", dataL1.json());
        dataOut().append().setValue("Out2", dataL2.json());

        return true;
    }

    @WebMethod("商品料号查询，采购专用")
    public DataSet SelectProduct(IHandle handle, DataSet dataIn) throws Exception {
        return new SelectProduct_forPur(handle).execute(dataIn);
    }

    @WebMethod("采购作业：根据订单用料表，生成采购单草稿")
    public DataSet AppendShopingCar(IHandle handle, DataSet dataIn) throws Exception {
        return new MakeList_toDA(handle).execute(dataIn);
    }


    @WebMethod("查询待审核的采购明细")
    public DataSet Search_ApprovalDA(IHandle handle, DataSet dataIn) throws Exception {
        return new TAppTranDA_approvalDA(handle).execute(dataIn);
    }

    @WebMethod(value = "更新采购数量")
    public DataSet updatePurNum(IHandle handle, DataSet dataIn) throws Exception {
        return new TAppTranDA_updatePurNum(handle).execute(dataIn);
    }

    
    @WebMethod("更新供应商代码")
    public DataSet updateSup(IHandle handle, DataSet dataIn) throws Exception {
        return new TAppTranDA_updateSup(handle).execute(dataIn);
    }

    @WebMethod("合并采购明细")
    public DataSet mergeDetail(IHandle handle, DataSet dataIn) throws Exception {
        return new TAppTranDA_mergeDetail(handle).execute(dataIn);
    }

    @DataValidates({@DataValidate("TBNo_"), @DataValidate("It_")})
    public DataSet deleteDetail(IHandle handle, DataRow headIn) 
        throws TBNoNotFindException, DataValidateException, DataQueryException, WorkingException {
        // The permission check runs before any row is read or changed, so a refused caller leaves
        // the order untouched.
        if (!SecurityPolice.check(this, "purchase.order", "update")) {
            throw new DataValidateException(Lang.as("您没有采购单修改权限，无法删除明细"));
        }
        
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");

        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery dsB = new MysqlQuery(handle);
        OpenTranDetail(dsH, dsB, tbNo);

        // The item number must exist in this order's detail; a missing one raises an error instead
        // of deleting nothing silently.
        if (!dsB.locate("It_", it)) {
            throw new DataQueryException(String.format(Lang.as("单号 %s 中不存在序 %s 的明细，无法删除！"), tbNo, it));
        }

        dsB.delete();

        // Renumbers the remaining rows 1..n in their current order after the delete, so item
        // numbers stay dense, and re-sums the header totals from what is left; an emptied order
        // ends with all totals at zero.
        double oriAmount = 0, boxOriAmount = 0;
        // first() rewinds before the loop because fetch() advances the cursor; without it rows
        // before the deleted one would be skipped.
        dsB.first();
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("It_", dsB.recNo());
            dsB.post();
            oriAmount = oriAmount + dsB.getDouble("OriAmount_");
            boxOriAmount = boxOriAmount + dsB.getDouble("BoxOriAmount_");
        }
        dsH.edit();
        if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
            dsH.setValue("Amount_", oriAmount);
            dsH.setValue("TOriAmount_", oriAmount);
        } else {
            // With the currency-rate menu on, Amount_ is kept in the order's own currency while
            // TOriAmount_ is converted with ExRate_ into the default currency; e.g. 100.00 at rate
            // 7.1 gives 710.00.
            dsH.setValue("Amount_", currencyRate.formatAmount(handle, dsH.getString("Currency_"), oriAmount));
            dsH.setValue("TOriAmount_", currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle),
                    oriAmount * dsH.getDouble("ExRate_")));
        }
        dsH.setValue("BoxAmount_", boxOriAmount);
        dsH.setValue("UpdateUser_", handle.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        return new DataSet().setState(1);
    }

    @DataValidates({
            @DataValidate(value = "TBNo_", message = "采购单号不允许为空！"),
            @DataValidate(value = "SupCode_", message = "供应商代码不允许为空！")
    })
    public DataSet changeSup(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataValidateException, WorkingException, SupNotFindException, PartNotFindException {
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = dataIn.head().getString("TBNo_");
            String supCode = dataIn.head().getString("SupCode_");
            DataValidateException.stopRun(Lang.as("传入数据为空，请勾选需要变更的明细！"), dataIn.eof());
            MysqlQuery dsH = new MysqlQuery(handle);
            MysqlQuery dsB = new MysqlQuery(handle);
            // 打开采购单，如果传入采购明细等与采购单等量，直接update采购单主表供应商
            OpenTranDetail(dsH, dsB, tbNo);
            // Equal counts are treated as a full selection: the whole order moves to the new
            // supplier by editing the header only, and no new order is created. The counts are
            // compared, not the It_ values, so a selection with the same size but a different set
            // of lines still takes this path.
            if (dataIn.size() == dsB.size()) {
                // If the supplier is unchanged, nothing is written and the transaction is never
                // committed; the returned DataSet has no TBNo_ in its head.
                if (supCode.equals(dsH.getString("SupCode_")))
                    return new DataSet().setState(1);
                dsH.edit();
                dsH.setValue("SupCode_", supCode);
                dsH.setValue("RecCode_", supCode);
                dsH.setValue("UpdateUser_", handle.getUserCode());
                dsH.setValue("UpdateDate_", new Datetime());
                dsH.post();
            } else {
                // 如果不全为所有数据，则为拆单操作
                DataSet newData = new DataSet();
                // 遍历传入变更内容，添加至新表，更改原，更改金额
                dataIn.first();
                while (dataIn.fetch()) {
                    int it = dataIn.getInt("It_");
                    double num = dataIn.getDouble("Num_");
                    // Lines in dataIn whose It_ is not on the order are skipped silently and are
                    // not carried to the new order.
                    if (dsB.locate("It_", it)) {
                        // Moving more than the ordered quantity is rejected. Moving less splits
                        // the line, and moving exactly the ordered quantity moves the whole line.
                        if (num > dsB.getDouble("Num_")) {
                            throw new DataValidateException(String.format(Lang.as("序 %s 变更数量不允许大于订单数量"), it));
                        }
                        // 添加至变更表
                        newData.append();
                        // The row is copied before dsB is edited, so the new line starts from the
                        // original quantity and prices; only Num_ is then overwritten.
                        newData.copyRecord(dsB.current());
                        if (num != dsB.getDouble("Num_")) {
                            newData.setValue("Num_", num);
                            // 更改明细
                            dsB.edit();
                            dsB.setValue("Num_", dsB.getDouble("Num_") - num);
                            // Rate1_ converts units to packages. A zero rate is treated as 1, so
                            // Num1_ falls back to Num_ and no division by zero occurs. For
                            // example, 100 remaining with Rate1_ 12 gives Num1_ 8.33.
                            dsB.setValue("Num1_", dsB.getDouble("Rate1_") != 0 ? dsB.getDouble("Num_") / dsB.getDouble("Rate1_") : dsB.getDouble("Num_"));
                            dsB.setValue("OriAmount_", dsB.getDouble("Num_") * dsB.getDouble("OriUP_"));
                            dsB.setValue("BoxOriAmount_", Utils.roundTo(dsB.getDouble("Num1_") * dsB.getDouble("BoxOriUP_"), -2));
                            // A line that has a spare quantity is treated as all-spare. Both parts
                            // keep SpareNum_ equal to their own Num_, and the remaining line's
                            // amounts are zeroed.
                            if(dsB.getDouble("SpareNum_") != 0) {
                                dsB.setValue("SpareNum_", dsB.getDouble("Num_"));
                                dsB.setValue("OriAmount_", 0);
                                dsB.setValue("BoxOriAmount_", 0);
                                newData.setValue("SpareNum_", num);
                            }
                            dsB.post();
                        } else {
                            // 变更数量等于原数量则直接删除采购明细
                            dsB.delete();
                        }
                    }
                }
                // The new number is taken only after the original lines are adjusted, and it must
                // exist before headers and lines are copied under it.
                String newTBNo = BuildTBNo.CreateOfTB(handle, TBType.DA);
                // 生成新采购单
                MysqlQuery dsNewH = new MysqlQuery(handle);
                // The query selects by the old TBNo_ only to open the PurH table for an append;
                // the copied record is then given the new number.
                dsNewH.add("select * from %s", "PurH");
                SqlWhere whereH = dsNewH.addWhere();
                whereH.eq("CorpNo_", handle.getCorpNo());
                whereH.eq("TBNo_", tbNo);
                whereH.build();
                dsNewH.open();
                dsNewH.append();
                dsNewH.copyRecord(dsH.current());
                dsNewH.setValue("TBNo_", newTBNo);
                dsNewH.setValue("SupCode_", supCode).setValue("RecCode_", supCode);
                dsNewH.setValue("UpdateUser_", handle.getUserCode()).setValue("AppUser_", handle.getUserCode());
                dsNewH.setValue("UpdateDate_", new Datetime()).setValue("AppDate_", new Datetime());
                //多币别
                if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                    // With multi-currency enabled, the new order takes the new supplier's
                    // currency, and an unknown supplier aborts the whole split. Otherwise the
                    // default currency is used.
                    SupInfoEntity supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));
                    dsNewH.setValue("Currency_", supInfo.getCurrency_());
                } else {
                    dsNewH.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
                }
                //取市场汇率
                dsNewH.setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class,
                        dsNewH.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1D));
                dsNewH.post();

                // As with the header, the old TBNo_ filter only serves to open PurB for appending.
                MysqlQuery dsNewB = new MysqlQuery(handle);
                dsNewB.add("select * from %s", "PurB");
                SqlWhere whereB = dsNewB.addWhere();
                whereB.eq("CorpNo_", handle.getCorpNo());
                whereB.eq("TBNo_", tbNo);
                whereB.build();
                dsNewB.open();

                GetSupProductPrice price = new GetSupProductPrice(handle, supCode);
                // All part codes are prepared in one pass so that price.of() can answer per line
                // inside the loop below.
                newData.forEach(item -> price.prepare(item.getString("PartCode_")));

                double oriAmount = 0, boxAmount = 0;
                newData.first();
                while (newData.fetch()) {
                    dsNewB.append();
                    dsNewB.copyRecord(newData.current());
                    dsNewB.setValue("TBNo_", newTBNo);
                    // New lines are numbered 1..n in newData order, not by the original It_.
                    dsNewB.setValue("It_", newData.recNo());
                    //获取供应查询当前供应商的最新单价
                    dsNewB.setValue("OriUP_", price.of(newData.getString("PartCode_"))
                            .orGetCDPrice(newData.getDouble("Num_"))
                            .orGetBasePrice()
                            .get());
                    dsNewB.setValue("GoodUP_", price.of(newData.getString("PartCode_")).getGoodPrice());

                    dsNewB.setValue("OriAmount_", dsNewB.getDouble("Num_") * dsNewB.getDouble("OriUP_"));
                    // Box amounts on new lines are not rounded, while the reduced original lines
                    // are rounded to 2 decimals.
                    dsNewB.setValue("BoxOriAmount_", dsNewB.getDouble("Num1_") * dsNewB.getDouble("BoxOriUP_"));

                    if (dsNewB.getDouble("OriUP_") != 0 && dsNewB.getDouble("GoodUP_") != 0) {
                        // Discount is the price over the list price, formatted to at most 2
                        // decimals. For example, 8 / 10 gives 0.8. It defaults to 1 when either
                        // price is 0.
                        dsNewB.setValue("Discount_", Utils.formatFloat("0.##", dsNewB.getDouble("OriUP_") / dsNewB.getDouble("GoodUP_")));
                    } else
                        dsNewB.setValue("Discount_", 1);
                    dsNewB.post();
                    oriAmount += dsNewB.getDouble("OriAmount_");
                    boxAmount += dsNewB.getDouble("BoxOriAmount_");

                    // 将原明细的关联目标改为新采购单明细
                    DataRow head = DataRow.of("TBNo_", newData.getString("TBNo_"), "It_", newData.getInt("It_"),
                            "TargetTBNo_", newTBNo, "TargetIt_", dsNewB.getInt("It_"));
                    // The original TBNo_/It_ are read from newData, which still holds the source
                    // line values, so links that pointed at the old line are redirected to the new
                    // one.
                    TradeServices.SvrTranFA.changeObjNo.callLocal(this, head);
                }
                dsNewH.edit();
                if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                    dsNewH.setValue("Amount_", oriAmount);
                    dsNewH.setValue("TOriAmount_", oriAmount);
                } else {
                    // In multi-currency mode, Amount_ is in the order currency and TOriAmount_ is
                    // the amount converted to the default currency. For example, 100 at ExRate_ 7
                    // gives 700.
                    dsNewH.setValue("Amount_", currencyRate.formatAmount(handle, dsNewH.getString("Currency_"), oriAmount));
                    dsNewH.setValue("TOriAmount_", currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), oriAmount * dsNewH.getDouble("ExRate_")));
                }
                dsNewH.setValue("BoxAmount_", boxAmount);
                dsNewH.post();

                oriAmount = 0;
                boxAmount = 0;
                // 重排原采购单
                OpenTranDetail(dsH, dsB, tbNo);
                while (dsB.fetch()) {
                    dsB.edit();
                    dsB.setValue("It_", dsB.recNo());
                    dsB.post();
                    oriAmount += dsB.getDouble("OriAmount_");
                    boxAmount += dsB.getDouble("BoxOriAmount_");
                }
                dsH.edit();
                // The check here goes through this rather than handle. The split branch assumes
                // both refer to the same context.
                if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    dsH.setValue("Amount_", oriAmount);
                    dsH.setValue("TOriAmount_", oriAmount);
                } else {
                    dsH.setValue("Amount_", currencyRate.formatAmount(handle, dsH.getString("Currency_"), oriAmount));
                    dsH.setValue("TOriAmount_", currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), oriAmount * dsH.getDouble("ExRate_")));
                }
                dsH.setValue("BoxAmount_", boxAmount);
                dsH.post();
                dataOut.head().setValue("TBNo_", newTBNo);
            }
            tx.commit();
        }
        return dataOut.setState(1);
    }

    //自动获取最新采购单价更新单价信息
    public DataSet updateOriUP(IHandle handle, DataSet dataIn) throws DataValidateException, TBNoNotFindException, WorkingException, SupNotFindException, PartNotFindException {
        // The check runs before the transaction opens, so empty input never starts one.
        DataValidateException.stopRun(Lang.as("传入数据为空，无法更新！"), dataIn.eof());
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery dsH = new MysqlQuery(handle);
            MysqlQuery dsB = new MysqlQuery(handle);
            boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");//多币别
            String defCurrency = currencyRate.getDefaultCurrency(handle);
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                // 打开采购单，
                OpenTranDetail(dsH, dsB, tbNo);
                int it = dataIn.getInt("It_");
                String supCode = dsH.getString("SupCode_");
                boolean isModify = false;
                if (dsB.locate("It_", it)) {
                    // Only open lines with nothing received can be repriced. Finish_ 1 means
                    // completed, 2 means closed, and any InNum_ rejects the whole batch.
                    DataValidateException.stopRun(String.format(Lang.as("采购单 %s-%s 已完成，不允许更新"), tbNo, it), dsB.getInt("Finish_") == 1);
                    DataValidateException.stopRun(String.format(Lang.as("采购单 %s-%s 已结案，不允许更新"), tbNo, it), dsB.getInt("Finish_") == 2);
                    DataValidateException.stopRun(String.format(Lang.as("采购单 %s-%s 已有入库数量，不允许更新"), tbNo, it), dsB.getDouble("InNum_") != 0);
                    final String partCode = dsB.getString("PartCode_");
                    final GetSupProductPrice price = new GetSupProductPrice(handle, supCode);
                    price.prepare(partCode);
                    double oriUP;
                    // For a foreign-currency order, only the currency-specific quantity price
                    // applies, with no base-price fallback.
                    if (isOrderMenu && !defCurrency.equals(dsH.getString("Currency_"))) {
                        oriUP = price.of(partCode)
                                .orGetCDPrice(dsH.getString("Currency_"), dsB.getDouble("Num_"))
                                .get();
                    } else {
                        oriUP = price.of(partCode)
                                .orGetCDPrice(dsB.getDouble("Num_"))
                                .orGetBasePrice()
                                .orElse(0D);
                    }
                    double oldUP = dsB.getDouble("OriUP_");
                    // A zero price means none was found, and the line is left unchanged. Only an
                    // actual change is written and logged.
                    if (oriUP != 0 && (oriUP != oldUP)) {
                        isModify = true;
                        //更新明细
                        dsB.edit();
                        dsB.setValue("OriUP_", oriUP);
                        dsB.setValue("OriAmount_", currencyRate.formatAmount(handle, dsH.getString("Currency_"), dsB.getDouble("Num_") * oriUP));
                        if (dsB.getDouble("GoodUP_") != 0)
                            dsB.setValue("Discount_", Utils.roundTo(oriUP / dsB.getDouble("GoodUP_"), -2));
                        // Spare lines keep the new unit price but contribute a zero amount.
                        if(dsB.getDouble("SpareNum_") != 0)
                            dsB.setValue("OriAmount_", 0);
                        dsB.post();
                        TBChangeLog objTB = new TBChangeLog();
                        objTB.setTb(TBType.DA.name());
                        objTB.setTbNo(tbNo);
                        objTB.setIt(it);
                        objTB.setLog(Lang.as("采购进度查询更新最新单价"));
                        objTB.setField("OriUP_");
                        objTB.setFieldName(Lang.as("采购单价"));
                        objTB.setOldValue(String.valueOf(oldUP));
                        objTB.setNewValue(String.valueOf(oriUP));
                        objTB.save(handle);
                    }
                }
                if (isModify) {
                    // The header total is the sum of every line, not just the changed one.
                    dsB.first();
                    //更新主表
                    double tAmount = 0;
                    while (dsB.fetch()) {
                        tAmount = tAmount + dsB.getDouble("OriAmount_");
                    }
                    dsH.edit();
                    if (!isOrderMenu) {
                        dsH.setValue("Amount_", tAmount);
                        dsH.setValue("TOriAmount_", tAmount);
                    } else {
                        dsH.setValue("Amount_", currencyRate.formatAmount(handle, dsH.getString("Currency_"), tAmount));
                        dsH.setValue("TOriAmount_", currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), tAmount * dsH.getDouble("ExRate_")));
                    }
                    dsH.post();
                }
            }
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    //查询采购单已用数量与生产订单标准生产数量
    public void searchDBNumAndMakeNum(String ordNo, String ordIt, String partCode, DataRow dataRow) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum(b.Num_) as Num_ from %s b", "PurB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", this.getCorpNo());
        where.eq("b.ODNo_", ordNo);
        where.eq("b.ODIt_", ordIt);
        where.eq("b.PartCode_", partCode);
        where.eq("h.Status_", 1);
        where.build();
        // With sum() there is always one row; Num_ may be null when no approved purchase lines
        // exist.
        ds.openReadonly();  //采购单已用数量sum

        MysqlQuery mq = new MysqlQuery(this);
        mq.add("select b.MakeNum_ from %s b", "OrdB");
        mq.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        SqlWhere where1 = mq.addWhere();
        where1.eq("b.CorpNo_", this.getCorpNo());
        where1.eq("b.TBNo_", ordNo);
        where1.eq("b.It_", ordIt);
        where1.eq("b.PartCode_", partCode);
        where1.eq("h.Status_", 1);
        where1.build();
        mq.openReadonly();  //生产订单查询标准生产数量

        // Only an approved order line (Status_ 1) is accepted; otherwise the call stops before
        // dataRow is filled.
        DataValidateException.stopRun(String.format(Lang.as("生产订单 %s 单序 %s 不存在！"), ordNo, ordIt), mq.eof());
        dataRow.setValue("Num_", ds.getDouble("Num_"));
        dataRow.setValue("MakeNum_", mq.getDouble("MakeNum_"));
    }

    /**
     *
     * @param dataIn - 选中的采购单号，单头 status 为 "0" 时调用 UpdateStatus0，否则调用 UpdateStatus1
     * @return dataOut - 请使用空的 DataSet对象，存储所有返回值
     * @throws DataException -
     */
    public DataSet updateStatusAll(IHandle handle, DataSet dataIn) throws DataException {
        DataValidateException.stopRun(Lang.as("没有可生效的采购单！"), dataIn.eof());
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            // Status is read once from the input head and applies to every order in the batch.
            String status = dataIn.head().getString("status");
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                // 打开单头
                cdsTranH.clear();
                cdsTranH.add("select * from %s", "PurH");
                SqlWhere where = cdsTranH.addWhere();
                where.eq("CorpNo_", this.getCorpNo());
                where.eq("TBNo_", tbNo);
                where.build();
                cdsTranH.open();
                // An unknown order number aborts the batch, and the transaction rolls back.
                if (cdsTranH.eof())
                    throw new TBNoNotFindException(tbNo);
                // For this corp number, the order date is reset to today before the status change.
                if ("222019".equals(handle.getCorpNo())) {
                    cdsTranH.edit();
                    cdsTranH.setValue("TBDate_", new FastDate());
                    cdsTranH.post();
                }
                if ("0".equals(status))
                    UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                else
                    UpdateStatus1(this, cdsTranH, cdsTranB, tbNo);
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    // 查询引用该采购单且已生效的单据
    public DataSet checkAB(IHandle handle, DataRow headIn) throws DataException {
        MysqlQuery daTranH = new MysqlQuery(this);
        daTranH.add("select b.TBNo_ from %s b", "TranA2B");
        daTranH.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H");
        SqlWhere where = daTranH.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo());
        where.eq("b.PurNo_", headIn.getString("TBNo_"));
        where.eq("h.Status_", 1);
        where.build();
        daTranH.openReadonly();
        return daTranH.setOk();
    }

    /**
     * 批量修改采购单的交货日期
     *
     * @param dataIn 需要更新的采购单
     * @return 更新结果
     */
    @DataValidate("ReceiveDate_")
    public boolean batchModifyReceiveDate(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        // The order numbers are collected into a set, so duplicates are updated once. If no number
        // is found, the method returns false without writing.
        Set<String> tbNos = dataIn.records().stream().map(item -> item.getString("TBNo_")).collect(Collectors.toSet());
        if (Utils.isEmpty(tbNos)) {
            return false;
        }
        // The entities are loaded before the transaction starts; only the updates run inside it.
        EntityMany<PurHeadEntity> purHeadEntity = EntityMany.open(handle, PurHeadEntity.class, where -> {
            where.in("TBNo_", tbNos);
        });
        EntityMany<PurBodyEntity> purBodyEntity = EntityMany.open(handle, PurBodyEntity.class, where -> {
            where.in("TBNo_", tbNos);
        });
        try (Transaction tx = new Transaction(handle)) {
            // Headers and lines get the same ReceiveDate_, so they stay consistent.
            if (purHeadEntity.isPresent()) {
                purHeadEntity.updateAll(item -> item.setReceiveDate_(headIn.getDatetime("ReceiveDate_")));
            }
            if (purBodyEntity.isPresent()) {
                purBodyEntity.updateAll(item -> item.setReceiveDate_(headIn.getDatetime("ReceiveDate_")));
            }
            tx.commit();
        }
        return true;
    }

    @DataValidates({@DataValidate(value = "TB_", name = "单别"),
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "Log_", name = "日志内容"),
            @DataValidate(value = "It_", name = "单序"),
            @DataValidate(value = "OldValue_", name = "旧值"),
            @DataValidate(value = "NewValue_", name = "新值"),
            @DataValidate(value = "Field_", name = "变更字段"),
            @DataValidate(value = "FieldName_", name = "字段名")})
    public boolean appendChangeLog(IHandle handle, DataRow headIn) {
        TBChangeLog obj = new TBChangeLog();
        obj.setTb(headIn.getString("TB_"));
        obj.setTbNo(headIn.getString("TBNo_"));
        obj.setIt(headIn.getInt("It_"));
        obj.setField(headIn.getString("Field_"));
        obj.setFieldName(headIn.getString("FieldName_"));
        obj.setLog(headIn.getString("Log_"));
        obj.setNewValue(headIn.getString("NewValue_"));
        obj.setOldValue(headIn.getString("OldValue_"));
        obj.save(this);
        return true;
    }

    public static void main(String[] args) {
        // Running this class directly builds the service signature source for it.
        ServiceSign.buildSourceCode(TAppTranDA.class);
    }

    public DataSet searchLotNo(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("采购单号不允许为空！"), Utils.isEmpty(tbNo));
        // 获取采购单
        EntityOne<PurHeadEntity> purHeadEntity = EntityOne.open(handle, PurHeadEntity.class, tbNo);
        // 获取 t_proday_detail 数据
        EntityMany<ProdayDetailEntity> prodayDetail = EntityMany
                .open(handle, ProdayDetailEntity.class, tbNo);
        // A voided order (status -1) with no lot details yet returns an empty OK result, so no new
        // lot numbers are generated for it.
        if (prodayDetail.isEmpty() && purHeadEntity.get().getStatus_() == -1) {
            return new DataSet().setOk();
        }
        // cdsTmp holds the existing details and is used below to skip parts that already have lot
        // rows.
        DataSet cdsTmp = prodayDetail.dataSet();
        // 获取采购单详情
        EntityMany<PurBodyEntity> purBodyEntity = EntityMany.open(handle, PurBodyEntity.class, tbNo);
        // 获取启用批号的商品信息
        Map<String, PartinfoEntity> partMap = EntityMany
                .open(handle, PartinfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("UseLotNumber_", true)).stream()
                .collect(Collectors.toMap(PartinfoEntity::getCode_, m -> m));
        String start = "JR-Y";
        // 获取到最大编号
        MysqlQuery max = new MysqlQuery(handle);
        max.add("select BoxNo_ from %s", "t_proday_detail");
        // The highest BoxNo_ is looked up among this company's details with today's AppDate_ and a
        // LotNo_ starting with the prefix, so box numbers restart each day.
        max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), start);
        max.add("order by BoxNo_ desc");
        max.setMaximum(1);
        max.open();
        // No matching row means numbering starts from 0 and the first new box gets 1.
        int lastNo = max.eof() ? 0 : Integer.parseInt(max.getString("BoxNo_"));
        String no = "0000";
        // 获取格式化的日期
        var date = new Datetime().format("yyMMdd");
        // 开始循环
        for (PurBodyEntity dsB : purBodyEntity) {
            String partCode = dsB.getPartCode_();
            // 判断是否已存在
            if (cdsTmp.locate("TBNo_;PartCode_", dsB.getTBNo_(), partCode)
                    || !partMap.containsKey(partCode)) {
                continue;
            }
            // Every new line takes the next number, so boxes created in one call are consecutive.
            lastNo++;
            // 生成boxNo
            String newBoxNo = no + lastNo;
            // 获取启用批号的商品信息单个
            var part = partMap.get(dsB.getPartCode_());
            prodayDetail.insert(item -> {
                item.setTBNo_(tbNo);
                item.setPartCode_(dsB.getPartCode_());
                item.setBoxNo_(newBoxNo.substring(newBoxNo.length() - 5));
                // The lot number is the prefix, the yyMMdd date and the box number, e.g. "JR-Y" +
                // "240315" + "00007".
                item.setLotNo_(start + date + item.getBoxNo_());
                item.setNum_(dsB.getNum_());
                item.setEnDesc_(part.getEnDesc_());
            });
        }
        // 获取 t_proday_detail 数据
        MysqlQuery query5 = new MysqlQuery(handle);
        query5.add("select d.UID_,d.PartCode_,d.TBNo_,d.LotNo_,d.Num_,p.Desc_,p.Spec_,d.EnDesc_,d.Remark_");
        query5.add("from %s d", "t_proday_detail");
        // The inner join drops detail rows whose part code has no PartInfo record in the same
        // company.
        query5.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        query5.addWhere().eq("d.CorpNo_", handle.getCorpNo()).eq("d.TBNo_", tbNo).build();
        // 排序
        query5.add("order by d.PartCode_,d.BoxNo_");
        query5.open();
        // The result is read back from the table after the inserts so it includes both old and new
        // rows, ordered by part and box.
        return query5.setState(1).disableStorage();
    }

    /**
     * 删除批号明细
     */
    public DataSet deleteLotNoDetail(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            String uid = headIn.getString("UID_");
            DataValidateException.stopRun(Lang.as("记录号不允许为空！"), Utils.isEmpty(uid));
            EntityOne<ProdayDetailEntity> prodayDetail = EntityOne.open(handle, ProdayDetailEntity.class, where -> {
                where.eq("UID_", uid);
            });
            DataValidateException.stopRun(Lang.as("记录不存在，无法删除"), prodayDetail.isEmpty());
            String tbNo = prodayDetail.get().getTBNo_();
            EntityOne<PurHeadEntity> purHeadEntity = EntityOne.open(handle, PurHeadEntity.class, tbNo);
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 不存在！"), tbNo), purHeadEntity.isEmpty());
            // Details may be changed only while the order is neither active (1) nor voided (-1).
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 已生效！,不允许删除数据"), tbNo), purHeadEntity.get().getStatus_() == 1);
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 已作废！,不允许删除数据"), tbNo), purHeadEntity.get().getStatus_() == -1);
            prodayDetail.delete();
            // The order lines and header totals are recalculated inside the same transaction, so
            // the deletion and the new totals are stored together.
            updatePurB(handle, tbNo, purHeadEntity);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 保存批号明细
     */
    public DataSet saveLotNoDetail(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = dataIn.head().getString("TBNo_");
            DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
            EntityOne<PurHeadEntity> purHeadEntity = EntityOne.open(handle, PurHeadEntity.class, tbNo);
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 不存在！"), tbNo), purHeadEntity.isEmpty());
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 已生效！,不允许修改数据"), tbNo), purHeadEntity.get().getStatus_() == 1);
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 已作废！,不允许修改数据"), tbNo), purHeadEntity.get().getStatus_() == -1);
            // 批量修改
            while (dataIn.fetch()) {
                String uid = dataIn.getString("UID_");
                DataValidateException.stopRun(Lang.as("数量必须为数字,请重新输入!"), Utils.isNotNumeric(dataIn.getString("Num_")));
                // 判断是否存在
                EntityOne<ProdayDetailEntity> entityOne = EntityOne.open(handle, ProdayDetailEntity.class, where -> where.eq("UID_", uid)).isEmptyThrow(() -> new DataValidateException(Lang.as("明细不存在！无法修改！")));
                String enDesc = dataIn.getString("EnDesc_");
                entityOne.update(item -> {
                    item.setNum_(dataIn.getDouble("Num_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                    item.setEnDesc_(enDesc);
                });
            }
            // This runs once after all rows, so totals reflect the full set of edited quantities.
            updatePurB(handle, tbNo, purHeadEntity);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 更新采购单身
     *
     * @param handle        上下文
     * @param tbNo          单号
     * @param purHeadEntity 采购单头
     */
    public void updatePurB(IHandle handle, String tbNo, EntityOne<PurHeadEntity> purHeadEntity) throws WorkingException, DataValidateException {
        //获取当前单号与商品分组后的总数量(通过t_proday_detail 表获取)
        MysqlQuery ds = new MysqlQuery(handle);
        // Detail quantities are summed per part, giving each order line its new total quantity.
        ds.add("select PartCode_,sum(Num_) as Num_ from %s", "t_proday_detail");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        ds.add("group by PartCode_");
        ds.open();
        // 获取采购单详情
        EntityMany<PurBodyEntity> purBodyEntity = EntityMany.open(handle, PurBodyEntity.class, tbNo);
        // 是否订购了币别汇率菜单
        var isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        double toriAmount = 0;
        double tboxAmount = 0;
        // 更新采购单身中对应商品的数量
        for (var dsB : purBodyEntity) {
            // Lines whose part has no detail rows keep their quantity and amounts but still count
            // in the totals below.
            if (ds.locate("PartCode_", dsB.getPartCode_())) {
                dsB.setNum_(ds.getDouble("Num_"));
                // Num1_ is the quantity in the second unit, e.g. Num_ 120 with Rate1_ 12 gives
                // Num1_ 10.
                dsB.setNum1_(ds.getDouble("Num_") / dsB.getRate1_());
                // A line with a positive SpareNum_ is treated as spare: its spare quantity follows
                // the new total and it carries no amount.
                if (dsB.getSpareNum_() > 0) {
                    dsB.setSpareNum_(ds.getDouble("Num_"));
                    dsB.setOriAmount_(0);
                    dsB.setBoxOriAmount_(0);
                } else {
                    dsB.setSpareNum_(0);
                    // 计算金额
                    if (isOrderMenu) {
                        // Amount is unit price times quantity, e.g. OriUP_ 2.5 and Num_ 120 give
                        // 300; the box amount uses BoxOriUP_ times Num1_.
                        dsB.setOriAmount_(
                                currencyRate.formatAmount(handle, purHeadEntity.get().getCurrency_(),
                                        dsB.getOriUP_() * dsB.getNum_()));
                        dsB.setBoxOriAmount_(
                                currencyRate.formatAmount(handle, purHeadEntity.get().getCurrency_(),
                                        dsB.getBoxOriUP_() * dsB.getNum1_()));
                    } else {
                        dsB.setOriAmount_(dsB.getOriUP_() * dsB.getNum_());
                        dsB.setBoxOriAmount_(dsB.getBoxOriUP_() * dsB.getNum1_());
                    }
                }
                dsB.post();
            }
            // The running totals are rounded to four decimals at each step.
            toriAmount = Utils.roundTo(toriAmount + dsB.getOriAmount_(), -4);
            tboxAmount = Utils.roundTo(tboxAmount + dsB.getBoxOriAmount_(), -4);
        }
        // 修改采购单头档
        var item = purHeadEntity.get();
        if (!isOrderMenu) {
            item.setAmount_(toriAmount);
            item.setTOriAmount_(toriAmount);
        } else {
            // Amount_ stays in the order currency while TOriAmount_ is converted with ExRate_ into
            // the default currency, e.g. 300 at ExRate_ 7 gives 2100.
            item.setAmount_(currencyRate.formatAmount(handle, item.getCurrency_(), toriAmount));
            item.setTOriAmount_(
                    currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle),
                            toriAmount * item.getExRate_()));
        }
        // The box total is stored without currency rounding in both modes.
        item.setBoxAmount_(tboxAmount);
        item.post();
    }

    /**
     * 复制批号明细
     */
    public DataSet copyLotNoDetail(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            String uid = headIn.getString("UID_");
            // Only an exact empty string is rejected here.
            DataValidateException.stopRun(Lang.as("记录号不允许为空！"), "".equals(uid));
            EntityOne<ProdayDetailEntity> prodayOne = EntityOne.open(handle, ProdayDetailEntity.class, where -> where.eq("UID_", uid));
            DataValidateException.stopRun(Lang.as("记录不存在，无法复制"), prodayOne.isEmpty());
            String tbNo = prodayOne.get().getTBNo_();
            EntityOne<PurHeadEntity> purHeadEntity = EntityOne.open(handle, PurHeadEntity.class, tbNo);
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 不存在！"), tbNo), purHeadEntity.isEmpty());
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 已生效！,不允许复制数据"), tbNo), purHeadEntity.get().getStatus_() == 1);
            DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 已作废！,不允许复制数据"), tbNo), purHeadEntity.get().getStatus_() == -1);
            String start = "JR";
            // 获取到最大编号
            MysqlQuery max = new MysqlQuery(handle);
            max.add("select BoxNo_ from %s", "t_proday_detail");
            // This lookup matches any lot number beginning with "JR", which includes those
            // generated with the "JR-Y" prefix, so copies continue the same daily box sequence.
            max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), start);
            max.add("order by BoxNo_ desc");
            max.setMaximum(1);
            max.open();
            EntityMany<ProdayDetailEntity> prodayDetail = EntityMany.open(handle, ProdayDetailEntity.class, tbNo);
            // The increment is done here, so the first copy of the day gets box 1 and otherwise
            // max plus one.
            int lastNo = max.eof() ? 1 : Integer.parseInt(max.getString("BoxNo_")) + 1;
            // Five zeros are prefixed and the last five characters kept, e.g. lastNo 8 gives
            // "00008".
            String no = "00000";
            // 获取格式化的日期
            var date = new Datetime().format("yyMMdd");
            // 生成boxNo
            String newBoxNo = no + lastNo;
            // The copy reuses the source row's part, quantity, English description and remark but
            // gets a new box and lot number.
            prodayDetail.insert(item -> {
                item.setTBNo_(tbNo);
                item.setPartCode_(prodayOne.get().getPartCode_());
                item.setBoxNo_(newBoxNo.substring(newBoxNo.length() - 5));
                item.setLotNo_(start + date + item.getBoxNo_());
                item.setNum_(prodayOne.get().getNum_());
                item.setEnDesc_(prodayOne.get().getEnDesc_());
                item.setRemark_(prodayOne.get().getRemark_());
            });
            // Copying adds quantity to the part, so the order line and header totals are
            // recomputed before commit.
            updatePurB(handle, tbNo, purHeadEntity);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 获取采购单据信息、产品信息、批号、数量、备注信息
     */
    public DataSet getLotNoDetailData(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException, PartNotFindException {
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun(Lang.as("记录号不允许为空！"), Utils.isEmpty(uid));
        // 获取批号明细数据
        EntityOne<ProdayDetailEntity> proday = EntityOne.open(handle, ProdayDetailEntity.class, where -> where.eq("UID_", uid));
        DataValidateException.stopRun(Lang.as("记录不存在，无法获取打印数据"), proday.isEmpty());
        // 声明输出DS
        DataSet dataOut = new DataSet();
        String tbNo = proday.get().getTBNo_();
        EntityOne<PurHeadEntity> purHeadEntity = EntityOne.open(handle, PurHeadEntity.class, tbNo);
        DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 不存在！"), tbNo), purHeadEntity.isEmpty());
        dataOut.head().setValue("TBNo_", tbNo);
        // 单据日期
        dataOut.head().setValue("TBDate_", purHeadEntity.get().getTBDate_());
        String partCode = proday.get().getPartCode_();
        // 获取商品数据
        PartinfoEntity entity = EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));
        dataOut.append();
        // Only these fields of the detail row go to the output; description and specs come from
        // the part record.
        dataOut.copyRecord(proday.current(), "LotNo_", "Num_", "Remark_", "EnDesc_");
        dataOut.setValue("Desc_", entity.getDesc_()).setValue("Spec_", entity.getSpec_());
        dataOut.setValue("EnSpec_", entity.getEnSpec_());
        // 产品备注
        dataOut.setValue("PRemark", entity.getRemark_());
        return dataOut.setState(1);
    }

    /**
     * 交期变更
     *
     * @param handle 上下文
     * @param dataIn 包含以下字段的 DataSet 数据集：<br>
     *               <li>TBNo_      <span style="margin-left:42px;" />String       <span style="margin-left:10px;" />采购单号</li>
     *               <li>ReceiveDate_ <span style="margin-left:9px;" />Datetime     <span style="margin-left:10px;" />未收货日期/交期</li>
     * @return 包含以下字段的 DataSet 数据集：<br>
     *　　　　　　　　无
     */
    public DataSet changeReceiveDate(IHandle handle, DataSet dataIn) {
        DataSet dataOut = new DataSet();
        // An empty input is reported as a message, not an exception.
        if (dataIn.eof()) {
            return dataOut.setMessage(Lang.as("传入数据为空，无法进行交期变更"));
        }
        //获取采购单号
        List<String> tbNos = dataIn.records().stream()
            .map(record -> record.getString("TBNo_"))
            .distinct()
            .toList();
        Datetime receiveDate = dataIn.head().getDatetime("ReceiveDate_");
        if (receiveDate.isEmpty()) {
            return dataOut.setMessage(Lang.as("交期不允许为空！"));
        }
        // All matching order headers get the same date regardless of their status.
        EntityMany.open(handle,PurHeadEntity.class, (Consumer<SqlWhere>) where -> where.in("TBNo_",tbNos))
            .updateAll(item -> {
                item.setReceiveDate_(receiveDate);
            });
        return dataOut.setOk();
    }

    /**
     * 将委托订单明细换成对应的同步采购单明细后执行完成
     */
    public boolean updateFinishCsm() throws DataException {
        // Each incoming row is keyed by a 委托订单 number and line (TBNo_/It_). A matching effective
        // (Final_=1) purchase line must exist, or the whole call throws before anything is
        // finished.
        while (dataIn().fetch()){
            String tbNo = dataIn().getString("TBNo_");
            String it = dataIn().getString("It_");
            PurBodyEntity purB = EntityOne.open(this, PurBodyEntity.class, w -> {
                w.eq("ODNo_", tbNo).eq("ODIt_",it).eq("Final_", 1);
            }).getElseThrow(()-> new DataQueryException(Lang.as("找不到委托订单%s-%s对应的同步采购单"),tbNo,it));
            // The row is rewritten in place to the synchronized purchase order's number and line,
            // so update_finish operates on purchase rows. For example, order X line 3 becomes
            // purchase order Y line 7.
            dataIn().setValue("TBNo_",purB.getTBNo_());
            dataIn().setValue("It_",purB.getIt_());
        }
        // fetch() has left the cursor past the last row. Rewinding is needed so update_finish
        // reads dataIn from the start.
        dataIn().first();
        return update_finish();
    }

    /**
     * 更新采购单金额
     */
    public boolean changePurOriUPCsm() throws DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataSet purBody = EntityQuery.findDataSet(this, PurBodyEntity.class, where -> {
            where.eq("ODNo_", tbNo).eq("Final_", 1);
        });
        // If no effective purchase line references this order, nothing is synchronized yet, so the
        // call returns success without changing anything.
        if (purBody.eof())
            return true;
        // The head is switched to the purchase order number taken from the first matching purchase
        // line. All matching lines are assumed to belong to one purchase order.
        dataIn().head().setValue("TBNo_",purBody.getString("TBNo_"));
        while(dataIn().fetch()){
            String it = dataIn().getString("It_");
            // Lines with no synchronized purchase line are removed from the input, so
            // changePurOriUP only sees lines that can be mapped.
            if (purBody.locate("ODIt_", it)){
                dataIn().setValue("It_",purBody.getInt("It_"));
            }else {
                dataIn().delete();
            }
        }
        // The caller's corp must have an access record with status_ 2, or a validation error is
        // thrown. Its sales code then becomes the session user_code that the later update runs
        // under.
        CsmAccessEntity res = EntityOne.open(this, CsmAccessEntity.class, where -> {
            where.eq("csm_corp_no_", dataIn().head().getString("csm_corp_no_"));
            where.eq("status_", 2);
        }).getElseThrow(() -> new DataValidateException(Lang.as("当前账套未申请接入云仓，请检查数据！")));
        getSession().setProperty("user_code", res.getSales_code_());
        // Rewind after the mapping loop and deletions so changePurOriUP reads from the first
        // remaining row.
        dataIn().first();
        return changePurOriUP();
    }

    /**
     * Maps order lines to their synchronized purchase lines, the same way as changePurOriUPCsm,
     * then delegates to changePurNum.
     */
    public boolean changePurNumCsm() throws DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataSet purHSet = EntityQuery.findDataSet(this, PurBodyEntity.class, where -> {
            where.eq("ODNo_", tbNo).eq("Final_", 1);
        });
        if (purHSet.eof())
            return true;
        dataIn().head().setValue("TBNo_",purHSet.getString("TBNo_"));
        while(dataIn().fetch()){
            String it = dataIn().getString("It_");
            if (purHSet.locate("ODIt_", it)){
                dataIn().setValue("It_",purHSet.getInt("It_"));
            }else {
                dataIn().delete();
            }
        }
        CsmAccessEntity res = EntityOne.open(this, CsmAccessEntity.class, where -> {
            where.eq("csm_corp_no_", dataIn().head().getString("csm_corp_no_"));
            where.eq("status_", 2);
        }).getElseThrow(() -> new DataValidateException(Lang.as("当前账套未申请接入云仓，请检查数据！")));
        getSession().setProperty("user_code", res.getSales_code_());
        dataIn().first();
        return changePurNum();
    }

    /**
     * Maps order lines to their synchronized purchase lines, the same way as changePurOriUPCsm,
     * then delegates to splitDADetail.
     */
    public boolean splitDADetailCsm() throws DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataSet purHSet = EntityQuery.findDataSet(this, PurBodyEntity.class, where -> {
            where.eq("ODNo_", tbNo).eq("Final_", 1);
        });
        if (purHSet.eof())
            return true;
        dataIn().head().setValue("TBNo_",purHSet.getString("TBNo_"));

        while(dataIn().fetch()){
            String it = dataIn().getString("It_");
            if (purHSet.locate("ODIt_", it)){
                dataIn().setValue("It_",purHSet.getInt("It_"));
            }else {
                dataIn().delete();
            }
        }

        CsmAccessEntity res = EntityOne.open(this, CsmAccessEntity.class, where -> {
            where.eq("csm_corp_no_", dataIn().head().getString("csm_corp_no_"));
            where.eq("status_", 2);
        }).getElseThrow(() -> new DataValidateException(Lang.as("当前账套未申请接入云仓，请检查数据！")));
        getSession().setProperty("user_code", res.getSales_code_());
        dataIn().first();
        return splitDADetail();
    }

    /**
     * 指定部门派工单
     */
    public DataSet wkCreateDB(IHandle handle, DataRow headIn) {
        if (!headIn.hasValue("TBNo_"))
            return new DataSet().setMessage(Lang.as("派工单号不允许为空"));

        Optional<WorkplanEntity> wkEntity = EntityQuery.findOne(handle, WorkplanEntity.class, headIn.getString("TBNo_"));
        if (wkEntity.isEmpty())
            return new DataSet().setMessage(Lang.as("没有找到派工单，请确认"));

        // 判断此派工单是否已经下达过委外是否已经做废
        MysqlQuery tranDB = new MysqlQuery(handle);
        // Any non-voided (Status_ not -1) DB-type purchase order whose ManageNo_ is this work plan
        // blocks reassignment. The first such number is reported.
        tranDB.add("select * from %s", "PurH");
        tranDB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", TBType.DB.name())
                .eq("ManageNo_", headIn.getString("TBNo_")).neq("Status_", -1).build();
        tranDB.openReadonly();
        if (!tranDB.eof())
            return new DataSet()
                    .setMessage(String.format(Lang.as("存在委外单请作废后再更换部门，委外单号：%s"), tranDB.getString("TBNo_")));

        DataSet dataOut = new DataSet();
        WorkplanEntity workplan = wkEntity.get();
        String ordNo = workplan.getOrdNo_();
        Integer ordIt = workplan.getOrdIt_();
        // 目标部门
        String deptCode = headIn.getString("DeptCode_");

        // 获取此工序对应的订单上的信息
        MysqlQuery cdsOrdB = new MysqlQuery(handle);
        cdsOrdB.add("select b.*,p.PartSource_,p.Class2_,p.CWCode_ from %s b", "OrdB");
        cdsOrdB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        // Joins PartInfo to bring the part's source, class and configured warehouse alongside the
        // order line identified by the work plan.
        cdsOrdB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s'", handle.getCorpNo(), ordNo, ordIt);
        cdsOrdB.open();
        if (cdsOrdB.eof())
            return new DataSet().setMessage(String.format(Lang.as("订单 %s-%s 不存在！"), ordNo, ordIt));

        if (!cdsOrdB.getBoolean("Final_"))
            return new DataSet().setMessage(String.format(Lang.as("订单项 %s-%s 还没有生效，不能进行派工"), ordNo, ordIt));

        // ToMK_ equal to 0 means production is undecided, and dispatching is refused in that case.
        if (cdsOrdB.getInt("ToMK_") == 0)
            return new DataSet().setMessage(String.format(Lang.as("订单项 %s-%s 没有明确是否要安排生产，不能进行派工"), ordNo, ordIt));

        String partCode = cdsOrdB.getString("PartCode_");

        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // The new DB document is built and saved inside one transaction. Any exception is turned
        // into a message on the returned DataSet instead of being thrown.
        try (Transaction tx = new Transaction(handle)) {
            CreatePur pur = new CreatePur(handle);
            DaStore store = SpringBean.get(DaStore.class);
            store.setSession(handle.getSession());

            String newTBNo = BuildTBNo.CreateOfTB(handle, TBType.DB);
            store.open(newTBNo);

            // 供应商简称取部门名称以"-"分隔的最后一段
            String[] split = deptBatch.getOrDefault(DeptEntity::getName_, deptCode).split("-");
            // The department name's last "-" segment is used as the supplier short name. For
            // example, "车间-喷涂" looks up supplier "喷涂". A name without "-" is used whole.
            String supName = split[split.length - 1];

            // 获取供应商信息
            SupInfoEntity sup = EntityOne.open(handle, SupInfoEntity.class, where -> {
                where.eq("ShortName_", supName);
            }).getElseThrow(() -> new DataQueryException(Lang.as("没有找到供应商 %s"), supName));

            // 获取默认仓库
            String whCode = "";
            // The warehouse is chosen in this order: the supplier's own warehouse, then the user's
            // local default, then the corp default.
            if (sup.getCWCode_().isPresent()) {
                whCode = sup.getCWCode_().get();
            } else {
                whCode = DefaultCWCode.getString(handle);
                // 判断用户是否有自己的默认仓库
                String temp = Application.getBean(LocalDefaultWHIn.class).getValue(handle,handle.getUserCode());
                if (!Utils.isEmpty(temp))
                    whCode = temp;
            }

            /**
             * 判断 币种 用户是否安装FrmCurrencyRate 以决定是否取供应商的币种 供应商币种可能为空
             */
            String currency;
            // The supplier currency is used only when FrmCurrencyRate is installed; otherwise the
            // corp default currency is used. If both are empty, the fallback is the system default
            // currency.
            boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");
            if (isOrderMenu) {
                currency = sup.getCurrency_();
            } else {
                currency = currencyRate.getDefaultCurrency(handle);
            }
            if (Utils.isEmpty(currency)) {
                currency = currencyRate.DefaultCurrency();
            }
            // When the currency has no rate record, the rate defaults to 1.0.
            double exRate = EntityQuery.findOne(handle, CurrencyHeadEntity.class, currency)
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0D);

            String supCode = sup.getCode_();
            // 取出采购头表,并填充单据头
            MysqlQuery cdsTranH = store.getQuery(0);
            // The work plan number is passed as the managing number. This is what the duplicate
            // check above matches on.
            pur.appendPurH(cdsTranH, newTBNo, supCode, workplan.getTBNo_(), whCode);
            cdsTranH.edit();
            cdsTranH.setValue("ReceiveDate_", workplan.getTBDate_());
            cdsTranH.setValue("Currency_", currency);
            cdsTranH.setValue("ExRate_", exRate);
            cdsTranH.setValue("DBType_", PurHeadEntity.DBTypeEnum.委外制程);
            cdsTranH.post();
            // The new DB number is returned to the caller in the head as DBNo_.
            dataOut.head().setValue("DBNo_", newTBNo);

            double inUP = 0;
            // 获取出供应商的价格
            GetSupProductPrice price = new GetSupProductPrice(handle, supCode);
            price.prepare(partCode);
            // 如果有外币取外币价格
            if (!currency.equals(currencyRate.DefaultCurrency()))
                inUP = price.of(partCode).orGetCDPrice(currency, workplan.getNum_(), true).get();
            else
                inUP = price.of(partCode).orGetCDPrice(workplan.getNum_(), true).orGetBasePrice().orElse(inUP);

            // 如果没有价格则取商品资料的进价
            if (inUP == 0 && !isOrderMenu) {
                PartinfoEntity part = new GetPartInfo(handle).lookup(partCode);
                inUP = part != null ? part.getInUP_() : 0;
            }

            // 取出采购体表并填充单据体
            String dbNo = store.getQuery(0).getString("TBNo_");
            FastDate receiveDate = store.getQuery(0).getFastDate("ReceiveDate_");
            MysqlQuery cdsTranB = store.getQuery(1);

            // 如果配置了对应的仓库且仓库存在,则使用此仓库
            String cwCode = cdsOrdB.getString("CWCode_");
            Optional<StockCWListEntity> stock = EntityQuery.findOne(handle, StockCWListEntity.class, cwCode);
            // The order line's warehouse is used only when it is set and exists in StockCWList;
            // otherwise the header warehouse chosen above is used.
            if ("".equals(cwCode) || stock.isEmpty())
                pur.appendPurB(cdsTranB, null, dbNo, partCode, workplan.getNum_(), inUP, false, receiveDate, "", whCode, ordNo, ordIt, false);
            else
                pur.appendPurB(cdsTranB, null, dbNo, partCode, workplan.getNum_(), inUP, false, receiveDate, "", cwCode, ordNo, ordIt, false);

            store.save();
        } catch (Exception e) {
            dataOut.setMessage(e.getMessage());
            return dataOut;
        }

        return dataOut.setOk();
    }

    /**
     * 查询是否存在引用此单号且未生效的调拨单
     */
    public DataSet search_ExistAB(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        // Empty and null numbers are both rejected here rather than queried.
        if (Utils.isEmpty(tbNo))
            return new DataSet().setMessage(Lang.as("单号不允许为空！"));

        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select h.TBNo_ from %s h", "TranA2H");
        mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        SqlWhere where = mq.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.Status_", 0).eq("h.Final_", false);
        where.eq("b.PurNo_", tbNo).build();
        mq.openReadonly();

        DataSet data = new DataSet();
        // Exist is true when at least one such transfer line references this number as PurNo_.
        data.head().setValue("Exist", !mq.eof());
        return data.setOk();
    }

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

    @Override
    public DataSet createDAToAB(IHandle handle, DataRow head) {
        // Stays empty unless the AB sheet was created and committed; the auto-confirm step below
        // checks this to know whether anything was saved.
        String abNo = "";
        boolean isAutoSync = true;
        try (Transaction tx = new Transaction(handle)) {
            String formNo = head.getString("TBNo_");
            if (Utils.isEmpty(formNo)) {
                return new DataSet().setMessage(Lang.as("业务单号不允许为空！"));
            }

            // 检查进货单是否存在
            var sheetABItem = EntityOne.open(handle, BusinessOrderRecordEntity.class, sql -> {
                sql.eq("order_no_", formNo);
                sql.eq("target_corp_no_", handle.getCorpNo());
                sql.eq("tb_", TBType.DA.name());
            });
            var sheetABData = sheetABItem.get();
            if (sheetABItem.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 账套 %s 对应的进货单记录不存在！"),
                        formNo, handle.getCorpNo()));
            }
            // A filled Tb_no_ means an AB sheet was already generated for this record; stopping
            // here keeps a record linked to at most one AB sheet.
            if (Utils.isNotEmpty(sheetABData.getTb_no_())) {
                throw new DataValidateException(String.format(Lang.as("账套 %s 已存在进货单 %s，不允许重复生成！"),
                        handle.getCorpNo(), sheetABData.getTb_no_()));
            }
            isAutoSync = sheetABData.getAuto_confirm_();

            // 检查上游账套的销售单是否审核，未审无法生成进货单
            if (sheetABData.getIt_() != 1) {
                // The upstream record is looked up by the same order number and item It_ minus
                // one, so the record with It_ 1 has no predecessor and skips the check. For
                // example, It_ 3 checks record 2.
                checkBC(handle, formNo, String.valueOf(sheetABData.getIt_() - 1));
            }

            // 检查采购单是否存在
            var sheet = EntityOne.open(handle, BusinessOrderRecordEntity.class, sql -> {
                // The matching purchase order record is found through Parent_order_no_ in this
                // corp, not through the number passed in the head.
                sql.eq("order_no_", sheetABData.getParent_order_no_());
                sql.eq("target_corp_no_", handle.getCorpNo());
                sql.eq("tb_", TBType.DA.name());
            });
            if (sheet.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 账套 %s 对应的采购订单记录不存在！"),
                        sheetABData.getParent_order_no_(), handle.getCorpNo()));
            }
            var firstData = sheet.get();

            // 检查对应的订单是否存在
            String daNo = firstData.getTb_no_();
            var purh = EntityOne.open(handle, PurHeadEntity.class, daNo);
            if (purh.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("采购订单 %s 不存在！"), daNo));
            }
            var purHead = purh.get();
            if (purHead.getStatus_() != 1) {
                throw new DataValidateException(Lang.as(
                        String.format("采购订单 %s 未生效，无法转单！", daNo)));
            }
            // 供应商代码
            String supCode = purHead.getSupCode_();
            var purb = EntityMany.open(handle, PurBodyEntity.class, daNo);

            var supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));
            boolean enableCurrency = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");
            boolean isEnableUnitQuote = EnableMultiUnitQuotePrice.isOn(handle);

            // 生成主档
            DataSet ds = new DataSet();
            var ab_head = ds.head();
            ab_head.copyValues(purh.current(), new String[]{"SupCode_", "PayType_", "RecCode_",
                    "WHCode_", "CostCorpNo_",});
            ab_head.setValue("TB_", TBType.AB.name());
            ab_head.setValue("TBDate_", new FastDate());
            ab_head.setValue("Status_", 0);
            ab_head.setValue("TOriAmount_", 0);
            if (enableCurrency) {
                ab_head.setValue("Currency_", purHead.getCurrency_());
            } else {
                ab_head.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
            }
            ab_head.setValue("TaxRate_", supInfo.getTaxRate_());
            // This local variable hides the injected currencyRate field, which is why the field is
            // reached through this.currencyRate further down.
            var currencyRate = EntityQuery.findOne(handle, CurrencyHeadEntity.class, ab_head.getString("Currency_"));
            // A currency with no CurrencyHeadEntity row falls back to an exchange rate of 1.0.
            double rate = currencyRate.map(CurrencyHeadEntity::getNewRate_).orElse(1.0d);
            ab_head.setValue("ExRate_", rate);
            ab_head.setValue("Tax_", 0);
            ab_head.setValue("CorpNo_", handle.getCorpNo());
            ab_head.setValue("IsReturn_", false);
            ab_head.setValue("Final_", false);
            ab_head.setValue("OrderNo_", head.getString("TBNo_"));

            // 生成明细档
            for (var body : purb) {
                String partCode = body.getPartCode_();

                ds.append();
                ds.setValue("PurNo_", daNo);
                ds.setValue("PurIt_", body.getIt_());
                ds.setValue("PartCode_", partCode);
                ds.setValue("Desc_", body.getDesc_());
                ds.setValue("Spec_", body.getSpec_());
                ds.setValue("Unit_", body.getUnit_());
                ds.setValue("Rate1_", body.getRate1_());
                ds.setValue("Unit1_", body.getUnit1_());
                ds.setValue("GoodUP_", body.getGoodUP_());
                ds.setValue("Discount_", body.getDiscount_());

                // 含稅成本單價
                ds.setValue("OriUP_", body.getOriUP_());

                // 公差範圍
                ds.setValue("UPControl_", body.getUPControl_());
                ds.setValue("SpareNum_", body.getSpareNum_());
                ds.setValue("Num_", body.getNum_());

                // 倉庫
                ds.setValue("CWCode_", body.getCWCode_());
                ds.setValue("Remark_", body.getRemark_());
                ds.setValue("BoxOriUP_", body.getBoxOriUP_());
                ds.setValue("OriAmount_", body.getOriAmount_());
                // It_ is numbered from ds.recNo(), so item numbers follow the order of the
                // purchase lines.
                ds.setValue("It_", ds.recNo());
                // Num1_ is Num_ divided by Rate1_, for example 24 / 12 = 2. A zero Rate1_ keeps
                // Num_ as it is instead of dividing by zero.
                ds.setValue("Num1_", ds.getDouble("Rate1_") != 0 ? ds.getDouble("Num_") / ds.getDouble("Rate1_") : ds.getDouble("Num_"));
                // Lines with a positive SpareNum_ are given zero amounts, so spare quantity is not
                // charged.
                if (ds.getDouble("SpareNum_") > 0d) {
                    ds.setValue("OriAmount_", 0);
                    ds.setValue("BoxOriAmount_", 0);
                } else {
                    if (enableCurrency) {
                        // BoxOriAmount_ is only set when multi-unit quoting is on. With currency
                        // enabled, BoxOriUP_ times Num1_ goes through formatAmount for the head's
                        // currency. Otherwise the raw product is stored.
                        if (isEnableUnitQuote) {
                            double boxOriAmount =
                                    this.currencyRate.formatAmount(handle, ab_head.getString("Currency_"),
                                            ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"));
                            ds.setValue("BoxOriAmount_", boxOriAmount);
                        }
                    } else {
                        if (isEnableUnitQuote) {
                            double boxOriAmount = ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_");
                            ds.setValue("BoxOriAmount_", boxOriAmount);
                        }
                    }
                }
                ds.setValue("Final_", false);
            }

            var svr = StockServices.TAppTranAB.append.callLocal(handle, ds);
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }
            // The AB number is taken from the append result and written back to the business
            // record inside the same transaction, so the record link and the new sheet commit
            // together.
            abNo = svr.dataOut().head().getString("TBNo_");
            final var updateAbNo = abNo;
            sheetABItem.update(item -> {
                item.setTb_no_(updateAbNo);
                // The supplier code and name are filled in only when the record has none, so
                // existing values are kept.
                if (Utils.isEmpty(item.getSup_code_())) {
                    item.setSup_code_(supCode);
                    item.setSup_name_(supInfo.getShortName_());
                }
            });
            tx.commit();
        } catch (DataException e) {
            // A DataException is turned into a message result. The transaction is closed without
            // commit, so nothing written above is kept.
            return new DataSet().setMessage(e.getMessage());
        }

        // 自动同步审核
        if (Utils.isNotEmpty(abNo) && isAutoSync) {
            // Runs only after the transaction has committed, so the new AB sheet is already saved
            // even if this status change fails; on failure the caller gets the message while the
            // sheet stays unconfirmed.
            var svr = StockServices.TAppTranAB.update_status.callLocal(handle, DataRow.of("TBNo_", abNo, "Status_", 1));
            if (svr.isFail()) {
                return new DataSet().setMessage(svr.message());
            }
        }
        return new DataSet().setOk();
    }

    /**
     * The upstream sales sheet must already exist and have Status_ 1 in the corp named by the
     * record's target_corp_no_. That status is read remotely through ApiTranBC.
     */
    public static void checkBC(IHandle handle, String tbNo, String it) throws DataValidateException {
        var entityBusB = EntityOne.open(handle, BusinessOrderRecordEntity.class, tbNo, it);
        if (entityBusB.isEmpty()) {
            throw new DataValidateException(String.format(Lang.as("业务单号 %s-%s 不存在！"), tbNo, it));
        }
        var dataBusB = entityBusB.get();
        String bcNo = dataBusB.getTb_no_();
        if (Utils.isEmpty(bcNo)) {
            throw new DataValidateException(Lang.as("上游销售单还未生成！"));
        }
        // 链接到上游账套获取其订单状态
        String vineCorpNo = dataBusB.getTarget_corp_no_();
        ApiTranBC apiTranCE = ErpServer.target(ApiTranBC.class, vineCorpNo);
        DataSet bch = apiTranCE.getBCH(handle, DataRow.of("TBNo_", bcNo));
        if (bch.eof()) {
            throw new DataValidateException(String.format(Lang.as("上游销售单 %s 不存在！"), bcNo));
        }
        if (bch.getInt("Status_") != 1) {
            throw new DataValidateException(Lang.as(String.format("上游销售单 %s 未生效，无法转单！", bcNo)));
        }
    }

    /**
     * 更新TranDEH表中的 CusCode_
     */
    @DataValidates({@DataValidate(value = "downCusCode", message = "客户代码不允许为空"), @DataValidate(value = "cusCorpNo", message = "客户帐套不允许为空")})
    public DataSet updateTranDE(IHandle handle, DataRow head) {
        // 更新订单的客户编码
        BatchScript bs = new BatchScript(handle);
        // Values are inserted into the SQL text directly, so each one goes through sqlText first.
        bs.add("update %s set CusCode_='%s'", "TranDEH", sqlText(head.getString("downCusCode")));
        bs.add("where CorpNo_='%s' and CusCorpNo_='%s'", sqlText(handle.getCorpNo()),
                sqlText(head.getString("cusCorpNo")));
        bs.exec();

        return new DataSet().setOk();
    }

    @Override
    public DataSet createUDToUO(IHandle handle, DataRow headIn) {
        String tbNo_UO = "";
        boolean autoConfirm = true;
        try (Transaction tx = new Transaction(handle)) {
            // 1、变更单的业务单号
            String tbNo = headIn.getString("TBNo_");
            if (Utils.isEmpty(tbNo))
                throw new DataValidateException(Lang.as("业务单号不允许为空！"));
            // 2、查询业务单
            var entityBusUO = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
                where.eq("order_no_", tbNo);
                where.eq("target_corp_no_", handle.getCorpNo());
                where.eq("tb_", TBType.OD.name());
            });
            var busUOItem = entityBusUO.get();
            if (entityBusUO.isEmpty())
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 账套 %s 对应的销售订单变更单记录不存在！"), tbNo, handle.getCorpNo()));
            // A filled order number means a sales change order was already created for this
            // record, so a second one is refused.
            if (Utils.isNotEmpty(busUOItem.getTb_no_()))
                throw new DataValidateException(String.format(Lang.as("账套 %s 已存在销售订单变更单 %s，不允许重复生成！"), handle.getCorpNo(), busUOItem.getTb_no_()));
            autoConfirm = busUOItem.getAuto_confirm_();
            // 3、查询上游变更单
            var entityBusUD = EntityOne.open(handle, BusinessOrderRecordEntity.class, tbNo, String.valueOf(busUOItem.getIt_() - 1));
            if (entityBusUD.isEmpty())
                throw new DataValidateException(String.format(Lang.as("业务单号 %s-%s 不存在！"), tbNo, busUOItem.getIt_() - 1));
            var busUDItem = entityBusUD.get();
            var tbNo_UD = busUDItem.getTb_no_();
            if (Utils.isEmpty(tbNo_UD))
                throw new DataValidateException(Lang.as("采购订单变更单不存在！"));
            // 4、查询父关联业务单
            var parentOrderNo = busUDItem.getParent_order_no_();
            var entityParent = EntityMany.open(handle, BusinessOrderRecordEntity.class, parentOrderNo);
            if (entityParent.isEmpty())
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 不存在！"), parentOrderNo));
            // 判断是否存在销售订单单号
            var listOD = entityParent.stream()
                    .filter(f -> handle.getCorpNo().equals(f.getTarget_corp_no_()) && TBType.OD.name().equals(f.getTb_()))
                    .toList();
            if (listOD.size() == 0)
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 账套 %s 对应的销售订单记录不存在！"), parentOrderNo, handle.getCorpNo()));
            // 5、查询销售订单
            var busODItem = listOD.get(0);
            // The parent business records are checked before any sales order data is read.
            SvrBusinessOrder.checkParent(handle, entityParent);
            String cusCode = busODItem.getCus_code_();
            // 交易单号
            var tbNo_OD = busODItem.getTb_no_();
            if (Utils.isEmpty(tbNo_OD))
                throw new DataValidateException(Lang.as("销售订单不存在！"));
            var entityODH = EntityOne.open(handle, OrdHeadEntity.class, tbNo_OD);
            // Unlike the other checks, a missing sales order returns a failed data set without
            // throwing, and the transaction closes without commit.
            if (entityODH.isEmpty())
                return new DataSet().setMessage(String.format(Lang.as("销售订单 %s 不存在！"), tbNo_OD));
            var itemODH = entityODH.get();
            if (itemODH.getStatus_() != 1)
                throw new DataValidateException(Lang.as(String.format("销售订单 %s 未生效，无法转单！", tbNo_OD)));
            // 销售订单明细
            var entityODB = EntityMany.open(handle, OrdBodyEntity.class, tbNo_OD);
            Map<String, OrdBodyEntity> ordbMap = entityODB.stream()
                    .collect(Collectors.toMap(k -> k.getCusPurNo_() + "`" + k.getCusPurIt_(), v -> v));
            if (Utils.isEmpty(cusCode))
                cusCode = itemODH.getCusCode_();
            String finalCusCode = cusCode;
            String vineCorpNo = busUDItem.getTarget_corp_no_();
            // 客户资料
            Optional<CusInfoEntity> cus = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode);
            if (cus.isEmpty())
                throw new DataValidateException(String.format(Lang.as("客户 %s 不存在！"), cusCode));
            // 从下游账套获取采购订单变更单
            ApiTranUD apiTranUD = ErpServer.target(ApiTranUD.class, vineCorpNo);
            DataSet dsUD = apiTranUD.downloadUD(handle, DataRow.of("TBNo_", tbNo_UD));
            if (dsUD.isFail())
                throw new DataValidateException(dsUD.message());

            // The downstream status is compared with the enum position of the effective state, so
            // reordering that enum changes this check.
            if (dsUD.head().getInt("status_") != TBStatusEnum.已生效.ordinal())
                throw new DataValidateException(Lang.as(String.format("下游 %s 的采购订单变更单 %s 未生效，无法转单！", vineCorpNo, tbNo_UD)));

            var dsUO = new DataSet();
            var head = dsUO.head();
            head.setValue("CusCode_", cusCode);
            head.setValue("order_no_", tbNo);
            // New lines are numbered on from the current line count, so with 5 order lines the
            // first added line gets 6; this assumes existing line numbers run from 1 without gaps.
            int i = entityODB.size();
            while (dsUD.fetch()) {
                var purNo = dsUD.getString("pur_no_");
                var purIt = dsUD.getInt("pur_it_");
                String key = purNo + "`" + purIt;
                dsUO.append();
                // 若已存在，表示为修改
                if (ordbMap.containsKey(key)) {
                    var itemOrdb = ordbMap.get(key);
                    dsUO.setValue("order_no_", tbNo_OD);
                    dsUO.setValue("order_it_", itemOrdb.getIt_());
                    dsUO.setValue("part_code_", itemOrdb.getPartCode_());
                    dsUO.setValue("num_", itemOrdb.getNum_());
                    dsUO.setValue("ori_up_", itemOrdb.getOriUP_());
                    dsUO.setValue("change_type_", OrderChangeB.OrderChangeType.修改);
                } else {
                    // A purchase line with no matching order line becomes an added line, and its
                    // part code is resolved from the supplier, customer and downstream book.
                    var part = searchPart(handle, dsUD.head().getString("sup_code_"), cusCode, vineCorpNo, dsUD.getString("new_part_code_"), new DataSet());
                    dsUO.setValue("order_no_", tbNo_OD);
                    dsUO.setValue("order_it_", ++i);
                    dsUO.setValue("change_type_", OrderChangeB.OrderChangeType.新增);
                    dsUO.setValue("new_part_code_", part.getString("Code_"));
                }
                dsUO.setValue("new_num_", dsUD.getDouble("num_"));
                dsUO.setValue("new_ori_up_", dsUD.getDouble("ori_up_"));
            }


            var svr = SpringBean.get(SvrTranUO.class);
            var svr1 = svr.appendHeadAndBody(handle, dsUO);
            if (svr1.isFail())
                throw new DataValidateException(svr1.message());
            tbNo_UO = svr1.head().getString("tb_no_");
            String uoNo = tbNo_UO;
            // 回写业务单的销售订单变更单号
            entityBusUO.update(item -> {
                item.setTb_no_(uoNo);
                if (Utils.isEmpty(item.getCus_code_())) {
                    item.setCus_code_(finalCusCode);
                    item.setCus_name_(cus.get().getShortName_());
                }
            });
            // The sales change order and the write-back are committed together; confirmation runs
            // after the commit and outside the transaction.
            tx.commit();
        } catch (DataException e) {
            return new DataSet().setMessage(e.getMessage());
        }
        // 若需要自动确认
        if (Utils.isNotEmpty(tbNo_UO) && autoConfirm) {
            var svr = TradeServices.SvrTranUO.update_status;
            ServiceSign svr2 = svr.callLocal(handle, DataRow.of("TBNo_", tbNo_UO, "Status_", 1));
            if (svr2.isFail())
                return new DataSet().setMessage(svr2.message());
        }
        return new DataSet().setOk();
    }

    @Override
    public DataSet getPurH(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            return new DataSet().setMessage(Lang.as("单号不允许为空！"));
        return EntityOne.open(handle, PurHeadEntity.class, tbNo).dataSet().disableStorage().setOk();
    }

    @Override
    public DataSet downloadDA(IHandle handle, DataRow headIn) {
        // The inner download reads its order number from this service's own input, so the number
        // is copied there first.
        dataIn().head().setValue("TBNo_", headIn.getString("TBNo_"));
        try {
            download();
        } catch (DataValidateException e) {
            return new DataSet().setMessage(e.getMessage());
        }
        var entityB = EntityMany.open(handle, PurBatchBEntity.class, headIn.getString("TBNo_"));
        dataOut().first();
        // Each returned line gets the total already put into batches for its line number, summed
        // over all batches.
        while (dataOut().fetch()) {
            double sum = entityB.stream()
                    .filter(f -> f.getIt_() == dataOut().getInt("It_"))
                    .mapToDouble(PurBatchBEntity::getNum_)
                    .sum();
            dataOut().setValue("ConfirmOutNum_", sum);
        }
        return dataOut().setOk();
    }

    @Override
    public DataSet createQRCodeDA(IHandle handle, DataSet dataIn) {
        try (Transaction tx = new Transaction(handle)) {
            // A request with no lines is refused before any batch header is written.
            if (dataIn.eof())
                return new DataSet().setMessage(Lang.as("需要生成二维码的明细为空！"));
            var tbNo = dataIn.head().getString("TBNo_");
            if (Utils.isEmpty(tbNo))
                return new DataSet().setMessage(Lang.as("采购单号为空！"));
            var entityH = EntityMany.open(handle, PurBatchHEntity.class, tbNo);
            // Batch numbers start at 1 and then run one past the highest existing batch for this
            // purchase order.
            int lotNo = 1;
            if (entityH.isPresent()) {
                Optional<PurBatchHEntity> maxLotNo = entityH.stream()
                        .max(Comparator.comparing(PurBatchHEntity::getLot_no_));
                if (maxLotNo.isPresent()) {
                    lotNo = maxLotNo.get().getLot_no_() + 1;
                }
            }
            var itemH = new PurBatchHEntity();
            itemH.setTb_no_(tbNo);
            itemH.setLot_no_(lotNo);
            itemH.setTb_date_(new FastDate());
            itemH.setIn_status_(false);
            // The header is posted before the lines are checked; every early return below leaves
            // without commit, so the header is rolled back with them.
            entityH.post(itemH);

            var entityB = EntityMany.open(handle, PurBatchBEntity.class, tbNo);
            List<PurBatchBEntity> list = new ArrayList<>();
            while (dataIn.fetch()) {
                Integer it = dataIn.getInt("It_");
                // 查询已发货数量
                double sum = entityB.stream()
                        .filter(f -> it.equals(f.getIt_()))
                        .mapToDouble(PurBatchBEntity::getNum_)
                        .sum();
                double num = dataIn.getDouble("OutNum_");
                if (num == 0)
                    return new DataSet().setMessage(Lang.as("发货数量不允许为零！"));
                var entityPur = EntityOne.open(handle, PurBodyEntity.class, tbNo, String.valueOf(it));
                if (entityPur.isEmpty())
                    return new DataSet().setMessage(String.format(Lang.as("采购订单明细 %s-%s 不存在！"), tbNo, it));
                var purItem = entityPur.get();
                // Earlier batches plus this batch may not exceed the ordered quantity; for example
                // 60 sent plus 50 now against an order of 100 is refused.
                if (sum + num > purItem.getNum_())
                    return new DataSet().setMessage(String.format(Lang.as("已发货批次数量 %s 当前批次数量 %s，总发货数量大于采购单明细数量 %s！"), sum, num, purItem.getNum_()));
                var itemB = new PurBatchBEntity();
                itemB.setTb_no_(tbNo);
                itemB.setIt_(it);
                itemB.setLot_no_(lotNo);
                itemB.setNum_(num);
                itemB.setPart_code_(purItem.getPartCode_());
                list.add(itemB);
            }
            entityB.insert(list);
            try {
                // A failed QR code request undoes the whole batch, because the transaction is not
                // committed.
                createBatchQRCode(handle, tbNo, lotNo);
            } catch (DataValidateException e) {
                return new DataSet().setMessage(e.getMessage());
            }
            tx.commit();
            var data = new DataSet();
            data.head().setValue("lot_no_", lotNo);
            return data.setOk();
        }
    }

    /**
     * 创建采购单批次二维码
     */
    private DataRow createBatchQRCode(IHandle handle, String tbNo, int lotNo) throws DataValidateException {
        var qrEntity = new QRCodeEntity();
        qrEntity.setCorpNo_(handle.getCorpNo());
        qrEntity.setData_(DataRow.of("corp_no_", handle.getCorpNo(), "tb_no_", tbNo, "lot_no_", lotNo).json());
        qrEntity.setName_(Lang.as("采购单批次二维码"));
        qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
        qrEntity.setIsLong_(true);
        qrEntity.setOrder_(tbNo + "-" + lotNo);
        qrEntity.setClass_("FrmCreateDAToAB");
        var qrHeadIn = new DataRow().loadFromEntity(qrEntity);
        DataSet svrQR = CspServer.target(ApiQRCode.class).create(handle, qrHeadIn).elseThrow();
        if (svrQR.isFail()) {
            throw new DataValidateException(svrQR.message());
        }
        String qrCode = svrQR.getString("code_");
        DataRow dataRow = new DataRow();
        dataRow.setValue("qrCode", qrCode);
        // The link is built only when the service returns a code; it is the external site address
        // with "/i" added, then a dot and the code.
        if (Utils.isNotEmpty(qrCode)) {
            // 生成二维码地址
            MyConfig config = SpringBean.get(MyConfig.class);
            final String qrUrl = UrlRecord.builder(String.join("/", config.external(), "i"))
                    .build().getUrl();
            // 保存完整的二维码地址
            dataRow.setValue("qrUrl", String.join(".", qrUrl, qrCode));
        }
        return dataRow;
    }

    @Override
    public DataSet searchBatchDA(IHandle handle, DataRow headIn) {
        var tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            return new DataSet().setMessage(Lang.as("采购单号为空！"));
        var data = new DataSet();
        // 查询采购订单
        var entityPur = EntityOne.open(handle, PurHeadEntity.class, tbNo);
        if (entityPur.isEmpty())
            return new DataSet().setMessage(String.format(Lang.as("采购订单 %s 不存在！"), tbNo));
        data.head().setValue("TBDate_", entityPur.get().getTBDate_());
        data.head().setValue("ReceiveDate_", entityPur.get().getReceiveDate_());
        data.head().setValue("TBNo_", tbNo);

        // All batch headers of the order are added as the lines of the result, under the order
        // dates in the head.
        var entity = EntityMany.open(handle, PurBatchHEntity.class, tbNo);
        data.appendDataSet(entity.dataSet());
        return data.setOk();
    }

    /**
     * description：获取采购批次的单头与明细，并附加二维码、供应商与料品资料
     *
     * @param handle IHandle
     * @param headIn DataRow
     * tb_no_ String
     * lot_no_ String
     * @return 批次单头与本批次明细
     */
    @Override
    public DataSet searchBatchDetail(IHandle handle, DataRow headIn) {
        // Both keys are required, and an empty value returns a failure message rather than an
        // empty result.
        String tbNo = headIn.getString("tb_no_");
        String lotNo = headIn.getString("lot_no_");
        if (Utils.isEmpty(tbNo)) {
            return new DataSet().setMessage(Lang.as("采购单号为空！"));
        }
        if (Utils.isEmpty(lotNo)) {
            return new DataSet().setMessage(Lang.as("批次为空！"));
        }
        DataSet data = new DataSet();

        EntityOne<PurBatchHEntity> entityH = EntityOne.open(handle, PurBatchHEntity.class, new String[] {tbNo, lotNo});
        if (entityH.isEmpty()) {
            return new DataSet()
                    .setMessage(String.format(Lang.as("采购订单 %s 批次 %s 不存在！"), tbNo, lotNo));
        }

        // The batch header fields go in first; the keys set below overwrite any columns with the
        // same name.
        data.head().copyValues(entityH.current());

        EntityMany<PurBatchBEntity> entityB = EntityMany.open(handle, PurBatchBEntity.class, new String[] {tbNo});
        DataSet dataB = entityB.dataSet();
        // The body is loaded for the whole order and filtered by lot in memory, so entityB keeps
        // all lots for the per-item total computed further down.
        while (dataB.fetch()) {
            if (lotNo.equals(dataB.getString("lot_no_"))) {
                data.append();
                data.copyRecord(dataB.current());
            }
        }
        // After the appends the cursor sits on the last added record, so eof() is true only when
        // no line matched the lot.
        if (data.eof()) {
            return new DataSet()
                    .setMessage(String.format(Lang.as("采购订单 %s 批次 %s 明细不存在！"), tbNo, lotNo));
        }

        EntityOne<PurHeadEntity> entityPurH = EntityOne.open(handle, PurHeadEntity.class, new String[] {tbNo});
        if (entityPurH.isEmpty()) {
            return new DataSet()
                    .setMessage(String.format(Lang.as("采购订单 %s 不存在！"), tbNo));
        }
        PurHeadEntity purItem = entityPurH.get();

        // get() on the lookup result assumes the supplier exists; the code has no branch for a
        // missing supplier code.
        SupInfoEntity supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, purItem.getSupCode_()).get();

        //采购单身
        EntityMany<PurBodyEntity> entityPurB = EntityMany.open(handle, PurBodyEntity.class, new String[] {tbNo});
        if (entityPurB.isEmpty()) {
            return new DataSet()
                    .setMessage(String.format(Lang.as("采购订单 %s 不存在！"), tbNo));
        }
        DataSet purb = entityPurB.dataSet();


        //组装二维码
        DataRow dataRow = new DataRow();
        try {
            // Integer.parseInt throws NumberFormatException for a non-numeric lot number, and only
            // DataValidateException is caught here, so a lot like "A1" escapes this method as an
            // exception instead of a failure message.
            dataRow = createBatchQRCode(handle, tbNo, Integer.parseInt(lotNo));
        } catch (DataValidateException e) {
            return new DataSet().setMessage(e.getMessage());
        }

        //拿到本厂信息
        DataSet ourInfo = CspServer.target(ApiOurInfo.class).download(handle, handle.getCorpNo());
        if (ourInfo.isFail()) {
            return new DataSet().setMessage(ourInfo.message());
        }

        data.head().setValue("CusName_", ourInfo.getString("ShortName_"));
        data.head().setValue("SupName_", supInfo.getShortName_());
        data.head().setValue("QRUrl_", dataRow.getString("qrUrl"));
        data.head().setValue("QRCode_", dataRow.getString("qrCode"));
        data.head().setValue("TBDate_", purItem.getTBDate_());
        data.head().setValue("manage_no_", purItem.getManageNo_());
        data.head().setValue("ReceiveDate_", purItem.getReceiveDate_());
        // Num_ is the count of batch lines for this lot, taken before the enrichment loop.
        data.head().setValue("Num_", data.size());

        BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
        // fetch() walks the rows from the start, so the loop also visits the first record even
        // though the cursor was left at the last one.
        while (data.fetch()) {
            // locate moves purb's cursor to the first order line whose It_ matches; when there is
            // none, pur_num_ is left unset for that row.
            if (purb.locate("It_", data.getString("it_"))) {
                data.setValue("pur_num_", purb.getDouble("Num_"));
            }

            // The total sums every batch line of this order with the same it_, across all lots,
            // not just the requested lot, so confirm_out_num_ can exceed the quantity shown for
            // this lot.
            double sum = entityB.stream().filter(f -> f.getIt_().intValue() == data.getInt("it_")).mapToDouble(m -> m.getNum_()).sum();
            data.setValue("confirm_out_num_", sum);

            String partCode = data.getString("part_code_");

            // Rows whose part code has no entry keep Desc_, Spec_ and Unit_ unset.
            partBatch.get(partCode).ifPresent(item -> {
                data.setValue("Desc_", item.getDesc_());
                data.setValue("Spec_", item.getSpec_());
                data.setValue("Unit_", item.getUnit_());
            });
        }
        return data.setOk();
    }
}
