package site.diteng.common.stock.utils;

import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityQuery;
import site.diteng.common.stock.entity.ContrastStockcwEntity;

/** Cloud warehouse (CSM) helpers. */
public class CsmCommonTools {

    /** The cloud warehouse that the warehouse code stands for, if it is one. */
    public static Optional<ContrastStockcwEntity> getContrastCW(IHandle handle, String whCode) {
        return EntityQuery.findOne(handle, ContrastStockcwEntity.class, whCode);
    }

    /** Refuses a cloud warehouse for a document type the warehouse corp does not take (csm_access status 2). */
    public static void checkCWCodeByTB(cn.cerc.db.core.IHandle handle, String cwCode, String tb)
            throws cn.cerc.mis.core.DataValidateException {
        // A warehouse that is not a cloud warehouse passes without any check.
        if (getContrastCW(handle, cwCode).isEmpty())
            return;
        cn.cerc.db.mysql.MysqlQuery query = new cn.cerc.db.mysql.MysqlQuery(handle);
        query.add("select status_ from %s", "csm_access");
        // Passing needs a csm_access row with status 2 for this corp and warehouse. tb only goes
        // into the message.
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("wh_code_", cwCode).eq("status_", 2).build();
        query.openReadonly();
        cn.cerc.mis.core.DataValidateException.stopRun(String.format("云仓 %s 未开通，不允许%s单据出入库！", cwCode, tb),
                query.eof());
    }
}
