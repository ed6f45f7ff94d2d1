/*
 * Lets a user pick sales orders and summarise their items by product class. execute builds a
 * search form (warehouse, date range, status), calls the part-class GetFindList service with the
 * criteria, and lists the matching orders with checkboxes inside form2, which submits to summary.
 * summary reads the ticked order numbers through getDataIn, calls the Download service with them,
 * and shows class, part, quantity and unit, with a link to export. Both pages open the same
 * per-user MemoryBuffer under the key TSchFindByClass, so the ticked list and any pending msg
 * carry over between requests.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.output.AccreditException;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.stock.forms.ScanStatus;

import java.io.IOException;
import java.util.List;

import jxl.write.WriteException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;

@Webform(module = "TOrd", name = "出货通知汇总", group = MenuGroupEnum.管理报表)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TSchFindByClass extends CustomForm {

    /**
     * Renders the search form and the order list on one page. The list is rebuilt from the request
     * values or the defaults on every call. A failed GetFindList call returns the page with only
     * the service message.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("请选择您需要汇总的销售单号"));

        // 创建临时内存，用以传递表单参数
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "TSchFindByClass")) {

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.println("trCheck();");
            });

            // The form posts back to this same page, so each search redraws the list below it. It
            // is bound to the user's buffer and starts from an empty DataRow.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchFindByClass")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);
            // 预定义模板
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 发货仓别
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                            formStyle.getString(Lang.as("发货仓别"), "WHCode_")
                                    .dialog(new String[]{DialogConfig.showPartStockDialog()})
                                    .placeholder(Lang.as("点击选择仓别"))
                                    .readonly(true)));

            // 日期范围
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            // 默认当前月份
            search.dataRow()
                    .setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                    .setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            // 单据状态
            search.addBlock(formStyle.getString(Lang.as("单据状态"), "Status_")
                    .toMap("1", Lang.as("生效状态"))
                    .toMap("0", Lang.as("草稿状态")));
            // Status defaults to 1, the effective state in the map above. The dates default to the
            // first and last day of the current month. All three are written before loadConfig and
            // readAll, which run next and read the request.
            search.dataRow().setValue("Status_", 1);

            search.loadConfig(this);
            // This runs after the defaults are set, so the values it reads from the request are
            // the ones copied into headIn below.
            search.readAll(getRequest(), "submit");


            // 处理数据查询条件
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // TB_ is set after the form values are copied, so every search is limited to TB_ = BC
            // whatever the form holds.
            headIn.setValue("TB_", TBType.BC.name());
            ServiceSign svr = PdmServices.TAppPartClass.GetFindList.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            // The footer button submits this form by its id, so the id set above and this action
            // must change together.
            form.setAction("TSchFindByClass.summary");
            footer.addButton(Lang.as("执行汇总"), String.format("javascript:submitForm('%s')", form.getId()));
            // Select-all targets checkBoxName. Both layouts use this name for their checkboxes,
            // and getDataIn reads the same name in summary.
            footer.setCheckAllTargetId("checkBoxName");

            // Phones get a stacked card per order built from blocks, while other clients get a
            // paged grid. Each layout must keep a checkbox named checkBoxName that carries TBNo_,
            // or summary receives no orders.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("TBNo_")));
                block3.slot1(chunkStyle2.getCustomRowString(Lang.as("销售单号"), "TBNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                }));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("销售日期"), "TBDate_"));

                block11.slot1(chunkStyle2.getCustomString(Lang.as("客户简称"), "CusName", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    // The customer name is HTML-escaped before it is placed inside the link text.
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), org.springframework.web.util.HtmlUtils.htmlEscape(dataOut.getString("CusName")));
                }));

                block11.slot2(chunkStyle2.getCustomString(Lang.as("业务人员"), "SalesName_", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    // A sales code that is empty or ends in 0000 is shown as plain text. Any other
                    // code becomes a link to UserInfo with the code as its parameter.
                    if (!Utils.isEmpty(userCode) && !userCode.endsWith("0000")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", userCode);
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("SalesName_"));
                    } else
                        return dataOut.getString("SalesName_");
                }));

                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString(Lang.as("发货仓别"), "WHCode_"));
                block21.slot1(chunkStyle2.getCustomString(Lang.as("金额"), "TOriAmount_", () -> "" + dataOut.getDouble("TOriAmount_", -2)));
                // toList maps Status_ by position, so 0 shows 草稿 and 1 shows 生效. This matches the
                // 0 and 1 values of the search status field.
                block21.slot2(chunkStyle.getNumber(Lang.as("单据状态"), "Status_").toList(List.of(Lang.as("草稿"), Lang.as("生效"))));

                VuiBlock1201 block31 = new VuiBlock1201(chunk);
                block31.slot0(chunkStyle.getNumber(Lang.as("备货状态"), "ScanStatus_").toList(ScanStatus.values()));

            } else {
                DataGrid grid = jspPage.createGrid(form, dataOut);
                // A grid page shows at most 300 orders.
                grid.getPages().setPageSize(300);

                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    // Each ticked box posts its row's TBNo_ under checkBoxName. With two orders
                    // ticked, summary receives two values for that parameter.
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("TBNo_"));
                });


                new ItField(grid);
                new TBLinkField(grid, Lang.as("销售单号"), "TBNo_");
                new DateField(grid, Lang.as("销售日期"), "TBDate_");
                new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName");
                new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
                new StringField(grid, Lang.as("发货仓别"), "WHCode_", 4);
                StringField col6 = new StringField(grid, Lang.as("金额"), "TOriAmount_", 4);
                // For these two corporation numbers the amount column is given zero width. All
                // other corporations keep its default width.
                if ("164003".equals(getCorpNo())
                        || "214015".equals(getCorpNo())) {
                    col6.setWidth(0);
                }
                RadioField col7 = new RadioField(grid, Lang.as("单据状态"), "Status_", 4);
                col7.setAlign("center");
                // The labels are added in index order, so Status_ 0 maps to 草稿 and 1 maps to 生效,
                // as in the phone layout.
                col7.add(Lang.as("草稿"), Lang.as("生效"));

                RadioField col8 = new RadioField(grid, Lang.as("备货状态"), "ScanStatus_", 4);
                col8.setAlign("center");
                col8.add(ScanStatus.values());
            }

            // The total is summed over all rows of dataOut returned by the search, not only the
            // rows that are ticked.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("TOriAmount_");
            sum.run();
            // 显示合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("TOriAmount_"));
        }
        return jspPage;
    }


    /**
     * Builds the class summary for the chosen orders. It gets them from getDataIn, so a request
     * without checkbox parameters falls back to the selection last saved in the shared buffer.
     */
    public IPage summary() throws WorkingException, WriteException, IOException, AccreditException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchFindByClass", Lang.as("出货通知汇总"));
        header.setPageTitle(Lang.as("出货通知分类汇总"));

        // 创建临时内存，用以传递表单参数
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "TSchFindByClass")) {
            DataSet dataIn = getDataIn(buff, "checkBoxName");
            // Only TBNo_ is copied into a new DataSet. Download therefore gets the same one-column
            // input whether dataIn came from the request or from the buffered text.
            DataSet dataIn2 = new DataSet();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                dataIn2.append().setValue("TBNo_", tbNo);
            }

            ServiceSign svr = PdmServices.TAppPartClass.Download.callLocal(this, dataIn2);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("商品类别"), "Class1_", 4);
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 4);

            // On phones the columns are regrouped into three lines: row number with class, the
            // description alone, then quantity with unit.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }
            // 导出功能
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            // The export link passes this call's service id and export key to
            // TSchFindByClass.export as request parameters.
            section.addUrl().setName(Lang.as("导出到XLS档"))
                    .setSite("TSchFindByClass.export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // A message left in the buffer under msg is shown once and then blanked, so the next
            // visit does not show it again.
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
     */
    public IPage export() throws WorkingException {
        // Hands the work to ExportExcelQueue with three page names: summary, the form itself, and
        // this export entry.
        return new ExportExcelQueue(this).export("TSchFindByClass.summary", "TSchFindByClass", "TSchFindByClass.export");
    }

    /**
     * Reads the order numbers sent under key, one TBNo_ row per value, and saves the set in the
     * buffer as text. When the parameter is absent, the saved text is parsed back with setJson
     * instead. For example, values A1 and A2 give a two-row DataSet that is also stored under key,
     * and a later request without checkboxes gets those same two rows.
     */
    private DataSet getDataIn(MemoryBuffer buff, String key) {
        DataSet dataSet = new DataSet();
        String[] tbNos = getRequest().getParameterValues(key);
        if (tbNos == null) {
            String json = buff.getString(key);
            dataSet.setJson(json);
        } else {
            for (String tbNo : tbNos) {
                dataSet.append();
                dataSet.setValue("TBNo_", tbNo);
            }
            buff.setValue(key, dataSet.toString());
        }
        return dataSet;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
