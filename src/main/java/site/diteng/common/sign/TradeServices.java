/*
 * Declares ServiceSign constants for many service beans, one static nested class per bean, each
 * field a static final sign built from a literal "Bean.method" text. Callers select a sign as
 * TradeServices.TAppTranBC.search. Each nested class initializes on the first read of one of its
 * fields, creating every sign it declares. Most texts use the nested class name as the bean part
 * and the field name as the method part. Five fields, under TAppTranAG, TAppTranDA and TAppTranOD,
 * instead carry an "execute" text on a differently named bean.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/**
 * Service signs: one nested class per service bean, one sign per called method ("Service.method").
 */
public class TradeServices {
    /**
     * Search_ImportFromCusBG is declared here and under TAppTranAG with the same method part. The
     * two signs differ only in the bean part of their texts, so picking the nested class picks the
     * bean.
     */
    public static class ApiTranAG {
        public static final ServiceSign Search_ImportFromCusBG = new ServiceSign("ApiTranAG.Search_ImportFromCusBG");
    }

    /**
     * Three signs sharing the prefix "SvrBussinessDept.". search, searchDetail and
     * searchBussinessDetail are independent texts, so each call site needs the exact field for the
     * method it wants.
     */
    public static class SvrBussinessDept {
        public static final ServiceSign search = new ServiceSign("SvrBussinessDept.search");
        public static final ServiceSign searchBussinessDetail = new ServiceSign("SvrBussinessDept.searchBussinessDetail");
        public static final ServiceSign searchDetail = new ServiceSign("SvrBussinessDept.searchDetail");
    }

    /**
     * Two signs, download and downloadDetail. Reading either one initializes this class and builds
     * both.
     */
    public static class SvrClassAnalysis {
        public static final ServiceSign download = new ServiceSign("SvrClassAnalysis.download");
        public static final ServiceSign downloadDetail = new ServiceSign("SvrClassAnalysis.downloadDetail");
    }

    /**
     * Keeping a lone sign in its own nested class keeps the bean name as the qualifier at call
     * sites. That way SvrClientCRMAnalyse.search and SvrCusYearSale.search stay distinct in source
     * as well as in their texts.
     */
    public static class SvrClientCRMAnalyse {
        public static final ServiceSign search = new ServiceSign("SvrClientCRMAnalyse.search");
    }

    /**
     * Fourteen signs. Several method names here (append, delete, download, modify, search) recur
     * under other beans in this file, and only the "SvrCoupon." prefix of each literal separates
     * these from, say, "SvrPartRebate.delete". PdmServices.TAppCoupon also declares append, delete
     * and download under a different bean text.
     */
    public static class SvrCoupon {
        public static final ServiceSign append = new ServiceSign("SvrCoupon.append");
        public static final ServiceSign copyCoupon = new ServiceSign("SvrCoupon.copyCoupon");
        public static final ServiceSign delete = new ServiceSign("SvrCoupon.delete");
        public static final ServiceSign download = new ServiceSign("SvrCoupon.download");
        public static final ServiceSign getCouponData = new ServiceSign("SvrCoupon.getCouponData");
        public static final ServiceSign getMyCoupon = new ServiceSign("SvrCoupon.getMyCoupon");
        public static final ServiceSign modify = new ServiceSign("SvrCoupon.modify");
        public static final ServiceSign saveConfig = new ServiceSign("SvrCoupon.saveConfig");
        public static final ServiceSign search = new ServiceSign("SvrCoupon.search");
        public static final ServiceSign searchCus = new ServiceSign("SvrCoupon.searchCus");
        public static final ServiceSign searchCusUseDetail = new ServiceSign("SvrCoupon.searchCusUseDetail");
        public static final ServiceSign searchPart = new ServiceSign("SvrCoupon.searchPart");
        public static final ServiceSign selectCoupon = new ServiceSign("SvrCoupon.selectCoupon");
        public static final ServiceSign updateFinal = new ServiceSign("SvrCoupon.updateFinal");
    }

    /**
     * Six signs. search and searchRecord are separate texts, as are modify and updateStatus, so
     * each call site must name the exact variant.
     */
    public static class SvrCsmAccess {
        public static final ServiceSign append = new ServiceSign("SvrCsmAccess.append");
        public static final ServiceSign download = new ServiceSign("SvrCsmAccess.download");
        public static final ServiceSign modify = new ServiceSign("SvrCsmAccess.modify");
        public static final ServiceSign search = new ServiceSign("SvrCsmAccess.search");
        public static final ServiceSign searchRecord = new ServiceSign("SvrCsmAccess.searchRecord");
        public static final ServiceSign updateStatus = new ServiceSign("SvrCsmAccess.updateStatus");
    }

    /**
     * Same five method names as SvrSalesCommission below: download, getPartDetail, modify, search
     * and updateFinal. The nested class chosen at the call site is the only thing that makes the
     * text "SvrCusCommission.search" rather than "SvrSalesCommission.search".
     */
    public static class SvrCusCommission {
        public static final ServiceSign download = new ServiceSign("SvrCusCommission.download");
        public static final ServiceSign getPartDetail = new ServiceSign("SvrCusCommission.getPartDetail");
        public static final ServiceSign modify = new ServiceSign("SvrCusCommission.modify");
        public static final ServiceSign search = new ServiceSign("SvrCusCommission.search");
        public static final ServiceSign updateFinal = new ServiceSign("SvrCusCommission.updateFinal");
    }

    /**
     * Six signs under a bean whose name extends SvrCusCommission. The literal prefixes
     * "SvrCusCommissionSet." and "SvrCusCommission." are different texts, so a sign from one class
     * never stands in for the other, even where the method parts match (download, modify, search).
     */
    public static class SvrCusCommissionSet {
        public static final ServiceSign append = new ServiceSign("SvrCusCommissionSet.append");
        public static final ServiceSign appendFromExcel = new ServiceSign("SvrCusCommissionSet.appendFromExcel");
        public static final ServiceSign download = new ServiceSign("SvrCusCommissionSet.download");
        public static final ServiceSign findBusinessRatio = new ServiceSign("SvrCusCommissionSet.findBusinessRatio");
        public static final ServiceSign modify = new ServiceSign("SvrCusCommissionSet.modify");
        public static final ServiceSign search = new ServiceSign("SvrCusCommissionSet.search");
    }

    /**
     * detail, save and search. SvrYearRebate near the end of the file declares the same three
     * method names under its own prefix, so the bean part alone separates them.
     */
    public static class SvrCusRebate {
        public static final ServiceSign detail = new ServiceSign("SvrCusRebate.detail");
        public static final ServiceSign save = new ServiceSign("SvrCusRebate.save");
        public static final ServiceSign search = new ServiceSign("SvrCusRebate.search");
    }

    /**
     * Two signs, detail and search. The same pair appears under SvrSearchSalesCommission, kept
     * apart by the bean part of the text.
     */
    public static class SvrCusRegionalDistribution {
        public static final ServiceSign detail = new ServiceSign("SvrCusRegionalDistribution.detail");
        public static final ServiceSign search = new ServiceSign("SvrCusRegionalDistribution.search");
    }

    public static class SvrCusSaleStatistics {
        public static final ServiceSign search = new ServiceSign("SvrCusSaleStatistics.search");
    }

    /**
     * SvrCusSaleStatistics above, this class and SvrPartYearSale each hold only a search sign.
     * Each single-field class still initializes on its own, so using one never builds the others.
     */
    public static class SvrCusYearSale {
        public static final ServiceSign search = new ServiceSign("SvrCusYearSale.search");
    }

    /**
     * Three signs: search plus two detail queries whose method parts differ only in the letters
     * before Detail, as in "searchABDetail" against "searchDADetail".
     */
    public static class SvrDAProductAnalysis {
        public static final ServiceSign search = new ServiceSign("SvrDAProductAnalysis.search");
        public static final ServiceSign searchABDetail = new ServiceSign("SvrDAProductAnalysis.searchABDetail");
        public static final ServiceSign searchDADetail = new ServiceSign("SvrDAProductAnalysis.searchDADetail");
    }

    /**
     * Four signs. appendExclude and cancelExclude are separate texts rather than one method with a
     * flag, so the field chosen decides which method name the sign holds.
     */
    public static class SvrExcludeCommission {
        public static final ServiceSign appendExclude = new ServiceSign("SvrExcludeCommission.appendExclude");
        public static final ServiceSign cancelExclude = new ServiceSign("SvrExcludeCommission.cancelExclude");
        public static final ServiceSign download = new ServiceSign("SvrExcludeCommission.download");
        public static final ServiceSign freeProductExclude = new ServiceSign("SvrExcludeCommission.freeProductExclude");
    }

    /**
     * Two signs; download_ByYear keeps its underscore in both the field name and the text.
     */
    public static class SvrFinanceTotal {
        public static final ServiceSign detail = new ServiceSign("SvrFinanceTotal.detail");
        public static final ServiceSign download_ByYear = new ServiceSign("SvrFinanceTotal.download_ByYear");
    }

