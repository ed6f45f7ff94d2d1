/*
 * Supplies purchase-requisition print data and records printing. getPrintData returns the local
 * getReportData output unchanged, keyed by the lower-case tb_no_ field. updatePrintTimes queues a
 * print-count update for the tranfah table that getTable returns.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceExecuteException;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.QueueUpdateTBPrintTimes;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.admin.report.UpdateTBPrintTimesData;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.sign.TradeServices;

@Component
public class PrinterTRptTranFA extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow head) throws UserNotFindException, ServiceExecuteException {
        //TABLE tranfah
        DataSet dataOut = null;
        String tbNo = head.getString("TBNo_");
        dataOut = TradeServices.SvrTranFA.getReportData
                .callLocal(handle, DataRow.of("tb_no_", tbNo))
                .dataOut();
        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptTranFA";
    }

    @Override
    public String getRptName() {
        return Lang.as("料品请购单");
    }

    @Override
    public String getTable() {
        return "tranfah";
    }

    @Override
    public void updatePrintTimes(IHandle handle, String corpNo, String tbNo) {
        // The three field names are set so the update targets the corp_no_, tb_no_ and
        // print_times_ columns that tranfah uses.
        UpdateTBPrintTimesData data = new UpdateTBPrintTimesData(corpNo, tbNo, this.getTable());
        // 設定欄位名稱为小寫
        data.setCorpNoField("corp_no_");
        data.setTbNoField("tb_no_");
        data.setPrintTimesField("print_times_");

        // 通过队列更新打印次数
        QueueUpdateTBPrintTimes queue = SpringBean.get(QueueUpdateTBPrintTimes.class);
        OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);
        Original original = ourInfoList.get(corpNo).get().getOriginal_();
        queue.setOriginal(original.name().toLowerCase());
        queue.appendToRemote(handle,new RemoteToken(handle, corpNo), data);
    }

}
