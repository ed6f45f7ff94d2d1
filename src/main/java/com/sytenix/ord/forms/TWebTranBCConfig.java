/*
 * Runs an outbound shipment re-inspection flow for a sales order. execute looks up an order by
 * number; if the order is active, it registers the order's lines for inspection and offers a scan
 * button that leads to check. check matches each scanned code against the inspection lines and
 * posts the scanned quantity, then splits the lines into pending and finished grids. execute,
 * check and updateStatus1 share the order number and one-shot messages through a per-user memory
 * buffer named after this form. saveInspection, saveInspectionAll and updateStatus1 then call the
 * inspection services and redirect back to check or to the list form.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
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

import com.sytenix.ord.entity.Tranbarcode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.entity.Partbarcode;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "出货复检", group = MenuGroupEnum.其它工具)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TWebTranBCConfig extends CustomForm {

    /**
     * Builds the lookup page. A submit with an empty order number stops early with a message. An
     * order that is not active (Status_ other than 1) is only displayed and gets no scan button.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        // The buffer is keyed by user and this form's name, so check, which the scan button opens
        // without parameters, reads the same order number; try-with-resources closes it on every
        // return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebTranBCConfig")) {
            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            UIForm acform = new UIForm(box1);
            acform.setAction("TWebTranBCConfig");
            acform.setId("form1");
            // The order number comes through getValue with the buffer, so it is shown again after
            // a redirect or refresh.
            String tbNo = jspPage.getValue(buff, "TBNo_");
            Block104 line1 = new Block104(acform);
            line1.getInput().setId("TBNo_");
            line1.getInput().setName("TBNo_");
            line1.getInput().setValue(tbNo);
            line1.getInput().setAutofocus(true);
            line1.getInput().setPlaceholder(Lang.as("请输入销售单号"));
            line1.getSubmit().setName("submit");
            line1.getSubmit().setValue("search");
            Block901 card2 = new Block901(box1);
            card2.addLine(Lang.as("请您先输入销售单号进行查询，再点击扫描进行出货复检"));
            card2.addLine(Lang.as("注意："));
            card2.addLine(Lang.as("1、出货复检仅允许检查生效的销售单，不支持草稿单复检"));
            card2.addLine(Lang.as("2、撤销已经生效的销售单，系统将清空该销售单的复检记录"));
            // 查询输入的销售单
            String submit = getRequest().getParameter("submit");
            // submit is present only when the search button was pressed; a plain page load skips
            // the lookup and only shows any pending message.
            if (submit != null) {
                if ("".equals(tbNo)) {
                    jspPage.setMessage(Lang.as("销售单号不允许为空"));
                    return jspPage;
                }
                //销售单头信息
                ServiceSign svr = TradeServices.TAppTranBC.downloads.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataRow record = dataOut.head();
                UIGroupBox box21 = new UIGroupBox(jspPage.getContent());
                Block604 card1 = new Block604(box21);
                card1.getTitle().setText(record.getString("TBNo_"));
                int status = record.getInt("Status_");
                // Only status 1 counts as active; every other value, including 0 and unknown
                // codes, is shown as not active.
                card1.addItem(Lang.as("单据状态"), status == 1 ? Lang.as("已生效") : Lang.as("未生效"));
                card1.addItem(Lang.as("客户简称"), record.getString("CusName_"));
                card1.addItem(Lang.as("业务人员"), record.getString("SalesName_"));
                if (status == 1) {//已生效销售单启用复检功能
                    //启用复检明细
                    DataSet dataIn = new DataSet();
                    dataIn.head().setValue("TBNo_", tbNo);
                    // Moves the cursor back to the first line so the fetch loop visits every line
                    // and not only those after the current position.
                    dataOut.first();
                    while (dataOut.fetch()) {
                        dataIn.append();
                        dataIn.setValue("TBNo_", dataOut.getString("TBNo_"));
                        dataIn.setValue("It_", dataOut.getString("It_"));
                        dataIn.setValue("PartCode_", dataOut.getString("PartCode_"));
                        dataIn.setValue("Num_", dataOut.getString("Num_"));
                    }
                    // Registers the order's lines for inspection before scanning starts. The scan
                    // button is added only when this call succeeds, so check never runs against an
                    // order whose lines were not registered from this page.
                    ServiceSign svr1 = TradeServices.TAppInspection.append.callLocal(this, dataIn);
                    if (svr1.isFail()) {
                        jspPage.setMessage(svr1.message());
                        return jspPage;
                    }
                    footer.addButton(Lang.as("扫描"), String.format("TWebTranBCConfig.check"));
                }
            }
            //弹出信息
            String msg = jspPage.getValue(buff, "msg");
            // The message is one-shot. Clearing it in the buffer keeps a refresh from showing the
            // same text again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                //清除数据，以避免再次刷新被拿去使用
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Handles one scan per request and redraws the order's progress. The barcode is tried in this
     * order: dispatch-sheet QR code, lot-number code, and then general codes (box code, internal,
     * item, old and anti-counterfeit barcodes). After any update, the lines are fetched again so
     * the grids show the new counts. warn makes the page play a warning sound at the end. Early
     * returns skip the grids.
     */
    public IPage check() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("扫描出货明细"));
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp sheetHelp = toolBar.getSheetHelp();
        sheetHelp.addLine(Lang.as("支持：外箱条码/内部条码/商品条码/商品旧条码/商品防伪码"));
        // The buffer is closed in the finally block, so it is released on the early returns as
        // well.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebTranBCConfig");
        try {
            // The scan button passes no order number, so this relies on the value execute left in
            // the shared buffer; an empty value stops the page.
            String key = jspPage.getValue(buff, "TBNo_");
            if ("".equals(key)) {
                jspPage.setMessage(Lang.as("销售单号不允许为空"));
                return jspPage;
            }
            jspPage.addScriptFile("js/ord/TWebTranBCConfig.js");
            jspPage.addScriptCode(html -> html.println("asyncSacn('form');"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            jspPage.setSearchWaitingId("");
            search.setAction("TWebTranBCConfig.check");
            new StringField(search, Lang.as("商品条码"), "barcode").setPlaceholder(Lang.as("请使用采集器扫描商品条码")).setAutofocus(true);
            new ButtonField(search.getButtons(), Lang.as("确定"), "submit", "search");
            search.readAll();

            // Loads the current inspection lines; the matching steps below locate rows in this
            // DataSet and read fields from the row that locate positions on.
            ServiceSign svr = TradeServices.TAppInspection.search.callLocal(this, DataRow.of("TBNo_", key));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            boolean warn = false;
            // 条码是否已被处理
            boolean appType1 = false;
            String submit = getRequest().getParameter("submit");
            if (submit != null) {
                String barcode = getRequest().getParameter("barcode");
                if (Utils.isEmpty(barcode)) {
                    return jspPage.setMessage(Lang.as("条码不能为空！"));
                }
                // 扫描派工单二维码
                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class) && barcode.contains("http")) {
                    try {
                        appType1 = true;
                        if (barcode.indexOf("wpInfo") == -1) {
                            throw new DataValidateException(Lang.as("您扫描的二维码不是派工单二维码，请重新扫描"));
                        }
                        String wpNo = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
                        if (Utils.isEmpty(wpNo)) {
                            throw new DataValidateException(Lang.as("派工单号为空，请检查二维码是否正确，或重新扫描"));
                        }
                        // elseThrow turns a failed service call into an exception, which the catch
                        // below turns into a message.
                        DataSet dataWP = ManufactureServices.TAppMakePlan.download.callLocal(this, DataRow.of("TBNo_", wpNo)).elseThrow();
                        if (dataWP.eof()) {
                            throw new WorkingException(Lang.as("派工单号不存在！"));
                        }
                        String ordNo = dataWP.getString("OrdNo_");
                        String ordIt = dataWP.getString("OrdIt_");
                        // Checks that the work order's source order and line are among the
                        // inspected lines; on success the DataSet's cursor sits on that line for
                        // the reads below.
                        if (!dataSet.locate("OrdNo_;OrdIt_", new Object[]{ordNo, ordIt})) {
                            throw new WorkingException(String.format(Lang.as("当前销售单不存在订单%s-%s, 请重新扫描！"),
                                    ordNo, ordIt));
                        }
                        //查询该销售单下的批号
                        DataSet lotNo = TradeServices.TAppInspection.download.callLocal(this, DataRow.of(
                                "TBNo_", ordNo, "It_", ordIt)).dataOut();
                        DataSet data = new DataSet();
                        data.head().setValue("TBNo_", dataSet.getString("TBNo_"));
                        data.head().setValue("It_", dataSet.getString("It_"));
                        data.append();
                        // A dispatch-sheet scan always counts as one unit of the matched line.
                        data.setValue("CheckNum_", 1);
                        data.setValue("PartCode_", dataSet.getString("PartCode_"));
                        // Lot data is optional here. Without it the update carries only the line,
                        // the part and a count of 1.
                        if (!lotNo.eof()) {
                            data.head().setValue("LotNo_", lotNo.getString("LotNo_"));
                            data.head().setValue("CWCode_", lotNo.getString("CWCode_"));
                            data.setValue("SrcNo_", lotNo.getString("TBNo_"));
                            //应出数量
                            data.setValue("OutNum_", lotNo.getDouble("OutNum_"));
                        }
                        TradeServices.TAppInspection.update.callLocal(this, data).elseThrow();
                    } catch (Exception e) {
                        jspPage.setMessage(e.getMessage());
                        warn = true;
                    }
                }
                // 扫描批号二维码
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                        || "184022".equals(this.getCorpNo())) {
                    try {
                        appType1 = true;
                        // A URL must carry the lot marker and is cut down to the text after the
                        // first '='; a non-URL code is taken as the lot number itself.
                        if (barcode.contains("http")) {
                            if (barcode.indexOf("lotNoInfo") == -1) {
                                throw new DataValidateException(Lang.as("您扫描的二维码不是批号二维码，请重新扫描"));
                            }
                            barcode = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
                        }
                        if (Utils.isEmpty(barcode)) {
                            throw new DataValidateException(Lang.as("批号为空，请检查二维码是否正确，或重新扫描"));
                        }
                        //查询该销售单下的批号
                        DataSet dataLN = TradeServices.TAppInspection.download.callLocal(this, DataRow.of("LotNo_", barcode, "TBNo_", dataSet
                                .getString("TBNo_"))).elseThrow();
                        //是否有匹配的商品，无则扫码的单号有误
                        DataSet data = new DataSet();
                        // Each lot row whose part is on the order adds a detail row with the lot's
                        // remaining quantity as the checked amount. For example, a lot with
                        // OutNum_ 5 for a part on the order posts CheckNum_ 5.
                        while (dataLN.fetch()) {
                            String partCode = dataLN.getString("PartCode_");
                            if (dataSet.locate("PartCode_", partCode)) {//匹配的商品信息
                                data.head().setValue("LotNo_", barcode);
                                //仓库
                                data.head().setValue("CWCode_", dataSet.getString("CWCode_"));
                                data.head().setValue("TBNo_", dataSet.getString("TBNo_"));
                                data.head().setValue("It_", dataSet.getInt("It_"));
                                //批号剩余数量
                                double checkNum = dataLN.getDouble("OutNum_");
                                //批号的仓库须与销售单上的仓库一致
                                String cwCode_ = dataLN.getString("CWCode_");
                                String cwCode = dataSet.getString("CWCode_");
                                // A detail row is added only when the lot's warehouse equals the
                                // order line's warehouse; a lot in another warehouse adds nothing.
                                if (cwCode_.equals(cwCode)) {
                                    data.append();
                                    data.setValue("PartCode_", partCode);
                                    data.setValue("SrcNo_", dataLN.getString("TBNo_"));
                                    //出货数量
                                    data.setValue("CheckNum_", checkNum);
                                }
                            }
                        }
                        // eof is still true only when no detail row was appended, meaning no part
                        // matched or every warehouse differed.
                        if (data.eof()) {
                            throw new WorkingException(Lang.as("该商品批号不存在可以添加的明细！"));
                        }
                        TradeServices.TAppInspection.update.callLocal(this, data).elseThrow();
                    } catch (Exception e) {
                        jspPage.setMessage(e.getMessage());
                        warn = true;
                    }
                }
                // 通用条码处理
                if (!appType1) {
                    DataSet dataIn = new DataSet();
                    // 默认数量
                    double checkNum = 1;
                    // A box code counts the box quantity, e.g. BoxNum_ 12 posts 12. The other code
                    // types keep the default of 1.
                    if (dataSet.locate("BoxCode_", barcode)) {
                        checkNum = dataSet.getDouble("BoxNum_");
                        appType1 = true;
                    } else if (dataSet.locate("IDCode_", barcode) || dataSet.locate("Barcode_", barcode)
                            || dataSet.locate("OldBarcode_", barcode)) {
                        appType1 = true;
                    } else {
                        // Falls back to the part barcode table, where the code is looked up as the
                        // key of a part barcode record.
                        Optional<Partbarcode> partbarcodeOp = EntityQuery.findOne(this, Partbarcode.class, barcode);
                        if (partbarcodeOp.isPresent()) {
                            Partbarcode partbarcode = partbarcodeOp.get();
                            // Both rejections return at once with a warning sound, so the grids
                            // are not built for this response.
                            if (!dataSet.locate("PartCode_", partbarcode.getPartCode_())) {
                                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                                return jspPage.setMessage(Lang.as("防伪码对应商品不在此销售单内"));
                            }
                            // 校验是否被使用过
                            Optional<String> bcNoOp = EntityQuery.findOne(this, Tranbarcode.class, partbarcode.getBarcode_()).map(Tranbarcode::getBCNo_).filter(Utils::isNotEmpty);
                            if (bcNoOp.isPresent()) {
                                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                                return jspPage.setMessage(Lang.as("防伪码扫描过了"));
                            }

                            appType1 = true;
                            // Barcode_ is set only on this path, so the update can record which
                            // anti-counterfeit code was used.
                            dataIn.head().setValue("Barcode_", barcode);
                        }
                    }
                    // Whichever locate succeeded left the cursor on the matching line, so TBNo_,
                    // It_ and PartCode_ come from that line.
                    if (appType1) {// 确认已扫描到对应单据
                        String tbNo = dataSet.getString("TBNo_");
                        String it = dataSet.getString("It_");
                        String partCode = dataSet.getString("PartCode_");
                        dataIn.head().setValue("TBNo_", tbNo).setValue("It_", it);
                        dataIn.append().setValue("PartCode_", partCode).setValue("CheckNum_", checkNum);
                        ServiceSign svr3 = TradeServices.TAppInspection.update.callLocal(this, dataIn);
                        if (svr3.isFail()) {
                            jspPage.setMessage(svr3.message());
                            warn = true;
                        }
                    }
                }

                // 不在扫码明细中的商品，则提示查询商品名称
                if (!appType1 && Utils.isEmpty(jspPage.getMessage())) {
                    // getPartInfo may throw WorkingException, which leaves check through its
                    // throws clause.
                    jspPage.setMessage(String.format(Lang.as("当前销售单不存在商品 %s"), getPartInfo(barcode)));
                    warn = true;
                }
            }

            // Reloads the lines after any update so the counts shown include this scan.
            ServiceSign svr3 = TradeServices.TAppInspection.search.callLocal(this, DataRow.of("TBNo_", key));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }
            dataSet.clear();
            dataSet = svr3.dataOut();

            DataSet dataOut = new DataSet();
            //销售出货扫码页面增加批号显示功能
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                ServiceSign svr4 = StockServices.SvrLotNo.searchTBNoLotNoDetail.callLocal(this, DataRow.of("TBNo_", key));
                if (svr4.isFail(jspPage::setMessage)) {
                    return jspPage;
                }
                dataOut = svr4.dataOut();
            }
            DataSet dataSetSum = new DataSet();
            DataSet dataSet1 = new DataSet();
            DataSet dataSet2 = new DataSet();
            dataSet.first();
            while (dataSet.fetch()) {
                // A line stays pending while CheckNum_ is below Num_. For example, 4 of 10 is
                // pending, while 10 of 10 or 12 of 10 moves to the scanned grid.
                if (dataSet.getDouble("CheckNum_") < dataSet.getDouble("Num_")) {
                    dataSet1.append().copyRecord(dataSet.current());
                } else {
                    dataSet2.append().copyRecord(dataSet.current());
                }
                // 根据class3统计数量
                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    // Sums quantities per Class3_ value. For example, two lines of class A with
                    // Num_ 5, CheckNum_ 2 and Num_ 3, CheckNum_ 3 give SumNum 8, CheckNum 5 and
                    // WaitNum 3.
                    if (dataSetSum.locate("Class3_", dataSet.getString("Class3_"))) {
                        dataSetSum.setValue("SumNum",
                                dataSetSum.getDouble("SumNum") + dataSet.getDouble("Num_"));
                        dataSetSum.setValue("CheckNum",
                                dataSetSum.getDouble("CheckNum") + dataSet.getDouble("CheckNum_"));
                        dataSetSum.setValue("WaitNum",
                                dataSetSum.getDouble("SumNum") - dataSetSum.getDouble("CheckNum"));
                    } else {
                        dataSetSum.append();
                        dataSetSum.setValue("Class3_", dataSet.getString("Class3_"));
                        dataSetSum.setValue("SumNum", dataSet.getDouble("Num_"));
                        dataSetSum.setValue("CheckNum", dataSet.getDouble("CheckNum_"));
                        dataSetSum.setValue("WaitNum",
                                dataSetSum.getDouble("SumNum") - dataSetSum.getDouble("CheckNum"));
                    }
                }
            }
            // 统计值显示
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                while (dataSetSum.fetch()) {
                    if (Utils.isEmpty(dataSetSum.getString("Class3_"))) {
                        dataSetSum.setValue("Class3_", Lang.as("无"));
                    }
                    UILabel lb = new UILabel(jspPage.getContent());
                    String color = "";
                    // Green only when WaitNum is exactly 0. Any other value, including a negative
                    // one from over-scanning, is shown in red.
                    if (dataSetSum.getDouble("WaitNum") == 0) {
                        color = "<b style=\"color:green;\">"
                                + String.format("%s: 总数量：%s 待扫数量：%s 已扫数量：%s", dataSetSum.getString("Class3_"),
                                dataSetSum.getDouble("SumNum"), dataSetSum.getDouble("WaitNum"),
                                dataSetSum.getDouble("CheckNum"))
                                + "</b><br/>";
                    } else {
                        color = "<b style=\"color:red;\">"
                                + String.format("%s: 总数量：%s 待扫数量：%s 已扫数量：%s", dataSetSum.getString("Class3_"),
                                dataSetSum.getDouble("SumNum"), dataSetSum.getDouble("WaitNum"),
                                dataSetSum.getDouble("CheckNum"))
                                + "</b><br/>";
                    }
                    lb.setText(color);
                }
            }
            //显示商品已扫描批号信息
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                // Builds one label per part. It relies on the lot rows of one part being next to
                // each other. For example, rows P1/L1, P1/L2, P2/L3 give a P1 label with L1 and
                // L2, then a P2 label with L3.
                dataOut.first();
                StringBuilder lotNo = new StringBuilder();
                String lastPartCode = "";
                // The header for the first part is written before the loop, so the first row does
                // not trigger the part-change branch.
                if (!dataOut.eof()) {
                    lastPartCode = dataOut.getString("PartCode_");
                    lotNo.append(dataOut.getString("Desc_") + "," + dataOut.getString("Spec_")
                            + "：<div style=\"display: flex;flex-wrap: wrap;\">");
                }
                dataOut.first();
                while (dataOut.fetch()) {
                    // A change of part closes the current block, emits it as a label and starts
                    // the next part's header.
                    if (!lastPartCode.equals(dataOut.getString("PartCode_"))) {
                        lotNo.append("</div>");
                        UILabel lb = new UILabel(jspPage.getContent());
                        lb.setText(lotNo.toString());
                        lotNo = new StringBuilder();
                        lotNo.append(dataOut.getString("Desc_") + "," + dataOut.getString("Spec_")
                                + "：<div style=\"display: flex;flex-wrap: wrap;\">");
                    }
                    //已扫批号
                    if (dataOut.getDouble("Num_") > 0) {
                        lotNo.append(String.format("<b style=\"padding-right: 0.5rem;color:green;\">%s</b>",
                                dataOut.getString("LotNo_")));
                    } else {//未扫批号
                        lotNo.append(
                                String.format("<b style=\"padding-right: 0.5rem;\">%s</b>", dataOut.getString("LotNo_")));
                    }
                    lastPartCode = dataOut.getString("PartCode_");
                }
                // Flushes the last part's block, which the loop never emits itself; with no lot
                // rows, the builder is empty and no label is added.
                if (!Utils.isEmpty(lotNo.toString())) {
                    lotNo.append("</div>");
                    UILabel lb = new UILabel(jspPage.getContent());
                    lb.setText(lotNo.toString());
                    lotNo = new StringBuilder();
                }
            }
            //待扫描商品信息
            UILabel lb1 = new UILabel(jspPage.getContent());
            lb1.setText(String.format("<b>%s</b>", Lang.as("待扫描商品：")));
            DataGrid grid1 = new DataGrid(jspPage.getContent());
            grid1.setDataSet(dataSet1);
            // The page size of 1500 keeps all lines of a normal order on one page.
            grid1.getPages().setPageSize(1500);
            ItField it = new ItField(grid1);
            DescSpecField col1 = new DescSpecField(grid1, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col9 = new StringField(grid1, Lang.as("管理编号"), "ManageNo_", 4);
            DoubleField col3 = new DoubleField(grid1, Lang.as("总数量"), "Num_");
            DoubleField col4 = new DoubleField(grid1, Lang.as("已扫数量"), "CheckNum_");
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            // Shows the count followed by a tick image once anything has been scanned, and the
            // bare number when the count is zero or less.
            col4.createText((dataRow, html) -> {
                double checkNum = dataRow.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", imageConfig.tickBC());
                if (checkNum > 0) {
                    html.print(String.format("%s %s", checkNum, img));
                } else {
                    html.print(checkNum + "");
                }
            });
            grid1.addLine().addItem(it, col1);
            grid1.addLine().addItem(col9).setTable(true);
            grid1.addLine().addItem(col3, col4).setTable(true);

            //已扫描商品信息
            UILabel lb2 = new UILabel(jspPage.getContent());
            lb2.setText(String.format("<b>%s</b>", Lang.as("已扫描商品：")));
            DataGrid grid2 = new DataGrid(jspPage.getContent());
            grid2.setDataSet(dataSet2);
            grid2.getPages().setPageSize(1500);
            ItField it2 = new ItField(grid2);
            DescSpecField col5 = new DescSpecField(grid2, Lang.as("品名规格"), "PartCode_");
            col5.setShortName("");
            StringField col10 = new StringField(grid2, Lang.as("管理编号"), "ManageNo_", 4);
            DoubleField col7 = new DoubleField(grid2, Lang.as("总数量"), "Num_");
            DoubleField col8 = new DoubleField(grid2, Lang.as("已扫数量"), "CheckNum_");
            col8.createText((dataRow, html) -> {
                double checkNum = dataRow.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", imageConfig.tickBC());
                if (checkNum > 0) {
                    html.print(String.format("%s %s", checkNum, img));
                } else {
                    html.print(checkNum + "");
                }
            });
            grid2.addLine().addItem(it2, col5);
            grid2.addLine().addItem(col10).setTable(true);
            grid2.addLine().addItem(col7, col8).setTable(true);

            // The approve button exists only for that customer plugin and carries the order number
            // to updateStatus1.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("生效"), String.format("TWebTranBCConfig.updateStatus1?TBNo_=%s", key));
            }

            // 呈现并清除弹出的消息
            if (!"".equals(buff.getString("msg"))) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
            if (warn) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    // 保存当前销售单的复检结果
    public IPage saveInspection() {
        // Reads the order number from the order editing form's buffer, not this form's. On failure
        // the message goes back to that form through its buffer.
        try (MemoryBuffer buffBC = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBC.modify");
        ) {
            String tbNo = buffBC.getString("tbNo");
            ServiceSign svr = TradeServices.TAppInspection.save.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buffBC.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            // On success, opens the scan page with the saved order number passed as TBNo_.
            return new RedirectPage(this, "TWebTranBCConfig.check").put("TBNo_", tbNo);
        }
    }

    //  出货复检 选中多个单据 生效
    public IPage saveInspectionAll() {
        try (MemoryBuffer buffBC = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBC");) {
            // 选中单据
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buffBC.setValue("msg", Lang.as("请勾选需要进行出货复检的销售单"));
                return new RedirectPage(this, "TFrmTranBC");
            }
            //item去重
            Set<String> set = new HashSet<>(Arrays.asList(items));
            String tbNo = "";
            for (String item : set) {
                String[] arr = item.split("`");
                // Joins the order numbers with a trailing comma. For example, items "A`0" and
                // "B`0" give "A,B," or "B,A," because HashSet order is not defined.
                tbNo += arr[0] + ",";
                //如果有选中已生效的，直接提示
                String status = arr[1];
                // Any selected order whose status is not "0" cancels the whole batch before the
                // save service is called.
                if (!"0".equals(status)) {
                    buffBC.setValue("msg", Lang.as("请勾选未生效的销售单进行出货复检"));
                    return new RedirectPage(this, "TFrmTranBC");
                }
            }
            ServiceSign svr = TradeServices.TAppInspection.save.callLocal(this, //
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buffBC.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBC");
            }
            return new RedirectPage(this, "TWebTranBCConfig.check").put("TBNo_", tbNo);
        }
    }

    // 根据条码获取商品描述，查不到时返回条码本身
    private String getPartInfo(String barcode) throws WorkingException {
        ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Barcode_", barcode));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        if (!dataOut.eof()) {
            return dataOut.getString("Desc_");
        }
        return barcode;
    }

    /**
     * Approves the inspected orders named in TBNo_. On failure, the reason is stored in this
     * form's buffer and the user is sent back to check, which shows it. On success, the message
     * goes to the list form's buffer and the user is sent there.
     */
    public IPage updateStatus1() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebTranBCConfig");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranBC");) {
            String tbNos = jspPage.getValue(buff, "TBNo_");
            ServiceSign svr2 = TradeServices.TAppTranBC.checkBCUpdateStatus1.callLocal(this, DataRow.of("tbNos", tbNos));
            if (svr2.isFail()) {
                buff.setValue("msg", String.format(Lang.as("单据 %s 生效失败，原因：%s"), tbNos, svr2.message()));
                return new RedirectPage(this, "TWebTranBCConfig.check").put("TBNo_", tbNos);
            }
            buff2.setValue("msg", Lang.as("单据生效成功！"));
            return new RedirectPage(this, "TFrmTranBC");
        }
    }

    /**
     * Sends every function id to the default dispatch of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
