package com.sytenix.stock.forms.lotNo;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.IService;

/** Lots of products (table t_lotno_detail): which documents brought a lot in, and recording lots. */
@Component
@Scope("prototype")
public class SvrLotNo implements IService {

    /** The documents that brought the line's lot (LotNo_, PartCode_) in, oldest first: TBNo_, Num_ still there. */
    public static DataSet searchSrcNo(IHandle handle, DataRow line) {
        String lotNo = line.getString("LotNo_");
        if (lotNo.contains("`"))
            lotNo = lotNo.split("`")[0];
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBNo_,Num_-UsedNum_ as Num_ from %s", "t_lotno_detail");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("LotNo_", lotNo).eq("PartCode_",
                line.getString("PartCode_")).eq("Type_", 0).build();
        query.add("order by TBDate_,UID_");
        query.openReadonly();
        return query.disableStorage();
    }

    /** Records the lots of the rows (TBNo_, LotNo_, PartCode_, Num_, CWCode_, SrcNo_, TBDate_). */
    public DataSet saveLotNo(IHandle handle, DataSet dataIn) {
        dataIn.first();
        while (dataIn.fetch())
            MysqlServer.execute("insert into t_lotno_detail (CorpNo_,LotNo_,TBNo_,SrcNo_,TBDate_,PartCode_,CWCode_,"
                    + "Num_,UsedNum_,Type_,Final_,AppDate_) values (?,?,?,?,?,?,?,?,0,0,1,?)", handle.getCorpNo(),
                    dataIn.getString("LotNo_"), dataIn.getString("TBNo_"), dataIn.getString("SrcNo_"),
                    dataIn.getFastDate("TBDate_").getDate(), dataIn.getString("PartCode_"),
                    dataIn.getString("CWCode_"), dataIn.getDouble("Num_"), new Datetime().asTimestamp());
        return new DataSet().setOk();
    }
}
