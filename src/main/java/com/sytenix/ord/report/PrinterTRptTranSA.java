/*
 * Builds print data for a sales document by asking the customer's corp for it remotely. The target
 * corp comes from a corp option or, when that option is empty, from a local service. The remote
 * call carries this corp and user as the supplier.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.admin.services.options.corp.SADefaultCusCorpNo;
import site.diteng.common.sign.TradeServices;

@Component
public class PrinterTRptTranSA extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        String defaultCusCorpNo = Application.getBean(SADefaultCusCorpNo.class).getValue(handle);
        // Only the exact empty string triggers the fallback lookup, and the CusCorpNo_ head field
        // it returns becomes the target corp.
        if ("".equals(defaultCusCorpNo)) {
            DataSet data = TradeServices.SvrTranSA.getDefaultCusCorpNo.callLocal(handle).elseThrow();
            defaultCusCorpNo = data.head().getString("CusCorpNo_");
        }

        String tbNo = headIn.getString("TBNo_");
        DataSet ds = TradeServices.SvrTranSA.getDetailData.callRemote(
                        new RemoteToken(handle, defaultCusCorpNo),
                        DataRow.of("TBNo_", tbNo, "SupCorpNo_", handle.getCorpNo(), "SupUserCode",
                                handle.getUserCode()))
                .elseThrow();
        // The remote result is returned as it is, without the head-copy step the other printers
        // use.
        return ds;
    }

    @Override
    public String getRptClass() {
        return "TRptTranSA";
    }

    @Override
    public String getRptName() {
        return Lang.as("销售单");
    }

    @Override
    public String getTable() {
        return "transah";
    }

}
