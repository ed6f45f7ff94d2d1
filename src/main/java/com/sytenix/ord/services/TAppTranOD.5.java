package com.sytenix.ord.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiTranOD;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {
    private static final Logger log = LoggerFactory.getLogger(TAppTranOD.class);
    @Autowired
    private UserList userList;

    public boolean getDetailData() throws WorkingException {
        DataRow headIn = dataIn().head();
        ReportOptions app = new ReportOptions(this);
        // 订单主档
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        // 读取订单单头
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBDate_,TBNo_,CusCode_,Status_,ManageNo_,DeptCode_,");
        cdsTmp.add("OutDate_,AppUser_,SPCode_,Remark_,RecCode_,SalesCode_,ExRate_,Currency_");
        cdsTmp.add("from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", getCorpNo(), Utils.safeString(tbNo));
        cdsTmp.openReadonly();
        // When no header row matches, the head stays empty, but the detail lines and the QR code
        // are still produced.
        if (!cdsTmp.eof()) {
            String recCode;
            // An empty receiver code falls back to the customer, and the address below is read for
            // whichever code is chosen.
            if (!"".equals(cdsTmp.getString("RecCode_")))
                recCode = cdsTmp.getString("RecCode_");
            else
                recCode = cdsTmp.getString("CusCode_");

            // Address, contact and freight details come from the receiver's customer record, not
            // the ordering customer's.
            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Mobile_,Tel1_,Email_,Fax_,FreightWay_");
            cdsAddr.add("from %s where CorpNo_='%s' and Code_='%s'", "cusinfo", getCorpNo(), Utils.safeString(recCode));
            cdsAddr.openReadonly();

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("Status_", cdsTmp.getInt("Status_"));
            cdsTranH.setValue("OutDate_", cdsTmp.getFastDate("OutDate_"));

            // 客户简称、全称：shortname_对应短名；name_对应全称
			BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
			cdsTranH.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_")));
			cdsTranH.setValue("CusFullName_", cl.getOrDefault(CusInfoEntity::getName_, cdsTmp.getString("CusCode_")));
			
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Currency_", cdsTmp.getString("Currency_"));
            cdsTranH.setValue("ExRate_", cdsTmp.getString("ExRate_"));

            // 地址相关信息
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("Mobile_", cdsAddr.getString("Mobile_"));
            cdsTranH.setValue("Email_", cdsAddr.getString("Email_"));
            cdsTranH.setValue("Fax_", cdsAddr.getString("Fax_"));

            cdsTranH.setValue("FreightWay_", cdsAddr.getString("FreightWay_"));

			// For this company the receiver field shows the department name instead of the
			// receiver code.
			if ("184022".equals(getCorpNo())) {
				BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
				String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
				cdsTranH.setValue("RecCode_", deptName);
            } else {
                cdsTranH.setValue("RecCode_", recCode);
            }
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            // An empty Tel1_ falls back to the mobile number, so a phone number still prints.
            if (!"".equals(cdsAddr.getString("Tel1_")))
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            else
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));

            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("HeadRemark", app.getReportTranBCHead());
            // Joins the order date and the delivery date with a slash into one print field.
            cdsTranH.setValue("Date_", cdsTranH.getFastDate("TBDate_") + "/" + cdsTranH.getFastDate("OutDate_"));
            cdsTranH.setValue("FootRemark", app.getReportTranBCFoot());

			String userCode = getUserCode();
			cdsTranH.setValue("PrintUser_", userList.getName(userCode));
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", userList.getName(appUser));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesCode_", userList.getName(salesCode));
            // A non-empty SPCode_ marks the order as a promotion. Only that label is printed, not
            // the code.
            if ("".equals(cdsTmp.getString("SPCode_")))
                cdsTranH.setValue("SPCode_", "");
			else
				cdsTranH.setValue("SPCode_", Lang.as("促销订单"));
		}
		
		// 读取订单明细
		cdsTmp.clear();
        cdsTmp.add("select b.CorpNo_,b.TBNo_,b.It_,b.PartCode_,pi.Class1_,pi.Class2_,b.CusPart_,b.Desc_,b.Spec_,");
		cdsTmp.add("b.Unit_,b.Num_,b.OutDate_,b.OutNum_,b.SpareOut_,b.RetNum_,b.OriUP_,b.OriAmount_,b.SpareNum_,");
		cdsTmp.add("b.Remark_,b.CWCode_,b.CurStock_,b.CusPurNo_,b.CusPurIt_,b.MakeNum_,pi.Option_,b.Num1_,b.Rate1_,");
		cdsTmp.add("pi.Remark_ as PRemark,pi.BoxUnit_,pi.ListUP_,pi.BoxNum_,pi.Volume_,b.GoodUP_,pi.Brand_ from %s b",
				"OrdB");
		cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
		cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), Utils.safeString(tbNo));
		cdsTmp.openReadonly();

        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        if (showPartImage) {
			// Part codes are made distinct so each part's image is looked up only once.
			List<String> partCodes = cdsTmp.records().stream()
					.map((item) -> item.getString("PartCode_"))
					.distinct()
					.toList();
            partImage = new PartInfoImage(this, partCodes);
        }

        var concatRemarkSpec = CorpConfig.printODConcatRemarkSpec(this);
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "PartCode_", "Class1_", "Class2_", "Desc_", "Spec_",
                    "Unit_", "Num_", "Num1_", "Rate1_", "SpareNum_", "OutDate_", "Remark_", "CWCode_", "CurStock_", "CusPurNo_",
					"CusPurIt_", "MakeNum_", "Option_", "ListUP_", "BoxNum_", "OriUP_", "OriAmount_", "BoxUnit_",
					"PRemark", "Brand_");

			// 特殊需求
			if (cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_") && cdsTmp.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", Lang.as("赠品：") + cdsTmp.getString("Remark_"));
            }

            // When prices are hidden, both the unit price and the amount are zeroed so the total
            // cannot reveal the price.
            if (app.getShowOutUP() == UserPriceControlEnum.upHide) { // 不打印单价
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);
            }

            if ("184022".equals(getCorpNo())) {
                cdsTranB.setValue("Class2_", cdsTmp.getString("PRemark"));
                cdsTranB.setValue("SpareNum_", cdsTmp.getDouble("Stock_"));
            }

            if ("181029".equals(getCorpNo()) || "222012".equals(getCorpNo())) {
                cdsTranB.setValue("Remark_", cdsTranB.getString("Remark_") + cdsTmp.getString("PRemark"));
            }

            if (partImage != null)
                cdsTranB.setValue("PDFImageUrl_", partImage.getPartImage(cdsTmp.getString("PartCode_")));

			// This rebuilds Remark_ from the raw query values, so when it applies it replaces the
			// gift prefix and the part remark added above.
			if (concatRemarkSpec && !"".equals(cdsTmp.getString("Spec_"))) {
				cdsTranB.setValue("Remark_", cdsTmp.getString("Spec_") + "," + cdsTmp.getString("Remark_"));
			}

            // 装箱数、体积
			double boxNum = cdsTmp.getDouble("BoxNum_") == 0 ? 1 : cdsTmp.getDouble("BoxNum_");

            // Example: Num 25 with BoxNum 12 gives 2.083, printed as 3 boxes. The volume uses the
            // unrounded 2.083 times Volume_ and is rounded up on its own.
            double totalBoxNum = cdsTmp.getDouble("Num_") / boxNum;
            cdsTranB.setValue("TotalBoxNum_", Math.ceil(totalBoxNum));

            double totalVolume = totalBoxNum * cdsTmp.getDouble("Volume_");
            cdsTranB.setValue("TotalVolume_", Math.ceil(totalVolume));

            cdsTranB.setValue("CorpNo_", getCorpNo());
            cdsTranB.post();
        }

        // A new QR record is created on every call, even when the order header was not found.
        String qrUrl = this.createQRCode(this, tbNo, "TFrmTranOD.modify");
        cdsTranH.setValue("QRCode_", qrUrl);

        return true;
    }

    /**
     * Creates a one-year, long-lived QR record that points back to the order form. On a service
     * failure it returns an empty string, so printing still goes ahead without a code.
     */
    private String createQRCode(IHandle handle, String tbNo, String tranUrl) {
        QRCodeEntity qrEntity = new QRCodeEntity();
        qrEntity.setCorpNo_(this.getCorpNo());
        qrEntity.setData_(DataRow.of("corp_no_", this.getCorpNo(), "tb_no_", tbNo, "tran_url_", tranUrl).json());
        qrEntity.setName_(Lang.as("销售订单二维码"));
        qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
        qrEntity.setIsLong_(true);
        qrEntity.setOrder_(tbNo);
        qrEntity.setClass_("FrmSpecialDecoder");// 特殊：适用全部的特殊解码
        DataRow qrHeadIn = new DataRow().loadFromEntity(qrEntity);

        DataSet svrQR = CspServer.target(ApiQRCode.class).create(this, qrHeadIn).elseThrow();
        // A failed result is logged together with the request row and becomes an empty URL instead
        // of an error.
        if (svrQR.isFail()) {
            log.error("销售订单二维码生成失败 {}", svrQR.message(), new KnowallException()
                    .add("headIn", qrHeadIn.json()));
            return "";
        }

        String qrcode = svrQR.getString("code_");
        String qrUrl = "";
        // A missing code leaves the URL empty.
        if (Utils.isNotEmpty(qrcode)) {
            var config = SpringBean.get(MyConfig.class);
            // The URL has the form external host + "/i" + "." + code.
            var build = UrlRecord.builder(String.join("/", config.external(), "i")).build().getUrl();
            qrUrl = String.join(".", build, qrcode);
        }
        return qrUrl;
    }

    /**
     * Lists final sales-order lines with stock figures, remaining quantity to schedule and a
     * computed requirement. Each optional input field adds one filter.
     */
    public boolean SearchODInfo() throws DataValidateException {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        // TBDate_To is used only when TBDate_From is given.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("h.TB_", TBType.OD.name());
        f.byField("h.Final_", 1);
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("WHCode_"))
            f.byField("h.WHCode_", headIn.getString("WHCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("ToMK_")) // 需排程商品
            f.byField("b.ToMK_", headIn.getInt("ToMK_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // 没有生产排程
		if (headIn.hasValue("MakePlan"))
			f.byParam("h.Process_<>2");
		// 订单完成，行完成
		if (headIn.hasValue("Finish_"))
			f.byParam("b.Finish_<>2 and b.MKFinish_<>2");
		// 已下推计划
		if (headIn.hasValue("MKNos_")) {
			// True selects lines already fully pushed to planning. False selects lines with
			// quantity still to push.
			if (headIn.getBoolean("MKNos_")) {
				f.byParam("b.Num_-b.ODToMKNum_<=0");
			} else {
				f.byParam("b.Num_-b.ODToMKNum_>0");
			}
		}
		f.add("select b.*,ps.Stock_,ps.OrdNum_,ps.PurNum_,ps.MakeNum_ as MakeNum,ps.PlanNum_,ps.MaxStock_,ps.WarnNum_,");
		f.add("pi.BoxPurchase_,pi.BoxNum_ from %s b", "OrdB");
		f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
		f.add("inner join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_", "PartStock");
		f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
		f.setOrderText("order by h.TBNo_,b.It_");
		MysqlQuery cdsODInfo = f.openReadonly();
		// Stops with a validation error when nothing matches, so the loop below always has rows.
		DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), cdsODInfo.eof());
		dataOut().appendDataSet(cdsODInfo);
        // 计算需求數量
        while (dataOut().fetch()) {
            // 需排程數量
            dataOut().setValue("RemainNum", dataOut().getDouble("Num_") - dataOut().getDouble("ODToMKNum_"));
            // 需求數量
            double num1, num2, balanceNum, reqNum = 0;
            num1 = dataOut().getDouble("Stock_") + dataOut().getDouble("PurNum_") + dataOut().getDouble("MakeNum");
            num2 = dataOut().getDouble("WarnNum_") + dataOut().getDouble("OrdNum_") + dataOut().getDouble("PlanNum_");
            balanceNum = num1 - num2;
            if (balanceNum < 0) {
                // Shortage example: Stock 10 + PurNum 5 + MakeNum 0 = 15 on hand or incoming, and
                // WarnNum 20 + OrdNum 10 + PlanNum 0 = 30 needed, so balance is -15. With MaxStock
                // 50 the requirement is 50 - 20 + 15 = 45, which refills to the maximum and covers
                // the shortfall.
                reqNum = dataOut().getDouble("MaxStock_") - dataOut().getDouble("WarnNum_") - balanceNum;
                if (dataOut().getBoolean("BoxPurchase_")) {
                    double boxNum = dataOut().getDouble("BoxNum_");
					// A box size of 0 or 1 means no boxing, so the quantity is left unrounded.
					if (boxNum > 1) {
						// With a maximum stock set, the quantity rounds down to whole boxes so it
						// stays under the cap; with 45 and BoxNum 12 that is 3 * 12 = 36. With no
						// maximum it rounds up to whole boxes instead.
						if (dataOut().getDouble("MaxStock_") != 0) {
							reqNum = Utils.trunc(reqNum / boxNum) * boxNum;
						} else {
							reqNum = Utils.ceil(reqNum / boxNum) * boxNum;
						}
					}
                }
            }
            dataOut().setValue("ReqNum_", reqNum);
            // Only when the flag is present and true, lines without a requirement are dropped.
            if (headIn.exists("filterReqNum_") && headIn.getBoolean("filterReqNum_")) { // 只显示需求数大于0的数据
                if (reqNum == 0) {
                    dataOut().delete();
                }
            }
            if (headIn.hasValue("ReqNum")) {
                // Keeps only lines whose requirement is strictly above the given threshold.
                if (reqNum <= headIn.getDouble("ReqNum")) { // 只显示需求数大于指定需求数的数据
                    dataOut().delete();
                }
            }
		}
		return true;
	}

}
