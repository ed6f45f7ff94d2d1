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
        // With no purchase number, the result is false without any query.
        if (purNo == null || "".equals(purNo))
            return false;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UID_ from %s", "ScanBarcodeLog");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("SrcNo_", purNo).eq("SrcIt_", purIt)
                .build();
        // Only whether a row exists matters, so one row is enough.
        query.setMaximum(1);
        query.openReadonly();
        return !query.eof();
    }

    /** Whether line it of retail document tbNo was added by scanning barcodes (rows of ScanBarcodeLog for it). */
    public boolean verifyScanBE(IHandle handle, String tbNo, String it) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UID_ from %s", "ScanBarcodeLog");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
        // Only whether a row exists matters, so one row is enough.
        query.setMaximum(1);
        query.openReadonly();
        return !query.eof();
    }

    /** What is left on the member card: the end amount of its latest month (table vipamount). */
    public double getVipEndAmount(IHandle handle, String cardNo) {
        cn.cerc.db.mysql.MysqlQuery query = new cn.cerc.db.mysql.MysqlQuery(handle);
        query.add("select EndAmount_ from %s", "vipamount");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CardNo_", cardNo).build();
        // The latest YM_ comes first, so its EndAmount_ is what is left.
        query.add("order by YM_ desc");
        query.setMaximum(1);
        query.openReadonly();
        // A card with no rows counts as 0 left.
        return query.eof() ? 0 : query.getDouble("EndAmount_");
    }
}
