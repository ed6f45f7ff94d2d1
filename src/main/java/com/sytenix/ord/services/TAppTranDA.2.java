package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.SecurityPolice;
import java.util.HashSet;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.pur.entity.PurLogType;
import site.diteng.common.pur.services.PurLog;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.queue.QueueCheckPartMRPNum;
import site.diteng.common.stock.queue.data.CheckPartMRPData;
import site.diteng.common.stock.utils.MRPAutoLocker;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiTranDA;

@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {

    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private PurLog purLog;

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
}
