/*
 * Declares ServiceSign constants for nine service beans, one static nested class each, whose
 * fields are static final signs made from literal "Bean.method" texts. A caller names the bean
 * class and then the method field, such as StockServices.SvrTranRN.search. No outer instance or
 * reassignable state is involved. Reading any field initializes only that field's nested class,
 * which creates all of its signs in declaration order before the read completes.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Service signs: one nested class per service bean, one sign per called method ("Service.method").
 */
public class StockServices {
    /**
     * Six signs, all with the "SvrLotNo." prefix. saveLotNo and saveLotNoAll are separate texts,
     * so choosing one field over the other selects a different method name rather than a flag on
     * the same one.
     */
    public static class SvrLotNo {
        public static final ServiceSign appendBodyAndLotNoDetail = new ServiceSign("SvrLotNo.appendBodyAndLotNoDetail");
        public static final ServiceSign importLotNo = new ServiceSign("SvrLotNo.importLotNo");
        public static final ServiceSign saveLotNo = new ServiceSign("SvrLotNo.saveLotNo");
        public static final ServiceSign saveLotNoAll = new ServiceSign("SvrLotNo.saveLotNoAll");
        public static final ServiceSign searchCWCode = new ServiceSign("SvrLotNo.searchCWCode");
        public static final ServiceSign searchTBNoLotNoDetail = new ServiceSign("SvrLotNo.searchTBNoLotNoDetail");
    }

