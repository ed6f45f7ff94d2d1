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
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.OrdToPurFinal;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.other.CustomCredential;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.pur.entity.PurLogType;
import site.diteng.common.pur.services.PurLog;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.scm.utils.SupProductPrice;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiTranDA;

@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {

    @Autowired
    private UserList userList;
    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private PurLog purLog;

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

}
