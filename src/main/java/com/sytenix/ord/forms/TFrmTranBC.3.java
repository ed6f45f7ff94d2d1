package com.sytenix.ord.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import com.sytenix.ord.utils.SPParts;
import com.sytenix.stock.forms.IqcCreateTB;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage submission() throws DataException {
        String tbNo = getRequest().getParameter("tbNo");
        IqcCreateTB iqcCreateTB = SpringBean.get(IqcCreateTB.class);
        return iqcCreateTB.frmSubmission(this, "TFrmTranBC", tbNo);
    }

    public IPage copyItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            // 调用AppTranBC服务执行复制操作
            ServiceSign svr = TradeServices.TAppTranBC.copyItem.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it));
            // 提示信息处理
            if (svr.isFail()) {
                // The outcome is passed through the buffer because the redirect drops this
                // request; the modify page shows it.
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("复制成功！"));
            }
            return new RedirectPage(this, "TFrmTranBC.modify").put("tbNo", tbNo);
        }
    }

    public IPage selectSP() throws ServiceExecuteException, WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", Lang.as("销售单"));
        header.addLeftMenu("TFrmTranBC.modify", Lang.as("修改销售单"));
        header.setPageTitle(Lang.as("选择促销包"));

        // 伸缩组件
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询促销明细添加到销售订单"));

        // 底部组件
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        // 底部添加按钮
        footer.addButton(Lang.as("添加"), "javascript:submitForm('form2','appendBC')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.selectSP");
            MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");
            TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {

            // 点击全选和全不选时
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
            // 获取销售单客户
            String cusCode = jspPage.getValue(buff, "cusCode");
            // 查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.selectSP").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectSP_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearcText_"));
            search.addBlock(formStyle.getString(Lang.as("促销类别"), "SPType_")
                    .toMap("0", Lang.as("0.单项打折")).toMap("1", Lang.as("1.买M送N")).toMap("2", Lang.as("2.组合优惠")));
            // Single-item discount is the default type until the request supplies another.
            search.dataRow().setValue("SPType_", "0");

            // 商品代码确保在最后面
            search.addBlock(formStyle.getString(Lang.as("商品搜索"), "PartCode_").autofocus(true));

            search.loadConfig(this);
            // readAll runs after the defaults and loadConfig, so values from the request or buffer
            // override the defaults.
            search.readAll(getRequest(), "submit");

            // 构造查询条件
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("CusCode_", cusCode);
            // 调用链接AppTranSP服务进行查询操作
            ServiceSign svr = PdmServices.TAppTranSP.searchSP.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 创建值记录表单
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            {
                // 序号字段
                ItField it = new ItField(grid);
                // 列字段
                AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    // The checkbox value joins order number, line number and part code with
                    // backticks; SPParts splits ticked values in that format.
                    html.print(
                            "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                            record.getString("TBNo_"), record.getString("It_"), record.getString("PartCode_")
                    );
                });

                TBLinkField col1 = new TBLinkField(grid, Lang.as("促销编号"), "TBNo_", "It_");
                // 品名规格字段
                DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col2.setShortName("");
                DoubleField col3 = new DoubleField(grid, Lang.as("库存量"), "Stock_");
                DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                BooleanField col6 = new BooleanField(grid, Lang.as("赠品"), "IsSpare_", 2);

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, Lang.as("促销说明"), "Subject_");
                // 促销备注于促销说明之下生成
                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "_blank");
                new StringField(line2, Lang.as("备注"), "Remark_");
                // The remark and description lines span every column after the blank first cell.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                if (this.getClient().isPhone()) {
                    grid.addLine()
                            .addItem(it, select, col2);
                    grid.addLine()
                            .addItem(col1, col3)
                            .setTable(true);
                    grid.addLine()
                            .addItem(col4, col5)
                            .setTable(true);
                    grid.addLine()
                            .addItem(col6)
                            .setTable(true);
                } else {
                    // PC端促销备注为空时不显示该行
                    grid.setBeforeOutput(line -> {
                        // Runs before each row is output, so the remark line is hidden row by row
                        // when that row's remark is empty.
                        line2.setVisible(!"".equals(line2.dataSet().getString("Remark_")));
                    });
                }
            }

            String submit = this.getRequest().getParameter("opera");
            if (submit != null) {
                // 库存商品添加逻辑
                // 从缓存中获取当前单号
                String tbNo_BC = jspPage.getValue(buffModify, "tbNo");
                // 打开此单号下的销售单
                DataSet dsBC = obj.open(tbNo_BC);
                //多币种转换标识
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                String currency = dsBC.head().getString("Currency_");
                String defCurrency = currencyRate.getDefaultCurrency(this);
                String[] arr = this.getRequest().getParameterValues("checkBoxName");
                // 如果一个商品都没选择则返回提示
                if (arr == null || arr.length == 0) {
                    buff.setValue("msg", Lang.as("请选择需要添加的促销商品！"));
                    return new RedirectPage(this, "TFrmTranBC.selectSP");
                }
                SPParts items = new SPParts(arr);
                StringBuilder msg = new StringBuilder();
                // 商品代码按照单号+序号组合为一个字符串，遍历促销单，获取根据字符串命中的促销商品，将其添加到销售单
                if ("0".equals(search.dataRow().getString("SPType_"))) {
                    // 单项打折促销单细项只有一个
                    items.forEach(item -> {
                        DataSet dsSP = null;
                        // Each ticked row downloads its whole promotion again, so two ticked lines
                        // of one promotion fetch it twice. elseThrow ends the request if the
                        // download fails.
                        dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", item.getTbNo())).elseThrow();
                        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                        // Prices are prepared for every part of the promotion before price.of is
                        // called for any of them.
                        dsSP.forEach(row -> {
                            price.prepare(row.getString("PartCode_"));
                        });
                        // Moves the cursor back to the first row after the forEach pass, so that
                        // locate and fetch start from a known position.
                        dsSP.first();

                        // For a single-item discount only the ticked line is copied, and the part
                        // code taken from the checkbox value is used.
                        if (dsSP.locate("It_", item.getTbIt())) {
                            try {
                                copySPtoBC(dsSP.current(), dsBC, item.getPartCode(), currency, cusCode, defCurrency, isOrderMenu, cwctrl, price.of(dsSP.getString("PartCode_")));
                            } catch (WorkingException | PartNotFindException | CusNotFindException |
                                     DataValidateException e) {
                                // Errors are gathered, not thrown, so the other items are still
                                // tried; any message at all cancels the save below.
                                msg.append(e.getMessage());
                            }
                        }
                    });
                } else {
                    // 买M送N和组合打折两种促销单细项可以有多个
                    items.forEach(item -> {
                        DataSet dsSP = null;
                        dsSP = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", item.getTbNo())).elseThrow();
                        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                        dsSP.forEach(row -> {
                            price.prepare(row.getString("PartCode_"));
                        });
                        dsSP.first();

                        // For buy M get N and combined offers every line of the promotion is
                        // copied, whichever line was ticked.
                        while (dsSP.fetch()) {
                            try {
                                copySPtoBC(dsSP.current(), dsBC, dsSP.getString("PartCode_"), currency, cusCode, defCurrency, isOrderMenu, cwctrl, price.of(dsSP.getString("PartCode_")));
                            } catch (WorkingException | PartNotFindException | CusNotFindException |
                                     DataValidateException e) {
                                msg.append(e.getMessage());
                            }
                        }
                    });
                }
                // If any line failed, the order is not saved, even though successful lines were
                // already added to dsBC in memory.
                if (!"".equals(msg.toString())) {
                    buff.setValue("msg", msg.toString());
                    return new RedirectPage(this, "TFrmTranBC.selectSP");
                }

                // 完成添加动作后，进行提交
                if (!obj.modify()) {
                    buff.setValue("msg", obj.getMessage());
                } else {
                    buff.setValue("msg", Lang.as("添加成功！"));
                }

                ((ShoppingImpl) Application.getBean(this, ShoppingImpl.class))
                        .write(TBType.BC, tbNo_BC, dsBC.size());
                return new RedirectPage(this, "TFrmTranBC.selectSP");
            }

            // The message is cleared after it is shown, so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 保存数据
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // 检查单号是否为空
            String tbNo = dataSet.head().getString("TBNo_");
            // An empty order number ends the request early; the JSON result is written straight to
            // the response and null is returned, so no page is rendered.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 检查日期是否为指定格式
            if (!dataSet.head().getString("TBDate_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage(Lang.as("单据日期格式有误，请按yyyy-MM-dd格式修改！"));
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 调用销售单下载服务
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranBC.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 构造数据结构体
            DataSet dataOut = svr1.dataOut();


            //添加多币种转换标识
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = dataOut.head().getString("Currency_");

            // 将界面上的头表信息赋值给数据结构头
            dataOut.head().copyValues(dataSet.head());

            // 销售单单价小数点位数
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.BC);
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            FieldDefs defs = new FieldDefs();
            List<String> fields = Arrays.asList("It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_",
                    "IsFree_", "Rate1_", "Remark_", "CurStock_",  "BoxOriUP_", "RDCode_");
            for (String code : fields) {
                defs.add(code);
            }

            // 遍历销售单细项信息
            dataSet.first();
            // 判断是否开启多单位销售报价
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            while (dataSet.fetch()) {
                // 判断是否为数字
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString("Num_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString("OriUP_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                // 在返回的结构体中寻找记录
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }

                // 复制界面上的记录到结构体上
                dataOut.copyRecord(dataSet.current(), defs);
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }

                // 修改单价小数点位数
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                // A zero conversion rate is stored as 1, so a row that arrives without a rate
                // keeps its quantity unchanged when converted between units.
                if (dataOut.getDouble("Rate1_") == 0)
                    dataOut.setValue("Rate1_", 1);
                // 设置销售比例
                dataOut.setValue("SalesScale_", dataSet.getDouble("SalesScale_"));

                // A free item keeps its quantity as SpareNum_ and carries zero amounts;
                // collectSpare later picks out free rows by SpareNum_ being greater than zero.
                if (dataOut.getBoolean("IsFree_")) {
                    // 如果为赠品，则赠品数量等于数量，金额等于0
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);
                    if (isOrderMenu) {
                        // 多币种时使用currencyRate.formatAmount计算金额
						if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
							// 启用该客户插件时不在此计算OriAmount
							dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
						}
                        // 需要处理多单位报价公式
                        if(salesSlip) dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                    } else {
						if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
							// 启用该客户插件时不在此计算OriAmount
							dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
						}
                        // 需要处理多单位报价公式
                        if(salesSlip) dataOut.setValue("BoxOriAmount_", Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                    }
                }
            }

            // 调用修改服务保存数据
            ServiceSign svr = TradeServices.TAppTranBC.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            this.getResponse().getWriter().print(rm);
            // The head's WHCode_ is kept in the modify buffer under cwCode even when the save
            // fails.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    // 赠品合计
    public IPage collectSpare() throws IOException {
        UICustomPage jspPage = new UICustomPage(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");) {
            double tfreeNum = 0;
            double tfreeAmount = 0;
            // The order number comes from the modify page's buffer, not from a request parameter.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("缓存出错，找不到要修改的销售单单号！"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            while (dataOut.fetch()) {
                if (dataOut.getDouble("SpareNum_") > 0) {
                    tfreeNum += dataOut.getDouble("Num_");
                    // The spare amount is price times the full quantity, rounded to four decimals
                    // only when shown; e.g. 2.5 × 3 gives 7.5.
                    tfreeAmount += dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_");
                }
            }

            rm.setMessage(String.format(Lang.as("赠品数量：%s，赠品金额：%s"), Utils.roundTo(tfreeNum, -4), Utils.roundTo(tfreeAmount, -4)));
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }

}