    /**
     * Four signs. scan and deleteScan are distinct texts, and checkTBNo keeps its capitals exactly
     * as written in the literal.
     */
    public static class SvrFurnitureBE {
        public static final ServiceSign checkTBNo = new ServiceSign("SvrFurnitureBE.checkTBNo");
        public static final ServiceSign deleteScan = new ServiceSign("SvrFurnitureBE.deleteScan");
        public static final ServiceSign download = new ServiceSign("SvrFurnitureBE.download");
        public static final ServiceSign scan = new ServiceSign("SvrFurnitureBE.scan");
    }

    /**
     * Three signs, appendToBC, download and search, all carrying the prefix "SvrImpCusAB.".
     */
    public static class SvrImpCusAB {
        public static final ServiceSign appendToBC = new ServiceSign("SvrImpCusAB.appendToBC");
        public static final ServiceSign download = new ServiceSign("SvrImpCusAB.download");
        public static final ServiceSign search = new ServiceSign("SvrImpCusAB.search");
    }

    /**
     * Six signs. The search family (search, searchAP, searchAR, searchPartDetail) is four separate
     * texts, and updateLogisticsFee and updateType are two more, none usable in place of another.
     */
    public static class SvrLogisticsFeeDetail {
        public static final ServiceSign search = new ServiceSign("SvrLogisticsFeeDetail.search");
        public static final ServiceSign searchAP = new ServiceSign("SvrLogisticsFeeDetail.searchAP");
        public static final ServiceSign searchAR = new ServiceSign("SvrLogisticsFeeDetail.searchAR");
        public static final ServiceSign searchPartDetail = new ServiceSign("SvrLogisticsFeeDetail.searchPartDetail");
        public static final ServiceSign updateLogisticsFee = new ServiceSign("SvrLogisticsFeeDetail.updateLogisticsFee");
        public static final ServiceSign updateType = new ServiceSign("SvrLogisticsFeeDetail.updateType");
    }

    /**
     * Six signs. Save is the only upper-case method here, so "SvrLogisticsQuote.Save" and a
     * lower-case save elsewhere, such as "SvrCusRebate.save", are written differently and must be
     * copied with their case.
     */
    public static class SvrLogisticsQuote {
        public static final ServiceSign append = new ServiceSign("SvrLogisticsQuote.append");
        public static final ServiceSign appendBody = new ServiceSign("SvrLogisticsQuote.appendBody");
        public static final ServiceSign appendHead = new ServiceSign("SvrLogisticsQuote.appendHead");
        public static final ServiceSign deleteBody = new ServiceSign("SvrLogisticsQuote.deleteBody");
        public static final ServiceSign Save = new ServiceSign("SvrLogisticsQuote.Save");
        public static final ServiceSign search = new ServiceSign("SvrLogisticsQuote.search");
    }

    /**
     * setLogistics also appears under TAppTranBC and TAppTranBE. Each of the three texts begins
     * with its own bean, so they are three distinct signs.
     */
    public static class SvrMallBE {
        public static final ServiceSign setLogistics = new ServiceSign("SvrMallBE.setLogistics");
    }

    public static class SvrMarketBE {
        public static final ServiceSign getPartInfo = new ServiceSign("SvrMarketBE.getPartInfo");
    }

    /**
     * Fifteen signs. Initializing this class for any one of them, such as search, builds all
     * fifteen. exportPdf and getExportData are separate texts, as are search and searchAmount.
     */
    public static class SvrMonitorOC {
        public static final ServiceSign analyse = new ServiceSign("SvrMonitorOC.analyse");
        public static final ServiceSign changeToHQ = new ServiceSign("SvrMonitorOC.changeToHQ");
        public static final ServiceSign confirmPay = new ServiceSign("SvrMonitorOC.confirmPay");
        public static final ServiceSign delete = new ServiceSign("SvrMonitorOC.delete");
        public static final ServiceSign delivery = new ServiceSign("SvrMonitorOC.delivery");
        public static final ServiceSign exportPdf = new ServiceSign("SvrMonitorOC.exportPdf");
        public static final ServiceSign getExportData = new ServiceSign("SvrMonitorOC.getExportData");
        public static final ServiceSign getLogs = new ServiceSign("SvrMonitorOC.getLogs");
        public static final ServiceSign proxyArea = new ServiceSign("SvrMonitorOC.proxyArea");
        public static final ServiceSign receipt = new ServiceSign("SvrMonitorOC.receipt");
        public static final ServiceSign repeal = new ServiceSign("SvrMonitorOC.repeal");
        public static final ServiceSign returns = new ServiceSign("SvrMonitorOC.returns");
        public static final ServiceSign search = new ServiceSign("SvrMonitorOC.search");
        public static final ServiceSign searchAmount = new ServiceSign("SvrMonitorOC.searchAmount");
        public static final ServiceSign split = new ServiceSign("SvrMonitorOC.split");
    }

    /**
     * Eight signs. getAuditRecord and getLastFlowRecord are separate texts, as are search and
     * searchWorkFlowSign, so each variant is picked by field rather than by argument.
     */
    public static class SvrMyWorkFlow {
        public static final ServiceSign check = new ServiceSign("SvrMyWorkFlow.check");
        public static final ServiceSign detailERP = new ServiceSign("SvrMyWorkFlow.detailERP");
        public static final ServiceSign download = new ServiceSign("SvrMyWorkFlow.download");
        public static final ServiceSign getAuditRecord = new ServiceSign("SvrMyWorkFlow.getAuditRecord");
        public static final ServiceSign getLastFlowRecord = new ServiceSign("SvrMyWorkFlow.getLastFlowRecord");
        public static final ServiceSign search = new ServiceSign("SvrMyWorkFlow.search");
        public static final ServiceSign searchWorkFlowSign = new ServiceSign("SvrMyWorkFlow.searchWorkFlowSign");
        public static final ServiceSign updateSubject = new ServiceSign("SvrMyWorkFlow.updateSubject");
    }

    public static class SvrOrderHistory {
        public static final ServiceSign search = new ServiceSign("SvrOrderHistory.search");
    }

    /**
     * Five signs. The pairing of search with searchPart also appears under SvrCoupon,
     * SvrSetPartScale and SvrSpecialPart, each kept apart by its bean prefix.
     */
    public static class SvrPartRebate {
        public static final ServiceSign append = new ServiceSign("SvrPartRebate.append");
        public static final ServiceSign delete = new ServiceSign("SvrPartRebate.delete");
        public static final ServiceSign save = new ServiceSign("SvrPartRebate.save");
        public static final ServiceSign search = new ServiceSign("SvrPartRebate.search");
        public static final ServiceSign searchPart = new ServiceSign("SvrPartRebate.searchPart");
    }

    public static class SvrPartYearSale {
        public static final ServiceSign search = new ServiceSign("SvrPartYearSale.search");
    }

    /**
     * Six signs. updateFlowHB and updateStatus are separate texts, so a flow update and a status
     * change go through different signs.
     */
    public static class SvrProductionWorkOrder {
        public static final ServiceSign append = new ServiceSign("SvrProductionWorkOrder.append");
        public static final ServiceSign download = new ServiceSign("SvrProductionWorkOrder.download");
        public static final ServiceSign modify = new ServiceSign("SvrProductionWorkOrder.modify");
        public static final ServiceSign search = new ServiceSign("SvrProductionWorkOrder.search");
        public static final ServiceSign updateFlowHB = new ServiceSign("SvrProductionWorkOrder.updateFlowHB");
        public static final ServiceSign updateStatus = new ServiceSign("SvrProductionWorkOrder.updateStatus");
    }

    /**
     * Six signs. download and downloadSingle differ only by suffix. getSupList shares its method
     * part with ScmServices.TAppSupInfo.getSupList, but the bean prefix differs.
     */
    public static class SvrReviewSupXJ {
        public static final ServiceSign cancelPart = new ServiceSign("SvrReviewSupXJ.cancelPart");
        public static final ServiceSign download = new ServiceSign("SvrReviewSupXJ.download");
        public static final ServiceSign downloadSingle = new ServiceSign("SvrReviewSupXJ.downloadSingle");
        public static final ServiceSign getSupList = new ServiceSign("SvrReviewSupXJ.getSupList");
        public static final ServiceSign search = new ServiceSign("SvrReviewSupXJ.search");
        public static final ServiceSign updateFinal = new ServiceSign("SvrReviewSupXJ.updateFinal");
    }

