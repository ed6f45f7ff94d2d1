/*
 * Runs a supermarket retail bill workflow for handheld scanners. It covers a phone list of bills,
 * creating a draft bill, adding, viewing, changing and deleting lines by barcode, saving the
 * remark, checkout, and a customer-then-member selection that reprices the bill. Handlers share
 * per-user MemoryBuffer entries keyed by the form name plus a suffix: the ".modify" entry holds
 * the current tbNo that the scan, delete, bill and setCardNo handlers read, and a one-shot "msg"
 * also travels through these entries. Line edits download the whole bill through
 * TAppTranBE.download, change the returned DataSet in memory and send it back through
 * TAppTranBE.modify. JSON handlers answer with a ScanResult, while saveData and deleteBody print a
 * ResultMessage to the response and return null.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UILi;
import cn.cerc.ui.vcl.UIP;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UICheckBox;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.page.JspPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.GetVipProductPrice;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so per-request state such as
 * the request and response is never shared between calls.
 */
@Webform(module = "TRetail", name = "零售单(超市专用)", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmMarketBE extends CustomForm {
    // 主页
    public IPage execute() {
        // The desktop entry renders only a notice, shown both in the help section and as the page
        // message; the working bill list is built by execute_phone.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("零售单(超市专用)"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("零售单（超市专用）专门为手持设备定制，不支持在电脑上使用"));
        jspPage.setMessage(Lang.as("零售单（超市专用）专门为手持设备定制，不支持在电脑上使用"));
        return jspPage;
    }

    //移动页面主页
    public IPage execute_phone() {
        // Phone entry: lists bills that match the search form, sorted by bill number, each linking
        // to modify.
        UICustomPage jspPage = new UICustomPage(this);

        // 头部
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("零售单(超市)"));
        // 脚部
        UIFooter footer = jspPage.getFooter();
        // The footer button targets append, which creates a draft bill and redirects straight to
        // its modify page.
        footer.addButton(Lang.as("增加"), "FrmMarketBE.append");
        // 提示信息
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("专用于手持设备扫码作业"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmMarketBE.class.getSimpleName())) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // The search row starts with Status_ "0", so a first visit lists only draft bills; in
            // the option list below, "" means all statuses and "-1" means voided.
            DataRow dataIn = new DataRow().setValue("Status_", "0");
            search.action("FrmMarketBE").buffer(buff).dataRow(dataIn).strict(false);
            // 搜索长按、点击以及相关条件
            search.templateId(getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock( //
                    new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("单据状态"), "Status_")
                            .toMap("", Lang.as("所有单据")) //
                            .toMap("0", Lang.as("草稿状态")) //
                            .toMap("1", Lang.as("生效状态")) //
                            .toMap("-1", Lang.as("作废状态"))));
            // 加载配置的条件，并读取调用的出参
            search.loadConfig(this);
            // readAll fills the search row from a request submitted under "submit", replacing the
            // defaults set above where fields match.
            search.readAll(getRequest(), "submit");

            // 获取在线单据信息，默认查询当天
            DataRow headIn = DataRow.of( //
                    "TBDate_From", new FastDate(), //
                    "TBDate_To", new FastDate());
            // Both dates default to today; copyValues then lays the search row over them, so any
            // matching field posted by the search form replaces these defaults.
            headIn.copyValues(search.dataRow());
            // On failure the page shows only the service message and no grid is built.
            ServiceSign svr = TradeServices.TAppTranBE.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Bill numbers sort descending, so the highest number is listed first.
            dataOut.setSort(new String[]{"TBNo_ DESC"});
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, "", "TBNo_", "Status_");
            // Each bill number links to modify, with tbNo as the only parameter.
            col1.createUrl((DataRow record, UrlRecord url) -> {
                url.setSite("FrmMarketBE.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            VipField col2 = new VipField(grid, Lang.as("会员"), "CardNo_", "CardName_");
            DoubleField col3 = new DoubleField(grid, Lang.as("金额"), "TOriAmount_");
            StringField col4 = new StringField(grid, Lang.as("备注"), "Remark_");
            //设置手机和平板的布局
            if (this.getClient().isPhone()) {
                // Grid lines are laid out only for phone clients, and UINoData is added when the
                // result set is empty.
                if (dataOut.eof())
                    new UINoData(jspPage.getContent());
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
            //展示提示信息
            String msg = jspPage.getValue(buff, "msg");
            // append stores its failure text as msg in this buffer. The text is cleared after
            // display, so a refresh does not show it again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 增加单头
    public IPage append() throws CusNotFindException {
        // Creates a draft bill for the default member card and redirects to modify with the new
        // number. Any service failure is stored as msg in this form's buffer, and the user is sent
        // back to the list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmMarketBE.class.getSimpleName())) {

            // The default member card supplies both the card number and the customer code for the
            // new bill.
            ServiceSign svrCard = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
            if (svrCard.isFail()) {
                buff.setValue("msg", svrCard.message());
                return new RedirectPage(this, "FrmMarketBE");
            }
            //获取默认的会员卡和客户
            DataRow record = svrCard.dataOut().head();
            String cardNo = record.getString("CardNo_");
            String cusCode = record.getString("CusCode_");
            //判断是否配置本地仓库，是的话使用本地作为出货仓库
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            // A configured local warehouse is used when it is non-blank after trimming; otherwise
            // the corporate default is used. For example, "  " falls back to the default
            // warehouse.
            String whCode = localWHCode.trim().isEmpty() != true ? localWHCode : DefaultCWCode.getString(this);

            //增加零售单单头
            DataRow headIn = new DataRow();
            // The header gets a new GUID and the BE bill type. No bill number is set here; it is
            // read back from the append output.
            headIn.setValue("ID_", Utils.newGuid());
            headIn.setValue("TB_", TBType.BE.name());
            // The card's customer is both the buyer and the receiver.
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("RecCode_", cusCode);
            //根据配置项获取业务员
            if (SalesValueByCusInfo.isOn(this)) {
                // With the option on, the salesperson is the customer's own sales code, and a
                // customer missing from the cache throws CusNotFindException out of this handler.
                // With the option off, the current user becomes the salesperson.
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                String salesCode = cusList.get(cusCode)
                        .orElseThrow(() -> new CusNotFindException(cusCode))
                        .getSalesCode_();
                headIn.setValue("SalesCode_", salesCode);
            } else {
                headIn.setValue("SalesCode_", this.getUserCode());
            }
            headIn.setValue("WHCode_", whCode);
            // The draft starts with zero amount, cash and tax, pay type 1, status 0, not final, in
            // CNY at exchange rate 1, and is dated today.
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("PayType_", 1);
            headIn.setValue("OrdType_", 0);
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("Tax_", 0);
            headIn.setValue("ExRate_", 1);
            headIn.setValue("CashAmount_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("CorpNo_", this.getCorpNo());
            headIn.setValue("Final_", false);
            headIn.setValue("CardNo_", cardNo);
            // The append service returns the stored header; only TBNo_ is taken from it.
            ServiceSign svrAppend = TradeServices.TAppTranBE.append.callLocal(this, headIn);
            if (svrAppend.isFail()) {
                buff.setValue("msg", svrAppend.message());
                return new RedirectPage(this, "FrmMarketBE");
            }
            //跳转至零售单修改页
            String tbNo = svrAppend.dataOut().head().getString("TBNo_");
            // The new bill number becomes the tbNo parameter of the modify URL.
            UrlRecord url = new UrlRecord();
            url.setSite("FrmMarketBE.modify");
            url.putParam("tbNo", tbNo);
            return new RedirectPage(this, url.getUrl());
        }
    }

    // 修改主页
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMarketBE", Lang.as("零售单(超市专用)"));
        header.setPageTitle(Lang.as("修改零售单"));

        // 零售单文件
        UIComponent document = jspPage.getContent();
        // Page building and bill operations are handed to FrmMarketBE_modify_document; the three
        // setters name the download, modify and status services it is given.
        FrmMarketBE_modify_document build = new FrmMarketBE_modify_document(this, jspPage, document);
        build.setServiceDownload("TAppTranBE.download");
        build.setServiceModify("TAppTranBE.modify");
        build.setServiceUpdateStatus("TAppTranBE.update_status");

        return build.execute();
    }

    //修改保存单据备注
    public IPage saveData() throws IOException {
        // Saves only the remark. It parses the JSON "data" parameter, takes Remark_ from its head,
        // writes it onto a freshly downloaded bill and sends the whole bill to modify. The result
        // is printed directly and null is returned, so no page is rendered.
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        // setJson parses the posted text; head() below reads the first record of that parsed data.
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmMarketBE.class.getSimpleName() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // A blank tbNo in the .modify buffer stops the save, and the printed result stays
            // unsuccessful.
            if ("".equals(tbNo)) {
                result.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(result);
                return null;
            }
            //获取表头
            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                result.setMessage(svr1.message());
                this.getResponse().getWriter().print(result);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            DataRow record = dataSet.head();
            String remark = record.getString("Remark_");
            // Only Remark_ is copied from the posted data; any other posted fields are ignored.
            dataOut.head().setValue("Remark_", remark);
            //调用修改服务
            ServiceSign svr2 = TradeServices.TAppTranBE.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                result.setMessage(svr2.message());
            } else {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            }
            this.getResponse().getWriter().print(result);
        }
        return null;
    }

    // 删除零售单详情
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmMarketBE.class.getSimpleName() + ".modify");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            // Opens the current bill through TFrmTranBERecord and removes each line whose It_
            // matches a repeated "it" parameter. Values that match no line are skipped, and modify
            // is still called when no "it" is posted.
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dataSet = obj.open(tbNo);
            String[] its = this.getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    // locate moves to the line with that It_, and delete removes that row before
                    // the bill is saved.
                    if (dataSet.locate("It_", it)) {
                        dataSet.delete();
                    }
                }
            }
            // The outcome of modify decides the printed ResultMessage; null is returned because
            // the response is already written.
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功"));
            }
            this.getResponse().getWriter().print(rm);
            return null;
        }
    }

    //扫码主页
    public IPage scanHome() {
        // A static instruction card shown before scanning; no bill data is read.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TWebScanBarcode.css");
        UIDiv card = new UIDiv(jspPage.getContent());
        card.setCssClass("card");
        // card 头部
        UIP cardTitle = new UIP(card);
        cardTitle.setText(Lang.as("操作说明"));
        // card 内容
        UILi cardList = new UILi(card);
        UILi cardLi1 = new UILi(cardList);
        cardLi1.setText(Lang.as("1、按住设备扫描开关，将红外线指向条码"));
        UILi cardLi2 = new UILi(cardList);
        cardLi2.setText(Lang.as("2、如果需要添加赠品，请先勾选赠品开关"));
        UILi cardLi3 = new UILi(cardList);
        cardLi3.setText(Lang.as("3、如果需要手动输入，请点击右上角键盘"));
        return jspPage;
    }

    //扫码查看
    public IPage scanView() {
        // Shows the bill line that matches the scanned barcode and the gift flag. An empty barcode
        // only sets a message and does not return.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TWebScanBarcode.css");
        // 扫码数据
        String barcode = this.getRequest().getParameter("barcode");
        if (barcode == null || "".equals(barcode)) {
            jspPage.setMessage(Lang.as("商品条码不允许为空"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmMarketBE.class.getSimpleName() + ".modify")) {
            // tbNo comes from the .modify buffer; when it is blank, the page asks the user to
            // reopen the form.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错请重新打开零售单(超市专用)进行扫描"));
                return jspPage;
            }
            //获取零售单详情
            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            // 获取商品code
            ScanResult result = new ScanResult();
            // isSpare is true only when the parameter is exactly "true"; any other value, or none,
            // means a normal sale line.
            String partCode = this.getPartCodeByBar(result, barcode);
            //获取是否为赠品的标识（赠品标识为true）
            boolean isSpare = "true".equals(this.getRequest().getParameter("isSpare"));
            // 商品描述规格属性
            String descSpec = "";
            // 数量
            String num = "";
            // 价格
            String oriUp = "";
            // 金额
            String oriAmount = "";
            // 赠品
            String isFree = "";

            //判断是否存在对应商品
            if (dataOut.locate("PartCode_;IsFree_", partCode, isSpare)) {
                //显示商品的详情：商品名字 数量 单价 总价 是否为赠品
                DataRow record = dataOut.current();
                // Lines are matched on both PartCode_ and IsFree_, so a product can be on a bill
                // twice, once as a gift and once as a sale. Desc_ and Spec_ are joined with a
                // full-width comma, so "Milk" and "1L" show as "Milk，1L", and an empty Spec_ adds
                // nothing.
                descSpec = record.getString("Desc_");
                String spec = record.getString("Spec_");
                if (!"".equals(spec)) {
                    descSpec += "，" + spec;
                }
                num = record.getString("Num_");
                oriUp = record.getString("OriUP_");
                oriAmount = record.getString("OriAmount_");
                isFree = record.getBoolean("IsFree_") ? Lang.as("是") : Lang.as("否");
            } else {
                // With no match, all display values stay empty strings, and the card below is
                // still drawn with blanks.
                jspPage.setMessage(Lang.as("单据中找不到当前商品"));
            }

            // 商品信息ul
            UIDiv card = new UIDiv(jspPage.getContent());
            card.setCssClass("card");
            // card 头部
            UIP cardTitle = new UIP(card);
            cardTitle.setText(Lang.as("商品信息"));
            // card 内容
            UILi cardList = new UILi(card);
            UILi cardLi1 = new UILi(cardList);
            cardLi1.setText(String.format(Lang.as("品名规格：%s"), descSpec));
            UILi cardLi2 = new UILi(cardList);
            cardLi2.setText(String.format(Lang.as("数量：%s"), num));
            UILi cardLi3 = new UILi(cardList);
            cardLi3.setText(String.format(Lang.as("单价：%s"), oriUp));
            UILi cardLi4 = new UILi(cardList);
            cardLi4.setText(String.format(Lang.as("金额：%s"), oriAmount));
            UILi cardLi5 = new UILi(cardList);
            cardLi5.setText(String.format(Lang.as("赠品：%s"), isFree));

        }
        return jspPage;
    }

    //扫码后添加商品
    public IPage scanAppend() throws IOException, CusNotFindException, PartNotFindException, WorkingException, DataValidateException {
        // JSON handler for one scan. It checks the barcode, resolves it to a part code, merges it
        // into the bill through appendBody, then downloads the bill again to report the stored
        // line.
        JsonPage jsonPage = new JsonPage(this);
        ScanResult result = new ScanResult();
        // 扫码数据
        String barcode = this.getRequest().getParameter("barcode");
        if (barcode == null || "".equals(barcode)) {
            result.setMessage(Lang.as("条码不允许为空"));
            result.setResult(false);
            return jsonPage.setData(result);
        }
        // From here on, every reply carries the barcode it was given.
        result.add("barcode", barcode);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmMarketBE.class.getSimpleName() + ".modify")) {

            // This JspPage is created only to read tbNo from the buffer through getValue.
            JspPage owner = new JspPage(this);
            // 主键tbNo
            String tbNo = owner.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                result.setMessage(Lang.as("缓存出错请重新打开零售单(超市专用)进行扫描"));
                result.setResult(false);
                return jsonPage.setData(result);
            }

            //获取单据详情数据
            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                result.setMessage(svr1.message());
                result.setResult(false);
                return jsonPage.setData(result);
            }
            DataSet dataOut1 = svr1.dataOut();

            // 获取商品code
            String partCode = this.getPartCodeByBar(result, barcode);
            //获取是否为赠品
            boolean isSpare = "true".equals(this.getRequest().getParameter("isSpare"));
            //添加商品并保存
            this.appendBody(dataOut1, partCode, isSpare, result);
            // appendBody reports service failures through result rather than by throwing, so its
            // message is returned as it stands.
            if (!result.getResult())
                return jsonPage.setData(result);

            //重新获取单据详情，再取出新商品的详情
            ServiceSign svr2 = TradeServices.TAppTranBE.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));

            if (svr2.isFail()) {
                result.setMessage(svr2.message());
                result.setResult(false);
                return jsonPage.setData(result);
            }
            DataSet dataOut2 = svr2.dataOut();

            // The bill is reloaded so the reply shows the quantity the service actually stored.
            if (dataOut2.locate("PartCode_;IsFree_", partCode, isSpare)) {
                DataRow record = dataOut2.current();
                // Num_ is formatted with "0.##", so 3.0 is sent as "3" and 2.5 stays "2.5".
                result.add("Num_",
                        Utils.formatFloat("0.##", record.getDouble("Num_")));
                result.add("IsFree_", record.getBoolean("IsFree_"));

                String descSpec = record.getString("Desc_");
                String spec = record.getString("Spec_");
                if (!"".equals(spec)) {
                    descSpec += "，" + spec;
                }
                result.add("descSpec", descSpec);

                result.setMessage(Lang.as("商品添加成功"));
                result.setResult(true);
            } else {
                // A line that cannot be found after a successful save is still reported as a
                // failure.
                result.setMessage(Lang.as("商品添加失败"));
                result.setResult(false);
            }
            return jsonPage.setData(result);
        }
    }

    //修改扫码
    public IPage scanModify() {
        // Sets a line's quantity to the posted num instead of adding to it. num defaults to 0 when
        // missing or unparseable, and the whole bill is saved through modify.
        JsonPage jsonPage = new JsonPage(this);
        ScanResult result = new ScanResult();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmMarketBE.class.getSimpleName() + ".modify")) {
            JspPage owner = new JspPage(this);
            String tbNo = owner.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                result.setMessage(Lang.as("缓存出错请重新打开零售单(超市专用)进行扫描"));
                result.setResult(false);
                return jsonPage.setData(result);
            }
            //调用后台零售单服务，来获取零售单详情
            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                result.setMessage(svr1.message());
                result.setResult(false);
                return jsonPage.setData(result);
            }
            DataSet dataOut1 = svr1.dataOut();
            // 获取Barcode
            String barcode = this.getRequest().getParameter("barcode");
            result.add("barcode", barcode);
            // 获取partCode
            String partCode = this.getPartCodeByBar(result, barcode);
            // 获取要修改商品的数量
            double num = Utils.strToDoubleDef(this.getRequest().getParameter("num"), 0);
            //判断是否为赠品
            boolean isSpare = "true".equals(this.getRequest().getParameter("isSpare"));
            //遍历单中找到要修改的数据
            if (!dataOut1.locate("PartCode_;IsFree_", partCode, isSpare)) {
                result.setMessage(Lang.as("商品修改失败"));
                result.setResult(false);
                return jsonPage.setData(result);
            } else {

                // Num_ is overwritten; SpareNum_ follows Num_ for gift lines and is 0 for sale
                // lines.
                dataOut1.setValue("Num_", num);
                dataOut1.setValue("SpareNum_", isSpare ? dataOut1.getDouble("Num_") : 0);
                // A Rate1_ of 0 is replaced by 1 before dividing, so Num1_ then equals Num_. For
                // example, Num_ 12 with Rate1_ 6 gives Num1_ 2.
                if (dataOut1.getDouble("Rate1_") == 0)
                    dataOut1.setValue("Rate1_", 1);
                dataOut1.setValue("Num1_",
                        dataOut1.getDouble("Num_") / dataOut1.getDouble("Rate1_"));
                String descSpec = dataOut1.getString("Desc_");
                String spec = dataOut1.getString("Spec_");
                if (!"".equals(spec)) {
                    descSpec += "，" + spec;
                }
                result.add("descSpec", descSpec);
                result.add("IsFree_", isSpare);
            }

            ServiceSign svr2 = TradeServices.TAppTranBE.modify.callLocal(this, dataOut1);
            if (svr2.isOk()) {
                result.setMessage(Lang.as("商品修改成功"));
                // The reply returns the requested num, not a value reloaded from the bill as
                // scanAppend does.
                result.add("Num_", num);
                result.setResult(true);
            } else {
                result.setMessage(svr2.message());
                result.setResult(false);
            }
            return jsonPage.setData(result);
        }
    }

    //删除商品
    public IPage scanDelete() {
        // Removes the line that matches the barcode and gift flag, then sends the edited bill to
        // modify.
        JsonPage jsonPage = new JsonPage(this);
        ScanResult result = new ScanResult();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmMarketBE.class.getSimpleName() + ".modify")) {
            JspPage owner = new JspPage(this);
            String tbNo = owner.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                result.setMessage(Lang.as("缓存出错请重新打开零售单(超市专用)进行扫描"));
                result.setResult(false);
                return jsonPage.setData(result);
            }
            //调用后台零售单服务，来获取零售单详情
            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                result.setMessage(svr1.message());
                result.setResult(false);
                return jsonPage.setData(result);
            }
            DataSet dataOut1 = svr1.dataOut();
            // 获取Barcode
            String barcode = this.getRequest().getParameter("barcode");
            // 获取partCode
            String partCode = this.getPartCodeByBar(result, barcode);
            //获取是否为赠品
            boolean isSpare = "true".equals(this.getRequest().getParameter("isSpare"));
            // With no matching line, nothing is sent to modify and the reply is a failure.
            if (!dataOut1.locate("PartCode_;IsFree_", partCode, isSpare)) {
                result.setMessage(Lang.as("商品删除失败"));
                result.setResult(false);
                return jsonPage.setData(result);
            }
            // 删除商品
            dataOut1.delete();

            // The reply reflects only whether this modify call succeeded.
            ServiceSign svr2 = TradeServices.TAppTranBE.modify.callLocal(this, dataOut1);
            if (svr2.isOk()) {
                result.setMessage(Lang.as("商品删除成功"));
                result.setResult(true);
            } else {
                result.setMessage(svr2.message());
                result.setResult(false);
            }
            return jsonPage.setData(result);
        }
    }

    //零售单结账画面
    public IPage bill() {
        // Checkout page. Without an opera parameter, it shows the bill together with the member's
        // outstanding balance. With opera "modify" or "finish", it writes the payment fields onto
        // the header and saves the bill, and "finish" also tries to make the bill effective.
        UICustomPage jspPage = new UICustomPage(this);
        // 头部
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMarketBE", Lang.as("零售单"));
        header.addLeftMenu("FrmMarketBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("零售单结账"));
        // 表单
        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmMarketBE.bill");

        // 脚部
        UIFooter footer = jspPage.getFooter();
        // Both buttons submit the same form and differ only in the opera value they pass.
        footer.addButton(Lang.as("保存"), "javascript:submitForm('search','modify')");
        footer.addButton(Lang.as("保存&生效"), "javascript:submitForm('search','finish')");

        // 说明部份
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("现金收款金额必须输入，若为0，则全部记入应收账款"));
        }

        // The hidden localWHStock field is not read back anywhere in this handler.
        new StringField(form, "localWHStock", "localWHStock").setHidden(true);

        // Code_ is read-only. On display it holds a text label, and on save its posted value goes
        // through strToIntDef with 1 as the fallback.
        AbstractField col1 = new StringField(form, Lang.as("付款方式"), "Code_");
        col1.setReadonly(true);
        AbstractField col2 = new DoubleField(form, Lang.as("本单金额"), "TOriAmount_");
        col2.setReadonly(true);
        AbstractField col3 = new DoubleField(form, Lang.as("历史欠款"), "HistAmount_");
        col3.setReadonly(true);
        AbstractField col4 = new DoubleField(form, Lang.as("应收累计"), "CashAmount_");
        col4.setReadonly(true);
        // Cash received gets focus on load. Change, card amount and collection amount are the
        // other editable number fields.
        AbstractField col5 = new DoubleField(form, Lang.as("现金收款"), "PayAmount_");
        col5.setHtmType("number");
        col5.setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder(Lang.as("请输入正确的数字"));
        col5.setOnclick("this.select()");
        col5.setAutofocus(true);
        AbstractField col6 = new DoubleField(form, Lang.as("找零金额"), "GiveAmount_");
        col6.setPattern("^[0-9]+(.[0-9]{0,2})?$").setOnclick("this.select()");
        col6.setHtmType("number");
        AbstractField col7 = new StringField(form, Lang.as("刷卡账户"), "BankName_");
        // The card account and collecting company are read-only and are filled through their
        // dialogs.
        col7.setReadonly(true).setDialog("showsaBankNameDialog", "false");
        AbstractField col8 = new DoubleField(form, Lang.as("刷卡金额"), "BankAmount_");
        col8.setPattern("^[0-9]+(.[0-9]{0,2})?$").setOnclick("this.select()");
        col8.setHtmType("number");
        CodeNameField col9 = new CodeNameField(form, Lang.as("代收企业"), "FastCorpNo_");
        col9.setReadonly(true).setDialog("showFastCorpDialog", "1");
        col9.setNameField("FastName_");
        AbstractField col10 = new DoubleField(form, Lang.as("代收金额"), "FastAmount_");
        col10.setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder(Lang.as("请输入正确的数字"));
        col10.setOnclick("this.select()");
        col10.setHtmType("number");
        // readAll loads posted values into the fields; the getters used in the save branch below
        // return those values.
        form.readAll();


        jspPage.addScriptFile("js/retail/FrmMarketBE_bill.js");
        jspPage.addScriptCode(html -> {
            // The page script's entry function receives the form id.
            html.println("page_main('%s');", form.getId());
        });

        // buff 存放零售单编号
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    getUserCode(), FrmMarketBE.class.getSimpleName() + ".modify")) {
                // 主键tbNo
                String tbNo = jspPage.getValue(buff, "tbNo");
                // A blank tbNo stops checkout with a message before anything is downloaded.
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("缓存出错，找不到要修改的零售单单号！"));
                    return jspPage;
                }

                //获取零售单详情
                ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                DataSet dsBE = svr1.dataOut();
                DataRow headBE = dsBE.head();

                // 保存资料
                String submit = this.getRequest().getParameter("opera");

                //保存或生效的处理办法，若submit为空，则只获取零售单用来在前端显示
                if (submit != null && !"".equals(submit)) {

                    // A non-numeric posted Code_, such as the label set on display, gives payType
                    // 1. payType 0 skips the card and collection fields below.
                    int payType = Utils.strToIntDef(col1.getString(), 1);
                    //记录最新的应收款
                    Double cashAmount = col5.getDouble() - col6.getDouble();
                    headBE.setValue("PayType_", payType);
                    //应收累计
                    headBE.setValue("CashAmount_", cashAmount);
                    headBE.setValue("PayAmount_", col5.getDouble());
                    headBE.setValue("HistAmount_", col3.getDouble());
                    headBE.setValue("GiveAmount_", col6.getDouble());

                    // When payType is 0, the card and collection fields keep their downloaded
                    // values.
                    if (payType != 0) {
                        // 刷卡金额及代收金额
                        headBE.setValue("BankAmount_", col8.getDouble());
                        headBE.setValue("FastAmount_", col10.getDouble());
                        headBE.setValue("BankName_", col7.getString());
                        // A positive collection amount requires a name posted under the name
                        // field, and the company code then comes from the code field. A zero or
                        // negative amount clears both.
                        if (headBE.getDouble("FastAmount_") > 0) {
                            String fastName = this.getRequest().getParameter(col9.getNameField());
                            if (fastName == null || "".equals(fastName)) {
                                jspPage.setMessage(Lang.as("代收企业不能为空，请选择代收企业！"));
                                return jspPage;
                            }
                            headBE.setValue("FastName_", fastName);
                            headBE.setValue("FastCorpNo_", col9.getString());
                        } else {
                            headBE.setValue("FastName_", "");
                            headBE.setValue("FastCorpNo_", "");
                        }
                    }
                    //只有草稿状态才允许保存
                    if ("0".equals(headBE.getString("Status_"))) {
                        // Only draft bills (Status_ "0") are saved; any other status gets a
                        // message and nothing is written.
                        ServiceSign svr3 = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
                        if (svr3.isFail()) {
                            jspPage.setMessage(svr3.message());
                            return jspPage;
                        }
                        //结账后看是否生效
                        if ("finish".equals(submit)) {
                            // finish saves first and then calls update_status_1. If that call
                            // fails, the checkout stays saved and msg reports the partial success.
                            // autoPrint is set only when both steps succeed.
                            ServiceSign svr4 = TradeServices.TAppTranBE.update_status_1.callLocal(this,
                                    DataRow.of("TBNo_", buff.getString("tbNo")));
                            if (svr4.isFail()) {
                                buff.setValue("msg", String.format(Lang.as("您已结账成功，但单据生效失败，失败原因：%s"), svr4.message()));
                            } else {
                                buff.setValue("msg", Lang.as("您已结账成功，且单据已生效！"));
                                buff.setValue("autoPrint", true);
                            }
                        } else {
                            buff.setValue("msg", Lang.as("您已结账成功，请注意核对！"));
                        }
                        //跳转回零售单修改界面
                        return new RedirectPage(this, "FrmMarketBE.modify");
                    } else {
                        // The rejection names the bill number so the user can see which bill is
                        // locked.
                        jspPage.setMessage(String.format(Lang.as("当前零售单【%s】已经生效，不允许做任何修改！"), tbNo));
                        return jspPage;
                    }
                } else {
                    // 获取会员欠款
                    ServiceSign svr2 = CrmServices.TAppVipCard.getARAmount.callLocal(this,
                            DataRow.of("CardNo_", headBE.getString("CardNo_")));

                    if (svr2.isFail()) {
                        jspPage.setMessage(svr2.message());
                        return jspPage;
                    }
                    //变为正
                    double arAmount = -svr2.dataOut().head().getDouble("ARAmount_");
                    //加上本单金额
                    double cashAmount = 0;
                    // ARAmount_ is negated, then the bill amount is added. For example, ARAmount_
                    // -30 with TOriAmount_ 45.6 shows HistAmount_ 30 and CashAmount_ 75.6.
                    cashAmount = arAmount + headBE.getDouble("TOriAmount_");


                    // Values are written under the columns' field names so that setRecord fills
                    // those inputs; Code_ shows a text label instead of a code.
                    headBE.setValue(col3.getField(), arAmount);
                    headBE.setValue(col4.getField(), Utils.roundTo(cashAmount, -2));
                    headBE.setValue(col1.getField(), Lang.as("月结"));

                    form.setRecord(headBE);
                }
                return jspPage;
            }
        } catch (Exception e) {
            // Any exception raised in the block above, unchecked ones included, becomes the page
            // message instead of propagating.
            jspPage.setMessage(e.getMessage());
        }

        return jspPage;
    }

    //选择客户信息页面
    public IPage selectCusInfo() {
        // Clears the .selectVipCard buffer so an earlier choice does not carry over. It then sets
        // up the shared customer picker: its back link returns to modify, and the chosen customer
        // goes to selectVipCard.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmMarketBE.class.getSimpleName() + ".selectVipCard")) {
            buff.clear();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "SelectCusInfo")) {
            // The sales mode, title, back page and target page reach SelectCusInfo through that
            // picker's own buffer.
            buff.setValue("salesMode", "1");
            buff.setValue("selectTitle", Lang.as("选择分组"));
            buff.setValue("proirPage", FrmMarketBE.class.getSimpleName() + ".modify");
            buff.setValue("selectTarget", FrmMarketBE.class.getSimpleName() + ".selectVipCard");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    //选择会员号
    public IPage selectVipCard() throws DataValidateException {
        // 取得 code 参数
        String cusCode = this.getRequest().getParameter("code");
        // A missing or empty code parameter throws DataValidateException.
        if(cusCode == null || "".equals(cusCode)){
            throw new DataValidateException(Lang.as("错误的调用方式，客户代码不允许为空！"));
        }

        // buff 是选择客户时传来的code，buff2是会员选择页面的buff
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmMarketBE.class.getSimpleName() + ".selectVipCard")) {
            // The customer code is kept in this form's .selectVipCard buffer for setCardNo. It is
            // also passed to the SelectVipCard picker, whose result goes to setCardNo and whose
            // back link returns to selectCusInfo.
            buff.setValue("cusCode",cusCode);
        }

        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "SelectVipCard")) {

            buff2.setValue("cusCode",cusCode);
            buff2.setValue("selectTitle", Lang.as("选择会员"));
            buff2.setValue("proirPage", FrmMarketBE.class.getSimpleName() + ".selectCusInfo");
            buff2.setValue("selectTarget", FrmMarketBE.class.getSimpleName() + ".setCardNo");
        }

        return new RedirectPage(this, "SelectVipCard");
    }

    //重新获取会员价格
    public IPage setCardNo() throws CusNotFindException, PartNotFindException, WorkingException, DataValidateException {
        // Applies the chosen member card and customer to a draft bill and reprices every line at
        // the member price. The three resources share one try, so they close in reverse order of
        // opening.
        JspPage jspPage = new JspPage(this);
        // buff2 储存 会员号
        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmMarketBE.class.getSimpleName() + ".selectVipCard");
             // buff1 储存 零售单单号
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                     getUserCode(), FrmMarketBE.class.getSimpleName() + ".modify");
             // 对零售单进行操作
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            //获取零售单单号
            String tbNo = jspPage.getValue(buff1, "tbNo");
            //不存在
            if ("".equals(tbNo)) {
               // Without a bill number, it returns to modify with no message.
               return new RedirectPage(this, "FrmMarketBE.modify");
            }
            //存在，查找
            DataSet dataSet = obj.open(tbNo);
            DataRow record = dataSet.head();
            //判断是否为草稿状态
            int status = record.getInt("Status_");
            // Any status other than 0 rejects the change and leaves a msg for modify.
            if (status != 0) {
                buff1.setValue("msg", Lang.as("非草稿状态，不允许修改"));
                return new RedirectPage(this, "FrmMarketBE.modify");
            } else {
                //修改cardNo和cusCode
                String cardNo = jspPage.getValue(buff2, "cardNo");
                // cardNo and cusCode come from the .selectVipCard buffer, and the customer also
                // becomes the receiver.
                record.setValue("CardNo_", cardNo);
                String cusCode = jspPage.getValue(buff2, "cusCode");
                record.setValue("CusCode_", cusCode);
                record.setValue("RecCode_", cusCode);
                //会员价格
                GetVipProductPrice price = new GetVipProductPrice(this);
                //修改全局价格
                while (dataSet.fetch()) {
                    // fetch advances through every line of the bill, one row per loop pass.
                    String partCode = dataSet.getString("PartCode_");
                    // The member price lookup receives the line's current OriUP_ as its third
                    // argument.
                    double oriUP = price.get(cardNo, partCode, dataSet.getDouble("OriUP_"));
                    //修改单价
                    dataSet.setValue("OriUP_", oriUP);
                    //修改折扣
                    double goodUP = dataSet.getDouble("GoodUP_");
                    // The discount is the new price over the list price, or 1 when GoodUP_ is 0.
                    // For example, OriUP_ 8 and GoodUP_ 10 give 0.8.
                    dataSet.setValue("Discount_", goodUP != 0 ? Utils.roundTo(oriUP / goodUP, -2) : 1);
                    //修改金额
                    double num = dataSet.getDouble("Num_");
                    // The amount is price times quantity, so 8 times Num_ 3 gives 24; gift lines
                    // are then reset to 0.
                    dataSet.setValue("OriAmount_", Utils.roundTo(oriUP * num, -2));
                    //赠品金额为0
                    if (dataSet.getBoolean("IsFree_")) {
                        dataSet.setValue("OriAmount_", 0);
                    }
                }
                //修改
                buff1.setValue("msg", obj.modify() ? Lang.as("会员变更成功") : obj.getMessage());
                // obj.modify saves the header and lines together, and its result chooses the msg
                // text.
                return new RedirectPage(this, "FrmMarketBE.modify");
            }
        }
    }

    // 扫码添加零售单商品
    public IPage scanProduct() {
        // Builds the scanning screen: a gift checkbox with value "true", a productCode text box
        // with a confirm button, usage tips and an empty product-list box. The named CSS and
        // script files are attached to the page.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/market/market.css");
        jspPage.addScriptFile("js/ord/mkbc/FrmMarketBE_scanProduct.js");
        jspPage.getHeader().setPageTitle(Lang.as("零售扫描"));
        // 顶部操作区
        UIGroupBox box = new UIGroupBox(jspPage.getContent());
        box.setCssClass("search");
        {
            UICheckBox checkBox = new UICheckBox(box);
            checkBox.setId("isFree");
            checkBox.setValue("true");
            UILabel uiLabel = new UILabel(box);
            uiLabel.setText(Lang.as("赠品"));
            uiLabel.setFor(checkBox.getId());


            UITextBox uiTextBox = new UITextBox(box);
            uiTextBox.setName("productCode").setId("productCode");

            UIButton button = new UIButton(box);
            button.setText(Lang.as("确认")).setId("confirm");
        }
        UIGroupBox opera = new UIGroupBox(jspPage.getContent());
        opera.setCssClass("product-opera");
        {
            new UISpan(opera).setText(Lang.as("操作提示"));
            new UISpan(opera).setText(Lang.as("1、按住设备扫描开关，将红外线指向条码"));
            new UISpan(opera).setText(Lang.as("2、如果需要添加赠品，请先勾选赠品开关"));
            new UISpan(opera).setText(Lang.as("3、如果需要手动输入，请点击扫码框"));
        }
        UIGroupBox productList = new UIGroupBox(jspPage.getContent());
        productList.setCssClass("product-list");
        return jspPage;
    }


    //此方法一般在以下方法里面调用
    //1.scanAppend
    //该方法用来添加零售单商品
    private void appendBody(DataSet dataSet, //零售单详情表
                           String partCode, //商品代码
                           boolean isSpare,//是否为赠品
                           ScanResult result)//消息
            throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        //获取零售单单头
        DataRow record = dataSet.head();
        //获取零售单单号
        String tbNo = record.getString("TBNo_");
        //获取客户Code
        String cusCode = record.getString("CusCode_");
        //获取会员
        String cardNo = record.getString("CardNo_");
        //商品资料的字段
        String[] sourceFields = new String[] { //
                "GoodUP_", //
                "Desc_", //
                "Spec_", //
                "OriUP_", //
                "Unit_", //
                "Unit1_", //
                "Rate1_", //
                "UPControl_", //
                "InNum_", //
                "AllowDiscount_", //
                "Stock_" //
        };
        //零售单详情的表字段（字段名）
        String[] targetFields = new String[] { //
                "GoodUP_", //
                "Desc_", //
                "Spec_", //
                "OriUP_", //
                "Unit_", //
                "Unit1_", //
                "Rate1_", //
                "UPControl_", //
                "InNum_", //
                "AllowDiscount_", //
                "CurStock_", //
        };
        //获取商品资料
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("Code_", partCode, "CusCode_", cusCode, "CWCode_", record.getString("WHCode_")));
        // Product data comes from SelectProduct for the bill's customer and warehouse. On failure,
        // result is set false and the bill is not touched. The two field arrays above pair by
        // position, so the product's Stock_ lands in the line's CurStock_ while the other fields
        // keep their names.
        if (svr.isFail()) {
            result.setMessage(svr.message());
            result.setResult(false);
            return;
        }
        //商品资料
        DataSet dataOut = svr.dataOut();


        //设置默认值为1
        double num = Utils.strToDoubleDef(this.getRequest().getParameter("num"), 1);

        //如果扫描和匹配的商品在表中已经存在，那么数量 +num，否则新增一条数据

        if (dataSet.locate("PartCode_;IsFree_", partCode, isSpare)) {
            //原本的数量+扫码的数量
            dataSet.setValue("Num_", dataSet.getDouble("Num_") + num);
            //设置Spare字段(是否赠品)
            dataSet.setValue("SpareNum_", isSpare ? dataSet.getDouble("Num_") : 0);
        } else {
            //如果数据不存在，则新增一条数据

            //无数据生成
            dataSet.append();
            //复制一条商品数据
            dataSet.copyRecord(dataOut.current(), sourceFields, targetFields);

            //获取会员价
            GetVipProductPrice price = new GetVipProductPrice(this);
            // A line already matching the part code and gift flag has num added to it: Num_ 3 plus
            // the default num of 1 gives 4. num defaults to 1 when the parameter is missing or
            // unparseable. Otherwise, a new row is appended, filled from the product's current
            // row, and priced at the member price looked up with the copied OriUP_.
            double oriUP = price.get(cardNo, partCode, dataSet.getDouble("OriUP_"));

            /**设置oriUP（源头价格）为会员的折后单价*/
            dataSet.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
            //折扣，即源头单价 / 原来单价(保留两位小数)
            if (dataSet.getDouble("OriUP_") != 0
                    && dataSet.getDouble("GoodUP_") != 0)
                dataSet.setValue(
                        "Discount_",
                        Utils.formatFloat("0.##",
                                dataSet.getDouble("OriUP_")
                                        / dataSet.getDouble("GoodUP_")));
            else
                dataSet.setValue("Discount_", 1);
            // The discount set just above is OriUP_ over GoodUP_ formatted with "0.##", so 8 over
            // 10 gives 0.8; it is 1 when either price is 0.
            dataSet.setValue("Num_", num);
            //设置Spare字段
            dataSet.setValue("SpareNum_", isSpare ? dataSet.getDouble("Num_") : 0);

            //CostUP_ 成本单价设为0
            dataSet.setValue("CostUP_", 0);
            //零售单详情的序号
            dataSet.setValue("It_", dataSet.recNo());
            //TBNo是零售单单头的tbNo,用于连接
            dataSet.setValue("TBNo_", tbNo);
            //PartCode是商品表的主键，也需连接
            dataSet.setValue("PartCode_", partCode);
            // It_ is the row's recNo, and the warehouse comes from the header. IsFree_ is derived
            // from SpareNum_ > 0, so a gift line posted with num 0 is stored with IsFree_ false.
            dataSet.setValue("CusPart_", partCode);
            //设置仓库，取单头仓库
            dataSet.setValue("CWCode_", record.getString("WHCode_"));
            //是否生效
            dataSet.setValue("Final_", false);
            //是否赠品，若SpareNum_数量>0，则为赠品
            dataSet.setValue("IsFree_", dataSet.getDouble("SpareNum_") > 0 ? true : false);
        }


        //计算明细金额
        //若为赠品则金额为0
        if (dataSet.getBoolean("IsFree_"))
            dataSet.setValue("OriAmount_", 0);
        else
            //如果数据是第一次插入 or 数量有点变化，都重新计算
            dataSet.setValue("OriAmount_",
                    dataSet.getDouble("OriUP_") * dataSet.getDouble("Num_"));
        //修改Num1_
        if (dataSet.getDouble("Rate1_") == 0)
            dataSet.setValue("Rate1_", 1);
        // Merged and new lines are both recomputed: gifts get amount 0, other lines OriUP_ times
        // Num_. A Rate1_ of 0 becomes 1 before Num1_ is derived.
        dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));

        // The whole bill, header and lines, is sent to modify, and the outcome goes into result
        // for the caller.
        ServiceSign svr2 = TradeServices.TAppTranBE.modify.callLocal(this, dataSet);
        if (svr2.isOk()) {
            result.setMessage(Lang.as("商品保存成功"));
            result.setResult(true);
        } else {
            result.setMessage(svr2.message());
            result.setResult(false);
        }
    }

    /**
     * Resolves a barcode through SvrMarketBE.getPartInfo and returns Code_ from the current record
     * of its output. On failure, it records the message in result, marks result false and returns
     * null.
     */
    private String getPartCodeByBar(ScanResult result, String barcode) {
        //按条码查找商品
        ServiceSign svr = TradeServices.SvrMarketBE.getPartInfo.callLocal(this,
                DataRow.of("Barcode_", barcode));
        if (svr.isFail()) {
            result.setMessage(svr.message());
            result.setResult(false);
            return null;
        }
        DataSet dataOut = svr.dataOut();
        //得到商品code
        return dataOut.getString("Code_");
    }

    /**
     * Dispatches a function id to its handler through the base class's callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
