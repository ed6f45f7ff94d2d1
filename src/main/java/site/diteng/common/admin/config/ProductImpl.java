package site.diteng.common.admin.config;

import cn.cerc.db.core.ServerConfig;

/**
 * The product this server runs as; its name is printed in the code line of the PDF layouts
 * (setting product.pdfSysName).
 */
public class ProductImpl {

    public String pdfSysName() {
        // "ERP" when the setting is absent.
        return ServerConfig.getProperty("product.pdfSysName", "ERP");
    }
}
