/*
 * Builds the sales delivery detail query page. A search row is seeded with defaults, merged with
 * the user's remembered conditions and the request, and then sent to the selectBCDetail service.
 * Its rows are shown either as phone cards or as a desktop grid. The same result set feeds the
 * toolbar totals and the export link, which carries the service id and export key to
 * exportTranBCDetail. setCustomGrid opens the column editor whose saved layout execute reloads
 * through GridColumnsManager under the same "FrmTranBCDetail" key. Page output is built inside a
 * MemoryBuffer scope keyed by user code and form name, which the search form and the one-shot
 * message both read.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes the container create a new instance for each lookup, so per-request state
 * on the form is not shared.
 */
@Webform(module = "TOrd", name = "销售单明细查询", group = MenuGroupEnum.管理报表)
@Permission("sell.stock.out.wholesale")
@org.springframework.stereotype.Component
@Scope("prototype")
public class FrmTranBCDetail extends CustomForm {

    /**
     * If the service call fails, the page is returned with only the message set, so the grid,
     * totals and export links are not built in that case.
     */
    public IPage execute() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("销售单明细查询"));

        // 生成头菜单
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine(Lang.as("销售单明细查询"));

        // 读取用户最后一次查阅条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranBCDetail")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
                html.println("trCheck();");
            });

            // This row holds the defaults: document-number patterns "BC*" and "OD*", and a date
            // range from the first to the last day of the current month. The form then overwrites
            // the row from the buffer and the request, and the same row is passed to the service
            // as the query. Its field names must therefore match what selectBCDetail reads.
            DataRow current = new DataRow();
            current.setValue("TBNo_", "BC*");
            current.setValue("OrdNo_", "OD*");
            current.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            current.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            // The default Status_ is "0" (draft) when the Customer_JiangShan plugin is enabled and
            // "1" (effective) otherwise; both are keys of the status dropdown below.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                current.setValue("Status_", "0");
            } else {
                current.setValue("Status_", "1");
            }
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            search.action("FrmTranBCDetail");
            //手机端默认隐藏大多数字段
            int display = ViewDisplay.默认隐藏.ordinal();
            //电脑端改为选择显示，并使用单独的模板
            search.templateId(getClass().getSimpleName() + "execute_search");
            // Phones keep default-hidden display and the template id built above,
            // "FrmTranBCDetailexecute_search". Other clients switch to selectable display and
            // "FrmTranBCDetail_execute_search_pc".
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() +"_execute_search_pc");
            }
			SsrFormStyleDefault style = search.defaultStyle();
			// 查询记录按钮
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("销售单号"), "TBNo_").autofocus(true)));
			// The two date blocks pass a fixed display(0) instead of the device-dependent display
			// value. Their pattern accepts only a four-digit year, two-digit month and two-digit
			// day, separated by hyphens.
			search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From").required(true).pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")).display(0);
			search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To").required(true).pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"))
					.display(0);
			search.addBlock(
					style.getCodeName(Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog()).placeholder(Lang.as("点击选择获取客户"))).display(display);
			search.addBlock(style.getString(Lang.as("发货仓别"), "WHCode_").dialog(DialogConfig.showPartStockDialog()).placeholder(Lang.as("点击选择仓别"))).display(display);
			// No display call is made here, so the management number keeps the block's default
			// display on every device.
			search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_"));
			search.addBlock(style.getString(Lang.as("品名查询"), "Desc_")).display(display);
			search.addBlock(style.getString(Lang.as("规格查询"), "Spec_")).display(display);
			search.addBlock(style.getCodeName(Lang.as("业务人员"), "SalesCode_", DialogConfig.showsalesmanDialog()).placeholder(Lang.as("请点击获取业务人员"))).display(display);
			search.addBlock(style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()).placeholder(Lang.as("请点击获取制单人员"))).display(display);
			search.addBlock(style.getString(Lang.as("销售订单"), "OrdNo_")).display(display);

			// 根据Map键值对规则生成下拉列表
			FormStringField statusString = style.getString(Lang.as("单据状态"), "Status_");
			// The keys are the Status_ values that end up in the query row; the empty key is the
			// entry labelled as all documents.
			statusString.toMap("", Lang.as("所有单据"));
			statusString.toMap("0", Lang.as("草稿状态"));
			statusString.toMap("1", Lang.as("生效状态"));
			statusString.toMap("-1", Lang.as("作废状态"));
			search.addBlock(statusString);
			//读取查询条件
			search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 获取查询结果
            ServiceSign svr = TradeServices.TAppTranBC.selectBCDetail.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // "form2" is the form the phone footer button submits; its action receives the checked
            // "items" values.
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("TWebTranBCConfig.saveInspectionAll");


            // 销售明细
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
				SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
				SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                // Each card's checkbox value joins TBNo_ and Status_ with a backtick. For example,
                // "BC001" with status "1" gives "BC001`1", the same format as the desktop
                // checkbox.
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(chunkStyle.getCheckboxIt("items",
                        () -> String.join("`", dataOut.getString("TBNo_"), dataOut.getString("Status_"))));
                line1.slot1(styleCommon.getTBLinkField(Lang.as("销售单号"), "TBNo_", "It_").row());

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(chunkStyle.getRowString(Lang.as("管理编号"), "ManageNo_"));
                line2.slot1(styleCommon.getCustomRowString(Lang.as("出货日期"), "TBDate_", () -> dataOut.getDatetime("TBDate_").getDate()));

                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(styleCommon.getRowCusField(Lang.as("客户简称"), "CusCode_", "CusName_"));
                line3.slot1(styleCommon.getUserField(Lang.as("业务人员"), "SalesCode_", "SalesName_").row());

                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(chunkStyle.getRowString(Lang.as("仓别"), "WHCode_"));
                line4.slot1(chunkStyle.getRowString(Lang.as("料号"), "PartCode_"));

                // A single-slot block gives the part description and specification a full card
                // row.
                new VuiBlock1101(chunk).slot0(styleCommon.getDescSpecField(dataOut,"PartCode_").row());

                VuiBlock2101 line5 = new VuiBlock2101(chunk);
                line5.slot0(chunkStyle.getRowNumber(Lang.as("当前库存"), "Stock_"));
                line5.slot1(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));

                VuiBlock2101 line6 = new VuiBlock2101(chunk);
                line6.slot0(chunkStyle.getRowNumber(Lang.as("数量"), "Num_"));
                line6.slot1(chunkStyle.getRowNumber(Lang.as("单价"), "OriUP_"));

                VuiBlock2101 line7 = new VuiBlock2101(chunk);
                line7.slot0(chunkStyle.getRowNumber(Lang.as("包装单价"), "BoxOriUP_"));
                line7.slot1(chunkStyle.getRowNumber(Lang.as("金额"), "OriAmount_"));
            } else {
                DataGrid grid = new DataGrid(form);
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                grid.setId("grid");

                // 选择框
                AbstractField fdSelect = null;
                if (this.getClient().isPhone()) {
                    fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                    fdSelect.createText((record, html) -> {
                        html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>",
                                record.getString("TBNo_"), record.getString("Status_"));
                    });
                }
                // 列号
                ItField fldIt = new ItField(grid);

                // 单号
                StringField col1 = new StringField(grid, Lang.as("销售单号"), "TBNo_", 6);
                // The cell shows the document number and line number joined by a hyphen, so
                // "BC001" with It_ 3 reads "BC001-3". The link opens TFrmTranBC.modify for that
                // document in a new tab.
                col1.createText((record, html) -> {
                    html.println(record.getString("TBNo_") + "-" + record.getString("It_"));
                });

                col1.createUrl((record, url) -> {
                    String tbNo = record.getString("TBNo_");
                    url.setSite("TFrmTranBC.modify");
                    url.putParam("tbNo", tbNo);
                    url.setTarget("_blank");
                });

                // 管理编号
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
                // 出货日期
                new DateField(grid, Lang.as("出货日期"), "TBDate_");
                // 客户简称
                new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                // 业务人员
                new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
                // 发货仓别
                new StringField(grid, Lang.as("仓别"), "WHCode_", 4);
                // 料号
                new StringField(grid, Lang.as("料号"), "PartCode_", 5);
                // 品名规格
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                // 当前库存
                new DoubleField(grid, Lang.as("当前库存"), "Stock_", 3);
                // 数量
                new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                // 单位
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                // 单价
                new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
                // 包装单价
                new DoubleField(grid, Lang.as("包装单价"), "BoxOriUP_", 3);
                // 原币金额
                new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
                // 功能按钮：展开
                OperaField opera = new OperaField(grid);
                // The expand button toggles the element with id "tr" plus the record number plus
                // "_1". For the third record this is tr3_1, the second grid line that holds the
                // remark.
                opera.setField("opera2").setValue(Lang.as("展开")).setName(Lang.as("备注")).setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                AbstractGridLine line = grid.getLine(1);
                StringField blank = new StringField(line, "", "blank");

                StringField col14 = new StringField(line, Lang.as("备注"), "Remark_", 2);
                col14.setReadonly(true);

                // The remark cell spans all master columns but one, the one left for the blank
                // cell. With 16 master fields it spans 15.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // This loads the user's saved column layout under the same key that setCustomGrid
                // uses as its owner page. The last argument is true only when the query returned
                // rows.
                gcm.loadFromMongo("FrmTranBCDetail", null, grid.dataSet().size() > 0);

                // The remark line is hidden for any record whose Remark_ is empty, so only records
                // with remarks show the second row.
                grid.setBeforeOutput(line1 -> line1.setVisible(!"".equals(line1.dataSet().getString("Remark_"))));
                getRequest().setAttribute("grid", grid);
            }
            // 合计数值
            double totalAmount = 0;
            double totalNum = 0;
            // The cursor is reset before summing. For two rows with Num_ 2 and 3 and OriAmount_ 20
            // and 45, the loop yields a total quantity of 5 and a total amount of 65.
            dataOut.first();
            while (dataOut.fetch()) {
                totalNum += dataOut.getDouble("Num_");
                totalAmount += dataOut.getDouble("OriAmount_");
            }

            UISheetLine sumSection = new UISheetLine(toolbar);
            sumSection.setCaption(Lang.as("数据合计"));
            new StrongItem(sumSection).setName(Lang.as("总数量")).setValue(totalNum);
            new StrongItem(sumSection).setName(Lang.as("总金额")).setValue(totalAmount);

            // 导出XLS
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            UrlRecord url1 = exportSection.addUrl();
            url1.setName(Lang.as("导出到XLS"));
            url1.setSite("FrmTranBCDetail.exportTranBCDetail");
            // The export link carries this query's service id and export key; exportTranBCDetail
            // hands the export to ExportExcelQueue under the form key "FrmTranBCDetail".
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());


            UISheetUrl urlSection = new UISheetUrl(toolbar);
            // 表格自定义
            if (!this.getClient().isPhone()) {
                UrlRecord url4 = urlSection.addUrl();
                url4.setName(Lang.as("表格自定义"));
                url4.setSite("FrmTranBCDetail.setCustomGrid");
            }


            // On phones the footer adds check-all over the "items" checkboxes and a button that
            // submits form2.
            if (this.getClient().isPhone()) {
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("items");
                footer.addButton(Lang.as("出货复检"), "javascript:submitForm('form2')");
            }
            // 显示提示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 导出Excel
     *
     * @throws WorkingException
     */
    public IPage exportTranBCDetail() throws WorkingException {
        // The export is queued with the form key and this method's own path as the action.
        return new ExportExcelQueue(this).export("FrmTranBCDetail", "FrmTranBCDetail.exportTranBCDetail");
    }

    /**
     * 表格自定义
     *
     * @return CustomGridPage
     */
    public IPage setCustomGrid() {
        // The owner page "FrmTranBCDetail" ties the saved layout to the key loaded in execute;
        // call() runs before the page is returned.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("FrmTranBCDetail", Lang.as("销售明细查询"));
        page.setOwnerPage("FrmTranBCDetail");
        page.setAction("FrmTranBCDetail.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Every function code is delegated to the superclass's callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
