/*
 * Declares ServiceSign constants for thirteen service beans, each bean a static nested class whose
 * fields are static final signs made from literal "Bean.method" texts. Callers reach a sign as
 * PdmServices.TAppCoupon.append, and the references cannot be reassigned. The outer class holds no
 * state of its own. Each nested class builds its signs on first use, independently of the others.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Service signs: one nested class per service bean, one sign per called method ("Service.method").
 */
public class PdmServices {
    public static class ApiCusPart {
        public static final ServiceSign appendPart_Sup = new ServiceSign("ApiCusPart.appendPart_Sup");
    }

    public static class SvrBatchNumber {
        public static final ServiceSign scannedNumber = new ServiceSign("SvrBatchNumber.scannedNumber");
        public static final ServiceSign scanSerialNumber = new ServiceSign("SvrBatchNumber.scanSerialNumber");
    }

    public static class SvrExportBOM {
        public static final ServiceSign execute = new ServiceSign("SvrExportBOM.execute");
    }

    public static class SvrGoodsBind {
        /**
         * search is declared here and again under SvrPartSecurity and SvrZoneArea. The three
         * fields are distinct objects because their texts differ in the bean part, e.g.
         * "SvrGoodsBind.search" against "SvrZoneArea.search".
         */
        public static final ServiceSign search = new ServiceSign("SvrGoodsBind.search");
    }

    public static class SvrPartSecurity {
        public static final ServiceSign changeSecurityIt = new ServiceSign("SvrPartSecurity.changeSecurityIt");
        public static final ServiceSign download = new ServiceSign("SvrPartSecurity.download");
        public static final ServiceSign search = new ServiceSign("SvrPartSecurity.search");
    }

    public static class SvrZoneArea {
        public static final ServiceSign search = new ServiceSign("SvrZoneArea.search");
    }

    public static class TAppBankInfo {
        public static final ServiceSign getDefBank = new ServiceSign("TAppBankInfo.getDefBank");
    }

    public static class TAppCoupon {
        public static final ServiceSign append = new ServiceSign("TAppCoupon.append");
        public static final ServiceSign delete = new ServiceSign("TAppCoupon.delete");
        public static final ServiceSign download = new ServiceSign("TAppCoupon.download");
        public static final ServiceSign InputCoupon = new ServiceSign("TAppCoupon.InputCoupon");
    }

    public static class TAppPartCatalog {
        public static final ServiceSign getShoppingDetail = new ServiceSign("TAppPartCatalog.getShoppingDetail");
        public static final ServiceSign modify = new ServiceSign("TAppPartCatalog.modify");
    }

    /**
     * All six method names of this bean start upper-case, unlike most neighbours, and the field
     * names mirror that, so callers write TAppPartClass.Download, not download.
     */
    public static class TAppPartClass {
        public static final ServiceSign BEDownload = new ServiceSign("TAppPartClass.BEDownload");
        public static final ServiceSign Download = new ServiceSign("TAppPartClass.Download");
        public static final ServiceSign GetClass2List = new ServiceSign("TAppPartClass.GetClass2List");
        public static final ServiceSign GetClass3List = new ServiceSign("TAppPartClass.GetClass3List");
        public static final ServiceSign GetFindBEList = new ServiceSign("TAppPartClass.GetFindBEList");
        public static final ServiceSign GetFindList = new ServiceSign("TAppPartClass.GetFindList");
    }

    public static class TAppPartInfo {
        public static final ServiceSign searchByOldBarCodeOrCodes = new ServiceSign("TAppPartInfo.searchByOldBarCodeOrCodes");
    }

    public static class TAppPartSupply {
        public static final ServiceSign append = new ServiceSign("TAppPartSupply.append");
    }

    public static class TAppTranSP {
        /**
         * Download is upper-case here while SvrPartSecurity and TAppCoupon use download; each
         * field name follows the case of its own literal.
         */
        public static final ServiceSign Download = new ServiceSign("TAppTranSP.Download");
        public static final ServiceSign GetSPPartScanBarcode = new ServiceSign("TAppTranSP.GetSPPartScanBarcode");
        public static final ServiceSign GetSupSPDetail = new ServiceSign("TAppTranSP.GetSupSPDetail");
        public static final ServiceSign searchSP = new ServiceSign("TAppTranSP.searchSP");
    }
}
