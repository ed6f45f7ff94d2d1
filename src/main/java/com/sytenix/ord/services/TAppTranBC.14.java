package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.trade.api.ApiTranBC;

// Sales-document operations: anti-counterfeit (security) code scanning, flow status changes,
// copying and importing sales lines, and recycling a delivery document.
@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {

	public DataSet updateSecurityBCALL(IHandle handle, DataRow headIn) throws DataException {
		try (Transaction tx = new Transaction(this)) {
			String outBoxCode = headIn.getString("OutBoxCode_");
			String bcNo = headIn.getString("BCNo_");
			String bcIt = headIn.getString("BCIt_");
			DataValidateException.stopRun(Lang.as("外箱箱码不允许为空！"), Utils.isEmpty(outBoxCode));
			DataValidateException.stopRun(Lang.as("销售单号不允许为空！"), Utils.isEmpty(bcNo));
			// 查询外箱箱码
			MysqlQuery ds = new MysqlQuery(this);
			ds.add("select * from %s", "partsecurity");
			ds.add("where CorpNo_='%s'", getCorpNo());
			ds.add("and OutBoxCode_='%s'", outBoxCode);
			ds.open();
			DataValidateException.stopRun(Lang.as("出库失败，不存在此外箱箱码！"), ds.eof());
			while (ds.fetch()) {
				// 判断条码是否已经入库
				String securityCode = ds.getString("SecurityCode_");
				DataValidateException.stopRun(String.format(Lang.as("该外箱箱码存在防伪码 %s 还未入库，不允许进行出货扫描！"), securityCode), ds.getInt("Status_") != 1);
				// 已存在于草稿单据中的防伪码不允许重复扫描
				MysqlQuery dsTran = new MysqlQuery(this);
				dsTran.add("select * from %s", "transecurity");
				dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", getCorpNo(), securityCode);
				dsTran.open();
				if (!dsTran.eof()) {
					throw new DataQueryException(String.format(Lang.as("防伪码 %s 已存在草稿单据%s，不允许重复扫描！"), securityCode, dsTran.getString("TBNo_")));
				}
				String partCode = ds.getString("PartCode_");
				// 判断产品是否在销售单中
				MysqlQuery dsBC = new MysqlQuery(this);
				dsBC.add("select * from %s", "TranB1B");
				dsBC.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", getCorpNo(), bcNo, partCode);
				dsBC.open();
				DataValidateException.stopRun(String.format(Lang.as("该防伪码 %s 对应商品不在此销售单中！"), securityCode), dsBC.eof());
				// 规则：通过it顺序扫描，按数量进行扫描。如果超过数量则扫描到下一条it
				String it = dsBC.getString("It_");
				if (dsBC.size() > 1) {
					while (dsBC.fetch()) {
						it = dsBC.getString("It_");
						MysqlQuery dsPart = new MysqlQuery(this);
						dsPart.add("select count(*) as ScanNum from %s", "transecurity");
						dsPart.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), bcNo, it);
						dsPart.open();
						if (dsPart.getDouble("ScanNum") < dsBC.getDouble("Num_"))
							break;
					}
				}
				bcIt = it;
				// 更新当前分表防伪码
				ds.edit();
				ds.setValue("BCNo_", bcNo);
				ds.setValue("BCIt_", bcIt);
				ds.setValue("UpdateUser_", getUserCode());
				ds.setValue("UpdateDate_", new Datetime());
				ds.post();
				// 添加到主表防伪码
				addTransecurity(bcNo, bcIt, securityCode, partCode);
				// 返回计算得到的单序
				dataOut().head().setValue("BCIt_", bcIt);
			}
			tx.commit();
			return new DataSet().setState(1);
		}
	}

	public boolean deleteSecurityBC() throws DataValidateException {
		DataRow headIn = dataIn().head();
		DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));
		String securityCode = headIn.getString("SecurityCode_");
		// 查询当前分表防伪码
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select * from %s", "partsecurity");
		ds.add("where CorpNo_='%s'", getCorpNo());
		ds.add("and SecurityCode_='%s'", securityCode);
		ds.open();
		DataValidateException.stopRun(Lang.as("退回失败，不存在此防伪码！"), ds.eof());
		String bcNo = ds.getString("BCNo_");
		DataValidateException.stopRun(Lang.as("退回失败，该防伪码未出库，请先出库再进行退回扫描！"), "".equals(bcNo));
		// 判断销售单单据状态，已生效的销售单不允许删除防伪码
		MysqlQuery dsBC = new MysqlQuery(this);
		dsBC.add("select Status_ from %s", "TranB1H");
		dsBC.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), bcNo);
		dsBC.open();
		DataValidateException.stopRun(String.format(Lang.as("销售单 %s 不存在，无法删除防伪码！"), bcNo), dsBC.eof());
		DataValidateException.stopRun(String.format(Lang.as("销售单 %s 已生效，不允许删除防伪码！"), bcNo), dsBC.getInt("Status_") == 1);
		// 删除与防伪码对应销售单的内容
		MysqlQuery ds2 = new MysqlQuery(this);
		deleteTransecurity(ds2, bcNo, ds.getString("BCIt_"), securityCode);
		// 更新当前分表防伪码
		ds.edit();
		ds.setValue("BCNo_", "");
		ds.setValue("BCIt_", 0);
		ds.setValue("UpdateUser_", getUserCode());
		ds.setValue("UpdateDate_", new Datetime());
		ds.post();
		return true;
	}

	private void addTransecurity(String bcNo, String bcIt, String securityCode, String partCode) {
		String corpNo = getCorpNo();
		MysqlQuery dsH = new MysqlQuery(this);
		dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB1H", corpNo, bcNo);
		dsH.open();
		// 添加到主表防伪码
		MysqlQuery ds = new MysqlQuery(this);
		ds.setMaximum(1);
		ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", corpNo, bcNo);
		ds.add("and It_=%s and SecurityCode_='%s'", bcIt, securityCode);
		ds.open();
		if (ds.eof()) {
			ds.append();
			ds.setValue("CorpNo_", corpNo);
			ds.setValue("TBDate_", dsH.getString("TBDate_"));
			ds.setValue("ObjCode_", dsH.getString("CusCode_"));
			ds.setValue("TB_", dsH.getString("TB_"));
			ds.setValue("TBNo_", bcNo);
			ds.setValue("It_", bcIt);
			ds.setValue("PartCode_", partCode);
			ds.setValue("SecurityCode_", securityCode);
			ds.post();
		}
	}

	private void deleteTransecurity(MysqlQuery ds, String tbNo, String it, String securityCode) {
		ds.clear();
		ds.add("select * from %s", "transecurity");
		ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), tbNo, it);
		if (!"".equals(securityCode)) {
			ds.add("and SecurityCode_='%s'", securityCode);
		}
		ds.open();
		while (ds.fetch()) {
			ds.delete();
		}
	}

	public boolean updateFlowH_B() throws WorkingException, TBNoNotFindException, DataException {
		DataRow headIn = dataIn().head();
		String tbNo = headIn.getString("TBNo_");
		if (Utils.isEmpty(tbNo)) {
			throw new WorkingException(Lang.as("单号不允许为空"));
		}
		WorkflowConfig.updateFlowH_B(this, tbNo);
		MysqlQuery dsH = new MysqlQuery(this);
		dsH.add("select * from %s", "TranB1H");
		dsH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
		dsH.open();
		if (dsH.eof()) {
			throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);
		}
		// 已生效的单据不允许撤销
		if (dsH.getInt("Status_") == 1) {
			throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
		}
		dsH.edit();
		dsH.setValue("Status_", 0);
		dsH.setValue("UpdateUser_", getUserCode());
		dsH.setValue("UpdateDate_", new Datetime());
		dsH.post();
		return true;
	}

	public boolean getYearSaleAmount() {
		String cusCode = dataIn().head().getString("CusCode_");
		String beginYearMonth = new Datetime().getYear() + "01";
		String endYearMonth = new Datetime().getYearMonth();
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select sum(AddAmount_-BackAmount_) as Amount from %s", "ARAPamount");
		ds.add("where CorpNo_='%s' and ObjCode_='%s' and YM_ between '%s' and '%s'", getCorpNo(), cusCode,
				beginYearMonth, endYearMonth);
		ds.open();
		dataOut().head().setValue("Amount", ds.getDouble("Amount"));
		return true;
	}

	public boolean copyItem() throws DataValidateException {
		DataRow headIn = dataIn().head();
		DataValidateException.stopRun(Lang.as("销售单号不允许为空"), !headIn.hasValue("TBNo_"));
		DataValidateException.stopRun(Lang.as("单序不允许为空"), !headIn.hasValue("It_"));
		String tbNo = headIn.getString("TBNo_");
		int it = headIn.getInt("It_");
		try (Transaction tx = new Transaction(this)) {
			// 查找被复制的源记录
			MysqlQuery ds = new MysqlQuery(this);
			ds.add("select * from %s ", "TranB1B");
			ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
			ds.add("and It_='%s'", it);
			ds.open();
			DataValidateException.stopRun(Lang.as("记录不存在，无法复制"), ds.eof());
			// 把这一条后面的所有单序都往后移一位
			MysqlQuery items = new MysqlQuery(this);
			items.add("select * from %s ", "TranB1B");
			items.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
			items.add("and It_>%s", it);
			items.add("order by It_ desc");
			items.open();
			while (items.fetch()) {
				items.edit();
				items.setValue("It_", items.getInt("It_") + 1);
				items.post();
			}
			// 新增一条数据出来，并设置部份栏位为最新值
			DataRow originItem = ds.current();
			ds.append();
			ds.copyRecord(originItem);
			ds.setValue("It_", it + 1);
			ds.setValue("SpareNum_", ds.getDouble("Num_"));
			ds.setValue("OriAmount_", 0);
			ds.setValue("OrdNo_", "");
			ds.setValue("OrdIt_", 0);
			ds.post();
			tx.commit();
		}
		return true;
	}

	public boolean importLogisticsInfo() throws DataException {
		DataSet dataIn = dataIn();
		DataValidateException.stopRun(Lang.as("导入数据为空，无法执行！"), dataIn.eof());

		MysqlQuery ds = new MysqlQuery(this);
		dataIn.first();
		while (dataIn.fetch()) {
			String bcNo = dataIn.getString("BCNo_");
			if (Utils.isEmpty(bcNo)) {
				continue;
			}
			double amount = dataIn.getDouble("FastMailAmount");
			String fastMail = dataIn.getString("FastMail_");
			String logistics = dataIn.getString("Logistics_");
			double weight = dataIn.getDouble("Weight_");
			double num1 = dataIn.getDouble("Num1_");
			String payType = dataIn.getString("PayType_");
			String freightWay = String.format(Lang.as("件数：%s；重量：%s；支付方式：%s"),
					Utils.formatFloat("#.##", num1), Utils.formatFloat("#.##", weight), payType);

			ds.clear();
			ds.add("select * from %s", "TranB1H");
			ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), bcNo);
			ds.open();
			if (ds.eof()) {
				throw new DataQueryException(Lang.as("销售单号不存在！") + bcNo);
			}
			ds.edit();
			ds.setValue("FastMail_", fastMail);
			ds.setValue("Logistics_", logistics);
			ds.setValue("FreightWay_", freightWay);
			ds.setValue("OtherDiscount_", amount);
			ds.post();
		}

		return true;
	}

	@DataValidate(value = "tbNo")
	@Description("撤消并作废指定出货单")
	public boolean recycle(IHandle handle, DataRow headIn) throws DataException {
		String tbNo = Utils.safeString(headIn.getString("tbNo"));

		MysqlQuery cdsBCH = new MysqlQuery(handle);
		MysqlQuery cdsBCB = new MysqlQuery(handle);
		OpenTranDetail(cdsBCH, cdsBCB, tbNo, false);

		UpdateStatus0(cdsBCH, cdsBCB, tbNo);

		UpdateStatus3(cdsBCH, cdsBCB, tbNo);
		return true;
	}

	public DataSet checkBCUP(IHandle handle, DataRow headIn) throws DataException {
		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select h.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.Unit_,b.OriUP_,b.Discount_,");
		cdsTmp.add("p.InUP_,p.OutUP_,p.OutUP2_,p.ListUP_,h.CusCode_,c.ShortName_ as CusName_,c.OutUPLevel_");
		cdsTmp.add("from %s h", "TranB1H");
		cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
		cdsTmp.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
		cdsTmp.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
		SqlWhere where = cdsTmp.addWhere();
		where.setDataRow(headIn);
		where.eq("h.CorpNo_", getCorpNo()).between("h.TBDate_", headIn.getFastDate("TBDate_From"),
				headIn.getFastDate("TBDate_To"));
		where.eq("h.TB_", TBType.BC.name()).eq("h.Status_", 1);
		where.eq("h.CusCode_").eq("p.Class1_").eq("p.Class2_").eq("p.Class3_");
		// 提供一个搜寻栏位，作用将产品代码，名称，规格侦测一起
		if (headIn.hasValue("SearchText_")) {
			String searchText = headIn.getString("SearchText_");
			where.AND().like("b.PartCode_", searchText, SqlWhere.LinkOptionEnum.All).or().like("b.Desc_", searchText,
					SqlWhere.LinkOptionEnum.All).or().like("b.Spec_", searchText, SqlWhere.LinkOptionEnum.All).or();
		}
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			where.gte("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
		where.build();
		cdsTmp.openReadonly().disableStorage();
		while (cdsTmp.fetch()) {
			int upLevel = cdsTmp.getInt("OutUPLevel_");
			// 按客户单价等级取单价：0取OutUP_，1取OutUP2_，2取ListUP_，其他取InUP_；与原单价相同的记录剔除
			if (upLevel == 0) {
				if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("OutUP_")) {
					cdsTmp.delete();
					continue;
				}
				cdsTmp.setValue("OutUP_", cdsTmp.getDouble("OutUP_"));
			} else if (upLevel == 1) {
				if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("OutUP2_")) {
					cdsTmp.delete();
					continue;
				}
				cdsTmp.setValue("OutUP_", cdsTmp.getDouble("OutUP2_"));
			} else if (upLevel == 2) {
				if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("ListUP_")) {
					cdsTmp.delete();
					continue;
				}
				cdsTmp.setValue("OutUP_", cdsTmp.getDouble("ListUP_"));
			} else {
				if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("InUP_")) {
					cdsTmp.delete();
					continue;
				}
				cdsTmp.setValue("OutUP_", cdsTmp.getDouble("InUP_"));
			}
		}
		return cdsTmp.setState(1);
	}

}
