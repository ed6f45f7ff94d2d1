package site.diteng.common.make.service;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.IService;

/**
 * The barcodes printed for the lines of purchase orders (table partbarcode: Barcode_, the order TBNo_ and
 * line It_, PartCode_) and their scans into purchase receipts (table tranbarcode, ABNo_ the receipt).
 */
@Component
public class SvrPartBarcode implements IService {

    /** The order line of barcode Barcode_: row TBNo_, It_, PartCode_, Desc_, Spec_, Unit_. */
    public DataSet searchBarcode(IHandle handle, DataRow headIn) {
        String barcode = headIn.getString("Barcode_");
        // Only the empty string is refused. The lookup is limited to the caller's corp.
        if ("".equals(barcode))
            return new DataSet().setMessage("条码不允许为空！").setError();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_ from %s", "partbarcode");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Barcode_", barcode).build();
        query.openReadonly();
        if (query.eof())
            return new DataSet().setMessage(String.format("条码 %s 不存在！", barcode)).setError();
        // Every order line carrying this barcode is returned, not only the first.
        return new DataSet().appendDataSet(query).setOk();
    }

    /** Succeeds when barcode Barcode_ is not yet scanned into a purchase receipt. */
    public DataSet checkBarcode(IHandle handle, DataRow headIn) {
        String barcode = headIn.getString("Barcode_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ABNo_ from %s", "tranbarcode");
        // Rows with an empty ABNo_ are not counted as scans. One row is enough to refuse.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Barcode_", barcode).add("ABNo_<>''").build();
        query.setMaximum(1);
        query.openReadonly();
        if (!query.eof())
            return new DataSet().setMessage(String.format("条码 %s 已扫描至进货单 %s，不允许重复扫描！", barcode,
                    query.getString("ABNo_"))).setError();
        return new DataSet().setOk();
    }

    /** Records the scan of barcode Barcode_ (of order line TBNo_, It_) into purchase receipt ABNo_. */
    public DataSet saveBarcode(IHandle handle, DataRow headIn) {
        // This only inserts. Refusing a repeated scan is left to checkBarcode.
        MysqlServer.execute("insert into tranbarcode (CorpNo_,TBNo_,It_,Barcode_,ABNo_,AppUser_,AppDate_) "
                + "values (?,?,?,?,?,?,?)", handle.getCorpNo(), headIn.getString("TBNo_"), headIn.getInt("It_"),
                headIn.getString("Barcode_"), headIn.getString("ABNo_"), handle.getUserCode(),
                new Datetime().asTimestamp());
        return new DataSet().setOk();
    }

    /** Forgets the scan of barcode Barcode_ into purchase receipt ABNo_ (a return scan). */
    public DataSet deleteTranBarcode(IHandle handle, DataRow headIn) {
        // Only the scan into this receipt is removed. Scans of the same barcode into other
        // receipts remain.
        MysqlServer.execute("delete from tranbarcode where CorpNo_=? and Barcode_=? and ABNo_=?", handle.getCorpNo(),
                headIn.getString("Barcode_"), headIn.getString("ABNo_"));
        return new DataSet().setOk();
    }
}
