package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.RemoteHandle;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.vcl.UIForm;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.make.entity.QCType;
import site.diteng.common.make.service.ISvrTranQC;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.StockServices;
import site.diteng.trade.api.ApiPartInfo;

@Component
@Scope("prototype")
@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    public IPage importCsmDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB.importFromCsm", Lang.as("从云仓进货导入"));
        header.setPageTitle(Lang.as("明细"));

        UIToolbar toolBar = jspPage.getToolBar(this);

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("生成进货单"), "javascript:submitForm('form2','appendOS')");
        footer.addButton(Lang.as("加入库存"), "javascript:submitForm('form2','pushToCW')");

        // The buffer is keyed by user and by "TFrmTranAB.importFromCsm", so it shares tbNo,
        // RemoteCorpNo_ and msg with that page. Messages set here survive the redirects below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.importFromCsm")) {
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without an upstream order number there is nothing to search, so the user is sent
            // back to the entry page with a message.
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("上游单号不允许为空！"));
                return new RedirectPage(this, "TFrmTranAB.importFromCsm");
            }

            UISheetHelp section2 = new UISheetHelp(toolBar);
            section2.addLine(Lang.as("上游委托销售单明细"));
            section2.addLine(Lang.as("单号：%s"), tbNo);

            DataRow headIn = DataRow.of("TBNo_", tbNo, "RemoteCorpNo_", jspPage.getValue(buff, "RemoteCorpNo_"), "IsReturn_", jspPage.getValue(buff, "IsReturn_"));
            var svr = StockServices.TAppTranAB.searchOSDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            // The totals cover every row returned by the search, not just the checked ones.
            var sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();

            var section3 = new UISheetLine(toolBar);
            section3.setCaption(Lang.as("数据合计"));
            new StrongItem(section3).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section3).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_"));

            // 配置数据表单
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            var select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((ds, html) -> {
                // The checkbox value packs five fields joined by backticks, in the order SupPart_,
                // PartCode_, TBNo_, It_, CorpNo_. Both submit branches split on the backtick and
                // read by index, so changing this order breaks them.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s`%s\"/>",
                        ds.getString("SupPart_"),
                        ds.getString("PartCode_"),
                        ds.getString("TBNo_"),
                        ds.getInt("It_"),
                        ds.getString("CorpNo_")
                );
            });
            var it = new ItField(grid);

            var col = new StringField(grid, Lang.as("单号"), "TBNo_", 5);
            col.createText((ds, html) -> {
                // The number is shown as "TBNo-It", for example "AB001-3".
                String result = String.join("-", ds.getString("TBNo_"), ds.getString("It_"));
                html.print(result);
            });

            var col0 = new StringField(grid, Lang.as("所属企业"), "EntrustName_", 6);

            var col1 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
            col1.setShortName("");
            col1.createText((ds, html) -> {
                if (!"".equals(ds.getString("Spec_"))) {
                    html.println(ds.getString("Desc_") + "," + ds.getString("Spec_"));
                } else {
                    html.println(ds.getString("Desc_"));
                }
            });

            var col2 = new StringField(grid, Lang.as("对照关系"), "", 5);
            col2.setAlign("center");
            col2.createText((ds, html) -> {
                String SupPart_ = ds.getString("SupPart_");
                String PartCode_ = ds.getString("PartCode_");
                String msg;
                // A row counts as mapped only when both the upstream and the local part code are
                // non-empty.
                if (!"".equals(SupPart_) && !"".equals(PartCode_)) {
                    msg = Lang.as("已对照");
                } else {
                    msg = String.format("<font color=\"red\">%s</font>", Lang.as("未对照"));
                }
                html.print(msg);
            });
            var col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            var col4 = new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_", 3);
            var col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            var col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            var col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8);

            // On phones the columns are stacked into several lines. Other clients use the grid's
            // default layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col0, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7);
            }

            // opera is filled by submitForm with appendOS or pushToCW. Any other non-null value
            // takes the import branch.
            String submit = getRequest().getParameter("opera");
            if (submit != null) {

                String[] partCodes = getRequest().getParameterValues("checkBoxName");
                // A submit with nothing checked sends the user back instead of calling a service
                // with an empty dataset.
                if (partCodes == null || partCodes.length == 0) {
                    buff.setValue("msg", Lang.as("请选择要处理的商品！"));
                    return new RedirectPage(this, "TFrmTranAB.importFromCsm");
                }

                DataSet dataIn = new DataSet();
                // Only the part of RemoteCorpNo_ before the first backtick is used as the supplier
                // code.
                dataIn.head().setValue("SupCode_", headIn.getString("RemoteCorpNo_").split("`")[0]);

                if ("appendOS".equals(submit)) { // 生成进货单
                    String oldBCNo = "";
                    for (String supPart : partCodes) {
                        // Indexes follow the checkbox layout: 0 SupPart_, 1 PartCode_, 2 upstream
                        // order number, 3 line number, 4 CorpNo_.
                        String[] arr = supPart.split("`");
                        // oldBCNo holds the order number of the previous checked row. A row from a
                        // different upstream order stops the whole batch, so one created document
                        // never mixes upstream orders.
                        if (!"".equals(oldBCNo) && !oldBCNo.equals(arr[2])) {
                            buff.setValue("msg", Lang.as("一次只能勾选同一张委托销售单的明细生成进货单"));
                            return new RedirectPage(this, "TFrmTranAB.importFromCsm");
                        }
                        // An empty PartCode_ means the upstream part has no local mapping. Such
                        // rows must first go through the add-to-stock action.
                        if (Utils.isEmpty(arr[1])) {
                            buff.setValue("msg", Lang.as("未对照产品不允许生成进货单，请先加入库存"));
                            return new RedirectPage(this, "TFrmTranAB.importFromCsm");
                        }
                        dataIn.append();
                        dataIn.setValue("SupPart_", arr[0]);
                        dataIn.setValue("PartCode_", arr[1]);
                        dataIn.setValue("SupBCNo_", arr[2]);
                        dataIn.setValue("SupBCIt_", arr[3]);
                        dataIn.setValue("CorpNo_", arr[4]);
                        // Quantity, spare quantity, remark and shipping fields are read from the
                        // search result found by order number and line, not from the posted form.
                        // A row that is no longer in the result gets no quantities.
                        if (dataOut.locate("TBNo_;It_", arr[2], arr[3])) {
                            dataIn.setValue("Num_", dataOut.getDouble("Num_"));
                            dataIn.setValue("SpareNum_", dataOut.getDouble("SpareNum_"));
                            dataIn.setValue("Remark_", dataOut.getString("Remark_"));
                            dataIn.head().setValue("SupBCNo_", oldBCNo);
                            dataIn.head().setValue("FastMail_", dataOut.getString("FastMail_"));
                            dataIn.head().setValue("Logistics_", dataOut.getString("Logistics_"));
                        }
                        oldBCNo = arr[2];
                    }
                    var svr2 = StockServices.TAppTranAB.createABFromOS.callLocal(this, dataIn);
                    if (svr2.isFail()) {
                        buff.setValue("msg", svr2.message());
                    } else {
                        StringBuilder str = new StringBuilder();
                        str.append(Lang.as("生成成功，单号为："));
                        var data = svr2.dataOut();
                        // Each created document number becomes a link to its modify page. Several
                        // numbers appear when the service returns more than one row.
                        while (data.fetch()) {
                            str.append(String.format("<a href=\"TFrmTranAB.modify?tbNo=%s\" target=\"_blank\">%s</a>", data.getString("ABNo_"), data.getString("ABNo_"))).append("，");
                        }
                        buff.setValue("msg", str.toString());
                    }
                    return new RedirectPage(this, "TFrmTranAB.importFromCsm");

                } else { // 导入商品资料
                    // Only the upstream part code is sent. The service creates local part records
                    // from it.
                    for (String supPart : partCodes) {
                        String[] arr = supPart.split("`");
                        dataIn.append();
                        dataIn.setValue("Code_", arr[0]);
                    }
                    var svr2 = SpringBean.get(ApiPartInfo.class).AppendFromSup(this, dataIn);
                    if (svr2.isFail()) {
                        buff.setValue("msg", svr2.message());
                    } else {
                        buff.setValue("msg", Lang.as("上游商品资料已成功导入！"));
                    }
                    // The user returns to this detail page, so newly mapped parts can be checked
                    // and turned into a document.
                    return new RedirectPage(this, "TFrmTranAB.importCsmDetail");
                }
            } else {
                // A pending message is shown once and then cleared, so it does not appear again on
                // a reload.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Every company that has an inspection standard for AB documents is processed inside one
     * transaction, which is committed only after all of them finish.
     */
    public IPage dataForwardPrinciple() {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select DISTINCT corp_no_ from qc_check_standard");
            ds.addWhere().eq("tb_", TBType.AB.name()).build();
            ds.open();
            if (ds.size() > 0) {
                ds.forEach(item -> {
                    forwardH2(item.getString("corp_no_"));
                });
            }
            tx.commit();
        }
        return new JsonPage(this).setResultMessage(true, "数据结转完成");
    }

    private void forwardH2(String corpNo) {
        // Queries run under a handle for the target company, not the current session's company.
        IHandle handle = new RemoteHandle(this, corpNo);
        //取得状态为0的单据
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBNo_,h.SupCode_ from %s b", "TranA2B");
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
        ds.addWhere().eq("h.CorpNo_", corpNo).eq("h.Status_", 0).build();
        // Grouping by TBNo_ reduces the join to one row per document. Without it each body line
        // would repeat the document.
        ds.add("group by TBNo_");
        ds.open();
        // Only documents whose header status is 0 have their body lines updated.
        while (ds.fetch()) {
            String supCode = ds.getString("SupCode_");
            MysqlQuery body = new MysqlQuery(handle);
            body.add("select * from %s ", "TranA2B");
            body.addWhere().eq("CorpNo_", corpNo).eq("TBNo_", ds.getString("TBNo_")).build();
            body.open();
            while (body.fetch()) {
                //获取检验类型
                DataSet checkStanderd = SpringBean.get(ISvrTranQC.class).getStanderdQCType(handle, body.getString("PartCode_"), TBType.AB.name(), supCode);
                //更新检验类型

                body.edit();
                // When no standard is found, the line is set to the exemption type's ordinal.
                body.setValue("QCType_", checkStanderd.isOk() ? checkStanderd.head().getInt("QCType_") : QCType.免检.ordinal());
                body.post();
            }
        }
    }
}
