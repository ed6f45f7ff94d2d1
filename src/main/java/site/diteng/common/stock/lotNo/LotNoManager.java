package site.diteng.common.stock.lotNo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

/**
 * Lots of a document type (bean "lotNo_" + type, an IHandle): save() records num of the product's lot
 * coming in with the document tbNo (from srcNo) into the warehouse, in table t_lotno_detail.
 */
public interface LotNoManager {

    default void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode,
            String srcNo) {
        // The default works only in a class that also implements IHandle. Otherwise this cast
        // throws ClassCastException.
        IHandle handle = (IHandle) this;
        // Every call inserts a new row with UsedNum_ 0, Type_ 0 and Final_ 1. Saving the same lot
        // twice adds two rows.
        MysqlServer.execute("insert into t_lotno_detail (CorpNo_,LotNo_,TBNo_,SrcNo_,TBDate_,PartCode_,CWCode_,Num_,"
                + "UsedNum_,Type_,Final_,AppDate_) values (?,?,?,?,?,?,?,?,0,0,1,?)", handle.getCorpNo(), lotNo, tbNo,
                srcNo, tbDate.getDate(), partCode, cwCode, num, new Datetime().asTimestamp());
    }
}
