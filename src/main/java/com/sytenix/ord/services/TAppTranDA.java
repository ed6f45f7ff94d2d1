package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.SecurityPolice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.pur.entity.PurLogType;
import site.diteng.common.pur.services.PurLog;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.utils.MRPAutoLocker;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiTranDA;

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
        if (!(SecurityPolice.check(this, "purchase.order", "insert")) && !dataIn().head().getBoolean("isAsync"))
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
}
