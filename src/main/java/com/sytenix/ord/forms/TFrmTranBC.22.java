package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

/**
 * Sales order form. These pages are reports linked from the order: uncounted lot receipts, sale
 * and receipt details per management number, lot details of the order being edited, and the
 * quantity change log.
 */
@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {
    /**
     * Lists lot products of draft sales orders whose quantity has not yet been received. 已入库数
     * links to searchFinishDeatil.
     */
    public IPage countLotDetailNotAB() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.setPageTitle(Lang.as("产品批号未入库统计"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("统计销售单草稿状态下的PO对应的批号产品未入库数据"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBC.countLotDetailNotAB")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) lets the form bind to a fresh, empty DataRow. The defaults set below
            // are written into it before readAll, so request values and values saved in buff
            // replace them.
            search.action("TFrmTranBC.countLotDetailNotAB").buffer(buff).dataRow(new DataRow()).strict(false);
            // Secondary search blocks start hidden on phones. On PC they use 选择显示, and the
            // template id gets a _pc suffix so each client keeps its own layout config.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_countLotDetailNotAB_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_countLotDetailNotAB_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                            formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true),
                            "MaxRecord_"));
            // The default load limit of 500 rows is set after the block is added. Submitted or
            // buffered values still replace it during readAll.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
            search.addBlock(
                            formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // The default range runs from the first day of the current month to today. For
            // example, on the 17th the range covers the 1st through the 17th.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                    .setValue("TBDate_To", new Datetime().getDate());
            search.addBlock(formStyle.getBoolean(Lang.as("未入库数大于0"), "NoFinishNum_")).display(display);
            // By default only rows with quantity still waiting for receipt are listed. Unticking
            // this box shows fully received rows too.
            search.dataRow().setValue("NoFinishNum_", true);

            // The saved layout config must load before readAll so that visibility and template
            // settings apply to the blocks added above.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The whole search row goes to the service, including MaxRecord_ and NoFinishNum_.
            // elseThrow surfaces a service failure as ServiceExecuteException instead of an empty
            // grid.
            ServiceSign svr = TradeServices.TAppTranBC.countLotDetailNotAB.callLocal(this, search.dataRow());

            DataSet dataOut = svr.elseThrow();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it = new ItField(grid);

            StringField col1 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
            TBLinkField col2 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_", "It_");
            AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("已入库数"), "FinishNum_", 4);
            // Each 已入库数 cell links to the receipt detail page, passing the row's 管理编号 and its part
            // code as SearchText_. That page reads those parameters in search.readAll and takes
            // its dates from the statistics page's buffer.
            col5.createUrl((line, request) -> {
                request.setSite("TFrmTranBC.searchFinishDeatil");
                request.putParam("ManageNo_", line.getString("ManageNo_"));
                request.putParam("SearchText_", line.getString("PartCode_"));
            });
            DoubleField col6 = new DoubleField(grid, Lang.as("未入库数"), "WaitNum_", 4);

            // On phones the columns are stacked into multi-line cells. On other clients the grid
            // shows the columns in the order they were created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage searchSaleDeatil() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC.countLotDetailNotAB", Lang.as("产品批号未入库统计"));
        header.setPageTitle(Lang.as("产品批号销售详情"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看发货PO对应的批号产品销售详情"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBC.searchSaleDeatil")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranBC.searchSaleDeatil");

            new StringField(search, Lang.as("管理编号"), "ManageNo_");

            new StringField(search, Lang.as("单据编号"), "TBNo_");

            DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The date range defaults to the first day of the month through today. The values are
            // set before readAll, so submitted or buffered values win.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().getDate());

            new StringField(search, Lang.as("商品搜索"), "SearchText_");

            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");

            // The same default limit of 500 rows as the statistics page. The user can change it
            // through the 载入笔数 field.
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            // Unlike the statistics page, this page takes no NoFinishNum_ flag. Only the fields on
            // the form are sent.
            ServiceSign svr = TradeServices.TAppTranBC.searchSaleDeatil.callLocal(this, search.current());

            DataSet dataOut = svr.elseThrow();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it = new ItField(grid);

            StringField col1 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
            TBLinkField col2 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_", "It_");
            AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage searchFinishDeatil() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC.countLotDetailNotAB", Lang.as("产品批号未入库统计"));
        header.setPageTitle(Lang.as("产品批号入库详情"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看发货PO对应的批号产品入库详情"));

        // Two buffers are opened together. buff holds this page's own search state. buff1 is
        // opened only to read the statistics page's last search, and both are closed when the
        // block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBC.searchFinishDeatil");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "TFrmTranBC.countLotDetailNotAB")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranBC.searchFinishDeatil");

            new StringField(search, Lang.as("管理编号"), "ManageNo_");

            new StringField(search, Lang.as("单据编号"), "TBNo_");

            // Default to the date range last used on the statistics page, if any
            DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Reads the dates saved under the statistics page's buffer key, so following a 已入库数
            // link from that page keeps its date range. With an empty buffer it falls back to the
            // first day of this month through today. If the buffer holds a value but no
            // TBDate_From or TBDate_To, getDatetime decides what comes back, and this code does
            // not check it.
            search.current()
                    .setValue(fdDateFrom.getField(), buff1.isNull() ? new Datetime().toMonthBof().getDate() : buff1
                            .getDatetime("TBDate_From").getDate());

            DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(),
                    buff1.isNull() ? new Datetime().getDate() : buff1.getDatetime("TBDate_To").getDate());

            new StringField(search, Lang.as("商品搜索"), "SearchText_").setAutofocus(true);

            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");

            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();

            ServiceSign svr = TradeServices.TAppTranBC.searchFinishDeatil.callLocal(this, search.current());

            DataSet dataOut = svr.elseThrow();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it = new ItField(grid);

            StringField col1 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 4);
            TBLinkField col2 = new TBLinkField(grid, Lang.as("进货单号"), "TBNo_", "It_");
            AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Shows the lots chosen on the lines of the sales order currently being edited.
     */
    public IPage searchLotNoDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("查看批号明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看销售单明细选择的批号明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBC.modify")) {
            // The sales order number comes from the buffer saved under the TFrmTranBC.modify key,
            // so this page shows the order last opened for editing. The header's back link returns
            // there. The shown code does not guard against a missing value.
            String tbNo = buff.getString("tbNo");
            ServiceSign svr = StockServices.SvrLotNo.searchTBNoLotNoDetail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            // On failure the message is put on the page and the page is returned without a grid.
            // The other pages here throw through elseThrow instead.
            if (svr.isFail(jspPage::setMessage))
                return jspPage;
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            StringField col3 = new StringField(grid, Lang.as("英文品名"), "EnDesc_", 6);
            StringField col4 = new StringField(grid, Lang.as("批号"), "LotNo_", 6);
            StringField col5 = new StringField(grid, Lang.as("仓别"), "CWCode_", 6);
            StringField col6 = new StringField(grid, Lang.as("数量"), "Num_", 6);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Searches the change history of line quantities on sales orders.
     */
    public IPage saleLog() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.setPageTitle(Lang.as("销售数量明细变更查询"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("销售数量明细变更查询"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.saleLog")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.saleLog").buffer(buff).dataRow(new DataRow()).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_saleLog_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_saleLog_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton()
                    .field("SearchText_").autofocus(true));
            // Both the search text and 销售单号 request autofocus. Which one ends up focused is
            // decided by the form renderer.
            search.addBlock(formStyle.getString(Lang.as("销售单号"), "TBNo_").autofocus(true));
            search.addBlock(formStyle.getDate(Lang.as("起始日期"), "DateFrom_")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // The default range covers the whole current month, from its first to its last day,
            // unlike the other pages, which stop at today. Both dates are required.
            search.dataRow().setValue("DateFrom_", new Datetime().toMonthBof().getDate());
            search.addBlock(formStyle.getDate(Lang.as("截止日期"), "DateTo_")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("DateTo_", new Datetime().toMonthEof().getDate());
            // The creator filter is hidden by default on phones and selectable on PC, following
            // the display value chosen above.
            search.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog())
                    .placeholder(Lang.as("请点击获取制单人员"))).display(display);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // Field_ and TB_ are set after readAll so request values cannot override them. The log
            // query is always limited to quantity (Num_) changes on BC-type documents.
            search.dataRow().setValue("Field_", "Num_");
            search.dataRow().setValue("TB_", TBType.BC.name());
            ServiceSign svr = TradeServices.TAppTranBC.searchSaleLog.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());

            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_");
            DoubleField col2 = new DoubleField(grid, Lang.as("旧数量"), "OldValue_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("新数量"), "NewValue_", 4);
            DescSpecField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            StringField col5 = new StringField(grid, Lang.as("变更说明"), "Log_", 12);
            UserField col6 = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName_");
            StringField col7 = new StringField(grid, Lang.as("建档日期"), "AppDate_", 8);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }
        }
        return jspPage;
    }
}
