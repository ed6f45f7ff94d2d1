/*
 * Two linked views let a user pick a downstream customer and then query that customer's stock and
 * sales lines. execute asks the service TAppVineLink.Search_CusDetail for linked customers and
 * gives each row a link to detail that carries the customer code as "code". detail reads that
 * code, fills a read-only customer name and a brand list from getBrandShare, and calls
 * TAppVineLink.search_cusSellDetail only when the request carries submit or pageno. After a
 * successful query it adds an amount total and an export link whose service name and export key
 * are handed to export. Each view keeps its own per-user MemoryBuffer, and any stored "msg" in it
 * is shown once and then cleared.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;

@Webform(module = "TLink", name = "经销商库存查询", group = MenuGroupEnum.选购菜单)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class TSchCusStock extends CustomForm {
    /**
     * Builds the customer picker, and on a phone it also lays out the grid rows; on a service
     * failure or an empty result it returns early with only a message.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择下游客户"));
        // The buffer is keyed by user and class name, and try-with-resources closes it on every
        // return, including the early ones.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TSchCusStock.class.getSimpleName())) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.println("trPosition();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            search.strict(false);
            search.buffer(buff);
            search.action("TSchCusStock");
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("客户查询"), "SearchText_").autofocus(true)));
            search.loadConfig(this);
            // The values read here land in search.dataRow(), which is then copied whole into the
            // service's head row, so every field in the search form becomes a service parameter.
            search.readAll(getRequest(), "submit");

            LocalService svr = new LocalService(this, "TAppVineLink.Search_CusDetail");
            svr.dataIn().head().copyValues(search.dataRow());
            // On a phone, a no-data placeholder is added before the message so the content area is
            // not left blank.
            if (!svr.exec()) {
                if (isPhone()) new UINoData(jspPage.getContent());
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet ds = svr.dataOut();
            // An empty customer list is reported as having no system link to any supplier, not as
            // a failed search.
            if (ds.eof()) {
                if (isPhone()) new UINoData(jspPage.getContent());
                jspPage.setMessage(Lang.as("很遗憾，您还没有与任何其它上游供应商通过系统联接！"));
                return jspPage;
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);

            ItField it = new ItField(grid);

            CusField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            StringField col2 = new StringField(grid, Lang.as("联系人"), "Contact_", 6);
            StringField col3 = new StringField(grid, Lang.as("手机"), "Mobile_", 6);
            StringField col4 = new StringField(grid, Lang.as("电话"), "Tel1_", 6);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue(Lang.as("选择"));
            // Each "select" link opens detail with code set to the row's CusCode_, and detail
            // reads that value back through jspPage.getValue(buff, "code").
            opera.createUrl((record, url) -> {
                url.setSite("TSchCusStock.detail");
                url.putParam("code", record.getString("CusCode_"));
            });
            // Line layouts are added only for phone clients; other clients get the grid's default
            // column layout.
            if (getClient().isPhone()) {
                if (ds.eof())
                    new UINoData(jspPage.getContent());
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("请先选择下游客户后再进行库存查询。"));

            // 显示提示讯息
            var msg = jspPage.getValue(buff, "msg");
            // The message is cleared after it is shown, so it appears on one page load only.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the search form for one customer and runs the stock query only on an explicit submit
     * or a page change; it throws WorkingException when loading the brand list fails.
     */
    public IPage detail() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TSchCusStock.class.getSimpleName(), Lang.as("选择客户"));
        header.setPageTitle(Lang.as("经销商库存查询"));
        // A separate ".detail" buffer key keeps this view's code, brand and search values apart
        // from the picker's buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TSchCusStock.class.getSimpleName()
                + ".detail")) {

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.println("trPosition();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchCusStock.detail");

            String cusCode = jspPage.getValue(buff, "code");
            // Without a customer code, nothing else can be queried, so the page returns with only
            // a message.
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("下游客户代码不存在，请重新查询！"));
                return jspPage;
            }
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            // 选取客户，为只读字段
            StringField fdCusName = new StringField(search, Lang.as("下游客户"), "CusName_");
            fdCusName.setReadonly(true);
            // The looked-up short name goes into both the current row and the buffer, so the
            // read-only field still shows it after readAll and on later requests.
            search.current().setValue(fdCusName.getField(), cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            search.getBuffer().setValue(fdCusName.getField(), cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            // 商品品牌
            OptionField fdBrand = new OptionField(search, Lang.as("商品品牌"), "Brand_");
            // getBrandShare throws on service failure; the first brand is preselected only when the
            // customer shares at least one brand.
            var items = getBrandShare(cusCode);
            for(var item : items)
                fdBrand.put(item,item);
            if (!items.isEmpty())
                search.current().setValue(fdBrand.getField(), items.get(0));
            // 查询条件
            StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdSearchText.setAutofocus(true);
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            // The default of 500 rows is set before readAll, which comes after all the fields have
            // been defined.
            search.current().setValue(fdMaxRecord.getField(), 500);
            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            var submit = getRequest().getParameter("submit");
            var pageno = getRequest().getParameter("pageno");
            DataSet dataOut = null;
            LocalService svr = new LocalService(this, "TAppVineLink.search_cusSellDetail");
            // On a first visit neither parameter is present, so only the form is shown and dataOut
            // stays null, which skips the totals and the export link below.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                DataRow dataIn = svr.dataIn().head();
                dataIn.setValue("CusCode_", cusCode);
                // CusCode_ is set first, and the form row (name, brand, search text, row limit) is
                // then copied into the same head row.
                dataIn.copyValues(search.current());
                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
                if (dataOut.eof()) {
                    jspPage.setMessage(Lang.as("找不到符合条件的数据，请重新查询！"));
                    return jspPage;
                }
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("本地料号"), "PartCode_",6);
                StringField col2 = new StringField(grid, Lang.as("下游料号"), "CusPart_",6);
                DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col3.setShortName("");
                DoubleField col4 = new DoubleField(grid, Lang.as("出货量"), "OutNum_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("下游库存"), "CusStock_", 4);
                DoubleField col6 = new DoubleField(grid, Lang.as("客户销量"), "Num_", 4);
                DoubleField col7 = new DoubleField(grid, Lang.as("出厂价"), "OriUp_", 4);
                DoubleField col8 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 4);


                // As in execute, explicit rows are laid out only for phones.
                if (getClient().isPhone()) {

                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                }
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("用于查询某个下游客户的商品库存信息。"));

            // dataOut is non-null here only after a successful, non-empty query, because the
            // failure and empty cases return earlier.
            if (dataOut != null) {
                UISheetLine sheetLine = new UISheetLine(toolbar);
                sheetLine.setCaption(Lang.as("数据合计"));
                SumRecord sumRecord = new SumRecord(dataOut);
                // SumRecord adds up OriAmount_ across all the returned rows; for example, rows of
                // 100 and 250.5 give a total of 350.5.
                sumRecord.addField("OriAmount_").run();
                new StrongItem(sheetLine).setName(Lang.as("金额汇总")).setValue(sumRecord.getDouble("OriAmount_"));
                // 导出Excel部份
                UISheetExportUrl exportSheet = new UISheetExportUrl(toolbar);
                UrlRecord urlData = exportSheet.addUrl();
                urlData.setName(Lang.as("导出到Excel"));
                urlData.setSite(TSchCusStock.class.getSimpleName() + ".export");
                // The service name and the export key from this query are passed in the link, so
                // the export can rebuild the same result set.
                urlData.putParam("service", svr.service());
                urlData.putParam("exportKey", svr.getExportKey());
            }
            // 显示提示讯息
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue, naming detail as the source view and this method as
     * the export route.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export(TSchCusStock.class.getSimpleName() + ".detail", TSchCusStock.class.getSimpleName() + ".export");
    }

    /**
     * Returns the Brand_ value of each service row in the service's order, keeping any duplicates,
     * and returns an empty list when there are no rows; a service failure becomes a
     * WorkingException carrying the service message.
     */
    private List<String> getBrandShare(String custCode) throws WorkingException{
        List<String> items = new ArrayList<>();
        LocalService svr = new LocalService(this, "TAppVineLink.search_cusBrandShare");
        svr.dataIn().head().setValue("CusCode_", custCode);
        if (!svr.exec())
            throw new WorkingException(svr.message());

        DataSet ds = svr.dataOut();
        while (ds.fetch())
            items.add(ds.getString("Brand_"));

        return items;
    }

    // 本方法为默认调用
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
