package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import com.sytenix.ord.utils.AppTranOutTool;
import com.sytenix.stock.forms.lotNo.LotNo_BC;
import java.util.HashSet;
import java.util.Set;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.PushMallB2C;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.diaoyou.SytenixMall;
import site.diteng.common.admin.other.mall.diaoyou.integral.IntegralQueue;
import site.diteng.common.admin.other.mall.diaoyou.material.MaterialQueue;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.api.taobao.qimen.QimenOrderAction;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.book.ASAmountBook;
import site.diteng.common.ar.services.book.CreditLineBook;
import site.diteng.common.ar.services.book.data.CreditLineData;
import site.diteng.common.ar.services.book.data.VipAmountData;
import site.diteng.common.ar.utils.ArBook;
import site.diteng.common.cash.services.book.BankBook;
import site.diteng.common.cash.services.book.data.BankData;
import site.diteng.common.crm.utils.CrmTools;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.retail.services.book.VipAmountBook;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.services.QueueAutoTBCalStock;

@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

    // 按店铺统计
    public boolean countByShop() {
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h1.CorpNo_", this.getCorpNo());
        // 输入日期条件
        String dateFrom = headIn.getString("BeginDate_");
        String dateTo = headIn.getString("EndDate_");
        if (!"".equals(dateFrom) && !"".equals(dateTo)) {
            f.byBetween("h1.TBDate_", dateFrom, dateTo);
        }

        // 其它条件
        f.byRange("h1.TB_", "BE", "AI");
        f.byField("h1.Final_", true);
        f.byParam("p.UPControl_>=0");
        if (headIn.hasValue("Brand_")) {
            f.byField("p.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("p.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("p.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("p.Class3_", headIn.getString("Class3_"));
        }

        // 合计条件
        f.add("select (case when ifnull(h2.ShopName_,'')='' then '空' else h2.shopName_ end) as ShopName_,");

        // 成本金额
        if (allowViewProfit) {
            f.add("sum(case when left(h1.TB_,1)='A' then -B.Num_*B.CostUP_/h1.ExRate_ ");
            f.add("else B.Num_*B.CostUP_/h1.ExRate_ end) as CostAmount_,");
        }

        f.add("sum(case when left(h1.TB_,1)='A' then 0 else B.Num_ end) as Num_,");
        f.add("sum(case when left(h1.TB_,1)='A' then B.Num_ else 0 end) as BackNum_,");

        f.add("sum(case when left(h1.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(h1.TB_,1)='A' then -B.SpareNum_*B.OriUP_ else B.SpareNum_*B.OriUP_ end) as SpareAmount_,");

        f.add("sum(case when left(h1.TB_,1)='A' then 0 else B.OriAmount_ end) as Amount_,");
        f.add("sum(case when left(h1.TB_,1)='A' then B.OriAmount_ else 0 end) as BackAmount_");
        f.add("from %s h1", "TranB2H");
        f.add("inner join %s b on h1.CorpNo_=b.CorpNo_ and h1.TBNo_=b.TBNo_", "TranB2B");
        f.add("inner join %s p on b.CorpNo_=p.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        f.add("left join %s h2 on h1.CorpNo_=h2.CorpNo_ and h1.ManageNo_=h2.ManageNo_ and h2.Status_=1", "TranOCH");
        f.setOrderText("group by ifnull(h2.ShopName_,'')");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 统计商品明细
    public boolean countByShopDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String shopName = headIn.getString("ShopName_");
        DataValidateException.stopRun(Lang.as("店铺不允许为空！"), "".equals(shopName));

        String dateFrom = headIn.getDatetime("DateFrom_").getDate();
        String dateTo = headIn.getDatetime("DateTo_").getDate();

        BuildQuery f = new BuildQuery(this);
        f.byField("h1.CorpNo_", this.getCorpNo());
        f.byBetween("h1.TBDate_", dateFrom, dateTo);
        f.byRange("h1.TB_", "BE", "AI");
        f.byField("h1.Final_", true);
        f.byParam("p.UPControl_>=0");

        if (Lang.as("空").equals(shopName))
            f.byParam("ifnull(h2.ShopName_,'')=''");
        else
            f.byField("h2.ShopName_", shopName);

        f.add("select h1.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.OriUP_,h1.ManageNo_,");
        f.add("(case when left(h1.TB_,1)='A' then -b.Num_ else b.Num_ end) as Num_,");
        f.add("(case when left(h1.TB_,1)='A' then -b.SpareNum_ else b.SpareNum_ end) as SpareNum_,");
        f.add("(case when left(h1.TB_,1)='A' then -b.OriAmount_ else b.OriAmount_ end) as OriAmount_,");
        f.add("(case when left(h1.TB_,1)='A' then -b.Num_*B.CostUP_/h1.ExRate_ else b.Num_*b.CostUP_/h1.ExRate_ end) as CostAmount_");
        f.add("from %s h1", "TranB2H");
        f.add("inner join %s b on h1.CorpNo_=b.CorpNo_ and h1.TBNo_=b.TBNo_", "TranB2B");
        f.add("inner join %s p on b.CorpNo_=p.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        f.add("left join %s h2 on h1.CorpNo_=h2.CorpNo_ and h1.ManageNo_=h2.ManageNo_ and h2.Status_=1", "TranOCH");

        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    private void OpenTranDetail(MysqlQuery CDSTranH, MysqlQuery CDSTranB, String ATBNo) throws TBNoNotFindException {

        CDSTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "TranB2H",
                this.getCorpNo(), ATBNo);
        CDSTranH.open();
        if (CDSTranH.eof())
            throw new TBNoNotFindException(ATBNo);
        CDSTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", "TranB2B",
                this.getCorpNo(), ATBNo);
        CDSTranB.add("order by It_");
        CDSTranB.open();
    }

    private boolean UpdateStatus0(MysqlQuery CDSTranH, MysqlQuery CDSTranB, String tbNo) throws DataException {
        // 数据检查、准备
        this.OpenTranDetail(CDSTranH, CDSTranB, tbNo);

        ToBillTypeEnum billTypeEnum = (ToBillTypeEnum) CDSTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        // 当抛转中无法撤销
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许撤销！"), billTypeEnum == ToBillTypeEnum.抛转中);

        // 撤销的时候需要检查承接人是否在当前结束时间之后进行交接的 如果已经交接则不允许撤销
        double payAmount = CDSTranH.getDouble("CashAmount_") + CDSTranH.getDouble("BankAmount_"); // 是否已支付
        String billNo = CDSTranH.getString("BillNo_"); // 是否抛转过了
        CreateBillEnum createBillEnum = ArBook.verifyCR(this, billNo, tbNo, payAmount >= CDSTranH.getDouble("Amount_"),
                CDSTranH.getString("CusCode_"));// 检查是否已经抛转到了 AR
        AppTranOutTool tot = Application.getBean(this, AppTranOutTool.class);
        tot.ready(this);

        // 直接请求TAppHandover的existFinalHandoverRecord接口, 判断数据是否已被交接
        DataSet callLocal = TradeServices.TAppHandover.existFinalHandoverRecord.callLocal(this, DataRow.of("updateDate", CDSTranH.getDatetime("UpdateDate_")));
        DataValidateException.stopRun(String.format(Lang.as("当前单据 %s 的更新时间小于最新的收银员交接的承接时间，不允许撤销！"), tbNo),callLocal.getHeadOutElseThrow().getBoolean("result"));

        // 商品安全检查
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery CDSTmp1 = null;
        MysqlQuery CDSTmp2 = null;
        if (isMenusSecurity) {
            CDSTmp1 = new MysqlQuery(this);
            CDSTmp2 = new MysqlQuery(this);
        }

        // 所在月份月结则不允许重新审核设置
        TAppACLockedSet.checkBusinessColse(this, CDSTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检测该单据是否已经抛转至财务
        ITransferAcc accBean = ITransferAcc.getBean(TBType.BE);
        if (accBean != null && accBean.isToAccAR(this, tbNo)) {
            throw new WorkingException(Lang.as("此单已抛转至财务不允许撤销！"));
        }

        if (CDSTranH.getInt("Status_") == 0)
            return this.fail(Lang.as("不可以重复撤消单据！"));
        if (CDSTranH.getInt("Status_") == -1)
            return this.fail(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), CDSTranH.getDatetime("UpdateDate_"), CDSTranH.getString("UpdateUser_")));

        // 库存账本
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(CDSTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_BC bean = (LotNo_BC) Application.getBean(this, LotNo_BC.class);
        Set<String> items = new HashSet<>();

        CDSTranB.first();
        while (CDSTranB.fetch()) {
            CDSTranB.edit();
            CDSTranB.setValue("Final_", false);
            CDSTranB.post();
            // 序列号
            if (bean.isUseLotNo(this, CDSTranB.getString("PartCode_"))) {
                items.add(CDSTranB.getString("PartCode_"));
            }

            // 排除所有虚拟产品
            if (!tot.filterVirtualProduct(CDSTranB, false)) {
                double num = CDSTranB.getDouble("Num_");
                double spareNum = CDSTranB.getDouble("SpareNum_");
                double oriUP = CDSTranB.getDouble("OriUP_");
                StockData stockData = um.add(new StockData());
                stockData.setDate(CDSTranH.getFastDate("TBDate_"));
                stockData.setPartCode(CDSTranB.getString("PartCode_"));
                stockData.setCwCode(CDSTranB.getString("CWCode_"));
                stockData.setStock(num);
                stockData.setOutNum(num * -1).setOutAmount((num - spareNum) * oriUP * -1);
                stockLog.append(this, CDSTranH.getString("TBNo_"), CDSTranH.getFastDate("TBDate_"),
                        CDSTranB.getString("PartCode_"), CDSTranB.getString("CWCode_"), num, 0);
            }
            // 商品安全检查
            if (isMenusSecurity)
                this.validatePartSecurity(CDSTmp1, CDSTmp2, tbNo, CDSTranB.getString("It_"));
        }

        // 处理序列号
        for (String key : items) {
            bean.updateNum_Status(tbNo, key, -1);
        }

        // 标记整单
        CDSTranH.edit();
        CDSTranH.setValue("Status_", 0);  	 //恢复初始状态
        CDSTranH.setValue("Final_", false);
        CDSTranH.setValue("BillNo_", "");    //作废账单id   需要抛转应收
        CDSTranH.setValue("ToBill_",ToBillTypeEnum.待抛转);
        CDSTranH.setValue("UpdateUser_", this.getUserCode());
        CDSTranH.setValue("UpdateDate_", new Datetime());
        CDSTranH.post();

        //清空VIP卡对应销售记录
        if (!"".equals(CDSTranH.getString("CardNo_"))) {
            CrmTools.vipCardAppendRecord(this, CDSTranH.getString("CardNo_"), CDSTranH.getString("TBNo_"),
                    CDSTranH.getString("CusCode_"), CDSTranH.getString("TB_"), Lang.as("零售单据撤消"), -CDSTranH.getDouble("TOriAmount_"),
                    -CDSTranH.getDouble("WorthCash_"), CDSTranH.getInt("Status_"));
        }

        // 回扣会员消费记录

        double amount = CDSTranH.getDouble("TOriAmount_") ;
        um.addBook(new ASAmountBook());
        um.addBook(new VipAmountBook());
        VipAmountData data2 = um.add(new VipAmountData());
        data2.setCusCode(CDSTranH.getString("CusCode_"));
        data2.setCardNo(CDSTranH.getString("CardNo_"));
        data2.setCurrency(CDSTranH.getString("Currency_"));
        data2.setDate(CDSTranH.getFastDate("TBDate_"));
        data2.setAddAmount(amount * -1);
        if (!Utils.isEmpty(CDSTranH.getString("BillNo_")) && CDSTranH.getString("BillNo_").contains(CDSTranH.getString("CusCode_"))) {
            // 会员消费账作废
            um.addBook(new BankBook());
            if (CDSTranH.getInt("PayType_") == 0) {
                BankData data = um.add(new BankData());
                data.setDate(CDSTranH.getFastDate("TBDate_"));
                data.setBankCode(Lang.as("现金"));
                data.setInAmount(CDSTranH.getDouble("TOriAmount_") * -1);
            } else {
                if (CDSTranH.getDouble("BankAmount_") != 0) {
                    BankData data = um.add(new BankData());
                    data.setDate(CDSTranH.getFastDate("TBDate_"));
                    data.setBankCode(CDSTranH.getString("BankName_"));
                    data.setInAmount(CDSTranH.getDouble("BankAmount_") * -1);
                }
                if (CDSTranH.getDouble("CashAmount_") != 0) {
                    BankData data = um.add(new BankData());
                    data.setDate(CDSTranH.getFastDate("TBDate_"));
                    data.setBankCode(Lang.as("现金"));
                    data.setInAmount(CDSTranH.getDouble("CashAmount_") * -1);
                }
            }
        }
        // 计算客户应收账额度
        {
            um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));

            CreditLineData clData = um.add(new CreditLineData());
            clData.setCusCode(CDSTranH.getString("CusCode_"));
            clData.setDate(CDSTranH.getDatetime("TBDate_"));
            double creditAmount = amount - CDSTranH.getDouble("CashAmount_") - CDSTranH.getDouble("BankAmount_") - CDSTranH.getDouble("FastAmount_");
            clData.setAmount(creditAmount * -1.0);

            if (!"".equals(CDSTranH.getString("FastCorpNo_"))) {
                // 计算快递的应收账额度
                CreditLineData clData2 = um.add(new CreditLineData());
                clData2.setCusCode(CDSTranH.getString("FastCorpNo_"));
                clData2.setDate(CDSTranH.getDatetime("TBDate_"));
                clData2.setAmount(CDSTranH.getDouble("FastAmount_") * -1.0);
            }
        }
        um.execute();

        // 同步单据到本地ERP
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(CDSTranH.current());
        ds.appendDataSet(CDSTranB);
        sync.upload(this.dataIn(), "TranBC", ds);

        if (CusMenus.isOrderMenu(this, "FrmFurnitureBE")) {
            this.clearScanRecord(tbNo);
        }

        // 如果撤销跨月，则单独进行库存重算
        if (CDSTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // 放入消息组异步执行库存回算
            MessageGroup group = new MessageGroup(this, Lang.as("零售单跨月撤销库存回算") + tbNo);

            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        // 写日志
        String tempStr = String.format(Lang.as("%s 撤消了已生效的零售单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // 设置商超线订单日志
        String manageNo = CDSTranH.getString("ManageNo_");
        if (!Utils.isEmpty(manageNo)) {
            QimenOrderAction.订单撤销.appendHistory(this, manageNo,
                    String.format(Lang.as("零售单 %s 撤销成功"), tbNo));
        }


        //判断商家是否属于调优商城企业客户
        if (SytenixMall.isOpen(getCorpNo())) {
            MaterialQueue.recycle.push(getCorpNo(), tbNo);
            IntegralQueue.recycle.push(getCorpNo(), tbNo);
        }
        // 推送商城数据
        PushMallB2C.updateTranB2H(getSession(), CDSTranH.current());

        //会员消费记录
        double billAmount = Utils.roundTo(amount - payAmount - CDSTranH.getDouble("FastAmount_"), -2) * -1;
        if (billAmount != 0) {
            MysqlQuery cdsAmount = new MysqlQuery(this);
            cdsAmount.add("select EndAmount_ from %s where CorpNo_='%s' and YM_=%s and CardNo_='%s'", "vipamount", this.getCorpNo(), new Datetime().getYearMonth(), CDSTranH.getString("CardNo_"));
            cdsAmount.open();
            double endAmount = cdsAmount.eof() ? billAmount : (cdsAmount.getDouble("EndAmount_") + billAmount);
            // 消费记录写入redis
            Redis.setValue(String.join("-", this.getCorpNo(), CDSTranH.getString("CardNo_"), tbNo), Utils.formatFloat("#.##", endAmount), 180L);
        }

        // 返回数据
        DataRow head = this.dataOut().head();
        head.setValue("CorpNo_", this.getCorpNo());
        head.setValue("TBNo_", billNo).setValue("SrcNo_", tbNo).setValue("createType", createBillEnum);
        head.setValue("CusCode_", CDSTranH.getString("CusCode_"));
        head.setValue("CardNo_", CDSTranH.getString("CardNo_"));
        head.setValue("Amount_", amount);
        head.setValue("PayAmount_", payAmount);
        head.setValue("TB_", CDSTranH.getString("TB_"));
        return true;
    }

}
