package com.sytenix.admin;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * The waybill request of a carrier. This program is not connected to any carrier's system, so each
 * request answers that.
 */
@Component
public class LogisticsFactoryImpl {

    /** The access token of the Cainiao (菜鸟) waybill service: none, as no carrier's system is connected. */
    public String getCainiaoToken(IHandle handle) {
        return "";
    }

    /**
     * Every carrier code gets the same request: send always fails and getMessage names the code.
     */
    public ILogisticsRequest get(IHandle handle, String logisticsCode, String option) {
        return new ILogisticsRequest() {
            @Override
            public boolean send(DataSet dataIn) {
                return false;
            }

            @Override
            public String getMessage() {
                // Built from the captured logisticsCode each time it is asked for.
                return String.format("物流公司 %s 的电子面单接口未接入", logisticsCode);
            }

            @Override
            public String getFastMail() {
                // Null rather than "", since send never succeeds; callers must not dereference it.
                return null;
            }

            @Override
            public String getTemplate() {
                return null;
            }

            @Override
            public String getBuildText() {
                return null;
            }
        };
    }
}
