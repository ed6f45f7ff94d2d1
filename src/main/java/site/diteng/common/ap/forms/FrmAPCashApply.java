/*
 * Shows one payment apply. First, the apply number and any pending message are read from the
 * user's form buffer, and the message is cleared. The head is then loaded with the supplier's
 * short name and printed as label/value pairs. Finally the lines are loaded in item order into a
 * grid. When the head is missing, only a message is shown.
 */
package site.diteng.common.ap.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * Payment applies (付款申请单 PF, t_ap_cash_apply_h/b, made by SvrAPCashApply.createDAtoPF from the
 * purchase plan): the apply tbNo with its lines, and the message left for it in the buffer
 * "FrmAPCashApply.modify".
 */
@Permission("purchase.report.process")
@Component
@Scope("prototype")
public class FrmAPCashApply extends CustomForm {

    /**
     * The default entry point just shows the apply through modify.
     */
    @Override
    public IPage execute() {
        return modify();
    }

    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("付款申请单"));
        String tbNo;
        // The buffer is closed by try-with-resources before any query runs; the message is cleared
        // there, so it is shown only once.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.modify")) {
            tbNo = page.getValue(buff, "tbNo");
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        MysqlQuery head = new MysqlQuery(this);
        head.add("select h.TBNo_,h.TBDate_,h.SupCode_,s.ShortName_,h.Currency_,h.TOriAmount_,h.Status_,h.Remark_");
        // A left join keeps the apply on screen even when its supplier code has no supinfo row.
        head.add("from %s h left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "t_ap_cash_apply_h", "supinfo");
        head.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TBNo_", tbNo).build();
        head.openReadonly();
        // With no head for this corp and tbNo, the page returns with just the message and no
        // fields or grid.
        if (head.eof()) {
            page.setMessage(String.format(Lang.as("付款申请单 %s 不存在"), tbNo));
            return page;
        }
        // Status 1 reads as effective and -1 as void; every other value, for example 0, reads as
        // draft.
        String status = switch (head.getInt("Status_")) {
            case 1 -> Lang.as("生效");
            case -1 -> Lang.as("作废");
            default -> Lang.as("草稿");
        };
        String[][] items = { { Lang.as("单号"), head.getString("TBNo_") }, { Lang.as("日期"), head.getString("TBDate_") },
                { Lang.as("供应商"), head.getString("SupCode_") + " " + head.getString("ShortName_") },
                { Lang.as("币别"), head.getString("Currency_") },
                { Lang.as("申请金额"), head.getString("TOriAmount_") }, { Lang.as("状态"), status },
                { Lang.as("备注"), head.getString("Remark_") } };
        // Only & and < are escaped in the values; the labels are printed as they are.
        page.appendContent(html -> {
            for (String[] item : items)
                html.print("<div class=\"formField\"><label>%s</label><span>%s</span></div>", item[0],
                        item[1].replace("&", "&amp;").replace("<", "&lt;"));
        });

        MysqlQuery body = new MysqlQuery(this);
        body.add("select It_,SrcNo_,SrcIt_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,Remark_ from %s",
                "t_ap_cash_apply_b");
        body.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        body.openReadonly();
        // The query rows are copied into a new DataSet, which becomes the grid's data source.
        DataGrid grid = page.createGrid(page.getContent(), new DataSet().appendDataSet(body));
        new StringField(grid, Lang.as("序"), "It_");
        new StringField(grid, Lang.as("采购单号"), "SrcNo_");
        new StringField(grid, Lang.as("品名"), "Desc_");
        new StringField(grid, Lang.as("规格"), "Spec_");
        new StringField(grid, Lang.as("单位"), "Unit_");
        new DoubleField(grid, Lang.as("数量"), "Num_");
        new DoubleField(grid, Lang.as("单价"), "OriUP_");
        new DoubleField(grid, Lang.as("申请金额"), "OriAmount_");
        new StringField(grid, Lang.as("备注"), "Remark_");
        return page;
    }
}
