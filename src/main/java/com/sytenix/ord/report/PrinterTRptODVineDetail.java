/*
 * Builds print data for downstream purchase details from an export cached under the user's export
 * key. It reads the customer code from the cached data and looks up that customer's linked corp.
 * For each comma-separated bill number in UIDS, it then fetches detail rows from that corp through
 * a remote service call.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.sign.TradeServices;

@Component
public class PrinterTRptODVineDetail implements IRemotePrinter {

 @Override
    public DataSet getPrintData(IHandle handle, DataRow head) throws UserNotFindException {
        DataSet print = new DataSet();
        print.head().setValue("status", 1);
        String key = head.getString("exportKey");
        // The buffer is closed by try-with-resources; any failure inside, including a failed
        // remote call from elseThrow, is rethrown as a RuntimeException that carries only the
        // message.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, handle.getUserCode(), key)) {
            DataSet data = new DataSet().setJson(buff.getString("data"));
            String cusVineCorp = TAppCusShareBrand.GetCusVineCorp(handle, data.head().getString("CusCode_"));
            RemoteToken config = new RemoteToken(handle, cusVineCorp);
            for (String tbNo : head.getString("UIDS").split(",")) {
                DataRow headIn = DataRow.of("TBNo_", tbNo, "SupCorpNo_", handle.getCorpNo(), "isPrint", true);
                DataSet dataOut = TradeServices.TAppTranOE.searchCusDADetail.callRemote(config,headIn).elseThrow();
                // Rows are appended only for the one corp code compared here, and only when the
                // call returned rows. Each result is appended twice its Num_ value, read from the
                // current row, so Num_ 3 adds six copies; otherwise print holds just its head with
                // status 1.
                if (cusVineCorp.equals("214021") && !dataOut.eof()){
                    int num = dataOut.getInt("Num_");
                    for (int i = 0;i<2*num;i++){
                        print.appendDataSet(dataOut);
                    }
                }
            }

        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }

        return print;
    }

    @Override
    public String getRptClass() {
        return "TRptODVineDetail";
    }

    @Override
    public String getRptName() {
        return Lang.as("下游采购明细");
    }

}
