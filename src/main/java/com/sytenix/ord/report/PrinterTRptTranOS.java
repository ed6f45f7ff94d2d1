/*
 * Supplies print data for an outbound document keyed by TBNo_ from a local report service, and
 * records print counts by queueing a remote update to the owning corp. The update carries the
 * getTable() name plus snake-case column names for the corp and document number. The queue is
 * tagged with the owner's lower-cased enum name before the append.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.QueueUpdateTBPrintTimes;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.admin.report.UpdateTBPrintTimesData;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.sign.CsmServices;

@Component
public class PrinterTRptTranOS extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow headIn) throws UserNotFindException {
        DataSet dataOut = new DataSet();

        String TBNo_ = headIn.getString("TBNo_");
        // This call runs locally under the caller's handle, unlike the print-count update below;
        // elseThrow raises on a failed result.
        DataSet data = CsmServices.SvrTranOS.getReportData.callLocal(handle,
                        DataRow.of("TBNo_", TBNo_)).elseThrow();
        dataOut.head().copyValues(data.head());
        dataOut.appendDataSet(data);

        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptTranOS";
    }

    @Override
    public String getRptName() {
        return Lang.as("出库单");
    }

    @Override
    public String getTable() {
        return "outbound_h";
    }

    public void updatePrintTimes(IHandle handle, String ownerNo, String formId) {
        UpdateTBPrintTimesData data = new UpdateTBPrintTimesData(ownerNo, formId, getTable());
        // The corp and document-number column names are given in snake case, in line with the
        // outbound_h table name passed in above.
        data.setCorpNoField("corp_no_");
        data.setTbNoField("tb_no_");

        QueueUpdateTBPrintTimes queue = SpringBean.get(QueueUpdateTBPrintTimes.class);
        OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);
        // The owner's entry is read from the cached corp list. The enum it holds is lower-cased
        // and set on the queue before the remote append, so a constant named ABC becomes abc.
        Original original = ((OurInfoEntity) ourInfoList.get(ownerNo).get()).getOriginal_();
        queue.setOriginal(original.name().toLowerCase());
        queue.appendToRemote(handle, new RemoteToken(handle, ownerNo), data);
    }
}
