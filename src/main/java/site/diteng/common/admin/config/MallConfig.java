package site.diteng.common.admin.config;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;

import site.diteng.common.crm.entity.MySupCorpInfo;

/** Settings of the mall: the corp that runs it (setting mall.corpNo). */
public class MallConfig {

    /** The code under which the current corp keeps the mall's corp as supplier; "" if none. */
    public static String getSupCode(IHandle handle) {
        String mallCorpNo = ServerConfig.getProperty("mall.corpNo", "");
        // Without mall.corpNo there is no lookup and the answer is "".
        if (mallCorpNo.isEmpty())
            return "";
        return MySupCorpInfo.getSupCode(handle, handle.getCorpNo(), mallCorpNo);
    }
}
