package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    //进货单结账
    public IPage accounts() throws DataValidateException, WorkingException {
        UICustomPage page = new UICustomPage(this);
        // js文件
        page.addScriptFile("js/TFrmTranAB.js");
        var header = page.getHeader();
        header.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        header.setPageTitle(Lang.as("进货单结账"));

        UIToolbar sheetBar = page.getToolBar(this);
        var nearLine = new UISheetHelp(sheetBar);
        nearLine.addLine(Lang.as("现金付款金额必须输入，若为0，则全部记入应付账款！"));

        var footer = page.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('accFrom','modify')");

        // The buffer key "TFrmTranAB.modify" is shared with the modify page, so the sheet number
        // it selected and the "msg" written here reach that page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAB.modify")) {
            var tbNo = page.getValue(buff, "tbNo");
            try (TranABRecord obj = new TranABRecord(this)) {
                var dataSet = obj.open(tbNo);
                //单号不能为空
                DataValidateException.stopRun(Lang.as("进货单单号未找到，请确认是否存在！"), "".equals(tbNo));
                // The empty-number check runs only after open(tbNo) has already been called, so
                // open must tolerate an empty number.
                var head = dataSet.head();
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                String sCurrency = head.getString("Currency_");
                String curreadtCurrency = currencyRate.getDefaultCurrency(this);
                // Settlement is blocked only when the currency-rate menu is enabled for this
                // account and the sheet currency differs from the default; without that menu, any
                // currency is accepted.
                if (isOrderMenu && (!sCurrency.equals(curreadtCurrency))) {
                    buff.setValue("msg", Lang.as("当前单据币别不是默认币别，不允许结账！"));
                    return new RedirectPage(this, "TFrmTranAB.modify");
                }

                var form = new UIFormVertical(page.getContent());
                form.setAction("TFrmTranAB.accounts");
                form.setId("accFrom");
                form.setRecord(head);

                var origAmount = new StringField(form, Lang.as("本单金额"), "TOriAmount_");
                origAmount.setReadonly(true);

                var PayAmount = new DoubleField(form, Lang.as("现金付款"), "PayAmount_");
                PayAmount.setOninput("payAmount(this);");

                var GiveAmount = new DoubleField(form, Lang.as("找零金额"), "GiveAmount_");

                // readAll must run before the fields are read below, so that the posted values
                // override the record shown in the form.
                form.readAll();

                // The first visit only renders the form; the values are written back only when the
                // Save button posts opera=modify through submitForm('accFrom','modify').
                String opera = getRequest().getParameter("opera");

                if (!"modify".equals(opera))
                    return page;

                head.setValue("PayAmount_", PayAmount.getDouble());
                head.setValue("GiveAmount_", GiveAmount.getDouble());
                // The cash amount is payment minus change, e.g. 1000 paid with 50 given back
                // stores 950; a payment of 0 leaves the whole amount as payable, as the help line
                // says.
                head.setValue("CashAmount_",
                        (PayAmount.getDouble() - GiveAmount.getDouble()));
                obj.modify();
                
                // Both outcomes redirect to the modify page, where the message stored in the
                // shared buffer is displayed.
                buff.setValue("msg", Lang.as("您已结账成功，请注意核对！"));
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
        }
    }

    /**
     * 显示流程记录
     */
    public IPage showFlowRecord() {
        var page = new UICustomPage(this);
        page.addCssFile("css/TFrmTranBC_updateFinish.css");
        page.addScriptCode(html -> {
            html.print("$('header').hide();");
        });

        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            page.setMessage(Lang.as("调用错误，必须传入进货单号！"));
            return page;
        }
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        DataRow cdsTranHHead = svr.dataIn().head();
        cdsTranHHead.setValue("TBNo_", tbNo);

        if (!svr.exec()) {
            page.setMessage(svr.message());
            return page;
        }

        DataRow cdsTranH = svr.dataOut().head();
        // An empty head row means the sheet has no sign-off history yet, which is not treated as
        // an error.
        if (cdsTranH.size() == 0) {
            page.setMessage(Lang.as("暂无签核记录"));
            return page;
        }

        var card = new UISheetLine(page.getContent());
        card.setCaption(Lang.as("签核信息"));

        var lineTbNo = new UIComponent(card);
        new UIText(lineTbNo).setText(String.format(Lang.as("进货单号：%s"), tbNo));

        var lineSubject = new UIComponent(card);
        new UIText(lineSubject)
                .setText(String.format("%s", cdsTranH.getString("Subject_")));

        var lineRemark = new UIComponent(card);
        new UIText(lineRemark)
                .setText(String.format(Lang.as("备注：%s"), cdsTranH.getString("Remark_")));

        var lineFlowMemo = new UIComponent(card);
        new UIText(lineFlowMemo).setText("<hr>" + Lang.as("签核记录："));
        // The history text is read from "Remark", which is a different field from the "Remark_"
        // shown above.
        new UIText(lineFlowMemo).setText(cdsTranH.getString("Remark"));
        new UIText(lineFlowMemo).setText("<hr>");

        return page;
    }

    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranAB.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // Only a refusal (isAgree "0") needs a remark; any other value, including a missing
            // one, counts as approval.
            if ("0".equals(isAgree) && ((remark == null) || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                // On failure the flow step is passed back so the modify page reopens the same
                // sign-off entry.
                return new RedirectPage(this, String.format("TFrmTranAB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);

            DataRow flowHead = dataIn.head();
            flowHead.setValue("IsAgree_", !"0".equals(isAgree));
            flowHead.setValue("CheckRemark_", remark);
            // The sheet type is taken from the first two characters of the number, so the number
            // must have at least two characters; a missing flowTBNo fails here.
            flowHead.setValue("TB_", tbNo.substring(0, 2));
            ServiceSign handle = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (handle.isFail()) {
                buff.setValue("msg", handle.message());
                return new RedirectPage(this, String.format("TFrmTranAB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // The work_flow_ flag tells the modify page that a sign-off step has just been done.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranAB.modify?tbNo=" + tbNo);
        }
    }

    //更新附件
    public IPage uploadFile() throws Exception {
        FrmUploadAnnex form = Application.getBean(this, FrmUploadAnnex.class);
        form.addMenuPath("TPur", Lang.as("进货管理"));
        form.addMenuPath("TFrmTranAB", Lang.as("进货单"));
        form.addMenuPath("TFrmTranAB.modify", Lang.as("修改进货单"));
        form.setFormId("TFrmTranAB");
        form.enableSecurity(true);
        return form.execute();
    }

    //上传附件
    public IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex form = Application.getBean(this, FrmUploadAnnex.class);
        form.setFormId("TFrmTranAB");
        form.enableSecurity(true);
        return form.upload();
    }

    //删除附件
    public IPage deleteFile() {
        FrmUploadAnnex form = Application.getBean(this, FrmUploadAnnex.class);
        form.setFormId("TFrmTranAB");
        form.enableSecurity(true);
        return form.deleteFile();
    }

    /**
     * 入库申请单
     */
    public IPage searchIW() {
        var page = new UICustomPage(this);
        var header = page.getHeader();
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("查看进货单"));
        header.setPageTitle(Lang.as("入库申请单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranAB.modify")) {

            String tbNo = page.getValue(buff, "tbNo");
            // This page depends on the number that the modify page cached; opening it directly
            // without that number stops here.
            if (Utils.isEmpty(tbNo)) {
                page.setMessage(Lang.as("缓存出错，未找到进货单号！"));
                return page;
            }

            var handle1 = StockServices.TAppTranAB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (handle1.isFail(page::setMessage))
                return page;

            // Only a cloud-warehouse access in status 2 for the sheet's warehouse code is
            // accepted; its corp number is the target of the remote call below.
            var csmEntity = EntityOne.open(this, CsmAccessEntity.class,
                    e -> e.eq("status_", 2)
                            .eq("wh_code_", handle1.dataOut().head().getString("WHCode_")));
            if (csmEntity.isEmpty()) {
                page.setMessage(Lang.as("请先接入云仓"));
                return page;
            }

            // The lookup runs on the warehouse company's side and is keyed by this sheet number as
            // the source number together with our corp number.
            var handle = CsmServices.SvrTranIW.searchIwByAb.callRemote(
                    new RemoteToken(this, csmEntity.get().getCsm_corp_no_()),
                    DataRow.of("src_no_", tbNo, "netCorpNo", getCorpNo()));
            if (handle.isFail(page::setMessage))
                return page;

            var tool = page.getToolBar();

            var dsFormHead = handle.dataOut();

            // 表头布局
            var form = page.createSearch();
            form.setId("search");

            // 单据编号
            var vTbNo = new StringField(form, Lang.as("单据编号"), "tb_no_");
            vTbNo.setReadonly(true);

            // 状态
            var vStatus = new StringField(form, Lang.as("单据状态"), "status_");
            vStatus.setHidden(true);

            // 托管企业
            var vEntrust = new CodeNameField(form, Lang.as("托管企业"), "entrust_code_");
            vEntrust.setNameField("entrustName");
            vEntrust.setReadonly(true);

            // 供应商
            var vCustCode = new CodeNameField(form, Lang.as("供应商"), "sup_code_");
            vCustCode.setNameField("supName");
            vCustCode.setReadonly(true);

            // 日期
            var vTbDate = new StringField(form, Lang.as("单据日期"), "tb_date_");
            vTbDate.setReadonly(true);

            // 数量
            var vNum = new StringField(form, Lang.as("数量"), "num_", 3);
            vNum.setReadonly(true);

            // 理货费用
            var vAmount = new StringField(form, Lang.as("理货费用"), "amount_", 3);
            vAmount.setReadonly(true);

            // 备注
            var vRemark = new StringField(form, Lang.as("备注"), "remark_");
            vRemark.setReadonly(true);

            form.setRecord(dsFormHead.head());

            // 表体布局
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptCode(html -> html.println("trPosition();"));
            var content = page.getDocument().getContent();
            var acform = new UIForm(content);
            var grid = new DataGrid(acform);
            grid.setDataSet(dsFormHead);
            grid.setId("grid");
            // A very large page size keeps all lines on one page.
            grid.getPages().setPageSize(10000);// 界面显示限制个数

            var vIt = new StringField(grid, Lang.as("序"), "it_", 2).setReadonly(true);
            vIt.setShortName("");

            // 品名规格
            var vBodyDesc = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            vBodyDesc.createText((ds, html) -> {
                // The spec is appended only when present, e.g. "Bolt" and "M6" give "Bolt-M6",
                // while an empty spec gives just "Bolt".
                var spec = Utils.isEmpty(ds.getString("spec_")) ? "" : new StringBuffer("-").append(ds.getString("spec_")).toString();
                html.print(ds.getString("desc_") + spec);
            });

            // 数量
            var vBodyNum = new DoubleField(grid, Lang.as("数量"), "num_", 3);

            // 单位
            var vBodyUn = new StringField(grid, Lang.as("单位"), "unit_", 3);

            // 理货价
            var vBodyPrice = new DoubleField(grid, Lang.as("理货价"), "price_", 3);

            // 理货费用
            var vBodyAmount = new DoubleField(grid, Lang.as("理货费用"), "amount_", 3);

            // 打印报表
            var section = new UISheetUrl(tool);
            section.setCaption(Lang.as("打印报表"));
            var aIwPrint = section.addUrl();
            aIwPrint.setName(Lang.as("入库申请单"));
            aIwPrint.setSite("TFrmTranAB.sendIWPrint");
            aIwPrint.putParam("service", csmEntity.get().getCsm_corp_no_());
            // The export key comes from the local download call, not from the remote one.
            aIwPrint.putParam("key", handle1.getExportKey());
            aIwPrint.putParam("tbNo", dsFormHead.head().getString("tb_no_"));
            aIwPrint.putParam("status", dsFormHead.head().getString("status_"));
            aIwPrint.putParam("type", "TranIW");
            aIwPrint.putParam("class", "TExportTranIW");
            aIwPrint.putParam("printClassName", "TRptTranIW");
            aIwPrint.setTarget("_blank");

            // On phones each line is split into three rows; on other clients the grid keeps its
            // default layout.
            if (getClient().isPhone()) {
                // 序号
                grid.addLine().addItem(vIt, vBodyDesc);
                // 数量和单位
                grid.addLine().addItem(vBodyNum, vBodyUn).setTable(true);
                // 理货价 理货费用
                grid.addLine().addItem(vBodyPrice, vBodyAmount).setTable(true);
            }
        }

        return page;
    }

    /**
     * 发送打印到FrmSendPrint
     */
    public IPage sendIWPrint() {
        // The values are passed to FrmSendPrint through its own user buffer, so they must be
        // written before the redirect at the end.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            var status = getRequest().getParameter("status");
            var tbNo = getRequest().getParameter("tbNo");
            // After printing, the user returns to the inbound application sheet, not to this
            // purchase sheet.
            String lastUrl = String.format("FrmTranIW.modify?tbNo=%s", tbNo);
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.IW.name());
            buff.setValue("tableName", "inbound_apply_h");
            buff.setValue("lastUrl", lastUrl);
            buff.setValue("service", getRequest().getParameter("service"));

            var mapper = new ObjectMapper();

            var params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name is used as a JSON key whose value is the document type, e.g.
            // {"TRptTranIW": "TranIW"} for the link built in searchIW.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");

    }

    public IPage createBA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranAB.modify")) {
            // The purchase sheet number comes only from the cache, while the department and the
            // receive/dispatch code come from the request.
            String tbNo = buff.getString("tbNo");

            String RDCode = getRequest().getParameter("RDCode");
            String deptCode = getRequest().getParameter("deptCode");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到进货单单号！"));
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

            // Only the department is required; an empty RDCode is passed on to the service as it
            // is.
            if (Utils.isEmpty(deptCode)) {
                buff.setValue("msg", Lang.as("选择的领料部门不能为空！"));
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

            var handle = StockServices.TAppTranAB.createBA.callLocal(this, DataRow.of("TBNo_", tbNo, "RDCode_", RDCode, "DeptCode_", deptCode));
            if (handle.isFail()) {
                // On failure the message is read from the service's output data.
                buff.setValue("msg", handle.dataOut().message());
            } else {
                String BANo = handle.dataOut().getString("TBNo_");
                StringBuilder msg = new StringBuilder(Lang.as("领料单生成成功，单号为："));
                // On success the message carries a link that opens the new picking sheet in a new
                // window.
                msg.append(String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", BANo, BANo));
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "TFrmTranAB.modify");
        }
    }
}
