/*
 * Reports whether a value is on an enabled whitelist of a given type by downloading matching
 * entries from the remote whitelist API.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.security.CustomSession;

import site.diteng.common.admin.entity.WhiteListEntity;
import site.diteng.csp.api.ApiWhiteList;
import site.diteng.csp.api.CspServer;

public class WhiteListUtils {

    /**
     * The type is sent as its enum ordinal and only enabled entries are requested. A failed call
     * throws through `elseThrow`; otherwise the result is true when at least one row comes back.
     */
    public static boolean check(IHandle handle, WhiteListEntity.WhiteListTypeEnum type, String value)
            throws ServiceExecuteException {
        DataSet dataSet = CspServer.target(ApiWhiteList.class).download(handle,
                DataRow.of("type_", type.ordinal(), "value_", value, "status_",
                        WhiteListEntity.WhiteListStatusEnum.启用)).elseThrow();

        if (dataSet.eof())
            return false;
        else
            return true;
    }

    /**
     * Runs two sample lookups, driver and vehicle, and discards their results.
     */
    public static void main(String[] args) throws ServiceExecuteException {
        check(new Handle(new CustomSession()), WhiteListEntity.WhiteListTypeEnum.司机, "13800000000");
        check(new Handle(new CustomSession()), WhiteListEntity.WhiteListTypeEnum.车辆, Lang.as("测试666666"));
    }
}
