/*
 * Records which product serial numbers go out on which sale, and lists them. scanSerialNumber runs
 * its checks in order: sale number given, sale header found for the corp, serial row found, not
 * voided, not already sold, and the sale has a line of that product. Each failed check returns an
 * error before anything is written, so a refused scan changes no row. Only after all checks pass
 * is the row marked sold, then re-read through list. scannedNumber shares list, which filters
 * partserialnumber on one column and adds DescSpec.
 */
package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * The serial numbers of products (table partserialnumber) scanned out on sales: Status_ 0 unsold, 1 sold
 * (TBNo_ the sale, OutObject_ its customer, UpdateDate_ when), 2 voided.
 */
@Component
public class SvrBatchNumber implements IService {

    /**
     * Sells serial number SerialNumber_ on sale TBNo_: the number must exist, be unsold and be of a product
     * of the sale. The row answered: SerialNumber_, DescSpec, Status_, UpdateDate_, OutObject_.
     */
    public DataSet scanSerialNumber(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        String serialNumber = headIn.getString("SerialNumber_");
        // Only an empty sale number is refused here; a blank serial number goes on to the lookup
        // below and is refused there if no row matches.
        if ("".equals(tbNo))
            return new DataSet().setMessage("销售单号不允许为空！").setError();
        MysqlQuery sale = new MysqlQuery(handle);
        // Left join, so a sale whose customer is missing from cusinfo is still found; ShortName_
        // then carries no name into OutObject_ below.
        sale.add("select h.CusCode_,c.ShortName_ from %s h", "TranB1H");
        sale.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        sale.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", tbNo).build();
        sale.openReadonly();
        if (sale.eof())
            return new DataSet().setMessage(String.format("销售单 %s 不存在！", tbNo)).setError();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "partserialnumber");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SerialNumber_", serialNumber).build();
        // Opened for writing because this same row is edited after the checks; if several rows
        // share the serial number, only the first is checked and changed.
        query.open();
        if (query.eof())
            return new DataSet().setMessage(String.format("序列号 %s 不存在！", serialNumber)).setError();
        // Voided is tested before sold; status 0, or any value other than 1 and 2, passes both
        // tests.
        if (query.getInt("Status_") == 2)
            return new DataSet().setMessage(String.format("序列号 %s 已作废，不允许销售！", serialNumber)).setError();
        if (query.getInt("Status_") == 1)
            return new DataSet().setMessage(
                    String.format("序列号 %s 已于销售单 %s 销售，不允许重复扫描！", serialNumber, query.getString("TBNo_")))
                    .setError();

        MysqlQuery line = new MysqlQuery(handle);
        line.add("select It_ from %s", "TranB1B");
        line.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("PartCode_",
                query.getString("PartCode_")).build();
        // Only whether the sale has such a line matters, so one row is enough.
        line.setMaximum(1);
        line.openReadonly();
        if (line.eof())
            return new DataSet().setMessage(String.format("销售单 %s 中没有序列号 %s 的商品 %s！", tbNo, serialNumber,
                    query.getString("PartCode_"))).setError();

        // The cursor is still on the row found above; post saves status, sale, customer name, user
        // and time in one write.
        query.edit();
        query.setValue("Status_", 1);
        query.setValue("TBNo_", tbNo);
        query.setValue("OutObject_", sale.getString("ShortName_"));
        query.setValue("UpdateUser_", handle.getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        // Re-reading from the table makes the answer show the values just posted, in the same
        // shape scannedNumber answers.
        return list(handle, "SerialNumber_", serialNumber);
    }

    /** The serial numbers sold on sale TBNo_ (none without one), rows as scanSerialNumber answers. */
    public DataSet scannedNumber(IHandle handle, DataRow headIn) {
        // No sale number gives an ok, empty answer rather than an error.
        if (!headIn.hasValue("TBNo_"))
            return new DataSet().setOk();
        return list(handle, "TBNo_", headIn.getString("TBNo_"));
    }

    private DataSet list(IHandle handle, String field, String value) {
        MysqlQuery query = new MysqlQuery(handle);
        // Left join on PartInfo keeps serial numbers whose product is unknown; their Desc_ and
        // Spec_ are then empty.
        query.add("select s.SerialNumber_,s.PartCode_,p.Desc_,p.Spec_,s.Status_,s.UpdateDate_,s.OutObject_ from %s s",
                "partserialnumber");
        query.add("left join %s p on p.CorpNo_=s.CorpNo_ and p.Code_=s.PartCode_", "PartInfo");
        query.addWhere().eq("s.CorpNo_", handle.getCorpNo()).eq("s." + field, value).build();
        // UpdateDate_ then UID_ gives scan order within a sale, with UID_ breaking ties of equal
        // times.
        query.add("order by s.UpdateDate_,s.UID_");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        while (query.fetch()) {
            dataOut.append().copyRecord(query.current());
            // Joins description and spec with a full-width comma, e.g. Desc_ "Pump", Spec_ "2kW"
            // gives "Pump，2kW".
            dataOut.setValue("DescSpec", query.getString("Desc_") + "，" + query.getString("Spec_"));
        }
        return dataOut.setOk();
    }
}
