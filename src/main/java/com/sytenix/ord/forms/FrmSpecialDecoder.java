/*
 * Serves a page that reads the request parameter code, asks the CSP QR-code service for its stored
 * data and parses the data_ JSON. It redirects to the document page only when three checks pass in
 * turn: the lookup succeeds, the data names both a page and a document, and the corp matches. Each
 * failing check returns the same custom page carrying a message instead.
 */
package com.sytenix.ord.forms;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.Permission;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

/**
 * The decoder of the document QR codes (data: corp_no_, tb_no_, tran_url_), for a signed-in user:
 * opens the document's page tran_url_?tbNo=tb_no_ when the document is of the user's corp.
 */
@Description("单据二维码解码")
@Permission("users")
@Component
@Scope("prototype")
public class FrmSpecialDecoder extends AbstractForm {

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        var dataQR = CspServer.target(ApiQRCode.class).download(this,
                DataRow.of("code_", getRequest().getParameter("code")));
        // isFail hands the service's failure message to the page, so the user sees why the lookup
        // failed.
        if (dataQR.isFail(page::setMessage))
            return page;
        var data = new DataRow().setJson(dataQR.getString("data_"));
        // Both the target page and the document number must be non-empty before the corp is
        // checked, so a code lacking either reads as invalid rather than as another corp's.
        if (Utils.isEmpty(data.getString("tran_url_")) || Utils.isEmpty(data.getString("tb_no_"))) {
            page.setMessage(Lang.as("无效的二维码信息"));
            return page;
        }
        // A code with no corp_no_ fails this check too, since the user's corp is compared against
        // it.
        if (!getCorpNo().equals(data.getString("corp_no_"))) {
            page.setMessage(Lang.as("这不是您的单据，无法查看！"));
            return page;
        }
        // Example: data_ {"corp_no_":"A","tb_no_":"X1","tran_url_":"P"} read by a user of corp A
        // redirects to P with tbNo=X1.
        return new RedirectPage(this, data.getString("tran_url_")).put("tbNo", data.getString("tb_no_"));
    }
}
