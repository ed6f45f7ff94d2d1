package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Document sync settings on the platform: a corp (the publisher) sends the documents of one menu to
 * linked corps (the subscribers), each with a sync code, token and user.
 */
public interface ApiMenuSyncSet {

    /** The subscribers of the handle's corp for menuCode: corp_no_, sync_code_, sync_token_, sync_user_. */
    DataSet getSyncList(IHandle handle, String menuCode);

    /** The publisher the handle's corp receives menuCode documents from under syncCode: corp_no_, sync_token_. */
    DataSet getPublisherInfo(IHandle handle, String menuCode, String syncCode);
}
