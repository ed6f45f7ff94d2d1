/*
 * Counts customers per province, city and county, and lists the customers of one area. execute
 * shows an area picker and only queries once the form is submitted or a page number is requested.
 * It splits the picked "/"-separated area path into up to three levels for the search service and
 * links each result row to detail. detail receives the three area values, through its own buffer,
 * and lists the matching customers with contact and price settings.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "客户区域分布统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmCusRegionalDistribution extends CustomForm {

    /**
     * Builds the area search form and, when a search is requested, runs
     * SvrCusRegionalDistribution.search and shows the counts grid, or just the service message on
     * failure.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("统计各省、市、县拥有的客户数量，点击数字可查看客户明细"));

        // 数据查询
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmCusRegionalDistribution")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmCusRegionalDistribution").dataRow(new DataRow()).strict(false);

            // 增加查询文本框
            var style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            //区域搜索
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("区域搜索"), "searchArea")
                    .dialog(DialogConfig.showAreaDialog())
                    .placeholder(Lang.as("请点击选择区域"))
                    .readonly(true)));
            // 载入配置信息
            search.loadConfig(this);
            // 读取自定义的界面信息
            search.readAll(getRequest(), "submit");

            // On a first visit without submit or pageno only the search form is shown; pageno lets
            // paging through earlier results query again.
            var submit = getRequest().getParameter("submit");
            var pageNo = getRequest().getParameter("pageno");
            if (Utils.isEmpty(submit) && Utils.isEmpty(pageNo)) {
                return jspPage;
            }

            // With an empty area the head row stays empty and the service is called without any
            // area filter.
            DataRow headIn = new DataRow();
            if (!Utils.isEmpty(search.dataRow().getString("searchArea"))) {
                // Splits the picked path by "/": "A/B/C" fills three levels, "A/B" two and "A"
                // only the province; any parts past the third are ignored.
                String[] area = search.dataRow().getString("searchArea").split("/");
                if (area.length > 2) {
                    headIn.setValue("Area1_", area[0]);
                    headIn.setValue("Area2_", area[1]);
                    headIn.setValue("Area3_", area[2]);
                } else if (area.length > 1) {
                    headIn.setValue("Area1_", area[0]);
                    headIn.setValue("Area2_", area[1]);
                } else {
                    headIn.setValue("Area1_", area[0]);
                }
            }
            // 查询区域客户分布
            ServiceSign svr = TradeServices.SvrCusRegionalDistribution.search.callLocal(this,
                    headIn);
            if (!svr.isFail()) {
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("省份"), "Area1_", 4);
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("城市"), "Area2_", 4);
                StringField col3 = new StringField(grid, Lang.as("县区"), "Area3_", 4);
                DoubleField col4 = new DoubleField(grid, Lang.as("客户数量"), "CusNum_");
                OperaField opera = new OperaField(grid);
                // Each row opens detail in a new tab and passes all three area values, including
                // empty ones when the row is at province or city level.
                opera.setShortName("").setName(Lang.as("查看")).setValue(Lang.as("明细"))
                        .createUrl((ds2, url) -> {
                            url.setSite("FrmCusRegionalDistribution.detail");
                            url.putParam("area1", ds2.getString("Area1_"));
                            url.putParam("area2", ds2.getString("Area2_"));
                            url.putParam("area3", ds2.getString("Area3_"));
                            url.setTarget("_blank");
                        });

                // Phones stack the columns over three lines; other clients keep the default single
                // row.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                }
                return jspPage;
            } else {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
        }

    }

    //明细
    public IPage detail() {
        // Lists the customers of the area chosen in the list, with the three levels shown in the
        // help section.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("区域客户明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 查看区域客户明细
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看区域客户明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmCusRegionalDistribution.detail")) {
            // Each level is read through the detail buffer, so it comes from the request or is
            // kept from an earlier visit; all three go to the service together.
            String area1 = jspPage.getValue(buff, "area1");
            String area2 = jspPage.getValue(buff, "area2");
            String area3 = jspPage.getValue(buff, "area3");
            section.addLine(Lang.as("省份：%s"), area1);
            section.addLine(Lang.as("城市：%s"), area2);
            section.addLine(Lang.as("县区：%s"), area3);

            ServiceSign svr = TradeServices.SvrCusRegionalDistribution.detail.callLocal(this,
                    DataRow.of("Area1_", area1, "Area2_", area2, "Area3_", area3));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "ShortName_");
            col1.setShortName("");
            // The five labels name, in order, the values of OutUPLevel_, shown centered.
            RadioField col2 = new RadioField(grid, Lang.as("取价设置"), "OutUPLevel_", 4);
            col2.setAlign("center");
            col2.add(//
                    Lang.as("出厂价"), //
                    Lang.as("批发价"), //
                    Lang.as("零售价"), //
                    Lang.as("进货价"), //
                    Lang.as("会员价"));
            UserField col3 = new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");
            StringField col4 = new StringField(grid, Lang.as("手机"), "Mobile_", 4);
            StringField col5 = new StringField(grid, Lang.as("客户地址"), "Address_", 8);

            // Phones group the columns into four lines, with the address on its own last line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5);
            }
        }
        return jspPage;
    }


    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches the requested function id through the parent's default handling.
        return super.callDefault(funcId);
    }
}
