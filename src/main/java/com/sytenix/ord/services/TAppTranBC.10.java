package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.other.CustomCredential;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.trade.api.ApiTranBC;

@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {

    @Autowired
    private UserList userList;

    @Autowired
    public CurrencyRate currencyRate;

    public boolean copyTicket() throws DataException {
        try (Transaction tx = new Transaction(this)) {

            DataRow headIn = this.dataIn().head();

            String srcTB = headIn.getString("srcTB");
            DataValidateException.stopRun(Lang.as("暂只支持从DA、BC、OD单复制"), !"DA,BC,OD".contains(srcTB));

            String tarTB = headIn.getString("targetTB");
            DataValidateException.stopRun(Lang.as("暂只支持复制到BC单"), !TBType.BC.name().equals(tarTB));
            TBType type = TBType.BC;
            if (TBType.DA.name().equals(srcTB)) {
                type = TBType.DA;
            } else if (TBType.OD.name().equals(srcTB)) {
                type = TBType.OD;
            }
            var cusCredit = new CustomCredential(this, type);
            cusCredit.open(headIn.getString("srcTBNo"), true);
            DataValidateException.stopRun(String.format(Lang.as("单据编号 %s 单身为空，无法复制！"), cusCredit.getTbNo()), cusCredit.getBody().size() == 0);
            // 检查目标单状态
            var srcCredit = new CustomCredential(this, TBType.BC);
            srcCredit.open(headIn.getString("targetTBNo"), true);
            DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"),
                    srcCredit.head().getInt("Status_") == 1);
            DataValidateException.stopRun(Lang.as("调用错误，不允许修改已生效的单据！"),
                    srcCredit.head().getBoolean("Final_"));

            MysqlQuery cdsSrcH = cusCredit.head();
            MysqlQuery cdsSrcB = cusCredit.getBody();
            MysqlQuery cdsTarH = srcCredit.head();
            MysqlQuery cdsTarB = srcCredit.getBody();

            // 数据检查
            String tarCurrency = cdsTarH.getString("Currency_");
            String srcCurrency = cdsSrcH.getString("Currency_");
            DataValidateException.stopRun(Lang.as("调用错误，两张单据币别不同，不允许复制粘贴！"), !tarCurrency.equals(srcCurrency));

            // 获取本币
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String defCurrency = currencyRate.getDefaultCurrency(this);

            // 是否启用“可用量”库存平衡检查;勾选时带出“可用量”；未勾选时带出“库存量”
            boolean avaiStockOption = AvailableStockOption.isOn(this);

            // 检查是否存在重复
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                var partCode = cdsSrcB.getString("PartCode_");
                var err = String.format(Lang.as("当前单据已经存在商品编号 %s 【%s,%s】，不允许重复添加！"), partCode, cdsSrcB.getString("Desc_"),
                        cdsSrcB.getString("Spec_"));
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            // 执行复制动作
            double totalAmount = 0, totalBoxAmount = 0;

            String whCode = cdsTarH.getString("WHCode_");
            String cusCode = cdsTarH.getString("CusCode_");

            boolean cwctrl = EnableTranDetailCW.isOn(this);

            String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            cdsSrcB.forEach(row -> price.prepare(row.getString("PartCode_")));

            MrpNumStockData data;
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTarH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

            // 销售出货单是否启用多单位报价、多单位出货
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                var partCode = cdsSrcB.getString("PartCode_");
                cdsTarB.append();
                cdsTarB.setValue("CorpNo_", this.getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                cdsTarB.copyRecord(cdsSrcB.current(),
                        "PartCode_,CusPart_,Desc_,Spec_,Unit_,Unit1_,Discount_,OriUP_,OriAmount_,Remark_,OldPartCode_"
                                .split(","));
                cdsTarB.setValue("It_", cdsTarB.recNo());
                if (TBType.OD.name().equals(srcTB) && cdsSrcH.getInt("Status_") == 1
                        && cdsSrcH.getString("CusCode_").equals(cdsTarH.getString("CusCode_"))) {
                    cdsTarB.setValue("OrdNo_", cdsSrcB.getString("TBNo_"));
                    cdsTarB.setValue("OrdIt_", cdsSrcB.getInt("It_"));
                }
                cdsTarB.setValue("SPNo_", cdsSrcB.getString("SPNo_"));
                cdsTarB.setValue("Num_", cdsSrcB.getDouble("Num_"));
                cdsTarB.setValue("UPControl_", cdsSrcB.getInt("UPControl_"));
                cdsTarB.setValue("SpareNum_", cdsSrcB.getDouble("SpareNum_"));
                cdsTarB.setValue("Final_", false);
                if (cdsSrcB.getDouble("Rate1_") != 0) {// 检查最小拆箱比例
                    cdsTarB.setValue("Rate1_", cdsSrcB.getDouble("Rate1_"));
                    cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num1_"));
                } else {
                    cdsTarB.setValue("Rate1_", 1.0);
                    cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num_"));
                }
                Variant Discount = new Variant();
                var UPField = TAppTranOD.GetUPFieldByCusCode(this, cdsTarH.getString("CusCode_"), Discount);// 获取OriUP_原始单价、折扣率
                MysqlQuery cdsPart = new MysqlQuery(this);
                cdsPart.add("select %s as OriUP_,CWCode_ from %s", UPField, "PartInfo");
                cdsPart.add("where CorpNo_='%s' and Code_='%s' ", this.getCorpNo(), partCode);
                cdsPart.add("and Used_<2");
                cdsPart.open();
                DataValidateException.stopRun(
                        String.format(Lang.as("没有找到商品编号 %s【%s,%s】的商品，无法添加！"), partCode,
                                cdsSrcB.getString("Desc_"), cdsSrcB.getString("Spec_")),
                        cdsPart.eof());

                // 库存仓别
                if (cwctrl)// 主档启动分仓库存管理
                    whCode = cdsPart.getString("CWCode_");
                cdsTarB.setValue("CWCode_", whCode);

                // 可用量
                if (avaiStockOption) {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getAvaiNum(this, partCode, whCode));
                } else {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, whCode));
                }

                // 启用多币别时，单价 = 当前币别客户专属单价 > 当前币别客户通用单价
                // 未启用多币别时，单价 = 本币 专属单价 > 通用单价 > 最后一次单价 > 产品报价 > 商品资料单价
                ProductPrice productPrice = price.of(partCode);
                double oriUP = productPrice
                        .orGetCCPrice(cdsTarB.getDouble("Num_"))
                        .orGetCommonCCPrice(cdsTarB.getDouble("Num_"))
                        .orGetLastPrice()
                        .orGetBasePrice()
                        .orElse(cdsPart.getDouble("OriUP_"));

                if (isOrderMenu && !tarCurrency.equals(defCurrency)) { // 销售相关菜单，启用多币别
                    oriUP = productPrice.orGetCCPrice(tarCurrency, cdsTarB.getDouble("Num_"))
                            .orGetCommonCCPrice(tarCurrency, cdsTarB.getDouble("Num_"))
                            .get();
                    // 未维护对应币别的报价单时不允许添加
                    DataValidateException.stopRun(String.format(Lang.as("商品 %s,%s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！"),
                            cdsSrcB.getString("Desc_"), cdsSrcB.getString("Spec_"), partCode, tarCurrency), oriUP == 0);
                    // 将原币单价、原币未税单价赋值
                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", oriUP);
                    cdsTarB.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCCPrice(tarCurrency, cdsTarB.getDouble("Num_"), cdsTarB.getString("Unit1_"))
                            .orGetCommonCCPrice(tarCurrency, cdsTarB.getDouble("Num_"),
                                    cdsTarB.getString("Unit1_"))
                            .orElse(oriUP * cdsTarB.getDouble("Rate1_")));
                } else {
                    // 将原币单价、原币未税单价赋值
                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", cdsPart.getDouble("OriUP_"));
                    cdsTarB.setValue("BoxOriUP_",
                            price.of(partCode)
                                    .orGetCCPrice(cdsTarB.getDouble("Num_"), cdsTarB.getString("Unit1_"))
                                    .orGetCommonCCPrice(cdsTarB.getDouble("Num_"), cdsTarB.getString("Unit1_"))
                                    .orElse(cdsTarB.getDouble("OriUP_") * cdsTarB.getDouble("Rate1_")));
                }

                // 需要把折扣重新计算一下
                if (oriUP != 0 && cdsTarB.getDouble("GoodUP_") != 0) {
                    cdsTarB.setValue("Discount_",
                            Utils.formatFloat("0.##", oriUP / cdsTarB.getDouble("GoodUP_"))); // 折扣
                } else {
                    cdsTarB.setValue("Discount_", 1);
                }

                // 单身金额
                if (isOrderMenu) { // 销售订货单，启用多币别
                    // 金额相关值需要格式化处理
                    cdsTarB.setValue("OriAmount_", currencyRate.formatAmount(this, tarCurrency,
                            cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_")));
                    // 箱单价*箱数 = 箱原币未税金额
                    if (salesSlip) { // 销售出货单是否启用多单位报价、多单位出货
                        cdsTarB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, tarCurrency,
                                cdsTarB.getDouble("BoxOriUP_") * cdsTarB.getDouble("Num1_")));
                    }
                } else {
                    cdsTarB.setValue("OriAmount_",
                            Utils.roundTo(cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"), -2));
                    // 箱单价*箱数 = 箱原币未税金额
                    if (salesSlip) { // 销售出货单是否启用多单位报价、多单位出货
                        cdsTarB.setValue("BoxOriAmount_",
                                cdsTarB.getDouble("BoxOriUP_") * cdsTarB.getDouble("Num1_"));
                    }
                }

                // 如果是赠品，则需要将金额赋值0
                if (cdsTarB.getDouble("SpareNum_") != 0) {
                    cdsTarB.setValue("OriAmount_", 0);
                    cdsTarB.setValue("BoxOriAmount_", 0);
                }

                cdsTarB.setValue("UpdateKey_", Utils.newGuid());
                cdsTarB.post();

                totalAmount = totalAmount + cdsTarB.getDouble("OriAmount_");
                totalBoxAmount = totalBoxAmount + cdsTarB.getDouble("BoxOriAmount_");

                // 处理MRP运算需要的数据
                data = um.add(new MrpNumStockData());
                data.setDate(cdsTarH.getFastDate("TBDate_"));
                data.setPartCode(cdsTarB.getString("PartCode_"));
                data.setCwCode(cdsTarB.getString("CWCode_"));
                data.setSurNum(cdsTarB.getDouble("Num_"));
                if (cdsTarB.getString("OrdNo_") == null || "".equals(cdsTarB.getString("OrdNo_")))
                    data.setOrdNum(cdsTarB.getDouble("Num_"));
            }
            // 执行数据入库
            um.execute();
            cdsTarH.edit();
            if (!isOrderMenu) {
                cdsTarH.setValue("Amount_", cdsTarH.getDouble("Amount_") + totalAmount);
                cdsTarH.setValue("TOriAmount_", cdsTarH.getDouble("TOriAmount_") + totalAmount);
            } else {
                // 金额相关值需要格式化处理
                cdsTarH.setValue("Amount_", currencyRate.formatAmount(this, tarCurrency,
                        cdsTarH.getDouble("TOriAmount_") + totalAmount));
                cdsTarH.setValue("TOriAmount_", currencyRate.formatAmount(this,
                        currencyRate.getDefaultCurrency(this), cdsTarH.getDouble("Amount_") * cdsTarH.getDouble("ExRate_")));
            }
            cdsTarH.setValue("BoxAmount_", cdsTarH.getDouble("BoxAmount_") + totalBoxAmount);
            cdsTarH.post();
            tx.commit();
            return true;
        }
    }

    public boolean getCusCredits() throws DataException {
        DataRow headIn = this.dataIn().head();
        String cusCode = headIn.getString("Code_");
        if ("".equals(cusCode))
            throw new DataValidateException(Lang.as("客户代码为空，无法获取信用额度！"));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select AllowAmount_,ARAmount_ from %s ", "cusinfo");
        ds.add("where CorpNo_='%s' and Code_='%s' ", this.getCorpNo(), cusCode);
        ds.open();
        if (ds.eof())
            throw new DataQueryException(String.format(Lang.as("客户代码 %s 找不到！"), cusCode));

        dataOut().head().setValue("AllowAmount_", ds.getDouble("AllowAmount_"));
        dataOut().head().setValue("ARAmount_", ds.getDouble("ARAmount_"));

        return true;
    }

    public boolean searchDraftBCNum() {
        DataRow headIn = this.dataIn().head();

        MysqlQuery cdsTmp = new MysqlQuery(this);

        cdsTmp.add("select RecCode_,count(*) as Num_ from %s ", "TranB1H");
        cdsTmp.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s' ", this.getCorpNo(),
                headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        cdsTmp.add("and TB_='BC' and Status_=0 and Final_=0 ");
        if (headIn.hasValue("RecCode_"))
            cdsTmp.add("and RecCode_='%s' ", headIn.getString("RecCode_"));

        cdsTmp.add("group by RecCode_ having count(*)>1 ");

        cdsTmp.open();

        dataOut().appendDataSet(cdsTmp);

        // 加入 RecName
        var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("RecName", cl.getOrDefault(CusInfoEntity::getShortName_,
                    dataOut().getString("RecCode_")));
        }

        return true;
    }

    public boolean searchDraftDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        String recCode = headIn.getString("RecCode_");
        DataValidateException.stopRun("", "".equals(recCode));
        MysqlQuery cdsTmp = new MysqlQuery(this);

        cdsTmp.add("select * from %s ", "TranB1H");
        cdsTmp.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s' ", this.getCorpNo(),
                headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        cdsTmp.add("and TB_='BC' and Status_=0 and Final_=0 ");
        cdsTmp.add("and RecCode_='%s' ", recCode);

        cdsTmp.add("order by TBNo_ ");

        cdsTmp.open();

        dataOut().appendDataSet(cdsTmp);

        // 加入 RecName
        // 加入 SalesName
        var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("RecName", cl.getOrDefault(CusInfoEntity::getShortName_,
                    dataOut().getString("RecCode_")));
            String salesCode = dataOut().getString("SalesCode_");
            dataOut().setValue("SalesName", userList.getName(salesCode));
        }

        return true;
    }

}
