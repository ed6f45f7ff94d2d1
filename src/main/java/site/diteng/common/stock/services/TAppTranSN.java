/*
 * Builds the packing list of one box of a shipment scan. getReportData starts the head from the
 * scanbch row of that box. It adds the sale in TranB1H that carries the same SBNo_, with contact
 * data from the sale or, where the sale has none, from its customer in cusinfo. Each scanbcb line
 * of the box becomes an output line. Each line gets the sales order manage numbers found through
 * the sale's TranB1B lines for the same product and their OrdH heads. The head's TotalSize is the
 * count of distinct products.
 */
package site.diteng.common.stock.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/**
 * The service TAppTranSN: the packing list of a box BoxNo_ of the shipment scan SBNo_ (scanbch/scanbcb), for
 * the sale TranB1H made for that scan (SBNo_) and its receiving customer.
 */
@Component
public class TAppTranSN implements IService {

    /**
     * Head: the box (TNum_, Wight_, IsList_), the sale TBNo_, the customer (ShortName_, Contact_, Mobile_, Tel1_,
     * Address_) and TotalSize (products in the box); lines: the products scanned into the box with ODManageNo,
     * the manage numbers of the sales orders behind them.
     */
    public DataSet getReportData(IHandle handle, DataRow headIn) throws DataValidateException {
        String sbNo = headIn.getString("SBNo_");
        String boxNo = headIn.getString("BoxNo_");
        // BoxNo_ is not checked here; an empty or wrong box number fails the lookup below instead.
        DataValidateException.stopRun(Lang.as("扫描单号不允许为空！"), "".equals(sbNo));
        MysqlQuery box = new MysqlQuery(handle);
        box.add("select * from %s", "scanbch");
        box.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SBNo_", sbNo).eq("BoxNo_", boxNo).build();
        box.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("扫描单 %s 没有箱号 %s"), sbNo, boxNo), box.eof());

        DataSet dataOut = new DataSet();
        DataRow h = dataOut.head();
        // The head starts as a copy of the box row, and the sale and customer fields are set over
        // it.
        h.copyValues(box.current());

        MysqlQuery bc = new MysqlQuery(handle);
        bc.add("select * from %s", "TranB1H");
        bc.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SBNo_", sbNo).build();
        bc.openReadonly();
        // The current row of the sale query is read, so with several sales for one scan only the
        // first is used.
        String bcNo = bc.getString("TBNo_");
        // The receiving customer RecCode_ takes precedence over the billed CusCode_.
        String recCode = bc.hasValue("RecCode_") ? bc.getString("RecCode_") : bc.getString("CusCode_");
        MysqlQuery cus = new MysqlQuery(handle);
        cus.add("select ShortName_,Contact_,Mobile_,Tel1_,Address_ from %s", "cusinfo");
        cus.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", recCode).build();
        cus.openReadonly();
        h.setValue("TBNo_", bcNo);
        h.setValue("ShortName_", cus.getString("ShortName_"));
        // Each contact field comes from the sale when filled and otherwise from cusinfo. For
        // example, an empty TelMobi_ gives the customer's Mobile_.
        h.setValue("Contact_", bc.hasValue("Contact_") ? bc.getString("Contact_") : cus.getString("Contact_"));
        h.setValue("Mobile_", bc.hasValue("TelMobi_") ? bc.getString("TelMobi_") : cus.getString("Mobile_"));
        h.setValue("Tel1_", bc.hasValue("Tel_") ? bc.getString("Tel_") : cus.getString("Tel1_"));
        h.setValue("Address_", bc.hasValue("Address_") ? bc.getString("Address_") : cus.getString("Address_"));

        MysqlQuery lines = new MysqlQuery(handle);
        lines.add("select * from %s", "scanbcb");
        lines.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SBNo_", sbNo).eq("BoxNo_", boxNo).build();
        lines.add("order by It_");
        lines.openReadonly();
        List<String> parts = new ArrayList<>();
        for (DataRow row : lines) {
            // parts keeps each PartCode_ once, so lines A, A, B count as 2 in TotalSize.
            if (!parts.contains(row.getString("PartCode_")))
                parts.add(row.getString("PartCode_"));
            // One query runs per scanned line. It matches the sale lines of the same product and
            // follows their OrdNo_ to OrdH.
            MysqlQuery ord = new MysqlQuery(handle);
            ord.add("select distinct o.ManageNo_ from %s b", "TranB1B");
            ord.add("inner join %s o on o.CorpNo_=b.CorpNo_ and o.TBNo_=b.OrdNo_", "OrdH");
            ord.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", bcNo)
                    .eq("b.PartCode_", row.getString("PartCode_")).build();
            ord.openReadonly();
            List<String> manageNos = new ArrayList<>();
            for (DataRow item : ord) {
                // Empty manage numbers are skipped so the joined text has no empty entries.
                if (item.hasValue("ManageNo_"))
                    manageNos.add(item.getString("ManageNo_"));
            }
            dataOut.append();
            dataOut.current().copyValues(row);
            // Numbers are joined with commas, for example "M1,M2", and a line with none gets an
            // empty string.
            dataOut.setValue("ODManageNo", String.join(",", manageNos));
        }
        h.setValue("TotalSize", parts.size());
        return dataOut.setOk();
    }
}
