/*
 * Shows one or more outbound applies on a single page. It reads the comma-separated numbers and
 * any pending message from the user's form buffer. For each number it calls
 * SvrTranOW.getReportData locally and appends a block of head fields followed by a grid of the
 * lines. A failed call ends the page early, so the blocks already appended for earlier numbers
 * stay above the error message.
 */
package site.diteng.common.csm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.sign.CsmServices;

/**
 * The cloud warehouse's outbound applies (出库申请单 OW, made by SvrTranOW.appendFromOE from an online
 * order): the applies tbNo (comma separated when the order made one for each entrusting corp) with their
 * lines, and the message left for them in the buffer "FrmTranOW.modify".
 */
@Permission("depot.stork.out")
@Component
@Scope("prototype")
public class FrmTranOW extends CustomForm {

    @Override
    public IPage execute() {
        // The form has a single view, so the default entry goes straight to modify.
        return modify();
    }

    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("出库申请单"));
        String tbNos;
        // The buffer is closed as soon as the numbers and the message are read, before any service
        // call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranOW.modify")) {
            tbNos = page.getValue(buff, "tbNo");
            String msg = buff.getString("msg");
            // The message is shown once: it is blanked in the buffer so that reloading the page
            // does not show it again.
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        // Each number is trimmed, so "OW1, OW2" and "OW1,OW2" lead to the same two calls.
        for (String tbNo : tbNos.split(",")) {
            var svr = CsmServices.SvrTranOW.getReportData.callLocal(this, DataRow.of("TBNo_", tbNo.trim()));
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataOut = svr.dataOut();
            DataRow head = dataOut.head();
            // Any status other than 1 or -1, such as 0, is shown as draft.
            String status = switch (head.getInt("status_")) {
                case 1 -> Lang.as("生效");
                case -1 -> Lang.as("作废");
                default -> Lang.as("草稿");
            };
            // Label and value pairs, printed in this order; the customer code and name are joined
            // by a space.
            String[][] items = { { Lang.as("单号"), head.getString("tb_no_") },
                    { Lang.as("日期"), head.getString("tb_date_") },
                    { Lang.as("在线订货单号"), head.getString("origin_no_") },
                    { Lang.as("托管企业"), head.getString("entrust_code_") },
                    { Lang.as("客户"), head.getString("cus_code_") + " " + head.getString("cus_name_") },
                    { Lang.as("存储仓别"), head.getString("wh_code_") },
                    { Lang.as("计划交期"), head.getString("out_date_") }, { Lang.as("状态"), status },
                    { Lang.as("备注"), head.getString("remark_") } };
            page.appendContent(html -> {
                // & and < are turned into entities so the values print as text rather than as
                // markup.
                for (String[] item : items)
                    html.print("<div class=\"formField\"><label>%s</label><span>%s</span></div>", item[0],
                            item[1].replace("&", "&amp;").replace("<", "&lt;"));
            });

            // The grid is bound to the body rows of this apply's dataOut, so each apply gets its
            // own table under its head block.
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            new StringField(grid, Lang.as("序"), "it_");
            new StringField(grid, Lang.as("商品编号"), "part_code_");
            new StringField(grid, Lang.as("品名"), "Desc_");
            new StringField(grid, Lang.as("规格"), "Spec_");
            new StringField(grid, Lang.as("单位"), "Unit_");
            new DoubleField(grid, Lang.as("数量"), "num_");
            new DoubleField(grid, Lang.as("单价"), "ori_up_");
            new DoubleField(grid, Lang.as("金额"), "ori_amount_");
            new StringField(grid, Lang.as("出库单号"), "os_no_");
            new StringField(grid, Lang.as("备注"), "remark_");
        }
        return page;
    }
}
