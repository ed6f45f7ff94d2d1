package site.diteng.common.pdm.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/** The corp's products (table PartInfo) found by the codes of an imported sheet. */
@Component
public class TAppPartInfo implements IService {

    /**
     * The products whose old barcode (OldBarcode_) or code (Code_) is one of the PartCode_ of the rows sent;
     * rows Code_, OldBarcode_, Desc_, Spec_, Unit_.
     */
    public DataSet searchByOldBarCodeOrCodes(IHandle handle, DataSet dataIn) {
        // Takes the distinct non-empty codes, in the order they first appear; blank rows are
        // skipped.
        List<String> codes = new ArrayList<>();
        for (DataRow row : dataIn) {
            if (row.hasValue("PartCode_") && !codes.contains(row.getString("PartCode_")))
                codes.add(row.getString("PartCode_"));
        }
        DataSet dataOut = new DataSet();
        // With no codes it answers an empty, successful set and runs no query.
        if (codes.isEmpty())
            return dataOut.setOk();
        // The old barcode is matched first. A product matched by both fields is answered once,
        // because its Code_ is already located.
        for (String field : new String[] { "OldBarcode_", "Code_" }) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select Code_,OldBarcode_,Desc_,Spec_,Unit_ from %s", "PartInfo");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).in(field, codes).build();
            query.openReadonly();
            for (DataRow row : query) {
                if (!dataOut.locate("Code_", row.getString("Code_")))
                    dataOut.append().current().copyValues(row);
            }
        }
        return dataOut.setOk();
    }
}
