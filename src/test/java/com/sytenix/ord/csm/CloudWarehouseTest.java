package com.sytenix.ord.csm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;
import com.sytenix.ord.report.PrinterTRptTranLG;
import com.sytenix.ord.report.PrinterTRptTranOS;
import com.sytenix.ord.report.PrinterTRptTranOW;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.other.MemoryBuffer;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.sign.CsmServices;

/** The cloud warehouse's documents: entrusting corps, outbound applies, consignment sales, inbounds, prints. */
class CloudWarehouseTest extends ProgramTest {
    private final String key = String.valueOf(System.nanoTime() % 100000000L);
    private final String part = "PW" + key;

    private static String pdfText(byte[] pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            text.append(PdfTextExtractor.getTextFromPage(reader, i));
        return text.toString();
    }

    private void addPart(double stock) {
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,OutUP2_) values (?,?,'云仓杯','大号','个',4)", CORP_NO, part);
        sql("insert into PartStock (CorpNo_,Code_,Stock_) values (?,?,?)", CORP_NO, part, stock);
    }

    private void dropPart() {
        sql("delete from PartInfo where CorpNo_=? and Code_=?", CORP_NO, part);
        sql("delete from PartStock where CorpNo_=? and Code_=?", CORP_NO, part);
    }

    @Test
    void entrustingCorpIsReviewedAndItsCustomersAndPartsPaired() throws Exception {
        String netCorp = "9" + key;
        try {
            DataSet apply = new DataSet();
            apply.head().setValue("isAsync", true);
            apply.append().setValue("net_corp_no_", netCorp).setValue("short_name_", "委托甲").setValue("newStatus_", 2);
            assertTrue(CsmServices.SvrEntrustCus.updateStatus.callLocal(handle(), apply).isOk());
            DataSet review = CsmServices.SvrEntrustCus.downloadByNetCorp
                    .callLocal(handle(), DataRow.of("net_corp_no_", netCorp, "status_", 2)).elseThrow();
            DataSet pass = new DataSet();
            pass.append().setValue("code_", review.getString("code_")).setValue("newStatus_", 1);
            assertTrue(CsmServices.SvrEntrustCus.updateStatus.callLocal(handle(), pass).isOk());
            assertFalse(CsmServices.SvrEntrustCus.search
                    .callLocal(handle(), DataRow.of("net_corp_no_", netCorp, "status_", "1")).dataOut().eof());
            assertTrue(CsmServices.SvrEntrustCus.list.callLocal(handle()).dataOut().locate("code_", review.getString("code_")));

            assertTrue(CsmServices.SvrTranIS.updateContrastPart
                    .callLocal(handle(), DataRow.of("netCorpNo", netCorp, "netPartCode", "N1", "partCode", part)).isOk());
            DataSet owner = CsmServices.SvrEntrustCus.getPartEntrust.callLocal(handle(), DataRow.of("partCode", part))
                    .elseThrow();
            assertEquals("委托甲", owner.getString("short_name_"));

            DataSet cus = new DataSet();
            cus.head().setValue("CorpNo_", netCorp);
            cus.append().setValue("Code_", "K1").setValue("ShortName_", "委托甲的客户");
            String cusCode = CsmServices.SvrCsmCusInfo.syncCustomer.callLocal(handle(), cus).elseThrow()
                    .getString("cus_code_");
            assertEquals(cusCode, CsmServices.SvrCsmCusInfo.syncCustomer.callLocal(handle(), cus).elseThrow()
                    .getString("cus_code_"), "a synced customer is not added twice");
            sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, cusCode);
        } finally {
            sql("delete from t_entrust_cus where corp_no_=? and net_corp_no_=?", CORP_NO, netCorp);
            sql("delete from t_contrast_part where CorpNo_=? and net_corp_no_=?", CORP_NO, netCorp);
            sql("delete from t_contrast_cus where CorpNo_=? and net_corp_no_=?", CORP_NO, netCorp);
        }
    }

    /** A sale of num of each of the two branded products from the cloud warehouse wh, and what its confirmation answers. */
    private DataSet confirmSale(String cus, String wh, int num) throws Exception {
        DataSet sale = new DataSet();
        sale.head().setValue("TB_", "BC").setValue("CusCode_", cus).setValue("RecCode_", cus).setValue("WHCode_", wh)
                .setValue("TBDate_", new FastDate());
        for (int i = 0; i < 2; i++)
            sale.append().setValue("It_", i + 1).setValue("PartCode_", part + i).setValue("Num_", num).setValue("OriUP_", 3)
                    .setValue("GoodUP_", 3).setValue("Discount_", 1).setValue("OriAmount_", 3 * num).setValue("CWCode_", wh);
        DataSet confirm = new DataSet();
        confirm.head().setValue("TBNo_", service("TAppTranBC.append", sale).head().getString("TBNo_")).setValue("Status_", 1);
        DataSet out = service("TAppTranBC.update_status", confirm);
        out.head().setValue("TBNo_", confirm.head().getString("TBNo_"));
        return out;
    }

    @Test
    void saleOfBrandedProductsInTheApprovedCloudWarehouseConfirmsAndMakesItsApply() throws Exception {
        String csm = String.valueOf(500000 + Long.parseLong(key) % 100000), wh = csm + "-云仓", cus = "K" + key;
        sql("insert into OurInfo (CorpNo_,ShortName_,Name_,Original_) values (?,'品牌云仓','品牌云仓',0)", csm);
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_) values (?,?,'云仓客户','云仓客户')", CORP_NO, cus);
        sql("delete from corp_option where CorpNo_=? and Code_='EnableNotODToBC'", CORP_NO);
        sql("insert into corp_option (CorpNo_,Code_,Value_) values (?,'EnableNotODToBC','on')", CORP_NO);
        for (String[] corp : new String[][] { { CORP_NO, part }, { csm, "C" } }) {
            for (int i = 0; i < 2; i++) {
                sql("insert into PartInfo (CorpNo_,Code_,Brand_,Desc_,Spec_,Unit_) values (?,?,'云牌',?,'大号','个')",
                        corp[0], corp[1] + i, "云仓杯" + i);
                sql("insert into PartStock (CorpNo_,Code_,Stock_) values (?,?,5)", corp[0], corp[1] + i);
            }
        }
        try {
            DataSet access = new DataSet();
            access.head().setValue("csm_corp_no_", csm).setValue("dept_code_", "D01");
            DataSet status = new DataSet();
            status.head().setValue("id_", service("SvrCsmAccess.append", access).head().getLong("id")).setValue("status_", 1);
            assertTrue(service("SvrCsmAccess.updateStatus", status).isOk());
            DataSet review = new DataSet();
            review.append().setValue("net_corp_no_", CORP_NO).setValue("newStatus_", 1);
            assertTrue(CsmServices.SvrEntrustCus.updateStatus.callLocal(new RemoteToken(handle(), csm), review).isOk());
            status.head().setValue("csm_corp_no_", csm).setValue("status_", 2).setValue("cw_code_", "W1");
            assertTrue(service("SvrCsmAccess.remoteUpdateStatus", status).isOk());

            DataSet out = confirmSale(cus, wh, 6);
            assertTrue(out.state() < 1 && out.message().contains("商品 C0 可用库存 5.0 不足 6.0"), out.message());
            out = confirmSale(cus, wh, 2);
            assertTrue(out.state() > 0, out.message());
            String tbNo = out.head().getString("TBNo_");
            MysqlQuery apply = new MysqlQuery(handle());
            apply.add("select b.part_code_ from outbound_apply_b b inner join outbound_apply_h h on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_");
            apply.add("where h.corp_no_='%s' and h.origin_no_='%s' order by b.it_", csm, tbNo);
            apply.openReadonly();
            assertEquals("C0,C1", String.join(",", apply.records().stream().map(row -> row.getString("part_code_")).toList()));
        } finally {
            sql("delete from TranB1B where CorpNo_=? and TBNo_ in (select TBNo_ from TranB1H where CorpNo_=? and CusCode_=?)",
                    CORP_NO, CORP_NO, cus);
            sql("delete from TranB1H where CorpNo_=? and CusCode_=?", CORP_NO, cus);
            sql("delete from s_csm_access_record where corp_no_=? and access_uid_ in "
                    + "(select UID_ from csm_access where corp_no_=? and csm_corp_no_=?)", CORP_NO, CORP_NO, csm);
            sql("delete from csm_access where corp_no_=? and csm_corp_no_=?", CORP_NO, csm);
            sql("delete from stockcwlist where CorpNo_=? and CWCode_=?", CORP_NO, wh);
            sql("delete from t_contrast_stockcw where CorpNo_=? and Code_=?", CORP_NO, wh);
            sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, cus);
            sql("delete from PartInfo where CorpNo_=? and Code_ like ?", CORP_NO, part + "_");
            sql("delete from PartStock where CorpNo_=? and Code_ like ?", CORP_NO, part + "_");
            for (String table : new String[] { "outbound_apply_b", "outbound_apply_h", "t_entrust_cus", "sqlmq_message" })
                sql("delete from " + table + " where corp_no_=?", csm);
            for (String table : new String[] { "cusinfo", "t_contrast_cus", "PartInfo", "PartStock", "OurInfo" })
                sql("delete from " + table + " where CorpNo_=?", csm);
        }
    }

    @Test
    void outboundAppliesHoldStockAndArePrinted() throws Exception {
        addPart(5);
        String sale = "BC" + key;
        try {
            DataSet ow = new DataSet();
            ow.head().setValue("origin_no_", sale).setValue("cus_code_", "C1").setValue("remark_", "云仓出库");
            ow.append().setValue("part_code_", part).setValue("desc_", "云仓杯").setValue("num_", 3).setValue("ori_up_", 2)
                    .setValue("ori_amount_", 6).setValue("net_part_code_", "N1");
            String owNo = CsmServices.SvrTranOW.freezeStock.callLocal(handle(), ow).elseThrow().head().getString("tb_no_");
            var again = CsmServices.SvrTranOW.freezeStock.callLocal(handle(), ow);
            assertTrue(again.isFail() && again.message().contains("库存"), again.message());

            DataSet order = new DataSet();
            order.head().setValue("TBNo_", sale);
            order.append().setValue("PartCode_", "N1").setValue("Num_", 2).setValue("OriUP_", 2).setValue("OriAmount_", 4);
            assertTrue(CsmServices.SvrTranOW.modifyNum.callLocal(handle(), order).isOk());
            DataSet found = CsmServices.SvrTranOW.download.callLocal(handle(), DataRow.of("origin_no_", sale)).elseThrow();
            assertEquals(owNo, found.head().getString("tb_no_"));
            assertEquals(2, found.head().getDouble("total_num_"));

            DataSet print = Application.getBean(PrinterTRptTranOW.class).getPrintData(handle(), DataRow.of("TBNo_", owNo));
            assertEquals("云仓出库", print.head().getString("HeadRemark"));
            assertEquals(4, print.getDouble("ori_amount_"));

            assertTrue(CsmServices.SvrTranOW.updateStatus.callLocal(handle(), DataRow.of("tb_no_", owNo, "status_", 1)).isOk());
            assertTrue(CsmServices.SvrTranOW.updateStatus.callLocal(handle(), DataRow.of("origin_no_", sale, "status_", -1))
                    .isOk());
            assertTrue(CsmServices.SvrTranOW.freezeStock.callLocal(handle(), ow).isOk(), "a void apply holds nothing");
        } finally {
            sql("delete from outbound_apply_b where corp_no_=? and tb_no_ in (select tb_no_ from outbound_apply_h where corp_no_=? and origin_no_=?)",
                    CORP_NO, CORP_NO, sale);
            sql("delete from outbound_apply_h where corp_no_=? and origin_no_=?", CORP_NO, sale);
            dropPart();
        }
    }

    @Test
    void onlineOrderIsPushedToOneApplyForEachEntrustingCorp() throws Exception {
        addPart(10);
        String oeNo = "OE" + key;
        String entrust = "E" + key;
        sql("insert into t_entrust_cus (corp_no_,code_,net_corp_no_,short_name_,sales_code_,status_) values (?,?,?,'委托乙',?,1)",
                CORP_NO, entrust, "8" + key, USER_CODE);
        sql("insert into TranDEH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,Final_) values (?,'OE',?,now(),'C1',1,1)", CORP_NO, oeNo);
        sql("insert into TranDEB (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_,EntrustCode_) values (?,?,1,?,4,2,8,?)",
                CORP_NO, oeNo, part, entrust);
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, USER_CODE, "TFrmTranOE.modify")) {
                buff.setValue("tbNo", oeNo);
            }
            String page = get("/forms/TFrmTranOE.pushToOW");
            MysqlQuery query = new MysqlQuery(handle());
            query.add("select h.tb_no_,h.entrust_code_,b.num_ from outbound_apply_h h inner join outbound_apply_b b");
            query.add("on b.corp_no_=h.corp_no_ and b.tb_no_=h.tb_no_ where h.corp_no_='%s' and h.origin_no_='%s'", CORP_NO, oeNo);
            query.openReadonly();
            assertEquals(entrust, query.getString("entrust_code_"));
            assertEquals(4, query.getDouble("num_"));
            assertTrue(page.contains("成功生成出库申请单【" + query.getString("tb_no_") + "】") && page.contains("云仓杯"), page);
            var twice = CsmServices.SvrTranOW.importFromOE.callLocal(handle(), DataRow.of("TBNo_", oeNo));
            assertTrue(twice.isFail() && twice.message().contains("已生成"), twice.message());
        } finally {
            sql("delete from outbound_apply_b where corp_no_=? and tb_no_ in (select tb_no_ from outbound_apply_h where corp_no_=? and origin_no_=?)",
                    CORP_NO, CORP_NO, oeNo);
            sql("delete from outbound_apply_h where corp_no_=? and origin_no_=?", CORP_NO, oeNo);
            sql("delete from TranDEB where CorpNo_=? and TBNo_=?", CORP_NO, oeNo);
            sql("delete from TranDEH where CorpNo_=? and TBNo_=?", CORP_NO, oeNo);
            sql("delete from t_entrust_cus where corp_no_=? and code_=?", CORP_NO, entrust);
            dropPart();
        }
    }

    @Test
    void consignmentSaleIsPrintedAndFoundForTheCustomersReceipt() throws Exception {
        addPart(0);
        String osNo = "OS" + key;
        String cus = "K" + key;
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_) values (?,?,'寄售客户','寄售客户')", CORP_NO, cus);
        sql("insert into outbound_h (corp_no_,tb_no_,tb_date_,cus_code_,status_,fast_mail_) values (?,?,now(),?,1,'SF1')",
                CORP_NO, osNo, cus);
        sql("insert into outbound_b (corp_no_,tb_no_,it_,part_code_,desc_,spec_,num_,ori_up_,ori_amount_,final_) values (?,?,1,?,'云仓杯','大号',3,2.5,7.5,1)",
                CORP_NO, osNo, part);
        try {
            String text = pdfText(getBytes("/forms/FrmOSReport.exportSalesReport?tbNo=" + osNo));
            assertTrue(text.contains(osNo) && text.contains("寄售客户") && text.contains("云仓杯"), text);
            DataSet print = Application.getBean(PrinterTRptTranOS.class).getPrintData(handle(), DataRow.of("TBNo_", osNo));
            assertEquals(12, print.getDouble("NewOriAmount_"));

            DataSet list = CsmServices.SvrTranOS.searchOSToAB
                    .callLocal(handle(), DataRow.of("CusCode_", cus, "TBNo_", "OS*", "FastMail_", "SF1")).elseThrow();
            assertEquals(osNo, list.getString("TBNo_"));
            assertEquals(7.5, list.getDouble("TOriAmount_"));
            DataSet lines = CsmServices.SvrTranOS.searchOSDetail
                    .callLocal(handle(), DataRow.of("TBNo_", osNo, "CusCode_", cus, "CusCorpNo_", "7" + key)).elseThrow();
            assertEquals(part, lines.getString("PartCode_"));
            assertEquals(3, lines.getDouble("Num_"));
        } finally {
            sql("delete from outbound_b where corp_no_=? and tb_no_=?", CORP_NO, osNo);
            sql("delete from outbound_h where corp_no_=? and tb_no_=?", CORP_NO, osNo);
            sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, cus);
            dropPart();
        }
    }

    @Test
    void inboundsReturnsAndTheirAppliesArePrinted() throws Exception {
        String isNo = "IS" + key, iwNo = "IW" + key, bgNo = "BG" + key, lgNo = "LG" + key, sup = "S" + key;
        String netCorp = "6" + key;
        sql("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,Contact_) values (?,?,'入库厂商','入库厂商','老王')", CORP_NO, sup);
        sql("insert into inbound_h (corp_no_,tb_no_,tb_date_,sup_code_,remark_) values (?,?,now(),?,'入库备注')", CORP_NO, isNo, sup);
        sql("insert into inbound_b (corp_no_,tb_no_,it_,iw_no_,iw_it_,part_code_,desc_,spec_,num_) values (?,?,1,?,1,'P1','入库杯','小号',6)",
                CORP_NO, isNo, iwNo);
        sql("insert into inbound_apply_h (corp_no_,tb_no_,tb_date_,net_corp_no_,src_no_,sup_code_,num_) values (?,?,now(),?,'AB1',?,6)",
                CORP_NO, iwNo, netCorp, sup);
        sql("insert into inbound_apply_b (corp_no_,tb_no_,it_,part_code_,num_,price_,amount_) values (?,?,1,'P1',6,0.5,3)", CORP_NO, iwNo);
        sql("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_) values (?,'BG',?,now(),?,1)", CORP_NO, bgNo, sup);
        sql("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Num_,OriUP_,OriAmount_) values (?,?,1,'P1','退货杯','中号',2,3,6)",
                CORP_NO, bgNo);
        sql("insert into TranB2H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_) values (?,'AG',?,now(),'C1',1)", CORP_NO, lgNo);
        sql("insert into TranB2B (CorpNo_,TBNo_,It_,PartCode_,Num_) values (?,?,1,'P1',4)", CORP_NO, lgNo);
        try {
            String text = pdfText(getBytes("/forms/FrmISReport.exportPdf_IS03_L1?tbNo=" + isNo));
            assertTrue(text.contains("入库厂商") && text.contains(iwNo), text);
            text = pdfText(getBytes("/forms/FrmBGReport.exportPdf_234015?tbNo=" + bgNo));
            assertTrue(text.contains(bgNo) && text.contains("退货杯") && text.contains("老王"), text);

            DataSet iw = CsmServices.SvrTranIW.searchIwByAb
                    .callLocal(handle(), DataRow.of("src_no_", "AB1", "netCorpNo", netCorp)).elseThrow();
            assertEquals("入库厂商", iw.head().getString("supName"));
            assertEquals(3, iw.getDouble("amount_"));
            DataSet lg = Application.getBean(PrinterTRptTranLG.class).getPrintData(handle(), DataRow.of("TBNo_", lgNo));
            assertEquals(4, lg.getDouble("Num_"));
        } finally {
            sql("delete from inbound_b where corp_no_=? and tb_no_=?", CORP_NO, isNo);
            sql("delete from inbound_h where corp_no_=? and tb_no_=?", CORP_NO, isNo);
            sql("delete from inbound_apply_b where corp_no_=? and tb_no_=?", CORP_NO, iwNo);
            sql("delete from inbound_apply_h where corp_no_=? and tb_no_=?", CORP_NO, iwNo);
            sql("delete from TranA2B where CorpNo_=? and TBNo_=?", CORP_NO, bgNo);
            sql("delete from TranA2H where CorpNo_=? and TBNo_=?", CORP_NO, bgNo);
            sql("delete from TranB2B where CorpNo_=? and TBNo_=?", CORP_NO, lgNo);
            sql("delete from TranB2H where CorpNo_=? and TBNo_=?", CORP_NO, lgNo);
            sql("delete from supinfo where CorpNo_=? and Code_=?", CORP_NO, sup);
        }
    }
}
