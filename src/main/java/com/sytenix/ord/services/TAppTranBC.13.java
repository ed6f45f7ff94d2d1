package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.trade.api.ApiTranBC;

@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {

	/**
	 * 取得单据单头及单身（含商品分类），供排序使用
	 *
	 * @return boolean true 成功
	 */
	public boolean getSortData() throws TBNoNotFindException, DataQueryException {
		DataRow headIn = this.dataIn().head();
		String tbNo = headIn.getString("TBNo_");
		MysqlQuery cdsTranH = new MysqlQuery(this);
		cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB1H", this.getCorpNo(), tbNo);
		cdsTranH.open();
		if (cdsTranH.eof()) {
			throw new TBNoNotFindException(tbNo);
		}
		MysqlQuery cdsTranB = new MysqlQuery(this);
		cdsTranB.add("select b.*,Class1_,Class2_,Class3_ from %s b", "TranB1B");
		cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
		cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), tbNo);
		cdsTranB.open();
		// 已有防伪码扫描记录的单据不允许排序
		if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
			MysqlQuery ds = getRecords(tbNo);
			if (!ds.eof()) {
				throw new DataQueryException(Lang.as("此单已有进行防伪码扫描，不允许进行排序操作！"));
			}
		}
		this.dataOut().head().copyValues(cdsTranH.current());
		this.dataOut().appendDataSet(cdsTranB);
		return true;
	}

	private MysqlQuery getRecords(String tbNo) {
		MysqlQuery ds = new MysqlQuery(this);
		ds.setMaximum(1);
		ds.add("select * from %s", "partsecurity");
		ds.add("where CorpNo_='%s' and BCNo_='%s'", this.getCorpNo(), tbNo);
		ds.open();
		return ds;
	}

	/**
	 * 获取单据及其对应物流网点的信息
	 *
	 * @return boolean true 成功
	 */
	public boolean getTranBC() throws DataValidateException {
		DataRow headIn = this.dataIn().head();
		DataRow headOut = this.dataOut().head();
		MysqlQuery tranBCH = new MysqlQuery(this);
		tranBCH.add("select * from %s", "TranB1H");
		tranBCH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), headIn.getString("TBNo_"));
		tranBCH.open();
		DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), tranBCH.eof());
		headOut.copyValues(tranBCH.current());
		MysqlQuery tranBCB = new MysqlQuery(this);
		tranBCB.add("select * from %s", "TranB1B");
		tranBCB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), headIn.getString("TBNo_"));
		tranBCB.add("and PartCode_<>'{05}'");
		tranBCB.open();
		this.dataOut().appendDataSet(tranBCB);
		MysqlQuery template = new MysqlQuery(this);
		template.add("select * from %s", "t_o2o_electronictemplage");
		template.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), headIn.getString("TBNo_"));
		template.open();
		headOut.setValue("templateCount", template.size());
		String logistics = tranBCH.getString("Logistics_");
		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select lu.Name_,ol.* from %s ol", "t_o2o_logistics");
		cdsTmp.add("left join %s lu on lu.CorpNo_='%s' and lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_",
				"LogisticsUsed", this.getCorpNo());
		cdsTmp.add("where ol.CorpNo_='%s' and ol.Status_=1", this.getCorpNo());
		if ("".equals(logistics)) {
			cdsTmp.add("and ol.Default_=1");
		} else {
			cdsTmp.add("and lu.Name_='%s'", logistics);
		}
		cdsTmp.open();
		DataValidateException.stopRun(Lang.as("没有找到对应的网点，请重新确认！"), cdsTmp.eof());
		DataValidateException.stopRun(Lang.as("请先在物流维护设置好打印机"), "".equals(cdsTmp.getString("PrintName_")));
		headOut.setValue("CorpNo_", this.getCorpNo());
		headOut.setValue("Logistics_", cdsTmp.getString("Name_"));
		headOut.setValue("LogisticsCode_", cdsTmp.getString("LogisticsCode_"));
		headOut.setValue("CustomerName_", cdsTmp.getString("CustomerName_"));
		headOut.setValue("CustomerPwd_", cdsTmp.getString("CustomerPwd_"));
		headOut.setValue("MonthCode_", cdsTmp.getString("MonthCode_"));
		headOut.setValue("Company_", cdsTmp.getString("Company_"));
		headOut.setValue("UserName_", cdsTmp.getString("UserName_"));
		headOut.setValue("Mobile_", cdsTmp.getString("Mobile_"));
		headOut.setValue("ProvinceName", cdsTmp.getString("Area1_"));
		headOut.setValue("CityName", cdsTmp.getString("Area2_"));
		headOut.setValue("ExpAreaName", cdsTmp.getString("Area3_"));
		headOut.setValue("Address", cdsTmp.getString("Address_"));
		headOut.setValue("Remark", cdsTmp.getString("Remark_"));
		headOut.setValue("PrintName_", cdsTmp.getString("PrintName_"));
		headOut.setValue("InvoicePrintName_", cdsTmp.getString("InvoicePrintName_"));
		headOut.setValue("CorpNo_", this.getCorpNo());
		headOut.setValue("TemplateUrl_", cdsTmp.getString("TemplateUrl_"));
		headOut.setValue("CustomTemplateUrl_", cdsTmp.getString("CustomTemplateUrl_"));
		headOut.setValue("SFType_", cdsTmp.getString("SFType_"));
		headOut.setValue("Insure_", cdsTmp.getString("Insure_"));
		headOut.setValue("Packaging_", cdsTmp.getBoolean("Packaging_"));
		headOut.setValue("Overweight_", cdsTmp.getBoolean("Overweight_"));
		headOut.setValue("KeepFresh_", cdsTmp.getBoolean("KeepFresh_"));
		return true;
	}

	/**
	 * 申请快递：登记快递单号，并在没有对应电子面单记录时新增一笔
	 */
	public boolean appendFastMail() throws DataValidateException {
		DataRow headIn = this.dataIn().head();
		MysqlQuery tranBCH = new MysqlQuery(this);
		tranBCH.add("select * from %s", "TranB1H");
		tranBCH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), headIn.getString("TBNo_"));
		tranBCH.open();
		DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), tranBCH.eof());
		String fastMail = headIn.getString("FastMail_");
		tranBCH.edit();
		tranBCH.setValue("FastMail_", fastMail);
		tranBCH.post();

		MysqlQuery template = new MysqlQuery(this);
		template.add("select * from %s", "t_o2o_electronictemplage");
		template.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), headIn.getString("TBNo_"));
		template.add("and FastMail_='%s'", fastMail);
		template.open();
		if (template.eof()) {
			template.append();
			template.setValue("CorpNo_", this.getCorpNo());
			template.setValue("TBNo_", headIn.getString("TBNo_"));
			template.setValue("FastMail_", fastMail);
			template.setValue("Template_", headIn.getString("Template_"));
			template.setValue("BuildText_", headIn.getString("BuildText_"));
			template.setValue("IsElectronic_", 0);
			template.setValue("IsInvoice_", 0);
			template.setValue("Remark_", "");
			template.setValue("AppUser_", this.getUserCode());
			template.setValue("AppDate_", new Datetime());
			template.setValue("UpdateUser_", this.getUserCode());
			template.setValue("UpdateDate_", new Datetime());
			template.post();
		}
		return true;
	}

	/**
	 * 获取单据的快递单号与电子面单信息
	 *
	 * @return boolean true 成功
	 */
	public boolean getFastMail() {
		DataRow headIn = this.dataIn().head();
		MysqlQuery tranBCH = new MysqlQuery(this);
		tranBCH.add("select et.FastMail_,et.Template_,et.OssUrl_ from %s bh", "TranB1H");
		tranBCH.add("inner join %s et on bh.CorpNo_=et.CorpNo_ and bh.TBNo_=et.TBNo_", "t_o2o_electronictemplage");
		tranBCH.add("where bh.CorpNo_='%s' and bh.TBNo_='%s'", this.getCorpNo(), headIn.getString("TBNo_"));
		tranBCH.open();
		this.dataOut().appendDataSet(tranBCH);
		return true;
	}

	/**
	 * 获取指定快递单的面单模板及对应网点的打印机
	 *
	 * @return boolean true 成功
	 */
	public boolean getTemplate() throws DataValidateException {

		DataRow headIn = this.dataIn().head();
		MysqlQuery tranBCH = new MysqlQuery(this);
		tranBCH.add("select bh.Logistics_,et.FastMail_,et.Template_ from %s bh", "TranB1H");
		tranBCH.add("inner join %s et on bh.CorpNo_=et.CorpNo_ and bh.TBNo_=et.TBNo_", "t_o2o_electronictemplage");
		tranBCH.add("where bh.CorpNo_='%s' and bh.TBNo_='%s'", this.getCorpNo(), headIn.getString("TBNo_"));
		tranBCH.add("and et.FastMail_='%s'", headIn.getString("FastMail_"));
		tranBCH.open();
		DataValidateException.stopRun(Lang.as("没有找到对应的快递单，请重新确认！"), tranBCH.eof());
		String logistics = tranBCH.getString("Logistics_");
		this.dataOut().head().setValue("FastMail_", tranBCH.getString("FastMail_"));
		this.dataOut().head().setValue("Template_", tranBCH.getString("Template_"));

		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select lu.Name_,ol.* from %s ol", "t_o2o_logistics");
		cdsTmp.add("left join %s lu on lu.CorpNo_='%s' and lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_",
				"LogisticsUsed", this.getCorpNo());
		cdsTmp.add("where ol.CorpNo_='%s' and ol.Status_=1", this.getCorpNo());
		if ("".equals(logistics)) {
			cdsTmp.add("and ol.Default_=1");
		} else {
			cdsTmp.add("and lu.Name_='%s'", logistics);
		}
		cdsTmp.open();
		DataValidateException.stopRun(Lang.as("没有找到对应的网点，请重新确认！"),
				cdsTmp.eof());
		DataValidateException.stopRun(Lang.as("请先在物流维护设置好打印机"), "".equals(cdsTmp.getString("PrintName_")));
		this.dataOut().head().setValue("PrintName_", cdsTmp.getString("PrintName_"));
		return true;
	}

	/**
	 * 根据条件查询已生成的快递单信息
	 *
	 * @return boolean true 成功
	 */
	public boolean searchLogistics() {
		DataRow headIn = this.dataIn().head();
		BuildQuery f = new BuildQuery(this);
		if (headIn.hasValue("TBNo_")) {
			f.byField("bh.TBNo_", headIn.getString("TBNo_"));
		}
		if (headIn.hasValue("RecCode_")) {
			f.byField("bh.RecCode_", headIn.getString("RecCode_"));
		}
		if (headIn.hasValue("FastMail_")) {
			f.byLink(new String[]{"et.FastMail_"}, headIn.getString("FastMail_"));
		}
		if (headIn.hasValue("Logistics_")) {
			f.byField("bh.Logistics_", headIn.getString("Logistics_"));
		}


		if (headIn.hasValue("TBDate_From")) {
			f.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
		}


		if (headIn.hasValue("MaxRecord_")) {
			f.setMaximum(headIn.getInt("MaxRecord_"));
		} else {
			f.setMaximum(100);
		}

		f.byField("bh.CorpNo_", getCorpNo());

		f.add("select bh.TBNo_,bh.TBDate_,bh.CusCode_,bh.RecCode_,bh.Status_,bh.Logistics_,et.FastMail_ from %s bh", "TranB1H");
		f.add("inner join %s et on bh.CorpNo_=et.CorpNo_ and bh.TBNo_=et.TBNo_", "t_o2o_electronictemplage");

		MysqlQuery template = f.open();
		BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
		while (template.fetch()) {
			template.setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, template.getString("CusCode_")));
			template.setValue("RecName", cl.getOrDefault(CusInfoEntity::getShortName_, template.getString("RecCode_")));
		}
		this.dataOut().appendDataSet(template);
		return true;
	}

	/**
	 * 获取导出PDF所需的单头与单身数据
	 *
	 * @return boolean true 成功
	 */
	public boolean getExportPdfData() throws DataValidateException {
		DataRow headIn = this.dataIn().head();
		String tbNo = headIn.getString("TBNo_");
		DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
		MysqlQuery dsH = new MysqlQuery(this);
		dsH.add("select h.TBNo_,h.TBDate_,c.Name_ from %s h", "TranB1H");
		dsH.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
		dsH.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), tbNo);
		dsH.openReadonly();
		this.dataOut().head().copyValues(dsH.current());
		MysqlQuery dsB = new MysqlQuery(this);
		dsB.add("select Desc_,Spec_,Unit_,Num_,OrdNo_,Remark_,It_,ManageNo_ from %s", "TranB1B");
		dsB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
		dsB.openReadonly();
		while (dsB.fetch()) {
			this.dataOut().append();
			this.dataOut().copyRecord(dsB.current(), new String[0]);
			this.dataOut().setValue("ODManageNo", dsB.getString("ManageNo_"));
			this.dataOut().setValue("PackingDetail", "");
		}
		return true;
	}

	/**
	 * 将防伪码登记到销售单的对应单身并保存
	 *
	 * @return boolean true 成功
	 */
	public boolean updateSecurityBC() throws DataException {
		DataRow headIn = this.dataIn().head();

		DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));
		DataValidateException.stopRun(Lang.as("销售单号不允许为空！"), !headIn.hasValue("BCNo_"));

		String securityCode = headIn.getString("SecurityCode_");

		String bcNo = headIn.getString("BCNo_");
		String bcIt = headIn.getString("BCIt_");
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select * from %s", "partsecurity");
		ds.add("where CorpNo_='%s'", this.getCorpNo());
		ds.add("and SecurityCode_='%s'", securityCode);
		ds.open();
		DataValidateException.stopRun(Lang.as("出库失败，不存在此防伪码！"), ds.eof());
		DataValidateException.stopRun(Lang.as("该防伪码还未入库，不允许进行出货扫描！"), ds.getInt("Status_") != 1);

		//从草稿单找防伪码是否重复了
		MysqlQuery dsTran = new MysqlQuery(this);
		dsTran.add("select * from %s", "transecurity");
		dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), securityCode);
		dsTran.setMaximum(1);
		dsTran.open();

		boolean hasBC = true;//该防伪码是否已登记销售单号
		if ("212025".equals(this.getCorpNo())) {
			hasBC = !Utils.isEmpty(ds.getString("BCNo_"));
		}
		if (!dsTran.eof() && hasBC) {
			throw new DataQueryException(String.format(Lang.as("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！"), securityCode, dsTran.getString("TBNo_")));
		}

		String partCode = ds.getString("PartCode_");

		//判断防伪码对应的货品是否在此销售单中
		MysqlQuery dsBC = new MysqlQuery(this);
		dsBC.add("select * from %s", "TranB1B");
		dsBC.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), bcNo, partCode);
		dsBC.open();
		DataValidateException.stopRun(String.format(Lang.as("该防伪码 %s 对应商品不在此销售单中！"), securityCode), dsBC.eof());
		String it = dsBC.getString("It_");
		if (dsBC.size() > 1) {
			while (dsBC.fetch()) {
				it = dsBC.getString("It_");
				//取扫描数量未达到单身数量的第一笔单身
				MysqlQuery dsPart = new MysqlQuery(this);
				dsPart.add("select count(*) as ScanNum from %s", "transecurity");
				dsPart.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), bcNo, it);
				dsPart.open();
				if (dsPart.getDouble("ScanNum") < dsBC.getDouble("Num_"))
					break;
			}
		}
		bcIt = it;

		ds.edit();
		ds.setValue("BCNo_", bcNo);
		ds.setValue("BCIt_", bcIt);
		ds.setValue("UpdateUser_", this.getUserCode());
		ds.setValue("UpdateDate_", new Datetime());
		ds.post();
		addTransecurity(bcNo, bcIt, securityCode, partCode);
		dataOut().head().setValue("BCIt_", bcIt);
		return true;
	}

}
