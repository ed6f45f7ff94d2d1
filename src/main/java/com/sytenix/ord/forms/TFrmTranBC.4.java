package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("修改销售单单身"));

        ReportOptions report = new ReportOptions(this);
        UserPriceControlEnum showInUP = report.getShowInUP();
        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

        boolean cwctrl = EnableTranDetailCW.isOn(this);
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.BC);

        return new BuildModifyRecord() {
            String partCode = "";

            @Override
            public void initScript(UIComponent root, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/ord/bc/TFrmTranBC_modifyBody-3.js");
                jspPage.addScriptCode(html -> {
                    // Values are written into the script without quotes, so Rate1_, GoodUP_ and
                    // Status_ must hold numeric or otherwise script-valid text.
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", headIn.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    // page_main receives the head status, and must run after the Application
                    // values above are set.
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow headIn) throws CusNotFindException {
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, TFrmTranBC.this.getUserCode(),
                        "TFrmTranBC.modify")) {
                    ReportOptions report = new ReportOptions(jspPage.getForm());
                    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(jspPage.getForm(), CusInfoEntity.class);
                    // The customer code comes from the "TFrmTranBC.modify" user buffer rather than
                    // from headIn; if no customer with that code exists, CusNotFindException is
                    // thrown and no fields are built.
                    CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(buff.getString("cusCode")).orElseThrow(
                            () -> new CusNotFindException(buff.getString("cusCode"))).getOutUPLevel_();
                    // Price visibility and editability follow the customer's price level here,
                    // while the packing-price fields further down follow the user-level setting in
                    // showInUP.
                    UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

                    {
                        // partCode is stored on the anonymous builder so that initRight and the
                        // warehouse dialog can use the same part code; initRight reads it after
                        // initFields has set it.
                        partCode = headIn.getString("PartCode_");
                        if (isOrderMenu) {
                            new DoubleField(form, Lang.as("原币小数位"), "Point1_").setHidden(true);
                            // An unknown currency falls back to 0 decimal places. The hidden
                            // Point1_ field carries the value to the page script.
                            int point1 = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class, headIn.getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                            form.current().setValue("Point1_", point1);
                        }
                    }

                    {
                        // 品名与规格合并显示，规格为空时只显示品名
                        new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                            String descSpec = rs.getString("Desc_");
                            String spec = rs.getString("Spec_");
                            // Spec_ is appended only when it is non-empty, so a missing spec
                            // leaves no trailing separator.
                            if (!"".equals(spec)) {
                                descSpec = descSpec + "，" + spec;
                            }
                            html.println(descSpec);
                        }).setReadonly(true);
                    }

                    {
                        new StringField(form, Lang.as("包装量"), "Rate1_")
                                .setReadonly(true);
                    }

                    {
                        new DoubleField(form, Lang.as("件数"), "Num1_")
                                .setOninput("Num1_oninput()")
                                .setOnclick("this.select()")
                                .setReadonly(showNum1 ? false : true);
                    }

                    {
                        new DoubleField(form, Lang.as("数量"), "Num_")
                                .setAutofocus(true)
                                .setOninput("Num_oninput()")
                                .setOnclick("this.select()");
                    }

                    {
                        // With upHide, the standard price, discount, sales price and amount fields
                        // are not created at all, not merely hidden.
                        if (upControl != UserPriceControlEnum.upHide) {
                            new DoubleField(form, Lang.as("标准价"), "GoodUP_")
                                    .setReadonly(true);
                        }
                    }

                    {
                        if (upControl != UserPriceControlEnum.upHide) {
                            new DoubleField(form, Lang.as("折数"), "Discount_")
                                    .setFormat("0.##")
                                    .setOninput("Discount_oninput()")
                                    .setReadonly(!(upControl == UserPriceControlEnum.upReadWrite));

                            new DoubleField(form, Lang.as("销售价"), "OriUP_")
                                    .setOninput("OriUP_oninput()")
                                    .setOnclick("this.select()")
                                    .setReadonly(!(upControl == UserPriceControlEnum.upReadWrite));

                            new DoubleField(form, Lang.as("金额"), "OriAmount_")
                                    .setReadonly(true);
                        }
                    }

                    {
                        if (salesSlip) {
                            StringField fdUnit1 = new StringField(form, Lang.as("包装单位"), "Unit1_");
                            fdUnit1.setReadonly(true);

                            AbstractField fdBoxOriUP = new DoubleField(form, Lang.as("包装单价"), "BoxOriUP_")
                                    .setOninput("BoxOriUP_oninput()")
                                    .setOnclick("this.select()")
                                    .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);

                            AbstractField fdBoxOriAmount = new DoubleField(form, Lang.as("包装金额"), "BoxOriAmount_")
                                    .setReadonly(true);

                            // With showInUP set to upHide, the packing price fields are still
                            // created but hidden, so their values stay in the form.
                            if (showInUP == UserPriceControlEnum.upHide) {
                                fdBoxOriUP.setHidden(true);
                                fdBoxOriAmount.setHidden(true);
                            }
                        }
                    }

                    {
                        // The warehouse fields are always created, and are hidden unless per-line
                        // warehouse control is enabled.
                        new StringField(form, Lang.as("仓别"), "CWCode_")
                                .setReadonly(true)
                                .setDialog("showPartCodePartStockDialog", partCode)
                                .setHidden(!cwctrl);

                        new DoubleField(form, Lang.as("仓存量"), "CurStock_")
                                .setReadonly(true)
                                .setHidden(!cwctrl);
                    }

                    {
                        new StringField(form, Lang.as("备注"), "Remark_");
                        new BooleanField(form, Lang.as("赠品"), "IsFree_")
                                .setOnclick("IsFree_onclick()");
                        new DoubleField(form, Lang.as("赠品数量"), "SpareNum_").setReadonly(true);
                        new DoubleField(form, Lang.as("已出数量"), "OutNum_").setReadonly(true);
                        new DoubleField(form, Lang.as("已出赠品"), "SpareOut_").setReadonly(true);
                        new StringField(form, Lang.as("订单单号"), "OrdNo_").setReadonly(true);
                        new StringField(form, Lang.as("订序"), "OrdIt_").setReadonly(true);
                        new StringField(form, Lang.as("促销包"), "SPNo_").setReadonly(true);

                        // The commission ratio field exists only for this one corp number.
                        if ("214001".equals(TFrmTranBC.this.getCorpNo())) {
                            new StringField(form, Lang.as("提成比例"), "SalesScale_").setReadonly(!(upControl == UserPriceControlEnum.upReadWrite));
                        }
                    }
                }
            }

            @Override
            public void beforePost(DataSet dataIn) {
                double tOriAmount = 0;
                // fetch() advances before each read, so first() rewinds the cursor and every
                // detail row is summed exactly once; an empty body yields a head Amount_ of 0.
                dataIn.first();
                while (dataIn.fetch()) {
                    tOriAmount += dataIn.getDouble("OriAmount_");
                }
                // The head total is rebuilt from the posted OriAmount_ values, so the head Amount_
                // always matches the sum of the detail rows being saved, e.g. rows of 12.5 and 7.5
                // give 20.0.
                dataIn.head().setValue("Amount_", tOriAmount);
            }

            @Override
            public void initRight(UIToolbar right) {
                PageHelp.get(right, "TFrmTranBC.modifyBody");

                UISheetUrl sheet = new UISheetUrl(right);
                // 商品替用
                UrlRecord url = sheet.addUrl();
                url.setName(Lang.as("商品替用"));
                url.setSite("TFrmTranBC.productReplace");
                url.putParam("partCode", partCode);
            }
        }.build(jspPage, this, "TFrmTranBC", "TAppTranBC.download", "TAppTranBC.modify");
    }

    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");
             TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsOD = obj.open(tbNo);
            // Several "it" parameters may be sent at once. With none sent, no row is deleted, but
            // modify still runs.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    // locate moves the cursor to the matching row, so delete removes that row.
                    // Item numbers with no match are skipped.
                    if (dsOD.locate("It_", it))
                        dsOD.delete();
                }
            }
            // The result message goes into the modify buffer so the redirected modify page can
            // show it.
            if (obj.modify())
                buff.setValue("msg", Lang.as("删除成功！"));
            else
                buff.setValue("msg", obj.getMessage());
        }
        return new RedirectPage(this, "TFrmTranBC.modify");
    }

    public IPage appendStep1() {
        // Defaults for the head-append step are stored before the redirect, and the append page
        // reads them back later. The local default out-warehouse is used both as the warehouse and
        // as the stock warehouse.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.appendHead")) {
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
            buff.setValue("localWHStock", localWHCode);
            // A missing "shopping" parameter is stored as false.
            buff.setValue("shopping", Boolean.valueOf(getRequest().getParameter("shopping")));
        }

        // The customer picker is set up to return to TFrmTranBC.appendHead after a customer is
        // chosen; the prior page and title in the buffer drive the picker screen.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode","0");
            buff.setValue("isEntrust", false);
            buff.setValue("selectTarget", "TFrmTranBC.appendHead");
            buff.setValue("proirPage", "TFrmTranBC");
            buff.setValue("selectTitle", Lang.as("选择客户"));
        }
        return new RedirectPage(this, "SelectCusInfo");
    }
}
