/*
 * Serves mall pick-up orders that the current company placed with upstream companies, pairing each
 * TradeMall record with the supplier's TranOCH order. search lists status-2 records with optional
 * filters, fills in supplier short names from the OurInfoList cache, and puts paid, unpaid and
 * combined amounts in the output head. download returns one supplier order's header and lines plus
 * the matching TradeMall status and amount, and stops with an error if either side is missing.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.crm.other.CusNotFindException;

/**
 * 商城拿货单
 */
@Component
@Scope("prototype")
public class SvrTradeBill extends CustomService {

	/**
	 * Injected cache, used here only to turn a supplier company number into its short name.
	 */
	@Autowired
	private OurInfoList ourInfoList;

	public boolean search() throws DataException {
		DataRow headIn = dataIn().head();

		BuildQuery f = new BuildQuery(this);
		if (headIn.hasValue("TBNo_"))
			f.byField("m.TBNo_", headIn.getString("TBNo_"));
		// Only TradeMall records with Status_ 2 are listed. The join matches the supplier's
		// company number, not the current company's, against the order header.
		f.byParam("m.Status_=2");
		// TBDate_From alone switches on the date filter, and TBDate_To is read with it as the
		// upper bound.
		if (headIn.hasValue("TBDate_From"))
			f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
		if (headIn.hasValue("IsPay_"))
			f.byField("h.IsPay_", headIn.getBoolean("IsPay_"));
		if (headIn.hasValue("Receiving_"))
			f.byField("h.Receiving_", headIn.getInt("Receiving_"));
		// SearchText_ is matched against five header columns at once.
		if (headIn.hasValue("SearchText_"))
			f.byLink(new String[]{"h.TBNo_", "h.ManageNo_", "h.Logistics_", "h.FastMail_", "h.Remark_"},
					headIn.getString("SearchText_"));
		f.byField("m.CorpNo_", getCorpNo());

		f.add("select m.SupCorpNo_,m.TBNo_,m.Status_,m.MarAmount_,");
		f.add("h.TBDate_,h.TOriAmount_,h.DeadLine_,h.Logistics_,h.FastMail_,h.Remark_,h.IsPay_,h.Receiving_");
		f.add("from %s m", "TradeMall");
		f.add("inner join %s h on m.SupCorpNo_=h.CorpNo_ and m.TBNo_=h.TBNo_", "TranOCH");
		f.setOrderText("order by h.TBDate_ desc,h.TBNo_");

		MysqlQuery cdsTmp = f.open();
		DataSet dataOut = dataOut().appendDataSet(cdsTmp);

		// 获取供应商的名称
		dataOut.first();
		while (dataOut.fetch()) {
			String supCorpNo = dataOut.getString("SupCorpNo_");
			String shortName = ourInfoList.getShortName(supCorpNo);
			dataOut.setValue("SupName_", shortName);
		}

		// 查找已付款与未付款的总数
		MysqlQuery cdsTmp1 = new MysqlQuery(this);
		// These totals ignore the search filters and cover every status-2 record of this company,
		// grouped by the order's IsPay_. For example, paid rows summing 300 and unpaid rows
		// summing 200 give Paid 300, Unpaid 200 and SumPaid 500. A group with no rows leaves its
		// head field unset.
		cdsTmp1.add("select sum(m.MarAmount_) as MarAmount,h.IsPay_ from %s m", "TradeMall");
		cdsTmp1.add("inner join %s h on m.SupCorpNo_=h.CorpNo_ and m.TBNo_=h.TBNo_", "TranOCH");
		cdsTmp1.add("where m.CorpNo_='%s' and m.Status_=2", this.getCorpNo());
		cdsTmp1.add("group by IsPay_");
		cdsTmp1.open();
		double sumAmount = 0; // 总金额
		while (cdsTmp1.fetch()) {
			double marAmount = cdsTmp1.getDouble("MarAmount");
			dataOut.head().setValue((cdsTmp1.getBoolean("IsPay_") ? "Paid" : "Unpaid"), marAmount);
			sumAmount += marAmount;
		}
		dataOut.head().setValue("SumPaid", sumAmount);
		return true;
	}

	// 根据单号下载上游公司的订单--商城拿货单
	public boolean download() throws DataValidateException, CusNotFindException {
		DataRow headIn = dataIn().head();
		String tbNo = headIn.getString("TBNo_");
		DataValidateException.stopRun(Lang.as("调用错误，订单单号不允许为空"), "".equals(tbNo));
		String supCorpNo = headIn.getString("SupCorpNo_");
		DataValidateException.stopRun(Lang.as("调用错误，上游公司编号不允许为空"), "".equals(supCorpNo));

		MysqlQuery cdsTranH = new MysqlQuery(this);
		MysqlQuery cdsTranB = new MysqlQuery(this);
		// 打开上游单据
		openSupTMall(cdsTranH, cdsTranB, supCorpNo, tbNo);
		// openSupTMall has already stopped the call on an empty header, so current() is the
		// supplier order's header row, copied into the output head; its lines follow as the body.
		dataOut().head().copyValues(cdsTranH.current());
		dataOut().appendDataSet(cdsTranB);

		// 打开商城拿货单
		MysqlQuery cdsTMall = new MysqlQuery(this);
		openTradeTmall(cdsTMall, tbNo, supCorpNo);
		// 商城两单状态
		dataOut().head().setValue("TMallStatus_", cdsTMall.current().getInt("Status_"));
		dataOut().head().setValue("MarAmount_", cdsTMall.current().getDouble("MarAmount_"));
		return true;
	}

	private void openSupTMall(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String supCorpNo, String tbNo)
			throws DataValidateException {
		cdsTranH.add("select * from %s ", "TranOCH");
		cdsTranH.addWhere().eq("CorpNo_", supCorpNo).eq("TBNo_", tbNo).build();
		cdsTranH.open();
		DataValidateException.stopRun(Lang.as("网上订单号不存在，请确认"), cdsTranH.eof());

		// Lines carry the supplier's PartInfo prices and readme URL. Because of the inner join, a
		// line whose part has no PartInfo row is left out.
		cdsTranB.add("select b.*,pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_,pi.ReadmeUrl_ from %s b ",
				"TranOCB");
		cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
		cdsTranB.addWhere().eq("b.CorpNo_", supCorpNo).eq("b.TBNo_", tbNo).build();
		cdsTranB.open();
	}

	private void openTradeTmall(MysqlQuery cdsTMall, String tbNo, String supCorpNo) throws DataValidateException {
		cdsTMall.add("select * from %s ", "TradeMall");
		cdsTMall.addWhere().eq("CorpNo_", this.getCorpNo()).eq("SupCorpNo_", supCorpNo).eq("TBNo_", tbNo).build();
		cdsTMall.open();
		DataValidateException.stopRun(Lang.as("网上订单号不存在，请确认"), cdsTMall.eof());
	}

}
