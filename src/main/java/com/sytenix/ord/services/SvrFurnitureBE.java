/*
 * Marks received serial numbers as shipped on a retail sale (BE). checkTBNo, scan and download
 * first pass checkBE: the number is non-empty, a BE header of the corp exists, and its Status_ is
 * 1. scan refuses a serial that already has a BENo_, requires the serial's product on the sale
 * with scans still open (from lines), and then writes BENo_. lines groups the sale's lines by
 * product and counts the serials marked with the sale. deleteScan clears BENo_ for one product on
 * one sale.
 */
package com.sytenix.ord.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.other.TBType;

/**
 * 出货扫描(家具)：the serial numbers received from the supplier (table scanbeserialnumber, filled when a
 * purchase receipt takes over the supplier's sale) are scanned onto an effective retail sale (BE): the
 * scanned number is marked with the sale (BENo_).
 */
@Description("出货扫描(家具)")
@Component
@Scope("prototype")
public class SvrFurnitureBE extends CustomService {

    /** Fails unless TBNo_ is an effective retail sale of the corp. */
    public boolean checkTBNo() throws DataValidateException {
        checkBE(dataIn().head().getString("TBNo_"));
        return true;
    }

    /** Marks the serial number SerialNumber_ as shipped by the retail sale TBNo_. */
    public boolean scan() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // Leading and trailing spaces are dropped before the empty check and the lookup.
        String serialNumber = headIn.getString("SerialNumber_").trim();
        DataValidateException.stopRun(Lang.as("商品序列号不允许为空！"), "".equals(serialNumber));
        checkBE(tbNo);

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "scanbeserialnumber");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("SerialNumber_", serialNumber).build();
        ds.open();
        DataValidateException.stopRun(String.format(Lang.as("序列号 %s 不存在！"), serialNumber), ds.eof());
        String beNo = ds.getString("BENo_");
        // Any non-empty BENo_ blocks the scan. The message only tells whether it was this sale or
        // another one.
        DataValidateException.stopRun(tbNo.equals(beNo) ? String.format(Lang.as("序列号 %s 已扫描，不允许重复扫描！"), serialNumber)
                : String.format(Lang.as("序列号 %s 已被零售单 %s 扫描！"), serialNumber, beNo), !"".equals(beNo));

        String partCode = ds.getString("PartCode_");
        // Counts are read fresh for this sale, so CheckNum includes scans made by earlier calls.
        DataSet lines = lines(tbNo);
        DataValidateException.stopRun(String.format(Lang.as("序列号 %s 的商品 %s 不在零售单 %s 中！"), serialNumber, partCode, tbNo),
                !lines.locate("PartCode_", partCode));
        // For example, with Num_ 3, a CheckNum of 3 is refused, while a CheckNum of 2 is allowed
        // and the scan makes it 3.
        DataValidateException.stopRun(String.format(Lang.as("商品 %s 已扫描完成，不允许再扫描！"), partCode),
                lines.getDouble("CheckNum") >= lines.getDouble("Num_"));

        // ds was opened with open(), so the found row can be edited and posted.
        ds.edit();
        ds.setValue("BENo_", tbNo);
        ds.post();
        return true;
    }

    /** The lines of the retail sale TBNo_ by product: Num_, scanned CheckNum and not scanned NotFNum_. */
    public boolean download() throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        checkBE(tbNo);
        dataOut().appendDataSet(lines(tbNo));
        return true;
    }

    /** Clears the scans of product PartCode_ on the retail sale BENo_. */
    public boolean deleteScan() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String beNo = headIn.getString("BENo_");
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("零售单号不允许为空"), "".equals(beNo));
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "".equals(partCode));
        // Clears every serial of that product marked with the sale, not a single number. It does
        // not go through checkBE, so the sale's status is not tested here.
        MysqlServer.execute("update scanbeserialnumber set BENo_=null where CorpNo_=? and BENo_=? and PartCode_=?",
                getCorpNo(), beNo, partCode);
        return true;
    }

    private void checkBE(String tbNo) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("零售单号不允许为空"), "".equals(tbNo));
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select Status_ from %s", "TranB2H");
        cdsTranH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("TB_", TBType.BE.name()).build();
        cdsTranH.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("零售单 %s 不存在！"), tbNo), cdsTranH.eof());
        // Only a sale with Status_ 1 can be scanned or listed.
        DataValidateException.stopRun(String.format(Lang.as("零售单 %s 不是生效状态，不允许扫描！"), tbNo),
                cdsTranH.getInt("Status_") != 1);
    }

    private DataSet lines(String tbNo) {
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select b.PartCode_,max(b.Desc_) as Desc_,max(b.Spec_) as Spec_,max(b.Unit_) as Unit_,sum(b.Num_) as Num_,");
        // Counts the serials already marked with this sale for the product, which is the figure
        // scan compares with Num_.
        f.add("(select count(*) from %s s where s.CorpNo_=b.CorpNo_ and s.BENo_=b.TBNo_ and s.PartCode_=b.PartCode_) as CheckNum",
                "scanbeserialnumber");
        f.add("from %s b", "TranB2B");
        f.setGroup("group by b.PartCode_");
        // Products keep the order of their first line on the sale.
        f.setOrderText("order by min(b.It_)");
        DataSet dataSet = new DataSet().appendDataSet(f.openReadonly());
        dataSet.first();
        while (dataSet.fetch())
            dataSet.setValue("NotFNum_", dataSet.getDouble("Num_") - dataSet.getDouble("CheckNum"));
        return dataSet;
    }
}
