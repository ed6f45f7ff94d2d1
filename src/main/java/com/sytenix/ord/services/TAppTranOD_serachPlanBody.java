package com.sytenix.ord.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Lines of a sales order (head TBNo_) with their progress: ordered, to make, planned, shipped and what
 * is still owed (Num_ - OutNum_).
 */
public class TAppTranOD_serachPlanBody extends Handle {

    public TAppTranOD_serachPlanBody(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.MakeNum_,b.PlanNum_,b.OutNum_,");
        // OweNum_ is worked out for each line, not stored: Num_ 10 with OutNum_ 4 gives 6.
        query.add("b.Num_-b.OutNum_ as OweNum_,b.OutDate_,b.Finish_,b.MKFinish_ from %s b", "OrdB");
        query.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", dataIn.head().getString("TBNo_")).build();
        // Lines come back in line-number order, the same order as on the order itself.
        query.add("order by b.It_");
        query.openReadonly();
        return query.disableStorage().setOk();
    }
}
