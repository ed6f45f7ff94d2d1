/*
 * Turns an externally supplied sales order, keyed by the customer's own order number (ManageNo_),
 * into a system sales order, and offers two lookups for the same caller. append rejects a
 * ManageNo_ that is already imported and fills the header with defaults: receiver, warehouse,
 * department, currency, rate and fixed flags. It then fills each line from PartInfo and hands the
 * whole dataset to TAppTranOD_append, returning only the new TBNo_. getLogistics returns an
 * order's TBNo_ and FastMail_ by ManageNo_, and checkCusCode reports whether a customer code
 * exists. Every SQL statement is built by string formatting, with caller text passed through
 * safeText.
 */
package com.sytenix.ord.utils;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.ord.services.TAppTranOD_append;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.stock.bo.GetStockDetail;

@Component("tranod")
@Description(value = "此服务为东岳定制，暂未使用")
public class ApiTranOD_GuangLian implements IService {

    @Autowired
    public CurrencyRate currencyRate;

    public DataSet append(IHandle handle, DataSet dataIn) throws DataException {
	DataRow headIn = dataIn.head();
	String manageNo = headIn.getString("ManageNo_");
	DataValidateException.stopRun(Lang.as("客户订单号不允许为空！"), Utils.isEmpty(manageNo));

	MysqlQuery query = new MysqlQuery(handle);
	query.add("select TBNo_ from %s", "OrdH");
	// Rows with Status_ of -1 or lower are ignored, so such an order does not block a new import
	// under the same ManageNo_.
	query.add("where CorpNo_='%s' and ManageNo_='%s' and Status_>-1", handle.getCorpNo(), safeText(manageNo));
	query.openReadonly();
	if (!query.eof()) {
	    String errmsg = String.format(Lang.as("客户订单号 %s 已导入，系统单号：%s，不允许重复导入！"), manageNo, query.getString("TBNo_"));
	    DataValidateException.stopRun(errmsg, true);
	}
	// The receiver defaults to the ordering customer, overwriting any RecCode_ the caller sent.
	headIn.setValue("RecCode_", headIn.getString("CusCode_"));

	// The default warehouse is kept in whCode because lines use it when per-line warehouse control
	// is off.
	String whCode = Application.getBean(DefaultCWCode.class).getValue(handle);
	headIn.setValue("WHCode_", whCode);

	// getHeadOutElseThrow makes the whole append fail when no default department can be resolved
	// for the OD type.
	String deptCode = AdminServices.TAppTBOptions.DeptDefault.callLocal(handle,
		DataRow.of("TB_", TBType.OD.name(), "TBName_", Lang.as("销售订单")))
		.getHeadOutElseThrow().getString("DeptCode_");
	headIn.setValue("DeptCode_", deptCode);

	// With the FrmCurrencyRate menu on, currency follows the customer record, and an unknown
	// customer throws CusNotFindException. Otherwise the default currency is used.
	if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
	    CusInfoEntity cache = EntityQuery.findOne(handle, CusInfoEntity.class, headIn.getString("CusCode_"))
		    .orElseThrow(() -> new CusNotFindException(headIn.getString("CusCode_")));
	    headIn.setValue("Currency_", cache.getCurrency_());
	} else
	    headIn.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
	// When the currency has no CurrencyHeadEntity row, the rate falls back to 1.0.
	headIn.setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class, headIn.getString("Currency_"))
		.map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
	// These header values are set unconditionally, so any values the caller sent for them are
	// replaced.
	headIn.setValue("Final_", false);
	headIn.setValue("PayType_", 1);
	headIn.setValue("Tax_", 0);
	headIn.setValue("Status_", 0);
	headIn.setValue("MakeToMK_", false);

	// Read once, it decides for every line whether CWCode_ comes from the part or from whCode.
	boolean cwCtrl = EnableTranDetailCW.isOn(handle);
	// Any stopRun failure inside this loop throws before TAppTranOD_append is called, so one bad
	// line stops the whole import.
	while (dataIn.fetch()) {
	    String partCode = dataIn.getString("PartCode_");
	    DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));
	    MysqlQuery cdsTmp = new MysqlQuery(handle);
	    cdsTmp.add("select Code_,Desc_,Spec_,BoxNum_,BoxUnit_,Unit_,CWCode_,UPControl_ from %s", "PartInfo");
	    cdsTmp.add("where CorpNo_='%s' and Code_='%s'", handle.getCorpNo(), safeText(partCode));
	    cdsTmp.openReadonly();
	    DataValidateException.stopRun(String.format(Lang.as("商品编号 %s 在系统中不存在！"), partCode), cdsTmp.eof());
	    DataValidateException.stopRun(String.format(Lang.as("商品编号 %s 在系统中已停用！"), partCode),
		    cdsTmp.getInt("Used_") == 2);
	    // Desc_ and Spec_ keep the caller's values when present, while unit fields always come
	    // from PartInfo.
	    if (!dataIn.current().hasValue("Desc_"))
		dataIn.setValue("Desc_", cdsTmp.getString("Desc_"));
	    if (!dataIn.current().hasValue("Spec_"))
		dataIn.setValue("Spec_", cdsTmp.getString("Spec_"));
	    dataIn.setValue("Unit_", cdsTmp.getString("Unit_"));
	    dataIn.setValue("Unit1_", cdsTmp.getString("BoxUnit_"));
	    // A BoxNum_ of 0 becomes 1 to keep the division below defined. For example, Num_ 24 with
	    // BoxNum_ 12 gives Num1_ 2, and with BoxNum_ 0 gives Num1_ 24.
	    dataIn.setValue("Rate1_", cdsTmp.getDouble("BoxNum_") == 0 ? 1 : cdsTmp.getDouble("BoxNum_"));
	    dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));
	    // The line is priced undiscounted: Num_ 10 at OriUP_ 3.5 gives OriAmount_ 35.
	    dataIn.setValue("GoodUP_", dataIn.getDouble("OriUP_"));
	    dataIn.setValue("Discount_", 1);
	    dataIn.setValue("OriAmount_", dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
	    // A line with a nonzero SpareNum_ carries no amount.
	    if (dataIn.getDouble("SpareNum_") != 0)
		dataIn.setValue("OriAmount_", 0);
	    if (cwCtrl)
		dataIn.setValue("CWCode_", cdsTmp.getString("CWCode_"));
	    else
		dataIn.setValue("CWCode_", whCode);
	    dataIn.setValue("MakeNum_", 0);
	    dataIn.setValue("InNum_", 0);
	    // Stock is read after CWCode_ is set, so it reflects the warehouse chosen just above.
	    dataIn.setValue("CurStock_", GetStockDetail.getStockNum(handle, partCode, dataIn.getString("CWCode_")));
	    dataIn.setValue("UPControl_", cdsTmp.getInt("UPControl_"));
	}
	DataSet data = Application.getBean(handle, TAppTranOD_append.class).execute(handle, dataIn);
	String tbNo = data.head().getString("TBNo_");

	// A fresh dataset returns only the new number, message and state 1, not the saved order data.
	DataSet dataSet = new DataSet();
	dataSet.head().setValue("TBNo_", tbNo);
	return dataSet.setMessage(Lang.as("销售订单创建成功")).setState(1);
    }

    @Description("获取订单物流单号")
    public DataSet getLogistics(IHandle handle, DataSet dataIn) throws DataValidateException {
	DataRow headIn = dataIn.head();
	String manageNo = headIn.getString("ManageNo_");
	DataValidateException.stopRun(Lang.as("客户订单号不允许为空！"), Utils.isEmpty(manageNo));

	MysqlQuery query = new MysqlQuery(handle);
	query.add("select TBNo_,FastMail_ from %s", "OrdH");
	// Unlike append, this lookup applies no Status_ filter.
	query.add("where CorpNo_='%s' and ManageNo_='%s'", handle.getCorpNo(), safeText(manageNo));
	query.openReadonly();
	// An unknown ManageNo_ is an error here, whereas checkCusCode reports absence as a normal
	// result.
	DataValidateException.stopRun(Lang.as("客户订单号不存在"), query.eof());
	return query.setState(1).disableStorage();
    }

    @Description("检查客户代码是否存在")
    public DataSet checkCusCode(IHandle handle, DataSet dataIn) throws DataValidateException {
	DataRow headIn = dataIn.head();
	String cusCode = headIn.getString("CusCode_");
	DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));

	MysqlQuery query = new MysqlQuery(handle);
	query.add("select Code_,ShortName_ from %s", "cusinfo");
	query.add("where CorpNo_='%s' and Code_='%s'", handle.getCorpNo(), safeText(cusCode));
	query.openReadonly();
	DataSet dataSet = new DataSet();
	// Both outcomes return state 1, so the caller must read the boolean "result" from the head.
	if (query.eof()) {
	    dataSet.head().setValue("result", false);
	    dataSet.setMessage(Lang.as("客户代码不存在"));
	} else {
	    dataSet.head().setValue("result", true);
	    dataSet.setMessage(Lang.as("客户代码存在"));
	}
	return dataSet.setState(1).disableStorage();
    }

    // 转义外部传入的文本，避免拼接到SQL时被注入
    private static String safeText(String value) {
	// Each caller reaches this only after a stopRun emptiness check on the same value.
	return value.replace("\\", "\\\\").replace("'", "''");
    }

}
