/*
 * Accumulates amount, profit and the counts of specially prefixed parts across the lines of one
 * outbound document, and collects sales-area violations. Callers use it in order: ready resets
 * state, init loads cost and sale-permission data for one document, then filterVirtualProduct and
 * updateCostUP run per line. The getters read the totals at the end. cdsCost, the running totals
 * and saleErrors are instance state shared by all of these calls.
 */
package com.sytenix.ord.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.CostPriceSet;
import site.diteng.common.admin.utils.TStringList;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.pdm.forms.TVirtualProduct;

/**
 * Prototype scope gives each getBean call its own instance, so totals from different documents do
 * not mix.
 */
@Component
@Scope("prototype")
public class AppTranOutTool {
    private IHandle handle;
    private MysqlQuery cdsCost;
    private TStringList saleErrors;
    private double FOriAmount;
    private double FProfit;
    private double FJifen;
    private double FDaibi;
    private boolean AreaControl;
    private boolean useCostUp;
    private TVirtualProduct virtualProduct;

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * This must run before init and updateCostUP, because both use handle and cdsCost and all
     * totals start here.
     */
    public void ready(IHandle handle) {
        this.handle = handle;
        cdsCost = new MysqlQuery(handle);
        saleErrors = new TStringList();
        FOriAmount = 0;
        FProfit = 0;
        FJifen = 0;
        FDaibi = 0;
        AreaControl = false;
        // When this is on, updateCostUP leaves the line's own CostUP_ untouched for non-virtual
        // parts.
        useCostUp = CostPriceSet.isOn(handle); // 启用成本价作为利润计算依据
        virtualProduct = new TVirtualProduct();
    }

    /**
     * AreaControl becomes true only for a customer row with CusAreaControl_ > 0. cdsCost then
     * holds one row per detail line of tbNo in aDetailTable, joined to PartInfo for InUP_ and
     * CostUP_.
     */
    public void init(String cusCode, String tbNo, String aDetailTable) {
        Integer aCusAreaControl = 0;
        String aSalesArea = "";

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select CusAreaControl_,SalesArea_ from %s ", "cusinfo");
        ds.add("where CorpNo_=N'%s' and Code_=N'%s' and CusAreaControl_>0", handle.getCorpNo(), safeText(cusCode));
        ds.open();
        if (!ds.eof()) {
            AreaControl = true;
            aCusAreaControl = ds.getInt("CusAreaControl_");
            aSalesArea = ds.getString("SalesArea_");
        }

        cdsCost.add("select tb.PartCode_,pi.InUP_,pi.CostUP_ ");
        // AllowSale_ exists only under AreaControl, and updateCostUP reads it only under the same
        // flag.
        if (AreaControl) {
            cdsCost.add(",GetAreaSaleNew(tb.CorpNo_,N'%s',tb.PartCode_,null, %d, N'%s') as AllowSale_ ",
                    safeText(cusCode), aCusAreaControl, safeText(aSalesArea));
        }
        cdsCost.add("from %s pi", "PartInfo");
        cdsCost.add("inner join %s tb on pi.CorpNo_=N'%s' and tb.CorpNo_=N'%s' ", aDetailTable, handle.getCorpNo(),
                handle.getCorpNo());
        cdsCost.add("and tb.TBNo_=N'%s' and tb.PartCode_=pi.Code_ ", safeText(tbNo));
        cdsCost.open();
    }

