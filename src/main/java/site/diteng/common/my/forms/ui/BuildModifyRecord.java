package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.ServiceCaller;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * The page editing one line of a document: the document (number in the buffer of formId.modify) is
 * downloaded, the line "it" shown in a form whose fields initFields makes; when the form is posted
 * (button "save") the values go into the line, beforePost runs and the modify service saves the
 * document, then the page goes back to formId.modify.
 */
public interface BuildModifyRecord {

    default void initScript(UIComponent parent, UIFormVertical form) {
    }

    void initFields(UIFormVertical form, DataRow record) throws Exception;

    default void beforePost(DataSet dataIn) {
    }

    default void initRight(UIToolbar right) {
    }

    default IPage build(UICustomPage page, AbstractForm form, String formId, String downloadService,
            String modifyService) {
        // The buffer is per user and formId.modify, which is the same one the modify page reads
        // and writes.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            // A given "it" wins and is remembered. A request without it, such as the posted form,
            // uses the remembered line.
            String it = form.getRequest().getParameter("it");
            if (it == null)
                it = buff.getString("it");
            else
                buff.setValue("it", it);
            LocalService svr = new LocalService(form, downloadService);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            // If the download fails, its message is shown and nothing is edited.
            if (!svr.exec())
                return page.setMessage(svr.message());
            DataSet dataSet = svr.dataOut();
            // locate leaves the data set on the line, so record and the saved data set share its
            // values.
            if (!dataSet.locate("It_", it))
                return page.setMessage(String.format("找不到单据 %s 序号为 %s 的记录", tbNo, it));
            DataRow record = dataSet.current();

            UIFormVertical edit = page.createForm();
            edit.setId("modifyRecord");
            // The record is set before initFields, so the fields show the line's values.
            edit.setRecord(record);
            initFields(edit, record);
            new ButtonField(edit.getButtons(), "保存", "submit", "save");
            initScript(page.getContent(), edit);
            initRight(page.getToolBar());

            // readAll puts the posted values into the record. Only the "save" button sends the
            // document.
            if ("save".equals(edit.readAll())) {
                beforePost(dataSet);
                // The whole downloaded document is sent, not just the edited line.
                DataSet dataOut = ServiceCaller.call(form, modifyService, dataSet);
                if (dataOut.isFail())
                    return page.setMessage(dataOut.message());
                // "保存成功！" is left in the formId.modify buffer for the page the redirect opens.
                try (MemoryBuffer owner = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(),
                        formId + ".modify")) {
                    owner.setValue("msg", "保存成功！");
                }
                return new RedirectPage(form, formId + ".modify").put("tbNo", tbNo);
            }
            return page;
        } catch (Exception e) {
            // Any failure, including one from initFields, becomes the page message instead of an
            // error page.
            return page.setMessage(e.getMessage());
        }
    }
}
