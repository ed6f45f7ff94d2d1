package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Imports Excel rows into an order that has no lines yet; any bad row throws before modify(),
     * so nothing is saved unless every row passes.
     */
    private void excelAppend_181029(DataSet dataSet, String tbNo) throws PartNotFindException, CusNotFindException,
            WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(),
                "TFrmTranOD.modify"}); TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            DataSet dataOD = obj.open(tbNo);
            // The order must be empty; the line numbering below relies on starting from zero
            // lines.
            if (!dataOD.eof()) {
                throw new WorkingException(String.format(Lang.as("单据 %s 已存在商品，不允许导入！"), tbNo));
            }
            // 获取客户代码
            String cusCode = dataOD.head().getString("CusCode_");
            // 是否按商品取仓别
            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            // 报价单抓取
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
            price.setCcNo(dataOD.head().getString("CCNo_"));
            // All part codes are registered with the price lookup before the loop so price.of()
            // can answer each one.
            dataSet.forEach((item) -> price.prepare(item.getString("PartCode_")));

            dataSet.first();
            while (dataSet.fetch()) {
                // 商品编号
                String partCode = dataSet.getString("PartCode_");
                if (Utils.isEmpty(partCode)) {
                    throw new DataValidateException(Lang.as("商品编号不允许为空，不允许导入，请检查Excel！"));
                }
                //是否为赠品
                boolean spareStatus = "yes".equals(dataSet.getString("IsFree_"));
                //件数
                double num1 = dataSet.getDouble("Num1_");
                // Zero or negative piece counts are refused, which also keeps the amount
                // calculation non-negative.
                if (num1 <= 0) {
                    throw new DataValidateException(Lang.as("excel中存在件数小于或等于0的商品，不允许导入！"));
                }
                //查询商品信息
                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                        DataRow.of("Code_", partCode, "CusCode_", cusCode));
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }
                DataSet data = svr.dataOut();
                if (data.eof()) {
                    throw new WorkingException(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), partCode));
                }
                // Classify_ 1 parts are refused here.
                if (data.getInt("Classify_") == 1) {
                    throw new WorkingException(String.format(Lang.as("商品 %s 为型号商品，不允许导入！"), partCode));
                }
                //判断商品在单据中是否已经存在
                if (dataOD.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "")) {
                    dataOD.setValue("Num1_", dataOD.getDouble("Num1_") + num1);
                } else {
                    //得到基础价格
                    dataOD.append();
                    dataOD.copyRecord(data.current(), "GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Rate1_",
                            "UPControl_");
                    // 报价单有最高优先级
                    ProductPrice productPrice = price.of(partCode);
                    // Price order is quotation price, then last sale price, then base price; if
                    // none applies the product's own OriUP_ copied above is kept.
                    dataOD.setValue("OriUP_",
                            productPrice
                                    .orGetCCPrice(0.00)      // 第一优先
                                    .orGetLastPrice()        // 第二优先
                                    .orGetBasePrice()        // 第三优先
                                    .orElse(dataOD.getDouble("OriUP_")) // 保持原值
                    );

                    //重新计算折扣
                    if (dataOD.getDouble("OriUP_") == 0 || dataOD.getDouble("GoodUP_") == 0) {
                        dataOD.setValue("Discount_", 1);
                    } else {
                        dataOD.setValue("Discount_",
                                Utils.formatFloat("0.##", (dataOD.getDouble("OriUP_") / dataOD.getDouble("GoodUP_"))));
                    }
                    dataOD.setValue("CCNo_", productPrice.getCCNo());
                    dataOD.setValue("CCIt_", productPrice.getCCIt());
                    dataOD.setValue("Num1_", num1);
                    dataOD.setValue("MakeNum_", 0);
                    dataOD.setValue("InNum_", 0);
                    dataOD.setValue("CorpNo_", dataOD.head().getString("CorpNo_"));
                    // Line number equals the record position, so it is only unique because the
                    // order had no lines when the import began.
                    dataOD.setValue("It_", dataOD.recNo());
                    dataOD.setValue("TBNo_", tbNo);
                    dataOD.setValue("PartCode_", partCode);
                    if (cwCtrl)
                        dataOD.setValue("CWCode_", data.getString("CWCode_"));
                    else
                        dataOD.setValue("CWCode_", dataOD.head().getString("WHCode_"));
                    dataOD.setValue("Final_", false);
                    dataOD.setValue("IsFree_", spareStatus);
                    //默认出库日期
                    dataOD.setValue("OutDate_", dataOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                    //当前库存
                    dataOD.setValue("CurStock_", data.getDouble("Stock_"));
                    //备注
                    dataOD.setValue("Remark_", dataSet.getString("Remark_"));

                }
                // Runs for both merged and new lines, so the unit rate is never left at 0; without
                // this Num_ would be 0 and the amount would vanish.
                if (dataOD.getDouble("Rate1_") == 0) {
                    dataOD.setValue("Rate1_", 1);
                }
                // Num_ is in base units, e.g. 3 pieces with Rate1_ 12 gives Num_ 36, and SpareNum_
                // below is 36 for a free line, 0 otherwise.
                dataOD.setValue("Num_", dataOD.getDouble("Num1_") * dataOD.getDouble("Rate1_"));
                dataOD.setValue("SpareNum_", spareStatus ? dataOD.getDouble("Num_") : 0);
                // Free lines keep their unit price but always carry a zero amount.
                if (dataOD.getBoolean("IsFree_")) {
                    dataOD.setValue("OriAmount_", 0);
                } else {
                    dataOD.setValue("OriAmount_", dataOD.getDouble("OriUP_") * dataOD.getDouble("Num_"));
                }
            }
            // One save for the whole order; the success message and the shopping count are written
            // only after it succeeds.
            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            }
            buff.setValue("msg", Lang.as("添加成功！"));
            Application.getBean(this, ShoppingImpl.class).write(TBType.OD, tbNo, dataOD.size());
        }
    }

    /**
     * Turns null or an empty string into "0"; any other value is returned unchanged.
     */
    private String ifNull(String field) {
        return field == null || "".equals(field) ? "0" : field;
    }

    /**
     * 将来源记录复制到订单单身
     *
     * @param record       来源数据
     * @param dsOD         订单单身数据
     * @param product      商品编号
     * @param currency     订单币别
     * @param cusCode      客户
     * @param defCurrency  默认币别
     * @param isOrderMenu  是否按订单币别取价并格式化金额
     * @param cwCtrl       是否按商品取仓别
     * @param productPrice 商品报价
     */
    private void copySPtoOD(DataRow record, DataSet dsOD, String product, String currency, final String cusCode,
                            String defCurrency, boolean isOrderMenu, boolean cwCtrl, ProductPrice productPrice) throws WorkingException, PartNotFindException, CusNotFindException {
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("Code_", product, "CusCode_", cusCode, "CWCode_", dsOD.head().getString("WHCode_")));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("未查询到商品%s，请检查其是否停用！"), product));
        }
        boolean spareStatus = record.getBoolean("IsSpare_");
        String partCode = record.getString("PartCode_");
        double num = record.getDouble("Num_");

        // Lines from the same source document, part and free flag are merged; the merged line
        // keeps its first price.
        if (dsOD.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, record.getString("TBNo_"))) {
            dsOD.setValue("Num_", dsOD.getDouble("Num_") + num);
            // Recomputed from the new total so a free line stays fully free.
            dsOD.setValue("SpareNum_", spareStatus ? dsOD.getDouble("Num_") : 0);
        } else {
            dsOD.append();
            dsOD.copyRecord(record, "Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_");
            if (cwCtrl)
                dsOD.setValue("CWCode_", ds.getString("CWCode_"));
            else
                dsOD.setValue("CWCode_", dsOD.head().getString("WHCode_"));
            dsOD.setValue("It_", dsOD.recNo());
            dsOD.setValue("SPNo_", record.getString("TBNo_"));
            dsOD.setValue("PartCode_", record.getString("PartCode_"));
            dsOD.setValue("GoodUP_", record.getDouble("GoodUP_"));
            dsOD.setValue("Discount_", record.getDouble("Discount_"));
            dsOD.setValue("OriUP_", record.getDouble("OriUP_"));

            // For an order in a currency other than the default, only a quotation in that currency
            // is accepted; the source price is replaced and the discount reset to 1.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                double oriUP = productPrice
                        .orGetCCPrice(currency, 0.00).get();

                // A zero quotation price means none exists for this currency, so the whole add is
                // stopped instead of pricing the line at 0.
                if (oriUP == 0) {
                    throw new WorkingException(String.format(Lang.as("商品 %s 没有该客户 %s 对应币别 %s 的报价单，无法添加！"),
                            record.getString("PartCode_"), cusCode, currency) + "<br/>");
                }
                dsOD.setValue("GoodUP_", oriUP);
                dsOD.setValue("OriUP_", oriUP);
                dsOD.setValue("Discount_", 1);
                dsOD.setValue("CCNo_", productPrice.getCCNo());
                dsOD.setValue("CCIt_", productPrice.getCCIt());
            }
            dsOD.setValue("OutDate_", dsOD.head().getString("OutDate_"));
            dsOD.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsOD.setValue("Num_", num);
            dsOD.setValue("SpareNum_", spareStatus ? dsOD.getDouble("Num_") : 0);
            dsOD.setValue("Remark_", record.getString("Remark_"));
            dsOD.setValue("CurStock_", ds.getDouble("Stock_"));
            dsOD.setValue("UPControl_", ds.getString("UPControl_"));
        }
        // Without a secondary unit the base unit is used with rate 1, so Num1_ below equals Num_;
        // e.g. Num_ 24 with Rate1_ 12 gives Num1_ 2.
        if (!"".equals(record.getString("Unit1_"))) {
            dsOD.setValue("Unit1_", record.getString("Unit1_"));
            dsOD.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsOD.setValue("Unit1_", record.getString("Unit_"));
            dsOD.setValue("Rate1_", 1);
        }
        // Rate1_ comes from the source record; a value of 0 there would make this divide by zero.
        dsOD.setValue("Num1_", dsOD.getDouble("Num_") / dsOD.getDouble("Rate1_"));

        if (dsOD.getBoolean("IsFree_")) {
            dsOD.setValue("OriAmount_", 0);
        } else {
            // Only the order menu rounds the amount to the currency's decimal places; other
            // callers keep the raw product.
            if (isOrderMenu) {
                // 根据币别处理小数位数
                dsOD.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                        dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
            } else {
                dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_"));
            }
        }
        // Each call posts one line; callers save the order themselves.
        dsOD.post();
    }

    public IPage uploadFile() throws Exception {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath("TFrmTranOD.modify", Lang.as("修改销售订单"));
        build.setFormId("TFrmTranOD");
        build.enableSecurity(true);
        build.setPhotograph(false);
        return build.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("TFrmTranOD");
        build.enableSecurity(true);
        return build.upload();
    }

    public IPage deleteFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("TFrmTranOD");
        build.enableSecurity(true);
        return build.deleteFile();
    }

    // 从Excel导入销售订单
    public IPage importOD222019() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.setPageTitle(Lang.as("Excel导入"));

        this.setName(Lang.as("销售订单"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine(Lang.as(
                "注：从excel导入销售订单，请以管理编号做为同一张单的标识,导入销售订单一次不能超过500笔，若是赠品，则在赠品栏填Y！") + Lang.as("同商品编号不会合并！如果存在相同管理编号的草稿单，相同管理编号的Excel数据也会导入到相同管理编号的草稿单"));
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText(String.format("<p style=\"margin:1em 0 0 1em;\">%s</p>", Lang.as("请选择要上传的excel文件：")));
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('%s');", Lang.as("系统正在导入您的数据...."));
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranOD.importOD222019");
            imp.init(this);
            // The same request either downloads the template or imports, decided by which button's
            // hidden value is "true".
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Rows are only read here; the import runs later in a background queue, so the
                    // page reports that it was queued, not that it succeeded.
                    DataSet data = imp.readFileData(dataSet.current());
                    AsyncServiceData svr = new AsyncServiceData(this, TradeServices.TAppTranOD.importExcel222019);
                    svr.dataIn().appendDataSet(data);
                    svr.setSubject(Lang.as("批次导入销售订单"));
                    SpringBean.get(QueueCallRequest.class).appendToLocal(svr);
                    new UIText(form).setText(String.format("<p>%s</p>",
                            Lang.as("数据读取完成，系统正在后台执行导入，请您稍后在消息管理中查看执行结果，谢谢！")));
                }
            }
        } catch (ColumnValidateException err) {
            // The column is shown one-based for the user; the row is shown as reported.
            new UIText(form).setText(String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(),
                    err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    public IPage batchStatus1() {
        String[] chk = getRequest().getParameterValues("items");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(),
                "TFrmTranOD"})) {
            // No selection means nothing was ticked; the message is carried across the redirect in
            // the user buffer.
            if (chk == null) {
                buff.setValue("msg", Lang.as("您未选中需生效的销售订单，请选中后再生效！"));
                return new RedirectPage(this, "TFrmTranOD");
            }
            String msg = "";
            // Orders are set to status 1 one by one; the first failure stops the batch, so orders
            // before it stay done and later ones are untouched.
            for (String tbNo : chk) {
                LocalService svr = new LocalService(TradeServices.TAppTranOD.update_status.id());
                if (!svr.exec(this, DataRow.of("TBNo_", tbNo, "Status_", 1)).isOk()) {
                    msg = tbNo + Lang.as("生效失败，原因：") + svr.message();
                    break;
                }
            }
            buff.setValue("msg", !"".equals(msg) ? msg : Lang.as("批次生效完成！"));
            return new RedirectPage(this, "TFrmTranOD");
        }
    }
}
