package com.sytenix.ord.report;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

import com.sytenix.ord.forms.FrmTemplateOC;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

/** The print templates that pages select by id (ExportPdf.setTemplateId), a new one per print. */
@Configuration
public class PrintTemplateConfig {

    /** The material label cards of a sales document. */
    @Bean("TranBCReportBarCode")
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public PrintTemplate tranBCReportBarCode() {
        // Prototype scope: each print gets its own template, because a print sets the file name
        // and columns on it.
        return new TranBCReportBarCode();
    }

    /** The online order: seven columns (the summary row puts the totals under Num_ and OriAmount_). */
    @Bean("FrmMonitorOC.exportPdf")
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public PrintTemplate frmMonitorOCExportPdf() {
        // The bean id is the page function that prints it.
        FrmTemplateOC template = new FrmTemplateOC();
        template.setFileName(Lang.as("网单"));
        template.addColumn(new StringColumn("It_", Lang.as("序"), 5));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 60));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 10));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 10));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 10));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 10));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10));
        return template;
    }
}