    // 转义拼接到SQL中的文本
    private static String safeText(String value) {
        // A null input is returned as null rather than escaped.
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns true for prefixed lines it has already accounted for. A {01} line only adds Num_ to
     * FDaibi. A {02}–{05} or {09} line gets zero cost, and its whole OriAmount_ counts as amount
     * and as profit (subtracted when tagAG). For example, a {02} line with Num_ 5 and OriAmount_
     * 50 adds 5 to FJifen, 50 to FOriAmount and 50 to FProfit.
     */
    public boolean filterVirtualProduct(SqlQuery cdsTranB, boolean tagAG) {
        boolean Result;
        String partCode = cdsTranB.getString("PartCode_");
        if (partCode.startsWith("{01}")) {
            FDaibi += cdsTranB.getDouble("Num_");
            Result = true;
        } else if ((partCode.startsWith("{02}"))
                || (partCode.startsWith("{03}"))
                || (partCode.startsWith("{04}"))
                || (partCode.startsWith("{05}"))
                || (partCode.startsWith("{09}"))) {
            if (partCode.startsWith("{02}")) {
                FJifen += cdsTranB.getDouble("Num_");
            }
            cdsTranB.setValue("CostUP_", 0.0);
            FOriAmount = FOriAmount + cdsTranB.getDouble("OriAmount_");
            if (!tagAG) {
                FProfit += cdsTranB.getDouble("OriAmount_");
            } else {
                FProfit -= cdsTranB.getDouble("OriAmount_");
            }
            Result = true;
        } else {
            Result = false;
        }
        return Result;
    }

    /**
     * A missing cdsCost row throws WorkingException. Area violations (AllowSale_ below 1, with -1
     * getting its own message) are only collected in saleErrors, for the caller to read after all
     * lines.
     */
    public void updateCostUP(SqlQuery cdsTranB, boolean checkAllowSale, boolean tagAG, double exRate)
            throws WorkingException, DataValidateException {
        String partCode = cdsTranB.getString("PartCode_");
        if (checkAllowSale) {
            if (!cdsCost.locate("PartCode_", partCode)) {
                throw new WorkingException(Lang.as("数据变更失败，单据内容可能被其它用户变更！"));
            }
            if (AreaControl && cdsCost.getInt("AllowSale_") < 1) {
                if (cdsCost.getInt("AllowSale_") == -1) {
                    saleErrors.add(String.format(Lang.as("【%s %s】 %s，同区域其他客户设置了白名单！"),
                            cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_"), partCode));
                } else {
                    saleErrors.add(String.format(Lang.as("【%s %s】 %s，在客户黑名单中！"),
                            cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_"), partCode));
                }
            }
        }

        // Cost is zero for virtual parts. Otherwise, unless useCostUp, it is PartInfo's CostUP_,
        // then InUP_ when CostUP_ is 0, then 0 when the part has no cdsCost row.
        if (virtualProduct.IsVirtual(partCode)) // 虚拟商品成本固定为零，不处理
        {
            cdsTranB.setValue("CostUP_", 0.0);
        } else if (!this.useCostUp) {
            if (cdsCost.locate("PartCode_", partCode))
                cdsTranB.setValue("CostUP_",
                        (cdsCost.getDouble("CostUP_") == 0) ? cdsCost.getDouble("InUP_") : cdsCost.getDouble("CostUP_"));
            else
                cdsTranB.setValue("CostUP_", 0.0);
        }
        // FOriAmount adds the amount in the document currency, while profit below uses the
        // converted amount.
        FOriAmount += cdsTranB.getDouble("OriAmount_");

        double diff = 0;
        // Example: OriAmount_ 100 at exRate 7 converts to 700; with Num_ 10 and CostUP_ 50, diff
        // is 700 − 500 = 200, or −200 when tagAG is true.
        double oriAmount = currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle),
                cdsTranB.getDouble("OriAmount_") * exRate);

        if (tagAG)
            diff = cdsTranB.getDouble("Num_") * cdsTranB.getDouble("CostUP_") - oriAmount;
        else
            diff = oriAmount - (cdsTranB.getDouble("Num_") * cdsTranB.getDouble("CostUP_"));
        FProfit += diff;
        // Profit_ is written only when the line dataset has that field.
        if (cdsTranB.fields().exists("Profit_"))
            cdsTranB.setValue("Profit_", diff);
    }

    public double getProfit() {
        return FProfit;
    }

    public double getOriAmount() {
        return FOriAmount;
    }

    public TStringList getSaleErrors() {
        return saleErrors;
    }

    public double getJifen() {
        return FJifen;
    }

    public double getDaibi() {
        return FDaibi;
    }
}
