/*
 * Handles sales return documents (header table TranB2H, body table TranB2B, type AG). It saves
 * drafts, confirms them, cancels confirmed ones, voids drafts, and serves lookup, print, import
 * and copy requests. Save and both status reversals gather stock and ledger deltas in an
 * UpdateManager and apply them with a single execute. Each public status entry point runs a
 * private worker inside a Transaction and commits only when the worker returns true. Queue,
 * cost-price and plugin follow-ups run after the transaction closes, driven by the head row the
 * worker leaves in dataOut. Security-code scanning keeps the partsecurity and transecurity tables
 * linked to return lines.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import com.sytenix.ord.entity.Ordsupplyb;
import com.sytenix.ord.utils.AppTranOutTool;
import com.sytenix.stock.forms.lotNo.LotNo_AG;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.ObjTypeAmountBook;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.services.book.data.ObjTypeAmountData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserAccreditVirautl;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.CusQuotationGrade;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.RecognitionIncome;
import site.diteng.common.admin.services.options.user.AllowBCCouponInput;
import site.diteng.common.admin.services.options.user.AllowBCMaxDiscount;
import site.diteng.common.admin.services.options.user.AllowMaxDiscountPrice;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllBusiness;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.queue.QueueCancelAR;
import site.diteng.common.ar.queue.QueueCancelCR;
import site.diteng.common.ar.queue.QueueCancelHistoryCR;
import site.diteng.common.ar.queue.QueueCreateAR;
import site.diteng.common.ar.queue.QueueCreateCR;
import site.diteng.common.ar.services.book.ARAmountBook;
import site.diteng.common.ar.services.book.CreditLineBook;
import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.CreditLineData;
import site.diteng.common.ar.utils.ArBook;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.cash.services.book.BankBook;
import site.diteng.common.cash.services.book.data.BankData;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.SvrLinkCard2;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.FlowList;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.TVirtualProduct;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.SalesUnitPriceField;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.retail.entity.Tranb2b;
import site.diteng.common.retail.entity.Tranb2h;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;

// 销售退货单
@Component
@Scope("prototype")
public class TAppTranAG extends CustomService {

    /**
     * Resolves user codes (sales, creator, updater, printer) into display names for download,
     * search, getDetailData and Search_CusAG.
     */
    @Autowired
    private UserList userList;
    /**
     * Formats header amounts per currency and supplies the default currency, both in Save and in
     * validateDiscount.
     */
    @Autowired
    public CurrencyRate currencyRate;

    // 更改单据状态(0撤消，1生效，-1作废)
    public boolean update_status() throws DataException {
        DataRow headIn = this.dataIn().head();

        // Status_ 单据状态(0撤消，1生效，-1作废)
        int status = headIn.getInt("Status_");
        // Dispatches on the requested Status_: 1 confirms, 0 cancels a confirmed document and -1
        // voids a draft. Any other value, for example 2, throws a DataValidateException naming the
        // value.
        return switch (status) {
            case 1 -> this.updateStatus1();
            case 0 -> this.updateStatus0();
            case -1 -> this.updateStatus3();
            default -> throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
        };
    }

    // 撤消已生效单据
    public boolean updateStatus0() throws DataException {
        // Guard from DitengCommon that runs before the document number is read or any transaction
        // is opened.
        DitengCommon.mrNotFinishLock(this);

        String tbNo = this.dataIn().head().getString("TBNo_");
        boolean result;
        // UpdateStatus0 makes every database change, so commit happens only on a true result. It
        // returns true or throws, and on a throw the try block closes the transaction without
        // committing.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            result = this.UpdateStatus0(cdsTranH, cdsTranB, tbNo);
            if (result) {
                tx.commit();
            }
        }

        // Routes the cancel follow-up from the head row UpdateStatus0 wrote. 手动建立 with PayAmount_
        // 0 queues nothing, 手动建立 with any other amount goes to QueueCancelAR, other types except
        // 历史结转 go to QueueCancelCR, and 历史结转 goes to QueueCancelHistoryCR. PayAmount_ is already
        // negated, so cash 100 arrives as -100 and counts as nonzero.
        if (result) {
            DataRow row = dataOut().head();
            CreateBillEnum createType = row.getEnum("createType", CreateBillEnum.class);
            double payAmount = row.getDouble("PayAmount_");
            if (createType == CreateBillEnum.手动建立 && payAmount == 0) {
            } else if (createType == CreateBillEnum.手动建立 && payAmount != 0) {
                SpringBean.get(QueueCancelAR.class).append(this, row);
            } else if (createType != CreateBillEnum.历史结转) {
                SpringBean.get(QueueCancelCR.class).append(this, row);
            } else {
                SpringBean.get(QueueCancelHistoryCR.class).append(this, row);
            }

            // 更新成本价
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
            // Under moving weighted average costing, queues a local cost-price recalculation for
            // this number with flag 0 (cancel). updateStatus1 queues the same job with flag 1.
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                CostPriceData data = new CostPriceData(tbNo, 0);
                QueueCostPrice queuePrice = SpringBean.get(QueueCostPrice.class);
                queuePrice.appendToLocal(this, data);
            }

            // 同步到U9
            Optional<Plugin_SearchU9> pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
            // Runs only when the Plugin_SearchU9 plugin is enabled, and passes 0 to mark a
            // cancellation.
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9(this, tbNo, 0);
            }
        }
        return result;
    }

    // 生效当前单据
    public boolean updateStatus1() throws DataException {
        // Same pre-check as updateStatus0. It runs before the lock, so a failure here never
        // touches the lock or transaction.
        DitengCommon.mrNotFinishLock(this);

        String tbNo = this.dataIn().head().getString("TBNo_");
        boolean result = false;

        // The lock name joins corp number and document number with a dot in the TranAGProcess
        // namespace. Two confirmations of the same document in the same corp therefore wait on one
        // another.
        String lockKey = String.join(".", this.getCorpNo(), tbNo);
        DataRow row;
        try (Locker locker = new Locker(TranAGProcess.class.getSimpleName(), lockKey)) {
        	try (Transaction tx = new Transaction(this)) {
                // The lock is requested inside the open transaction with a 7000 timeout argument.
                // If it is not granted, the confirm fails with a retry message and nothing is
                // written.
                if (!locker.requestLock("updateStatus1", 7000)) {
                    throw new DataQueryException(Lang.as("%s 生效失败，请稍后重试"), tbNo);
                }

                // TranAGProcess does the actual confirmation. It gets a copy of this request's
                // head and its updateFinal result decides the commit. Its message and WorkFlow_
                // flag are copied back to this service's output.
                TranAGProcess obj = Application.getBean(this, TranAGProcess.class);
                obj.dataIn().head().copyValues(this.dataIn().head());
                result = obj.updateFinal(tbNo);
                
                // When the process output has WorkFlow_, the caller sees WorkFlow_ true and the
                // post-confirm steps further down are skipped.
                if (obj.dataOut().head().hasValue("WorkFlow_")) {
                	this.dataOut().head().setValue("WorkFlow_", true);
                }
                dataOut().setMessage(obj.dataOut().message());
                if (result) {
                    tx.commit();
                }
                // Captured before the lock and transaction close, so the follow-ups below read the
                // confirmed values after commit.
                row = obj.dataOut().head();
            }
        }

        boolean workFlow = row.hasValue("WorkFlow_");
        // 生效后创建相关业务
        if (!workFlow && result) {
            // Income recognition mode of the customer decides which receivable queue runs after a
            // confirm.
            boolean isImmediately = FinanceTools2.getIncome(this, row.getString("CusCode_"))
                    == RecognitionIncome.IncomeEnum.销售即确认收入;

            // 按收入确认方式及付款金额建立应收
            if (isImmediately || row.getDouble("PayAmount_") != 0) {
                // With immediate income the CR queue always runs. Otherwise the AR queue runs only
                // when PayAmount_ is nonzero. Example: not immediate and PayAmount_ 50 goes to
                // QueueCreateAR; not immediate and 0 queues nothing; immediate with any amount
                // goes to QueueCreateCR.
                if (!isImmediately && row.getDouble("PayAmount_") != 0) {
                    SpringBean.get(QueueCreateAR.class).append(this, row);
                } else {
                    SpringBean.get(QueueCreateCR.class).append(this, row);
                }
            }

            // 更新成本价
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
            // Flag 1 tells the cost-price queue this is a confirmation.
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                CostPriceData data = new CostPriceData(tbNo, 1);
                QueueCostPrice queuePrice = SpringBean.get(QueueCostPrice.class);
                queuePrice.appendToLocal(this, data);
            }

            // 同步到U9
            Optional<Plugin_SearchU9> pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
            // Passes 1 so the plugin syncs a confirmed document.
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9(this, tbNo, 1);
            }
        }
        return result;
    }

    // 作废单据
    public boolean updateStatus3() throws DataException {
        // Voids a draft. The security-code unlink below runs in the same transaction, so it
        // commits or is lost together with the status change.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            String tbNo = this.dataIn().head().getString("TBNo_");
            boolean result = this.UpdateStatus3(cdsTranH, cdsTranB, tbNo);

            // 启用防伪码菜单时修改防伪码表数据
            if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                // Clears AGNo_/AGIt_ on every security code that points to this return. It runs
                // whether or not the return had any scans.
                this.changePartSecurity(tbNo);
            }

            if (result) {
                tx.commit();
            }
            return result;
        }
    }

    /**
     * Loads one return for the editing screen. The head is copied from TranB2H plus display names,
     * and every body line gets derived fields. An empty TBNo_ is rejected before any query runs.
     */
    public boolean download() throws TBNoNotFindException, DataValidateException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        DataRow headIn = dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
        }

        // allowEof is false, so an unknown number raises TBNoNotFindException instead of returning
        // an empty form.
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        this.dataOut().head().copyValues(cdsTranH.current());

        // One batch cache serves the customer, receiver and collecting-corp short names, because
        // all three codes are customer records.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut().head().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));
        dataOut().head().setValue("RecName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("RecCode_")));
        dataOut().head().setValue("FastName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("FastCorpNo_")));

        String salesCode = cdsTranH.getString("SalesCode_");
        dataOut().head().setValue("SalesName_", userList.getName(salesCode));

        String appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", userList.getName(appUser));

        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", userList.getName(updateUser));

        dataOut().appendDataSet(cdsTranB);

        // 增加仓库备注
        BatchCache<StockCWListEntity> cwList = EntityQuery.findBatch(this, StockCWListEntity.class);
        // 收货单位
        if (dataOut().head().hasValue("RDCode_")) {
        	BatchCache<ReceiveDispatchEntity> findBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
        	dataOut().head().setValue("RDName_", 
        			findBatch.getOrDefault(ReceiveDispatchEntity::getName_, dataOut().head().getString("RDCode_")));
        }
       
        // Walks the output rows in place, adding display-only values; nothing here is written back
        // to the tables.
        dataOut().first();
        while (!dataOut().eof()) {
        	var Num1_ = dataOut().getDouble("Num1_");
        	var Rate1_ = dataOut().getDouble("Rate1_");
            // Fills a missing secondary quantity as Num_ / Rate1_ rounded to three decimals.
            // Example: Num_ 10 and Rate1_ 3 give 3.333. A zero Rate1_ skips the division.
            if (Num1_ == 0 && Rate1_ != 0) {
            	dataOut().setValue("Num1_", Utils.roundTo(dataOut().getDouble("Num_") / dataOut().getDouble("Rate1_"), -3));
            }

            // A line counts as free whenever any spare (gift) quantity is recorded.
            dataOut().setValue("IsFree_", dataOut().getDouble("SpareNum_") > 0);
            // 增加备注
            dataOut().setValue("CWRemark", cwList.getOrDefault(StockCWListEntity::getRemark_, dataOut().getString("CWCode_")));
            
            // For export with the OEM_214021 option on, quantity and amount are sign-flipped.
            // Example: Num_ 5 and OriAmount_ 40 become -5 and -40.
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class) 
            	&& headIn.getBoolean("isExport")) {
        		dataOut().setValue("Num_", -dataOut().getDouble("Num_"));
        		dataOut().setValue("OriAmount_", -dataOut().getDouble("OriAmount_"));
        	}
            
            dataOut().next();
        }
        return true;
    }

    /**
     * Builds an export set for several returns at once: the handle's corp, the TBNo_ values of the
     * given rows, and header and body joined line by line.
     */
    public DataSet download_214021(IHandle handle, DataSet dataSet) throws TBNoNotFindException, DataException {
    	List<String> items = new ArrayList<>();
    	dataSet.first();
    	// Collects every row's TBNo_. A set with no rows stops with a validation error before
    	// querying.
    	while (dataSet.fetch()) {
    		items.add(dataSet.getString("TBNo_"));
    	}
    	if (items.isEmpty()) {
    		throw new DataValidateException(Lang.as("需要导出的单号为空！"));
    	}
    	
    	// byRange limits h.TBNo_ to the collected numbers and byField pins the corp, so returns of
    	// other corps never appear.
    	BuildQuery f = new BuildQuery(handle);
    	
    	f.byField("h.CorpNo_", handle.getCorpNo());
    	f.byRange("h.TBNo_", items.toArray(new String[0]));
    	
    	f.add("select h.CusCode_,h.TBNo_,h.TBDate_,b.Desc_,b.Spec_,");
    	f.add("b.Unit_,b.Num_,b.OriUP_,b.OriAmount_,b.Remark_");
    	f.add("from %s h", "TranB2H");
    	f.add("inner join  %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB2B");
    	
    	MysqlQuery cdsTranB = f.open();
    	if (cdsTranB.eof()) {
    		throw new DataQueryException(Lang.as("没有需要导出的销售退货单明细！"));
    	}
    	while (cdsTranB.fetch()) {
    		BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
    		cdsTranB.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranB.getString("CusCode_")));
    		
    		// Spec_ is split on commas: the third piece becomes Spec and the second becomes
    		// ConfigML. Example: "a,b,c" gives Spec "c" and ConfigML "b". "a,b" keeps Spec "a,b"
    		// with ConfigML "b", and "a" gives Spec "a" with ConfigML empty.
    		String[] arr = cdsTranB.getString("Spec_").split(",");
    		if (arr.length > 2) {
    			cdsTranB.setValue("Spec", arr[2]);
    		} else {
    			cdsTranB.setValue("Spec", cdsTranB.getString("Spec_"));
    		}
    		
    		if (arr.length > 1) {
    			cdsTranB.setValue("ConfigML", arr[1]);
    		} else {
    			cdsTranB.setValue("ConfigML", "");
    		}
    		
    		// Quantities and amounts are exported negated, matching the sign flip download applies
    		// for the same option.
    		cdsTranB.setValue("Num_", -cdsTranB.getDouble("Num_"));
    		cdsTranB.setValue("OriAmount_", -cdsTranB.getDouble("OriAmount_"));
    	}
    	// setState(1) marks the result as successful and returns the same query as the service
    	// result.
    	return cdsTranB.setState(1);
    }

    public boolean Save() throws DataException {
    	DataSet dataIn = this.dataIn();
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        // 加锁
        String key = String.join(",", this.getCorpNo(), tbNo);
		// Save runs under a lock named corp number and document number joined by a comma in the
		// Tranb2h namespace. For a new document tbNo is still empty here, so the key is the corp
		// number followed by a comma.
		try (Locker lock = new Locker(Tranb2h.class.getSimpleName(), key)) {
			try (Transaction tx = new Transaction(this)) {
				// The lock is requested after the transaction opens with a 3000 timeout argument.
				// Failing to get it throws WorkingException and nothing is saved.
				if (!lock.requestLock("advanceRollback", 3000)) {
					throw new WorkingException("网络异常，请重新操作");
				}

				// Rejects in this order: an input marked Final_, a PayType_ other than 1 (monthly
				// settlement), and a collecting corp equal to the customer.
				if (headIn.getBoolean("Final_")) {
					throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
				}
				
				if (headIn.getInt("PayType_") != 1) {
					throw new DataValidateException(Lang.as("收款方式错误，系统只支持月结收款方式！"));
				}

				if (headIn.getString("FastCorpNo_").equals(headIn.getString("CusCode_"))) {
					throw new DataValidateException(Lang.as("代收企业不能与客户代码相同"));
				}
				
				// Warehouse control mode decides later whether the header warehouse or each line's
				// warehouse is stored on the lines.
				TWHControl whs = TWHControl.getWHControl(this);
				
				// The customer must exist in cusinfo and have SalesMode_ 0 (wholesale). Otherwise
				// the save stops before the price, collecting-corp and box-sale checks run.
				MysqlQuery cdsCus = new MysqlQuery(this);
				cdsCus.add("select Code_,SalesMode_ from %s where CorpNo_=N'%s' and Code_=N'%s'",
				        "cusinfo", getCorpNo(), headIn.getString("CusCode_"));
				cdsCus.open();
				
				if (cdsCus.eof()) {
				    throw new DataQueryException(Lang.as("客户代码不存在，请检查您的输入或退出系统再试一次！"));
				}
				
				if (cdsCus.getInt("SalesMode_") != 0) {
				    throw new DataValidateException(Lang.as("该客户不是批发客户，不允许执行！"));
				}
				
				// 判断单价是否异常
				this.validateDiscount();
				
				// 代收企业
				this.validateFastCorpNo(headIn.getString("FastCorpNo_"));
				
				// 处理套包销售数量
				TranBCSave.validateBoxSales(this, dataIn);
				
		        // A brand-new return gets its number from BuildTBNo for type AG. All rows written
		        // below use this number.
		        if ("".equals(tbNo)) {
		            tbNo = BuildTBNo.CreateOfTB(this, TBType.AG);
		        }
	
	            MysqlQuery cdsTranH = new MysqlQuery(this);
	            MysqlQuery cdsTranB = new MysqlQuery(this);
	            
	            // allowEof is true, so a new number yields an empty header that is appended below,
	            // while an existing one is edited.
	            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
	
	            // Status_ 1 means the return is already confirmed, so it cannot be overwritten by
	            // a draft save.
	            if (!cdsTranH.eof() && cdsTranH.getInt("Status_") == 1) {
	                throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));
	            }
	
	            // New headers get fresh ID_ and UpdateKey_ GUIDs, the creator and creation time,
	            // and Tax_ 0. That zero Tax_ lets the tax step near the end compute the tax when
	            // the input Tax_ is also 0.
	            if (cdsTranH.eof()) {
	                cdsTranH.append();
	                cdsTranH.setValue("ID_", Utils.newGuid());
	                cdsTranH.setValue("UpdateKey_", Utils.newGuid());
	                cdsTranH.setValue("AppUser_", this.getUserCode());
	                cdsTranH.setValue("AppDate_", new Datetime());
	                cdsTranH.setValue("Tax_", 0);
	            } else {
	                cdsTranH.edit();
	            }
	
	            cdsTranH.setValue("CorpNo_", this.getCorpNo());
	            // Copies the editable header fields from the input. Amount_, TOriAmount_ and
	            // BoxAmount_ set here are overwritten with body totals before the final post.
	            cdsTranH.copyRecord(headIn, ("TBDate_,CusCode_,RecCode_,SalesCode_,ManageNo_,"
	                    + "Remark_,Status_,Currency_,ExRate_,TOriAmount_,Logistics_,FastMail_,"
	                    + "BankName_,FastCorpNo_,Final_,CusBGNo_,PayType_,CashAmount_,RDCode_").split(","));
	            // 收货单位为空时默认为客户
	            if ("".equals(Utils.trim(cdsTranH.getString("RecCode_")))) {
	                // A blank receiver (after trim) falls back to the customer code, so RecCode_
	                // is never stored empty.
	                cdsTranH.setValue("RecCode_", cdsTranH.getString("CusCode_"));
	            }
	
	            cdsTranH.setValue("TaxRate_", headIn.getDouble("TaxRate_"));
	            cdsTranH.setValue("TB_", TBType.AG.name());
	            cdsTranH.setValue("TBNo_", tbNo);
	            // Provisional totals taken from the client. The second header post replaces
	            // Amount_ and BoxAmount_ with values summed from the saved lines.
	            cdsTranH.setValue("Amount_", headIn.getDouble("Amount_"));
	            cdsTranH.setValue("BoxAmount_", headIn.getDouble("BoxAmount_"));
	            cdsTranH.setValue("HistAmount_", headIn.getDouble("HistAmount_"));
	            cdsTranH.setValue("BankAmount_", headIn.getDouble("BankAmount_"));
	            cdsTranH.setValue("FastAmount_", headIn.getDouble("FastAmount_"));
	            cdsTranH.setValue("ERPControl_", 0);
	            cdsTranH.setValue("Profit_", 0);
	            cdsTranH.setValue("UpdateUser_", this.getUserCode());
	            cdsTranH.setValue("UpdateDate_", new Datetime());
	            
	            // Takes the header warehouse from the input when given. Under the no-warehouse
	            // mode it is then forced to a fixed localized label, so WHCode_ is never empty in
	            // that mode.
	            if (headIn.hasValue("WHCode_"))
	            	cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
	            //如果仓库方式为不管理
	            if(whs.equals(TWHControl.whcNone))
	            	cdsTranH.setValue("WHCode_", Lang.as("仓库"));
	            
	            // The header is posted before the lines so it exists for the body inserts and
	            // UpdateManager. It is edited and posted again after totals are known.
	            cdsTranH.post();
	
	            // Applies to every mode: even body-level warehouse control needs a header
	            // warehouse, because whcNone and whcHead lines copy it.
	            String WHCode = cdsTranH.getString("WHCode_");
	            if ("".equals(WHCode)) {
	                throw new DataValidateException(Lang.as("仓别不允许为空"));
	            }
	
	            // Collects pre-shipment (MrpNumStockData) deltas for the book month of TBDate_.
	            // Nothing reaches the stock books until um.execute after all lines are rebuilt.
	            UpdateManager um = new UpdateManager(this);
	            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
	            um.addBook(new StockTotalBook());
	
	            // 启用客户报价等级时重新取价
	            boolean isOrderCurrency = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
	            // Repricing happens only when the currency menu is not enabled and customer
	            // quotation grades are set to "on".
	            boolean allowCusQuotationGrade = "on".equals(Application.getBean(CusQuotationGrade.class).getValue(this));
	            if (!isOrderCurrency && allowCusQuotationGrade) {
	                String cusCode = headIn.getString("CusCode_");
	                GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
	                // Pre-loads customer prices only for input lines whose It_ already exists in
	                // the stored body, the only lines that can be repriced.
	                dataIn.forEach(item -> {
	                    if (cdsTranB.locate("It_", item.getInt("It_"))) {
	                        price.prepare(item.getString("PartCode_"));
	                    }
	                });
	
	                dataIn.first();
	                while (dataIn.fetch()) {
	                    // Skips lines that are new, have an unchanged quantity, or carry a source
	                    // shipment BCNo_. Only existing manual lines whose quantity changed get a
	                    // new price.
	                    if (!cdsTranB.locate("It_", dataIn.getInt("It_")) || cdsTranB.getDouble("Num_") == dataIn.getDouble("Num_")
	                            || !"".equals(dataIn.getString("BCNo_"))) {
	                        continue;
	                    }
	                    // 重新调整含税及未税单价
	                    String partCode = dataIn.getString("PartCode_");
	                    // Price chain: quantity-tier customer price for the new Num_, then last
	                    // price, then base price, and finally the line's current OriUP_.
	                    double oriUP = price.of(partCode)
	                            .orGetCCPrice(dataIn.getDouble("Num_"))
	                            .orGetLastPrice()
	                            .orGetBasePrice()
	                            .orElse(dataIn.getDouble("OriUP_"));
	                    
	                    // Discount_ becomes oriUP / goodUP formatted to at most two decimals, or 1
	                    // when either is zero. Example: 8 over 10 gives 0.8. OriAmount_ is then 0
	                    // for gift lines, otherwise Num_ * OriUP_, e.g. 5 * 8 = 40.
	                    double goodUP = dataIn.getDouble("GoodUP_");
	                    dataIn.setValue("OriUP_", oriUP);
	                    // 原币单价
	                    if (oriUP == 0 || goodUP == 0) {
	                        dataIn.setValue("Discount_", 1);
	                    } else {
	                        dataIn.setValue("Discount_", Utils.formatFloat("0.##", oriUP / goodUP));
	                    }
	                    // 原币金额
	                    dataIn.setValue("OriAmount_", dataIn.getDouble("SpareNum_") > 0 ? 0 : dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
	                }
	            }
	
	            // 删除原单身，并还原预出货数量
	            cdsTranB.first();
	            while (cdsTranB.fetch()) {
	                MrpNumStockData data = um.add(new MrpNumStockData());
	                data.setDate(cdsTranH.getFastDate("TBDate_"));
	                data.setCwCode(cdsTranB.getString("CWCode_"));
	                data.setPartCode(cdsTranB.getString("PartCode_"));
	                // Lines linked to a source shipment never change pre-shipment, either here or
	                // when inserted.
	                if (cdsTranB.getString("BCNo_") == null || "".equals(cdsTranB.getString("BCNo_"))) {
	                    data.setOrdNum(cdsTranB.getDouble("Num_"));
	                }
	                cdsTranB.delete();
	            }

	            // 若折扣为0则默认设为1
	            dataIn().forEach(item -> {
	            	// A zero discount is stored as 1 (no discount), so later amount and ratio
	            	// maths never see 0.
	            	var Discount_ = item.getDouble("Discount_");
	                if (Discount_ == 0) {
	                    item.setValue("Discount_", 1);
	                }
	            });
	            
	            // Lot-number service used for lines copied from a shipment whose part tracks lots.
	            LotNo_AG bean = Application.getBean(this, LotNo_AG.class);
	            
	            // More than 500 body rows stops the save before any line is inserted.
	            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"),
	            		dataIn.size() > 500);
	            
	            double toriAmount = 0;
	            double boxOriAmount = 0;
	            
	            dataIn().first();
	            while (dataIn().fetch()) {
	            	// A Num_ that is present but not numeric aborts the whole save. Lines already
	            	// appended are lost with the uncommitted transaction.
	            	DataValidateException.stopRun(Lang.as("【数量】只能是数值类型"), 
	            			dataIn.current().hasValue("Num_") && Utils.isNotNumeric(dataIn.getString("Num_")));
	            	
	                cdsTranB.append();
	                cdsTranB.setValue("CorpNo_", this.getCorpNo());
	                cdsTranB.setValue("TBNo_", tbNo);
	                cdsTranB.copyRecord(dataIn().current(), ("PartCode_,CusPart_,Desc_,Spec_,Unit_,Unit1_,SpareNum_,GoodUP_,Discount_,OriUP_,"
	                        + "OriAmount_,UPControl_,Remark_,Final_,CusBGNo_,CusBGIt_,ManageNo_").split(","));
	                // 增加销售箱单价
	                cdsTranB.setValue("BoxOriUP_", dataIn().getDouble("BoxOriUP_"));
	                cdsTranB.setValue("BoxOriAmount_", dataIn().getDouble("BoxOriAmount_"));
	
	                // It_ is rebuilt from the input order (recNo), so saved lines are renumbered
	                // 1..n each time.
	                cdsTranB.setValue("It_", dataIn().recNo());
	                cdsTranB.setValue("Num_", dataIn().getDouble("Num_"));
	                cdsTranB.setValue("SPNo_", dataIn().getString("SPNo_"));
	                // Lines from a source shipment keep BCNo_/BCIt_ and skip the warehouse
	                // existence check that manual lines get.
	                if (dataIn().current().hasValue("BCNo_")) {
	                    cdsTranB.setValue("BCNo_", dataIn().getString("BCNo_"));
	                    cdsTranB.setValue("BCIt_", dataIn().getInt("BCIt_"));
	                    // 料品启用批号管理时，按来源单据的批号明细生成退货批号
	                    if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class) 
	                    	&& headIn.hasValue("appendBC")
	                    	&& bean.isUseLotNo(this, dataIn.getString("PartCode_"))) {
	                        // tbNo may be reassigned for new documents, so a separate variable is
	                        // needed for use inside the lambda. Each lot detail row of the source
	                        // document and part becomes a return lot row with the same lot,
	                        // quantity and source number.
	                        String agNo = tbNo;
	                        EntityMany<LotNoDetailEntity> entity = EntityMany.open(this, LotNoDetailEntity.class, 
	                        	(SqlWhere where) -> where.eq("PartCode_", dataIn.getString("PartCode_"))
	                        							.eq("TBNo_", dataIn.getString("BCNo_")));
	                        entity.forEach(item -> {
	                        	bean.save(agNo, item.getLotNo_(), 
	                        		cdsTranH.getFastDate("TBDate_"), 
	                        		dataIn.getString("PartCode_"), 
	                        		item.getNum_(), 
	                        		dataIn.getString("CWCode_"), 
	                        		item.getSrcNo_());
	                        });
	                    }
	                } else {
	                    // Manual lines must name a warehouse that StockCWListEntity finds. A
	                    // missing or disabled one stops the save.
	                    String cwCode = dataIn().getString("CWCode_");
	                    Optional<StockCWListEntity> entity = EntityQuery.findOne(this, StockCWListEntity.class, cwCode);
	                    // 检查仓别是否存在
	                    if (entity.isEmpty()) {
	                        throw new DataValidateException(Lang.as("仓别不存在或已禁用，不允许作业！"));
	                    }
	                }
	
	                cdsTranB.setValue("SalesScale_", dataIn().getDouble("SalesScale_"));
	                // 更新辅单位
	                if (dataIn().getDouble("Rate1_") != 0) {
	                    // A nonzero Rate1_ keeps the client's secondary unit. Otherwise Rate1_
	                    // becomes 1 and Num1_ equals Num_, so every line has a usable conversion.
	                    cdsTranB.setValue("Rate1_", dataIn().getDouble("Rate1_"));
	                    cdsTranB.setValue("Num1_", dataIn().getDouble("Num1_"));
	                } else {
	                    cdsTranB.setValue("Rate1_", 1);
	                    cdsTranB.setValue("Num1_", dataIn().getDouble("Num_"));
	                }
	
	                //赠品金额设为0
	                if (cdsTranB.getDouble("SpareNum_") != 0)
	                    cdsTranB.setValue("OriAmount_", 0);
	                // 根据仓库管理类型更新仓库
	                String tmp = cdsTranB.getString("CWCode_");
				    // whcNone and whcHead put the header warehouse on every line. whcBody requires
				    // the line's own non-blank warehouse, and other modes leave the value
				    // unchanged.
				    switch (whs) {
					case whcNone:
					case whcHead:
						cdsTranB.setValue("CWCode_", WHCode);
						break;
					case whcBody:
						if(!"".equals(Utils.trim(dataIn().getString("CWCode_"))))
				            cdsTranB.setValue("CWCode_", dataIn().getString("CWCode_"));
				        else
				        	throw new DataValidateException(Lang.as("单身仓别不允许为空"));
						break;
					default:
						break;
					}
	                //更新仓库后
	               if(!tmp.equals(cdsTranB.getString("CWCode_"))){
	            	   // When the switch changed the line's warehouse, lot detail rows for this
	            	   // part and document are moved to the new warehouse so lots and stock stay
	            	   // aligned.
	            	   EntityMany<LotNoDetailEntity> entity = 
	            			   EntityMany.open(this, LotNoDetailEntity.class, 
		                        (SqlWhere where) -> {
	            				   where.eq("PartCode_", cdsTranB.getString("PartCode_")); 
	            				   where.eq("TBNo_", cdsTranB.getString("TBNo_"));
	            			   });
	                   if (entity.isPresent()) {
	                	   entity.updateAll(item -> {
	                		   item.setCWCode_(cdsTranB.getString("CWCode_"));
	                	   });
	                   }
	               }
	
	                // 成本单价暂时设为0
	                cdsTranB.setValue("CostUP_", 0);
	                // Cost price starts at 0 for the line, and a new UpdateKey_ is issued on every
	                // save.
	                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
	                cdsTranB.post();
	
	                // 库存处理
	                String partCode = cdsTranB.getString("PartCode_");
	                double num = cdsTranB.getDouble("Num_");
	
	                {
	                    // Records -Num_ pre-shipment for lines without a source shipment. Deleting
	                    // the old line adds back +Num_, so re-saving with the same quantity nets
	                    // to 0.
	                    MrpNumStockData data = um.add(new MrpNumStockData());
	                    data.setDate(cdsTranH.getFastDate("TBDate_"));
	                    data.setCwCode(cdsTranB.getString("CWCode_"));
	                    data.setPartCode(partCode);
	                    if (cdsTranB.getString("BCNo_") == null || "".equals(cdsTranB.getString("BCNo_"))) {
	                        data.setOrdNum(num * -1.0);
	                    }
	                }
	
	                // Running totals of the posted values, taken after gift lines were zeroed, so
	                // free lines add nothing to OriAmount_.
	                toriAmount += cdsTranB.getDouble("OriAmount_");
	                boxOriAmount += cdsTranB.getDouble("BoxOriAmount_");
	            }
	
	            // Header totals are replaced with the line sums so they always match the saved
	            // body.
	            cdsTranH.edit();
	            // 更新人民币金额
	            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
	                // Without the currency menu both amounts equal the line sum.
	                cdsTranH.setValue("Amount_", toriAmount);
	                cdsTranH.setValue("TOriAmount_", toriAmount);
	            } else {
	                // With the currency menu, Amount_ is the sum formatted for the document
	                // currency and TOriAmount_ is the sum times ExRate_ in the default currency.
	                // Example: 100 at rate 7 gives 700.
	                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), toriAmount));
	                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), toriAmount * cdsTranH.getDouble("ExRate_")));
	            }
	            cdsTranH.setValue("BoxAmount_", boxOriAmount);
	            //微调税额
	            Double taxRate = cdsTranH.getDouble("TaxRate_");
	            // Tax is backed out of the tax-inclusive total: TOriAmount_ / (1 + rate) * rate to
	            // two decimals. Example: 113 at 0.13 gives 13.
	            String tax = Utils.formatFloat("0.##", (cdsTranH.getDouble("TOriAmount_") / (1 + taxRate)) * taxRate);
	            // When the stored Tax_ (0 for new headers) equals the input Tax_, the computed tax
	            // is used. A differing input Tax_ is kept as a manual adjustment.
	            if(cdsTranH.getDouble("Tax_") == headIn.getDouble("Tax_")) {
	            	cdsTranH.setValue("Tax_", tax);
	            }else {
	            	cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
	            }
	              
	            cdsTranH.post();
	            // Applies all pre-shipment deltas from the deleted and inserted lines at once,
	            // inside the same transaction as the rows.
	            um.execute();
	
	            dataOut().head().copyValues(cdsTranH.current());
	            dataOut().appendDataSet(cdsTranB);
	            
	            // Commits only after the header, lines, lot rows and stock deltas succeed. Any
	            // exception above leaves the transaction uncommitted.
	            tx.commit();
	        }
	        return true;
        } 
    }

    /**
     * An empty collecting corp skips the check. A non-empty one must be a known customer, else
     * CusNotFindException, and must use the wholesale mode (SalesMode_ 0).
     */
    private void validateFastCorpNo(String fastCorpNo) throws DataValidateException, CusNotFindException {
        if (!"".equals(fastCorpNo)) {
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            int salesMode = cl.get(fastCorpNo).orElseThrow(() -> new CusNotFindException(fastCorpNo))
                    .getSalesMode_();
            if (salesMode != 0) {
                throw new DataValidateException(
                        String.format(Lang.as("代收企业 %s 为零售流程，请您选择批发流程的代收企业！"), cl.getOrDefault(CusInfoEntity::getShortName_, fastCorpNo))
                );
            }
        }
    }

    // 来源出货单关联订单时，更新订单数量
    private void existsOD(UpdateOrd UpdateOrd, String BCNo, int BCIt, String PartCode, String CusCode, double Num) throws DataValidateException {
        // Looks up the source shipment line by part, number and item. No line, or a line without
        // OrdNo_, leaves orders untouched. Otherwise the order is updated for type AG with Num,
        // and the linked outsourced finished quantity is adjusted.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "TranB1B");
        ds.add("where CorpNo_='%s' and PartCode_='%s'", this.getCorpNo(), PartCode);
        ds.add("and TBNo_='%s' and It_=%s", BCNo, BCIt);
        ds.open();
        if (ds.eof())
            return;
        if (ds.getString("OrdNo_") != null && !"".equals(ds.getString("OrdNo_"))) {
            UpdateOrd.setCusCode(CusCode);
            UpdateOrd.setOrdNo(ds.getString("OrdNo_"), ds.getInt("OrdIt_"));
            UpdateOrd.ExecUpdate(PartCode, Num, TBType.AG.name());
            // 更新委外成品结存数量
            this.updateCC(ds.getString("OrdNo_"), ds.getInt("OrdIt_"), Num);
        }
    }

    // 调整委成结存品数量
    private void updateCC(String ordNo, int ordIt, double num) {
        //委成单身
        EntityOne<OrdBodyEntity> entityOne = EntityOne.open(this, OrdBodyEntity.class, ordNo, String.valueOf(ordIt));
        // Follows an order line to its CCNo_/CCIt_ supply line and adds num to FinishNum_.
        // Example: 20 plus 5 gives 25. A missing order line or empty CCNo_ changes nothing.
        if (entityOne.isEmpty())
            return;

        String ccNo = entityOne.get().getCCNo_();
        if (Utils.isEmpty(ccNo))
            return;

        int ccIt = entityOne.get().getCCIt_();
        EntityOne.open(this, Ordsupplyb.class, ccNo, String.valueOf(ccIt)).update(entity -> {
            entity.setFinishNum_(entity.getFinishNum_() + num);
        });
    }

    /**
     * Reloads both queries from scratch. Only lines whose part still exists in PartInfo are
     * returned because of the inner join. allowEof false turns a missing header into
     * TBNoNotFindException.
     */
    public void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean allowEof)
            throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB2H", this.getCorpNo(), tbNo);
        cdsTranH.open();
        if (!allowEof && cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        
        cdsTranB.clear();
        cdsTranB.add("select b.*,pi.DefaultCW_,pi.Brand_,pi.EnDesc_,pi.EnSpec_,pi.Class1_,pi.Class2_,pi.Class3_"
        		+ " from %s b", "TranB2B");
        cdsTranB.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranB.open();

        // 指定帐套带出来源订单号
        MysqlQuery query6 = new MysqlQuery(this);
        // For one fixed corp code, each line gets OrdNo_ from the matching shipment line (part
        // plus BCNo_). This loop leaves the body cursor at the end, so callers reset it before
        // iterating.
        if ("224005".equals(getCorpNo())) {
            while (cdsTranB.fetch()) {
            	query6.clear();
            	query6.add("select OrdNo_ from %s", "TranB1B");
                query6.add("where CorpNo_='%s' and PartCode_='%s' and TBNo_='%s'",
                		this.getCorpNo(), cdsTranB.getString("PartCode_"), cdsTranB.getString("BCNo_"));
                query6.open();
                if (query6.eof())
                    continue;
                cdsTranB.setValue("OrdNo_", query6.getString("OrdNo_"));
            }
        }
    }

    /**
     * Marks the customer's own purchase return (CusBGNo_) in the customer's linked corp with
     * IsReturn_ equal to this return's Final_. A confirmed return is required to exist there, or
     * DataQueryException is thrown.
     */
    public void UpdateBG(MysqlQuery cdsTranH) throws DataQueryException, CusNotFindException, DataValidateException {
        String CusCode = TAppCusShareBrand.GetCusVineCorp(this, cdsTranH.getString("CusCode_"));
        MysqlQuery cdsPurH = new MysqlQuery(this);
        cdsPurH.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", 
        		"TranA2H", CusCode, cdsTranH.getString("CusBGNo_"));
        cdsPurH.open();

        if (cdsPurH.eof())
            throw new DataQueryException(String.format(Lang.as("没有找到客户 %s 的退货单 %s ！"), cdsTranH.getString("CusCode_"), cdsTranH.getString("CusBGNo_")));

        cdsPurH.edit();
        cdsPurH.setValue("IsReturn_", cdsTranH.getBoolean("Final_"));
        cdsPurH.post();
    }

    // 新资料增加
    public boolean append() throws DataException {
        // Needs the insert right on sell.stock.return. Without it fail() returns false with a
        // message instead of throwing.
        if (!SecurityPolice.check(this, "sell.stock.return", "insert"))
            return this.fail(String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "append"));
        return this.Save();
    }

    // 旧资料修改
    public boolean modify() throws DataException {
        // Same path as append but needs the update right; both end in Save.
        if (!SecurityPolice.check(this, "sell.stock.return", "update"))
            return this.fail(String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "modify"));
        return this.Save();
    }

    /**
     * Lists returns of type AG in the current corp with optional filters, row visibility rules, a
     * row cap and an optional history window. Customer, receiver, salesperson and audit fields are
     * added per row.
     */
    public DataSet search(IHandle handle, DataSet dataIn) throws ServiceExecuteException {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("bh.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));
        }
        f.byField("bh.TB_", TBType.AG.name());
        if (headIn.hasValue("CusCode_")) {
            f.byField("bh.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("RecCode_")) {
            f.byField("bh.RecCode_", headIn.getString("RecCode_"));
        }
        if (headIn.hasValue("WHCode_")) {
            // Warehouse filter matches returns having any line in that warehouse. Backslashes and
            // quotes are doubled before the value is placed in the subquery.
            f.byParam(String.format("exists(select CWCode_ from %s where CorpNo_='%s' and TBNo_=bh.TBNo_ and CWCode_='%s')",
            		"TranB2B", this.getCorpNo(),
            		headIn.getString("WHCode_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("bh.TBNo_", headIn.getString("TBNo_"));
        }
        // With ShowAllCus the creator filter comes from the input. With ShowAllBusiness a user
        // sees customers assigned to them plus returns they created or sell. Otherwise only
        // returns they created or sell are listed.
        if (ShowAllCus.isOn(this)) {
            f.byField("bh.AppUser_", headIn.getString("AppUser_"));
        } else if (ShowAllBusiness.isOn(this)) {
            f.byParam(String.format("exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=bh.CusCode_ and SalesCode_='%s') or (bh.AppUser_='%s' or bh.SalesCode_='%s')",
                    "CusSales", this.getCorpNo(), this.getUserCode(), this.getUserCode(), this.getUserCode()));
        } else {
            f.byParam(String.format("(bh.SalesCode_=N'%s') or (bh.AppUser_=N'%s')", this.getUserCode(), this.getUserCode()));
        }

        if (headIn.hasValue("SalesCode_")) {
            f.byField("bh.SalesCode_", headIn.getString("SalesCode_"));
        }

        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"bh.TBNo_", "bh.CusCode_", "bh.Remark_", "bh.ManageNo_", "bh.PayRemark_"}, headIn.getString("SearchText_"));
        }
        
        if (headIn.hasValue("PayType_")) {
        	f.byField("bh.PayType_", headIn.getInt("PayType_"));
        }
        
        if (headIn.hasValue("FastMail_")) {
        	f.byField("bh.FastMail_", headIn.getString("FastMail_"));
        }

        if (headIn.hasValue("Status_")) {
            // Status_ above -2 matches exactly. -2 or lower lists every non-voided return (Status_
            // > -1).
            if (headIn.getInt("Status_") > -2) {
                f.byField("bh.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("bh.Status_>-1");
            }
        }
        
        boolean enableUserAccredit = PdmTools.enableUserAccredit(this);
        // MaxRecord_ defaults to 100. With user accreditation the query may fetch 50000 and
        // UserAccreditVirautl.filter trims to maxRecord after filtering by ObjType_.
        int maxRecord = headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 100;
        f.setMaximum(enableUserAccredit ? 50000 : maxRecord);
        
        Variant ADay = new Variant();
        // HideHistory fills ADay; when it applies, only returns dated within the last ADay days
        // are listed.
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("(bh.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())));
        
        // Left join plus group by TBNo_ adds the total body quantity per return; a return without
        // lines gets a null Num_.
        f.add("select bh.*,sum(bb.Num_) as Num_ from %s bh ", "TranB2H");
        f.add("left join %s bb on bh.CorpNo_=bb.CorpNo_ and bh.TBNo_=bb.TBNo_", "TranB2B");
        f.setOrderText("group by bh.TBNo_ order by bh.TBNo_,bh.TBDate_");
        var query6 = f.openReadonly();

        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(this, CusInfoEntity.class);
       
        query6.first();
        while (query6.fetch()) {
        	String cusCode = query6.getString("CusCode_");
        	String recCode = query6.getString("RecCode_");
        	// Known customers add ObjType_, CusName, CusType_ and SalesArea_; unknown codes show
        	// the code itself as CusName.
        	cusCache.get(cusCode).ifPresentOrElse(
                (entity) -> {
                	query6.setValue("ObjType_", entity.getObjType_());
                    query6.setValue("CusName", entity.getShortName_());
                    query6.setValue("CusType_", entity.getCusType_());
                    query6.setValue("SalesArea_", entity.getSalesArea_());
                },
                () -> query6.setValue("CusName", cusCode));
        	cusCache.get(recCode).ifPresentOrElse(
            		(entity) -> query6.setValue("RecName", entity.getShortName_()),
        			() -> query6.setValue("RecName", recCode));
        
            String salesCode = query6.getString("SalesCode_");
            query6.setValue("SalesName_", userList.getName(salesCode));
            
            // Status_ 2 rows fetch the workflow audit text, with each "<br>" replaced by "&nbsp;".
            if (query6.getInt("Status_") == 2) {
                // 获取审核意见
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this,
                        DataRow.of("TBNo_", query6.getString("TBNo_"), "data", "")
                ).getHeadOutElseThrow().getString("result");

                query6.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        UserAccreditVirautl.filter(query6, "ObjType_", maxRecord);  
        // Storage is disabled on the returned set, marking it as a read-only list.
        return query6.setState(1).disableStorage();
    }

    /**
     * Fills the print view: head from the return, its customer and its receiver; body lines with
     * gift notes, price masking and order numbers. upControl stays null when the header is
     * missing, so lines are then not masked.
     */
    public boolean getDetailData() throws CusNotFindException {
        ReportOptions app = new ReportOptions(this);
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,h.SalesCode_,h.Currency_,");
        cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.FastMail_,h.WHCode_,h.TOriAmount_,h.CashAmount_,h.BankName_,");
        cdsTmp.add("h.BankAmount_,h.FastCorpNo_,h.FastAmount_,h.PayType_,h.AppDate_");
        cdsTmp.add("from %s h", "TranB2H");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", this.getCorpNo(), tbNo);
        cdsTmp.openReadonly();

        UserPriceControlEnum upControl = null;
        if (!cdsTmp.eof()) {
        	BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The customer's OutUPLevel_ decides the price visibility for this print. A customer
            // missing from the cache throws CusNotFindException.
            CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cdsTmp.getString("CusCode_"))
                    .orElseThrow(() -> new CusNotFindException(cdsTmp.getString("CusCode_")))
                    .getOutUPLevel_();
            upControl = app.getUpControl(outUPLevel);

            String recCode = cdsTmp.getString("CusCode_");
            // The receiver supplies contact, address and phone, falling back to the customer when
            // RecCode_ is empty. An unknown code throws.
            if (!"".equals(cdsTmp.getString("RecCode_")))
                recCode = cdsTmp.getString("RecCode_");

            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_,ERPCode_");
          	cdsAddr.add("from %s", "cusinfo");
            cdsAddr.add("where CorpNo_=N'%s' and Code_=N'%s'", this.getCorpNo(), recCode);
            cdsAddr.openReadonly();
            if (cdsAddr.eof()) {
                throw new CusNotFindException(recCode);
            }

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("RecCode_", cdsTmp.getString("RecCode_"));
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            // Phone prints Tel1_ when present, otherwise Mobile_.
            if (!"".equals(cdsAddr.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
            }
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));

            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", userList.getName(appUser));

            cdsTranH.setValue("AppDate_", cdsTmp.getDatetime("AppDate_"));

            String userCode = this.getUserCode();
            cdsTranH.setValue("PrintUser_", userList.getName(userCode));

            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("CorpNo_", this.getCorpNo());

            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName_", userList.getName(salesCode));

            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));

            cdsTranH.setValue("ERPCode_", cdsAddr.getString("ERPCode_"));

            // The payment summary is built only when prices are visible. PayType_ 0 prints the
            // full TOriAmount_ as cash; other types print CashAmount_ when nonzero.
            if (upControl != UserPriceControlEnum.upHide) {
                String str = "";
                if (cdsTmp.getInt("PayType_") == 0) {
                    str = String.format(Lang.as("现金付款 %s 元,  "), Utils.formatFloat("#,##0.00", cdsTmp.getDouble("TOriAmount_")));
                } else if (cdsTmp.getDouble("CashAmount_") != 0) {
                    str = String.format(Lang.as("现金付款 %s 元, "), Utils.formatFloat("#,##0.00", cdsTmp.getDouble("CashAmount_")));
                }

                if (cdsTmp.getDouble("BankAmount_") != 0) {
                    str += String.format(Lang.as("刷卡支付 %s 元, "), Utils.formatFloat("#,##0.00", cdsTmp.getDouble("BankAmount_")));
                }

                // A collecting-corp share is printed only when both the corp and FastAmount_ are
                // set. Its name comes from the customer cache, falling back to the code.
                if (!"".equals(cdsTmp.getString("FastCorpNo_")) && cdsTmp.getDouble("FastAmount_") != 0) {
                    str += String.format(Lang.as("%s代收 %s 元, "),
                    		cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("FastCorpNo_")),
                            Utils.formatFloat("#,##0.00", cdsTmp.getDouble("FastAmount_")));
                }

                // 计算累积余款
                double amount = FinanceTools.getAREndAmount(this, cdsTmp.getString("CusCode_"), cdsTmp.getString("Currency_"));
                // The AR balance is printed negated. Example: 500 from getAREndAmount prints
                // -500.00.
                str += String.format(Lang.as("累计余款：%s 元"), Utils.formatFloat("#,##0.00", -amount));
                cdsTranH.setValue("PayType", str);
            } else {
                cdsTranH.setValue("PayType", "");
            }

            // 根据品牌计算金额
            MysqlQuery cdsBrand = new MysqlQuery(this);
            // Sums line amounts per brand of the part. Example text: two spaces, the brand, then
            // its total and the yuan unit.
            cdsBrand.add("select p.Brand_,sum(b.OriAmount_) as BrandAmount_");
            cdsBrand.add("from %s b", "TranB2B");
            cdsBrand.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
            cdsBrand.add("where b.CorpNo_='%s' and b.TBNo_='%s' group by p.Brand_", this.getCorpNo(), tbNo);
            cdsBrand.openReadonly();
            StringBuilder brandRemark = new StringBuilder();
            while (cdsBrand.fetch()) {
                brandRemark.append("  ").append(cdsBrand.getString("Brand_"))
                        .append(Utils.floatToStr(cdsBrand.getDouble("BrandAmount_"))).append(Lang.as("元"));
            }
            cdsTranH.setValue("BrandRemark_", brandRemark.toString());
        }

        // Body lines are read separately from the header, so they print even when the header join
        // found nothing.
        cdsTmp.clear();
        cdsTmp.add("select pi.Remark_ as StContName_,pi.DefaultCW_,b.*");
        cdsTmp.add("from %s b", "TranB2B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s'", this.getCorpNo(), tbNo);
        cdsTmp.openReadonly();

        cdsTranB.appendDataSet(cdsTmp);
        cdsTranB.first();
        // A line whose spare quantity equals its full positive quantity is all gift and gets a
        // gift prefix on Remark_.
        while (cdsTranB.fetch()) {
            // 赠品增加备注
            if (cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_") && cdsTranB.getDouble("SpareNum_") > 0)
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTranB.getString("Remark_"));

            // 限制单价权限
            if (upControl == UserPriceControlEnum.upHide) {
                // Hidden price control zeroes every price column on the printed line.
                cdsTranB.setValue("OriAmount_", 0);
                cdsTranB.setValue("OriUP_", 0);
                cdsTranB.setValue("GoodUP_", 0);
                cdsTranB.setValue("Discount_", 0);
            }

            // 增加订单号
            String ordNo = "";
            // Lines with a source number get the order number through getOrdNo; others print an
            // empty OrdNo_.
            if (!"".equals(cdsTranB.getString("BCNo_")))
                ordNo = this.getOrdNo(cdsTranB.getString("BCNo_"), cdsTranB.getInt("BCIt_"));
            cdsTranB.setValue("OrdNo_", ordNo);
        }

        return true;
    }

    /**
     * Quotes one part for one customer. GoodUP is the part price in the field chosen by the
     * customer's OutUPLevel_, and OriUP is that price times the customer Discount_. Example: 100 *
     * 0.9 gives 90. An unknown customer returns true with no prices.
     */
    public boolean GetOutUP() throws DataValidateException, WorkingException {
    	MysqlQuery cdsTmp1 = new MysqlQuery(this);
    	MysqlQuery cdsTmp2 = new MysqlQuery(this);
        String CusCode = dataIn().head().getString("CusCode_");
        if ("".equals(CusCode)) {
            throw new DataValidateException(Lang.as("客户代码不允许为空！"));
        }
        String PartCode = dataIn().head().getString("PartCode_");
        if ("".equals(PartCode)) {
            throw new DataValidateException(Lang.as("料品编号不允许为空！"));
        }

        cdsTmp1.add("select OutUPLevel_,Discount_ from %s where CorpNo_=N'%s' and Code_=N'%s'",
        		"cusinfo", this.getCorpNo(), CusCode);
        cdsTmp1.open();
        if (!cdsTmp1.eof()) {
            double Discount = cdsTmp1.getDouble("Discount_");
            dataOut().head().setValue("Discount", cdsTmp1.getDouble("Discount_"));

            // --- 客户自定义商品价格
            SalesUnitPriceField upf = new SalesUnitPriceField(this);
            // OutUPLevel_ is used as an index into OutUPLevelEnum.values(), and
            // SalesUnitPriceField maps that level to a PartInfo column name used in the next
            // query.
            String OutUPLevel = upf.getFieldByLevel(CusInfoEntity.OutUPLevelEnum.values()[cdsTmp1.getInt("OutUPLevel_")]);

            cdsTmp2.add("select %s from %s where CorpNo_=N'%s' and Code_=N'%s'",
            		OutUPLevel, "PartInfo", this.getCorpNo(), PartCode);
            cdsTmp2.open();
            if (!cdsTmp2.eof()) {
            	dataOut().head().setValue("GoodUP", cdsTmp2.getDouble(OutUPLevel));
                // --- 客户自定义商品价格
                dataOut().head().setValue("OriUP", cdsTmp2.getDouble(OutUPLevel) * Discount);
            }
        }

        return true;
    }

    // 导入采购退货单资料
    public boolean Search_ImportFromCusBG() throws DataException {
        // Imports lines from a customer's purchase return kept in the customer's linked corp.
        // Permission is checked, the rows come from a remote call, and each line is remapped to
        // this corp's part data and prices. Mismatches are collected in the head fields PartError
        // and OriUPError.
        Variant Discount = new Variant();

        String cusCode = dataIn().head().getString("CusCode_");
        if ("".equals(cusCode)) {
            throw new DataValidateException(Lang.as("客户代码不允许为空！"));
        }

        String TBNo = dataIn().head().getString("TBNo_");
        if ("".equals(TBNo)) {
            throw new DataValidateException(Lang.as("单据编号不允许为空！"));
        }

        // The linked-corp connection must be allowed before the remote call is made.
        if (!SvrLinkCard2.AllowLinkToCus(this, cusCode)) {
            throw new DataValidateException(String.format(Lang.as("对不起，您无权与此帐套 %s 对接！"), cusCode));
        }

        // cusVine => supID
        String CusVineCorp = TAppCusShareBrand.GetCusVineCorp(this, cusCode);

        // supCode is this corp's code in the linked corp's supplier list, sent so the remote side
        // can find purchase returns addressed to this corp.
        String supCode = MySupCorpInfo.getSupCode(this, CusVineCorp, this.getCorpNo());

        ReportOptions app = new ReportOptions(this);

        // UPField names the price column for this customer and Discount receives the customer's
        // discount; both drive the line prices below.
        String UPField = TAppTranOD.GetUPFieldByCusCode(this, cusCode, Discount);
        boolean ShowOutUP = app.getShowOutUP() != UserPriceControlEnum.upHide;

        // Membership of this corp and of the linked corp in a fixed set of four corp codes selects
        // which price comparison rule applies.
        boolean isUpCorp = "184016".equals(getCorpNo()) || "184019".equals(getCorpNo()) ||
                "184020".equals(getCorpNo()) || "230425".equals(getCorpNo());
        boolean isDownCorp = "184016".equals(CusVineCorp) || "184019".equals(CusVineCorp) ||
                "184020".equals(CusVineCorp) || "230425".equals(CusVineCorp);

        DataRow svrHeadIn = new DataRow();
        svrHeadIn.copyValues(dataIn().head());
        svrHeadIn.setValue("SupCorpNo_", this.getCorpNo());
        svrHeadIn.setValue("SupCode_", supCode);

        ServiceSign svr = TradeServices.ApiTranAG.Search_ImportFromCusBG.callRemote(new RemoteToken(this, CusVineCorp), svrHeadIn);
        // A failed remote call stops with the remote message.
        DataValidateException.stopRun(svr.message(), !svr.isOk());

        DataSet cdsTmp = svr.dataOut();
        GetCusProductPrice cusprice = new GetCusProductPrice(this, cusCode);
        cdsTmp.forEach(row3 -> {
            String partCode = row3.getString("PartCode_");
            if (!Utils.isEmpty(partCode)) {
                cusprice.prepare(partCode);
            }
        });

        BatchCache<PartinfoEntity> part = EntityQuery.findBatch(this, PartinfoEntity.class);
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // 检查是否存在于本公司资料库中
            if (!cdsTmp.isNull("PartCode_")) {
                dataOut().append();
                dataOut().current().copyValues(cdsTmp.current());
                String partCode = cdsTmp.getString("PartCode_");
                PartinfoEntity entity = part.get(partCode).get();
                dataOut().setValue("Desc_", entity.getDesc_())
                        .setValue("Spec_", entity.getSpec_());
                dataOut().setValue("Unit_", entity.getUnit_())
                        .setValue("UPControl_", entity.getUPControl_());
                dataOut().setValue("CWCode_", entity.getCWCode_());

                // 更新自己的单价
                if ("InUP_".equals(UPField)) {
                    dataOut().setValue("OriUP_", entity.getInUP_());
                } else if ("OutUP_".equals(UPField)) {
                    dataOut().setValue("OriUP_", entity.getOutUP_());
                } else if ("OutUP2_".equals(UPField)) {
                    dataOut().setValue("OriUP_", entity.getOutUP2_());
                } else if ("ListUP_".equals(UPField)) {
                    dataOut().setValue("OriUP_", entity.getListUP_());
                } else {
                    dataOut().setValue("OriUP_", entity.getVipUP_());
                }

                double oriUP = dataOut().getDouble("OriUP_");
                // Visible prices set GoodUP_ to the list price and OriUP_ to the price times the
                // discount, rounded to 4 decimals. Example: 12.5 * 0.88 gives 11. Hidden prices
                // leave OriUP_ null.
                if (ShowOutUP) {
                    dataOut().setValue("GoodUP_", oriUP);
                    // 本方给对方单据做参考
                    dataOut().setValue("OriUP_", Utils.roundTo(oriUP * Discount.getDouble(), -4));
                    dataOut().setValue("Discount_", Discount.getDouble());
                    // 同步价格
                    if (isUpCorp && isDownCorp) {
                        // 上下游帐套之间按客户价格同步
                        double ccPrice = cusprice.of(partCode).orGetCCPrice(cdsTmp.getDouble("Num_")).get();
                        double cdPrice = cdsTmp.getDouble("SupCDPrice");
                        // 同步差异
                        if (ccPrice != cdPrice) {
                            ccPrice = oriUP;
                            cdPrice = cdsTmp.getDouble("BGOriUP_");
                            if (ccPrice != cdPrice) {
                                String str = String.format(
                                        Lang.as("退货单 %s-%d 料号 %s，客户价格%s与本公司价格%s不一致，请注意核查！"),
                                        cdsTmp.getString("CusBGNo_"), cdsTmp.getInt("CusBGIt_"), partCode, cdPrice, ccPrice);
                                dataOut().head().setValue("OriUPError",
                                        dataOut().head().getString("OriUPError") + str + "\r\n");
                            }
                        }
                        dataOut().setValue("OriUP_", ccPrice);
                        dataOut().setValue("Discount_", 1);
                        if (dataOut().getDouble("GoodUP_") != 0) {
                            dataOut().setValue("Discount_",
                                    Utils.formatFloat("0.##", dataOut().getDouble("OriUP_") / dataOut().getDouble("GoodUP_")));
                        }
                    } else if (isUpCorp && ("171005".equals(CusVineCorp) || "201006".equals(CusVineCorp))) {
                        // This corp in the set and the linked corp one of two other fixed codes:
                        // the price comparison only adds a warning and does not replace OriUP_.
                        double ccPrice = cusprice.of(partCode).orGetCCPrice(cdsTmp.getDouble("Num_")).get();
                        double cdPrice = cdsTmp.getDouble("BGOriUP_");
                        // 同步差异
                        if (ccPrice != cdPrice) {
                            ccPrice = oriUP;
                            if (ccPrice != cdPrice) {
                                String str = String.format(Lang.as("退货单 %s-%d 料号 %s，客户价格%s与本公司价格%s不一致，请注意核查！"),
                                        cdsTmp.getString("CusBGNo_"), cdsTmp.getInt("CusBGIt_"), partCode, cdPrice, ccPrice);
                                dataOut().head().setValue("OriUPError",
                                        dataOut().head().getString("OriUPError") + str + "\r\n");
                            }
                        }
                    } else {
                        // All other pairs compare the remote BGOriUP_ with the undiscounted list
                        // price and append a warning when they differ.
                        if (cdsTmp.getDouble("BGOriUP_") != oriUP) {
                            dataOut().head().setValue("OriUPError",
                                    dataOut().head().getString("OriUPError") +
                                            String.format(
                                                    Lang.as("退货单 %s-%d 料号 %s 客户单价%f与本公司单价%f不一致，请注意核查！"),
                                                    cdsTmp.getString("CusBGNo_"), cdsTmp.getInt("CusBGIt_"), cdsTmp.getString("PartCode_"),
                                                    cdsTmp.getDouble("BGOriUP_"), oriUP) + "\r\n");
                        }
                    }
                } else {
                    dataOut().setValue("OriUP_", null);
                }
                dataOut().setValue("IsFree_", cdsTmp.getDouble("SpareNum_") > 0);
            } else {
                dataOut().head().setValue("PartError",
                        dataOut().head().getString("PartError")
                                + String.format(Lang.as("退货单 %s-%d 对应的商品料号 %s 没有登记，此项导入失败！"),
                                cdsTmp.getString("CusBGNo_"), cdsTmp.getInt("CusBGIt_"), cdsTmp.getString("CusBGPartCode_")) + "\r\n"
                );
            }
        }
        return true;
    }

    /**
     * Lists lines of confirmed returns with their header warehouse, filtered by the customer,
     * number, part and date keys present in the input. Each line gets the current stock of its
     * part in the header warehouse.
     */
    public boolean SearchAGToBR() {
        BuildQuery f = new BuildQuery(this);

        f.byField("H.CorpNo_", this.getCorpNo());
        f.byField("H.Final_", 1);

        if (this.dataIn().head().exists("CusCode_")) {
            f.byField("H.CusCode_", this.dataIn().head().getString("CusCode_"));
        }

        if (this.dataIn().head().exists("TBNo_")) {
            f.byField("B.TBNo_", this.dataIn().head().getString("TBNo_"));
        }

        if (this.dataIn().head().exists("PartCode_")) {
            f.byField("B.PartCode_", this.dataIn().head().getString("PartCode_"));
        }

        if (this.dataIn().head().exists("TBDate_From")) {
            f.byBetween("H.TBDate_",
                    this.dataIn().head().getFastDate("TBDate_From"),
                    this.dataIn().head().getFastDate("TBDate_To"));
        }

        f.add("select H.TBDate_,H.TBNo_,h.WHCode_,B.It_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,");
        f.add("B.Num_,B.SpareNum_,B.GoodUP_,");
        f.add("B.Discount_,B.OriUP_,B.OriAmount_,B.UPControl_,B.Remark_,B.Rate1_,B.Unit1_ ");
        f.add("from %s H", "TranB2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranB2B");
        f.setOrderText("Order By B.TBNo_,B.It_,H.TBDate_");
        f.open();

        // 获得当前库存数
        f.dataSet().first();
        while (!f.dataSet().eof()) {
            dataOut().append().current().copyValues(f.dataSet().current());
            dataOut().setValue("IsFree_", f.dataSet().getDouble("SpareNum_") > 0);
            dataOut().setValue("CurStock", GetStockDetail.getStockNum(this, f.dataSet().getString("PartCode_"), f.dataSet().getString("WHCode_")));
            f.dataSet().next();
        }

        return true;
    }

    // 查询销售记录
    public boolean SearchSalesDetail() {
        // Appends up to 10 recent confirmed shipment lines (BC) and then up to 10 recent confirmed
        // TranB2H lines of type BE for the part, newest first, optionally limited to one customer.
        String PartCode = dataIn().head().getString("PartCode_");

        this.GetTranB1B(PartCode);
        this.GetTranB2B(PartCode);

        return true;
    }

    // 复制销售退货单（带出单价）
    public boolean CopyFromCusAG() throws CusNotFindException, DataValidateException {
        // Copies the lines of an existing return as new input rows, repriced from this customer's
        // price column with its discount. A zero discount counts as 1.
        Variant Discount = new Variant();

        ReportOptions app = new ReportOptions(this);

        boolean ShowOutUP = app.getShowOutUP() != UserPriceControlEnum.upHide;
        String CusCode = dataIn().head().getString("CusCode_");
        if ("".equals(CusCode)) {
            throw new DataValidateException(Lang.as("客户代码不允许为空！"));
        }

        String cwCode = dataIn().head().getString("CWCode_");
        if ("".equals(cwCode)) {
            throw new DataValidateException(Lang.as("仓别代码不允许为空！"));
        }

        String CopyAGNo = dataIn().head().getString("TBNo_");
        if ("".equals(CopyAGNo)) {
            throw new DataValidateException(Lang.as("被复制的订单编号不允许为空！"));
        }

        // When line warehouses are enabled, stock is looked up in each part's own warehouse;
        // otherwise in the warehouse given in the input.
        boolean cwctrl = EnableTranDetailCW.isOn(this);

        String UPField = TAppTranOD.GetUPFieldByCusCode(this, CusCode, Discount);
        if (Discount.getDouble() == 0) {
            Discount.setValue(1);
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.TBNo_", CopyAGNo);

        f.add("select b.PartCode_,b.CusPart_,pi.CWCode_,pi.Desc_,pi.Spec_,");
        f.add("pi.Unit_,b.Num_,b.SpareNum_,b.Unit1_,b.Rate1_,b.Num1_,B.BoxOriUP_,B.BoxOriAmount_,");
        f.add("pi.%s as OriUP_,", UPField);
        f.add("pi.UPControl_ from %s b ", "TranB2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        MysqlQuery cdsTmp = f.open();

        cdsTmp.first();
        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("Code_", cdsTmp.getString("PartCode_"));
            dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("Num1_", cdsTmp.getDouble("Num1_"));
            dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
            dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));
            dataOut().setValue("CWCode_", cdsTmp.getString("CWCode_"));
            dataOut().setValue("BoxOriAmount_", cdsTmp.getDouble("BoxOriAmount_"));
            dataOut().setValue("BoxOriUP_", cdsTmp.getDouble("BoxOriUP_"));
            // 复制单价检测
            if (ShowOutUP) {
                dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_") * Discount.getDouble());
                dataOut().setValue("Discount_", Discount.getDouble());
                dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            }
            dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
            dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"),
            		cwctrl ? cdsTmp.getString("CWCode_") : cwCode));
            dataOut().post();
            cdsTmp.next();
        }

        return true;
    }

    // 根据客户及单据日期查询单据
    public boolean Search_CusAG() throws DataValidateException {
        // Lists confirmed returns of type AG with the customer's short name and salesperson name.
        // An empty result is a validation error, not an empty list.
        BuildQuery f = new BuildQuery(this);

        DataRow headIn = this.dataIn().head();
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TB_", TBType.AG.name());
        f.byField("h.Final_", true);
        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }

        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }

        // Without ShowAllCus the creator is forced to the current user. An input AppUser_ adds a
        // second creator condition on top.
        if (!ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", this.getUserCode());
        }

        if (headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }

        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }

        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        f.add("select h.*,c.ShortName_ as CusName_ ");
        f.add("from %s h ", "TranB2H");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        MysqlQuery cdsTmp = f.open();

        DataValidateException.stopRun(Lang.as("找不到符合条件的数据，请重新查询！"), cdsTmp.eof());

        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);

        while (dataOut.fetch()) {
            String salesCode = dataOut.getString("SalesCode_");
            dataOut.setValue("SalesName",  userList.getName(salesCode));
        }
        return true;
    }

    // 下载销货退回单身
    public boolean Download_AGDetail() throws DataValidateException {
        // Returns the plain line list of one return; a return with no lines raises a validation
        // error.
        BuildQuery f = new BuildQuery(this);

        f.add("select It_,PartCode_,CusPart_,Desc_,Spec_,Unit_,Num_,");
        f.add("SpareNum_,OriUP_,OriAmount_,Remark_ ");
        f.add("from %s ", "TranB2B");
        f.add("where CorpNo_=N'%s' and TBNo_=N'%s'", this.getCorpNo(), this.dataIn().head().getString("TBNo_"));
        MysqlQuery cdsTmp = f.open();
        DataValidateException.stopRun(Lang.as("找不到符合条件的数据，请重新查询！"), cdsTmp.eof());

        dataOut().appendDataSet(cdsTmp);

        return true;
    }

    // 更新lock状态
    public boolean updateLock() throws DataValidateException {
        // Sets lock_ on each listed return to the boolean head Status_. The head corp must be
        // present and equal the session corp. One statement per input row runs in a single batch.
        DataRow head = dataIn().head();
        boolean status = head.getBoolean("Status_");

        DataValidateException.stopRun(Lang.as("公司别不允许为空！"), !head.hasValue("CorpNo_"));
        DataValidateException.stopRun(Lang.as("调用错误，传入的帐套代码与当前帐套不一致！"), !this.getCorpNo().equals(head.getString("CorpNo_")));

        BatchScript bs = new BatchScript(this);

        while (dataIn().fetch()) {
            bs.add("update %s set lock_=%s where CorpNo_='%s' and TBNo_='%s'",
            		"TranB2H", status, this.getCorpNo(), dataIn().getString("TBNo_"));
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }

    /**
     * 防伪码销售退货扫描
     */
    public boolean securityAG() throws DataValidateException {
        // Links a scanned security code to a line of this return. The code must exist, have
        // Status_ 2 and have no unconfirmed scan record. Its part must appear on the return.
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));
        String securityCode = headIn.getString("SecurityCode_");

        String agNo = headIn.getString("AGNo_");
        String agIt = headIn.getString("AGIt_");

        // 查询防伪码表
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();
        DataValidateException.stopRun(Lang.as("退货失败，不存在此防伪码！"), ds.eof());
        DataValidateException.stopRun(Lang.as("退货失败，该防伪码未出库，请先出库再进行退货扫描！"),
                ds.getInt("Status_") != 2);

        // 是否存在草稿单据
        MysqlQuery dsTran = new MysqlQuery(this);
        dsTran.add("select * from %s", "transecurity");
        dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), securityCode);
        dsTran.setMaximum(1);
        dsTran.open();
        if (!dsTran.eof()) {
            throw new DataValidateException(
                    String.format(Lang.as("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！"), securityCode, dsTran.getString("TBNo_"))
            );
        }

        // 验证防伪码对应商品是否在此销售退货单中
        String partCode = ds.getString("PartCode_");
        MysqlQuery dsAG = new MysqlQuery(this);
        dsAG.add("select * from %s", "TranB2B");
        dsAG.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), agNo, partCode);
        dsAG.open();
        DataValidateException.stopRun(String.format(Lang.as("该防伪码 %s 对应商品不在此销售退货单中！"), securityCode), dsAG.eof());

        // 获取项次
        String it = dsAG.getString("It_");
        // When the part appears on several lines, the lines are walked and the walk stops at one
        // whose scan count is below its Num_; if none qualifies, the last visited line is used.
        // Example: item 1 with Num_ 2 and two scans is skipped, item 3 with Num_ 5 and one scan is
        // taken.
        if (dsAG.size() > 1) {
            while (dsAG.fetch()) {
                it = dsAG.getString("It_");
                // 验证扫描数是否已达上限
                MysqlQuery dsPart = new MysqlQuery(this);
                dsPart.add("select count(*) as ScanNum from %s", "transecurity");
                dsPart.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), agNo, it);
                dsPart.open();
                if (dsPart.getDouble("ScanNum") < dsAG.getDouble("Num_"))
                    break;
            }
        }
        agIt = it;

        // The code is tied to the chosen line, then a scan record is added. The chosen item
        // replaces any AGIt_ sent in and is returned in the output head.
        ds.edit();
        ds.setValue("AGNo_", agNo);
        ds.setValue("AGIt_", agIt);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        this.addTransecurity(agNo, agIt, securityCode, ds.getString("PartCode_"));
        this.dataOut().head().setValue("AGIt_", agIt);
        return true;
    }

    /**
     * 防伪码销售退货删除
     */
    public boolean deleteSecurityAG() throws DataValidateException {
        // Undoes a scan. The code must exist and already be linked to a return. That return must
        // exist and must not be confirmed (Status_ 1).
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));
        String securityCode = headIn.getString("SecurityCode_");

        // 查询防伪码表
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();
        DataValidateException.stopRun(Lang.as("退回失败，不存在此防伪码！"), ds.eof());
        String agNo = ds.getString("AGNo_");
        DataValidateException.stopRun(Lang.as("退回失败，请先扫描再进行退回操作！"), "".equals(agNo));

        // 查询销售退货单表是否生效
        MysqlQuery dsAG = new MysqlQuery(this);
        dsAG.add("select Status_ from %s", "TranB2H");
        dsAG.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), agNo);
        dsAG.open();
        DataValidateException.stopRun(String.format(Lang.as("销售退货单 %s 不存在，无法删除防伪码！"), agNo), dsAG.eof());
        DataValidateException.stopRun(String.format(Lang.as("销售退货单 %s 已生效，不允许删除防伪码！"), agNo),
                dsAG.getInt("Status_") == 1);

        // 删除扫描记录并更新防伪码表数据
        MysqlQuery ds2 = new MysqlQuery(this);
        // Deletes this code's scan record for the linked line, then clears the link on the code.
        this.deleteTransecurity(ds2, agNo, ds.getString("AGIt_"), securityCode);
        ds.edit();
        ds.setValue("AGNo_", "");
        ds.setValue("AGIt_", 0);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        return true;
    }

    // 删除销售退货防伪码单据资料
    private void deleteTransecurity(MysqlQuery ds, String tbNo, String it, String securityCode) {
        // An empty securityCode removes every scan record of the line; the void path uses that
        // form. A non-empty code removes only that code's record.
        ds.clear();
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), tbNo, it);
        if (!"".equals(securityCode)) {
            ds.add("and SecurityCode_='%s'", securityCode);
        }
        ds.open();
        // 不存在时不需要删除
        while (ds.fetch()) {
            ds.delete();
        }
    }

    /**
     * Copies date, customer and type from the return header. The insert is skipped when the same
     * return, item and code is already recorded, so repeated scans add no duplicate rows.
     */
    private void addTransecurity(String agNo, String agIt, String securityCode, String partCode) {
        String corpNo = this.getCorpNo();

        // 索引单头
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB2H", corpNo, agNo);
        dsH.open();

        // 查询是否已有扫描记录
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", corpNo, agNo);
        ds.add("and It_=%s and SecurityCode_='%s'", agIt, securityCode);
        ds.open();

        // 不存在时才添加
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", corpNo);
            ds.setValue("TBDate_", dsH.getString("TBDate_"));
            ds.setValue("ObjCode_", dsH.getString("CusCode_"));// 客户编号
            ds.setValue("TB_", dsH.getString("TB_"));
            ds.setValue("TBNo_", agNo);
            ds.setValue("It_", agIt);
            ds.setValue("PartCode_", partCode);
            ds.setValue("SecurityCode_", securityCode);
            ds.post();
        }
    }

    // 清除防伪码表中与该销售退货单的关联
    private void changePartSecurity(String agNo) {
        // Unlinks every security code pointing at this return and stamps the current user and
        // time.
        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select * from %s", "partsecurity");
        dsPart.add("where CorpNo_='%s' and AGNo_='%s'", this.getCorpNo(), agNo);
        dsPart.open();
        while (dsPart.fetch()) {
            dsPart.edit();
            dsPart.setValue("AGNo_", "");
            dsPart.setValue("AGIt_", 0);
            dsPart.setValue("UpdateUser_", this.getUserCode());
            dsPart.setValue("UpdateDate_", new Datetime());
            dsPart.post();
        }
    }

    // 校验单身折扣率与优惠金额
    private void validateDiscount() throws DataException {
        // Checks the input lines before Save writes anything. AllowMaxDiscountPrice defaults to
        // -1, which turns the coupon cap off. AllowBCMaxDiscount defaults to 0, which turns the
        // minimum-discount rule off.
        double total = 0;
        DataSet dataIn = this.dataIn();

        boolean allowBCCouponInput = AllowBCCouponInput.isOn(this);
        //是否可以输入价格
        double allowMaxDiscountPrice = Utils.strToDoubleDef(Application.getBean(AllowMaxDiscountPrice.class).getValue(this), -1D);
        //可以输入价格最大值
        double allowBCMaxDiscount = Utils.strToDoubleDef(Application.getBean(AllowBCMaxDiscount.class).getValue(this), 0D);
        //打折率最小值
        boolean isOrderCurrency = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        String currency = dataIn.head().getString("Currency_");
        String defCurrency = currencyRate.getDefaultCurrency(this);
        
        TWHControl whs = TWHControl.getWHControl(this);
        String userCode = this.getUserCode();
        TVirtualProduct vp = new TVirtualProduct();
        String cusCode = dataIn.head().getString("CusCode_");
        //当前客户折扣率
        double discount = this.getCusDiscount(cusCode);

        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
        // Pre-loads customer prices for every input part so the per-line lookups below come from
        // the prepared set.
        dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));

        for (dataIn.first(); dataIn.fetch(); ) {
        	//单身仓的校验
            if(whs == TWHControl.whcBody && "".equals(dataIn.getString("CWCode_").trim()))
        		throw new DataValidateException(Lang.as("单身仓别不允许为空"));
            
            // Virtual products other than "{03}" skip the price rules, and one fixed user code
            // skips them entirely. The && binds first, so the user test applies to every line.
            if (vp.IsVirtual(dataIn.getString("PartCode_")) && !"{03}".equals(dataIn.getString("PartCode_")) ||
                    "15202510".equals(userCode)) {
                continue;
            }

            double value;
            // The contract price is read in the document currency when multi-currency is on and
            // the currency is not the default; otherwise in the default. 0 means no contract
            // price.
            if (isOrderCurrency && !currency.equals(defCurrency)) {
                value = price.of(dataIn.getString("PartCode_")).orGetCCPrice(currency, 0).get();
            } else {
                value = price.of(dataIn.getString("PartCode_")).orGetCCPrice(0).get();
            }

            if (dataIn.getDouble("Discount_") == 0 && dataIn.getDouble("GoodUP_") == 0) {
                dataIn.setValue("Discount_", 1);
            }

            if (!allowBCCouponInput && dataIn.getDouble("Discount_") < 1 && value == 0 &&
                    "".equals(dataIn.getString("SPNo_")) && discount != dataIn.getDouble("Discount_")) {
                throw new DataValidateException(Lang.as("您没有批发销售时给与客户临时优惠的权限，不允许执行！"));
            }

            // Coupon lines "{03}" subtract their amount into total. Example: amounts -30 then -50
            // give 80, which exceeds a cap of 60 on the second line.
            if (allowBCCouponInput && allowMaxDiscountPrice > -1 && "{03}".equals(dataIn.getString("PartCode_"))) {
                total = total - dataIn.getDouble("OriAmount_");
                if (total > allowMaxDiscountPrice) {
                    throw new DataValidateException(
                            String.format(Lang.as("您当前的优惠累计金额%s已超出系统设置的最大允许优惠金额 %s，不允许执行！")
                                    , total, allowMaxDiscountPrice)
                    );
                }
            }

            if (allowBCMaxDiscount > 0 && allowBCMaxDiscount > dataIn.getDouble("Discount_") &&
                    (value == 0 || (value > 0 && value != dataIn.getDouble("OriUP_"))) &&
                    "".equals(dataIn.getString("SPNo_")) && discount != dataIn.getDouble("Discount_")) {
                throw new DataValidateException(
                        String.format(Lang.as("您当前的打折率 %s 低于系统设置的最大打折率，不允许执行！"), dataIn.getString("Discount_"))
                );
            }
        }
    }
    
    //根据客户代码 获取当前客户折扣率
    private double getCusDiscount(String cusCode) throws CusNotFindException {
    	// An unknown customer throws CusNotFindException instead of returning a default discount.
    	CusInfoEntity entity = EntityQuery.findBatch(this, CusInfoEntity.class).get(cusCode).orElse(null);
        if (entity == null)
        	throw new CusNotFindException(cusCode);
        return entity.getDiscount_();
    }

    // 撤销已生效单据
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // isAsync requests skip the permission and LG-origin checks. Cancel checks then run in
        // order: ongoing transfer, ERP lock, accounting transfer, plugins, AR statement, closed
        // period and a Plugin_SearchU8 check, and only after them the current status.
        boolean isAsync = DitengCommon.isAsync(this, dataIn().head());

        // 用于撤销时校验的扩展插件
        List<Plugin_TAppTranAG_UpdateStatus0> plugins = PluginFactory.getPlugins(this, Plugin_TAppTranAG_UpdateStatus0.class);

        PassportRecord ps = new PassportRecord(this, "sell.stock.return");
        DataValidateException.stopRun(Lang.as("您没有销售退货单撤销权限，不允许撤销！"), !ps.isCancel() && !isAsync);

        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        // A return still being transferred (ToBill_ 抛转中) cannot be cancelled until that task ends.
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许撤销！"), billTypeEnum == ToBillTypeEnum.抛转中);

        // Returns numbered with LG, or whose ManageNo_ source starts with LG, must be cancelled
        // from their origin, except on async calls.
        if (!isAsync && tbNo.contains("LG"))
            throw new DataValidateException(String.format(Lang.as("单据%s由云仓同步生成，不允许手动撤销！"), tbNo));
        // ManageNo_ 为来源单号
        if (!isAsync && cdsTranH.getString("ManageNo_").startsWith("LG"))
            throw new DataValidateException(
                    String.format(
                            Lang.as("销售退货单【%s】由云仓销售退货单抛转，不允许撤销，请先撤销原始单据【%s】"),
                            cdsTranH.getString("TBNo_"), cdsTranH.getString("ManageNo_")
                    ));

        // The ERP lock_ blocks cancelling only while ERP sync is on. The SyncERPToVine marker in
        // the input turns that check off.
        boolean syncErp = EnableSyncERP.isOn(this);
        // 单据从ERP回传至本系统侧时进行的可用于撤销的标识符
        if(dataIn().head().exists("SyncERPToVine")) {
        	syncErp = false;
        }
        if (syncErp && cdsTranH.getBoolean("lock_")) // ERP是否锁定
            throw new DataValidateException(Lang.as("ERP中此销售退货单已抛转结账单，不允许撤销！"));

        // 判断是否已抛转至财务
        ITransferAcc accBean = ITransferAcc.getBean(TBType.AG);
        // A return already passed to the AR side of accounting cannot be cancelled.
        if (accBean != null && accBean.isToAccAR(this, tbNo)) {
            throw new WorkingException(Lang.as("此单已抛转至财务，不允许撤销！"));
        }
        // 外部插件校验
        for (Plugin_TAppTranAG_UpdateStatus0 item : plugins) {
            // Each registered plugin may veto the cancel by throwing, with access to header, lines
            // and input.
            item.updateStatus0_verify(this, cdsTranH, cdsTranB, dataIn());
        }
        // 校验应收对账单
        double payAmount = cdsTranH.getDouble("CashAmount_") + cdsTranH.getDouble("BankAmount_");
        String billNo = cdsTranH.getString("BillNo_");
        // Checks the linked AR statement and returns how it was created. The flag tells whether
        // cash plus bank covers BoxAmount_. The result ends up as createType in the output.
        CreateBillEnum createBillEnum = ArBook.verifyCR(this, billNo, tbNo,
                payAmount >= cdsTranH.getDouble("BoxAmount_"),
                cdsTranH.getString("CusCode_"));
        // 撤單時，处理出貨服务
        AppTranOutTool tot = Application.getBean(this, AppTranOutTool.class);
        tot.ready(this);

        // The false argument selects the reverse direction for updating source shipment
        // quantities.
        UpdateBC updateBC = new UpdateBC(this, false);

        // The posting month (yyyyMM of TBDate_) must still be open for business.
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        Optional<Plugin_SearchU8> u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("returnorder"));
        }

        // Status checks run after the cross-system checks: a return already at 0 or voided (-1)
        // cannot be cancelled.
        if (cdsTranH.getInt("Status_") == 0)
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));

        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        // Cancelling posts to both stock total and stock detail books. The detail book checks
        // warehouse access when the corp enables it.
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        StockNumLogAppend stockLog = new StockNumLogAppend();

        MysqlQuery cdsTmp1 = null;
        MysqlQuery cdsTmp2 = null;
        // 启用防伪码菜单时，撤销时数据还原
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        // The security-code queries exist only when the menu is enabled; they are reused for every
        // line.
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
        }

        // 集中释放，避免重复打开
        try (UpdateOrd updateOrd = new UpdateOrd(this)) {
        	// Order updates are made through one UpdateOrd opened for all lines and released once
        	// when the try block ends. Parts using lot numbers are gathered in a set so each is
        	// updated once.
        	LotNo_AG bean = Application.getBean(this, LotNo_AG.class);
        	Set<String> items = new HashSet<>();
            updateOrd.setChangeToFinal(true);
            // Every line is unflagged Final_, and non-virtual lines with a source shipment give
            // back their quantity to it through UpdateBC.
            for (cdsTranB.first(); cdsTranB.fetch(); ) {
                cdsTranB.edit();
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();

                if (!tot.filterVirtualProduct(cdsTranB, true) && !"".equals(cdsTranB.getString("BCNo_"))) {
                    updateBC.setBCNo(cdsTranH.getString("CusCode_"), cdsTranB.getString("BCNo_"));
                    updateBC.updateNum(cdsTranB.getInt("BCIt_"), cdsTranB.getString("PartCode_"),
                            cdsTranB.getDouble("Num_"), cdsTranH.getFastDate("TBDate_"));
                }
                //如果料品启用了批号管理
                if(bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                	items.add(cdsTranB.getString("PartCode_"));
                }
                // 调整库存、在库数、预出货
                double num = -cdsTranB.getDouble("Num_");
                // Stock, returned quantity and returned amount are reversed. Example: Num_ 10,
                // SpareNum_ 2, OriUP_ 5 give stock -10, OutRetNum -10 and OutRetAmount (-10 + 2) *
                // 5 = -40.
                double spareNum = -cdsTranB.getDouble("SpareNum_");
                double oriUP = cdsTranB.getDouble("OriUP_");
                StockData stockData = um.add(new StockData());
                stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData.setPartCode(cdsTranB.getString("PartCode_"));
                stockData.setCwCode(cdsTranB.getString("CWCode_"));
                stockData.setStock(num); // 库存调整
                stockData.setOutRetNum(num).setOutRetAmount((num - spareNum) * oriUP); // 退贷金额
                // 累计库存记录
                stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                        cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
                // 调整预出货量
                {
                    // Pre-shipment is adjusted by -Num_ for every line, with or without a source
                    // shipment.
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setOrdNum(cdsTranB.getDouble("Num_") * -1.0);
                }

                // 如果定单号不为空，则需要更新定单发货数
                this.existsOD(updateOrd, cdsTranB.getString("BCNo_"), cdsTranB.getInt("BCIt_"),
                        cdsTranB.getString("PartCode_"), cdsTranH.getString("CusCode_"), cdsTranB.getDouble("Num_"));

                // 修改防伪码登记表
                if (isMenusSecurity) {
                    // Restores code statuses and marks this return's scan records not final, once
                    // per line.
                    this.validatePartSecurity(cdsTmp1, cdsTmp2, tbNo, cdsTranB.getString("PartCode_"));
                }
            }
            // After all lines, each lot-tracked part gets -1 for this return number.
            for(String key : items) {
            	bean.updateNum_Status(tbNo, key, -1);
            }
        }

        // Resets the header to draft: no statement number, transfer waiting, not final, sync
        // status 0.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // 流程审核
        FlowList.clearLogs(cdsTranH, (flowUser, flowList) -> {
			// Workflow logs are cleared; the callback stores the reset flow user and, when given,
			// the flow list.
			cdsTranH.setValue("FlowUser_", flowUser);
			if (flowList != null)
				cdsTranH.setValue("FlowList_", flowList);
		});
        cdsTranH.post();

        // 相关帐簿记录处理
        double amount = cdsTranH.getDouble("BoxAmount_");
        // 应收款调整
        if (cdsTranH.getInt("PayType_") != 0) {
            // For non-cash payment, AR and customer-type books are reduced by BoxAmount_, with
            // Tax_ recorded alongside. The customer type falls back to the entity lookup when the
            // cache has none.
            um.addBook(new ARAmountBook());
            um.addBook(new ObjTypeAmountBook());
            // 客戶类型金额账簿
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            ARAmountData data = um.add(new ARAmountData());
            data.setCusCode(cdsTranH.getString("CusCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setBackAmount(amount * -1.0);

            data.setTaxAmount(cdsTranH.getDouble("Tax_"));

            String objType = cl.get(cdsTranH.getString("CusCode_"))
                    .orElseThrow(() -> new CusNotFindException(cdsTranH.getString("CusCode_")))
                    .getObjType_();
            if (objType == null || "".equals(objType))
                objType = this.getCusObjType(cdsTranH.getString("CusCode_"));
            // The type code is posted at each level while 8 or more characters remain, dropping 4
            // characters each time. Example: a 12-character code posts at 12 and 8 characters,
            // then stops at 4.
            while (objType.length() >= 8) {
            	ObjTypeAmountData data2 = um.add(new ObjTypeAmountData());
            	data2.setObjType(objType);
            	data2.setCurrency(cdsTranH.getString("Currency_"));
            	data2.setDate(cdsTranH.getFastDate("TBDate_"));
            	data2.setBackAmount(amount * -1.0);

                data2.setTaxAmount(cdsTranH.getDouble("Tax_"));
                objType = objType.substring(0, objType.length() - 4);
            }
        }

        // 抛现金账调整
        if (!Utils.isEmpty(billNo) &&
                billNo.contains(cdsTranH.getString("CusCode_"))) {
            // Cash and bank entries are reversed only when a statement number exists and contains
            // the customer code. Cash payment reverses TOriAmount_; other payments reverse the
            // nonzero bank and cash parts separately.
            um.addBook(new BankBook());
            if (cdsTranH.getInt("PayType_") == 0) {
                BankData data = um.add(new BankData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setBankCode(Lang.as("现金"));
                data.setInAmount(cdsTranH.getDouble("TOriAmount_") * 1.0);
            } else {
                if (cdsTranH.getDouble("BankAmount_") != 0) {
                    BankData data = um.add(new BankData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setBankCode(cdsTranH.getString("BankName_"));
                    data.setInAmount(cdsTranH.getDouble("BankAmount_") * 1.0);
                }
                if (cdsTranH.getDouble("CashAmount_") != 0) {
                    BankData data = um.add(new BankData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setBankCode(Lang.as("现金"));
                    data.setInAmount(cdsTranH.getDouble("CashAmount_") * 1.0);
                }
            }
        }

        // 新增对挂账数据的回退
        if (cdsTranH.getInt("PayType_") == 1) {
            // For monthly payment the credit line gets BoxAmount_ minus cash, bank and collected
            // amounts. Example: 1000 - 200 - 0 - 300 = 500. The collecting corp gets its 300
            // separately.
            um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));
            CreditLineData clData = um.add(new CreditLineData());
            clData.setCusCode(cdsTranH.getString("CusCode_"));
            clData.setDate(cdsTranH.getDatetime("TBDate_"));
            double creditAmount = amount - cdsTranH.getDouble("CashAmount_") - cdsTranH.getDouble("BankAmount_") - cdsTranH.getDouble("FastAmount_");
            clData.setAmount(creditAmount);

            if (!"".equals(cdsTranH.getString("FastCorpNo_"))) {
            	CreditLineData clData2 = um.add(new CreditLineData());
            	clData2.setCusCode(cdsTranH.getString("FastCorpNo_"));
            	clData2.setDate(cdsTranH.getDatetime("TBDate_"));
            	clData2.setAmount(cdsTranH.getDouble("FastAmount_"));
            }
        }
        // All stock, order, AR, bank and credit entries are written together here.
        um.execute();

        // Uploads a snapshot of the reset header and lines to the ERP sync under the TranAK code.
        SyncERP ds = new SyncERP(this);
        DataSet dsTran = new DataSet();
        dsTran.head().copyValues(cdsTranH.current());
        dsTran.appendDataSet(cdsTranB);
        ds.upload(this.dataIn(), "TranAK", dsTran);

        // A linked customer purchase return gets IsReturn_ false, since Final_ is now false.
        if (!"".equals(cdsTranH.getString("CusBGNo_")))
            this.UpdateBG(cdsTranH);

        // 跨月撤销时异步重算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // Queues an async stock recalculation when subtracting the current date from TBDate_
            // in months is negative. This covers a return from an earlier month.
            MessageGroup group = new MessageGroup(this, Lang.as("销售退货单跨月撤销库存回算") + tbNo);
            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        String tempStr = String.format(Lang.as("%s 撤消了已生效的销售退货单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // TBNo_ carries the statement number and SrcNo_ the return number. Amount and pay amount
        // are negated, the form updateStatus0's queue routing expects.
        dataOut().head().setValue("CorpNo_", this.getCorpNo());
        dataOut().head().setValue("TBNo_", billNo).setValue("SrcNo_", tbNo).setValue("createType", createBillEnum);
        dataOut().head().setValue("CusCode_", cdsTranH.getString("CusCode_"));
        dataOut().head().setValue("Amount_", amount * -1);
        dataOut().head().setValue("PayAmount_", payAmount * -1);
        dataOut().head().setValue("TB_", cdsTranH.getString("TB_"));
        // Async cancels get a show time 10 seconds ahead.
        if(isAsync)
            dataOut().head().setValue("show_time_", new Datetime().inc(Datetime.DateType.Second, 10));
        return true;
    }

    // 校验防伪码状态
    private void validatePartSecurity(MysqlQuery ds, MysqlQuery ds2, String agNo, String partCode) {
        // Each code linked to this return and part is set back to Status_ 2 when isExistOtherScan
        // returns true. Then every scan record of the return is marked not final; that runs again
        // for each line processed.
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and AGNo_='%s' and PartCode_='%s'", this.getCorpNo(), agNo, partCode);
        ds.open();
        while (ds.fetch()) {
            String securityCode = ds.getString("SecurityCode_");
            // 不存在其他销售退货单扫描记录
            boolean notExistOtherScan = this.isExistOtherScan(ds2, securityCode, agNo);
            ds.edit();
            // 只存在一个扫描记录
            if (notExistOtherScan) {
                ds.setValue("Status_", 2);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        // 标记单据无法使用
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), agNo);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("Final_", false);
            ds2.post();
        }
    }

    // 查询不是由此销售退货单扫描的该防伪码
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        // Returns true when this return has no scan of the code, or when no scan with a higher
        // UID_ exists on a different return. It compares UID_ of the first matching row only.
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", this.getCorpNo(), securityCode);
        ds2.add("and TBNo_='%s'", tbNo);
        ds2.open();
        // 不存在该数据，只能是该销售退货单扫描
        if (ds2.eof()) {
            return true;
        }
        String uid = ds2.getString("UID_");

        // 存在在该销售退货单之后扫描的记录
        ds2.clear();
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", this.getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", securityCode, tbNo);
        ds2.open();
        return ds2.eof();
    }

    /**
     * Reads the customer type directly from the entity and throws when the customer is missing.
     */
    private String getCusObjType(String cusCode) throws CusNotFindException {
        return EntityOne.open(this, CusInfoEntity.class, cusCode)
                .isEmptyThrow(() -> new CusNotFindException(cusCode))
                .get()
                .getObjType_();
    }

    // 作废单据
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // Voids drafts only. Confirmed, voided or transferring returns are rejected, and isAsync
        // skips the permission check.
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        boolean isAsync = DitengCommon.isAsync(this, dataIn().head());
        PassportRecord ps = new PassportRecord(this, "sell.stock.return");
        DataValidateException.stopRun(Lang.as("您没有销售退货单作废权限，不允许作废！"), !ps.isRecycle() && !isAsync);

        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许作废！"), billTypeEnum == ToBillTypeEnum.抛转中);

        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));

        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.post();

        boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery ds = null;
        if (isPartSecurity) {
            ds = new MysqlQuery(this);
        }

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());

        // Adds back +Num_ pre-shipment for lines without a source shipment, reversing what Save
        // recorded. Scan records are deleted per line when the security menu is on.
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCwCode(cdsTranB.getString("CWCode_"));
            data.setPartCode(cdsTranB.getString("PartCode_"));
            if (cdsTranB.getString("BCNo_") == null || "".equals(cdsTranB.getString("BCNo_"))) {
                data.setOrdNum(cdsTranB.getDouble("Num_"));
            }

            // 修改防伪码表记录
            if (isPartSecurity) {
                this.deleteTransecurity(ds, tbNo, cdsTranB.getString("It_"), "");
            }
        }
        um.execute();
        
        // All lot rows of this return are deleted after the stock deltas are applied.
        LotNo_AG bean = Application.getBean(this, LotNo_AG.class);
        bean.delete(this, tbNo);
        
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的销售退货单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Returns the confirmed order number of a source line. BC-prefixed numbers are read from
     * TranB1B, others from outbound_b's ow_no_. An empty string means no match.
     */
    private String getOrdNo(String tbNo, int it) {
        String ordNo = "";
        BuildQuery f = new BuildQuery(this);
        if (tbNo.startsWith(TBType.BC.name())) {
            f.byField("CorpNo_", this.getCorpNo());
            f.byField("TBNo_", tbNo);
            f.byField("It_", it);
            f.byField("Final_", true);
            f.add("select OrdNo_ from %s", "TranB1B");
        } else {
            f.byField("corp_no_", this.getCorpNo());
            f.byField("tb_no_", tbNo);
            f.byField("it_", it);
            f.byField("final_", true);
            f.add("select ow_no_ as OrdNo_ from %s", "outbound_b");
        }
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            ordNo = ds.getString("OrdNo_");
        }
        return ordNo;
    }

    /**
     * Loads the latest 10 confirmed shipment lines for the part, newest first, optionally for one
     * customer.
     */
    private void GetTranB1B(String PartCode) {
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byField("H.TB_", TBType.BC.name());
        f.byField("H.Final_", 1);
        f.byField("B.PartCode_", PartCode);
        if (this.dataIn().head().exists("CusCode_")) {
            f.byField("H.CusCode_", this.dataIn().head().getString("CusCode_"));
        }
        f.setMaximum(10);

        f.add("select H.TBDate_,H.TBNo_,B.It_,B.PartCode_,B.Num_,");
        f.add("B.GoodUP_,B.Discount_,B.OriUP_,B.OriAmount_,B.SpareNum_,B.Remark_ ");
        f.add("from %s H", "TranB1H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranB1B");
        f.setOrderText("order by H.TBDate_ desc");
        f.open();

        dataOut().appendDataSet(f.dataSet());
    }

    /**
     * Same as GetTranB1B but on TranB2H/TranB2B rows of type BE.
     */
    private void GetTranB2B(String PartCode) {
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byField("H.Final_", 1);
        f.byField("H.TB_", TBType.BE.name());
        f.byField("B.PartCode_", PartCode);
        if (this.dataIn().head().exists("CusCode_")) {
            f.byField("H.CusCode_", this.dataIn().head().getString("CusCode_"));
        }
        f.setMaximum(10);
        f.add("select H.TBDate_,H.TBNo_,B.It_,B.PartCode_,B.Num_,");
        f.add("B.GoodUP_,B.Discount_,B.OriUP_,B.OriAmount_,B.SpareNum_,B.Remark_ ");
        f.add("from %s H", "TranB2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranB2B");
        f.setOrderText("order by H.TBDate_ desc");
        f.open();

        dataOut().appendDataSet(f.dataSet());
    }

    /**
     * Resets an unconfirmed, non-voided return to Status_ 0 after reloading its workflow. Missing
     * returns raise TBNoNotFindException.
     */
    public boolean updateFlowH_B() throws WorkingException, TBNoNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        if(Utils.isEmpty(tbNo))
        	throw new DataValidateException(Lang.as("单号不允许为空"));
            
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranB2H");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        if (dsH.getInt("Status_") == 1) {
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        if (dsH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("该单据已作废，不允许撤销"));
        }
        // 重新载入工作流
        WorkflowConfig.updateFlowH_B(this, tbNo);

        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }

    /**
     * When lock_ is set the header itself is returned. When a statement number exists, its header
     * and this return's line must both exist, and a manual statement returns the line. A line that
     * is still 待冲账 or has no ARNo_ gives an empty set, as does a return without a statement.
     */
    public DataSet getARStatus(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("销售退货单号不允许为空！"));
        }
        EntityOne<Tranb2h> entityHead = EntityOne
                .open(handle, Tranb2h.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("销售退货单【%s】未找到，请检查数据!"), tbNo)));

        Tranb2h tranb2h = entityHead.get();
        if (tranb2h.getLock_()) {
            return entityHead
                    .dataSet()
                    .disableStorage()
                    .setOk();
        }

        String billNo = tranb2h.getBillNo_();
        // 已抛转应收对账单
        if (!Utils.isEmpty(billNo)) {
            MysqlQuery dsH = new MysqlQuery(handle);
            dsH.add("select * from %s", "crbillh");
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), billNo);
            dsH.open();
            if (dsH.eof()) {
                throw new DataValidateException(String.format(Lang.as("应收对账单【%s】未找到，请检查数据!"), billNo));
            }

            MysqlQuery dsB = new MysqlQuery(handle);
            dsB.add("select * from %s", "crbillb");
            dsB.add("where CorpNo_='%s' and TBNo_='%s' and SrcNo_='%s'", handle.getCorpNo(), billNo, tbNo);
            dsB.open();

            if (dsB.eof()) {
                throw new DataValidateException(String.format(Lang.as("应收对账单【%s】未找到，请检查数据!"), billNo));
            }

            if (dsH.getEnum("CreateType_", CreateBillEnum.class) == CreateBillEnum.手动建立) {
                return dsB.setOk();
            }

            // 已冲账
            String arNo = dsB.getString("ARNo_");
            CRBillBEntity.ARStatusEnum arStatus = dsB.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class);
            if (arStatus == CRBillBEntity.ARStatusEnum.待冲账 || Utils.isEmpty(arNo)) {
                return new DataSet().setOk();
            } else {
                return dsB.setOk();
            }
        } else {
            return new DataSet().setOk();
        }
    }

    /**
     * Maps customer return numbers to confirmed AR statement lines. Each return line whose TBNo_
     * has a statement line is paired with the first statement line locate finds. Example: BGNos
     * "X,Y" with one statement line for the X return gives one output row.
     */
    @DataValidate(value = "BGNos", message = "单号不允许为空！")
    public DataSet searchAGAndCR(IHandle handle, DataRow dataIn) {
        String[] BGNo = dataIn.getString("BGNos").split(",");
        List<String> BGNos = Arrays.asList(BGNo);
        DataSet dataOut = new DataSet();
        DataSet dsBG = EntityQuery.findDataSet(handle, Tranb2b.class, where -> {
            where.in("CusBGNo_", BGNos);
        });

        List<String> tbNos = dsBG.records().stream()
                .map(entity -> entity.getString("TBNo_"))
                .collect(Collectors.toList());

        if (Utils.isEmpty(tbNos)) {
            return dataOut;
        }

        DataSet dsCR = EntityQuery.findDataSet(handle, CRBillBEntity.class, where -> {
            where.eq("Final_", 1);
            where.in("SrcNo_", tbNos);
        });

        for (DataRow row : dsBG) {
            if (dsCR.locate("SrcNo_", row.getString("TBNo_"))) {
                dataOut.append();
                dataOut.setValue("TBNo_", row.getString("TBNo_"));
                dataOut.setValue("It_", row.getInt("It_"));
                dataOut.setValue("CusBGNo_", row.getString("CusBGNo_"));
                dataOut.setValue("CusBGIt_", row.getInt("CusBGIt_"));
                dataOut.setValue("CRNo_", dsCR.getString("TBNo_"));
                dataOut.setValue("CRIt_", dsCR.getInt("It_"));
            }
        }
        return dataOut;
    }

    /**
     * Extension point that UpdateStatus0 calls after the accounting transfer check and before the
     * statement check. Throwing from updateStatus0_verify aborts the cancel.
     */
    public interface Plugin_TAppTranAG_UpdateStatus0 extends Plugin {
        void updateStatus0_verify(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataSet headIn) throws DataException;
    }
    
}
