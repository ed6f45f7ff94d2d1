package site.diteng.common.custom.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.IService;

/**
 * Retail sales by the serial number on each product (table partserialnumber: SerialNumber_ of PartCode_)
 * and the serial numbers scanned on the lines of a retail sale (table transerialnumber).
 */
@Component
public class TApp171005Barcode implements IService {

    /** The product of serial number Barcode_: row SerialNumber_, PartCode_. */
    public DataSet searchSerialNumber(IHandle handle, DataRow headIn) {
        // An empty Barcode_ is refused before the table is read.
        String barcode = headIn.getString("Barcode_");
        if ("".equals(barcode))
            return new DataSet().setMessage("条码不允许为空！").setError();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select SerialNumber_,PartCode_ from %s", "partserialnumber");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SerialNumber_", barcode).build();
        query.openReadonly();
        if (query.eof())
            return new DataSet().setMessage(String.format("条码 %s 不存在！", barcode)).setError();
        return new DataSet().appendDataSet(query).setOk();
    }

    /** Succeeds when serial number Barcode_ is not yet scanned on a sale. */
    public DataSet inspectBarcode(IHandle handle, DataRow headIn) {
        // Any sale of the corp that already holds this serial number blocks the scan. Only one
        // such row is needed, and its TBNo_ is named in the message.
        String barcode = headIn.getString("Barcode_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBNo_ from %s", "transerialnumber");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SerialNumber_", barcode).build();
        query.setMaximum(1);
        query.openReadonly();
        if (!query.eof())
            return new DataSet().setMessage(String.format("条码 %s 已扫描至单据 %s，不允许重复扫描！", barcode,
                    query.getString("TBNo_"))).setError();
        return new DataSet().setOk();
    }

    /** Records serial number Barcode_ on line It_ of sale TBNo_. */
    public DataSet saveBarcode(IHandle handle, DataRow headIn) {
        // Inserts the row without looking for earlier scans; inspectBarcode reports those.
        // AppUser_ and AppDate_ record who scanned it and when.
        MysqlServer.execute("insert into transerialnumber (CorpNo_,TBNo_,It_,SerialNumber_,AppUser_,AppDate_) "
                + "values (?,?,?,?,?,?)", handle.getCorpNo(), headIn.getString("TBNo_"), headIn.getInt("It_"),
                headIn.getString("Barcode_"), handle.getUserCode(), new Datetime().asTimestamp());
        return new DataSet().setOk();
    }

    /** Forgets serial number Barcode_ on sale TBNo_ (a return scan). */
    public DataSet deleteBarcode(IHandle handle, DataRow headIn) {
        // Removes every row of this serial number on the sale, whatever line It_ it was scanned
        // on.
        MysqlServer.execute("delete from transerialnumber where CorpNo_=? and TBNo_=? and SerialNumber_=?",
                handle.getCorpNo(), headIn.getString("TBNo_"), headIn.getString("Barcode_"));
        return new DataSet().setOk();
    }
}
