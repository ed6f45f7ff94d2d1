package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.VuiForm;
import com.sytenix.ord.services.TranAGRecord;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CustomerComplaintHEntity;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

/**
 * 销售退货单
 */
@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Scope("prototype")
@Component
public class TFrmTranAG extends CustomForm implements ShoppingForm {

    private static final Logger log = LoggerFactory.getLogger(TFrmTranAG.class);

    /**
     * 获取检索的批号产品,并保存
     */
    public Object updateLotNoData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty or unparsable data payload yields no rows and is refused here.
        if (dataSet.eof()) {
            rm.setMessage(Lang.as("要保存的批号不允许为空"));
            this.getResponse().getWriter().print(rm);
            return null;
        }
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAG" + ".selectLotNo")) {
            tbNo = buff.getString("tbNo");
            // Only an empty string is rejected here; the order number comes from the buffer the
            // lot selection page filled.
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("LotNo_", "Num_", "PartCode_")) {
            defs.add(code);
        }

        // The warehouse is looked up with the first row's part code only, so all rows in one
        // request are saved against that single warehouse.
        ServiceSign svr = StockServices.SvrLotNo.searchCWCode.callLocal(this,
                DataRow.of("TBNo_", tbNo, "PartCode_", dataSet.getString("PartCode_")));
        if (svr.isFail()) {
            rm.setMessage(svr.message());
            this.getResponse().getWriter().print(rm);
            return null;
        }
        // The SrcNo_ entry below repeats the return order number, so the lots are tied to this
        // order as their own source.
        String cwCode = svr.dataOut().getString("CWCode_");
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBDate_", dataSet.getFastDate("TBDate_"));
        dataIn.head().setValue("TBNo_", tbNo);
        dataIn.head().setValue("SrcNo_", tbNo);
        dataIn.head().setValue("CWCode_", cwCode);
        // The cursor is rewound because the reads above left it on the first row; fetch then walks
        // every row from the start.
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            // Only LotNo_, Num_ and PartCode_ are copied; other fields in the payload are dropped.
            dataIn.copyRecord(dataSet.current(), defs);
        }
        ServiceSign svr1 = StockServices.SvrLotNo.saveLotNoAll.callLocal(this, dataIn);
        if (svr1.isFail()) {
            rm.setMessage(svr1.message());
        } else {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * Lists the lot numbers already chosen for the order held in the modify buffer. Grid columns
     * are only laid out for phone clients.
     */
    public IPage searchLotNoDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranAG.class.getSimpleName() + ".modify", Lang.as("修改销售退货单"));
        header.setPageTitle(Lang.as("查看批号明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看销售退货单明细选择的批号明细"));
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify");
        try {
            String tbNo = buff.getString("tbNo");
            ServiceSign svr = StockServices.SvrLotNo.searchTBNoLotNoDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            // On failure the message is shown on the same page and no grid is built.
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            StringField col3 = new StringField(grid, Lang.as("英文品名"), "EnDesc_", 6);
            StringField col4 = new StringField(grid, Lang.as("批号"), "LotNo_", 6);
            StringField col5 = new StringField(grid, Lang.as("仓别"), "CWCode_", 6);
            StringField col6 = new StringField(grid, Lang.as("数量"), "Num_", 6);
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
        } finally {
            // The buffer is closed even when the page returns early.
            buff.close();
        }
        return jspPage;
    }

    public IPage uploadFile() throws Exception {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.addMenuPath("TOrd", Lang.as("销售管理"));
        build.addMenuPath("TFrmTranAG", Lang.as("销售退货单"));
        build.addMenuPath("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        build.setFormId("TFrmTranAG");
        // The camera-photo button is not offered for this form.
        build.setPhotograph(false);//上传文件后隐藏 摄像头拍照按钮
        return build.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("TFrmTranAG");
        return build.upload();
    }

    public IPage deleteFile() {
        FrmUploadAnnex build = Application.getBean(this, FrmUploadAnnex.class);
        build.setFormId("TFrmTranAG");
        return build.deleteFile();
    }

    /**
     * Stores the customer and a 退料 plan filter for the complaint picker, along with the page to
     * return to, then redirects to it.
     */
    public IPage importKS() {
        String cusCode = this.getRequest().getParameter("cusCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), String.format("SelectTranKS"))) {
            buff.setValue("cusCode", cusCode);
            buff.setValue("plan_", CustomerComplaintHEntity.CustomerComplaintPlanEnum.退料);
            buff.setValue("tb", TBType.AG.name());
            buff.setValue("selectTitle", Lang.as("导入客诉单"));
            buff.setValue("proirPage", "TFrmTranAG" + ".modify");
        }
        return new RedirectPage(this, "SelectTranKS");
    }

    /**
     * Appends the product from a customer complaint's source delivery to the return order kept in
     * the modify buffer, then marks the complaint handled. All results, errors included, are
     * written as JSON, each with a msg key.
     */
    public void ksAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (TranAGRecord obj = new TranAGRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAG" + ".modify")) {
                String tbNo_KS = getRequest().getParameter("tbNo");
                String tbNo_AG = buff.getString("tbNo");
                DataSet dsKS = CrmServices.SvrTranKS.download.callLocal(this, DataRow.of("tb_no_", tbNo_KS)).elseThrow();
                DataSet dsAG = obj.open(tbNo_AG);
                String partCode = dsKS.head().getString("part_code_");
                String doNo = dsKS.head().getString("src_no_");
                StringBuilder msg = new StringBuilder();
                DataSet dataOut = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", doNo)).elseThrow();
                String[] fields;
                // Num_ and IsFree_ are read from the row current right after download, before the
                // locate below moves the cursor to the complaint's part; the quantity added
                // therefore comes from that first row, not from the located one.
                double num = dataOut.getDouble("Num_");
                boolean isFree = dataOut.getBoolean("IsFree_");
                // When the complaint's part is not on the source delivery, nothing is appended,
                // yet the order is still saved and the complaint is still marked handled.
                if (dataOut.locate("PartCode_", partCode)) {
                    // A matching return line (same part, free flag and SPNo_) is topped up instead
                    // of duplicated, so re-importing the same complaint adds to its quantity.
                    if (dsAG.locate("PartCode_;IsFree_;SPNo_", partCode, isFree, dataOut.getString("SPNo_"))) {
                        dsAG.setValue("Num_", dsAG.getDouble("Num_") + num);
                        // SpareNum_ mirrors the whole line quantity for free (gift) lines and is
                        // zero otherwise; it is recomputed after Num_ changes, e.g. 3 free plus 2
                        // more gives SpareNum_ 5.
                        dsAG.setValue("SpareNum_", isFree ? dsAG.getDouble("Num_") : 0);
                    } else {
                        dsAG.append();
                        fields = new String[]{"PartCode_", "CusPart_", "Desc_", "Spec_", "Unit_", "CWCode_", "Num_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "CurStock_", "CostUP_", "BoxOriUP_", "BoxOriAmount_", "Unit1_", "Rate1_", "Num1_", "BillStatus_", "OriAmount_"};
                        dsAG.copyRecord(dataOut.current(), fields);
                        dsAG.setValue("CorpNo_", this.getCorpNo());
                        dsAG.setValue("TBNo_", tbNo_AG);
                        // It_ takes the new row's position as its line number, so it follows the
                        // count of lines already loaded.
                        dsAG.setValue("It_", dsAG.recNo());
                        dsAG.setValue("SpareNum_", isFree ? dsAG.getDouble("Num_") : 0);
                        dsAG.setValue("Final_", false);
                        dsAG.setValue("AllowDiscount_", 1);//退货单允许整单折扣
                    }
                }

                // msg is never filled in this method, so this branch only matters if something
                // writes to it before this check.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg);
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // The return order is saved before the complaint status changes; if the status
                // update fails, the added lines stay saved while the complaint remains unhandled.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                ServiceSign svr = CrmServices.SvrTranKS.modifyHandleStatus.callLocal(this, DataRow.of(
                        "tb_no_", tbNo_KS,
                        "handle_status_", CustomerComplaintHEntity.HandleStatusEnum.已处理,
                        "do_no_", tbNo_AG));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                ShoppingImpl impl = Application.getBean(this, ShoppingImpl.class);
                // The cart badge is refreshed with the total line count of the return order after
                // saving.
                impl.write(TBType.OD, tbNo_AG, dsAG.size());

                map.put("msg", Lang.as("添加成功!"));
                map.put("num", dsAG.size());
                IMenuBar svrItem = Application.getBean(this, IMenuBar.class);
                map.put("menu", svrItem.buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }


    ///////////////////////////////////// 接口 //////////////////////////////////////

    public interface Plugin_TFrmTranAG_searchBCToAG extends Plugin {

        /**
         * Lets plugins add extra search fields to the delivery-to-return search form.
         */
        void searchBCToAG_attachSearch(VuiForm form);
    }


}
