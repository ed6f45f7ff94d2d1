package site.diteng.common.crm.utils;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;

/** Numbers of cross-corp business flows: BN, the time to the second and a random tail. */
public class BuildBusinessNO {

    public String getNo() {
        // BN, 12 time digits and 4 upper-cased guid characters: 18 characters in all.
        return "BN" + new Datetime().format("yyMMddHHmmss") + Utils.newGuid().substring(1, 5).toUpperCase();
    }
}
