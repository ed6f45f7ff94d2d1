/*
 * Lays out the A4 sales change print by filling the ChangeBillReport hooks. The constructor passes
 * the title, the print code, the customer label and the cus_name_ and create_name_ fields.
 * initColumns adds ten line columns, and sumLayout with sumFields set up the totals of num_ and
 * OriAmount_.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;
import jakarta.servlet.http.HttpServletResponse;

/** The A4 print of a sales change document (UB): the changed sales lines, new and former quantity and price. */
public class TranSTD_UB24_A4_01_Report extends ChangeBillReport {

    public TranSTD_UB24_A4_01_Report(HttpServletResponse resp) {
        super(resp, Lang.as("销售变更单"), "STD-UB24-A4-01", Lang.as("客户"), "cus_name_", "create_name_");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("it_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("src_no_", Lang.as("销售单号"), 6));
        // Desc_ and Spec_ share one left-aligned column, the widest at 12 units.
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 12).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        // Quantities and prices use StringColumn, not the NumberColumn that SimpleTranReport uses.
        template.addColumn(new StringColumn("src_num_", Lang.as("原数量"), 4));
        template.addColumn(new StringColumn("num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("src_price_", Lang.as("原单价"), 4));
        template.addColumn(new StringColumn("price_", Lang.as("单价"), 4));
        template.addColumn(new StringColumn("OriAmount_", Lang.as("金额"), 5));
        template.addColumn(new StringColumn("remark_", Lang.as("备注"), 6).setAlign("left"));
    }

    @Override
    protected int[] sumLayout() {
        // Three entries go with the two summed fields. The order change print, which totals only
        // num_, returns two entries.
        return new int[] { 10, 5, 8 };
    }

    @Override
    protected String[] sumFields() {
        // Only the new quantity and the amount are totalled; src_num_ and the prices are not.
        return new String[] { "num_", "OriAmount_" };
    }
}
