package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** The platform's user accounts. */
public interface ApiUserInfo {

    /** The accounts of the corp matching the head sent (Enabled_, AccountType_ ...). */
    DataSet userList(IHandle handle, DataSet dataIn);

    /** The accounts of a corp by CorpNo_ and UserCode_ (their names). */
    DataSet loadList(IHandle handle, DataSet dataIn);

    /** The user code of the account of a corp (CorpNo_) by its name (Name_). */
    DataSet getCodeByName(IHandle handle, DataSet dataIn);
}