    /**
     * Twenty signs. Touching any one of them, such as search, constructs all twenty ServiceSign
     * objects during this class's initialization.
     */
    public static class SvrTranRN {
        public static final ServiceSign appendBody = new ServiceSign("SvrTranRN.appendBody");
        public static final ServiceSign appendFromDA = new ServiceSign("SvrTranRN.appendFromDA");
        public static final ServiceSign appendHead = new ServiceSign("SvrTranRN.appendHead");
        public static final ServiceSign appendProdayDetail = new ServiceSign("SvrTranRN.appendProdayDetail");
        /**
         * The ProdayDetail methods also appear under TAppODToTB in ManufactureServices and, for
         * delete and search, under TAppTranAB below. Only the bean part of each text tells them
         * apart.
         */
        public static final ServiceSign copyProdayDetail = new ServiceSign("SvrTranRN.copyProdayDetail");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranRN.deleteBody");
        public static final ServiceSign deleteProdayDetail = new ServiceSign("SvrTranRN.deleteProdayDetail");
        public static final ServiceSign download = new ServiceSign("SvrTranRN.download");
        public static final ServiceSign downloadBody = new ServiceSign("SvrTranRN.downloadBody");
        public static final ServiceSign modify = new ServiceSign("SvrTranRN.modify");
        public static final ServiceSign modifyCheck = new ServiceSign("SvrTranRN.modifyCheck");
        public static final ServiceSign saveProdayDetail = new ServiceSign("SvrTranRN.saveProdayDetail");
        public static final ServiceSign search = new ServiceSign("SvrTranRN.search");
        public static final ServiceSign searchBySup = new ServiceSign("SvrTranRN.searchBySup");
        public static final ServiceSign searchDA = new ServiceSign("SvrTranRN.searchDA");
        public static final ServiceSign searchProdayDetail = new ServiceSign("SvrTranRN.searchProdayDetail");
        public static final ServiceSign searchRNToAB = new ServiceSign("SvrTranRN.searchRNToAB");
        public static final ServiceSign updateBodyByABDelete = new ServiceSign("SvrTranRN.updateBodyByABDelete");
        /**
         * The field name updateFlowH_B keeps the underscore of its literal. SvrTranFA and other
         * beans in TradeServices use updateFlowHB, which is a different text, so the two spellings
         * are not interchangeable.
         */
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrTranRN.updateFlowH_B");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranRN.updateStatus");
    }

    /**
     * Method names here mix cases (Append, download, GetDfPartCWList). Because Java literals are
     * case-sensitive, each field copies the case of its text exactly.
     */
    public static class TAppPartStock {
        public static final ServiceSign Append = new ServiceSign("TAppPartStock.Append");
        public static final ServiceSign download = new ServiceSign("TAppPartStock.download");
        public static final ServiceSign GetDfPartCWList = new ServiceSign("TAppPartStock.GetDfPartCWList");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppPartStock.SelectProduct");
        public static final ServiceSign syncPartAsBC = new ServiceSign("TAppPartStock.syncPartAsBC");
    }

    /**
     * All seven method names of this bean start upper-case. GetReportData3, 4 and 5 are three
     * separate signs, so each numbered variant a caller needs has its own field rather than a
     * number passed as data.
     */
    public static class TAppStockCW {
        public static final ServiceSign Append = new ServiceSign("TAppStockCW.Append");
        public static final ServiceSign Display = new ServiceSign("TAppStockCW.Display");
        public static final ServiceSign Download = new ServiceSign("TAppStockCW.Download");
        public static final ServiceSign GetReportData3 = new ServiceSign("TAppStockCW.GetReportData3");
        public static final ServiceSign GetReportData4 = new ServiceSign("TAppStockCW.GetReportData4");
        public static final ServiceSign GetReportData5 = new ServiceSign("TAppStockCW.GetReportData5");
        public static final ServiceSign Modify = new ServiceSign("TAppStockCW.Modify");
    }

    /**
     * A single-sign bean: reading getBEAmount initializes this class and creates exactly one
     * ServiceSign.
     */
    public static class TAppStockInOut {
        public static final ServiceSign getBEAmount = new ServiceSign("TAppStockInOut.getBEAmount");
    }

    /**
     * Twenty-seven signs, the most in this file. Names that differ only in case or suffix are
     * separate texts and separate fields, for example download against Download_ABDetail, or
     * search against Search_ABDetail and SearchABToBG.
     */
    public static class TAppTranAB {
        public static final ServiceSign append = new ServiceSign("TAppTranAB.append");
        public static final ServiceSign appendSecurityAB = new ServiceSign("TAppTranAB.appendSecurityAB");
        public static final ServiceSign copyBody = new ServiceSign("TAppTranAB.copyBody");
        public static final ServiceSign CopyFromHistoryAB = new ServiceSign("TAppTranAB.CopyFromHistoryAB");
        public static final ServiceSign createABFromOS = new ServiceSign("TAppTranAB.createABFromOS");
        public static final ServiceSign createBA = new ServiceSign("TAppTranAB.createBA");
        public static final ServiceSign deleteProdayDetail = new ServiceSign("TAppTranAB.deleteProdayDetail");
        public static final ServiceSign deleteSecurityAB = new ServiceSign("TAppTranAB.deleteSecurityAB");
        public static final ServiceSign download = new ServiceSign("TAppTranAB.download");
        public static final ServiceSign Download_ABDetail = new ServiceSign("TAppTranAB.Download_ABDetail");
        public static final ServiceSign GetDetailData1 = new ServiceSign("TAppTranAB.GetDetailData1");
        public static final ServiceSign GetDetailData2 = new ServiceSign("TAppTranAB.GetDetailData2");
        public static final ServiceSign importSupBCLotNo = new ServiceSign("TAppTranAB.importSupBCLotNo");
        public static final ServiceSign incNegative = new ServiceSign("TAppTranAB.incNegative");
        public static final ServiceSign modify = new ServiceSign("TAppTranAB.modify");
        public static final ServiceSign PrintPartBarCode = new ServiceSign("TAppTranAB.PrintPartBarCode");
        public static final ServiceSign search = new ServiceSign("TAppTranAB.search");
        public static final ServiceSign Search_ABDetail = new ServiceSign("TAppTranAB.Search_ABDetail");
        public static final ServiceSign Search_ABOutUP = new ServiceSign("TAppTranAB.Search_ABOutUP");
        public static final ServiceSign Search_ImportFromSupBC = new ServiceSign("TAppTranAB.Search_ImportFromSupBC");
        public static final ServiceSign Search_SupAB = new ServiceSign("TAppTranAB.Search_SupAB");
        public static final ServiceSign SearchABToBG = new ServiceSign("TAppTranAB.SearchABToBG");
        public static final ServiceSign searchOSDetail = new ServiceSign("TAppTranAB.searchOSDetail");
        public static final ServiceSign searchOSToAB = new ServiceSign("TAppTranAB.searchOSToAB");
        public static final ServiceSign searchProdayDetail = new ServiceSign("TAppTranAB.searchProdayDetail");
        /**
         * update_status keeps its underscore, while updateFlowH_B on the next line mixes camel
         * case and an underscore; each field follows its own literal.
         */
        public static final ServiceSign update_status = new ServiceSign("TAppTranAB.update_status");
        public static final ServiceSign updateFlowH_B = new ServiceSign("TAppTranAB.updateFlowH_B");
    }

    public static class TAppTranAE {
        public static final ServiceSign download = new ServiceSign("TAppTranAE.download");
    }

    /**
     * Two signs. importFromAG's text is "TAppTranBR.importFromAG", and as with every sign in this
     * file the bean part matches the enclosing nested class name.
     */
    public static class TAppTranBR {
        public static final ServiceSign append = new ServiceSign("TAppTranBR.append");
        public static final ServiceSign importFromAG = new ServiceSign("TAppTranBR.importFromAG");
    }

    public static class TAppTranSN {
        public static final ServiceSign getReportData = new ServiceSign("TAppTranSN.getReportData");
    }
}
