/*
 * Declares ServiceSign constants for five service beans, one static nested class per bean, read as
 * ManufactureServices.SvrPartBarcode.saveBarcode with no outer instance. Each sign is a static
 * final reference built once from its literal "Bean.method" text when its nested class is first
 * initialized. That initialization builds the signs of that one nested class and none of its
 * siblings.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Service signs: one nested class per service bean, one sign per called method ("Service.method").
 */
public class ManufactureServices {
    /**
     * Only the literal carries the method name; the field is a Java-side handle. If
     * searchBarcode's text were edited to "SvrPartBarcode.search", every caller would still
     * compile but would hold a different sign.
     */
    public static class SvrPartBarcode {
        public static final ServiceSign checkBarcode = new ServiceSign("SvrPartBarcode.checkBarcode");
        public static final ServiceSign deleteTranBarcode = new ServiceSign("SvrPartBarcode.deleteTranBarcode");
        public static final ServiceSign saveBarcode = new ServiceSign("SvrPartBarcode.saveBarcode");
        public static final ServiceSign searchBarcode = new ServiceSign("SvrPartBarcode.searchBarcode");
    }

    public static class TAppMakePlan {
        public static final ServiceSign download = new ServiceSign("TAppMakePlan.download");
    }

    public static class TAppODToTB {
        public static final ServiceSign copyProdayDetail = new ServiceSign("TAppODToTB.copyProdayDetail");
        public static final ServiceSign deleteProdayDetail = new ServiceSign("TAppODToTB.deleteProdayDetail");
        public static final ServiceSign getDetailOut = new ServiceSign("TAppODToTB.getDetailOut");
        public static final ServiceSign saveProdayDetail = new ServiceSign("TAppODToTB.saveProdayDetail");
        /**
         * The field name copies the method part of its text verbatim, underscore included, so
         * renaming the field alone leaves the sign text unchanged.
         */
        public static final ServiceSign update_finish = new ServiceSign("TAppODToTB.update_finish");
    }

    public static class TAppTranAA {
        public static final ServiceSign GetDetailData1 = new ServiceSign("TAppTranAA.GetDetailData1");
    }

    public static class TAppTranOD_modify {
        public static final ServiceSign execute = new ServiceSign("TAppTranOD_modify.execute");
    }
}
