/*
 * Looks up an order QR code. The code reads the "code" request parameter, asks the remote
 * ApiQRCode service through CspServer to download its record, and writes a JSON object straight to
 * the response writer. It returns null because the body has already been written.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.io.IOException;
import java.io.PrintWriter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Webform(module = "TOrd", name = "订单二维码解析器", group = MenuGroupEnum.其它工具)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranDecoder extends AbstractForm {

    @Override
    public IPage execute() throws IOException {
        PrintWriter out = this.getResponse().getWriter();
        String code=this.getRequest().getParameter("code");
        ApiQRCode api =CspServer.target(ApiQRCode.class);
        DataSet result=api.download(this, DataRow.of("code_", code));
        DataRow rs=new DataRow();
        // A service failure or an empty current row yields status_ 0 with a message. On success,
        // data_ is parsed as JSON and message_ and status_ 1 are set on it, replacing any keys of
        // the same name.
        if(result.isFail()) {
            rs.setValue("message_", result.message());
            rs.setValue("status_", 0);
            out.print(rs.json());
            return null;
        }
        if (result.current().size() == 0) {
            rs.setValue("message_", Lang.as("二维码不存在"));
            rs.setValue("status_", 0);
            out.print(rs.json());
            return null;
        }
        DataRow data=new DataRow().setJson(result.getString("data_"));
        data.setValue("message_", Lang.as("成功"));
        data.setValue("status_", 1);
        out.print(data.json());
        return null;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
