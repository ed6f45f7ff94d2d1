package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CustomerComplaintHEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

/**
 * 销售订单
 */
@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranOD.class);

    /**
     * 下游采购明细
     *
     * @return page
     */
    public IPage vineODDetail() throws DataValidateException, CusNotFindException {
        var jspPage = new UICustomPage(this);
        // 左侧选单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.setPageTitle(Lang.as("下游采购明细"));
        // 下方 超链接连接 帮助
        var toolbar = jspPage.getToolBar(this);
        // 帮助
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询时间范围内的下游采购明细报表"));

        // 创建 footer组件
        UIFooter footer = jspPage.getFooter();
        // 全选
        footer.setCheckAllTargetId("checkBoxName");
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
        });

        // 查询条件
        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.vineODDetail");
        try {
            var search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranOD.vineODDetail").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(TFrmTranOD.this.getClass().getSimpleName() + "_vineODDetail_search");
            var formStyle = search.defaultStyle();
            // 查询文本框，模糊查询
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            // 选择客户
            search.addBlock(formStyle.getCodeName(
                            Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog(), "", "true")
                    .placeholder(Lang.as("请点击获取客户")));
            // 日期范围
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // 初始化日期
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof()).setValue("TBDate_To",
                    new FastDate());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 打印表单
            var form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmTranOD.sendDetailPrint");
            form2.addHidden("class", "TExportODVineDetail");

            // 数据展示
            DataSet dataOut = new DataSet();
            var cusCorp = "";
            if (search.dataRow().hasValue("CusCode_")) {
                try {
                    // 获取当前客户的下游帐套
                    cusCorp = TAppCusShareBrand.GetCusVineCorp(this, search.dataRow().getString("CusCode_"));
                } catch (Exception e) {
                    // Clearing the cached customer code and name stops the failing customer from
                    // being read back into the search form on the next request, so the page does
                    // not keep hitting the same error.
                    buff.setValue("CusCode_", "");
                    buff.setValue("CusCode__name", "");
                    return jspPage.setMessage(e.getMessage());
                }
                var config = new RemoteToken(this, cusCorp);
                // 条件
                search.dataRow().setValue("SupCorpNo_", getCorpNo());
                // The query runs against the customer's downstream account, not the current one;
                // SupCorpNo_ tells that account which supplier's rows to return.
                ServiceSign svr = TradeServices.TAppTranOE.searchCusDADetail.callRemote(config, search.dataRow());
                if (svr.isFail(jspPage::setMessage)) {
                    return jspPage;
                }
                dataOut = svr.dataOut();
                // The export key from this query goes into form2 so that sendDetailPrint can pass
                // it to the print tool along with the ticked rows.
                form2.addHidden("key", svr.getExportKey());
            } else {
                jspPage.setMessage(Lang.as("请选择客户进行查询！"));
            }

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // 选择
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // The value joins order number and line number with a backtick, for example
                // "OD001`3"; sendDetailPrint passes these strings on unchanged as the UIDS list
                // and as the tbNos checked by the remote service.
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                        record.getString("TBNo_"), record.getInt("It_"));
            });
            // 序号
            new ItField(grid);
            // 单号
            new StringField(grid, Lang.as("订单单号"), "TBNo_", 6).createText((record, html) -> {
                html.println("%s-%s", record.getString("TBNo_"), record.getString("It_"));
            });
            // 订单日期
            new DateField(grid, Lang.as("订单日期"), "TBDate_");
            // 品名规格
            new StringField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            // 数量
            new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            // 管理编号
            new StringField(grid, Lang.as("管理编号"), "ManageNo_", 3);

            // Only this downstream account gets the extra product configuration columns; for every
            // other account the grid stops at the management number.
            if ("214021".equals(cusCorp)) {
                // 客户名称
                new StringField(grid, Lang.as("客户名称"), "CusName_", 3);
                // 客户型号
                new StringField(grid, Lang.as("客户型号"), "ConfigKHXH_", 3);
                // 面料
                new StringField(grid, Lang.as("面料"), "ConfigML_", 3);
                // 规格
                new StringField(grid, Lang.as("规格"), "ConfigGG_", 3);
                // 唛头
                new StringField(grid, Lang.as("唛头"), "Maitou_", 3);
                // 标准工艺
                new StringField(grid, Lang.as("标准工艺"), "ConfigBZGY_", 3);
                // 特定要求
                new StringField(grid, Lang.as("特定要求"), "ConfigTDYQ_", 3);
                // 生产要求
                new StringField(grid, Lang.as("生产要求"), "ConfigSCYQ_", 3);
            }

            // 列: 备注按钮
            AbstractField opera = new OperaField(grid, Lang.as("备注"), 3);
            opera.setValue(Lang.as("备注")).setShortName("");
            opera.createUrl((row2, url) -> {
                // The script toggles the second grid line, whose row id is built from the same
                // record number, so the link and the remark line must keep the same "tr<recNo>_1"
                // form.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", row2.dataSet().recNo()));
            });
            // 第二行
            new StringField(grid.getLine(1), "", "").createText((record, html) -> {
            });
            new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
            // The remark cell spans as many columns as the master line has fields, so the remark
            // stretches across the full row width.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            // 只在PC上可扩展
            if (!getClient().isPhone()) {
                // 根据备注判断展现 隐藏
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            // 增加url
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // 创建按钮
            UrlRecord url2 = section2.addUrl();
            url2.setName(Lang.as("打印报表"));
            url2.setSite("javascript:submitForm('form2')");
            // 显示错误信息
            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer by sendDetailPrint is shown once and then cleared, so
            // it does not appear again on reload.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            // The buffer is closed on every path, including the early returns after a failed
            // customer lookup or a failed remote query.
            buff.close();
        }
        return jspPage;
    }

    /**
     * 发送打印消息到打印工具
     *
     * @return p
     */
    public IPage sendDetailPrint() throws CusNotFindException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.vineODDetail")) {
            // 初始化
            buff.setValue("command", "printFile");
            // 设置打印类
            buff.setValue("printClassName", "TRptODVineDetail");
            buff.setValue("lastUrl", "TFrmTranOD.vineODDetail");
            buff.setValue("exportKey", getRequest().getParameter("key"));

            String[] checkBox = getRequest().getParameterValues("checkBoxName");
            // With nothing ticked, the user is sent back to the query page with a message, and the
            // print buffer is left without UIDS.
            if (checkBox == null || checkBox.length == 0) {
                buff1.setValue("msg", Lang.as("请先勾选需要打印的明细"));
                return new RedirectPage(this, "TFrmTranOD.vineODDetail");
            }
            // 判断客户代码
            if (Utils.isEmpty(buff1.getString("CusCode_"))) {
                buff1.setValue("msg", Lang.as("缓存出错，客户代码不存在，请重新查询！"));
                return new RedirectPage(this, "TFrmTranOD.vineODDetail");
            }

            // 获取当前客户的下游帐套
            var cusCorp = TAppCusShareBrand.GetCusVineCorp(this, buff1.getString("CusCode_"));

            // 校验信息
            ServiceSign svr = TradeServices.TAppTranOE.verifyCusDADetail
                    .callRemote(new RemoteToken(this, cusCorp),
                            DataRow.of("tbNos", JsonTool.toJson(checkBox)));
            // When the remote check fails, its message is stored for the query page and no print
            // parameters are written.
            if (svr.isFail(msg -> buff1.setValue("msg", msg))) {
                return new RedirectPage(this, "TFrmTranOD.vineODDetail");
            }

            // UIDS
            StringBuilder uids = new StringBuilder();
            for (String uid : checkBox) {
                uids.append(uid).append(",");
            }
            // Every entry was followed by a comma, so the last character is cut off; checkBox is
            // known non-empty here, so at least one uid and one comma exist. Example: "A01`1" and
            // "A01`2" give "A01`1,A01`2".
            buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));

            // 其他参数
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put("TRptODVineDetail", "");
            params.put("className", getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }
        // This redirect is reached only when every check passed and UIDS and params are in the
        // FrmSendPrint buffer.
        return new RedirectPage(this, "FrmSendPrint");
    }

    public void ksAppendBody() throws IOException {
        var map = new HashMap<String, Object>();
        try (var recordForm = new TFrmTranODRecord(this);
             var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            var tbNo_KS = getRequest().getParameter("tbNo");
            // The order number comes from the user's modify buffer, so the line is added to
            // whichever order the user last opened for editing, not to one named in the request.
            var tbNo_OD = buff.getString("tbNo");
            DataSet dsKS = CrmServices.SvrTranKS.download.callLocal(this, DataRow.of("tb_no_", tbNo_KS)).elseThrow();
            DataSet dsOD = recordForm.open(tbNo_OD);

            var partCode = dsKS.head().getString("part_code_");
            // The complaint's source number is used to load the record that supplies the quantity
            // and product data for the new line.
            var doNo = dsKS.head().getString("src_no_");

            StringBuilder msg = new StringBuilder();
            // 获取bc信息
            DataSet dataOut = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", doNo)).elseThrow();

            // 录入数量
            double num = dataOut.getDouble("Num_");
            // 将商品添加到订单明细
            if (dataOut.locate("PartCode_", partCode)) {
                // A line counts as the same line only if part code, free flag and SPNo_ all match;
                // it then has its quantity raised rather than a second line added, and the spare
                // quantity is reset to the new total.
                if (dsOD.locate("PartCode_;IsFree_;SPNo_", partCode, true, dataOut.getString("SPNo_"))) {
                    dsOD.setValue("Num_", dsOD.getDouble("Num_") + num);
                    dsOD.setValue("SpareNum_", dsOD.getDouble("Num_"));
                } else {
                    dsOD.append();
                    String[] fields = {"PartCode_", "CusPart_", "Desc_", "Spec_", "Unit_", "CWCode_", "Num_",
                            "GoodUP_", "Discount_", "OriUP_", "UPControl_", "CurStock_", "CostUP_", "BoxOriUP_",
                            "BoxOriAmount_"};
                    dsOD.copyRecord(dataOut.current(), fields);
                    dsOD.setValue("CorpNo_", getCorpNo());
                    dsOD.setValue("TBNo_", tbNo_OD);
                    // The line number is set from the record position right after append, so new
                    // lines are numbered by their position in the order.
                    dsOD.setValue("It_", dsOD.recNo());
                    // The ship date is copied from the order header, so the new line matches the
                    // rest of the order.
                    dsOD.setValue("OutDate_", dsOD.head().getString("OutDate_"));
                    dsOD.setValue("SpareNum_", dsOD.getDouble("Num_"));
                    dsOD.setValue("OriAmount_", 0);
                }
            }

            if (!"".equals(msg.toString())) {
                map.put("msg", msg);
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // The complaint is marked as handled only after the order has been saved, and it is
            // linked to that order number.
            if (recordForm.modify()) {
                ServiceSign svr = CrmServices.SvrTranKS.modifyHandleStatus.callLocal(this,
                        DataRow.of("tb_no_", tbNo_KS, "handle_status_",
                                CustomerComplaintHEntity.HandleStatusEnum.已处理, "do_no_", tbNo_OD));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
                // The shopping record is written with the new line count of the order, which is
                // also sent back to the page.
                shopping.write(TBType.OD, tbNo_OD, dsOD.size());
                map.put("msg", Lang.as("添加成功!"));
                map.put("num", dsOD.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            } else {
                map.put("msg", recordForm.getMessage());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
        } catch (Exception e) {
            // Any error along the way, including a failed download, is logged and returned to the
            // page as a JSON message instead of being thrown.
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

}
