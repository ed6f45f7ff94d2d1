/*
 * Drives a two-step re-inspection of a returned order on a phone page. execute looks up a return
 * order by number and shows its header. For an effective order (status 1) it also sends the
 * order's lines to the inspection append service and offers a scan button that leads to check.
 * check records each scanned lot barcode through the inspection download and update services, then
 * reloads the inspection lines and splits them into a pending grid and a fully scanned grid. Both
 * methods share one memory buffer keyed by user code and the name TWebTranAGConfig, whose msg
 * entry holds a message that is shown once and then cleared. saveInspection saves the inspection
 * for an order number held in another form's buffer and then returns to check.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.phone.Block104;
import cn.cerc.ui.phone.Block604;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "退货复检", group = MenuGroupEnum.其它工具)
@Permission("sell.stock.return")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TWebTranAGConfig extends CustomForm {

    /**
     * Builds the search page. The lookup and receipt creation only run when the request carries a
     * submit parameter, which the search button in line1 sends.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        // The buffer is opened with try-with-resources, so it is closed on every return path,
        // including the early returns below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebTranAGConfig")) {
            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            // 表单
            UIForm acform = new UIForm(box1);
            acform.setAction("TWebTranAGConfig");
            acform.setId("form1");
            // 退货单号
            String tbNo = jspPage.getValue(buff, "TBNo_");
            Block104 line1 = new Block104(acform);
            line1.getInput().setId("TBNo_");
            line1.getInput().setName("TBNo_");
            line1.getInput().setValue(tbNo);
            // 键盘提交自动聚焦
            line1.getInput().setAutofocus(true);
            line1.getInput().setPlaceholder(Lang.as("请输入退货单号"));
            // The button posts the name submit with the value search; the test below checks only
            // that the parameter is present, not its value.
            line1.getSubmit().setName("submit");
            line1.getSubmit().setValue("search");

            Block901 card2 = new Block901(box1);
            card2.addLine(Lang.as("请您先输入退货单号进行查询，再点击扫描进行退货复检"));
            card2.addLine(Lang.as("注意："));
            card2.addLine(Lang.as("1、退货复检仅允许检查生效的退货单，不支持草稿单复检"));
            card2.addLine(Lang.as("2、撤销已经生效的退货单，系统将清空该退货单的复检记录"));

            // 查询退货单明细
            String submit = getRequest().getParameter("submit");
            if (submit != null) {
                // An empty number is rejected before any service call, and the page returns with
                // the message and no order card.
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("退货单号不允许为空"));
                    return jspPage;
                }

                // 获得退货订单
                ServiceSign svr = TradeServices.TAppTranAG.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                } else {
                    DataSet dataOut = svr.dataOut();
                    DataRow record = dataOut.head();
                    UIGroupBox box21 = new UIGroupBox(jspPage.getContent());
                    Block604 card1 = new Block604(box21);
                    card1.getTitle().setText(record.getString("TBNo_"));
                    // Status_ 1 is shown as effective; any other value, for example 0, is shown as
                    // not effective and skips receipt creation below.
                    int status = record.getInt("Status_");
                    card1.addItem(Lang.as("单据状态"), status == 1 ? Lang.as("已生效") : Lang.as("未生效"));
                    card1.addItem(Lang.as("客户简称"), record.getString("CusName_"));
                    card1.addItem(Lang.as("业务人员"), record.getString("SalesName_"));

                    // 确认已有单据，生成接收单
                    if (status == 1) {
                        DataSet dataIn = new DataSet();
                        dataIn.head().setValue("TBNo_", tbNo);
                        // first() resets the cursor after head() was read, so the fetch loop
                        // visits every line item from the first one.
                        dataOut.first();
                        while (dataOut.fetch()) {
                            // Each order line becomes one appended row carrying TBNo_, It_,
                            // PartCode_ and Num_, and the head carries TBNo_ for the service.
                            dataIn.append();
                            dataIn.setValue("TBNo_", dataOut.getString("TBNo_"));
                            dataIn.setValue("It_", dataOut.getString("It_"));
                            dataIn.setValue("PartCode_", dataOut.getString("PartCode_"));
                            dataIn.setValue("Num_", dataOut.getString("Num_"));
                        }

                        // 生成退货接收单
                        ServiceSign svr1 = TradeServices.TAppInspection.append.callLocal(this, dataIn);
                        if (svr1.isFail()) {
                            jspPage.setMessage(svr1.message());
                            return jspPage;
                        }
                        // The scan button is added only after the append service succeeds, so
                        // check is offered only for an order whose inspection lines were created.
                        footer.addButton(Lang.as("扫描"), String.format("TWebTranAGConfig.check"));
                    }
                }
            }

            // 提示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 退货复检扫描 Buffer: 其它 => buff.TBNo_ ,buff.msg
    public IPage check() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("扫描退货明细"));
        // Uses the same buffer name and user code as execute, so both methods read the same TBNo_
        // and msg entries.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebTranAGConfig")) {
            String key = jspPage.getValue(buff, "TBNo_");
            // Without an order number there is nothing to inspect, so the page returns before any
            // service call or grid.
            if ("".equals(key)) {
                jspPage.setMessage(Lang.as("退货单号不允许为空"));
                return jspPage;
            }

            jspPage.addScriptFile("js/ord/TWebTranBCConfig.js");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('form');");
            });

            // 查询区
            UIFormHorizontal search = jspPage.createSearch(buff);
            jspPage.setSearchWaitingId("");
            search.setAction("TWebTranAGConfig.check");
            new StringField(search, Lang.as("商品条码"), "barcode").setPlaceholder(Lang.as("请使用采集器扫描商品条码")).setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("确定"), "submit", "search");
            search.readAll();

            // 获得接收单
            ServiceSign svr = TradeServices.TAppInspection.search.callLocal(this, DataRow.of("TBNo_", key));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();

            // 开始复检
            boolean warn = false;
            String submit = getRequest().getParameter("submit");
            if (submit != null) {
                String barcode = getRequest().getParameter("barcode");
                // Any failure from here on, whether thrown directly or raised by elseThrow, is
                // caught and shown as the page message, and the page still renders.
                try {
                    // 从二维码链接中取出批号
                    if (barcode.contains("http")) {
                        if (barcode.indexOf("lotNoInfo") == -1) {
                            throw new RuntimeException(Lang.as("您扫描的二维码不是批号二维码，请重新扫描"));
                        }
                        // If that character is absent, indexOf returns -1, so substring starts at
                        // 0 and the whole link is kept as the lot number.
                        barcode = barcode.substring(barcode.indexOf(61) + 1, barcode.length());
                    }
                    // An empty lot, for example a link that ends right after that character, is
                    // stopped here before any service call.
                    if (Utils.isEmpty(barcode)) {
                        throw new RuntimeException(Lang.as("批号为空，请检查二维码是否正确，或重新扫描"));
                    }

                    // 更新扫描结果
                    // 获得批号明细
                    DataSet dataLN = TradeServices.TAppInspection.download.callLocal(this,
                            DataRow.of("LotNo_", barcode, "TBNo_", dataSet.getString("TBNo_"))).elseThrow();

                    // 循环批号跟接收单做匹配，若匹配得到，则写入到扫描结果中
                    DataSet data = new DataSet();
                    // For each lot record, locate moves dataSet to the inspection line with the
                    // same PartCode_. Lot records for parts that are not on the order add nothing.
                    while (dataLN.fetch()) {
                        String partCode = dataLN.getString("PartCode_");
                        if (dataSet.locate("PartCode_", partCode)) {
                            // The head is rewritten on every match, so it ends up holding the lot,
                            // warehouse, order and It_ of the last matched line.
                            data.head().setValue("LotNo_", barcode);
                            data.head().setValue("CWCode_", dataSet.getString("CWCode_"));
                            data.head().setValue("TBNo_", dataSet.getString("TBNo_"));
                            data.head().setValue("It_", dataSet.getInt("It_"));
                            double checkNum = dataLN.getDouble("OutNum_");

                            // 仓库一致添加批号明细，否则跳过
                            if (dataLN.getString("CWCode_").equals(dataSet.getString("CWCode_"))) {
                                data.append();
                                data.setValue("PartCode_", partCode);
                                data.setValue("SrcNo_", dataLN.getString("TBNo_"));
                                data.setValue("CheckNum_", checkNum);
                            }
                        }
                    }

                    // If no row was appended, data is at eof, and the scan is rejected instead of
                    // sending an update with no rows.
                    if (data.eof()) {
                        throw new RuntimeException(Lang.as("该商品批号不存在可以添加的明细！"));
                    }

                    // 新增批号扫描结果
                    TradeServices.TAppInspection.update.callLocal(this, data).elseThrow();
                } catch (Exception e) {
                    // The exception text becomes the page message, and the grids below are still
                    // built from a fresh search.
                    jspPage.setMessage(e.getMessage());
                    warn = true;
                }
            }

            // 获得最新扫描结果
            ServiceSign svr3 = TradeServices.TAppInspection.search.callLocal(this, DataRow.of("TBNo_", key));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }
            dataSet.clear();
            dataSet = svr3.dataOut();

            // 已扫数量 < 退货数量
            DataSet dataSet1 = new DataSet();
            // 已扫数量 >= 退货数量
            DataSet dataSet2 = new DataSet();
            dataSet.first();
            // Each line is split by comparing CheckNum_ with Num_. With Num_ 5, a CheckNum_ of 3
            // goes to the pending grid, and 5 or 6 goes to the scanned grid.
            while (dataSet.fetch()) {
                double checkNum = dataSet.getDouble("CheckNum_");
                double num = dataSet.getDouble("Num_");
                if (checkNum < num) {
                    dataSet1.append().copyRecord(dataSet.current());
                }else{
                    dataSet2.append().copyRecord(dataSet.current());
                }
            }

            // 待扫描商品
            UILabel lb1 = new UILabel(jspPage.getContent());
            lb1.setText(String.format("<b>%s</b>", Lang.as("待扫描商品：")));
            DataGrid grid1 = new DataGrid(jspPage.getContent());
            grid1.setDataSet(dataSet1);
            // A page size of 1500 keeps up to 1500 lines on a single page.
            grid1.getPages().setPageSize(1500);

            // 序
            ItField it = new ItField(grid1);
            // 品名规格
            DescSpecField col1 = new DescSpecField(grid1, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            // 管理编号
            StringField col9 = new StringField(grid1, Lang.as("管理编号"), "ManageNo_", 4);
            // 总数量
            DoubleField col3 = new DoubleField(grid1, Lang.as("总数量"), "Num_");
            // 已扫数量
            DoubleField col4 = new DoubleField(grid1, Lang.as("已扫数量"), "CheckNum_");
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            // A quantity above zero is printed with the tick image after it; zero or less is
            // printed as the bare number.
            col4.createText((record, html) -> {
                double checkNum = record.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", imageConfig.tickBC());
                if (checkNum > 0) {
                    html.print(String.format("%s %s", checkNum, img));
                }else{
                    html.print("" + checkNum);
                }
            });

            // Each record renders as three rows: the sequence number with the description, then
            // the management number, then the total and scanned quantities.
            grid1.addLine().addItem(it, col1);
            grid1.addLine().addItem(col9).setTable(true);
            grid1.addLine().addItem(col3, col4).setTable(true);

            // 已扫描商品
            UILabel lb2 = new UILabel(jspPage.getContent());
            lb2.setText(String.format("<b>%s</b>", Lang.as("已扫描商品：")));
            DataGrid grid2 = new DataGrid(jspPage.getContent());
            // This grid repeats the layout of grid1 for lines whose scanned quantity has reached
            // or passed the return quantity.
            grid2.setDataSet(dataSet2);
            grid2.getPages().setPageSize(1500);

            // 序
            ItField it2 = new ItField(grid2);
            // 品名规格
            DescSpecField col5 = new DescSpecField(grid2, Lang.as("品名规格"), "PartCode_");
            col5.setShortName("");
            // 管理编号
            StringField col10 = new StringField(grid2, Lang.as("管理编号"), "ManageNo_", 4);
            // 总数量
            DoubleField col7 = new DoubleField(grid2, Lang.as("总数量"), "Num_");
            // 已扫数量
            DoubleField col8 = new DoubleField(grid2, Lang.as("已扫数量"), "CheckNum_");
            col8.createText((record, html) -> {
                double checkNum = record.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", imageConfig.tickBC());
                if (checkNum > 0) {
                    html.print(String.format("%s %s", checkNum, img));
                }else{
                    html.print("" + checkNum);
                }
            });

            grid2.addLine().addItem(it2, col5);
            grid2.addLine().addItem(col10).setTable(true);
            grid2.addLine().addItem(col7, col8).setTable(true);

            // 提示消息
            if (!"".equals(buff.getString("msg"))) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
            // The script is added only when this request's scan threw, so a successful scan plays
            // no warning.
            if (warn) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
            }
        }
        return jspPage;
    }

    // 退单复检处理
    public IPage saveInspection() {
        // The order number is read from the buffer of TFrmTranAG.modify under the key tbNo, not
        // from this form's buffer.
        try (MemoryBuffer buffBC = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {

            // 接收单号
            String tbNo = buffBC.getString("tbNo");
            ServiceSign svr = TradeServices.TAppInspection.save.callLocal(this, DataRow.of("TBNo_", tbNo));
            // On failure the service message is stored in that form's buffer and the user is
            // redirected back to it.
            if (svr.isFail()) {
                buffBC.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAG.modify");
            }

            // On success the order number is passed to check as the TBNo_ parameter.
            return new RedirectPage(this, "TWebTranAGConfig.check").put("TBNo_", tbNo);
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
