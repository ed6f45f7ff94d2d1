package com.sytenix.stock.forms;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.cache.BufferType;

/**
 * Sends a document's products to incoming quality check: calls the service SvrTranQC.createByTB
 * with the document, then returns to the document page with its message.
 */
@Component
public class IqcCreateTB {

    public IPage frmSubmission(AbstractForm form, String formId, String tbNo) {
        // FormId_ tells the service which kind of document tbNo is.
        DataSet dataOut = cn.cerc.mis.core.ServiceCaller.call(form, "SvrTranQC.createByTB",
                DataRow.of("TBNo_", tbNo, "FormId_", formId).toDataSet());
        // The message is left in the user's buffer under formId + ".modify", the page this method
        // redirects to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modify")) {
            buff.setValue("msg", dataOut.isOk() ? "送检单已生成" : dataOut.message());
        }
        // tbNo is passed so the page reopens the same document.
        return new RedirectPage(form, formId + ".modify").put("tbNo", tbNo);
    }

    /** Sends the receipt's products to incoming quality check from a service (no page to return to). */
    public DataSet svrSubmission(IHandle handle, String tbNo) {
        // FormId_ is fixed to TFrmTranAB, so tbNo must be a purchase receipt.
        return cn.cerc.mis.core.ServiceCaller.call(handle, "SvrTranQC.createByTB",
                DataRow.of("TBNo_", tbNo, "FormId_", "TFrmTranAB").toDataSet());
    }
}
