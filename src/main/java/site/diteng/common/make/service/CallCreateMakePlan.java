package site.diteng.common.make.service;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

/**
 * Production plans of confirmed production orders (MK): create() plans each line of the order (dataIn:
 * head TBNo_, lines It_, PartCode_, MakeNum_) in table t_make_plan, under the columns SvrTranUO reads
 * (corp_no_, make_no_, make_it_, part_code_); deleteMakePlan() removes them.
 */
@Component
public class CallCreateMakePlan {

    /**
     * Inserts one t_make_plan row per line of dataIn, all under the head's TBNo_ and with the
     * caller's corp and user code. The lines' It_ becomes make_it_ and MakeNum_ becomes Num_.
     */
    public void create(IHandle handle, DataSet dataIn) {
        String tbNo = dataIn.head().getString("TBNo_");
        dataIn.first();
        while (dataIn.fetch())
            MysqlServer.execute("insert into t_make_plan (corp_no_,make_no_,make_it_,part_code_,Num_,AppUser_) "
                    + "values (?,?,?,?,?,?)", handle.getCorpNo(), tbNo, dataIn.getInt("It_"),
                    dataIn.getString("PartCode_"), dataIn.getDouble("MakeNum_"), handle.getUserCode());
    }

    /**
     * Removes every plan row of order TBNo_ in the caller's corp, whatever line each row came
     * from.
     */
    public void deleteMakePlan(IHandle handle, DataSet dataIn) {
        MysqlServer.execute("delete from t_make_plan where corp_no_=? and make_no_=?", handle.getCorpNo(),
                dataIn.head().getString("TBNo_"));
    }
}
