/*
 * Renders a page for picking a drop-ship customer, filtered by level, free text, province and
 * city. The search form's values are kept in a per-user memory buffer. The form record goes to the
 * local SvrZoneArea.search service. Each returned row becomes a grid line whose link sends the
 * chosen Code_ to a target page read from the same buffer. A message stored in the buffer is shown
 * once and then cleared.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.LinkBothField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.TradeZoneEnum;
import site.diteng.common.sign.PdmServices;

@Webform(module = "TOrd", name = "选择代发客户", group = MenuGroupEnum.其它工具)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class SelectTradeZone extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOC", Lang.as("网单"));
        header.setPageTitle(Lang.as("选择代发客户"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("选择代发客户"));

        // The buffer is keyed by the user code and "SelectTradeZone" and closes when this block
        // ends. Besides the search fields, it supplies selectTarget and msg, which this page reads
        // but never sets, apart from clearing msg.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectTradeZone")) {
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("page_main();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("SelectTradeZone");

            BaseArea base = Application.getBean(this, BaseArea.class);

            OptionField fdAreaLevel = new OptionField(search, Lang.as("代发等级"), "AreaLevel_");
            fdAreaLevel.copyValues(TradeZoneEnum.ordinals());
            // The level defaults to the 指定市 ordinal. Because this happens before search.readAll(),
            // it is only a starting value that readAll can replace.
            search.current().setValue(fdAreaLevel.getField(), TradeZoneEnum.指定市.ordinal());

            StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            fdSearchText.setAutofocus(true);

            OptionField fdArea1 = new OptionField(search, Lang.as("省"), "Area1_");
            // The key "Area1_" is passed to fetch the province list. Each province becomes an
            // option, and the one matching the buffered Area1_ is preselected.
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                    if (area.equals(buff.getString("Area1_"))) {
                        search.current().setValue(fdArea1.getField(), area);
                    }
                }
            }
            OptionField fdArea2 = new OptionField(search, Lang.as("市"), "Area2_");

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit",
                    "search");

            // readAll has to run before fdArea1.getString() below, so the city list is built from
            // the province now on the form, not from the default.
            search.readAll();
            // City options are loaded only after a province is chosen. With an empty province the
            // city dropdown has no options. A buffered Area2_ is reselected only if it appears
            // among the new province's cities.
            if (!"".equals(fdArea1.getString())) {
                List<String> area2 = base.getBaseArea(fdArea1.getString());
                for (String area : area2) {
                    fdArea2.put(area, area);
                    if (area.equals(buff.getString("Area2_"))) {
                        search.current().setValue(fdArea2.getField(), area);
                    }
                }
            }

            // The whole search record, including level, text, province and city, is sent to the
            // service. On failure the page returns with the service message and no grid.
            ServiceSign svr = PdmServices.SvrZoneArea.search.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            AbstractField selectOpera = new OperaField(grid).setShortName("");
            // Each row links to selectTarget?code=Code_. For example, target "X" and code "C01"
            // give X?code=C01. If the buffer has no selectTarget, the link has no page part.
            String selectTarget = buff.getString("selectTarget");
            selectOpera.createText((record, html) -> {
                String deptCode = record.getString("Code_");
                html.print("<a href=\"%s?code=%s\">%s</a>", selectTarget, deptCode, Lang.as("选择并生效"));
            });
            // The short name links to the CusInfo page in a new window, passing the row's Code_ as
            // code.
            LinkBothField colCus = new LinkBothField(grid, Lang.as("客户简称"), "ShortName_", "VineCorp_");
            colCus.setShortName("");
            colCus.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("Code_"));
                url.setTarget("_blank");
            });

            RadioField colAreaLevel = new RadioField(grid, Lang.as("代发等级"), "AreaLevel_", 3);
            colAreaLevel.setAlign("center");
            // The AreaLevel_ value is shown as the matching TradeZoneEnum name.
            colAreaLevel.add(TradeZoneEnum.names());

            StringField colArea1 = new StringField(grid, Lang.as("省"), "Area1_", 4);
            StringField colArea2 = new StringField(grid, Lang.as("市"), "Area2_", 4);
            StringField colArea3 = new StringField(grid, Lang.as("县"), "Area3_", 4);
            StringField colArea4 = new StringField(grid, Lang.as("镇"), "Area4_", 4);

            // This line layout applies only to phone clients; other clients keep the grid's
            // default column layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, colCus);
                grid.addLine().addItem(colAreaLevel).setTable(true);
                grid.addLine().addItem(colArea1, colArea2).setTable(true);
                grid.addLine().addItem(colArea3, colArea4).setTable(true);
            }

            // Any pending message is shown once and then blanked in the buffer, so a reload does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public String _call(String funcCode) throws Exception {
        // All function codes are delegated unchanged to the base form's default dispatch.
        return super.callDefault(funcCode);
    }
}
