/*
 * Works on scanned import data kept in scanbe_head and scanbe_detail: listing the headers of a
 * requested TB_ type, expanding one header's detail lines with part data, prices and stock for a
 * customer, and deleting a header together with its detail rows. A detail row belongs to a header
 * when its PID_ equals the header's UID_, as the delete path shows. Pricing reuses
 * TAppTranOD.GetUPFieldByCusCode, which picks the PartInfo price column for the customer and
 * supplies a discount. Both deletions run inside one transaction.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;

@Component
@Scope("prototype")
public class TAppIntelligenceImport extends CustomService {
    /**
     * 查询要导入的订单头数据
     */
    public boolean downloadhead() throws WorkingException {
        BuildQuery query = new BuildQuery(this);
        DataRow headIn = this.dataIn().head();
        query.byField("CorpNo_", this.getCorpNo());
        // TB_ is required: a request without it is rejected before any query runs.
        if(!headIn.exists("TB_"))
            throw new WorkingException(Lang.as("非法调用！！"));
        query.byField("TB_",headIn.getString("TB_"));
        if(headIn.exists("CusName_"))
        {
            query.byField("CusName_",headIn.getString("CusName_"));
        }
        if (headIn.exists("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }
        query.add("select * from %s ", "scanbe_head");
        query.setOrderText("order by CusName_");
        MysqlQuery cdsTmp = query.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * 查询识别后的数据，返回客户存在的商品明细
     */
    public boolean downloadbody() throws CusNotFindException, DataValidateException, WorkingException {
        // Passed to GetUPFieldByCusCode below and read afterwards, so one discount value applies
        // to every detail row.
        Variant Discount = new Variant();
        DataRow headIn = this.dataIn().head();
        String CusCode = headIn.getString("CusCode_");
        // Only an empty string is rejected here.
        if ("".equals(CusCode)) {
            throw new WorkingException(Lang.as("客户代码不允许为空！"));
        }
        ReportOptions app = new ReportOptions(this);
        BuildQuery query = new BuildQuery(this);
        // Prices are shown for every price-control setting except upHide.
        boolean ShowOutUP = app.getShowOutUP() != UserPriceControlEnum.upHide;
        query.byField("sd.CorpNo_", this.getCorpNo());
        // -1 marks a missing PID_, so an absent or negative PID_ is rejected by the same check.
        int PID = -1;
        if(headIn.exists("PID_"))
            PID = headIn.getInt("PID_");
        if (PID < 0)
            throw new WorkingException(Lang.as("不存在导入明细请核查！"));
        query.byField("sd.PID_", PID);
        // 获取报价字段
        String UPField = TAppTranOD.GetUPFieldByCusCode(this, CusCode, Discount);
        query.add("select sd.BarCode_,sd.PartCode_,sd.Num_,sd.AppDate_,sd.AppUser_,pi.Desc_,pi.Spec_,pi.ReadmeUrl_,");
        query.add("pi.UPControl_,pi.AllowDiscount_,pi.Unit_, ");
        // The price column name chosen for the customer is formatted into the select list and
        // aliased as OriUP_.
        query.add("pi.%s as OriUP_,", UPField);
        query.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,pi.UPControl_ from %s sd",
                "scanbe_detail");
        // The inner join drops scanned lines whose PartCode_ has no PartInfo row for the corp.
        query.add("inner join %s pi on sd.CorpNo_=pi.CorpNo_ and sd.PartCode_=pi.Code_", "PartInfo");
        MysqlQuery cdsTmp = query.open();
        cdsTmp.first();
        // Rows are copied one by one instead of appending the dataset, so computed prices and
        // stock can be added to each row.
        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("PartCode_", cdsTmp.getString("PartCode_"));
            dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
            dataOut().setValue("BarCode_", cdsTmp.getString("BarCode_"));
            dataOut().setValue("AppDate_", cdsTmp.getDatetime("AppDate_"));
            dataOut().setValue("AppUser_", cdsTmp.getString("AppUser_"));
            dataOut().setValue("AllowDiscount_", cdsTmp.getInt("AllowDiscount_"));
            if (ShowOutUP) {
                // 商品参考原价、折扣率
                dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
                // Discounted price is the list price times Discount, rounded with Utils.roundTo(…,
                // -4); e.g. GoodUP_ 12.5 with Discount 0.85 gives 10.625.
                dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));
                dataOut().setValue("Discount_", Discount.getDouble());
            }
            dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
            // With CWCode_ the stock is that warehouse's figure from GetStockDetail; without it
            // GetStockTotal gives the corp-wide figure, one lookup per row.
            if (headIn.exists("CWCode_")) {
                dataOut().setValue("Stock_", GetStockDetail.getStockNum(this,
                        cdsTmp.getString("PartCode_"),
                        headIn.getString("CWCode_")));
            } else {
                dataOut().setValue("Stock_", GetStockTotal.getStockNum(this,
                        this.getCorpNo(),
                        cdsTmp.getString("PartCode_")));
            }
            cdsTmp.next();
        }
        return true;
    }

    public boolean deletescanbe() throws WorkingException {
        // commit is reached only after both the header and all detail rows have been deleted
        // without an exception.
        try(Transaction tx=new Transaction(this)){
            BuildQuery query1=new BuildQuery(this);
            BuildQuery query2=new BuildQuery(this);
            DataRow headIn=this.dataIn().head();
            query1.byField("CorpNo_",this.getCorpNo());
            // UID_ is read here before the exists check that comes after the header delete.
            query1.byField("UID_",headIn.getInt("UID_"));
            query1.add("select * from %s ","scanbe_head");
            MysqlQuery cdsTmp1=query1.open();
            if(cdsTmp1.eof())
                throw new WorkingException(Lang.as("客户资料不存请核查！"));
            // Deletes only the record the cursor is on, i.e. the first matching header.
            cdsTmp1.delete();
            // 删除子表
            query2.byField("CorpNo_",this.getCorpNo());
            int PID=-1;
            // The header's UID_ is reused as the detail rows' PID_.
            if(headIn.exists("UID_"))
                PID=headIn.getInt("UID_");
            if (PID < 0)
                throw new WorkingException(Lang.as("不存在导入明细请核查！"));
            query2.byField("PID_",PID);
            query2.add("select *  from %s","scanbe_detail");
            MysqlQuery cdsTmp2=query2.open();
            // The loop has no next() call; it relies on delete() leaving the cursor on the
            // following row until eof.
            cdsTmp2.first();
            while (!cdsTmp2.eof())
                cdsTmp2.delete();
            tx.commit();
            return true;
        }
    }
}
