package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.crm.other.CusInfoRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "零售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TFrmTranBE extends CustomForm implements ShoppingForm {

    public IPage searchVipInfo() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.addLeftMenu("TFrmTranBE.selectVipCard", Lang.as("修改会员信息"));
        header.setPageTitle(Lang.as("选择会员卡号"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("会员管理"), "TFrmCusInfo1");
        footer.addButton(Lang.as("增加会员（默认零售）"), "TFrmVipCard.appendDef");

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.searchVipInfo")) {
                // 取出正在修改的零售单单号
                String tbNo = jspPage.getValue(buff1, "tbNo");
                // This page edits the member of an existing retail order, so it cannot continue
                // without the order number kept in the modify buffer. In that case it goes back to
                // the card selection page.
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                    return new RedirectPage(this, "TFrmTranBE.selectVipCard");
                }

                // 若是从选择会员跳转过来，清空查询缓存
                final String refer = this.getRequest().getHeader("referer");
                // Arriving from the member-card selection page starts a fresh search. Every
                // buffered search field is blanked so that old criteria do not carry over.
                if (refer != null && refer.contains("TFrmTranBE.selectVipCard")) {
                    for (String key : buff.getRecord().fields().names())
                        buff.setValue(key, "");
                }

                // A click anywhere on a row follows that row's "选择" link. Clicks on a link itself
                // stop propagation so the row handler does not fire a second time.
                jspPage.addScriptCode((html) -> {
                    html.print("clearNearHidden();");
                    html.print("trPosition();");
                    html.println("$('tr').click(function(e){");
                    html.println("if($(e.target).is('a')){");
                    html.println("  e.stopPropagation();");
                    html.println("  return;");
                    html.println("}");
                    html.println("$(this).find('a').map(function(){");
                    // The text compared here must be the same translated label used as the
                    // operation column's value below. If the two differ, row clicks do nothing.
                    html.println("    if($(this).text() == '%s'){", Lang.as("选择"));
                    html.println("      location.href = $(this).attr('href');");
                    html.println("    }");
                    html.println("  });");
                    html.println("});");
                });

                var search = new VuiForm(jspPage.getContent());
                // MaxRecord_ is preset to 500 so the search form shows a row limit on first load,
                // before any request values have been read.
                var row = new DataRow();
                row.setValue("MaxRecord_", 500);
                search.action("TFrmTranBE.searchVipInfo").buffer(buff).dataRow(row).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_searchVipInfo_search");
                var formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
                // A customer code put in the search buffer, for example by a 客户分组 link, is read
                // before the form loads its own values.
                final String cusCode_buff = jspPage.getValue(buff, "cusCode");
                search.addBlock(formStyle.getString(Lang.as("零售客户"), "CusCode_"));
                // When such a code is present, the whole search buffer is cleared and the code is
                // written into the form row instead. As a result, it replaces any earlier search
                // criteria on this visit.
                if (!"".equals(cusCode_buff)) {
                    buff.clear();
                    row.setValue("CusCode_", cusCode_buff);
                }
                search.addBlock(
                        formStyle.getString(Lang.as("使用状态"), "Status_").toMap("-2", Lang.as("全部有效")).toMap("0", Lang.as("未使用")).toMap("1", Lang.as("已使用")));
                search.addBlock(formStyle.getString(Lang.as("会员等级"), "Level_").toMap("", Lang.as("所有等级")).toMap("0", Lang.as("普通卡")).toMap("1", Lang.as("银卡")).toMap("2", Lang.as("金卡")).toMap("3", Lang.as("钻石卡")));
                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");

                String searchText = search.dataRow().getString("SearchText_");
                String cusCode = search.dataRow().getString("CusCode_");
                // An empty level selection becomes the sentinel -2, which means no filter. Because
                // of that, Level_ is left out of the service input below, while "0" (普通卡) is still
                // sent as a real filter.
                int level = Utils.isEmpty(search.dataRow().getString("Level_")) ? -2 : search.dataRow().getInt("Level_");

                // Status_ and MaxRecord_ are always sent, falling back to "-2" and 500 when the
                // form left them blank. SearchText_, CusCode_ and Level_ are only added when a
                // value is present.
                var dataIn = DataRow.of("Status_", //
                        Utils.isEmpty(search.dataRow().getString("Status_")) ? "-2" : search.dataRow().getString("Status_"), //
                        "MaxRecord_", Utils.isEmpty(search.dataRow().getString("MaxRecord_")) ? 500 : search.dataRow().getInt("MaxRecord_")//
                );
                if (!"".equals(searchText))
                    dataIn.setValue("SearchText_", searchText);
                if (!"".equals(cusCode))
                    dataIn.setValue("CusCode_", cusCode);
                if (level != -2)
                    dataIn.setValue("Level_", level);
                var svr = CrmServices.TAppVipCard.Search.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                CusField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                VipField col2 = new VipField(grid, Lang.as("会员名称"), "Code_", "Name_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, Lang.as("手机"), "Phone_", 6);

                var col4 = new RadioField(grid, Lang.as("等级"), "Level_", 3);
                col4.add(Lang.as("普通卡"), Lang.as("银卡"), Lang.as("金卡"), Lang.as("钻石卡"));

                DoubleField col7 = new DoubleField(grid, Lang.as("打折率"), "Discount_", 3);
                DoubleField col8 = new DoubleField(grid, Lang.as("总积分"), "Values_", 4);
                DoubleField col9 = new DoubleField(grid, Lang.as("已用积分"), "UseValues_", 4);

                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("选择"));
                opera.createUrl((dataRow, url) -> {
                    url.setSite("TFrmTranBE.setCardNo");
                    url.putParam("cardNo", dataRow.getString("Code_"));
                    url.putParam("cusCode", dataRow.getString("CusCode_"));
                    // A discount is passed only when it is positive. A zero or negative discount
                    // leaves the parameter out, so the card selection does not overwrite the
                    // order's existing discount.
                    if (dataRow.getDouble("Discount_") > 0)
                        url.putParam("discount", dataRow.getString("Discount_"));
                });

                // The multi-line layout and the explicit no-data notice are built only for phone
                // clients. Other clients get the grid's default column layout.
                if (this.getClient().isPhone()) {
                    if (dataOut.eof())
                        new UINoData(jspPage.getContent());

                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                PageHelp.get(toolbar, "TFrmTranBE.searchVipInfo");
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption(Lang.as("客户分组"));

                // Each customer group link reopens this page with a cusCode parameter, which feeds
                // the buffered customer filter handled above.
                for (CusInfoRecord record : getCusList()) {
                    UrlRecord url = section2.addUrl();
                    url.setName(record.getShortName());
                    url.setSite("TFrmTranBE.searchVipInfo");
                    url.putParam("cusCode", record.getCode());
                }

                // 输出提示消息
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }
        }
    }

    /**
     * This loads up to 10 enabled customers with SalesMode_ 1 for the group links. A service
     * failure is raised as a WorkingException instead of being shown on the page.
     */
    private List<CusInfoRecord> getCusList() throws WorkingException {
        List<CusInfoRecord> items = new ArrayList<>();
        var svr = CrmServices.TAppCusInfo1.Download.callLocal(this,
                DataRow.of("SalesMode_", 1, "Disable_", false, "MaxRecord_", 10));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            CusInfoRecord item = new CusInfoRecord();
            item.setCode(ds.getString("Code_"));
            item.setShortName(ds.getString("ShortName_"));
            items.add(item);
        }
        return items;
    }

    public IPage selectLogistics() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("修改物流信息"));

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("请依照实际的物流信息填写，若没有物流，此项可不填写，不影响单据的使用！"));
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            // The order number is read from the same buffer that the modify page uses.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBE.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                    return jspPage;
                }

                DataRow head = obj.open(tbNo).head();
                var search = jspPage.createForm();
                search.setAction("TFrmTranBE.selectLogistics");
                search.setRecord(head);

                int status = head.getInt("Status_");
                // An order with status -1 is shown read-only: no save button and no editable
                // fields are added, and any submitted values are ignored.
                if (status == -1) {
                    new StringField(search, Lang.as("物流公司"), "Logistics_").setReadonly(true);
                    new StringField(search, Lang.as("运单号码"), "FastMail_").setReadonly(true);
                    new DoubleField(search, Lang.as("重量"), "Wight_").setReadonly(true);
                    new DoubleField(search, Lang.as("运费"), "PostFee_").setReadonly(true);
                    new StringField(search, Lang.as("收货地址"), "Address_").setReadonly(true);
                    new StringField(search, Lang.as("收货人员"), "Contact_").setReadonly(true);
                    new StringField(search, Lang.as("收货电话"), "Tel_").setReadonly(true);
                } else {
                    // The save button submits the form with opera=modify. The presence of that
                    // parameter is what triggers the save further down.
                    footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", search.getId()));

                    var col1 = new StringField(search, Lang.as("物流公司"), "Logistics_");
                    col1.setDialog("showLogisticsDialog");
                    col1.setPlaceholder(Lang.as("请选择合适的物流公司"));

                    new StringField(search, Lang.as("运单号码"), "FastMail_").setOnclick("this.select();").setAutofocus(true);
                    new DoubleField(search, Lang.as("重量"), "Wight_");
                    new DoubleField(search, Lang.as("运费"), "PostFee_");

                    BaseArea base = Application.getBean(this, BaseArea.class);
                    List<String> area1List = base.getBaseArea("Area1_");
                    OptionField fdArea1 = new OptionField(search, Lang.as("省份"), "Area1_");
                    for (String area : area1List) {
                        fdArea1.put(area, area);
                    }

                    OptionField fdArea2 = new OptionField(search, Lang.as("城市"), "Area2_");
                    OptionField fdArea3 = new OptionField(search, Lang.as("县区"), "Area3_");
                    OptionField fdArea4 = new OptionField(search, Lang.as("街道"), "Area4_");
                    new TextAreaField(search, Lang.as("详细地址"), "Area5_").setRows(5).setCols(15).setPlaceholder(Lang.as("请输入详细地址"));
                    new StringField(search, Lang.as("收货人员"), "Contact_").setPlaceholder(Lang.as("请输入收货人姓名"));
                    new StringField(search, Lang.as("收货电话"), "Tel_").setPlaceholder(Lang.as("请输入收货人电话"));
                    // The fields must read the request before the area lists are filled, because
                    // each lower level's options depend on the submitted value of the level above
                    // it.
                    search.readAll();

                    jspPage.addScriptFile("js/area/BaseArea.js");
                    jspPage.addScriptCode((html) -> html.println("page_main();"));

                    // Each area level is filled only when its parent has a value. The lookup key
                    // joins the chosen ancestors with backticks, for example "A`B" for the county
                    // list under province A and city B.
                    if (!"".equals(fdArea1.getString())) {
                        List<String> area2 = base.getBaseArea(fdArea1.getString());
                        for (String area : area2) {
                            fdArea2.put(area, area);
                        }
                    }

                    if (!"".equals(fdArea2.getString())) {
                        List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
                        for (String area : area3) {
                            fdArea3.put(area, area);
                        }
                    }

                    if (!"".equals(fdArea3.getString())) {
                        List<String> area4 = base.getBaseArea(String.format("%s`%s`%s", fdArea1.getString(), fdArea2.getString(), fdArea3.getString()));
                        for (String area : area4) {
                            fdArea4.put(area, area);
                        }
                    }

                    String submit = this.getRequest().getParameter("opera");

                    // Saving copies every form field onto a row keyed by TBNo_. Status messages
                    // travel through the buffer because each outcome redirects.
                    if (submit != null) {
                        DataRow headIn = DataRow.of("TBNo_", tbNo);
                        headIn.copyValues(search.current());

                        var svr = TradeServices.TAppTranBE.setLogistics.callLocal(this, headIn);
                        // On failure the page reloads with the error message. On success it
                        // returns to the modify page, which shows the success message.
                        if (svr.isFail()) {
                            buff.setValue("msg", svr.message());
                            return new RedirectPage(this, "TFrmTranBE.selectLogistics");
                        }
                        buff.setValue("msg", Lang.as("物流信息修改成功"));
                        return new RedirectPage(this, "TFrmTranBE.modify");
                    }
                }

                // This is the same shown-once message pattern. The save outcome set above is
                // displayed here after the redirect, and then cleared.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }
        }
    }
}
