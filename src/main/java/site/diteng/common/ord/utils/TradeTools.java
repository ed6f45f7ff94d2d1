package site.diteng.common.ord.utils;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Checks shared by the trade pages.
 */
@Component
public class TradeTools {

    /**
     * Whether the receipt line of purchase order purNo / line purIt on receipt tbNo was added by
     * scanning barcodes (rows of table ScanBarcodeLog for it).
     */
    public boolean verifyScanAB(IHandle handle, String purNo, String purIt, String tbNo) {
        if (purNo == null || "".equals(purNo))
            return false;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UID_ from %s", "ScanBarcodeLog");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("SrcNo_", purNo).eq("SrcIt_", purIt)
                .build();
        query.setMaximum(1);
        query.openReadonly();
        return !query.eof();
    }
}
