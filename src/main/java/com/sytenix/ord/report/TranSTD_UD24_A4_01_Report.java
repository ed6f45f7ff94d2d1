/*
 * Lays out the A4 purchase change print by filling the ChangeBillReport hooks. The constructor
 * passes the title, the print code, the supplier label and the sup_name_ and create_name_ fields.
 * initColumns adds ten line columns keyed by pur_ fields for the former values, and sumLayout with
 * sumFields set up the totals of num_ and OriAmount_.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;
import jakarta.servlet.http.HttpServletResponse;

/** The A4 print of a purchase change document (UD): the changed purchase lines, new and former quantity and price. */
public class TranSTD_UD24_A4_01_Report extends ChangeBillReport {

    public TranSTD_UD24_A4_01_Report(HttpServletResponse resp) {
        super(resp, Lang.as("采购变更单"), "STD-UD24-A4-01", Lang.as("供应商"), "sup_name_", "create_name_");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("it_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("pur_no_", Lang.as("采购单号"), 6));
        // Desc_ and Spec_ share one left-aligned column, the widest at 12 units.
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 12).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        // The former quantity and former price come from pur_num_ and pur_ori_up_, which sit
        // beside num_ and ori_up_.
        template.addColumn(new StringColumn("pur_num_", Lang.as("原数量"), 4));
        template.addColumn(new StringColumn("num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("pur_ori_up_", Lang.as("原单价"), 4));
        template.addColumn(new StringColumn("ori_up_", Lang.as("单价"), 4));
        template.addColumn(new StringColumn("OriAmount_", Lang.as("金额"), 5));
        template.addColumn(new StringColumn("remark_", Lang.as("备注"), 6).setAlign("left"));
    }

    @Override
    protected int[] sumLayout() {
        // This layout matches the sales change print; the order change print, which totals only
        // num_, uses { 9, 5 }.
        return new int[] { 10, 5, 8 };
    }

    @Override
    protected String[] sumFields() {
        // Only the new quantity and the amount are totalled; pur_num_ and the prices are not.
        return new String[] { "num_", "OriAmount_" };
    }
}
