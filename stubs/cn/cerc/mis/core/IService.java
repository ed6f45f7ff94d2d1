// Stand-in for the framework's service mark (cn.cerc.mis.core.IService): a bean whose public methods
// (IHandle, DataRow) or (IHandle, DataSet) are called by name through LocalService / ServiceSign;
// execute is what "<Service>" alone calls.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface IService {

    default DataSet execute(IHandle handle, DataSet dataIn) throws Exception {
        return new DataSet().setError().setMessage(String.format("%s 没有默认服务", getClass().getSimpleName()));
    }
}
