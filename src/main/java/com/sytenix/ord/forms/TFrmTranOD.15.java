package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.AddPartBySelectSort;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {

    public IPage selectHistoryOD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("从历史销售订单"));

        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
        // The extra script runs only when the user option for adding parts by selection order is
        // on.
        if (AddPartBySelectSort.isOn(this)) {
            jspPage.addScriptCode((html) -> {
                html.println("initCheckBoxSort();");
            });
        }
        // 构建工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("从历史销售订单导入"));

        // Both pages open the same per-user buffer key (user code plus
        // "TFrmTranOD.selectHistoryOD"), so the customer and order number chosen on one page are
        // read back by the other. Changing this key on only one side breaks that hand-off.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranOD.selectHistoryOD"})) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            // 加入js函数
            jspPage.addScriptCode((html) -> {
                // These two scripts are added only while the buffer is open, after the header
                // scripts.
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranOD.selectHistoryOD").buffer(buff).dataRow(new DataRow()).strict(false);
            // The filter fields take this display mode. On a phone they are hidden by default to
            // save space, and the phone layout also uses its own template id.
            int display = ViewDisplay.选择显示.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectHistoryOD_search_pc");
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectHistoryOD_search");
            }
            search.dataRow().setValue("CusCode_", cusCode);
            // The short name is only looked up to show next to the code. If the code is empty or
            // unknown, the search returns no rows and CusName_ stays unset.
            DataSet cusData = CrmServices.TAppCusInfo.search.callLocal(this, DataRow.of("Code_", cusCode)).dataOut();
            if (!cusData.eof()) {
                search.dataRow().setValue("CusName_", cusData.getString("ShortName_"));
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品查询"), "SearchText_").autofocus(true), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getCodeName(Lang.as("订货客户"), "CusCode_", DialogConfig.showCusDialog()).field("CusCode_,CusName_")).display(display);

            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")
                    .required(true));
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("请点击选择商品品牌"))).display(display);
            search.addBlock(formStyle.getString(Lang.as("单据编号"), "TBNo_")).display(display);

            // The page config is loaded after every block is added, so it can act on all of the
            // fields defined above.
            search.loadConfig(this);
            // readAll runs after the defaults above have been set. A submitted form can therefore
            // override the date range and MaxRecord_, while a first visit keeps the defaults: from
            // the start of the current month to today, and 500 rows.
            search.readAll(getRequest(), "submit");

            // 查询记录
            ServiceSign svr = TradeServices.TAppTranOD.Search_ODDetail.callLocal(this, search.dataRow());
            // On failure only the message is shown. The footer buttons and the result list are
            // never built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 构建底部工具条
            UIFooter footer = jspPage.getFooter();
            // The footer's "check all" box targets checkboxes named chkPartCode. The phone
            // checkbox and the grid's custom checkbox column must both keep that name.
            footer.setCheckAllTargetId("chkPartCode");
            new UIText(footer.getOperation()).setText("&nbsp;" + Lang.as("数量："));
            // This quantity box defaults to 1, and postPartCode sends it with the checked codes.
            // The first flag marks the lines as gifts for the "赠品" button, and 'OD' names the
            // target document type.
            new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
            footer.addButton(Lang.as("添加"), "javascript:postPartCode(false, false, 'OD')");
            footer.addButton(Lang.as("赠品"), "javascript:postPartCode(true, false, 'OD')");
            if (isPhone()) {
                // 手机版使用 chunk 显示
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // On a phone, results load 50 rows at a time as the user scrolls, out of at most
                // MaxRecord_ rows returned.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                // 第一行：
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(style.getCheckboxIt("chkPartCode", "Code_"));
                line1.slot1(styleCommon.getDescSpecField(dataOut, "Code_").hideTitle());
                // 第二行：
                VuiBlock3201 line2 = new VuiBlock3201(chunk);
                line2.slot0(style.getString(Lang.as("单位"), "Unit_"));
                line2.slot1(style.getString(Lang.as("库存量"), "Stock_"));
                line2.slot2(style.getNumber(Lang.as("标准价"), "GoodUP_"));
                // 第三行：
                VuiBlock2201 line3 = new VuiBlock2201(chunk);
                line3.slot0(style.getNumber(Lang.as("上次单价"), "OriUP_"));
                line3.slot1(style.getString(Lang.as("下单时间"), "TBDate_"));

                // The two slots of the third line share the width in a 1:2 ratio.
                line3.ratio(1, 2);
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // This column has an empty short name, so compact layouts show no title above the
                // checkboxes.
                AbstractField select = new CustomField(grid, Lang.as("选择"), 2)
                        .setAlign("center")
                        .setShortName("");
                select.setField("select");
                select.createText((record, html) -> {
                    // The checkbox value is the part code, the same value the phone layout binds
                    // through getCheckboxIt.
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", record.getString("Code_"));
                });

                new ItField(grid);
                new StringField(grid, Lang.as("品牌"), "Brand_", 6);
                new DescSpecField(grid, Lang.as("品名规格"), "Code_");
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                new DoubleField(grid, Lang.as("库存量"), "Stock_", 3);
                new StringField(grid, Lang.as("标准价"), "GoodUP_", 3).setAlign("right");
                new StringField(grid, Lang.as("包装单位"), "Unit1_", 4);
                new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
                new DoubleField(grid, Lang.as("上次单价"), "OriUP_", 3);
                new StringField(grid, Lang.as("下单时间"), "TBDate_", 3);

            }
        }
        return jspPage;
    }

    @Deprecated
    public IPage selectODDetail() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.addLeftMenu("TFrmTranOD.selectHistoryOD", Lang.as("从历史销售订单"));

        // 构建工具栏
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 取出要显示明细的单据号
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranOD.selectHistoryOD"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // getValue yields an empty string when no order number was buffered or sent. The page
            // stops here instead of asking the service for an empty TBNo_.
            DataValidateException.stopRun(Lang.as("订单号未找到，请确认是否存在！"), "".equals(tbNo));
            header.setPageTitle(String.format(Lang.as("销售订单【%s】明细"), tbNo));

            // 单据说明
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format(Lang.as("销售订单【%s】明细。"), tbNo));

            Map<String, String> params = new HashMap<>();
            // Source and target are both OD, so the shop_addTBNo button copies this order's lines
            // into a sales order.
            params.put("fromTB", TBType.OD.name());
            params.put("toTB", TBType.OD.name());
            params.put("tbNo", tbNo);

            String json = JsonTool.toJson(params);
            // The JSON is written straight into a javascript: link inside a double-quoted HTML
            // attribute, so its double quotes are turned into single quotes to keep the attribute
            // from ending early. For example, {"tbNo":"X"} becomes {'tbNo':'X'}.
            json = json.replaceAll("\"", "'");

            // 构建底部工具条
            footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(%s)", json));

            // 打开单据与明细
            ServiceSign smart = TradeServices.TAppTranOD.Download_ODDetail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (smart.isFail()) {
                jspPage.setMessage(smart.message());
                return jspPage;
            }

            DataSet dataOut = smart.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // Row numbers come from the It_ field of the downloaded detail, not from the grid's
            // own counter.
            it.setField("It_");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            StringField col2 = new StringField(grid, Lang.as("单位 "), "Unit_", 2);
            col2.setAlign("center");
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("内含备品"), "SpareNum_");
            col4.setShortName(Lang.as("赠品数量"));
            DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            DateField col7 = new DateField(grid, Lang.as("计划交期"), "OutDate_");
            col7.setWidth(4);
            StringField col8 = new StringField(grid, Lang.as("客户料号"), "CusPart_", 4);
            StringField col9 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
            OperaField opera = new OperaField(grid);
            opera.createText((record, html) -> {
                // The link passes the row's record number to displaySwitch, which toggles that
                // row's expander area where the remark sits.
                html.print(String.format("<a href=\"javascript:displaySwitch('%s')\">%s</a>",
                        record.dataSet().recNo(), Lang.as("详情")));
            });
            StringField col10 = new StringField(grid.getExpender(), Lang.as("备注 "), "Remark_");
            // The row layout below is only defined for phones. On other clients the grid shows its
            // columns in the order they were created.
            if (getClient().isPhone()) {
                BooleanField col11 = new BooleanField(grid, Lang.as("是否赠品 "), "IsFree_");
                ExpendField expend = new ExpendField(grid);
                // Each addLine call makes one row block per record. Rows tied to the expend field
                // are folded until it is opened.
                grid.addLine().addItem(it, col1, expend);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col11, col4).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true).setExpender(expend);
                grid.addLine().addItem(col9).setTable(true).setExpender(expend);
                grid.addLine().addItem(col10).setExpender(expend);
            }
        }

        return jspPage;
    }

}
