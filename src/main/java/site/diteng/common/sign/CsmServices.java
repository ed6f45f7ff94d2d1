/*
 * Collects the ServiceSign constants of nine service beans, so callers name a remote method
 * through a static field rather than a literal. Each field is final and built once, when its
 * nested class is first used, so all callers of one method share the same ServiceSign object. The
 * nested classes only hold constants; none has state or methods.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Service signs: one nested class per service bean, one sign per called method ("Service.method").
 */
public class CsmServices {
    public static class SvrCsmCusInfo {
        public static final ServiceSign syncCustomer = new ServiceSign("SvrCsmCusInfo.syncCustomer");
    }

    /**
     * Six signs on one bean; each is a separate constant with its own string.
     */
    public static class SvrEntrustCus {
        public static final ServiceSign download = new ServiceSign("SvrEntrustCus.download");
        public static final ServiceSign downloadByNetCorp = new ServiceSign("SvrEntrustCus.downloadByNetCorp");
        public static final ServiceSign getPartEntrust = new ServiceSign("SvrEntrustCus.getPartEntrust");
        public static final ServiceSign list = new ServiceSign("SvrEntrustCus.list");
        public static final ServiceSign search = new ServiceSign("SvrEntrustCus.search");
        public static final ServiceSign updateStatus = new ServiceSign("SvrEntrustCus.updateStatus");
    }

    /**
     * getDetailData1 is its own sign; SvrTranLG.getDetailData below names a different method on a
     * different bean.
     */
    public static class SvrTranIG {
        public static final ServiceSign getDetailData1 = new ServiceSign("SvrTranIG.getDetailData1");
    }

    public static class SvrTranIS {
        public static final ServiceSign GetReportData = new ServiceSign("SvrTranIS.GetReportData");
        public static final ServiceSign updateContrastPart = new ServiceSign("SvrTranIS.updateContrastPart");
        public static final ServiceSign updateContrastSup = new ServiceSign("SvrTranIS.updateContrastSup");
    }

    public static class SvrTranIW {
        public static final ServiceSign searchIwByAb = new ServiceSign("SvrTranIW.searchIwByAb");
    }

    public static class SvrTranLG {
        public static final ServiceSign getDetailData = new ServiceSign("SvrTranLG.getDetailData");
    }

    /**
     * getReportData here and GetReportData on SvrTranIS differ in case, and ServiceSign receives
     * each string as written.
     */
    public static class SvrTranOS {
        public static final ServiceSign getReportData = new ServiceSign("SvrTranOS.getReportData");
        public static final ServiceSign searchOSDetail = new ServiceSign("SvrTranOS.searchOSDetail");
        public static final ServiceSign searchOSToAB = new ServiceSign("SvrTranOS.searchOSToAB");
    }

    /**
     * SvrTranOW has seven signs, the most of any class in this file; appendFromOE and importFromOE
     * are distinct strings.
     */
    public static class SvrTranOW {
        public static final ServiceSign appendFromOE = new ServiceSign("SvrTranOW.appendFromOE");
        public static final ServiceSign download = new ServiceSign("SvrTranOW.download");
        public static final ServiceSign freezeStock = new ServiceSign("SvrTranOW.freezeStock");
        public static final ServiceSign getReportData = new ServiceSign("SvrTranOW.getReportData");
        public static final ServiceSign importFromOE = new ServiceSign("SvrTranOW.importFromOE");
        public static final ServiceSign modifyNum = new ServiceSign("SvrTranOW.modifyNum");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranOW.updateStatus");
    }

    /**
     * The one TApp-prefixed bean in this file; its Download sign is capitalized, unlike the
     * lower-case download of SvrEntrustCus and SvrTranOW.
     */
    public static class TAppStockCW {
        public static final ServiceSign Download = new ServiceSign("TAppStockCW.Download");
    }
}
