package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.ProduceModeSelect;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.make.service.CallMakePlanAutoMRP;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.other.CustomCredential;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.trade.api.ApiTranOD;

@Component
@Scope(value = "prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {

    @Autowired
    private UserList userList;
    @Autowired
    public CurrencyRate currencyRate;
    
    private String getMainMaterialDesc(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.add("select l1.PartCode_,p.Desc_ from %s l1", new Object[] { "BOML1" });
        ds.add("inner join %s b on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", new Object[] { "BOMB" });
        ds.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_", new Object[] { "PartInfo" });
        // Backslashes are escaped before quotes so that the added escape characters are not
        // doubled again.
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1 and l1.MainMaterial_=1",
                getCorpNo(), partCode.replace("\\", "\\\\").replace("'", "\\'"));
        ds.add("and (l1.BomType_='' or l1.BomType_='%s')", new Object[] { "MBOM" });
        ds.openReadonly();
        // Only the first matching main material is returned; an empty string means no active
        // manufacturing BOM or no main material.
        return ds.eof() ? "" : ds.getString("Desc_");
    }

    // MRP自动计算
    @Override
    public boolean autoMRP() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(),
                tbNo.replace("\\", "\\\\").replace("'", "\\'"));
        ds.open();
        if (ds.eof())
            throw new WorkingException(String.format(Lang.as("单号 %s 不存在！"), tbNo));
        // MRP may run only on orders whose ToMK_ is exactly 1.
        if (ds.getInt("ToMK_") != 1)
            throw new DataValidateException(String.format(Lang.as("当前单号 %s 不是已排产状态，不允许执行MRP自动计算！"), tbNo));
        /**
         * 进行 MRP 自动计算
         */
        ds.edit();
        // AutoMRP_ is saved before the background job starts, so the flag stays set even if the
        // job later fails.
        ds.setValue("AutoMRP_", true);
        ds.post();
        var bean = SpringBean.get(CallMakePlanAutoMRP.class);
        bean.autoMRP(this, DataRow.of("TBNo_", tbNo)).start();
        return true;
    }

    /**
     * 按订单单身展开BOM，取通知单打印数据
     *
     * @return true
     * @throws DataValidateException 订单单号为空
     */
    @Override
    public boolean getPTNoticeData() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("订单单号不允许为空"), "".equals(tbNo));
        boolean isMaterial = headIn.getBoolean("IsMaterial");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(),
                tbNo.replace("\\", "\\\\").replace("'", "\\'"));
        ds.open();
        while (ds.fetch()) {
            // _Exists_ marks whether this order line has produced at least one output row.
            // expendBom adds a blank placeholder only while it is still false.
            ds.setValue("_Exists_", false);
            expendBom(ds.current(), ds.getString("PartCode_"), isMaterial);
        }
        dataOut().head().setValue("PrintUser", userList.getName(this.getUserCode()));
        return true;
    }

    @Override
    public boolean copyTicket() throws CusNotFindException, TBNoNotFindException, DataValidateException,
            PartNotFindException, WorkingException {
        // Every target row and the header total are written in one transaction; any failed check
        // before commit leaves the target unchanged.
        try (Transaction tx = new Transaction(this)) {
            // 获取参数资料
            var dataIn = this.dataIn().head();
            String srcTB = dataIn.getString("srcTB");
            // The check uses contains, so an empty or partial srcTB such as "O" also passes.
            DataValidateException.stopRun(Lang.as("暂只支持从OD单复制"), !TBType.OD.name().contains(srcTB));
            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun(Lang.as("暂只支持复制到OD单"), !TBType.OD.name().equals(tarTB));

            TBType type = TBType.OD;

            // 读取被复制的源
            var source = new CustomCredential(this, type);
            source.open(dataIn.getString("srcTBNo"), true);
            DataValidateException.stopRun(
                    String.format(Lang.as("单据编号 %s 单身为空，无法复制！"), source.getTbNo()),
                    source.getBody().size() == 0);

            var target = new CustomCredential(this, TBType.OD);
            target.open(dataIn.getString("targetTBNo"), true);
            // The target must be neither confirmed nor in effect; only the source may be in any
            // state.
            DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"), target.head().getInt("Status_") == 1);
            DataValidateException.stopRun(Lang.as("调用错误，不允许修改已生效的单据！"), target.head().getBoolean("Final_"));
            MysqlQuery cdsSrcH = source.head();
            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();

            // 取单据币别-判断是否为同一币别
            String tarCurrency = cdsTarH.getString("Currency_");
            String srcCurrency = cdsSrcH.getString("Currency_");
            // Copying never converts prices, so both documents must use the same currency.
            DataValidateException.stopRun(Lang.as("调用错误，两张单据币别不同，不允许复制粘贴！"), !tarCurrency.equals(srcCurrency));
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String defCurrency = this.currencyRate.getDefaultCurrency(this);
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            // The first pass rejects the whole copy if any source part already sits in the target
            // body, before any target row is added.
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                String err = String.format(Lang.as("当前单据已经存在商品编号 %s 【%s,%s】，不允许重复添加！"), partCode,
                        cdsSrcB.getString("Desc_"), cdsSrcB.getString("Spec_"));
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            double totalAmount = 0;
            String whCode = cdsTarH.getString("WHCode_");
            boolean cwCtrl = EnableTranDetailCW.isOn(this);

            // 根据客户单据，预取价格
            var cusCode = cdsTarH.getString("CusCode_");
            var cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode);
            var commonCusCode = cusInfo.map(CusInfoEntity::getCommonCusCode_).orElse("");
            if (Utils.isEmpty(commonCusCode))
                commonCusCode = cusCode;
            var price = new GetCusProductPrice(this, cusCode, commonCusCode);
            price.setCcNo(cdsTarH.getString("CCNo_"));
            // All source parts are registered with the price helper first, so the loop below can
            // read each price through price.of.
            cdsSrcB.forEach(row -> price.prepare(row.getString("PartCode_")));

            // 以下帐套允许无报价时以0价添加
            boolean custom = "184009".equals(this.getCorpNo())
                    || "184006".equals(this.getCorpNo()) || "131033".equals(this.getCorpNo())
                    || "204015".equals(this.getCorpNo());
            var isOrderProduceMode = ProduceModeSelect.isTrue(this);
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                var partCode = cdsSrcB.getString("PartCode_");
                if ("{09}".equals(partCode))
                    continue;
                cdsTarB.append();
                cdsTarB.setValue("CorpNo_", this.getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                cdsTarB.copyRecord(cdsSrcB.current(), new String[] { "PartCode_", "CusPart_", "Desc_", "Spec_",
                        "Unit_", "Unit1_", "Remark_", "CusPurNo_", "CusPurIt_" });
                // It_ is the row position in the target body, so copied lines number on after the
                // rows already there and any existing gaps are not refilled.
                cdsTarB.setValue("It_", cdsTarB.recNo());
                cdsTarB.setValue("SPNo_", cdsSrcB.getString("SPNo_"));
                cdsTarB.setValue("Num_", cdsSrcB.getDouble("Num_"));
                cdsTarB.setValue("UPControl_", cdsSrcB.getInt("UPControl_"));
                cdsTarB.setValue("SpareNum_", cdsSrcB.getDouble("SpareNum_"));
                cdsTarB.setValue("Final_", false);
                cdsTarB.setValue("OutNum_", 0);
                cdsTarB.setValue("SpareOut_", 0);
                cdsTarB.setValue("RetNum_", 0);
                cdsTarB.setValue("CostUP_", 0);
                cdsTarB.setValue("Finish_", 0);
                cdsTarB.setValue("MKFinish_", 0);
                cdsTarB.setValue("ToMK_", 0);
                cdsTarB.setValue("MakeNum_", 0);
                cdsTarB.setValue("InNum_", 0);

                // 设定交货时间
                Datetime outDate = new Datetime().inc(Datetime.DateType.Day, 3);
                cdsTarB.setValue("OutDate_", outDate.getDate());
                // A zero unit rate on the source means no second unit, so the rate falls back to 1
                // and Num1_ equals Num_.
                if (cdsSrcB.getDouble("Rate1_") != 0) {
                    cdsTarB.setValue("Rate1_", cdsSrcB.getDouble("Rate1_"));
                    cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num1_"));
                } else {
                    cdsTarB.setValue("Rate1_", 1.0);
                    cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num_"));
                }

                // 自动带出所要字段单价与成本
                Variant Discount = new Variant();
                String UPField = GetUPFieldByCusCode(this, cdsTarH.getString("CusCode_"), Discount);

                MysqlQuery cdsPart = new MysqlQuery(this);
                cdsPart.add("select %s as OriUP_,CWCode_ from %s", UPField, "PartInfo");
                cdsPart.add("where CorpNo_='%s' and Code_='%s' ", this.getCorpNo(),
                        partCode.replace("\\", "\\\\").replace("'", "\\'"));
                cdsPart.add("and Used_<2");
                cdsPart.open();
                DataValidateException.stopRun(
                        String.format(Lang.as("没有找到商品编号 %s【%s,%s】的商品，无法添加！"), partCode, cdsSrcB.getString("Desc_"),
                                cdsSrcB.getString("Spec_")),
                        cdsPart.eof());

                // 商品分配仓库
                if (cwCtrl) {
                    whCode = cdsPart.getString("CWCode_");
                }
                cdsTarB.setValue("CWCode_", whCode);

                if (avaiStockOption) {
                    // 可用库存计算
                    cdsTarB.setValue("CurStock_", GetStockDetail.getAvaiNum(this, partCode, whCode));
                } else {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, whCode));
                }

                var productPrice = price.of(partCode);
                double oriUP;
                // cusInfo.get() is reached only when the currency-rate menu is on and the target
                // currency is not the default; an unknown customer code then throws here.
                if (isOrderMenu && !tarCurrency.equals(defCurrency) && cusInfo.get().getEnableQuoteControl_()) {
                    oriUP = productPrice.orGetCCPrice(tarCurrency, cdsTarB.getDouble("Num_"))
                            .orGetCommonCCPrice(tarCurrency, cdsTarB.getDouble("Num_"))
                            .get();
                    // With quote control in a foreign currency a zero price stops the copy, except
                    // for the four account sets listed above, which may add lines at price 0.
                    DataValidateException.stopRun(
                            String.format(Lang.as("商品 %s,%s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！"), cdsSrcB.getString("Desc_"),
                                    cdsSrcB.getString("Spec_"), partCode, tarCurrency),
                            oriUP == 0 && !custom);
                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", oriUP);
                } else {
                    // Price lookup order: customer contract price, common customer contract price,
                    // last price, base price, then the part's own price field. GoodUP_ always
                    // keeps the part price, so the discount below compares the chosen price with
                    // it.
                    oriUP = productPrice.orGetCCPrice(cdsTarB.getDouble("Num_"))
                            .orGetCommonCCPrice(cdsTarB.getDouble("Num_"))
                            .orGetLastPrice()
                            .orGetBasePrice()
                            .orElse(cdsPart.getDouble("OriUP_"));
                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", cdsPart.getDouble("OriUP_"));
                }

                // 折率计算
                if (oriUP == 0 || cdsTarB.getDouble("GoodUP_") == 0) {
                    cdsTarB.setValue("Discount_", 1);
                } else {
                    cdsTarB.setValue("Discount_", Utils.formatFloat("0.##", oriUP / cdsTarB.getDouble("GoodUP_")));
                }


                if (isOrderMenu) {
                    // Under the currency-rate menu the amount is formatted for the target
                    // currency; otherwise it is rounded to two decimals, e.g. 3 × 1.235 = 3.705
                    // becomes 3.71.
                    cdsTarB.setValue("OriAmount_", this.currencyRate.formatAmount(this, tarCurrency, cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_")));
                } else {
                    cdsTarB.setValue("OriAmount_", Utils.roundTo(cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"), -2));
                }

                if (isOrderProduceMode) {
                    cdsTarB.setValue("MRPDisable_", true);
                }
                cdsTarB.setValue("CCNo_", productPrice.getCCNo());
                cdsTarB.setValue("CCIt_", productPrice.getCCIt());
                cdsTarB.setValue("UpdateKey_", Utils.newGuid());
                cdsTarB.post();
                totalAmount += cdsTarB.getDouble("OriAmount_");
            }
            cdsTarH.edit();
            if (!isOrderMenu) {
                // Without the currency-rate menu both header totals just grow by the copied
                // amount, rounded to four decimals.
                cdsTarH.setValue("Amount_", Utils.roundTo(cdsTarH.getDouble("Amount_") + totalAmount, -4));
                cdsTarH.setValue("TOriAmount_", Utils.roundTo(cdsTarH.getDouble("TOriAmount_") + totalAmount, -4));
            } else {
                // Amount_ is built from the old TOriAmount_ plus the copied lines, and TOriAmount_
                // is then rebuilt as Amount_ × ExRate_ in the default currency. Swapping these two
                // lines would convert from an Amount_ that is not yet updated.
                cdsTarH.setValue("Amount_", this.currencyRate.formatAmount(this, tarCurrency, Utils.roundTo(cdsTarH.getDouble("TOriAmount_") + totalAmount, -4)));
                cdsTarH.setValue("TOriAmount_", this.currencyRate.formatAmount(this, this.currencyRate.getDefaultCurrency(this),
                        cdsTarH.getDouble("Amount_") * cdsTarH.getDouble("ExRate_")));
            }
            cdsTarH.setValue("CusOrdNo_", cdsSrcH.getString("CusOrdNo_"));
            cdsTarH.post();
            tx.commit();
        }
        return true;
    }

    /**
     * 展开BOM，结果写入 dataOut
     *
     * @param record     当前记录
     * @param partCode   品号
     * @param isMaterial 是否展开到最底阶物料
     */
    private void expendBom(DataRow record, String partCode, boolean isMaterial) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add(
                "select l1.PartCode_ as L1Part,pi.Desc_ as L1Desc,pi.Spec_ as L1Spec,l1.AssNum_,pi.BomLevel_ from %s b",
                "BOMB");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds.add("inner join %s pi on l1.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1", getCorpNo(),
                partCode.replace("\\", "\\\\").replace("'", "\\'"));
        ds.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        if (!isMaterial)
            ds.add("and pi.BomLevel_>0");
        else
            ds.add("order by pi.BomLevel_");
        ds.open();
        // No BOM at this level writes one placeholder row per order line, with empty component
        // fields.
        if (ds.eof()) {
            if (record.getBoolean("_Exists_") == false) {
                dataOut().append();
                dataOut().setValue("Remark_", record.getString("Remark_"));
                dataOut().setValue("TBNo_", record.getString("CusPurNo_"));
                dataOut().setValue("MKNo_", record.getString("TBNo_"));
                dataOut().setValue("MKIt_", record.getString("It_"));
                dataOut().setValue("Desc_", record.getString("Desc_"));
                dataOut().setValue("Spec_", record.getString("Spec_"));
                dataOut().setValue("Num_", record.getDouble("MakeNum_"));
                dataOut().setValue("L1Part", "");
                dataOut().setValue("L1Desc", "");
                dataOut().setValue("L1Spec", "");
                dataOut().setValue("AssNum_", 0);
                dataOut().setValue("TotalAssNum_", 0);
                dataOut().setValue("FinishDate_", "");
                dataOut().setValue("ProcDate_", "");
                dataOut().setValue("HandOverDate_", "");
                dataOut().setValue("HandOverNum_", "");
                dataOut().setValue("TakeName", "");
                dataOut().setValue("Remark", "");
                record.setValue("_Exists_", true);
            }
        } else {
            while (ds.fetch()) {
                if (!isMaterial) {
                    setData(record, ds);
                    expendBom(record, ds.getString("L1Part"), isMaterial);
                } else if (ds.getInt("BomLevel_") > 0) {
                    expendBom(record, ds.getString("L1Part"), isMaterial);
                } else {
                    setData(record, ds);
                }
            }
        }

    }

    /**
     * Repeated components of the same order line are merged into one row. Example: AssNum_ 2 seen
     * twice gives 4, and with MakeNum_ 5 TotalAssNum_ becomes 20.
     */
    private void setData(DataRow record, MysqlQuery ds) {
        // MKNo_ and MKIt_ hold the order TBNo_ and It_, so the key is component plus order line.
        if (dataOut().locate("L1Part;MKNo_;MKIt_", ds.getString("L1Part"), record.getString("TBNo_"),
                record.getString("It_"))) {
            dataOut().setValue("AssNum_", dataOut().getDouble("AssNum_") + ds.getDouble("AssNum_"));
            dataOut().setValue("TotalAssNum_", dataOut().getDouble("AssNum_") * record.getDouble("MakeNum_"));
        } else {
            dataOut().append();
            dataOut().setValue("Remark_", record.getString("Remark_"));
            dataOut().setValue("TBNo_", record.getString("CusPurNo_"));
            dataOut().setValue("MKNo_", record.getString("TBNo_"));
            dataOut().setValue("MKIt_", record.getString("It_"));
            dataOut().setValue("Desc_", record.getString("Desc_"));
            dataOut().setValue("Spec_", record.getString("Spec_"));
            dataOut().setValue("Num_", record.getDouble("MakeNum_"));
            dataOut().setValue("L1Part", ds.getString("L1Part"));
            dataOut().setValue("L1Desc", ds.getString("L1Desc"));
            dataOut().setValue("L1Spec", ds.getString("L1Spec"));
            dataOut().setValue("AssNum_", ds.getDouble("AssNum_"));
            dataOut().setValue("TotalAssNum_", ds.getDouble("AssNum_") * record.getDouble("MakeNum_"));
            dataOut().setValue("FinishDate_", "");
            dataOut().setValue("ProcDate_", "");
            dataOut().setValue("HandOverDate_", "");
            dataOut().setValue("HandOverNum_", "");
            dataOut().setValue("TakeName", "");
            dataOut().setValue("Remark", "");
            record.setValue("_Exists_", true);
        }
    }
    
    @Override
    public boolean updateDept() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("传入数据为空，无法变更"), dataIn.eof());
        DataRow headIn = this.dataIn().head();

        String deptCode = headIn.getString("DeptCode_");
        // A missing department code stops the run with an empty message.
        DataValidateException.stopRun("", Utils.isEmpty(deptCode));

        BatchScript bs = new BatchScript(this);

        // All orders in the body are updated in one batched statement; a body TBNo_ with no match
        // changes nothing.
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            bs.add("update %s set DeptCode_='%s' where CorpNo_='%s' and TBNo_='%s'", "OrdH",
                    deptCode.replace("\\", "\\\\").replace("'", "\\'"), this.getCorpNo(),
                    tbNo.replace("\\", "\\\\").replace("'", "\\'"));
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }

}
