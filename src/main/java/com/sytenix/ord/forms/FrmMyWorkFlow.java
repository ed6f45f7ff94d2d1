/*
 * Lists the workflow documents that involve the current user, filtered by a status tab, and lets
 * the user approve or reject the selected ones in one batch. execute reads the tab, fills a search
 * form, calls SvrMyWorkFlow.search and renders the rows as phone blocks or a PC grid inside a
 * hidden form that posts to check. check, updateSubject and execute share a per-user MemoryBuffer
 * opened with the same type, user code and key. Actions store their result message there and
 * redirect to execute, which shows the message once and clears it; the same buffer also remembers
 * the last submitted tab. detailERP renders a single ERP document with its own form that posts to
 * check, and showLastFlowRecord answers the history icon with JSON.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.my.entity.WorkflowBodyEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.my.forms.ui.page.JspPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.other.workflow.AbstractApprovalsParserBills;
import site.diteng.common.sign.TradeServices;

/**
 * Spring prototype scope gives each lookup its own instance, so per-request state in this form is
 * not shared.
 */
@Webform(module = "my", name = "我的待签单据", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope("prototype")
public class FrmMyWorkFlow extends CustomForm {

    /**
     * Company cache; execute looks up the current corporation here and throws CorpNotFindException
     * when it is absent.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Supplies the history icon URL printed in the PC grid's operation column.
     */
    @Autowired
    private ImageConfig imageConfig;

    @Override
    public IPage execute() throws Exception {
        var jspPage = new UICustomPage(this);
        {
            var header = jspPage.getHeader();
            header.setPageTitle(Lang.as("我的待签单据"));
        }

        var ourinfo = ourInfoList.get(getCorpNo()).orElseThrow(() -> new CorpNotFindException(getCorpNo()));
        // isFPL hides the proxy column, the history-icon column and the help line that describes
        // that icon.
        var isFPL = Original.FPL.equals(ourinfo.getOriginal_());

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("在此进行单据签核"));
        section.addLine(Lang.as("点击上方页签，可分别查询每种状态下的签核记录"));
        section.addLine(Lang.as("送签中指：查询需要当前用户签核但还没有到当前用户签核的单据以及送签给当前用户的单据"));

        // The buffer is opened with the same arguments as in check and updateSubject, so the
        // messages those methods store are read at the end of this block.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMyWorkFlow")) {
            jspPage.addScriptFile("js/ord/bc/FrmMyWorkFlow.js");
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            jspPage.addScriptFile("js/jSignature/jSignature.min.js");
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            // Tab resolution order is request parameter, then buffered value, then "0". On a first
            // visit with an empty buffer the pending tab "0" opens.
            String wfStatus = getRequest().getParameter("WorkFlowStatus");
            if (Utils.isEmpty(wfStatus)) {
                wfStatus = Utils.isEmpty(buff.getString("WorkFlowStatus")) ? "0" : buff.getString("WorkFlowStatus");
            }
            // Shown only on the tab where the history-icon column is actually built, which is tab
            // "0" for non-FPL companies.
            if (!isFPL && "0".equals(wfStatus)) {
                section.addLine(Lang.as("点击表格操作中的图标，可查看该客户最近一笔单据的签核情况"));
            }

            var search = new VuiForm(jspPage.getContent());
            // WorkFlowStatus drives the tab control, while Status_ is the filter sent to the
            // service; tabs "4" and "-1" overwrite Status_ with 0 below.
            DataRow headIn = new DataRow();
            headIn.setValue("WorkFlowStatus", wfStatus);
            headIn.setValue("Status_", wfStatus);

            // The signed and rejected tabs default to a check-time range from the first day of the
            // current month to today. A default is set only when the request lacks that end of the
            // range.
            if ("1".equals(wfStatus) || "2".equals(wfStatus)) {
                String startTime = getRequest().getParameter("FromCheckTime_");
                if (Utils.isEmpty(startTime)) {
                    headIn.setValue("FromCheckTime_", new FastDate().toMonthBof());
                }
                String endTime = getRequest().getParameter("ToCheckTime_");
                if (Utils.isEmpty(endTime)) {
                    headIn.setValue("ToCheckTime_", new FastDate());
                }
            }

            // The copied-notice tab queries pending rows (Status_ 0) of the 通知型 workflow type,
            // sent as the enum ordinal, with its own notify-time range defaulting to month start
            // through today.
            if ("4".equals(wfStatus)) {
                // 抄送单按待办状态0查询
                headIn.setValue("Status_", 0);
                // 加上类型判断为抄送
                headIn.setValue("WorkFlowType_", WorkflowBodyEntity.WorkFlowTypeEnum.通知型.ordinal());

                String notifyStartTime = getRequest().getParameter("FromNotifyTime_");
                if (Utils.isEmpty(notifyStartTime)) {
                    headIn.setValue("FromNotifyTime_", new FastDate().toMonthBof());
                }

                String notifyEndTime = getRequest().getParameter("ToNotifyTime_");
                if (Utils.isEmpty(notifyEndTime)) {
                    headIn.setValue("ToNotifyTime_", new FastDate());
                }
            }
            // The in-progress tab also queries Status_ 0 but sends SkipSubCheck set to true, which
            // separates it from the plain pending tab "0".
            if ("-1".equals(wfStatus)) {
                headIn.setValue("Status_", 0);
                headIn.setValue("SkipSubCheck", true);
            }

            search.action("FrmMyWorkFlow");
            search.dataRow(headIn);
            search.strict(false);
            // Binding the form to the shared buffer ties its values to the same per-user store
            // that holds WorkFlowStatus and msg.
            search.buffer(buff);

            // Phones keep the number field hidden by default and PCs make it selectable. The
            // template id also differs, for example FrmMyWorkFlow_execute_search against
            // FrmMyWorkFlow_execute_search_pc.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var formStyle = search.defaultStyle();
            // LinkedHashMap keeps insertion order, so the tabs render as -1, 0, 1, 2, 4; no tab
            // uses key 3.
            Map<String, String> map = new LinkedHashMap<>();
            map.put("-1", Lang.as("送签中"));
            map.put("0", Lang.as("待签核"));
            map.put("1", Lang.as("已签核"));
            map.put("2", Lang.as("已拒签"));
            map.put("4", Lang.as("抄送单"));

            search.addBlock(new SsrFormStyleExtends().getSearchTabs("WorkFlowStatus", "SearchText_")).toMap(map);
            search.addBlock(formStyle.getString(Lang.as("单据编号"), "TBNo_")).display(display);

            // Each date-range block is added only for the tabs that seeded the matching From/To
            // fields above.
            if ("1".equals(wfStatus) || "2".equals(wfStatus)) {
                search.addBlock(formStyle.getDateRange(Lang.as("签核日期"), "FromCheckTime_", "ToCheckTime_")).fixed(search);
            }
            if ("4".equals(wfStatus)) {
                search.addBlock(formStyle.getDateRange(Lang.as("抄送日期"), "FromNotifyTime_", "ToNotifyTime_")).fixed(search);
            }

            search.loadConfig(this);

            // The tab is remembered only when readAll reports a submit, so a later visit without a
            // WorkFlowStatus parameter reopens that tab.
            if (search.readAll(getRequest(), "submit")) {
                buff.setValue("WorkFlowStatus", wfStatus);
            }

            // search.dataRow() carries the seeded defaults together with what the form read. On
            // failure the page returns with only the message, before any footer or rows are built.
            var svr = TradeServices.SvrMyWorkFlow.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // The rows are rendered inside this form, so the checkboxes named checkBoxName post
            // together with these hidden fields. check reads the same six names from the request.
            var checkForm = new UIForm(jspPage.getContent());
            // 签核提交表单
            checkForm.setAction("FrmMyWorkFlow.check");
            checkForm.setId("form2");
            checkForm.addHidden("isAgree", "");
            checkForm.addHidden("remark", "");
            checkForm.addHidden("Signature_", "");
            checkForm.addHidden("expirationTime", "");
            checkForm.addHidden("isReuse", "");
            checkForm.addHidden("choose", "");

            // The approve and reject footer appears only when tab "0" has rows, because only that
            // tab renders checkboxes.
            if (!dataOut.eof() && "0".equals(wfStatus)) {
                UIFooter footer = jspPage.getFooter();
                // 全选作用于勾选框
                footer.setCheckAllTargetId("checkBoxName");
                new UIText(footer.getOperation()).setText("&nbsp;" + Lang.as("签核意见：") + "");
                new UIInputText().setId("checkRemark").setOwner(footer.getOperation());

                // With signing on, the stored signature is fetched; it stays an empty string when
                // the call fails or returns no row. The button then calls, for example,
                // agree('',false) when signing is off.
                boolean isSign = EnableWorkFlowSign.isOn(this);
                String sign = "";
                if (isSign) {
                    // 没有签名，则传空字符
                    var svr1 = TradeServices.SvrMyWorkFlow.searchWorkFlowSign.callLocal(this);
                    if (svr1.isOk() && !svr1.dataOut().eof()) {
                        sign = svr1.dataOut().getString("sign_");
                    }
                }
                footer.addButton(Lang.as("核准"), String.format("javascript:agree('%s',%s)", sign, isSign));
                footer.addButton(Lang.as("拒签"), "javascript:disAgree()");
            }

            //产生表格
            if (getClient().isPhone()) {
                // Phone layout: the lambdas below read dataOut's current record, so each block
                // shows the values of the record being rendered.
                var chunk = new VuiChunk(checkForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var style = chunk.defaultStyle();
                var style2 = new SsrChunkStyleCommon();
                var block1 = new VuiBlock2101(chunk);
                {
                    if ("0".equals(wfStatus)) {
                        // The checkbox value is TBNo_`It_`TB_`IsERP_, which is the order check
                        // splits on.
                        block1.slot0(style.getCheckboxIt("checkBoxName", () -> String.format("%s`%s`%s`%s", dataOut.getString("TBNo_"), dataOut.getString("It_"), dataOut.getString("TB_"), dataOut.getString("IsERP_"))));
                    } else {
                        block1.slot0(style.getIt());
                    }
                    // OS or BC rows with a non-empty Data_ get a logistics label; any other row
                    // uses the title of TBType.of(TB_).
                    block1.slot1(style2.getCustomRowString(Lang.as("单据类型"), "TB_", () -> {
                        String tb = dataOut.getString("TB_");
                        String data = dataOut.getString("Data_");

                        // 物流销售单
                        if (TBType.OS.name().equals(tb) && !Utils.isEmpty(data)) {
                            return Lang.as("云仓销售单物流");
                        }
                        if (TBType.BC.name().equals(tb) && !Utils.isEmpty(data)) {
                            return Lang.as("销售单物流");
                        } else {
                            return TBType.of(tb).title();
                        }
                    }));
                }
                var block2 = new VuiBlock1101(chunk);
                {
                    // For non-ERP rows the type is taken from the document number with
                    // Utils.copy(tbNo, 1, 2), not from TB_. A non-empty Data_ on OS or BC switches
                    // the target to the logistics page. When no detail URL is found, the link
                    // stays empty.
                    block2.slot0(style.getRowString(Lang.as("单据编号"), "TBNo_").url(() -> {
                        String tbNo = dataOut.getString("TBNo_");
                        UrlRecord url = new UrlRecord();
                        if (!dataOut.getBoolean("IsERP_")) {
                            String tb = Utils.copy(tbNo, 1, 2);
                            String detailUrl = TBType.of(tb).detailUrl();

                            if (TBType.OS.name().equals(tb) && !Utils.isEmpty(dataOut.getString("Data_"))) {
                                detailUrl = "FrmTranOS.selectLogistics";
                            }

                            if (TBType.BC.name().equals(tb) && !Utils.isEmpty(dataOut.getString("Data_"))) {
                                detailUrl = "TFrmTranBC.selectLogistics";
                            }

                            if (!Utils.isEmpty(detailUrl)) {
                                url.setSite(detailUrl).putParam("tbNo", tbNo).putParam("flowIt", dataOut.getString("It_"));
                            }
                        } else {
                            // ERP rows open detailERP, which needs tbNo, status, it and tb to load
                            // the document and to rebuild the check item.
                            url.setSite("FrmMyWorkFlow.detailERP").putParam("tbNo", tbNo).putParam("status", dataOut.getString("Status_")).putParam("it", dataOut.getString("It_")).putParam("tb", dataOut.getString("TB_"));
                        }
                        return url.getUrl();
                    }));
                }
                var block8 = new VuiBlock1101(chunk);
                block8.slot0(style.getRowString(Lang.as("单据摘要"), "Subject_"));

                var block9 = new VuiBlock1101(chunk);
                block9.slot0(style.getRowString(Lang.as("签核人员"), "FlowName_"));

                var block10 = new VuiBlock2101(chunk);
                // Confirmer is filled only on the signed and rejected tabs, and the proxy name
                // only outside FPL companies. ProxyName_ falls back to an empty string when the
                // field is absent.
                if ("1".equals(wfStatus) || "2".equals(wfStatus)) {
                    block10.slot0(style.getRowString(Lang.as("确认人员"), "CheckName_"));
                }
                if (!isFPL) {
                    block10.slot1(style2.getCustomRowString(Lang.as("代理人员"), "ProxyName_", () -> dataOut.exists("ProxyName_") ? dataOut.getString("ProxyName_") : ""));
                    if ("1".equals(wfStatus) || "2".equals(wfStatus)) {
                        var block13 = new VuiBlock1101(chunk);
                        block13.slot0(style.getRowString(Lang.as("签核备注"), "CheckRemark_"));
                    }
                }

                var block11 = new VuiBlock1101(chunk);
                block11.slot0(style.getRowString(Lang.as("备注"), "Remark_"));

                // Shows the Remark field, the sign-off record, which is distinct from the Remark_
                // note above.
                var block12 = new VuiBlock1201(chunk);
                block12.slot0(style.getRowString(Lang.as("签核记录"), "Remark"));
            } else {
                // PC layout: a grid bound to dataOut and placed inside checkForm.
                DataGrid grid = jspPage.createGrid(checkForm, dataOut);
                if ("0".equals(wfStatus)) {
                    // On tab "0" a row gets a checkbox only when Data_ is empty or the row is ERP,
                    // so non-ERP logistics rows cannot be selected from the grid. The values are
                    // escaped because they are placed inside an HTML attribute.
                    AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center");
                    select.setShortName("").createText((record, html) -> {
                        if (Utils.isEmpty(record.getString("Data_")) || record.getBoolean("IsERP_")) {
                            html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s\"/>", escapeHtml(record.getString("TBNo_")), escapeHtml(record.getString("It_")), escapeHtml(record.getString("TB_")), escapeHtml(record.getString("IsERP_")));
                        }
                    });
                }
                new ItField(grid);
                StringField typeField = new StringField(grid, Lang.as("单据类型"), "TB_", 4);
                // Same rule as the phone label: OS or BC with Data_ get a logistics caption, and
                // anything else gets the TBType title.
                typeField.createText((record, html) -> {
                    String tb = record.getString("TB_");
                    String data = record.getString("Data_");

                    // 委托销售单物流
                    if (TBType.OS.name().equals(tb) && !Utils.isEmpty(data)) {
                        html.println(Lang.as("委托销售单物流"));
                    }
                    // 物流销售单
                    else if (TBType.BC.name().equals(tb) && !Utils.isEmpty(data)) {
                        html.println(Lang.as("销售单物流"));
                    } else {
                        html.println(TBType.of(tb).title());
                    }
                });
                StringField tbNoField = new StringField(grid, Lang.as("单据编号"), "TBNo_", 3);
                // The BC and OS logistics overrides run before the three-character fallback, so
                // they take priority. Only a still-empty URL is retried with Utils.copy(tbNo, 1,
                // 3); if that is also empty, no link is set. The links open in a new window.
                tbNoField.setShortName("").createUrl((record, url) -> {
                    String tbNo = record.getString("TBNo_");
                    if (!record.getBoolean("IsERP_")) {
                        String tb = Utils.copy(tbNo, 1, 2);
                        String detailUrl = TBType.of(tb).detailUrl();

                        // 销售单物流
                        if (TBType.BC.name().equals(tb) && !Utils.isEmpty(record.getString("Data_"))) {
                            detailUrl = "TFrmTranBC.selectLogistics";
                        }

                        if (TBType.OS.name().equals(tb) && !Utils.isEmpty(record.getString("Data_"))) {
                            detailUrl = "FrmTranOS.selectLogistics";
                        }

                        if (Utils.isEmpty(detailUrl)) {
                            detailUrl = TBType.of(Utils.copy(tbNo, 1, 3)).detailUrl();
                        }

                        if (!Utils.isEmpty(detailUrl)) {
                            url.setSite(detailUrl).putParam("tbNo", tbNo).putParam("flowIt", record.getString("It_")).setTarget("_blank");
                        }
                    } else {
                        url.setSite("FrmMyWorkFlow.detailERP").putParam("tbNo", tbNo).putParam("status", record.getString("Status_")).putParam("it", record.getString("It_")).putParam("tb", record.getString("TB_")).setTarget("_blank");
                    }
                });
                new StringField(grid, Lang.as("单据摘要"), "Subject_", 12);
                new StringField(grid, Lang.as("签核人员"), "FlowName_", 4);
                if ("1".equals(wfStatus) || "2".equals(wfStatus)) {
                    new StringField(grid, Lang.as("最终确认人员"), "CheckName_", 6);
                }

                if (!isFPL) {
                    new StringField(grid, Lang.as("代理人员"), "ProxyName_", 4);
                    if ("0".equals(wfStatus)) {
                        // Built only on tab "0" for non-FPL companies. FB documents, and OS or BC
                        // documents with Data_, show a plain icon. Other rows link to
                        // showLastFlowRecord(recNo, url, 1), where url points at
                        // FrmMyWorkFlow.showLastFlowRecord with the row's TBNo_.
                        OperaField opera = new OperaField(grid);
                        opera.setShortName("").setField("opear1");
                        opera.createText((record, html) -> {
                            String tbNo = record.getString("TBNo_");
                            String tb = Utils.copy(tbNo, 1, 2);
                            // 以下单据不提供查询上笔单据的连接
                            if (tb.equals(TBType.FB.name()) || ((tb.equals(TBType.OS.name()) || tb.equals(TBType.BC.name())) && !Utils.isEmpty(record.getString("Data_")))) {
                                html.print("<img src='%s' style=\"width: 1.25rem;\"/>", imageConfig.workFlowHistoryIcon());
                            } else {
                                String url = String.format("FrmMyWorkFlow.showLastFlowRecord?tbNo=%s", record.getString("TBNo_"));
                                url = String.format(
                                        "<a href=\"javascript:showLastFlowRecord('%s','%s',1)\"><img src='%s' style=\"width: 1.25rem;\"/></a>",
                                        record.dataSet().recNo(), url, imageConfig.workFlowHistoryIcon());
                                html.print(url);
                            }
                        });
                    }
                }

                if ("1".equals(wfStatus) || "2".equals(wfStatus)) {
                    new StringField(grid, Lang.as("签核备注"), "CheckRemark_", 6);
                }

                //创建grid第二行
                var line = grid.getLine(1);
                new StringField(line, Lang.as("备注"), "Remark_");

                //创建grid第三行
                var line2 = grid.getLine(2);
                new StringField(line2, Lang.as("签核记录"), "Remark");

                {
                    //进行合并列
                    line.getCell(0).setColSpan(grid.getMasterLine().getFields().size());
                    line2.getCell(0).setColSpan(grid.getMasterLine().getFields().size());
                }

                // Runs per record before output and hides a sub-line whose text equals the empty
                // string, so rows without notes take a single line.
                grid.setBeforeOutput(dataRow -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    line2.setVisible(!"".equals(line2.dataSet().getString("Remark")));
                });
            }

            //提示信息出力
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /*
     * 签核
     */
    public IPage check() throws DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMyWorkFlow")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            // No selected checkbox means the parameter is null or empty, so nothing is sent to the
            // service.
            if (items == null || (items != null && items.length == 0)) {
                buff.setValue("msg", Lang.as("请先选择需要签核的单据"));
                return new RedirectPage(this, "FrmMyWorkFlow");
            }

            String remark = getRequest().getParameter("remark");
            String isAgree = getRequest().getParameter("isAgree");
            // A remark is required only for an explicit reject ("0"). Any other isAgree value,
            // including null, becomes IsAgree_ true.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, "FrmMyWorkFlow");
            }

            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();

            //签名参数
            if (EnableWorkFlowSign.isOn(this)) {
                String time = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(time)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, "FrmMyWorkFlow");
                }

                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, "FrmMyWorkFlow");
                }
                headIn.setValue("expiration_time_", time);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // oldTB and source hold the previous item's TB and IsERP. The first item that differs
            // in either aborts the whole request before the service is called.
            String oldTB = "";
            String source = "";
            // Each item arrives as "TBNo`It`TB[`IsERP]", backtick-separated in that order, as
            // built by the grid checkbox, the phone checkbox and the detailERP hidden field. An
            // item with fewer than three parts throws ArrayIndexOutOfBoundsException.
            for (String tbNo : items) {
                String[] arr = tbNo.split("`");

                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
                String tb = arr[2];
                String isERP = "false";
                if (arr.length > 3) {
                    isERP = arr[3];
                }

                //只能签核相同单据
                if (!"".equals(oldTB) && !oldTB.equals(tb)) {
                    buff.setValue("msg", Lang.as("一次只能签核同一种类型的单据"));
                    return new RedirectPage(this, "FrmMyWorkFlow");
                }

                if (!"".equals(source) && !source.equals(isERP)) {
                    buff.setValue("msg", Lang.as("一次只能签核同一种来源的单据"));
                    return new RedirectPage(this, "FrmMyWorkFlow");
                }

                // The head keeps the batch's shared TB_ and IsERP_. Since every item must match,
                // the last write equals the first.
                headIn.setValue("TB_", tb);
                headIn.setValue("IsERP_", isERP);
                oldTB = tb;
                source = isERP;
            }

            // The head carries the decision, remark, signature fields, TB_ and IsERP_, and the
            // body has one row with TBNo_ and It_ per document.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("签核处理完成！"));
            }
            return new RedirectPage(this, "FrmMyWorkFlow");
        }
    }

    /*
     * 获取最后一笔单据签核记录
     */
    public IPage showLastFlowRecord() {
        String tbNo = getRequest().getParameter("tbNo");
        var svr = TradeServices.SvrMyWorkFlow.getLastFlowRecord.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            if (Utils.isEmpty(svr.message())) {
                return new JsonPage(this);
            } else {
                return new JspPage().setMessage(svr.message());
            }
        }

        String result = svr.dataOut().head().getString("Result_");
        var jsonPage = new JsonPage(this);
        return jsonPage.setData(result);
    }

    /**
     * Calls updateSubject for tbNo and reports the outcome through the buffer message shown by
     * execute.
     */
    public IPage updateSubject() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMyWorkFlow")) {
            String tbNo = getRequest().getParameter("tbNo");
            var svr = TradeServices.SvrMyWorkFlow.updateSubject.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("更新完成"));
            }
            return new RedirectPage(this, "FrmMyWorkFlow");
        }
    }

    /**
     * Reads tbNo, it, tb and status from the link built in execute's ERP branch. It then renders
     * the document and, for pending status, approve and reject buttons that submit the single
     * hidden item to check.
     */
    public IPage detailERP() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        String status = getRequest().getParameter("status");

        header.addLeftMenu("FrmMyWorkFlow", Lang.as("我的待签单据"));
        header.setPageTitle(Lang.as("ERP单据详情"));
        jspPage.addScriptFile("js/ord/bc/FrmMyWorkFlow.js");

        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        String tb = getRequest().getParameter("tb");

        jspPage.appendContent(html -> {
            html.println("<div id=\"frame\" style=\"display: none;\">");
            html.println("<form id=\"form2\" method=\"post\" action=\"FrmMyWorkFlow.check\">");
            // The third part is the document type passed in as tb, which check reads as TB_. The
            // fourth part is the literal true, so the item is treated as ERP.
            html.println("    <input id=\"checkBoxName\" type=\"hidden\" name=\"checkBoxName\" value=\"%s`%s`%s`%s\"/>", escapeHtml(tbNo), escapeHtml(it), escapeHtml(tb), true);
            html.println("    <input id=\"isAgree\" type=\"hidden\" name=\"isAgree\" value=\"\"/>");
            html.println("    <input id=\"remark\" type=\"hidden\" name=\"remark\" value=\"\"/>");
            html.println("</form>");
            html.println("</div>");
        });
        // Phones reuse the list stylesheet, while PCs load a separate detail stylesheet.
        if (getClient().isPhone()) {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
        } else {
            jspPage.addCssFile("css/FrmWorkFlowDetail.css");
        }
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        {
            section.addLine(Lang.as("ERP单据详情"));
            section.addLine(String.format(Lang.as("ERP单据编号: %s"), escapeHtml(tbNo)));
        }

        // A failure shows the message and returns before any parsing, so Data_ is read only from a
        // successful result.
        var svr = TradeServices.SvrMyWorkFlow.detailERP.callLocal(this, DataRow.of("tbNo", tbNo, "status", status, "it", it));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        var section2 = new UISheetHelp(toolbar);
        {
            section2.setCaption(Lang.as("签核记录"));
            section2.addLine(svr.dataOut().head().getString("Remark"));
        }
        String data = svr.dataOut().head().getString("Data_");

        // Data_ is JSON for a DataSet whose head names, in ReceiptTemplate, the bean that renders
        // the document. That bean is looked up by name as an AbstractApprovalsParserBills and
        // exports into this page.
        DataSet dataSet = new DataSet().setJson(data);

        var parser = Application.getBean(dataSet.head().getString("ReceiptTemplate"), AbstractApprovalsParserBills.class);
        parser.export(jspPage, dataSet);

        // The buttons appear only for status "0", matching the list, where only pending rows can
        // be selected.
        if ("0".equals(status)) {
            UIFooter footer = jspPage.getFooter();
            new UIText(footer.getOperation()).setText(Lang.as("签核意见：") + "");
            new UIInputText().setId("checkRemark").setOwner(footer.getOperation());
            footer.addButton(Lang.as("核准"), "javascript:agreeDetail()");
            footer.addButton(Lang.as("拒签"), "javascript:disAgreeDetail()");
        }
        return jspPage;
    }

    /**
     * Null passes through unchanged. "&" is replaced first so that the entities added by the later
     * replacements are not escaped a second time; for example, "<" becomes "&lt;" and not
     * "&amp;lt;".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