    /**
     * Four download variants. Each suffix (AreaDetail, CusDetail, PartByArea) is part of the
     * literal, so the field picked fixes the method name with no runtime argument involved.
     */
    public static class SvrSaleAreaAnalysis {
        public static final ServiceSign download = new ServiceSign("SvrSaleAreaAnalysis.download");
        public static final ServiceSign downloadAreaDetail = new ServiceSign("SvrSaleAreaAnalysis.downloadAreaDetail");
        public static final ServiceSign downloadCusDetail = new ServiceSign("SvrSaleAreaAnalysis.downloadCusDetail");
        public static final ServiceSign downloadPartByArea = new ServiceSign("SvrSaleAreaAnalysis.downloadPartByArea");
    }

    /**
     * Shares all five method names with SvrCusCommission; only this class's prefix in each literal
     * distinguishes the two sets.
     */
    public static class SvrSalesCommission {
        public static final ServiceSign download = new ServiceSign("SvrSalesCommission.download");
        public static final ServiceSign getPartDetail = new ServiceSign("SvrSalesCommission.getPartDetail");
        public static final ServiceSign modify = new ServiceSign("SvrSalesCommission.modify");
        public static final ServiceSign search = new ServiceSign("SvrSalesCommission.search");
        public static final ServiceSign updateFinal = new ServiceSign("SvrSalesCommission.updateFinal");
    }

    /**
     * Five signs, append, delete, download, modify and search, each its own text under
     * "SvrSalesLevel.".
     */
    public static class SvrSalesLevel {
        public static final ServiceSign append = new ServiceSign("SvrSalesLevel.append");
        public static final ServiceSign delete = new ServiceSign("SvrSalesLevel.delete");
        public static final ServiceSign download = new ServiceSign("SvrSalesLevel.download");
        public static final ServiceSign modify = new ServiceSign("SvrSalesLevel.modify");
        public static final ServiceSign search = new ServiceSign("SvrSalesLevel.search");
    }

    public static class SvrSearchSalesCommission {
        public static final ServiceSign detail = new ServiceSign("SvrSearchSalesCommission.detail");
        public static final ServiceSign search = new ServiceSign("SvrSearchSalesCommission.search");
    }

    /**
     * Thirteen signs. Near-synonyms here are different texts and not interchangeable: update and
     * save, importExcel and importBatchExcel, and search, searchNewScale and searchPart.
     */
    public static class SvrSetPartScale {
        public static final ServiceSign append = new ServiceSign("SvrSetPartScale.append");
        public static final ServiceSign cancel = new ServiceSign("SvrSetPartScale.cancel");
        public static final ServiceSign confirm = new ServiceSign("SvrSetPartScale.confirm");
        public static final ServiceSign delete = new ServiceSign("SvrSetPartScale.delete");
        public static final ServiceSign download = new ServiceSign("SvrSetPartScale.download");
        public static final ServiceSign importBatchExcel = new ServiceSign("SvrSetPartScale.importBatchExcel");
        public static final ServiceSign importExcel = new ServiceSign("SvrSetPartScale.importExcel");
        public static final ServiceSign modify = new ServiceSign("SvrSetPartScale.modify");
        public static final ServiceSign save = new ServiceSign("SvrSetPartScale.save");
        public static final ServiceSign search = new ServiceSign("SvrSetPartScale.search");
        public static final ServiceSign searchNewScale = new ServiceSign("SvrSetPartScale.searchNewScale");
        public static final ServiceSign searchPart = new ServiceSign("SvrSetPartScale.searchPart");
        public static final ServiceSign update = new ServiceSign("SvrSetPartScale.update");
    }

    /**
     * Five signs. Their shape matches SvrSpecialPart below, with Cus in place of Part in
     * deleteSpecialCus, searchCus and updateCusLevel.
     */
    public static class SvrSpecialCus {
        public static final ServiceSign append = new ServiceSign("SvrSpecialCus.append");
        public static final ServiceSign deleteSpecialCus = new ServiceSign("SvrSpecialCus.deleteSpecialCus");
        public static final ServiceSign search = new ServiceSign("SvrSpecialCus.search");
        public static final ServiceSign searchCus = new ServiceSign("SvrSpecialCus.searchCus");
        public static final ServiceSign updateCusLevel = new ServiceSign("SvrSpecialCus.updateCusLevel");
    }

    /**
     * Six signs: counterparts of the five in SvrSpecialCus, plus specialSale, which has no match
     * there.
     */
    public static class SvrSpecialPart {
        public static final ServiceSign append = new ServiceSign("SvrSpecialPart.append");
        public static final ServiceSign deleteSpecialPart = new ServiceSign("SvrSpecialPart.deleteSpecialPart");
        public static final ServiceSign search = new ServiceSign("SvrSpecialPart.search");
        public static final ServiceSign searchPart = new ServiceSign("SvrSpecialPart.searchPart");
        public static final ServiceSign specialSale = new ServiceSign("SvrSpecialPart.specialSale");
        public static final ServiceSign updatePartLevel = new ServiceSign("SvrSpecialPart.updatePartLevel");
    }

    /**
     * check, download and save each carry the prefix "SvrStudentProgram."; reading one builds all
     * three.
     */
    public static class SvrStudentProgram {
        public static final ServiceSign check = new ServiceSign("SvrStudentProgram.check");
        public static final ServiceSign download = new ServiceSign("SvrStudentProgram.download");
        public static final ServiceSign save = new ServiceSign("SvrStudentProgram.save");
    }

    /**
     * SvrTaskComputeCommission and the three SvrTask classes after it each declare only an execute
     * sign. Their texts all end in ".execute", so the bean part is the only thing that varies
     * between them.
     */
    public static class SvrTaskComputeCommission {
        public static final ServiceSign execute = new ServiceSign("SvrTaskComputeCommission.execute");
    }

    public static class SvrTaskCusRebate {
        public static final ServiceSign execute = new ServiceSign("SvrTaskCusRebate.execute");
    }

    public static class SvrTaskYearRebate {
        public static final ServiceSign execute = new ServiceSign("SvrTaskYearRebate.execute");
    }

    public static class SvrTaskYearSale {
        public static final ServiceSign execute = new ServiceSign("SvrTaskYearSale.execute");
    }

    public static class SvrTradeBill {
        public static final ServiceSign download = new ServiceSign("SvrTradeBill.download");
        public static final ServiceSign search = new ServiceSign("SvrTradeBill.search");
    }

    /**
     * Thirteen signs. batchUpdateObj, changeObjNo and clearObj are three texts, and
     * updateReceiveNum, updateStatus and updateFlowHB are three more; none stands in for another.
     */
    public static class SvrTranFA {
        public static final ServiceSign appendHead = new ServiceSign("SvrTranFA.appendHead");
        public static final ServiceSign batchUpdateObj = new ServiceSign("SvrTranFA.batchUpdateObj");
        public static final ServiceSign changeObjNo = new ServiceSign("SvrTranFA.changeObjNo");
        public static final ServiceSign clearObj = new ServiceSign("SvrTranFA.clearObj");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranFA.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranFA.download");
        public static final ServiceSign getReportData = new ServiceSign("SvrTranFA.getReportData");
        public static final ServiceSign modify = new ServiceSign("SvrTranFA.modify");
        public static final ServiceSign search = new ServiceSign("SvrTranFA.search");
        public static final ServiceSign searchBody = new ServiceSign("SvrTranFA.searchBody");
        public static final ServiceSign updateFlowHB = new ServiceSign("SvrTranFA.updateFlowHB");
        public static final ServiceSign updateReceiveNum = new ServiceSign("SvrTranFA.updateReceiveNum");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranFA.updateStatus");
    }

    /**
     * Eleven signs. update_status uses an underscore while updateReqNum does not, and each field
     * copies its literal's spelling.
     */
    public static class SvrTranFO {
        public static final ServiceSign append = new ServiceSign("SvrTranFO.append");
        public static final ServiceSign appendDA = new ServiceSign("SvrTranFO.appendDA");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranFO.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranFO.download");
        public static final ServiceSign importTranFO = new ServiceSign("SvrTranFO.importTranFO");
        public static final ServiceSign modify = new ServiceSign("SvrTranFO.modify");
        public static final ServiceSign search = new ServiceSign("SvrTranFO.search");
        public static final ServiceSign searchMaterials = new ServiceSign("SvrTranFO.searchMaterials");
        public static final ServiceSign searchPredictiveAnalysis = new ServiceSign("SvrTranFO.searchPredictiveAnalysis");
        public static final ServiceSign update_status = new ServiceSign("SvrTranFO.update_status");
        public static final ServiceSign updateReqNum = new ServiceSign("SvrTranFO.updateReqNum");
    }

