/*
 * Keeps ServiceSign constants for three beans whose class names carry a numeric part, which each
 * string repeats before the dot. A field and the sign it builds must therefore be changed
 * together.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Service signs: one nested class per service bean, one sign per called method ("Service.method").
 */
public class CustomServices {
    public static class TApp164003CusPart {
        public static final ServiceSign download = new ServiceSign("TApp164003CusPart.download");
    }

    public static class TApp164003Print {
        public static final ServiceSign getReportData = new ServiceSign("TApp164003Print.getReportData");
    }

    /**
     * Four signs on one bean, each a separate constant and string.
     */
    public static class TApp171005Barcode {
        public static final ServiceSign deleteBarcode = new ServiceSign("TApp171005Barcode.deleteBarcode");
        public static final ServiceSign inspectBarcode = new ServiceSign("TApp171005Barcode.inspectBarcode");
        public static final ServiceSign saveBarcode = new ServiceSign("TApp171005Barcode.saveBarcode");
        public static final ServiceSign searchSerialNumber = new ServiceSign("TApp171005Barcode.searchSerialNumber");
    }
}
