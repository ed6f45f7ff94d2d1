package site.diteng.common.stock.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/** The service TAppTranAE: the stock counts (AE, kept with the stock documents in TranC2H/TranC2B). */
@Component
public class TAppTranAE implements IService {

    /** The stock count TBNo_: its head and lines, each with the counted stock NewStock_ and the book stock CurStock_. */
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        // Only an empty number is refused here; any other unknown number fails at the head lookup
        // below.
        DataValidateException.stopRun(Lang.as("盘点单号不允许为空！"), "".equals(tbNo));
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "TranC2H");
        // The TB_ AE filter makes a number of another document type in TranC2H count as not found.
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", "AE").eq("TBNo_", tbNo).build();
        head.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("盘点单 %s 不存在"), tbNo), head.eof());
        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "TranC2B");
        // Lines are matched on TBNo_ alone, because the head check above has already tied the
        // number to a stock count.
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        body.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(head.current());
        dataOut.appendDataSet(body);
        return dataOut.setOk();
    }
}