    /**
     * Ten signs. modify, modifyFastMail and modifyLogistics are three separate texts, the same
     * trio of method names found under TAppTranBE.
     */
    public static class SvrTranNoticeOC {
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranNoticeOC.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranNoticeOC.download");
        public static final ServiceSign getPrintData = new ServiceSign("SvrTranNoticeOC.getPrintData");
        public static final ServiceSign getTranTemplate = new ServiceSign("SvrTranNoticeOC.getTranTemplate");
        public static final ServiceSign modify = new ServiceSign("SvrTranNoticeOC.modify");
        public static final ServiceSign modifyFastMail = new ServiceSign("SvrTranNoticeOC.modifyFastMail");
        public static final ServiceSign modifyLogistics = new ServiceSign("SvrTranNoticeOC.modifyLogistics");
        public static final ServiceSign search = new ServiceSign("SvrTranNoticeOC.search");
        public static final ServiceSign updatePrint = new ServiceSign("SvrTranNoticeOC.updatePrint");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranNoticeOC.updateStatus");
    }

    /**
     * Eleven signs. searchProcess also appears under TAppTranDE with a different prefix, so the
     * two are distinct signs.
     */
    public static class SvrTranSA {
        public static final ServiceSign acceptDA = new ServiceSign("SvrTranSA.acceptDA");
        public static final ServiceSign append = new ServiceSign("SvrTranSA.append");
        public static final ServiceSign download = new ServiceSign("SvrTranSA.download");
        public static final ServiceSign getCusLink = new ServiceSign("SvrTranSA.getCusLink");
        public static final ServiceSign getDefaultCusCorpNo = new ServiceSign("SvrTranSA.getDefaultCusCorpNo");
        public static final ServiceSign getDetailData = new ServiceSign("SvrTranSA.getDetailData");
        public static final ServiceSign modify = new ServiceSign("SvrTranSA.modify");
        public static final ServiceSign saveOptions = new ServiceSign("SvrTranSA.saveOptions");
        public static final ServiceSign search = new ServiceSign("SvrTranSA.search");
        public static final ServiceSign searchProcess = new ServiceSign("SvrTranSA.searchProcess");
        public static final ServiceSign update_status = new ServiceSign("SvrTranSA.update_status");
    }

    /**
     * Nine signs. SvrTranUD below declares the same nine method names plus getReportData, so the
     * two classes differ only in that member and in their prefixes.
     */
    public static class SvrTranUB {
        public static final ServiceSign append = new ServiceSign("SvrTranUB.append");
        public static final ServiceSign appendBody = new ServiceSign("SvrTranUB.appendBody");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranUB.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranUB.download");
        public static final ServiceSign save = new ServiceSign("SvrTranUB.save");
        public static final ServiceSign search = new ServiceSign("SvrTranUB.search");
        public static final ServiceSign selectSales = new ServiceSign("SvrTranUB.selectSales");
        public static final ServiceSign update_status = new ServiceSign("SvrTranUB.update_status");
        public static final ServiceSign updateFlowHB = new ServiceSign("SvrTranUB.updateFlowHB");
    }

    public static class SvrTranUD {
        public static final ServiceSign append = new ServiceSign("SvrTranUD.append");
        public static final ServiceSign appendBody = new ServiceSign("SvrTranUD.appendBody");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranUD.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranUD.download");
        public static final ServiceSign getReportData = new ServiceSign("SvrTranUD.getReportData");
        public static final ServiceSign save = new ServiceSign("SvrTranUD.save");
        public static final ServiceSign search = new ServiceSign("SvrTranUD.search");
        public static final ServiceSign selectSales = new ServiceSign("SvrTranUD.selectSales");
        public static final ServiceSign update_status = new ServiceSign("SvrTranUD.update_status");
        public static final ServiceSign updateFlowHB = new ServiceSign("SvrTranUD.updateFlowHB");
    }

    /**
     * Twelve signs. addBody and appendBody are separate texts, and createUO_changePart mixes camel
     * case and an underscore exactly as its literal does.
     */
    public static class SvrTranUO {
        public static final ServiceSign addBody = new ServiceSign("SvrTranUO.addBody");
        public static final ServiceSign append = new ServiceSign("SvrTranUO.append");
        public static final ServiceSign appendBody = new ServiceSign("SvrTranUO.appendBody");
        public static final ServiceSign appendMakeListB = new ServiceSign("SvrTranUO.appendMakeListB");
        public static final ServiceSign checkMakeListB = new ServiceSign("SvrTranUO.checkMakeListB");
        public static final ServiceSign createUO_changePart = new ServiceSign("SvrTranUO.createUO_changePart");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranUO.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranUO.download");
        public static final ServiceSign save = new ServiceSign("SvrTranUO.save");
        public static final ServiceSign search = new ServiceSign("SvrTranUO.search");
        public static final ServiceSign selectSales = new ServiceSign("SvrTranUO.selectSales");
        public static final ServiceSign update_status = new ServiceSign("SvrTranUO.update_status");
    }

    public static class SvrYearRebate {
        public static final ServiceSign detail = new ServiceSign("SvrYearRebate.detail");
        public static final ServiceSign save = new ServiceSign("SvrYearRebate.save");
        public static final ServiceSign search = new ServiceSign("SvrYearRebate.search");
    }

    /**
     * compute and search; reading either builds both signs.
     */
    public static class SvrYearReport {
        public static final ServiceSign compute = new ServiceSign("SvrYearReport.compute");
        public static final ServiceSign search = new ServiceSign("SvrYearReport.search");
    }

    /**
     * Six signs. update_status1 carries a digit and an underscore that are part of the method
     * text, distinct from the update_status used by other beans.
     */
    public static class TAppCashDuty {
        public static final ServiceSign append = new ServiceSign("TAppCashDuty.append");
        public static final ServiceSign download = new ServiceSign("TAppCashDuty.download");
        public static final ServiceSign getDrafts = new ServiceSign("TAppCashDuty.getDrafts");
        public static final ServiceSign modify = new ServiceSign("TAppCashDuty.modify");
        public static final ServiceSign search = new ServiceSign("TAppCashDuty.search");
        public static final ServiceSign update_status1 = new ServiceSign("TAppCashDuty.update_status1");
    }

    /**
     * Four signs. getDetailByCard and getDetailByYM are separate texts, so the grouping is
     * selected by field rather than by an argument.
     */
    public static class TAppCheckVipAR {
        public static final ServiceSign compareDiff = new ServiceSign("TAppCheckVipAR.compareDiff");
        public static final ServiceSign getDetailByCard = new ServiceSign("TAppCheckVipAR.getDetailByCard");
        public static final ServiceSign getDetailByYM = new ServiceSign("TAppCheckVipAR.getDetailByYM");
        public static final ServiceSign getVipAR = new ServiceSign("TAppCheckVipAR.getVipAR");
    }

    /**
     * Twelve download_By variants whose suffixes are part of each literal. TAppHistorySaleAnalyse
     * below repeats several of them (ByBrand, ByClass, ByCus, ByCusArea, ByCusLevel, ByPart,
     * BySales) under its own prefix.
     */
    public static class TAppCurrentSaleAnalyse {
        public static final ServiceSign download_ByBrand = new ServiceSign("TAppCurrentSaleAnalyse.download_ByBrand");
        public static final ServiceSign download_ByClass = new ServiceSign("TAppCurrentSaleAnalyse.download_ByClass");
        public static final ServiceSign download_ByCus = new ServiceSign("TAppCurrentSaleAnalyse.download_ByCus");
        public static final ServiceSign download_ByCusArea = new ServiceSign("TAppCurrentSaleAnalyse.download_ByCusArea");
        public static final ServiceSign download_ByCusLevel = new ServiceSign("TAppCurrentSaleAnalyse.download_ByCusLevel");
        public static final ServiceSign download_ByODSaleDetail = new ServiceSign("TAppCurrentSaleAnalyse.download_ByODSaleDetail");
        public static final ServiceSign download_ByODSales = new ServiceSign("TAppCurrentSaleAnalyse.download_ByODSales");
        public static final ServiceSign download_ByPart = new ServiceSign("TAppCurrentSaleAnalyse.download_ByPart");
        public static final ServiceSign download_ByPartTotal = new ServiceSign("TAppCurrentSaleAnalyse.download_ByPartTotal");
        public static final ServiceSign download_BySaleDetail = new ServiceSign("TAppCurrentSaleAnalyse.download_BySaleDetail");
        public static final ServiceSign download_BySales = new ServiceSign("TAppCurrentSaleAnalyse.download_BySales");
        public static final ServiceSign download_BySparePart = new ServiceSign("TAppCurrentSaleAnalyse.download_BySparePart");
    }

    /**
     * Download and Search are upper-case in both field and text, unlike the lower-case download
     * and search of most beans here.
     */
    public static class TAppCusDAToOD {
        public static final ServiceSign Download = new ServiceSign("TAppCusDAToOD.Download");
        public static final ServiceSign Search = new ServiceSign("TAppCusDAToOD.Search");
    }

