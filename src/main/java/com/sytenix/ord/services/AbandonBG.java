/*
 * Voids the purchase return held by the credential's head query. It checks the user's recycle
 * permission on purchase.stock.return and requires Status_ 0. It then sets Status_ to -1 together
 * with the updating user and time, and posts.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;
import site.diteng.common.ord.other.CustomCredential;

/** Voids a purchase return (BG): only a draft may be voided; it then takes no further part. */
public class AbandonBG extends CustomService {

    public AbandonBG(CustomService owner) {
        init(owner, true);
    }

    public boolean run(CustomCredential credential) throws DataException {
        PassportRecord ps = new PassportRecord(this, "purchase.stock.return");
        // Each stopRun ends the call with its message when its condition holds, so nothing is
        // edited unless both checks pass.
        DataValidateException.stopRun(Lang.as("您没有进货退回单作废权限，不允许作废单据！"), !ps.isRecycle());
        MysqlQuery cdsTranH = credential.head();
        // Only Status_ 0 passes, so a return with status 1 or -1 is rejected, and voiding the same
        // return twice fails.
        DataValidateException.stopRun(Lang.as("只有草稿状态的单据才可以作废！"), cdsTranH.getInt("Status_") != 0);
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        return true;
    }
}
