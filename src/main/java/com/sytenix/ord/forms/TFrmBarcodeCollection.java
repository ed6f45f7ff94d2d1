/*
 * Runs a phone-only barcode scanning flow for a trade document type that a subclass supplies: pick
 * or add a temporary customer, scan product barcodes against it, then review, edit or delete the
 * scanned lines. Each page calls local trade or stock services and renders the returned DataSet as
 * a grid or a form. Links between pages carry uid (the UID_ of a temporary customer row) and
 * sometimes partCode and type. Each page reads these through a per-user MemoryBuffer keyed by its
 * own route name. Every route is built as "TWebTran" + getTB(), optionally followed by .scan,
 * .confirm, .deleteone or .getScanDetail.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.phone.Block104;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

/**
 * Subclasses supply the document type code and its display title; everything else here is shared
 * by every type.
 */
public abstract class TFrmBarcodeCollection extends CustomForm {

    /**
     * Document type code used in every route and sent as TB_ to the services. It is also compared
     * with "OD", "BC" and the AE and BE TBType names to choose the price type.
     */
    public abstract String getTB();

    public abstract String getTBName();

    @Override
    public IPage execute() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(getTBName());
        jspPage.setMessage(Lang.as("智能终端扫描程式暂不支持在电脑上使用，请使用手机操作！"));
        return jspPage;
    }

    /**
     * Phone entry page: handles the add-customer submit first, then always lists this type's
     * temporary customers, so a newly added one shows up in the same response.
     */
    public IPage execute_phone() {

        // 定义模块页面
        UICustomPage jspPage = new UICustomPage(this);
        // 添加标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(getTBName());
        // 创建工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可新增或选择已有客户进行商品扫描"));

        // The buffer key equals the search form's action, so the search field values are kept per
        // user for this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TWebTran" + getTB())) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TWebTran" + getTB()).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style
                    .getString(Lang.as("新增客户"), "CusName_")
                    .autofocus(true)));

            // Only OD and BC show the price selector. It defaults to "1" (wholesale price) before
            // the request is read.
            if ("OD".equals(getTB()) || "BC".equals(getTB())) {
                search.addBlock(style.getString(Lang.as("取价设置"), "Type_")
                        .toMap("0", Lang.as("出厂价"))
                        .toMap("1", Lang.as("批发价")));
                search.dataRow().setValue("Type_", "1");
            }
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // A submit parameter means the add-customer button was pressed; without it the page
            // only lists customers.
            String submit = getRequest().getParameter("submit");
            if (submit != null) {
                // 点击'新增客户'后，判断信息是否合法
                String value = search.dataRow().getString("CusName_");
                if ("".equals(value))
                    jspPage.setMessage(Lang.as("客户名称不允许为空！"));

                LocalService svr = new LocalService(this, TradeServices.TAppTranBE.appendTempCustomer.id());
                svr.dataIn().head().setValue("CusName_", value);
                svr.dataIn().head().setValue("TB_", getTB());
                // The service's Type_ is fixed at -1 for AE and 2 for BE. Any other type sends the
                // value read from the form, which is "0" or "1" when the price selector is shown.
                if (getTB().equals(TBType.AE.name())) {
                    svr.dataIn().head().setValue("Type_", -1);
                } else if (getTB().equals(TBType.BE.name())) {
                    svr.dataIn().head().setValue("Type_", 2);
                } else
                    svr.dataIn().head().setValue("Type_", search.dataRow().getString("Type_"));

                if (!svr.exec())
                    jspPage.setMessage(svr.message());
                // Clears the name in both the row and the buffer so the next render starts with an
                // empty field instead of the name just added.
                search.dataRow().setValue("CusName_", "");
                search.buffer().setValue("CusName_", "");

            }

            // Runs on every request. If the list fails, the page returns with only its message and
            // no grid.
            LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTempCustomers.id());
            svr.dataIn().head().setValue("TB_", getTB());
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("客户名称"), "CusName_", 6);
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("已扫描笔数"), "Count", 6);
            // The scanned count links to the confirm page, and the action link opens scanning.
            // Both pass the row's UID_ as uid; scanning also gets the row's Type_ as type.
            col2.createUrl((dataRow, url) -> {
                url.setSite("TWebTran%s.confirm", getTB());
                url.putParam("uid", dataRow.getString("UID_"));
            });

            OperaField opera = new OperaField(grid);
            opera.setShortName("").setValue(Lang.as("继续扫描"));
            opera.createUrl((dataRow, url) -> {
                url.setSite("TWebTran%s.scan", getTB());
                url.putParam("uid", dataRow.getString("UID_"));
                url.putParam("type", dataRow.getString("Type_"));
            });

            // Each customer renders as two lines: index, name and action, then the count in table
            // style.
            grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col2).setTable(true);
        }
        return jspPage;
    }

    /**
     * Scanning page. Each accepted barcode adds one unit of the matching product to the temporary
     * lines for uid, then the page lists all lines for that uid.
     */
    public IPage scan() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebTran" + getTB(), getTBName());
        header.setPageTitle(Lang.as("商品扫描"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("请输入或扫描商品条码进行扫描，注意扫描距离要合适！"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TWebTran" + getTB() + ".scan")) {
            // uid and type come from the link opened in the customer list. Later posts of the
            // barcode form carry only Barcode_ and submit, so uid and type are read through this
            // page's buffer.
            String uid = jspPage.getValue(buff, "uid");
            String type = jspPage.getValue(buff, "type");
            UIFooter footer = jspPage.getFooter();
            // The settlement link passes uid explicitly because the confirm page reads through a
            // different buffer key.
            footer.addButton(Lang.as("进入结算"), String.format("TWebTran%s.confirm?uid=%s", getTB(), uid));
            footer.addButton(Lang.as("重选客户"), String.format("TWebTran%s", getTB()));
            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            UIForm acform = new UIForm(box1);
            acform.setAction(String.format("TWebTran%s.scan", getTB()));
            acform.setId("form1");
            DataSet ds1;
            DataSet dataOut;
            String value = jspPage.getValue(buff, "Barcode_");
            // 开始新增产品条码
            // 1.输入一个条码，check是否在产品资料中即可
            Block104 line1 = new Block104(acform);
            line1.getInput().setId("Barcode_");
            line1.getInput().setName("Barcode_");
            line1.getInput().setValue(value);
            line1.getInput().setAutofocus(true);
            line1.getInput().setPlaceholder(Lang.as("请扫描或输入商品条码"));
            line1.getSubmit().setName("submit");
            line1.getSubmit().setValue("search");
            line1.getSubmit().setText(Lang.as("确定"));
            // submit is set by the Block104 button, named "submit" with value "search". Without it
            // the page only shows the current lines.
            String submit = getRequest().getParameter("submit");
            if (submit != null) {

                if ("".equals(value)) {
                    jspPage.setMessage(Lang.as("商品条码不允许为空！"));
                    return jspPage;
                }

                // 1.查询现品信息
                LocalService svr1 = new LocalService(this, StockServices.TAppPartStock.download.id());
                svr1.dataIn().head().setValue("SearchText_", value);
                if (!svr1.exec()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }

                ds1 = svr1.dataOut();
                // 判断信息是否合法
                if (ds1.size() == 0) {
                    jspPage.setMessage(String.format(Lang.as("条码 %s没有找到！"), value));
                    return jspPage;
                }

                if (ds1.size() > 1) {
                    jspPage.setMessage(String.format(Lang.as("条码 %s被多个商品共用，无法作业！"), value));
                    return jspPage;
                }

                // 2.保存到单据临时表
                LocalService svr = new LocalService(this, TradeServices.TAppTranBE.saveTempBarcode.id());
                DataRow head = svr.dataIn().head();
                head.setValue("UID_", uid);
                head.setValue("Barcode_", value);
                head.setValue("PartCode_", ds1.getString("Code_"));
                head.setValue("Num_", 1);
                head.setValue("TB_", getTB());
                head.setValue("Type_", type);
                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
            }

            // 2.查询单据扫描结果传回显示
            // 开始绘制表格
            ServiceSign svr2 = TradeServices.TAppTranBE.getScanOneDetail.callLocal(this,
                    DataRow.of("UID_", uid));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            dataOut = svr2.dataOut();
            // The heading and grid are drawn only when at least one line exists.
            if (!dataOut.eof()) {
                UILabel lb1 = new UILabel(jspPage.getContent());
                lb1.setText(String.format("<b style=\"padding-left:1em\">%s</b>", Lang.as("扫描结果：")));
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                ItField it = new ItField(grid);
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 4);
                DoubleField col3 = new DoubleField(grid, Lang.as("售价"), "OriUP_");
                DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_");
                // The quantity links to the detail page with uid and the row's part code so the
                // quantity and price can be edited.
                col4.createUrl((dataRow, url) -> {
                    url.setSite("TWebTran%s.getScanDetail", getTB());
                    url.putParam("uid", uid);
                    url.putParam("partCode", dataRow.getString("PartCode_"));
                });

                grid.addLine().addItem(it, col1, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Deletes one product's scanned lines. It reads uid and partCode through the confirm page's
     * buffer key, so the result message written here is visible to confirm.
     */
    public IPage deleteone() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TWebTran" + getTB() + ".confirm")) {
            String uid = jspPage.getValue(buff, "uid");
            String partCode = jspPage.getValue(buff, "partCode");

            // This service receives the keys UID and PartCode, without the trailing underscore
            // used by the scan services.
            LocalService svr = new LocalService(this, TradeServices.TAppTranBE.deleteScanOneDetail.id());
            DataRow head = svr.dataIn().head();
            head.setValue("UID", uid);
            head.setValue("PartCode", partCode);
            if (!svr.exec())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", Lang.as("删除成功！"));

        }

        // The redirect carries no parameters; confirm recovers uid and the message from the shared
        // buffer.
        return new RedirectPage(this, "TWebTran" + getTB() + ".confirm");
    }

    /**
     * Settlement page: lists every scanned product for uid with its amount and offers per-line
     * edit and delete. If the service fails, its message is set and rendering continues with
     * whatever dataOut holds.
     */
    public IPage confirm() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebTran" + getTB(), getTBName());
        header.setPageTitle(Lang.as("扫描明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        UIFooter footer = jspPage.getFooter();
        // The continue-scanning link carries no uid, so scan falls back to the uid held in its own
        // buffer.
        footer.addButton(Lang.as("继续扫描"), String.format("TWebTran%s.scan", getTB()));
        footer.addButton(Lang.as("重选客户"), String.format("TWebTran%s", getTB()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TWebTran" + getTB() + ".confirm")) {
            String uid = jspPage.getValue(buff, "uid");
            LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTempScanDetail.id());
            DataRow head = svr.dataIn().head();
            head.setValue("UID_", uid);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // 开始添加数据表格
            section.addLine(Lang.as("商品扫描明细"));
            // The customer name comes from the head of the service result, not from any row.
            section.addLine(Lang.as("客户名称：") + dataOut.head().getString("CusName_"));
            // Computes each row's amount as OriUP_ × Num_; for example, 12.5 × 4 gives 50. The
            // fetch loop leaves the cursor past the last record, so first() rewinds it before the
            // grid is built.
            while (dataOut.fetch()) {
                dataOut.setValue("OriAmount_", dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_"));
            }
            dataOut.first();

            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("售价"), "OriUP_");
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_");
            col4.createUrl((dataRow, url) -> {
                url.setSite("TWebTran%s.getScanDetail", getTB());
                url.putParam("uid", uid);
                url.putParam("partCode", dataRow.getString("PartCode_"));
            });
            DoubleField col5 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
            OperaField opera = new OperaField(grid);
            opera.setShortName("").setValue(Lang.as("删除"));
            opera.createUrl((dataRow, url) -> {
                url.setSite("TWebTran%s.deleteone", getTB());
                url.putParam("uid", uid);
                url.putParam("partCode", dataRow.getString("PartCode_"));
            });

            grid.addLine().addItem(it, col1, col2);
            grid.addLine().addItem(col3, col4).setTable(true);
            // Each product takes three lines: name and unit, then price and quantity, then amount
            // and the delete link.
            grid.addLine().addItem(col5, opera).setTable(true);
            // msg is written by deleteone. It is shown once and then cleared so a reload does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Detail page for one scanned product. An opera parameter saves the posted quantity and price
     * first; the product is then reloaded so the form shows the stored values.
     */
    public IPage getScanDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebTran" + getTB(), getTBName());
        header.addLeftMenu("TWebTran" + getTB() + ".scan", Lang.as("商品扫描"));
        header.setPageTitle(Lang.as("商品详情"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TWebTran" + getTB() + ".getScanDetail")) {
            DataSet ds;
            String uid = jspPage.getValue(buff, "uid");
            String partCode = jspPage.getValue(buff, "partCode");
            UIFormVertical form = jspPage.createForm();
            form.setAction("TWebTran" + getTB() + ".getScanDetail");
            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                // Sends the raw Num_ and OriUP_ request strings, with the keys UID and PartCode,
                // to the save service. Success or failure only sets the page message and does not
                // stop the reload.
                LocalService svr = new LocalService(this, TradeServices.TAppTranBE.saveoneSeacDetail.id());
                DataRow head = svr.dataIn().head();
                head.setValue("UID", uid);
                head.setValue("Num_", this.getRequest().getParameter("Num_"));
                head.setValue("OriUP_", this.getRequest().getParameter("OriUP_"));
                head.setValue("PartCode", partCode);
                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                } else
                    jspPage.setMessage(Lang.as("保存成功！"));
            }

            // Runs after any save so the form reflects what the service now holds. If it fails,
            // the page returns with only the message and no fields.
            LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getScanOneDetail.id());
            DataRow head = svr.dataIn().head();
            head.setValue("UID_", uid);
            head.setValue("PartCode_", partCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            ds = svr.dataOut();

            // Code, name, spec and unit are read-only; only quantity and price are editable inputs
            // posted back on save.
            StringField fdCode = new StringField(form, Lang.as("商品编号"), "PartCode_");
            fdCode.setReadonly(true);
            form.current().setValue(fdCode.getField(), partCode);

            StringField fdDesc = new StringField(form, Lang.as("商品品名"), "Desc_");
            fdDesc.setReadonly(true);
            form.current().setValue(fdDesc.getField(), ds.getString("Desc_"));

            StringField fdSpec = new StringField(form, Lang.as("商品规格"), "Spec_");
            fdSpec.setReadonly(true);
            form.current().setValue(fdSpec.getField(), ds.getString("Spec_"));

            StringField fdUnit = new StringField(form, Lang.as("商品单位"), "Unit_");
            fdUnit.setReadonly(true);
            form.current().setValue(fdUnit.getField(), ds.getString("Unit_"));

            DoubleField fdNum = new DoubleField(form, Lang.as("商品数量"), "Num_");
            form.current().setValue(fdNum.getField(), ds.getDouble("Num_"));

            DoubleField fdOriUP = new DoubleField(form, Lang.as("商品售价"), "OriUP_");
            form.current().setValue(fdOriUP.getField(), ds.getDouble("OriUP_"));

            form.readAll();
            UIFooter footer = jspPage.getFooter();
            // The save button submits the form through a script call with the form's id and
            // "modify".
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
        }
        return jspPage;
    }

}
