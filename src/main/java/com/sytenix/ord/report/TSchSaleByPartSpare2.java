/*
 * Shows a web report of retail giveaway items for a date range, optionally narrowed by brand and
 * product class, with totals, column customisation and export. execute builds a search form whose
 * values are kept in a buffer keyed by user code and form name, copies the form row into service
 * input, calls the local download_BySparePart service and renders its data set as a grid. Phones
 * get a fixed stacked layout; other clients get columns arranged by GridColumnsManager. The
 * toolbar links to setCustomGrid and exportExcel, and the export link carries the id and export
 * key of the service call just made. _call hands function ids to the default dispatcher.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Access needs the sell.report.total permission; prototype scope makes Spring create a new form
 * object on each lookup.
 */
@Webform(module = "TRetail", name = "零售赠送统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchSaleByPartSpare2 extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("零售赠送统计"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("零售赠送统计"));

        // The buffer is closed when execute returns on any path, including the early return after
        // a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchSaleByPartSpare2")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            // 查询处理
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Initial range is the first day of the current month to today, e.g. on the 15th it
            // covers days 1 to 15.
            dataIn.setValue("TBDate_From", new Datetime().toMonthBof())
                    .setValue("TBDate_To", new Datetime().getDate());
            search.action("TSchSaleByPartSpare2").buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);
            // Gives the template id "TSchSaleByPartSpare2_execute_search".
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            var formStyle2 = new SsrFormStyleExtends();
            search.addBlock(formStyle2.getCustomSearchButton(formStyle.getString(Lang.as("商品品牌"), "Brand_").dialog(new String[]{DialogConfig.showBrandDialog()})));
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Read-only, so the class path is filled only from the product class dialog.
            search.addBlock(formStyle
                    .getString(Lang.as("商品类别"), "PartClass_")
                    .placeholder(Lang.as("请点击选择大类")).dialog(new String[]{"showProductClassDialog"}).readonly(true));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 数据输出
            DataRow headIn = new DataRow();
            // The service input is every search value plus TB set to the BE bill type name.
            headIn.copyValues(search.dataRow());
            headIn.setValue("TB", TBType.BE.name());
            // The class path is split on "->": "A->B" sets Class1_=A and Class2_=B and leaves
            // Class3_ unset; an empty path still yields one element, so Class1_ is set to an empty
            // string; levels beyond the third are ignored.
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            // On failure only the service message is shown and the page returns without grid,
            // totals or export links.
            var svr = TradeServices.TAppCurrentSaleAnalyse.download_BySparePart.callLocal(this, headIn);
            // 数据操作
            if (svr.isFail()) {
                //服务调用失败处理
                jspPage.setMessage(svr.message());
                return jspPage;
            } else {
                //服务调用成功处理
                DataSet dataOut = svr.dataOut();
                // The grid is registered under the id "grid" as well as given that element id.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");
                jspPage.add("grid", grid);
                ItField it = new ItField(grid);
                DateField col1 = new DateField(grid, Lang.as("日期"), "TBDate_");
                TBLinkField col2 = new TBLinkField(grid, Lang.as("单号"), "TBNo_");
                AbstractField col3 = new VipField(grid, Lang.as("会员"), "VipCode_", "VipName_");
                DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col4.setShortName("");
                StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
                DoubleField col6 = new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_", 3);
                DoubleField col7 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
                DoubleField col8 = new DoubleField(grid, Lang.as("金额"), "Amount_", 3);
                StringField col9 = new StringField(grid, Lang.as("品牌"), "Brand_", 8);
                StringField col10 = new StringField(grid, Lang.as("商品类别"), "PartClass", 12);
                StringField col11 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                StringField col12 = new StringField(grid, Lang.as("赠送备注"), "Remark_", 12);

                // The phone layout stacks the fields into five lines and leaves out brand, class,
                // code and remark; only this branch shows the no-data block when the result is
                // empty.
                if (getClient().isPhone()) {
                    if (dataOut.eof()) {
                        new UINoData(jspPage.getContent());
                    }
                    grid.addLine().addItem(it, col4);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                } else {
                    // Brand, class, part code and remark are passed as the extra items to
                    // gcm.loadFromMongo, keyed by the form name, which lays out the desktop
                    // columns.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col9);
                    items.add(col10);
                    items.add(col11);
                    items.add(col12);
                    var gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TSchSaleByPartSpare2", items, true);
                }
                // 汇总处理
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                // Totals run over every returned row, not only those visible on a phone screen.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("SpareNum_", "Amount_");
                sum.run();
                new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("SpareNum_"));
                new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("Amount_"));

                UISheetUrl section4 = new UISheetUrl(toolbar);
                section4.addUrl().setName(Lang.as("表格自定义")).setSite("TSchSaleByPartSpare2.setCustomGrid");

                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url = section3.addUrl();
                url.setName(Lang.as("导出到文件"));
                url.setSite("TSchSaleByPartSpare2.exportExcel");
                // Service id and export key tie the export to the query this page just ran, so the
                // file holds the same rows the page shows.
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());

                // 消息提示
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    public IPage exportExcel() throws WorkingException {
        // The export is queued under this form's name and export action rather than written in
        // this request.
        return new ExportExcelQueue(this)
                .export("TSchSaleByPartSpare2",
                        "TSchSaleByPartSpare2.exportExcel");
    }

    public IPage setCustomGrid() {
        // The owner page and action both point back to this form, under a menu path of retail
        // management, then this report.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TRetail", Lang.as("零售管理"));
        page.addMenuPath("TSchSaleByPartSpare2", Lang.as("零售赠品统计"));
        page.setOwnerPage("TSchSaleByPartSpare2");
        page.setAction("TSchSaleByPartSpare2.setCustomGrid");
        page.call();
        return page;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function ids such as exportExcel or setCustomGrid go through the default dispatcher.
        return super.callDefault(funcId);
    }

}
