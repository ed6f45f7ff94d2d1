/*
 * Turns a scanned QR code into a purchase receipt. execute() downloads the code's payload through
 * the CSP QR service and parses it as JSON to get the company, purchase order number and lot
 * number. It rejects the code if the company differs from the user's or is not in the company
 * list, and otherwise redirects to searchBatch. searchBatch shows the lot's detail with a button
 * to createAB. createAB builds the receipt and opens it, or on failure writes a message to the
 * buffer keyed under searchBatch and redirects back there, where the message is shown once and
 * cleared.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import com.sytenix.ord.services.TAppTranAB;
import com.sytenix.ord.services.TAppTranDA;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Webform(module = "TPur", name = "采购批次进货", group = MenuGroupEnum.日常操作)
@Permission("purchase.order")
@Component
@Scope("prototype")
public class FrmCreateDAToAB extends CustomForm {
    /**
     * Used only to log a failed QR download.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmCreateDAToAB.class);

    /**
     * Confirms that the company named in the QR payload exists before the user is sent on.
     */
    @Autowired
    private OurInfoList ourList;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        String code = getRequest().getParameter("code");
        DataSet dataQR = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", code));
        // On failure, isFail passes the service message to the page, and the error is also logged
        // before the page returns.
        if (dataQR.isFail(jspPage::setMessage)) {
            log.error(dataQR.message());
            return jspPage;
        }
        // 二维码解码
        DataRow data = new DataRow().setJson(dataQR.getString("data_"));
        // 公司、采购单号、批次号
        String corpNo = data.getString("corp_no_");
        String tbNo = data.getString("tb_no_");
        String lotNo = data.getString("lot_no_");

        // A code issued for another company is refused before any of its order or lot data is
        // used.
        if (!corpNo.equals(this.getCorpNo())) {
            jspPage.setMessage(Lang.as("单据绑定的公司与当前用户公司不一致"));
            return jspPage;
        }

        Optional<OurInfoEntity> optional = ourList.get(corpNo);
        if (optional.isEmpty()) {
            jspPage.setMessage(Lang.as("无效的二维码信息，二维码帐套不存在"));
            return jspPage;
        }

        // Only the order and lot numbers go into the redirect; the company check has already been
        // done here, and searchBatch and createAB take the numbers straight from the request.
        UrlRecord.Builder builder = UrlRecord.builder("FrmCreateDAToAB.searchBatch").put("tbNo", tbNo).put("lotNo", lotNo);
        String url = builder.build().getUrl();
        return new RedirectPage(this, url);
    }

    public IPage searchBatch() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmCreateDAToAB.searchBatch" })) {

            UICustomPage jspPage = new UICustomPage(this);
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TPur", Lang.as("进货管理"));
            header.setPageTitle(Lang.as("采购批次进货"));

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("查看供应商的发货明细，并生成进货单"));

            String tbNo = getRequest().getParameter("tbNo");
            String lotNo = getRequest().getParameter("lotNo");
            UISheetUrl section = new UISheetUrl(toolbar);
            // Links to the purchase order itself, using the order number from the request.
            section.addUrl().setName("查看采购订单").setSite("TFrmTranDA.modify").putParam("tbNo", tbNo);

            TAppTranDA appTranDA = SpringBean.get(TAppTranDA.class);
            DataSet dataOut = appTranDA.searchBatchDetail(this, DataRow.of("tb_no_", tbNo, "lot_no_", lotNo));
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }
            UIFormHorizontal search = jspPage.createSearch();
            search.setSearchTitle(Lang.as("批次明细"));
            // The read-only header fields all bind to the head of the batch detail result.
            search.setRecord(dataOut.head());
            jspPage.setSearchWaitingId(search.getId());

            new StringField(search, Lang.as("采购单号"), "tb_no_").setReadonly(true);
            new StringField(search, Lang.as("管理编号"), "manage_no_").setReadonly(true);
            new StringField(search, Lang.as("批次号"), "lot_no_").setReadonly(true);
            new StringField(search, Lang.as("采购交期"), "ReceiveDate_").setReadonly(true);
            new StringField(search, Lang.as("供应商"), "SupName_").setReadonly(true);
            new BooleanField(search, Lang.as("进货状态"), "in_status_").setReadonly(true);

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField col1 = new StringField(grid, Lang.as("采购单序"), "it_", 4);
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("采购数量"), "pur_num_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("已发货"), "confirm_out_num_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("数量"), "num_", 4);
            // On phones the columns are regrouped into four lines: row number with description,
            // then order line with unit, then ordered with shipped quantity, then quantity.
            if (this.getClient().isPhone()) {
                ItField it = new ItField(grid);
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();

            // The button carries the same order and lot numbers, so createAB works on the lot
            // shown here.
            UrlRecord url = UrlRecord.builder("FrmCreateDAToAB.createAB").put("tbNo", tbNo).put("lotNo", lotNo)
                    .build();
            footer.addButton(Lang.as("生成进货单"), url.getUrl());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    public IPage createAB() {
        // The buffer is keyed under "FrmCreateDAToAB.searchBatch", not createAB, so messages
        // written here are the ones searchBatch reads and clears after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmCreateDAToAB.searchBatch" })) {
            String tbNo = getRequest().getParameter("tbNo");
            String lotNo = getRequest().getParameter("lotNo");
            // Missing parameters are reported through the buffer, and the redirect still passes on
            // whichever value was present.
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("采购订单为空！"));
                return new RedirectPage(this, "FrmCreateDAToAB.searchBatch").put("tbNo", tbNo).put("lotNo", lotNo);
            }
            if (Utils.isEmpty(lotNo)) {
                buff.setValue("msg", Lang.as("批次号为空！"));
                return new RedirectPage(this, "FrmCreateDAToAB.searchBatch").put("tbNo", tbNo).put("lotNo", lotNo);
            }
            TAppTranAB appTranAB = SpringBean.get(TAppTranAB.class);
            DataSet svr = appTranAB.createABFromBatchDA(this, DataRow.of("tb_no_", tbNo, "lot_no_", lotNo));
            // The service error goes back to the batch page as its one-off message, and no receipt
            // page is opened.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmCreateDAToAB.searchBatch").put("tbNo", tbNo).put("lotNo", lotNo);
            }
            // The new receipt number comes from TBNo_ in the result head and opens the receipt in
            // TFrmTranAB.modify.
            String abNo = svr.head().getString("TBNo_");
            return new RedirectPage(this, "TFrmTranAB.modify").put("tbNo", abNo);
        }
    }

    /**
     * Routes a function id to the default dispatch in CustomForm.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