    /**
     * Six signs. The numbered GetDistributor_nList signs are separate texts, so the number is
     * fixed by the field chosen at the call site, not passed as data.
     */
    public static class TAppDistributor {
        public static final ServiceSign GetBEDetail = new ServiceSign("TAppDistributor.GetBEDetail");
        public static final ServiceSign GetDistributor_1List = new ServiceSign("TAppDistributor.GetDistributor_1List");
        public static final ServiceSign GetDistributor_2List = new ServiceSign("TAppDistributor.GetDistributor_2List");
        public static final ServiceSign GetDistributor_3List = new ServiceSign("TAppDistributor.GetDistributor_3List");
        public static final ServiceSign GetDistributor_5List = new ServiceSign("TAppDistributor.GetDistributor_5List");
        public static final ServiceSign GetDistributor_6List = new ServiceSign("TAppDistributor.GetDistributor_6List");
    }

    /**
     * existFinalHandoverRecord is this bean's only sign; initializing the class creates that one
     * object.
     */
    public static class TAppHandover {
        public static final ServiceSign existFinalHandoverRecord = new ServiceSign("TAppHandover.existFinalHandoverRecord");
    }

    public static class TAppHistoryBE {
        public static final ServiceSign download = new ServiceSign("TAppHistoryBE.download");
    }

    /**
     * Sixteen signs in three families: download_By, downloadDay_By and downloadPro_By. The family
     * and suffix together form the method text, so each combination a caller uses needs its own
     * field.
     */
    public static class TAppHistorySaleAnalyse {
        public static final ServiceSign download_ByBCAGClass = new ServiceSign("TAppHistorySaleAnalyse.download_ByBCAGClass");
        public static final ServiceSign download_ByBrand = new ServiceSign("TAppHistorySaleAnalyse.download_ByBrand");
        public static final ServiceSign download_ByClass = new ServiceSign("TAppHistorySaleAnalyse.download_ByClass");
        public static final ServiceSign download_ByCountBrand = new ServiceSign("TAppHistorySaleAnalyse.download_ByCountBrand");
        public static final ServiceSign download_ByCountBrandDetail = new ServiceSign("TAppHistorySaleAnalyse.download_ByCountBrandDetail");
        public static final ServiceSign download_ByCus = new ServiceSign("TAppHistorySaleAnalyse.download_ByCus");
        public static final ServiceSign download_ByCusArea = new ServiceSign("TAppHistorySaleAnalyse.download_ByCusArea");
        public static final ServiceSign download_ByCusLevel = new ServiceSign("TAppHistorySaleAnalyse.download_ByCusLevel");
        public static final ServiceSign download_ByPart = new ServiceSign("TAppHistorySaleAnalyse.download_ByPart");
        public static final ServiceSign download_ByPartDetail = new ServiceSign("TAppHistorySaleAnalyse.download_ByPartDetail");
        public static final ServiceSign download_BySales = new ServiceSign("TAppHistorySaleAnalyse.download_BySales");
        public static final ServiceSign downloadDay_ByBrand = new ServiceSign("TAppHistorySaleAnalyse.downloadDay_ByBrand");
        public static final ServiceSign downloadDay_ByClass = new ServiceSign("TAppHistorySaleAnalyse.downloadDay_ByClass");
        public static final ServiceSign downloadDay_ByCusArea = new ServiceSign("TAppHistorySaleAnalyse.downloadDay_ByCusArea");
        public static final ServiceSign downloadDay_ByCusLevel = new ServiceSign("TAppHistorySaleAnalyse.downloadDay_ByCusLevel");
        public static final ServiceSign downloadPro_ByCusAre = new ServiceSign("TAppHistorySaleAnalyse.downloadPro_ByCusAre");
    }

    /**
     * Six signs. update and updateAll are separate texts, as are save and append.
     */
    public static class TAppInspection {
        public static final ServiceSign append = new ServiceSign("TAppInspection.append");
        public static final ServiceSign download = new ServiceSign("TAppInspection.download");
        public static final ServiceSign save = new ServiceSign("TAppInspection.save");
        public static final ServiceSign search = new ServiceSign("TAppInspection.search");
        public static final ServiceSign update = new ServiceSign("TAppInspection.update");
        public static final ServiceSign updateAll = new ServiceSign("TAppInspection.updateAll");
    }

    public static class TAppODToBOMDA {
        public static final ServiceSign DownloadMakelistB = new ServiceSign("TAppODToBOMDA.DownloadMakelistB");
    }

    /**
     * Two signs. The method retailGoodsTotal repeats the bean's wording in lower camel case, and
     * its field copies that exactly.
     */
    public static class TAppRetailGoodsTotal {
        public static final ServiceSign getSalesDetail = new ServiceSign("TAppRetailGoodsTotal.getSalesDetail");
        public static final ServiceSign retailGoodsTotal = new ServiceSign("TAppRetailGoodsTotal.retailGoodsTotal");
    }

    /**
     * Six signs in two families, GetTotal_ (Cus, Product, TB) and Search_ (BrandClass, Cus_Detail,
     * SalesClass). Underscores and capitals are part of each text.
     */
    public static class TAppSalesStatistics {
        public static final ServiceSign GetTotal_Cus = new ServiceSign("TAppSalesStatistics.GetTotal_Cus");
        public static final ServiceSign GetTotal_Product = new ServiceSign("TAppSalesStatistics.GetTotal_Product");
        public static final ServiceSign GetTotal_TB = new ServiceSign("TAppSalesStatistics.GetTotal_TB");
        public static final ServiceSign Search_BrandClass = new ServiceSign("TAppSalesStatistics.Search_BrandClass");
        public static final ServiceSign Search_Cus_Detail = new ServiceSign("TAppSalesStatistics.Search_Cus_Detail");
        public static final ServiceSign Search_SalesClass = new ServiceSign("TAppSalesStatistics.Search_SalesClass");
    }

    /**
     * Two signs whose method parts begin upper-case and use underscores: Download_BGDetails and
     * Search_CusBG.
     */
    public static class TAppTranA2H {
        public static final ServiceSign Download_BGDetails = new ServiceSign("TAppTranA2H.Download_BGDetails");
        public static final ServiceSign Search_CusBG = new ServiceSign("TAppTranA2H.Search_CusBG");
    }

    /**
     * Fourteen signs, all but searchAGToBC carrying the "TAppTranAG." prefix.
     */
    public static class TAppTranAG {
        public static final ServiceSign append = new ServiceSign("TAppTranAG.append");
        public static final ServiceSign CopyFromCusAG = new ServiceSign("TAppTranAG.CopyFromCusAG");
        public static final ServiceSign deleteSecurityAG = new ServiceSign("TAppTranAG.deleteSecurityAG");
        public static final ServiceSign download = new ServiceSign("TAppTranAG.download");
        public static final ServiceSign Download_AGDetail = new ServiceSign("TAppTranAG.Download_AGDetail");
        public static final ServiceSign getDetailData = new ServiceSign("TAppTranAG.getDetailData");
        public static final ServiceSign modify = new ServiceSign("TAppTranAG.modify");
        public static final ServiceSign search = new ServiceSign("TAppTranAG.search");
        public static final ServiceSign Search_CusAG = new ServiceSign("TAppTranAG.Search_CusAG");
        public static final ServiceSign Search_ImportFromCusBG = new ServiceSign("TAppTranAG.Search_ImportFromCusBG");
        /**
         * The field name and its text differ. This sign carries "SvrTranAGSearchAGToBC.execute",
         * naming another bean and its execute method, so callers reach it as
         * TAppTranAG.searchAGToBC while its bean part is not TAppTranAG.
         */
        public static final ServiceSign searchAGToBC = new ServiceSign("SvrTranAGSearchAGToBC.execute");
        public static final ServiceSign securityAG = new ServiceSign("TAppTranAG.securityAG");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAG.update_status");
        public static final ServiceSign updateFlowH_B = new ServiceSign("TAppTranAG.updateFlowH_B");
    }

    /**
     * Six signs. checkCode and GetPrintReport1 also appear under TAppTranBE with that bean's
     * prefix.
     */
    public static class TAppTranAI {
        public static final ServiceSign checkCode = new ServiceSign("TAppTranAI.checkCode");
        public static final ServiceSign download = new ServiceSign("TAppTranAI.download");
        public static final ServiceSign getDetailData = new ServiceSign("TAppTranAI.getDetailData");
        public static final ServiceSign GetPrintReport1 = new ServiceSign("TAppTranAI.GetPrintReport1");
        public static final ServiceSign modify = new ServiceSign("TAppTranAI.modify");
        public static final ServiceSign search = new ServiceSign("TAppTranAI.search");
    }

    /**
     * Two signs whose method parts are copied verbatim, including the capitalized
     * Updata_PayRemark.
     */
    public static class TAppTranB1H {
        public static final ServiceSign search_CusHistory_Detail = new ServiceSign("TAppTranB1H.search_CusHistory_Detail");
        public static final ServiceSign Updata_PayRemark = new ServiceSign("TAppTranB1H.Updata_PayRemark");
    }

