package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.mail.HtmlGrid;
import cn.cerc.mis.mail.HtmlRow;
import cn.cerc.mis.message.MessageLevel;
import cn.cerc.mis.message.MessageRecord;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.sign.AdminServices;
import site.diteng.trade.api.ApiTranOD;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {
		
	@Autowired
	private UserList userList;
	@Autowired
	public CurrencyRate currencyRate;
	
	// <销售订单>

	@WebMethod("查询销售订单(派工、采购、排产进度)单头")
	public DataSet search_od(IHandle handle, DataSet dataIn) throws DataException {
		return new TAppTranOD_serachPlanHead(handle).execute(dataIn);
	}
	
	@WebMethod("增加：销售订单、生产订单")
	public DataSet append(IHandle handle, DataSet dataIn) throws DataException {
		return ((TAppTranOD_append)Application.getBean(handle, TAppTranOD_append.class)).execute(handle, dataIn);
	}

	@WebMethod("修改：销售订单、生产订单")
	public DataSet modify(IHandle handle, DataSet dataIn) throws DataException {
		return ((TAppTranOD_modify)Application.getBean(handle, TAppTranOD_modify.class)).execute(handle, dataIn);
	}
	
	// 打印OD评审表
	@WebMethod("打印订单评审表")
	public DataSet printReviewOD(IHandle handle, DataRow headIn) {
		String tbNo = headIn.getString("TBNo_");
		
		BuildQuery f = new BuildQuery(handle);
		f.byField("r.CorpNo_", handle.getCorpNo());
		f.byRange("r.ManageNo_", tbNo.split(","));
		
		f.add("select r.TBDate_,r.TBNo_,r.ManageNo_,r.CusName_,r.ModelCode_,r.ConfigKHXH_,r.ConfigML_,r.ConfigGG_,");
		f.add("r.ConfigBZGY_,r.ConfigTDYQ_,r.OutDate_,r.Remark_,r.ConfigPZYQ_,r.OriUP_,r.OriAmount_,r.PartModel_,");
		f.add("r.Num_,r.Maitou_,h.SalesCode_");
		f.add("from %s r", "t_reviewod");
		f.add("inner join %s h on r.CorpNo_=h.CorpNo_ and r.TBNo_=h.TBNo_", "OrdH");
		f.openReadonly();
		DataSet dataOut = f.dataSet();
		dataOut.head().setValue("TBDate_", dataOut.getFastDate("TBDate_"));
		dataOut.head().setValue("AppUser_", userList.getName(handle.getUserCode()));

		dataOut.first();
		while(dataOut.fetch()) {
			dataOut.setValue("Num1_", countOD(handle, dataOut.getString("TBNo_")));
			dataOut.setValue("SalesName_", userList.getName(dataOut.getString("SalesCode_")));
		}
		return dataOut.setState(1).disableStorage();
	}
	
	private double countOD(IHandle handle, String tbNo) {
		MysqlQuery ds = new MysqlQuery(handle);
		ds.add("select sum(case when p.Class1_='虚拟商品' then 1 else b.Num_ end) as Count from %s b", "OrdB");
		ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
		ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), tbNo);
		ds.openReadonly();
		return ds.getDouble("Count");
	}
	
	public boolean importExcel222019(IHandle handle, DataSet dataIn) throws DataException {
		// 产生错误提示信息
		StringBuffer str = new StringBuffer();
		str.append(Lang.as("数据导入完成，其中以下OD导入失败，请检查：")).append("<br/>");
		HtmlGrid grid = new HtmlGrid(null);
		HtmlRow row = grid.addRow().setHeader(true);
		row.addCol(Lang.as("序")).setWidth(50).setAlign("center");
		row.addCol(Lang.as("管理编号")).setWidth(200).setAlign("center");
		row.addCol(Lang.as("失败原因")).setWidth(600).setAlign("center");
		int i = 0;
		while(dataIn.fetch()) {
			// 跳过管理编号为空的行
			if (Utils.isEmpty(dataIn.getString("ManageNo_")))
				continue;
			DataSet data = importOne(handle, dataIn.current());
			if (data.state() != 1) {
				i++;
				row = grid.addRow();
				row.addCol(""+i).setStyle("text-align:center;");
				row.addCol().append(dataIn.getString("ManageNo_"));
				row.addCol().append(data.message());
			}
		}
		if (i > 0) {
			grid.getHtml(str);
			MessageRecord message = new MessageRecord(handle.getUserCode(), Lang.as("批次导入销售订单执行结果"));
			message.setCorpNo(handle.getCorpNo());
			message.setContent(str.toString());
			message.setUiClass("MVSubscribe");
			message.send(handle, MessageLevel.General);
		}
		return true;
	}
	
	private DataSet importOne(IHandle handle, DataRow dataIn) {
		try (Transaction tx = new Transaction(handle)) {
			// 1、校验资料表头栏位，不能为空值
			// 管理编号
			String manageNo = dataIn.getString("ManageNo_");
			if (Utils.isEmpty(manageNo))
				throw new DataValidateException(Lang.as("管理编号不能为空！"));
			if (manageNo.length() > 30)
				throw new DataValidateException(Lang.as("管理编号过长,长度不允许超过30！"));
			// 订单交期
			if (!dataIn.hasValue("OutDate_"))
				throw new DataValidateException(Lang.as("订单交期不能为空！"));
			Datetime outDate = dataIn.getDatetime("OutDate_");
			// 商品编号
			String partCode = dataIn.getString("PartCode_");
			if (Utils.isEmpty(partCode))
				throw new DataValidateException(Lang.as("商品编号不能为空！"));
			// 客户代号
			String cusCode = dataIn.getString("CusCode_");
			if (Utils.isEmpty(cusCode))
				throw new DataValidateException(Lang.as("客户代码不能为空！"));
			// 业务依据客户设置
			boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);
			
			// 获取客户系统对象
			CusInfoEntity cusInfo = EntityOne.open(handle, CusInfoEntity.class, cusCode)
					.getElseThrow(() -> new WorkingException(String.format(Lang.as("客户 %s 不存在，请先建立"), cusCode)));
			if (cusInfo.getDisable_())
				throw new DataValidateException(String.format(Lang.as("客户 %s 已停用"), cusCode));

			// 检查是否存在制单未审核且交期相同的单据,如果有就自动使用
			MysqlQuery ordH = new MysqlQuery(this);
			ordH.add("select * from %s where CorpNo_='%s' and ManageNo_='%s' and OutDate_='%s'"
					, "OrdH"
					, getCorpNo()
					, manageNo
					, outDate); 
			ordH.add("and CusCode_='%s' and Status_ > -1 and Final_=0"
					, cusCode);
			ordH.open();
			
			// 订单单号
			String tbNo;
			if (!ordH.eof()) {
				tbNo = ordH.getString("TBNo_");
			} else {
				// 检查仓库号
				String whCode = dataIn.getString("WHCode_").trim();
				
				MysqlQuery ds = new MysqlQuery(this);
				ds.add("select WHCode_ from %s where CorpNo_='%s' and WHCode_='%s' and Disable_=0"
						, "stockcwlist"
						, getCorpNo()
						, whCode);
				ds.openReadonly();
				if (ds.eof()) {
					// 导入资料中的仓库代码有误，取仓库默认值
					whCode = DefaultCWCode.getString(this);
				}
				String tbDate = dataIn.getString("TBDate_");
				tbDate = Utils.isEmpty(tbDate) ? new FastDate().toString() : tbDate;
				String cusName = cusInfo.getShortName_();
				
				String salesCode = cusInfo.getSalesCode_();
				String freightWay = cusInfo.getFreightWay_();
				
				// 获取部门代码
				ServiceSign svr3 = AdminServices.TAppTBOptions.DeptDefault.callLocal(this, 
						DataRow.of(
								"TB_", TBType.OD.name(),
								"TBName_", Lang.as("销售订单"))
						);
				if (svr3.isFail())
					throw new WorkingException(svr3.message());
				
				String deptCode = svr3.dataOut().head().getString("DeptCode_");
				
				// 产生一单资料表头
				DataRow head = new DataRow();
				head.setValue("ID_", Utils.newGuid());
				head.setValue("TB_", TBType.OD.name());
				head.setValue("ManageNo_", manageNo);
				head.setValue("OutDate_", outDate);
				head.setValue("WHCode_", whCode);

				head.setValue("CusCode_", cusCode);
				head.setValue("CusName_", cusName);
				head.setValue("RecCode_", cusCode);
				head.setValue("RecName_", cusName);

				head.setValue("FreightWay_", freightWay);

				// 依据客户设置业务员
				if (salesValueByCusInfo) {
					head.setValue("SalesCode_", salesCode); 
				} else {
					head.setValue("SalesCode_", getUserCode());
				}
				head.setValue("PayType_", 1);
				head.setValue("Tax_", 0);
				head.setValue("Status_", 0);
				head.setValue("TBDate_", tbDate);
				head.setValue("DeptCode_", deptCode);

				// 收款币别
				String currency = dataIn.getString("Currency_");
				if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
					// 币别须与客户的币别一致
					if (!currency.equals(cusInfo.getCurrency_())) {
						throw new DataValidateException(String.format(Lang.as("导入的币别与客户 %s 的币别不一致"), cusCode)); 
					}
					head.setValue("Currency_", currency);
				} else if (!currency.equals(currencyRate.getDefaultCurrency(this)))
					throw new DataValidateException(Lang.as("导入的币别与默认币别不一致"));
				else
					head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
				head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("Currency_"))
						.map(CurrencyHeadEntity::getNewRate_)
						.orElse(1.0D));

				head.setValue("Final_", false);
				head.setValue("MakeToMK_", false);

				DataSet dataSet = new DataSet();
				dataSet.head().copyValues(head);
				// 产生订单
				DataSet dataH = ((TAppTranOD_append)Application.getBean(handle, TAppTranOD_append.class)).execute(handle, dataSet);
				if (dataH.state() != 1)
					throw new WorkingException(dataH.message());
				tbNo = dataH.head().getString("TBNo_");
			}
			
			// 产生一单资料表身
			var ord = download(handle, DataRow.of("TBNo_", tbNo));

			// 查询商品资料，先按旧条码，再按商品编号
			DataSet product = new DataSet();
			product.head()
				.setValue("OldBarcode_", partCode)
				.setValue("CusCode_", cusCode);
			product = SelectProduct(this, product);
			if (product.eof()) {
				product.clear();
				product.head()
					.setValue("Code_", partCode)
					.setValue("CusCode_", cusCode);
				product = SelectProduct(this, product);
			}
			if (product.state() != 1)
				throw new WorkingException(product.message());

			boolean spareStatus = "Y".equals(dataIn.getString("IsFree_"));
			var num = dataIn.getDouble("Num_");
			var oriUP = dataIn.getDouble("OriUP_");
			if (num <= 0)
				throw new DataValidateException(Lang.as("excel中存在数量小于或等于0的商品，不允许导入！"));
			if (oriUP <= 0)
				throw new DataValidateException(Lang.as("excel中存在单价小于或等于0得商品，不允许导入！"));

			ord.append();
			ord.copyRecord(product.current(), 
					new String[] { "GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Rate1_", "UPControl_" });
			ord.setValue("OriUP_", oriUP * cusInfo.getDiscount_());
			if(ord.getDouble("OriUP_") == 0 || ord.getDouble("GoodUP_") == 0)
				ord.setValue("Discount_", 1);
			else
				ord.setValue("Discount_", Utils.formatFloat("0.##", ord.getDouble("OriUP_") / ord.getDouble("GoodUP_")));

			ord.setValue("Num_", num);
			ord.setValue("MakeNum_", 0);
			ord.setValue("InNum_", 0);
			ord.setValue("CorpNo_", ord.head().getString("CorpNo_"));
			ord.setValue("It_", ord.recNo());
			ord.setValue("TBNo_", tbNo);
			ord.setValue("PartCode_", product.getString("Code_"));
			if (EnableTranDetailCW.isOn(this)) {
				// 表身库存
				ord.setValue("CWCode_", product.getString("CWCode_")); 
			} else {
				// 表头库存
				ord.setValue("CWCode_", ord.head().getString("WHCode_"));
			}
			ord.setValue("Final_", false);
			ord.setValue("IsFree_", ord.getDouble("SpareNum_") > 0);
			// 单身交期取单据日期后3天
			ord.setValue("OutDate_", ord.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
			ord.setValue("CurStock_", product.getDouble("Stock_"));

			ord.setValue("Remark_", ord.getString("Remark_"));
			if (ord.getDouble("Rate1_") == 0)
				ord.setValue("Rate1_", 1);
			ord.setValue("Num1_", ord.getDouble("Num_") / ord.getDouble("Rate1_"));

			// 计算赠品数量
			ord.setValue("SpareNum_", spareStatus ? ord.getDouble("Num_") : 0);
			// 计算赠品金额
			if (spareStatus)
				ord.setValue("OriAmount_", 0);
			else
				ord.setValue("OriAmount_", ord.getDouble("OriUP_") * ord.getDouble("Num_"));
			
			// OrdH资料表头proof_num_客注单号栏位
			ord.head().setValue("proof_num_", dataIn.getString("proof_num_"));
			
			DataSet dataOut = ((TAppTranOD_modify)Application.getBean(handle, TAppTranOD_modify.class)).execute(handle, ord);
			if (dataOut.state() != 1)
				throw new WorkingException(dataOut.message());
			tx.commit();
		} catch (Exception e) {
			return new DataSet().setMessage(e.getMessage());
		}
		return new DataSet().setState(1);
	}

}
