package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * Sends a document to the corp's remote printer. A document page's sendPrint leaves in this page's user
 * buffer the layout (printClassName), the document (tbNo), the page to go back to (lastUrl) and what a
 * layout may read besides (UIDS, exportKey...); the print goes to SvrRemotePrint.print, and its outcome is
 * shown on the page gone back to (its buffer's msg), or here when there is none.
 */
@Component
@Scope("prototype")
@Permission(Permission.USERS)
public class FrmSendPrint extends CustomForm {

    @Override
    public IPage execute() {
        String lastUrl;
        String msg;
        // The buffer is keyed by user code and this form's name, so each user has one pending
        // print at a time.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            lastUrl = buff.getString("lastUrl");
            LocalService svr = new LocalService(this, "SvrRemotePrint.print");
            // Every buffer value is passed on, so a layout can read extra keys such as UIDS or
            // exportKey.
            svr.dataIn().head().copyValues(buff.getRecord());
            if (svr.exec("RptClass_", buff.getString("printClassName"), "TBNo_", buff.getString("tbNo")))
                msg = String.format(Lang.as("%s 已发送到打印机"), svr.dataOut().head().getString("RptName_"));
            else
                msg = svr.message();
            // printed once: going back to this page does not print again
            buff.clear();
        }
        // An empty lastUrl means there is no page to go back to, so the outcome is shown on this
        // page instead.
        if (!"".equals(lastUrl)) {
            // The return page's buffer is named by the path without its query string. For example,
            // "a?b=1" gives "a".
            try (MemoryBuffer back = new MemoryBuffer(BufferType.getUserForm, getUserCode(), lastUrl.split("\\?")[0])) {
                // Written before the redirect, so that page finds msg when it opens.
                back.setValue("msg", msg);
            }
            return new RedirectPage(this, lastUrl);
        }
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("发送打印"));
        page.setMessage(msg);
        return page;
    }
}