    /**
     * Fifty-one signs, the largest group in this file. Reading any one of them, say search, runs
     * the static initializers for all of them.
     */
    public static class TAppTranBC {
        public static final ServiceSign addReportForm = new ServiceSign("TAppTranBC.addReportForm");
        public static final ServiceSign append = new ServiceSign("TAppTranBC.append");
        public static final ServiceSign appendFastMail = new ServiceSign("TAppTranBC.appendFastMail");
        public static final ServiceSign appendToCWSorting = new ServiceSign("TAppTranBC.appendToCWSorting");
        public static final ServiceSign checkBCUP = new ServiceSign("TAppTranBC.checkBCUP");
        /**
         * checkBCUpdateStatus1 and the updateStatus0, updateStatus1 and updateStatus3 signs below
         * are separate texts. The digit is part of each method name, not a parameter.
         */
        public static final ServiceSign checkBCUpdateStatus1 = new ServiceSign("TAppTranBC.checkBCUpdateStatus1");
        public static final ServiceSign copyItem = new ServiceSign("TAppTranBC.copyItem");
        public static final ServiceSign countLotDetailNotAB = new ServiceSign("TAppTranBC.countLotDetailNotAB");
        public static final ServiceSign deleteSecurityBC = new ServiceSign("TAppTranBC.deleteSecurityBC");
        public static final ServiceSign download = new ServiceSign("TAppTranBC.download");
        /**
         * download, Download_BCDetails and downloads are three texts that differ by case, suffix
         * or a trailing s, so picking the wrong field changes the method named.
         */
        public static final ServiceSign Download_BCDetails = new ServiceSign("TAppTranBC.Download_BCDetails");
        public static final ServiceSign downloads = new ServiceSign("TAppTranBC.downloads");
        public static final ServiceSign getBatchExportData = new ServiceSign("TAppTranBC.getBatchExportData");
        public static final ServiceSign getFastMail = new ServiceSign("TAppTranBC.getFastMail");
        public static final ServiceSign getMergePrintCWData = new ServiceSign("TAppTranBC.getMergePrintCWData");
        public static final ServiceSign getPrintCWData = new ServiceSign("TAppTranBC.getPrintCWData");
        public static final ServiceSign GetReportData1 = new ServiceSign("TAppTranBC.GetReportData1");
        public static final ServiceSign GetReportData3 = new ServiceSign("TAppTranBC.GetReportData3");
        public static final ServiceSign getSortData = new ServiceSign("TAppTranBC.getSortData");
        public static final ServiceSign getTemplate = new ServiceSign("TAppTranBC.getTemplate");
        public static final ServiceSign getTranBC = new ServiceSign("TAppTranBC.getTranBC");
        public static final ServiceSign GetWHCodeStock = new ServiceSign("TAppTranBC.GetWHCodeStock");
        public static final ServiceSign importLogisticsInfo = new ServiceSign("TAppTranBC.importLogisticsInfo");
        public static final ServiceSign mergeBC = new ServiceSign("TAppTranBC.mergeBC");
        public static final ServiceSign modify = new ServiceSign("TAppTranBC.modify");
        public static final ServiceSign PrintPartBarCode = new ServiceSign("TAppTranBC.PrintPartBarCode");
        public static final ServiceSign search = new ServiceSign("TAppTranBC.search");
        public static final ServiceSign Search_BC_Details = new ServiceSign("TAppTranBC.Search_BC_Details");
        public static final ServiceSign Search_BCToAB = new ServiceSign("TAppTranBC.Search_BCToAB");
        public static final ServiceSign searchBCByCWAccount = new ServiceSign("TAppTranBC.searchBCByCWAccount");
        public static final ServiceSign searchBehalfSale = new ServiceSign("TAppTranBC.searchBehalfSale");
        public static final ServiceSign searchDraftBCNum = new ServiceSign("TAppTranBC.searchDraftBCNum");
        public static final ServiceSign searchDraftDetail = new ServiceSign("TAppTranBC.searchDraftDetail");
        public static final ServiceSign searchFinishDeatil = new ServiceSign("TAppTranBC.searchFinishDeatil");
        public static final ServiceSign searchLogistics = new ServiceSign("TAppTranBC.searchLogistics");
        public static final ServiceSign searchMergePrintData = new ServiceSign("TAppTranBC.searchMergePrintData");
        public static final ServiceSign searchPrintBC = new ServiceSign("TAppTranBC.searchPrintBC");
        public static final ServiceSign searchSaleDeatil = new ServiceSign("TAppTranBC.searchSaleDeatil");
        public static final ServiceSign searchSaleLog = new ServiceSign("TAppTranBC.searchSaleLog");
        public static final ServiceSign selectBCDetail = new ServiceSign("TAppTranBC.selectBCDetail");
        public static final ServiceSign setLogistics = new ServiceSign("TAppTranBC.setLogistics");
        public static final ServiceSign update_status = new ServiceSign("TAppTranBC.update_status");
        public static final ServiceSign updateCurStock = new ServiceSign("TAppTranBC.updateCurStock");
        public static final ServiceSign updateCWSortingFinal = new ServiceSign("TAppTranBC.updateCWSortingFinal");
        public static final ServiceSign updateDescSpec = new ServiceSign("TAppTranBC.updateDescSpec");
        public static final ServiceSign updateFlowH_B = new ServiceSign("TAppTranBC.updateFlowH_B");
        /**
         * updateSecurityBC and updateSecurityBCALL are separate texts, with ALL part of the second
         * method name.
         */
        public static final ServiceSign updateSecurityBC = new ServiceSign("TAppTranBC.updateSecurityBC");
        public static final ServiceSign updateSecurityBCALL = new ServiceSign("TAppTranBC.updateSecurityBCALL");
        public static final ServiceSign updateStatus0 = new ServiceSign("TAppTranBC.updateStatus0");
        public static final ServiceSign updateStatus1 = new ServiceSign("TAppTranBC.updateStatus1");
        public static final ServiceSign updateStatus3 = new ServiceSign("TAppTranBC.updateStatus3");
    }

    /**
     * Forty signs. Several near-duplicates remain distinct texts, such as Download_BEDetail and
     * Download_BEDetails, or getDetailData1 here against TAppTranAI.getDetailData.
     */
    public static class TAppTranBE {
        public static final ServiceSign append = new ServiceSign("TAppTranBE.append");
        public static final ServiceSign appendTempCustomer = new ServiceSign("TAppTranBE.appendTempCustomer");
        public static final ServiceSign checkCode = new ServiceSign("TAppTranBE.checkCode");
        public static final ServiceSign CopyFromCusBE = new ServiceSign("TAppTranBE.CopyFromCusBE");
        public static final ServiceSign countByShop = new ServiceSign("TAppTranBE.countByShop");
        public static final ServiceSign countByShopDetail = new ServiceSign("TAppTranBE.countByShopDetail");
        public static final ServiceSign deleteScanOneDetail = new ServiceSign("TAppTranBE.deleteScanOneDetail");
        public static final ServiceSign download = new ServiceSign("TAppTranBE.download");
        public static final ServiceSign Download_BEDetail = new ServiceSign("TAppTranBE.Download_BEDetail");
        public static final ServiceSign Download_BEDetails = new ServiceSign("TAppTranBE.Download_BEDetails");
        public static final ServiceSign Download_VipSalesTotal = new ServiceSign("TAppTranBE.Download_VipSalesTotal");
        public static final ServiceSign Download_VipSalesTotalDetail = new ServiceSign("TAppTranBE.Download_VipSalesTotalDetail");
        public static final ServiceSign getDetailData1 = new ServiceSign("TAppTranBE.getDetailData1");
        public static final ServiceSign getHistoryRemark = new ServiceSign("TAppTranBE.getHistoryRemark");
        public static final ServiceSign getLogistics = new ServiceSign("TAppTranBE.getLogistics");
        public static final ServiceSign getMergePrintData = new ServiceSign("TAppTranBE.getMergePrintData");
        public static final ServiceSign GetPrintReport1 = new ServiceSign("TAppTranBE.GetPrintReport1");
        public static final ServiceSign getScanOneDetail = new ServiceSign("TAppTranBE.getScanOneDetail");
        public static final ServiceSign getTempCustomers = new ServiceSign("TAppTranBE.getTempCustomers");
        public static final ServiceSign getTempScanDetail = new ServiceSign("TAppTranBE.getTempScanDetail");
        public static final ServiceSign getTranBE = new ServiceSign("TAppTranBE.getTranBE");
        public static final ServiceSign importFromOE = new ServiceSign("TAppTranBE.importFromOE");
        public static final ServiceSign modify = new ServiceSign("TAppTranBE.modify");
        public static final ServiceSign modifyFastMail = new ServiceSign("TAppTranBE.modifyFastMail");
        public static final ServiceSign modifyLogistics = new ServiceSign("TAppTranBE.modifyLogistics");
        public static final ServiceSign salesBE = new ServiceSign("TAppTranBE.salesBE");
        public static final ServiceSign salesBEDetail = new ServiceSign("TAppTranBE.salesBEDetail");
        public static final ServiceSign saveoneSeacDetail = new ServiceSign("TAppTranBE.saveoneSeacDetail");
        public static final ServiceSign saveRemark = new ServiceSign("TAppTranBE.saveRemark");
        public static final ServiceSign saveTempBarcode = new ServiceSign("TAppTranBE.saveTempBarcode");
        public static final ServiceSign search = new ServiceSign("TAppTranBE.search");
        public static final ServiceSign Search_CusBE = new ServiceSign("TAppTranBE.Search_CusBE");
        public static final ServiceSign SearchBEToAI = new ServiceSign("TAppTranBE.SearchBEToAI");
        public static final ServiceSign setLogistics = new ServiceSign("TAppTranBE.setLogistics");
        /**
         * update_status, update_status0 and update_status_0 are three different literals and three
         * fields. The last two differ only by an underscore, so copy the one a call needs
         * character for character.
         */
        public static final ServiceSign update_status = new ServiceSign("TAppTranBE.update_status");
        public static final ServiceSign update_status0 = new ServiceSign("TAppTranBE.update_status0");
        public static final ServiceSign update_status_0 = new ServiceSign("TAppTranBE.update_status_0");
        public static final ServiceSign update_status_1 = new ServiceSign("TAppTranBE.update_status_1");
        public static final ServiceSign update_status_3 = new ServiceSign("TAppTranBE.update_status_3");
        public static final ServiceSign updatePrint = new ServiceSign("TAppTranBE.updatePrint");
    }

