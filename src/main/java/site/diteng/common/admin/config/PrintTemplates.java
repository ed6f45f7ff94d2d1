package site.diteng.common.admin.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

import cn.cerc.mis.print.BarcodeTemplate;

/** The print templates pages select by id (ExportPdf.setTemplateId). */
@Configuration
public class PrintTemplates {

    /** Labels of EAN/128 barcodes, 50 x 40 mm by default. */
    @Bean("BarcodeEAN")
    @Scope("prototype")
    public BarcodeTemplate barcodeEAN() {
        // Prototype scope gives each page a new template, so one page's changes never reach
        // another.
        return new BarcodeTemplate();
    }
}
