/*
 * Lets this corp see the effective purchase receipts (AB) that a customer corp booked with this
 * corp as its supplier, read one receipt's lines, and turn a receipt into a draft sale of its own.
 * Each public method first resolves the two links between the corps: our customer code for them
 * (getCusCode) and our supplier code in their books (getSupCode). Either one missing stops the
 * call with a message. The receipt queries then read the customer's own CorpNo_ rows. download and
 * appendToBC share lines(), so both see the same product matching: the line's own SupPart_,
 * otherwise our part mapped in part_cus.
 */
package com.sytenix.ord.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.sign.TradeServices;

/**
 * 下游进货单：the effective purchase receipts (AB, TranA2H/TranA2B) that a customer corp of this program
 * booked from us in its own books, and a sale (BC) of ours made from one of them.
 */
@Description("下游进货单")
@Component
@Scope("prototype")
public class SvrImpCusAB extends CustomService {

    /** The receipts of customer corp CusCorpNo_ from us in TBDate_From..TBDate_To; the head names the customer. */
    public boolean search() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String cusCorpNo = headIn.getString("CusCorpNo_");
        // getCusCode runs first because it rejects an empty CusCorpNo_, which getSupCode does not
        // check before its lookup.
        String cusCode = getCusCode(cusCorpNo);
        String supCode = getSupCode(cusCorpNo);

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", cusCorpNo);
        f.byField("h.TB_", TBType.AB.name());
        f.byField("h.SupCode_", supCode);
        f.byField("h.Status_", 1);
        // The range is applied only when TBDate_From is present, and TBDate_To is read in the same
        // call as the upper bound.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.add("select h.TBNo_,h.TBDate_,h.TOriAmount_,h.Remark_ from %s h", "TranA2H");
        f.setOrderText("order by h.TBDate_,h.TBNo_");
        DataSet dataOut = dataOut();
        dataOut.appendDataSet(f.openReadonly());
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut.head().setValue("CusCode_", cusCode);
        // The name comes from the CusInfoEntity cache for cusCode, with cusCode itself as the
        // default.
        dataOut.head().setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        return true;
    }

    /** The lines of the customer's receipt TBNo_, each with our product (SupPart_) when it is matched. */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String cusCorpNo = headIn.getString("CusCorpNo_");
        // The result is discarded; the call is kept for its check that the corp is our customer.
        getCusCode(cusCorpNo);
        dataOut().appendDataSet(lines(cusCorpNo, headIn.getString("TBNo_")));
        return true;
    }

    /** A draft sale of ours to the customer from its receipt TBNo_ (ManageNo_ names the receipt); answers its TBNo_. */
    public boolean appendToBC() throws DataException {
        DataRow headIn = dataIn().head();
        String cusCorpNo = headIn.getString("CusCorpNo_");
        String abNo = headIn.getString("TBNo_");
        String cusCode = getCusCode(cusCorpNo);
        DataSet lines = lines(cusCorpNo, abNo);
        DataValidateException.stopRun(String.format(Lang.as("下游进货单 %s 没有明细，无法生成销售单！"), abNo), lines.eof());

        // Looks for a sale of ours to this customer that already names the receipt in ManageNo_
        // and is not cancelled (Status_ -1). A cancelled sale does not block a new one.
        MysqlQuery cdsBC = new MysqlQuery(this);
        cdsBC.add("select TBNo_ from %s", "TranB1H");
        cdsBC.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", TBType.BC.name()).eq("CusCode_", cusCode)
                .eq("ManageNo_", abNo).neq("Status_", -1).build();
        cdsBC.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("下游进货单 %s 已生成销售单 %s，不允许重复生成！"), abNo,
                cdsBC.getString("TBNo_")), !cdsBC.eof());

        // Input for TAppTranBC.append: the head carries today's date and the receipt number in
        // ManageNo_, which the duplicate check above reads back.
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TB_", TBType.BC.name()).setValue("CusCode_", cusCode)
                .setValue("TBDate_", new FastDate()).setValue("ManageNo_", abNo)
                .setValue("Remark_", String.format(Lang.as("由下游进货单 %s 生成"), abNo));
        // Rewinds lines, whose cursor the loop in lines() left at the end, so every line is read
        // again.
        lines.first();
        while (lines.fetch()) {
            String partCode = lines.getString("SupPart_");
            // Every line must be matched. The first unmatched line stops the whole call before
            // anything is appended, so no partial sale is made.
            DataValidateException.stopRun(String.format(Lang.as("序 %s 商品 %s 尚未对照，所有商品进行对照才能生成销售单"),
                    lines.getInt("It_"), lines.getString("PartCode_")), Utils.isEmpty(partCode));
            double num = lines.getDouble("Num_");
            double oriUP = lines.getDouble("OriUP_");
            // A zero GoodUP_ falls back to OriUP_, so such a line gets no discount.
            double goodUP = lines.getDouble("GoodUP_") == 0 ? oriUP : lines.getDouble("GoodUP_");
            dataIn.append();
            // It_ is renumbered 1, 2, 3… in the receipt's b.It_ order rather than copied.
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("PartCode_", partCode);
            dataIn.setValue("Num_", num);
            dataIn.setValue("SpareNum_", lines.getDouble("SpareNum_"));
            // A zero conversion rate is sent as 1.
            dataIn.setValue("Rate1_", lines.getDouble("Rate1_") == 0 ? 1 : lines.getDouble("Rate1_"));
            dataIn.setValue("Num1_", lines.getDouble("Num1_"));
            dataIn.setValue("GoodUP_", goodUP);
            dataIn.setValue("OriUP_", oriUP);
            // For example, GoodUP_ 10 and OriUP_ 8 give 0.8. When goodUP is 0, oriUP is 0 as well,
            // and the discount is set to 1 instead of dividing by zero.
            dataIn.setValue("Discount_", goodUP == 0 ? 1 : oriUP / goodUP);
            dataIn.setValue("OriAmount_", lines.getDouble("OriAmount_"));
            dataIn.setValue("Remark_", lines.getString("Remark_"));
        }
        ServiceSign svr = TradeServices.TAppTranBC.append.callLocal(this, dataIn);
        // A failed append stops with the message of TAppTranBC; on success its new TBNo_ is
        // answered.
        DataValidateException.stopRun(svr.message(), svr.isFail());
        dataOut().head().setValue("TBNo_", svr.dataOut().head().getString("TBNo_"));
        return true;
    }

    // 下游进货单明细：下游商品及对照的本公司商品
    private DataSet lines(String cusCorpNo, String tbNo) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("下游进货单号不允许为空"), "".equals(tbNo));
        String supCode = getSupCode(cusCorpNo);
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", cusCorpNo);
        f.byField("h.TBNo_", tbNo);
        f.byField("h.TB_", TBType.AB.name());
        f.byField("h.SupCode_", supCode);
        f.byField("h.Status_", 1);
        f.add("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Rate1_,b.Num1_,b.Num_,b.SpareNum_,b.GoodUP_,b.Discount_,");
        f.add("b.OriUP_,b.OriAmount_,b.Remark_,");
        // SupPart_ is the line's own value when it is not empty. Otherwise it is our PartCode_
        // from part_cus that maps this customer corp's part code to ours; max picks one when
        // several rows map it.
        f.add("ifnull(nullif(b.SupPart_,''),(select max(pc.PartCode_) from %s pc", "part_cus");
        f.add(" where pc.CorpNo_=%s and pc.CusCorpNo_=h.CorpNo_ and pc.CusPart_=b.PartCode_)) as SupPart_",
                SqlWhere.toSql(getCorpNo()));
        f.add("from %s h", "TranA2H");
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2B");
        f.setOrderText("order by b.It_");
        MysqlQuery cdsTmp = f.openReadonly();
        // No rows means one of these: the receipt does not exist in the customer's books, is not
        // an effective AB from us, or has no lines (the join is inner).
        DataValidateException.stopRun(String.format(Lang.as("找不到下游进货单 %s"), tbNo), cdsTmp.eof());
        DataSet dataSet = new DataSet().appendDataSet(cdsTmp);
        dataSet.first();
        // A null SupPart_ (no mapping found) becomes "", so callers test a single empty value.
        while (dataSet.fetch()) {
            if (dataSet.getString("SupPart_") == null)
                dataSet.setValue("SupPart_", "");
        }
        return dataSet;
    }

    // 下游企业在本公司的客户代码
    private String getCusCode(String cusCorpNo) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("下游企业编号不允许为空"), Utils.isEmpty(cusCorpNo));
        // An empty answer means the corp is not linked to us as a customer.
        String cusCode = TAppCusShareBrand.GetMyCusCode(this, cusCorpNo);
        DataValidateException.stopRun(String.format(Lang.as("企业 %s 不是您的下游客户，无法查询其进货单！"), cusCorpNo),
                "".equals(cusCode));
        return cusCode;
    }

    // 本公司在下游企业的供应商代码
    private String getSupCode(String cusCorpNo) throws DataValidateException {
        // An empty answer means the customer corp has not set us up as its supplier.
        String supCode = TAppCusShareBrand.GetMySupCode(this, cusCorpNo);
        DataValidateException.stopRun(String.format(Lang.as("下游企业 %s 尚未将本公司建立为供应商！"), cusCorpNo),
                "".equals(supCode));
        return supCode;
    }
}