    /**
     * Nine signs. securityBG and deleteSecurityBG pair up like securityAG and deleteSecurityAG
     * under TAppTranAG, each kept apart by its prefix.
     */
    public static class TAppTranBG {
        public static final ServiceSign append = new ServiceSign("TAppTranBG.append");
        public static final ServiceSign deleteSecurityBG = new ServiceSign("TAppTranBG.deleteSecurityBG");
        public static final ServiceSign download = new ServiceSign("TAppTranBG.download");
        public static final ServiceSign getDetailData1 = new ServiceSign("TAppTranBG.getDetailData1");
        public static final ServiceSign modify = new ServiceSign("TAppTranBG.modify");
        public static final ServiceSign purSaleDetail = new ServiceSign("TAppTranBG.purSaleDetail");
        public static final ServiceSign search = new ServiceSign("TAppTranBG.search");
        public static final ServiceSign securityBG = new ServiceSign("TAppTranBG.securityBG");
        public static final ServiceSign update_status = new ServiceSign("TAppTranBG.update_status");
    }

    /**
     * Thirty-six signs, all but partDescSpecSort and searchCusDAModifyExport carrying the
     * "TAppTranDA." prefix.
     */
    public static class TAppTranDA {
        public static final ServiceSign append = new ServiceSign("TAppTranDA.append");
        public static final ServiceSign ApprovalDA = new ServiceSign("TAppTranDA.ApprovalDA");
        /**
         * changePurNum and updatePurNum are distinct texts, as are changePurOriUP and updateOriUP,
         * so each variant needs its own field.
         */
        public static final ServiceSign changePurNum = new ServiceSign("TAppTranDA.changePurNum");
        public static final ServiceSign changePurOriUP = new ServiceSign("TAppTranDA.changePurOriUP");
        public static final ServiceSign deleteDetail = new ServiceSign("TAppTranDA.deleteDetail");
        public static final ServiceSign download = new ServiceSign("TAppTranDA.download");
        public static final ServiceSign getBomDetail = new ServiceSign("TAppTranDA.getBomDetail");
        public static final ServiceSign GetDetailData = new ServiceSign("TAppTranDA.GetDetailData");
        public static final ServiceSign getDetailIn = new ServiceSign("TAppTranDA.getDetailIn");
        public static final ServiceSign getPrintData = new ServiceSign("TAppTranDA.getPrintData");
        public static final ServiceSign mergeDetail = new ServiceSign("TAppTranDA.mergeDetail");
        public static final ServiceSign modify = new ServiceSign("TAppTranDA.modify");
        public static final ServiceSign OrdPlanDetail = new ServiceSign("TAppTranDA.OrdPlanDetail");
        /**
         * Carries "SvrTranDAPartDescSpecSort.execute": the text names a different bean whose
         * method is execute, while callers reach the field as TAppTranDA.partDescSpecSort.
         */
        public static final ServiceSign partDescSpecSort = new ServiceSign("SvrTranDAPartDescSpecSort.execute");
        public static final ServiceSign PurPlanDetail = new ServiceSign("TAppTranDA.PurPlanDetail");
        public static final ServiceSign search = new ServiceSign("TAppTranDA.search");
        public static final ServiceSign Search_ApprovalDA = new ServiceSign("TAppTranDA.Search_ApprovalDA");
        public static final ServiceSign Search_DAToAA = new ServiceSign("TAppTranDA.Search_DAToAA");
        public static final ServiceSign search_PurLog = new ServiceSign("TAppTranDA.search_PurLog");
        /**
         * Another execute sign on a separate bean, "SvrSearchCusDAModifyExport.execute". Callers
         * refer to searchCusDAModifyExport, while the bean name appears only inside the literal.
         */
        public static final ServiceSign searchCusDAModifyExport = new ServiceSign("SvrSearchCusDAModifyExport.execute");
        public static final ServiceSign searchMorePurNum = new ServiceSign("TAppTranDA.searchMorePurNum");
        public static final ServiceSign searchPurFront = new ServiceSign("TAppTranDA.searchPurFront");
        public static final ServiceSign searchPurFrontDetail = new ServiceSign("TAppTranDA.searchPurFrontDetail");
        public static final ServiceSign searchPurRepeat = new ServiceSign("TAppTranDA.searchPurRepeat");
        public static final ServiceSign searchPurRepeatDetail = new ServiceSign("TAppTranDA.searchPurRepeatDetail");
        public static final ServiceSign searchSAToAB = new ServiceSign("TAppTranDA.searchSAToAB");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppTranDA.SelectProduct");
        public static final ServiceSign showInNumDetail = new ServiceSign("TAppTranDA.showInNumDetail");
        public static final ServiceSign splitDADetail = new ServiceSign("TAppTranDA.splitDADetail");
        public static final ServiceSign update_finish = new ServiceSign("TAppTranDA.update_finish");
        public static final ServiceSign update_status = new ServiceSign("TAppTranDA.update_status");
        public static final ServiceSign updateFlowH_B = new ServiceSign("TAppTranDA.updateFlowH_B");
        public static final ServiceSign updateOriUP = new ServiceSign("TAppTranDA.updateOriUP");
        public static final ServiceSign updatePurNum = new ServiceSign("TAppTranDA.updatePurNum");
        public static final ServiceSign updateRemark = new ServiceSign("TAppTranDA.updateRemark");
        public static final ServiceSign updateSup = new ServiceSign("TAppTranDA.updateSup");
    }

    /**
     * Twelve signs. The updateStatus0, 1 and 3 trio matches TAppTranBC and TAppTranOE by method
     * name only, each bound to its own bean prefix.
     */
    public static class TAppTranDE {
        public static final ServiceSign append = new ServiceSign("TAppTranDE.append");
        public static final ServiceSign checkStock = new ServiceSign("TAppTranDE.checkStock");
        public static final ServiceSign deleteBody = new ServiceSign("TAppTranDE.deleteBody");
        public static final ServiceSign download = new ServiceSign("TAppTranDE.download");
        public static final ServiceSign getBookInfo = new ServiceSign("TAppTranDE.getBookInfo");
        public static final ServiceSign getSupCode = new ServiceSign("TAppTranDE.getSupCode");
        public static final ServiceSign modify = new ServiceSign("TAppTranDE.modify");
        public static final ServiceSign search = new ServiceSign("TAppTranDE.search");
        public static final ServiceSign searchProcess = new ServiceSign("TAppTranDE.searchProcess");
        public static final ServiceSign updateStatus0 = new ServiceSign("TAppTranDE.updateStatus0");
        public static final ServiceSign updateStatus1 = new ServiceSign("TAppTranDE.updateStatus1");
        public static final ServiceSign updateStatus3 = new ServiceSign("TAppTranDE.updateStatus3");
    }

