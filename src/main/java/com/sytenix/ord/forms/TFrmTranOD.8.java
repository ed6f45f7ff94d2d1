package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIText;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.WorkingException;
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
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetPartInfo;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Scope("prototype")
@Component
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {

    // 修改销售订单单身
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("修改销售订单单身"));

        // 读取可视化参数
        ReportOptions report = new ReportOptions(this);
        var showInUP = report.getShowInUP();
        // 开启多包装销售计价
        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        // 开启输入件数
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        // 是否订购汇率菜单
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        // 原币单价小数位数
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.OD);
        // 是否开启出货仓别控制
        boolean cwCtrl = EnableTranDetailCW.isOn(this);

        return new BuildModifyRecord() {
            @SuppressWarnings("deprecation")
            @Override
            public void initScript(UIComponent parent, UIFormVertical action) {
                DataRow headIn = action.current();
                jspPage.addScriptFile("js/ord/od/TFrmTranOD_modifyBody-3.js");
                jspPage.addScriptCode((html) -> {
                    // These header values are written straight into the script as literals.
                    // page_main gets the order Status_ to decide how the page behaves.
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", headIn.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record)
                    throws CusNotFindException, WorkingException {
                ReportOptions report = new ReportOptions(jspPage.getForm());

                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(jspPage.getForm(), CusInfoEntity.class);
                String cusCode = record.dataSet().head().getString("CusCode_");
                // A customer code missing from the cache aborts rendering with
                // CusNotFindException. The customer's price level decides which price fields
                // appear below.
                CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode)
                        .orElseThrow(() -> new CusNotFindException(cusCode))
                        .getOutUPLevel_();

                UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

                // 币别小数位
                if (isOrderMenu) {
                    new DoubleField(form, Lang.as("原币小数位"), "Point1_").setHidden(true);
                    int point = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class,
                                    record.getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_)
                            .orElse(0);
                    form.current().setValue("Point1_", point);
                }
                new StringField(form, Lang.as("品名规格"), "descSpec") //
                        .createText((rs, html) -> {
                            String descSpec = rs.getString("Desc_");
                            String spec = rs.getString("Spec_");
                            // Spec_ is appended only when it is not the empty string.
                            if (!"".equals(spec))
                                descSpec += "，" + spec;
                            html.println(descSpec);
                        }) //
                        .setReadonly(true);
                new DoubleField(form, Lang.as("数量"), "Num_") //
                        .setAutofocus(true) //
                        .setOninput("Num_oninput()") //
                        .setOnclick("this.select()");
                new StringField(form, Lang.as("包装量"), "Rate1_").setReadonly(true);
                new DoubleField(form, Lang.as("件数"), "Num1_") //
                        .setOninput("Num1_oninput()") //
                        .setOnclick("this.select()") //
                        .setReadonly(!showNum1);
                // 标准价
                if (upControl != UserPriceControlEnum.upHide)
                    new DoubleField(form, Lang.as("标准价"), "GoodUP_").setReadonly(true);

                var partInfo = new GetPartInfo(jspPage.getForm());
                try {
                    // AllowDiscount_ is refreshed from the current part data, not from the stored
                    // line, so the discount field follows the part's present setting. A missing
                    // part or a validation failure becomes WorkingException.
                    record.setValue("AllowDiscount_",
                            partInfo.lookup(record.getString("PartCode_")).getAllowDiscount_());
                } catch (PartNotFindException | DataValidateException e) {
                    throw new WorkingException(e.getMessage());
                }
                int allowDiscount = record.getInt("AllowDiscount_");

                // 折数
                if (upControl != UserPriceControlEnum.upHide) {
                    AbstractField discount = new DoubleField(form, Lang.as("折数"), "Discount_") //
                            .setFormat("0.##") //
                            .setOninput("Discount_oninput()") //
                            .setReadonly(upControl != UserPriceControlEnum.upReadWrite);
                    // Only parts flagged 1 keep an editable discount. Any other value makes it
                    // read-only and adds a warning mark, even for users with read-write price
                    // rights.
                    if (allowDiscount == 1) {
                        discount.setOnclick("this.select()");
                    } else {
                        discount.setReadonly(true);
                        discount.setMark(new UIText().setText(Lang.as("当前商品不允许打折！")));
                    }
                }

                // 打折信息
                StringField col1 = new StringField(form, Lang.as("打折信息"), "DiscountInfo", 5);
                col1.createText((re, html) -> {
                    // Only 0 is shown as "not allowed". Any other value, including ones other than
                    // 1, is shown as allowed.
                    if (re.getInt("AllowDiscount_") == 0) {
                        html.print(Lang.as("不允许打折"));
                    } else {
                        html.print(Lang.as("允许打折"));
                    }
                }).setReadonly(true);

                // 原币单价
                if (upControl != UserPriceControlEnum.upHide) {
                    new DoubleField(form, Lang.as("销售价"), "OriUP_") //
                            .setOninput("OriUP_oninput()") //
                            .setOnclick("this.select()") //
                            .setReadonly(upControl != UserPriceControlEnum.upReadWrite);
                    // 原币金额
                    new DoubleField(form, Lang.as("金额"), "OriAmount_").setReadonly(true);
                }
                // 货品多包装
                if (salesSlip) {
                    StringField fdUnit1 = new StringField(form, Lang.as("包装单位"), "Unit1_");
                    fdUnit1.setReadonly(true);

                    AbstractField fdBoxOriUP = new DoubleField(form, Lang.as("包装单价"), "BoxOriUP_") //
                            .setOninput("BoxOriUP_oninput()") //
                            .setOnclick("this.select()") //
                            .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                    AbstractField fdBoxOriAmount = new DoubleField(form, Lang.as("包装金额"), "BoxOriAmount_")
                            .setReadonly(true);
                    if (showInUP == UserPriceControlEnum.upHide) {
                        fdBoxOriUP.setHidden(true);
                        fdBoxOriAmount.setHidden(true);
                    }
                }
                // 仓别
                new StringField(form, Lang.as("仓别"), "CWCode_") //
                        .setReadonly(true) //
                        .setDialog("showPartCodePartStockDialog", record.getString("PartCode_")) //
                        .setHidden(!cwCtrl);
                // 备注
                new StringField(form, Lang.as("备注"), "Remark_");
                // 赠品
                new BooleanField(form, Lang.as("赠品"), "IsFree_") //
                        .setOnclick("IsFree_onclick()");
                // 赠品数量
                new DoubleField(form, Lang.as("赠品数量"), "SpareNum_") //
                        .setReadonly(true);
                // 计划交期
                new StringField(form, Lang.as("计划交期"), "OutDate_") //
                        .setReadonly(true) //
                        .createText((data, html) -> html.print(record.getFastDate("OutDate_").getDate()));
                // 已出数量
                new DoubleField(form, Lang.as("已出数量"), "OutNum_") //
                        .setReadonly(true);
                // 已出赠品
                new DoubleField(form, Lang.as("已出赠品"), "SpareOut_") //
                        .setReadonly(true);
                // 结案否
                StringField finish = new StringField(form, Lang.as("结案否"), "IsFinish");
                finish.setReadonly(true);
                finish.createText((rs, html) -> {
                    // Finish_ values outside 0..2 are printed as the raw number.
                    int f = record.getInt("Finish_");
                    switch (f) {
                        case 0 -> html.print(Lang.as("未完成"));
                        case 1 -> html.print(Lang.as("已完成"));
                        case 2 -> html.print(Lang.as("已结案"));
                        default -> html.print(f + "");
                    }
                });
                // 客户订单号
                new StringField(form, Lang.as("客户订单号"), "CusPurNo_") //
                        .setReadonly(true);
                // 订序
                new StringField(form, Lang.as("订序"), "CusPurIt_") //
                        .setReadonly(true);

                new StringField(form, Lang.as("促销包"), "SPNo_") //
                        .setReadonly(true);
            }

            @Override
            public void beforePost(DataSet dataIn) {
                // The header Amount_ is rebuilt as the plain sum of every body OriAmount_ before
                // posting. Example: lines of 10.5 and 4.5 store 15.0. An empty body stores 0.
                double tOriAmount = 0;
                for (dataIn.first(); dataIn.fetch(); ) {
                    tOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", tOriAmount);
            }

            @Override
            public void initRight(UIToolbar right) {
                PageHelp.get(right, "TFrmTranOD.modifyBody");
            }

        }.build(jspPage, this, "TFrmTranOD", "TAppTranOD.download", "TAppTranOD_modify");
    }

    /**
     * Renumbers the body lines of the order held in the user's "TFrmTranOD.modify" buffer by
     * description and spec, then saves through TAppTranOD_modify. Success or failure is reported
     * via the buffer's msg and a redirect back to the modify page.
     */
    public IPage setItByDesc() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranOD.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty tbNo means the modify buffer holds no order, so the message is shown on
            // this page instead of redirecting. The %s in the message is then empty.
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的%s单号！"), tbNo));
                return jspPage;
            }
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                // The message is stored in the shared buffer so the modify page can display it
                // after the redirect.
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
            DataSet dataOut = svr1.dataOut();

            DataSet ds = new DataSet();
            // First pass: rows whose UPControl_ is below zero move out of dataOut into ds. They
            // keep their relative order but are numbered after every normal row.
            while (dataOut.fetch()) {
                if (dataOut.getInt("UPControl_") < 0) {
                    ds.append();
                    ds.copyRecord(dataOut.current());
                    // Deleting while iterating with fetch() relies on fetch() resuming at the
                    // record that moved into the deleted slot. Rows with a negative UPControl_ are
                    // set aside in ds so they can be appended after all other rows.
                    dataOut.delete();
                }
            }

            DataSet dataSort = new DataSet();
            // Only the remaining normal rows are sorted, by Desc_ and then Spec_. The set-aside
            // rows are never sorted and always follow them.
            dataOut.setSort("Desc_", "Spec_");
            for (dataOut.first(); dataOut.fetch(); ) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                // It_ is renumbered from the position in dataSort, so line numbers run 1..n
                // without gaps. Example: 3 normal rows and 2 set-aside rows give It_ 1,2,3 to the
                // sorted rows and 4,5 to the set-aside ones.
                dataSort.setValue("It_", dataSort.recNo());
            }
            // ds must be rewound before the loop, because its cursor sits on the last appended
            // record after the first pass.
            ds.first();
            while (ds.fetch()) {
                dataSort.append();
                dataSort.copyRecord(ds.current());
                dataSort.setValue("It_", dataSort.recNo());
            }

            // The head is copied from dataOut after the body loops, so the modify service gets the
            // original order header with the renumbered body.
            dataSort.head().copyValues(dataOut.head());

            ServiceSign svr2 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataSort);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("按品名规格重排序号成功！"));
            }
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    /**
     * Like setItByDesc, but the row order comes from the getSortData service instead of a local
     * sort.
     */
    public IPage setSortByClassDesc() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranOD.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的单号%s！"), tbNo));
                return jspPage;
            }

            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.getSortData.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOD.modify");
            }

            DataSet dataOut = svr1.dataOut();

            // Same split as setItByDesc: rows with a negative UPControl_ go to the end of the
            // list. The service's own order is kept here because setSort is never called.
            DataSet ds = new DataSet();
            while (dataOut.fetch()) {
                if (dataOut.getInt("UPControl_") < 0) {
                    ds.append();
                    ds.copyRecord(dataOut.current());
                    dataOut.delete();
                }
            }

            DataSet dataSort = new DataSet();
            // No setSort is applied, so the order returned by getSortData decides the final
            // numbering of the normal rows.
            for (dataOut.first(); dataOut.fetch(); ) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                dataSort.setValue("It_", dataSort.recNo());
            }
            ds.first();
            while (ds.fetch()) {
                dataSort.append();
                dataSort.copyRecord(ds.current());
                dataSort.setValue("It_", dataSort.recNo());
            }

            dataSort.head().copyValues(dataOut.head());

            ServiceSign svr2 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataSort);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("按类别及品名规格排序成功！"));
            }
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    // 更新品名规格
    public IPage updateDescSpec() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranOD.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format(Lang.as("缓存出错，找不到要修改的单号%s！"), tbNo));
                return jspPage;
            }

            ServiceSign svr = TradeServices.TAppTranOD.updateDescSpec.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("品名规格更新成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranOD.modify");
    }

    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TFrmTranOD", Lang.as("销售订单"));
        page.setOwnerPage("TFrmTranOD");
        page.setAction("TFrmTranOD.setExecuteCustomGrid");
        page.call();
        return page;
    }

    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", Lang.as("销售管理"));
        page.addMenuPath("TFrmTranOD", Lang.as("销售订单"));
        page.addMenuPath("TFrmTranOD.modify", Lang.as("修改销售订单"));
        page.setOwnerPage("TFrmTranOD.modify");
        page.setAction("TFrmTranOD.setCustomGrid");
        page.call();
        return page;
    }

    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranOD.modify"}); TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsOD = obj.open(tbNo);
            // The "it" parameters hold line numbers to delete. Numbers with no matching line are
            // skipped, and no parameters at all still saves the order unchanged.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsOD.locate("It_", it)) {
                        dsOD.delete();
                    }
                }
            }
            if (obj.modify())
                buff.setValue("msg", Lang.as("删除成功！"));
            else
                buff.setValue("msg", obj.getMessage());
        }
        return new RedirectPage(this, "TFrmTranOD.modify");
    }

    /**
     * Prepares the buffers for starting a new order: the default outgoing warehouse and the
     * shopping flag for appendHead. Customer selection is then set up to continue to
     * TFrmTranOD.appendHead.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranOD.appendHead"})) {
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
            buff.setValue("localWHStock", localWHCode);
            // A missing or non-"true" shopping parameter is stored as false.
            buff.setValue("shopping", Boolean.valueOf(getRequest().getParameter("shopping")));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "SelectCusInfo"})) {
            buff.setValue("salesMode", "0");
            buff.setValue("selectTarget", "TFrmTranOD.appendHead");// 当确认后弹出的页面
            buff.setValue("proirPage", "TFrmTranOD");// 返回的上一页
            buff.setValue("selectTitle", Lang.as("选择客户"));// 选取客户的窗口
        }
        return new RedirectPage(this,
                "SelectCusInfo");
    }

}
