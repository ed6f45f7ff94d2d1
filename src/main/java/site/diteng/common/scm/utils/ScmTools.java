package site.diteng.common.scm.utils;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

/** Supply chain helpers. */
public class ScmTools {

    /** A new code for a supplier (prefix "S") or customer, numbered like documents. */
    public static String createCustomerNo(IHandle handle, String prefix) {
        return prefix + BuildTBNo.CreateOfTB(handle, TBType.SP).substring(2);
    }
}