    /**
     * Eighteen signs. changeTranOCToBE and changeTranOCToOD differ only in their trailing letters,
     * and modify and modifyTranOC are separate texts.
     */
    public static class TAppTranOC {
        public static final ServiceSign append = new ServiceSign("TAppTranOC.append");
        public static final ServiceSign changeTranOCToBE = new ServiceSign("TAppTranOC.changeTranOCToBE");
        public static final ServiceSign changeTranOCToOD = new ServiceSign("TAppTranOC.changeTranOCToOD");
        public static final ServiceSign copyAddress = new ServiceSign("TAppTranOC.copyAddress");
        public static final ServiceSign createNoticeOC = new ServiceSign("TAppTranOC.createNoticeOC");
        public static final ServiceSign deleteBody = new ServiceSign("TAppTranOC.deleteBody");
        public static final ServiceSign download = new ServiceSign("TAppTranOC.download");
        public static final ServiceSign getHistoryRemark = new ServiceSign("TAppTranOC.getHistoryRemark");
        public static final ServiceSign getOcByManageNo = new ServiceSign("TAppTranOC.getOcByManageNo");
        public static final ServiceSign getProfit = new ServiceSign("TAppTranOC.getProfit");
        public static final ServiceSign modify = new ServiceSign("TAppTranOC.modify");
        public static final ServiceSign modifyTranOC = new ServiceSign("TAppTranOC.modifyTranOC");
        public static final ServiceSign saveRemark = new ServiceSign("TAppTranOC.saveRemark");
        public static final ServiceSign search = new ServiceSign("TAppTranOC.search");
        public static final ServiceSign searchAddress = new ServiceSign("TAppTranOC.searchAddress");
        public static final ServiceSign updateLock = new ServiceSign("TAppTranOC.updateLock");
        public static final ServiceSign updateStatus1 = new ServiceSign("TAppTranOC.updateStatus1");
        public static final ServiceSign updateToCus = new ServiceSign("TAppTranOC.updateToCus");
    }

    /**
     * Forty-two signs, all but searchECN and tranODmakeInform carrying the "TAppTranOD." prefix.
     * TAppTranOD_append is a separate bean with its own class below.
     */
    public static class TAppTranOD {
        public static final ServiceSign append = new ServiceSign("TAppTranOD.append");
        public static final ServiceSign changeOrdOriUP = new ServiceSign("TAppTranOD.changeOrdOriUP");
        public static final ServiceSign CheckODUP = new ServiceSign("TAppTranOD.CheckODUP");
        public static final ServiceSign CopyFromCusOD = new ServiceSign("TAppTranOD.CopyFromCusOD");
        public static final ServiceSign copySaleOrder = new ServiceSign("TAppTranOD.copySaleOrder");
        public static final ServiceSign download = new ServiceSign("TAppTranOD.download");
        public static final ServiceSign Download_ODDetail = new ServiceSign("TAppTranOD.Download_ODDetail");
        public static final ServiceSign getCusOweAmount = new ServiceSign("TAppTranOD.getCusOweAmount");
        public static final ServiceSign getDetailData = new ServiceSign("TAppTranOD.getDetailData");
        public static final ServiceSign getDetailData_BackOD = new ServiceSign("TAppTranOD.getDetailData_BackOD");
        public static final ServiceSign getPartCodeReplace = new ServiceSign("TAppTranOD.getPartCodeReplace");
        public static final ServiceSign getPTListData = new ServiceSign("TAppTranOD.getPTListData");
        public static final ServiceSign getSortData = new ServiceSign("TAppTranOD.getSortData");
        public static final ServiceSign importExcel222019 = new ServiceSign("TAppTranOD.importExcel222019");
        public static final ServiceSign ImportFromAB = new ServiceSign("TAppTranOD.ImportFromAB");
        public static final ServiceSign ImportFromCusDA = new ServiceSign("TAppTranOD.ImportFromCusDA");
        public static final ServiceSign importFromOE = new ServiceSign("TAppTranOD.importFromOE");
        public static final ServiceSign ODCopyToBC_1 = new ServiceSign("TAppTranOD.ODCopyToBC_1");
        public static final ServiceSign OrdAmountAnalysis = new ServiceSign("TAppTranOD.OrdAmountAnalysis");
        public static final ServiceSign OrdOwnDetail = new ServiceSign("TAppTranOD.OrdOwnDetail");
        public static final ServiceSign OrdOwnSearch = new ServiceSign("TAppTranOD.OrdOwnSearch");
        public static final ServiceSign printReviewOD = new ServiceSign("TAppTranOD.printReviewOD");
        public static final ServiceSign saveRemark = new ServiceSign("TAppTranOD.saveRemark");
        public static final ServiceSign saveRemarkB = new ServiceSign("TAppTranOD.saveRemarkB");
        public static final ServiceSign search_ExistBC = new ServiceSign("TAppTranOD.search_ExistBC");
        public static final ServiceSign search_od = new ServiceSign("TAppTranOD.search_od");
        public static final ServiceSign Search_ODDetail = new ServiceSign("TAppTranOD.Search_ODDetail");
        public static final ServiceSign Search_ODToDA = new ServiceSign("TAppTranOD.Search_ODToDA");
        /**
         * Carries "SvrTranODSearchECN.execute", an execute method on another bean, though the
         * field is reached under TAppTranOD.
         */
        public static final ServiceSign searchECN = new ServiceSign("SvrTranODSearchECN.execute");
        public static final ServiceSign searchMaterials = new ServiceSign("TAppTranOD.searchMaterials");
        public static final ServiceSign searchODMakeAnalysis = new ServiceSign("TAppTranOD.searchODMakeAnalysis");
        public static final ServiceSign SearchODToBC = new ServiceSign("TAppTranOD.SearchODToBC");
        public static final ServiceSign selectMaterial = new ServiceSign("TAppTranOD.selectMaterial");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppTranOD.SelectProduct");
        /**
         * Also an execute sign on another bean, "SvrTranODMakeInform.execute". The lower-case m in
         * the field name tranODmakeInform does not carry into the literal, which spells
         * MakeInform.
         */
        public static final ServiceSign tranODmakeInform = new ServiceSign("SvrTranODMakeInform.execute");
        public static final ServiceSign update_finish = new ServiceSign("TAppTranOD.update_finish");
        public static final ServiceSign update_outdate = new ServiceSign("TAppTranOD.update_outdate");
        public static final ServiceSign update_status = new ServiceSign("TAppTranOD.update_status");
        public static final ServiceSign updateDescSpec = new ServiceSign("TAppTranOD.updateDescSpec");
        public static final ServiceSign updateFlowH_B = new ServiceSign("TAppTranOD.updateFlowH_B");
        public static final ServiceSign UpdateODProcess = new ServiceSign("TAppTranOD.UpdateODProcess");
        public static final ServiceSign updateOrdBCurStock = new ServiceSign("TAppTranOD.updateOrdBCurStock");
    }

    /**
     * One execute sign. Its bean part "TAppTranOD_append" differs from "TAppTranOD" by the suffix,
     * so it is a separate bean text from the append sign in TAppTranOD, just as
     * ManufactureServices.TAppTranOD_modify is from modify.
     */
    public static class TAppTranOD_append {
        public static final ServiceSign execute = new ServiceSign("TAppTranOD_append.execute");
    }

    /**
     * Eighteen signs. getCusInfo and searchCusInfo, getVipInfo and searchVipInfo, and setCusInfo
     * and setVipInfo are all separate texts.
     */
    public static class TAppTranOE {
        public static final ServiceSign deleteBody = new ServiceSign("TAppTranOE.deleteBody");
        public static final ServiceSign download = new ServiceSign("TAppTranOE.download");
        public static final ServiceSign getBookInfo = new ServiceSign("TAppTranOE.getBookInfo");
        public static final ServiceSign getCusCodeByCard = new ServiceSign("TAppTranOE.getCusCodeByCard");
        public static final ServiceSign getCusInfo = new ServiceSign("TAppTranOE.getCusInfo");
        public static final ServiceSign getVipInfo = new ServiceSign("TAppTranOE.getVipInfo");
        public static final ServiceSign modify = new ServiceSign("TAppTranOE.modify");
        public static final ServiceSign search = new ServiceSign("TAppTranOE.search");
        public static final ServiceSign searchCusDADetail = new ServiceSign("TAppTranOE.searchCusDADetail");
        public static final ServiceSign searchCusInfo = new ServiceSign("TAppTranOE.searchCusInfo");
        public static final ServiceSign searchToOD = new ServiceSign("TAppTranOE.searchToOD");
        public static final ServiceSign searchVipInfo = new ServiceSign("TAppTranOE.searchVipInfo");
        public static final ServiceSign setCusInfo = new ServiceSign("TAppTranOE.setCusInfo");
        public static final ServiceSign setVipInfo = new ServiceSign("TAppTranOE.setVipInfo");
        public static final ServiceSign updateStatus0 = new ServiceSign("TAppTranOE.updateStatus0");
        public static final ServiceSign updateStatus1 = new ServiceSign("TAppTranOE.updateStatus1");
        public static final ServiceSign updateStatus3 = new ServiceSign("TAppTranOE.updateStatus3");
        public static final ServiceSign verifyCusDADetail = new ServiceSign("TAppTranOE.verifyCusDADetail");
    }

    /**
     * A single search sign, built when TAppTypePart is first read.
     */
    public static class TAppTypePart {
        public static final ServiceSign search = new ServiceSign("TAppTypePart.search");
    }
}
