package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import com.sytenix.ord.utils.AppTranOutTool;
import com.sytenix.stock.forms.lotNo.LotNo_BE;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.OrderChannel;
import site.diteng.common.admin.other.PushMallB2C;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.SytenixMallUserOrder;
import site.diteng.common.admin.other.mall.diaoyou.SytenixMall;
import site.diteng.common.admin.other.mall.diaoyou.integral.IntegralQueue;
import site.diteng.common.admin.other.mall.diaoyou.material.MaterialQueue;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.api.taobao.qimen.QimenOrderAction;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.book.ASAmountBook;
import site.diteng.common.ar.services.book.CreditLineBook;
import site.diteng.common.ar.services.book.data.CreditLineData;
import site.diteng.common.ar.services.book.data.VipAmountData;
import site.diteng.common.crm.utils.CrmTools;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.retail.services.book.VipAmountBook;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.services.QueueAutoTBCalStock;

@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

    private void validatePartSecurity(MysqlQuery ds, MysqlQuery ds2, String beNo, String beIt) {
        // 将 ds 中的详情改为已确认
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s' and BCIt_='%s'", getCorpNo(), beNo, beIt);
        ds.open();
        while (ds.fetch()) {
            String securityCode = ds.getString("SecurityCode_");
            boolean ok = isExistOtherScan(ds2, securityCode, beNo);
            ds.edit();
            if (ok)
                ds.setValue("Status_", 1);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        // 将 ds2 中的记录改为非最新
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), beNo, beIt);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("Final_", false);
            ds2.post();
        }
    }

    //清除beno扫描记录
    private void clearScanRecord(String beNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "scanbeserialnumber");
        ds.add("where CorpNo_='%s' and BENo_='%s'", getCorpNo(), beNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("BENo_", null);
            ds.post();
        }
    }

    /*
     * 确认零售单并生效
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        //抛转中的单据不允许生效
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许生效！"), billTypeEnum == ToBillTypeEnum.抛转中);

        //判断单据日期，大于当月的不允许生效
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof()))
            return this.fail(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));

        var tot = Application.getBean(this, AppTranOutTool.class);
        tot.ready(this);
        tot.init(cdsTranH.getString("CusCode_"), cdsTranH.getString("TBNo_"), "TranB2B");

        TWHControl whs = TWHControl.getWHControl(this);
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        if (cdsTranH.getInt("Status_") == 1)
            return this.fail(Lang.as("不可以重复确认单据！"));

        if (cdsTranH.getInt("Status_") == -1)
            return this.fail(Lang.as("不可以确认已作废单据！"));

        // 现金+银行+快捷支付金额合计
        var payAmount = cdsTranH.getDouble("CashAmount_") + cdsTranH.getDouble("BankAmount_") + cdsTranH.getDouble("FastAmount_");
        if ((cdsTranH.getInt("PayType_") == 0) && (payAmount != cdsTranH.getDouble("TOriAmount_")))
            return this.fail(Lang.as("当前零售单为现金交易方式，必须进行结账，且结账金额与零售金额需一致"));

        //判断是否有开销售清单扫描功能菜单
        MysqlQuery cdsTmp1 = null, cdsTmp2 = null;
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            this.validatePartSecurity(tbNo);
        }
        //客户电商VIP用户综合校验
        this.validateCusVip(cdsTranH.getString("CusCode_"), cdsTranH.getString("CardNo_"));

        cdsTranH.edit();
        //日期修改为生效日期
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("ERPControl_", 0);
        if (whs == TWHControl.whcNone) {
            cdsTranH.setValue("WHCode_", Lang.as("仓库"));
        }
        cdsTranH.post();
        String whCode = cdsTranH.getString("WHCode_");
        // 仓库不允许为空
        if ("".equals(whCode)) {
            return this.fail(Lang.as("仓别不允许为空"));
        }
        if (cdsTranB.eof()) {
            return this.fail(Lang.as("单身记录为空，不允许确认单据！"));
        }
        // 开始服务
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook().setUpdateLastDate(true));
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockData stockData;
        StockNumLogAppend stockLog = new StockNumLogAppend();

        //更新批号状态为1
        LotNo_BE bean = Application.getBean(this, LotNo_BE.class);
        Map<String, Double> map = new LinkedHashMap<>();

        // 检查项次
        List<String> items = new ArrayList<>();

        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            String partCodeFree = cdsTranB.getString("PartCode_") + "`" +
                    (cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0");
            if (items.contains(partCodeFree))
                throw new DataValidateException(String.format(Lang.as("单据中包含了重复商品 %s[%s]，不允许生效，请确认！"),
                        cdsTranB.getString("PartCode_"), cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")
                ));
            else
                items.add(partCodeFree);
            //商品单价不允许为0
            if (cdsTranB.getDouble("OriUP_") == 0)
                throw new DataValidateException(String.format(Lang.as("序%d, 单价不允许为0！"), cdsTranB.getInt("It_")));
            int it = cdsTranB.getInt("It_");
            double goodUP = cdsTranB.getDouble("GoodUP_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            double discount = cdsTranB.getDouble("Discount_");

            if (goodUP != 0) {
                double diff = Math.abs((goodUP * discount - oriUP) / oriUP);
                if (diff > 0.1) { //10%误差不能超过
                    throw new DataValidateException(String.format(Lang.as("序 %d 价格异常，不允许保存"), it));
                }
            }
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            switch (whs) {
                case whcNone:
                case whcHead:
                    cdsTranB.setValue("CWCode_", whCode);
                    break;
                case whcBody:
                    if ("".equals(cdsTranB.getString("CWCode_")))
                        throw new DataValidateException(Lang.as("仓别不允许为空"));

                    break;
                default:
                    break;
            }
            if (!tot.filterVirtualProduct(cdsTranB, false)) {
                tot.updateCostUP(cdsTranB, true, false, cdsTranH.getDouble("ExRate_"));
            }
            cdsTranB.post();
            double num = -cdsTranB.getDouble("Num_");
            double spareNum = -cdsTranB.getDouble("SpareNum_");
            stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            stockData.setOutNum(num * -1).setOutAmount((num - spareNum) * oriUP * -1);
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                    cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 1);


            //销售清单扫描权限
            if (isMenusSecurity) {
                this.isCwCodeAndAddStatus(cdsTmp1, cdsTmp2, cdsTranB.getString("CWCode_"), tbNo, cdsTranB.getString("It_"),
                        String.format("%s,%s", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")),
                        cdsTranH.getString("TBDate_"), cdsTranH.getString("CardNo_"), cdsTranB.getString("Remark_"));
            }
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                if (map.containsKey(cdsTranB.getString("PartCode_")))
                    map.put(cdsTranB.getString("PartCode_"), map.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                else
                    map.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
            }
        }
        for (String partCode : map.keySet()) {
            if (bean.checkLotNo(this, tbNo, partCode, map.get(partCode)))
                bean.updateNum_Status(tbNo, partCode, 1);
        }

        if (tot.getSaleErrors().count() > 0)
            return this.fail(String.format(Lang.as("以下商品已启动区域专卖保护，当前客户授权名单之内：%s%s"), "\r\n", tot.getSaleErrors().text()));

        //回写主档信息
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("TOriAmount_", tot.getOriAmount());
        cdsTranH.setValue("Amount_", tot.getOriAmount());
        cdsTranH.setValue("Profit_", tot.getProfit());
        cdsTranH.setValue("Profit_", cdsTranH.getDouble("Profit_") - cdsTranH.getDouble("WorthCash_"));//扣除抵用券
        //抵用券、邮费
        if (cdsTranH.getDouble("WorthCash_") > 0) {
            cdsTranH.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_") - cdsTranH.getDouble("WorthCash_"));
            cdsTranH.setValue("Amount_", cdsTranH.getDouble("TOriAmount_"));
        }
        if (cdsTranH.getDouble("PostFee_") != 0) {
            cdsTranH.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_") + cdsTranH.getDouble("PostFee_"));
            cdsTranH.setValue("Amount_", cdsTranH.getDouble("TOriAmount_"));
        }

        //记录当前会员消费记录
        if (!"".equals(cdsTranH.getString("CardNo_"))) {
            CrmTools.vipCardAppendRecord(this, cdsTranH.getString("CardNo_"), cdsTranH.getString("TBNo_"),
                    cdsTranH.getString("CusCode_"), cdsTranH.getString("TB_"), Lang.as("零售单据生效"),
                    cdsTranH.getDouble("TOriAmount_"), cdsTranH.getDouble("WorthCash_"), cdsTranH.getInt("Status_"));
        }

        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        // 回写确认信息
        cdsTranH.post();
        //处理累计消费金额与授信金额
        double amount = cdsTranH.getDouble("TOriAmount_");
        um.addBook(new ASAmountBook());
        um.addBook(new VipAmountBook());
        VipAmountData data = um.add(new VipAmountData());
        data.setCusCode(cdsTranH.getString("CusCode_"));
        data.setCardNo(cdsTranH.getString("CardNo_"));
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setCurrency(cdsTranH.getString("Currency_"));
        data.setAddAmount(amount);
        um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));
        CreditLineData clData = um.add(new CreditLineData());
        clData.setCusCode(cdsTranH.getString("CusCode_"));
        clData.setDate(cdsTranH.getDatetime("TBDate_"));
        clData.setAmount(amount - payAmount);
        // 快捷支付收款方的信用额度
        if (!"".equals(cdsTranH.getString("FastCorpNo_"))) {
            CreditLineData clData2 = um.add(new CreditLineData());
            clData2.setCusCode(cdsTranH.getString("FastCorpNo_"));
            clData2.setDate(cdsTranH.getDatetime("TBDate_"));
            clData2.setAmount(cdsTranH.getDouble("FastAmount_"));
        }

        //更新账户、客户信用额度、库存数据
        um.execute();

        //设置账期锁定状态
        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);

        // 上传ERP
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranBC", ds);
        // 跨月生效时回算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            MessageGroup group = new MessageGroup(this, Lang.as("零售单跨月生效库存回算") + tbNo);
            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }
        //历史数据记录
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的零售单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        //管理编号
        String manageNo = cdsTranH.getString("ManageNo_");
        //DE 单据发送消息
        if (manageNo.startsWith(TBType.DE.name())) {
            this.sendMessage(manageNo);
        }

        String orderChannel = cdsTranH.getString("OrderChannel_");
        if (manageNo.startsWith(TBType.MO.name()) && OrderChannel.DITENG_C_MALL.name().equals(orderChannel)) {
            new SytenixMallUserOrder(this).syncMallShop(manageNo,
                    cdsTranH.getString("Logistics_"), cdsTranH.getString("FastMail_"), true);
        }

        if (SytenixMall.isOpen(this.getCorpNo())) {
            MaterialQueue.append.push(this.getCorpNo(), tbNo);
            IntegralQueue.append.push(this.getCorpNo(), tbNo);
        }

        if (!Utils.isEmpty(manageNo)) {
            QimenOrderAction.订单生效.appendHistory(this, manageNo,
                    String.format(Lang.as("零售单 %s 生效成功"), tbNo));
        }
        // 推送单据到商城
        PushMallB2C.updateTranB2H(this.getSession(), cdsTranH.current());

        double billAmount = Utils.roundTo((amount - payAmount), -2);
        if (billAmount != 0) {
            MysqlQuery cdsAmount = new MysqlQuery(this);
            cdsAmount.add("select EndAmount_ from %s where CorpNo_='%s' and YM_=%s and CardNo_='%s'",
                    "vipamount", this.getCorpNo(), new Datetime().getYearMonth(), cdsTranH.getString("CardNo_"));
            cdsAmount.open();

            double endAmount = 0;
            if (cdsAmount.eof())
                endAmount = billAmount;
            else
                endAmount = cdsAmount.getDouble("EndAmount_") + billAmount;
            // 未结金额不为0时，将累计余额存进redis，有效期180
            Redis.setValue(String.join("-", this.getCorpNo(), cdsTranH.getString("CardNo_"), tbNo),
                    Utils.formatFloat("#.##", endAmount), 60 * 3);
        }

        var headOut = this.dataOut().head();
        headOut.setValue("CorpNo_", this.getCorpNo());
        headOut.copyValues(cdsTranH.current(),
                "TBNo_", "CusCode_", "TBDate_", "TB_", "CardNo_", "SalesCode_");
        headOut.setValue("PayAmount_", payAmount);
        return true;
    }
}
