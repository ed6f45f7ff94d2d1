package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.vcl.UIUrl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.trade.api.ApiTranBC;

@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {

	@Autowired
	private UserList userList;

	// 添加一个报表所需要的数据集
	public boolean addReportForm() {
		DataRow headIn = this.dataIn().head();
		MysqlQuery cdsTranH = new MysqlQuery(this);
		cdsTranH.add("select h.Currency_,h.TBNo_,h.BillNo_, h.ExRate_,h.SalesCode_,h.ManageNo_ as ManageNo_,");
		cdsTranH.add("t.Remark_,p.EnSpec_,p.EnDesc_,p.Desc_,p.Spec_,p.Code_,p.Unit_,b.PartCode_,p.PartType_,");
		cdsTranH.add("b.OrdNo_,b.OriUP_,b.Num_,b.Remark_ as PoNo_,");
		cdsTranH.add("(b.Num_ * b.OriUP_) as sum_, ob.OutDate_, ph.SalesCode_ as BuyersCode_");
		cdsTranH.add("from %s h", "TranB1H");
		cdsTranH.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "TranB1B");
		cdsTranH.add("inner join %s t on h.CorpNo_=t.CorpNo_ and h.SBNo_=t.TBNo_ ", "ScanBCT");
		cdsTranH.add("inner join %s p on p.CorpNo_=b.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
		cdsTranH.add("inner join %s ob on ob.CorpNo_=b.CorpNo_ and ob.TBNo_=b.OrdNo_ and ob.It_=b.OrdIt_", "OrdB");
		cdsTranH.add("left join %s ph on ph.CorpNo_=b.CorpNo_ and ob.TBNo_=ph.ManageNo_", "PurH");
		cdsTranH.add("where h.CorpNo_='%s' and h.Final_=1 and t.Status_=1", getCorpNo());
		// 开始对传过来的参数进行判断
		if (headIn.hasValue("ManageNo_"))
			cdsTranH.add("and h.Remark_='%s'", headIn.getString("ManageNo_"));
		if (headIn.hasValue("PartType_"))
			cdsTranH.add("and p.PartType_='%s'", headIn.getString("PartType_"));
		if (headIn.hasValue("InvoiceNo_"))
			cdsTranH.add("and t.Remark_='%s'", headIn.getString("InvoiceNo_"));
		if (headIn.hasValue("TBDate_From"))
			cdsTranH.add("and ob.OutDate_ between '%s' and '%s'", headIn.getFastDate("TBDate_From"),
					headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1));
		if (headIn.hasValue("SalesCode_"))
			cdsTranH.add("and h.SalesCode_='%s'", headIn.getString("SalesCode_"));
		if (headIn.hasValue("BuyersCode_"))
			cdsTranH.add("and ph.SalesCode_='%s'", headIn.getString("BuyersCode_"));
		if (headIn.hasValue("CusCode_"))
			cdsTranH.add("and h.CusCode_='%s'", headIn.getString("CusCode_"));
		cdsTranH.open();
		while (cdsTranH.fetch()) {
			cdsTranH.setValue("RmbGet_", cdsTranH.getDouble("ExRate_") * cdsTranH.getDouble("sum_"));
			cdsTranH.setValue("SaleGet_", headIn.getDouble("Rate_1") * cdsTranH.getDouble("sum_")
					* cdsTranH.getDouble("ExRate_"));// 业务提佣
			cdsTranH.setValue("BuyGet_", headIn.getDouble("Rate_2") * cdsTranH.getDouble("sum_")
					* cdsTranH.getDouble("ExRate_"));// 采购提佣
			if (headIn.hasValue("ExRate_")) {
				cdsTranH.setValue("sum_", cdsTranH.getDouble("sum_") * headIn.getDouble("ExRate_"));
				cdsTranH.setValue("RmbGet_", cdsTranH.getDouble("RmbGet_") * headIn.getDouble("ExRate_"));
				cdsTranH.setValue("SaleGet_", cdsTranH.getDouble("SaleGet_") * headIn.getDouble("ExRate_"));
				cdsTranH.setValue("BuyGet_", cdsTranH.getDouble("BuyGet_") * headIn.getDouble("ExRate_"));
			}
			cdsTranH.setValue("SaleName_", userList.getName(cdsTranH.getString("SalesCode_")));
			cdsTranH.setValue("BuyName_", userList.getName(cdsTranH.getString("BuyersCode_")));
			cdsTranH.setValue("InvoiceNo_", cdsTranH.getString("Remark_"));
			cdsTranH.setValue("descSpec", cdsTranH.getString("Desc_") + " " + cdsTranH.getString("Spec_"));
			if (headIn.hasValue("ExRate_"))
				cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));
		}
		// 返回数据
		dataOut().appendDataSet(cdsTranH);
		return true;
	}

	public boolean GetReportData3() throws DataValidateException {
		DataRow headIn = dataIn().head();
		String tbNo = headIn.getString("TBNo_");
		String printerSummary = headIn.getString("PrinterSummary");
		ReportOptions app = new ReportOptions(this);
		DataRow detailH = dataOut().head();
		DataSet detailB = dataOut();

		DataValidateException.stopRun(Lang.as("销售单号不允许为空！"), Utils.isEmpty(tbNo));

		MysqlQuery query = new MysqlQuery(this);
		query.add("select th.TBNo_,th.UpdateUser_,th.AppUser_,th.TBDate_,cf.ShortName_,cf.Name_,cf.Contact_,th.CusCode_,");
		query.add("th.ManageNo_,th.Address_,th.Tel_,th.Contact_ as Contact2,th.TOriAmount_,th.SumNum_,");
		query.add("cf.Mobile_ from %s th inner join %s cf", "TranB1H", "cusinfo");
		query.add("on th.CorpNo_ = cf.CorpNo_ and th.CusCode_ = cf.Code_");
		query.add("where th.CorpNo_='%s' and th.TBNo_='%s'", getCorpNo(), tbNo);
		query.openReadonly();
		if (query.eof())
			return true;

		detailH.setValue("CorpNo_", getCorpNo());
		detailH.setValue("CorpName_", app.getCorpName());
		detailH.setValue("TBDate_", query.getString("TBDate_"));
		detailH.setValue("TBNo_", query.getString("TBNo_"));
		detailH.setValue("ShortName_", query.getString("ShortName_"));
		detailH.setValue("Name_", query.getString("Name_"));
		detailH.setValue("Contact_", query.getString("Contact_"));
		detailH.setValue("Mobile", query.getString("Mobile_"));
		detailH.setValue("CusCode_", query.getString("CusCode_"));
		detailH.setValue("ManageNo_", query.getString("ManageNo_"));
		detailH.setValue("Contact2", query.getString("Contact2"));
		detailH.setValue("Tel_", query.getString("Tel_"));
		detailH.setValue("Address_", query.getString("Address_"));
		detailH.setValue("TOriAmount_", query.getDouble("TOriAmount_"));
		detailH.setValue("SumNum_", query.getDouble("SumNum_"));

		// 底部用户信息
		String user_code = this.getUserCode();
		String updateUser = query.getString("UpdateUser_");
		String appUser = query.getString("AppUser_");
		detailH.setValue("AppUser_", userList.getName(appUser));
		detailH.setValue("UpdateName", userList.getName(updateUser));
		detailH.setValue("PrintUser_", userList.getName(user_code));

		query.clear();
		query.add("select b.TBNo_,b.PartCode_,b.Remark_,pf.Desc_,pf.EnDesc_,pf.Spec_,pf.EnSpec_,pf.Unit_,b.OriUP_,b.OriAmount_,b.ManageNo_");
		query.add("from %s b", "TranB1B");
		query.add("inner join %s pf on  b.CorpNo_ = pf.CorpNo_ and b.PartCode_ = pf.Code_", "PartInfo");
		query.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), tbNo);
		query.add("order by b.It_ asc");
		query.openReadonly();

		MongoQuery ds = new MongoQuery(this);
		ds.add("select cusModel_,remark_,CusPartCode_ from %s ", MongoTable.getCusPart());
		ds.add("where corpNo_='%s' and cusCode_='%s' ", getCorpNo(), detailH.getString("CusCode_"));
		ds.open();
		// 获取称重信息
		MysqlQuery lotDetailQuery = new MysqlQuery(this);
		double TNumber = 0;
		while (query.fetch()) {
			lotDetailQuery.clear();
			lotDetailQuery.add("select ld.LotNo_,pd.FK_,pd.FAW_,pd.NetWeight_,ld.Num_,pd.PartCode_");
			lotDetailQuery.add("from %s ld", "t_lotno_detail");
			lotDetailQuery.add("left join %s pd on ld.CorpNo_ = pd.CorpNo_ and ld.LotNo_ = pd.LotNo_ and ld.PartCode_ = pd.PartCode_",
					"t_proday_detail");
			lotDetailQuery.add("where ld.CorpNo_='%s' and ld.TBNo_='%s' and ld.PartCode_='%s'", getCorpNo(),
					query.getString("TBNo_"), query.getString("PartCode_"));
			lotDetailQuery.open();

			DataSet data = new DataSet();
			if (!Utils.isEmpty(printerSummary)) {// 按批号前缀汇总称重明细
				lotDetailQuery.first();
				while (lotDetailQuery.fetch()) {
					String lotNoTemp = lotDetailQuery.getString("LotNo_");
					lotNoTemp = lotNoTemp.substring(0, lotNoTemp.length() - 3);
					if (data.locate("LotNo_", lotNoTemp)) {// 已有该批号则累加数量与件数
						data.setValue("Num_", data.getDouble("Num_") + lotDetailQuery.getDouble("Num_"));
						data.setValue("Number", data.getDouble("Number") + 1);
					} else {
						data.append();
						data.setValue("LotNo_", lotNoTemp);
						data.setValue("FK_", lotDetailQuery.getString("FK_"));
						data.setValue("FAW_", lotDetailQuery.getString("FAW_"));
						data.setValue("NetWeight_", lotDetailQuery.getString("NetWeight_"));
						data.setValue("Num_", lotDetailQuery.getString("Num_"));
						data.setValue("PartCode_", lotDetailQuery.getString("PartCode_"));
						data.setValue("Number", 1);
					}
				}
			}
			if (data.eof()) {
				data.appendDataSet(lotDetailQuery);
			}

			while (data.fetch()) {
				detailB.append();
				detailB.setValue("TBNo_", query.getString("TBNo_"));
				detailB.setValue("Desc_", query.getString("Desc_"));
				detailB.setValue("EnDesc_", query.getString("EnDesc_"));
				detailB.setValue("Spec_", query.getString("Spec_"));
				detailB.setValue("EnSpec_", query.getString("EnSpec_"));
				detailB.setValue("Unit_", query.getString("Unit_"));
				detailB.setValue("Remark_", query.getString("Remark_"));
				detailB.setValue("OriUP_", query.getString("OriUP_"));
				detailB.setValue("OriAmount_", query.getDouble("OriUP_") * data.getDouble("Num_"));
				detailB.setValue("ManageNo_", query.getString("ManageNo_"));
				detailB.setValue("Number", Utils.isEmpty(printerSummary) ? 1 : data.getDouble("Number"));

				detailB.setValue("LotNo_", data.getString("LotNo_"));
				detailB.setValue("FK_", Utils.isEmpty(data.getString("FK_")) ? "0" : data.getString("FK_"));
				detailB.setValue("FAW_", Utils.isEmpty(data.getString("FAW_")) ? "0" : data.getString("FAW_"));
				detailB.setValue("NetWeight_", Utils.isEmpty(data.getString("NetWeight_")) ? "0" : data.getString("NetWeight_"));
				detailB.setValue("Num_", data.getString("Num_"));
				if (ds.locate("partCode_", data.getString("PartCode_"))) {//追加客户属性
					detailB.setValue("cusModel_", ds.getString("cusModel_"));
					detailB.setValue("remark2", ds.getString("remark_"));
					detailB.setValue("CusPartCode_", ds.getString("CusPartCode_"));
				} else {
					detailB.setValue("cusModel_", "");
					detailB.setValue("remark2", "");
					detailB.setValue("CusPartCode_", "");
				}
				TNumber += detailB.getDouble("Number");
			}
		}
		detailH.setValue("TNumber",TNumber);
		return true;
	}
	/**
	 * tb_no_ 云仓接入的出货单号
	 * isEffect 是否出货
	 */
	@Override
	public boolean changeStock(IHandle handle, DataSet dataIn) throws DataException {
		DataRow head = new DataRow();
		head.copyValues(dataIn.head());
		DataSet csmAccess = EntityOne.open(handle, CsmAccessEntity.class,
				csmAccess_ -> {
					csmAccess_.eq("csm_corp_no_", head.getString("csm_corp_no_"));
					csmAccess_.eq("status_", 2);
				}).isEmptyThrow(() -> new DataQueryException(Lang.as("当前帐套未申请接入云仓，请检查数据！"))).dataSet();
		getSession().setProperty("user_code", csmAccess.getString("sales_code_"));

		dataIn().clear();
		dataIn().head().setValue("TBNo_", head.getString("tb_no_"));
		dataIn().head().setValue("isOtherSrc", true);
		if (head.getBoolean("isEffect")) {
			this.updateStatus1();
		} else {
			this.updateStatus0();
		}

		//发送状态变更提醒
		String tbNo = new UIUrl().setSite("TFrmTranBC.modify").setText(head.getString("tb_no_"))
				.putParam("tbNo", head.getString("tb_no_")).toString();
		String content = String.format(Lang.as("出库状态变更：%s销售单号：%s%s出库状态：%s"), "<br/>", tbNo, "<br/>",
				head.getBoolean("isEffect") ? Lang.as("已出库") : Lang.as("出库中"));
		new MVDefaultSender(handle.getUserCode(), Lang.as("云仓出库状态变更通知"), content).send(handle);
		return true;
	}

	@Override
	public DataSet scanBarcode(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException, PartNotFindException {
		DataSet dataOut = new DataSet();
		String barCode = headIn.getString("barcode");
		if (Utils.isEmpty(barCode))
			throw new DataValidateException(Lang.as("条形码失效，未找到对应的进货单号！"));
		MysqlQuery cdsTranH = new MysqlQuery(handle);
		MysqlQuery cdsTranB = new MysqlQuery(handle);
		OpenTranDetail(cdsTranH, cdsTranB, barCode, false);
		BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(this,
				CusInfoEntity.class);
		cdsTranH.setValue("CusName_", cusCache.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));
		dataOut.head().copyValues(cdsTranH.current(), new String[]{"TB_", "TBNo_", "TBDate_", "Status_", "Remark_", "CusCode_", "CusName_", "WHCode_"});

		cdsTranB.first();
		while (cdsTranB.fetch()) {
			PartinfoEntity partinfoEntity = EntityOne.open(handle, PartinfoEntity.class, cdsTranB.getString("PartCode_"))
					.isEmptyThrow(() -> new PartNotFindException(cdsTranB.getString("PartCode_"))).get();
			MysqlQuery dataDetail = new MysqlQuery(handle);
			dataDetail.add("select sum(num_) as Num from %s", "t_part_region_detail");
			dataDetail.add("where corp_no_='%s' and tb_no_='%s' and part_code_='%s'",
					handle.getCorpNo(), barCode, cdsTranB.getString("PartCode_"));
			dataDetail.open();
			String scanCode = "";
			if (!Utils.isEmpty(partinfoEntity.getBarcode_())) {
				scanCode = partinfoEntity.getBarcode_();
			} else if (!Utils.isEmpty(partinfoEntity.getIDCode_())) {
				scanCode = partinfoEntity.getIDCode_();
			} else if (!Utils.isEmpty(partinfoEntity.getBoxCode_())) {
				scanCode = partinfoEntity.getBoxCode_();
			} else if (!Utils.isEmpty(partinfoEntity.getOldBarcode_())) {
				scanCode = partinfoEntity.getOldBarcode_();
			}
			cdsTranB.setValue("Barcode_", scanCode);
			cdsTranB.setValue("DescSpec_", cdsTranB.getString("Desc_") + "，" + cdsTranB.getString("Spec_"));
			cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") - dataDetail.getDouble("Num"));

			dataOut.append();
			dataOut.copyRecord(cdsTranB.current(), new String[]{"TBNo_", "It_", "PartCode_", "DescSpec_", "Num_",
					"OriUP_", "OriAmount_", "Rate1_", "Num1_", "CWCode_", "Barcode_"});
		}
		return dataOut.setOk();
	}
}
