package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.lang.reflect.InvocationTargetException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.TotalSecurityEntity;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
public class TFrmTranAG extends CustomForm implements ShoppingForm {

    public IPage selectSecurityCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG.securityCode", Lang.as("防伪码扫描"));
        header.setPageTitle(Lang.as("选择防伪码"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择当前扫描商品在库防伪码导入"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.selectSecurityCode")) {
            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranAG.selectSecurityCode");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
            });

            //参数接收
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String partCode = jspPage.getValue(buff, "partCode");
            String cusCode = jspPage.getValue(buff, "cusCode");
            //渲染字段
            new StringField(search, Lang.as("防伪码"), "SecurityCode_");
            new StringField(search, Lang.as("当前客户"), "CusCode_").setReadonly(true);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            search.current().setValue("CusCode_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            search.getBuffer().setValue("CusCode_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 查询防伪码
            LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.download.id());
            DataRow headIn = svr.dataIn().head();
            headIn.copyValues(search.current());
            headIn.setValue("Status_", 2);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("ObjCode_", cusCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("TFrmTranAG.addSecurityCode");
            footer.addButton(Lang.as("添加"), String.format("javascript:submitForm('%s')", acForm.getId()));

            if (this.getClient().isPhone()) {
                footer.addButton(Lang.as("返回"), "TFrmTranAG.securityCode");
            }

            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 2);
            fdSelect.createText((record, html) ->
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                            HtmlUtils.htmlEscape(record.getString("SecurityCode_")), HtmlUtils.htmlEscape(tbNo),
                            HtmlUtils.htmlEscape(it))).setAlign("center");

            ItField col0 = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField col3 = new StringField(grid, Lang.as("防伪码"), "SecurityCode_", 5);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, col0, col1);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage addSecurityCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.selectSecurityCode")) {
            try (MemoryBuffer buffScan = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.securityCode")) {

                String[] codes = getRequest().getParameterValues("checkBoxName");
                if (codes == null || codes.length == 0) {
                    buff.setValue("msg", Lang.as("请选择要添加的防伪码"));
                    return new RedirectPage(this, "TFrmTranAG.selectSecurityCode");
                }
                for (String code : codes) {
                    String[] arr = code.split("`");
                    ServiceSign svr = TradeServices.TAppTranAG.securityAG.callLocal(this,
                            DataRow.of("SecurityCode_", arr[0], "AGNo_", arr[1], "AGIt_", arr[2]));
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.message());
                        return new RedirectPage(this, "TFrmTranAG.selectSecurityCode");
                    }
                }
                buffScan.setValue("msg", Lang.as("添加成功"));
                return new RedirectPage(this, "TFrmTranAG.securityCode");
            }
        }
    }

    public IPage importSecurityCode() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("从Excel导入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：导入文件模板需与导出的文件一致！"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // 接收参数
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        form.addHidden("it", getRequest().getParameter("it"));

        new UIText(form).setText(String.format("<p style=\"margin:1em 1em 1em 1em\">%s</p>", Lang.as("请选择要上传的excel文件：")));
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        btn.setData("true").setName(Lang.as("导入")).setId("importFile");
        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin-left','1em');");
            html.print("$('button[name=%s]').click(function(){", btn.getId());
            html.print(" showMsg('%s');", Lang.as("系统正在导入您的商品资料..."));
            html.print("});");
            html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
        });

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranTB.importSecurityCode");
            imp.init(this);

            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();

                String tbNo = imp.dataSet().head().getString("tbNo");
                String it = imp.dataSet().head().getString("it");

                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    DataSet data = imp.readFileData(dataSet.current());
                    excelAppend(data, tbNo, it);
                }
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.securityCode")) {
                    buff.setValue("msg", Lang.as("导入完成！"));
                    return new RedirectPage(this, "TFrmTranAG.securityCode");
                }
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
        return jspPage;
    }

    private void excelAppend(DataSet data, String tbNo, String it) throws WorkingException {
        data.first();
        while (data.fetch()) {
            ServiceSign svr = TradeServices.TAppTranAG.securityAG.callLocal(this,
                    DataRow.of("SecurityCode_", data.getString("SecurityCode_"),
                            "AGNo_", tbNo,
                            "AGIt_", it));
            if (svr.isFail())
                throw new WorkingException(svr.message());
        }
    }

    //扫码添加至商品列表中
    public IPage securityGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.securityCode")) {
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String agNo = jspPage.getValue(buff, "tbNo");
            String agIt = jspPage.getValue(buff, "it");
            int num = Integer.parseInt(jspPage.getValue(buff, "num"));

            //当前扫描的防伪码可能为url格式，需要拆分处理，获取到需要的值
            if (securityCode.startsWith("http")) {
                securityCode = TotalSecurityEntity.getQueryParams(securityCode).get("c");
            }

            ServiceSign svr;
            var headIn = DataRow.of("SecurityCode_", securityCode);
            if (num > 0) {
                headIn.setValue("AGNo_", agNo);
                headIn.setValue("AGIt_", agIt);
                svr = TradeServices.TAppTranAG.securityAG.callLocal(this, headIn);
            } else {
                svr = TradeServices.TAppTranAG.deleteSecurityAG.callLocal(this, headIn);
            }
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, "TFrmTranAG.securityCode");
            }

            // 扫描添加时取回服务返回的单身序号
            if (num > 0) {
                agIt = svr.dataOut().head().getString("AGIt_");
            }
            buff.setValue("msg", Lang.as("扫描成功！"));
            buff.setValue("success", true);

            return new RedirectPage(this, "TFrmTranAG.securityCode")
                    .put("tbNo", agNo)
                    .put("it", agIt);
        }
    }

    //删除添加销售退货单中的防伪码信息
    public IPage deleteSecurityAG() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.securityCode")) {
            // 接收参数
            String securityCode = getRequest().getParameter("securityCode");
            // 开始删除
            LocalService svr = new LocalService(this, TradeServices.TAppTranAG.deleteSecurityAG.id());
            if (!svr.exec("SecurityCode_", securityCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "TFrmTranAG.securityCode");
        }
    }

    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            // 获取表单提交的值
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            if (EnableWorkFlowSign.isOn(this)) { // 启用了电子签名
                /* 允许重复使用签名传参(数据、是否重复使用)、签名组建选择(公共) */
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");

                // 勾选重复使用但未设置天数，或同意时未输入签名
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                /* 传递参数 */
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            // 开始签核
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s&flowIt=%s", tbNo, it));
            } else {
                buff.setValue("work_flow_", true);

                return new RedirectPage(this, "TFrmTranAG.modify?tbNo=" + tbNo);
            }
        }
    }

    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode((html) -> html.print("$('header').hide();"));
        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入销售退货单号！"));
            return jspPage;
        }

        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        UISheetLine section = new UISheetLine(jspPage.getContent());
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        section.setCaption(Lang.as("签核信息"));

        // 单号
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("销售退货单号：%s"), HtmlUtils.htmlEscape(tbNo), Utils.isEmpty(cdsTranH.getString("Data_"))));

        // 标题
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", cdsTranH.getString("Subject_")));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), cdsTranH.getString("Remark_")));
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }
}
