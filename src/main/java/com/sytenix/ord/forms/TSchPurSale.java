/*
 * Builds a purchase receipt analysis report page. execute() collects the search conditions in a
 * form whose values are kept in a per-user memory buffer. It passes them to the local
 * purSaleDetail service, then sums quantity, amount and gift quantity into the toolbar and adds an
 * Excel export link tied to that service call. Result rows are drawn as scrolling card blocks on
 * phones or as a paged grid elsewhere. export() hands the export work to ExportExcelQueue.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * The form is registered under the TPur module as a management report and is gated by the
 * purchase.report.total permission. Prototype scope makes Spring create a fresh instance on each
 * lookup.
 */
@Webform(module = "TPur", name = "采购进货分析", group = MenuGroupEnum.管理报表)
@Permission("purchase.report.total")
@Component
@Scope("prototype")
public class TSchPurSale extends CustomForm {

    /**
     * Returns early with only the service's message when the query fails. Otherwise it adds
     * totals, the export link and the result view, then shows any one-off message left in the
     * buffer.
     */
    public IPage execute() {
        // 建立 ui
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("采购进货分析"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        // The buffer is keyed by the user code and this form's name, so each user gets separate
        // saved search values. Try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchPurSale")) {
            // 清除无效的浮动弹出视窗
            jspPage.addScriptCode((html)->{html.println("clearNearHidden();");});
            // 查询栏
            DataRow dataRow = new DataRow();
            // These defaults cover the span from the month start given by toMonthBof up to today.
            // TB_ 0 matches the all-records option offered further down. Status_ is sent to the
            // service without any visible field to change it.
            dataRow.setValue("TBDate_From", new FastDate().toMonthBof());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("TB_", 0);
            dataRow.setValue("Status_", "-2");
            VuiForm search = new VuiForm(jspPage.getContent());
            // The buffer and data row are attached before blocks are added and before loadConfig
            // and readAll run, so those later steps work on them.
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TSchPurSale");
            // The supplier and detail-type blocks use this display mode. On phones they switch to
            // the 默认隐藏 mode, and the form uses its own phone template id.
            int display = ViewDisplay.选择显示.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            }
            /*
             * 第一排
             */
            SsrFormStyleDefault style = search.defaultStyle();
            // Both dates are required and must match four, two and two digits separated by
            // hyphens, such as 2024-01-05.
            search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From")
                    .required(true).pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To")
                    .required(true).pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getCodeName(Lang.as("供应商名称"), "SupCode_", DialogConfig.showSupDialog()))
                .display(display)
                .display(display);
            /*
             * 第二排
             */
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_"));
            // The values 0, 1 and 2 stored in TB_ pick all records, receipts only, or returns
            // only.
            search.addBlock(style.getString(Lang.as("明细类型"), "TB_")
                    .toMap("0", Lang.as("全部记录"))
                    .toMap("1", Lang.as("进货明细"))
                    .toMap("2", Lang.as("退货明细")))
                .display(display);
            // The SearchText_ string field is wrapped in a custom search button and gets focus
            // when the page opens.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString(Lang.as("商品查询"), "SearchText_")
                            .autofocus(true))
            );
            // This must run after every block is added. readAll fills the data row from the
            // request when "submit" is present, and that row is then passed to the service.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The search row goes straight to the service as its input.
            ServiceSign svr = TradeServices.TAppTranBG.purSaleDetail.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 计算金额与数量的合计
            DataSet dataOut = svr.dataOut();
            // The three columns are summed over every row of the result. Rows with Num_ 10 and 5
            // give a quantity total of 15. run() must be called before any getDouble.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "SpareNum_", "OriAmount_").run();

            // 显示数据合计
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption(Lang.as("数据合计"));
            new StrongItem(section1).setName(Lang.as("数量合计")).setValue(sum.getDouble("Num_"));
            new StrongItem(section1).setName(Lang.as("金额合计")).setValue(sum.getDouble("OriAmount_"));
            new StrongItem(section1).setName(Lang.as("赠品数量合计")).setValue(sum.getDouble("SpareNum_"));

            // 显示导出Excel按钮
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The link carries the service id and export key so the export action can find this
            // same query result instead of running the search again.
            section2.addUrl()
                    .setSite("TSchPurSale.export")
                    .setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            
            // This check uses getClient().isPhone(), while the search template choice above uses
            // isPhone().
            if (getClient().isPhone()) {
                // 样式
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                // On phones, rows load 50 at a time through scrolling.
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon(); 
                
                // header
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getIt());
                block2.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                
                // body
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                // The lambda reads the current row as the chunk walks dataOut. TBNo_ X with It_ 3
                // is shown as "X-3".
                block4.slot0(chunkStyle2.getCustomRowString(Lang.as("异动单号-序 "), "TBNo_", () -> dataOut.getString("TBNo_") + "-" + dataOut.getString("It_")));
                
                // footer
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("单据日期"), "TBDate_"));
                // The supplier name opens SupInfo in a new window, passing that row's SupCode_ as
                // code.
                block11.slot1(chunkStyle.getString(Lang.as("供应商名称"), "SupName").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }));
                block11.slot2(chunkStyle.getString(Lang.as("单位"), "Unit_"));
                
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getNumber(Lang.as("包装量"), "Num1_"));
                block21.slot1(chunkStyle.getNumber(Lang.as("采购数量 "), "Num_"));
                block21.slot2(chunkStyle.getNumber(Lang.as("单价"), "OriUP_"));
                
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getNumber(Lang.as("金额 "), "OriAmount_"));
                block3.slot1(chunkStyle.getNumber(Lang.as("赠品"), "SpareNum_"));
                // The amount and gift slots share the width in a 1:2 ratio.
                block3.ratio(1, 2);
            } else {
                // On other clients the same dataOut feeds a grid that is paged with FlipMutiPage,
                // with an ItField numbering column first.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
    
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
    
                StringField col1 = new StringField(grid, Lang.as("异动单号-序 "), "TBNo_", 8);
                // The grid cell prints the same "order number-line" text as the phone layout does,
                // for example "X-3".
                col1.setAlign("center").setShortName(Lang.as("异动单号")).createText((record, html) -> {
                    String TBNo = record.getString("TBNo_"); String it = record.getString("It_");
                    html.print(TBNo + "-" + it);
                });
                DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
                col2.setAlign("center").setWidth(7);
                new SupField(grid, Lang.as("供应商名称"), "SupCode_", "SupName");
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new DoubleField(grid, Lang.as("包装量"), "Num1_");
                new DoubleField(grid, Lang.as("数量 "), "Num_");
                new DoubleField(grid, Lang.as("赠品"), "SpareNum_");
                new StringField(grid, Lang.as("单位"), "Unit_", 4);
                new DoubleField(grid, Lang.as("单价"), "OriUP_");
                new DoubleField(grid, Lang.as("金额 "), "OriAmount_");
            }
            
            
            // 显示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Passes the form name and its export site to ExportExcelQueue and returns the page that queue
     * produces.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchPurSale", "TSchPurSale.export");
    }

    /**
     * Hands every function id to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
