package com.sytenix.ord.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/**
 * The service TAppODToBOMDA: the demand lines (MakeListB) that orders exploded for a material, with its
 * stock limits, for the purchase request approval.
 */
@Component
public class TAppODToBOMDA implements IService {

    /**
     * The MakeListB lines of material PartCode_ with the part's upper and dull stock (PartStock);
     * WaitNum_ tells whether the line was already reviewed for purchase (PurStatus_ not 0).
     */
    public DataSet DownloadMakelistB(IHandle handle, DataRow headIn) throws DataValidateException {
        // An empty code stops the request before the query runs.
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "".equals(partCode));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ml.TBNo_,ml.It_,ml.OrdNo_,ml.OrdIt_,ml.PartCode_,ml.NeedNum_,ml.ReqNum_,ml.DullAdd_,");
        query.add("ml.DullDel_,ml.TakeNum_,ml.CurStock_,ml.PurStatus_,ml.TBDate_,ps.MaxStock_,ps.DullStock_");
        query.add("from %s ml", "MakeListB");
        // Left join, so a material with no PartStock row still lists its demand lines, with
        // MaxStock_ and DullStock_ left empty.
        query.add("left join %s ps on ps.CorpNo_=ml.CorpNo_ and ps.Code_=ml.PartCode_", "PartStock");
        query.addWhere().eq("ml.CorpNo_", handle.getCorpNo()).eq("ml.PartCode_", partCode).build();
        // Oldest demand first, and within a day by order number.
        query.add("order by ml.TBDate_,ml.OrdNo_");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        for (DataRow row : query) {
            dataOut.append();
            dataOut.current().copyValues(row);
            // WaitNum_ is true for any non-zero PurStatus_, not only for one particular status.
            dataOut.setValue("WaitNum_", row.getInt("PurStatus_") != 0);
        }
        return dataOut.setOk();
    }
}
