package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.services.book.SearchManager;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.trade.api.ApiTranBC;

@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {
    @Autowired
    private UserList userList;

    public boolean Search2() throws Exception {
        DataRow headIn = this.dataIn().head();

        boolean chkIn = headIn.getBoolean("chkIn");
        boolean chkOutBC = headIn.getBoolean("chkOutBC");
        boolean chkOutBE = headIn.getBoolean("chkOutBE");

        if (!headIn.exists("TBDate_From"))
            throw new DataValidateException(Lang.as("统计起始日期不允许为空！"));
        if (!headIn.exists("TBDate_To"))
            throw new DataValidateException(Lang.as("统计截止日期不允许为空！"));

        Datetime dateFrom = headIn.getDatetime("TBDate_From");
        Datetime dateTo = headIn.getDatetime("TBDate_To");

        // 判断开始日期是不是小于起始帐月
        String initMonth = AccInitYearMonth.getYearMonth(this);
        // Months compare as strings, which works only while both sides share one fixed-width
        // year-month format. A start month earlier than the opening month is rejected, but the end
        // date is not checked.
        if (initMonth.compareTo(dateFrom.getYearMonth()) > 0)
            throw new DataValidateException(String.format(Lang.as("起始日期小于开账年月:%s"), initMonth));

        DataSet dataOut = this.dataOut();
        SearchManager manage = new SearchManager(this);
        manage.setDateRange(dateFrom, dateTo, true);
        // The callback runs once for each book record the sources produce. Returning true keeps
        // the search going, and each record becomes one output row.
        manage.addBook((bookData, virtual) -> {
            BusinessData data = (BusinessData) bookData;
            dataOut.append();
            dataOut.current().loadFromEntity(data);
            return true;
        });

        if (chkIn) {
            manage.addSource(new SearchTranA2H());
            manage.addSource(new SearchAPCashH());
        }

        // Outbound searches always include the receipt source. The BC flag adds quotation headers
        // plus the BC and AG types, and the BE flag adds the BE and AI types. All of these go into
        // one shared TranB2H source.
        if (chkOutBC || chkOutBE) {
            SearchTranB2H source = new SearchTranB2H();
            manage.addSource(new SerachARCashH());
            if (chkOutBC) {
                manage.addSource(new SearchTranB1H());
                source.getTbList().add(TBType.BC.name());
                source.getTbList().add(TBType.AG.name());
            }
            if (chkOutBE) {
                source.getTbList().add(TBType.BE.name());
                source.getTbList().add(TBType.AI.name());
            }
            manage.addSource(source);
        }
        // If no checkbox is set, no source is added and the search is refused instead of returning
        // an empty result.
        if (manage.getSources().size() == 0)
            throw new DataValidateException(Lang.as("您没有指定任何有效的条件！"));

        manage.startNow();
        // The sort is applied after startNow, so rows come back ordered by date, type and number
        // no matter which source produced them.
        dataOut.setSort(new String[]
                {
                        "TBDate_", "TB_", "TBNo_"
                });
        return true;
    }

	public boolean GetWHCodeStock() {
		DataRow headIn = this.dataIn().head();
		DataSet dataIn = this.dataIn();

		String whCode = "";
        boolean avaiStockOption = AvailableStockOption.isOn(this);

		if (headIn.exists("WHCode_"))
			whCode = headIn.getString("WHCode_");

		for (dataIn.first(); !dataIn.eof(); dataIn.next()) {
			dataOut().append();
			// When a line has no CWCode_, it uses the head WHCode_. Once a line sets CWCode_, that
			// warehouse carries over to every later line without its own value.
			if (dataIn.current().exists("CWCode_"))
				whCode = dataIn.getString("CWCode_");

			dataOut().setValue("It_", dataIn.getInt("It_"));
			// The available-stock option switches between available quantity and plain on-hand
			// quantity for every line.
			if (avaiStockOption)
                dataOut().setValue("CurStock_", GetStockDetail.getAvaiNum(this, dataIn.getString("PartCode_"), whCode));
            else
                dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, dataIn.getString("PartCode_"), whCode));
		}
		return true;
	}

	public boolean updateCurStock() throws DataValidateException {
		DataRow headIn = this.dataIn().head();
		DataSet dataIn = this.dataIn();
		String tbNo = headIn.getString("TBNo_");
		DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), tbNo, "");

		// Every stored detail line of the bill with this part code gets the same CurStock_. If a
		// part appears on several lines, they all receive the last value sent for it.
		while (dataIn.fetch()) {
			String partCode = dataIn.getString("PartCode_");
			DataValidateException.stopRun(Lang.as("需更新库存的商品料号不允许为空！"), partCode, "");

			double curStock = dataIn.getDouble("CurStock_");
			BuildQuery f = new BuildQuery(this);
			f.byField("CorpNo_", getCorpNo());
			f.byField("TBNo_", tbNo);
			f.byField("PartCode_", partCode);
			f.add("select * from %s", new Object[] { "TranB1B" });
			MysqlQuery ds = f.open();

			while (ds.fetch()) {
				ds.edit();
				ds.setValue("CurStock_", curStock);
				ds.post();
			}
		}

		return true;
	}

	// 补填单身的描述、规格和单位字段
	public DataSet updateDescSpec(IHandle handle, DataRow headIn) throws DataValidateException {
		String tbNo = headIn.getString("TBNo_");
		DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), Utils.isEmpty(tbNo));

		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", getCorpNo());
		f.byField("TBNo_", tbNo);
		f.add("select * from %s", new Object[] { "TranB1B" });
		MysqlQuery ds = f.open();

		// Any part code that is not in PartInfo stops the run with an error. Lines already edited
		// before that point have been posted.
		while (ds.fetch()) {
			String partCode = ds.getString("PartCode_");
			EntityOne<PartinfoEntity> entity = EntityOne.open(this, PartinfoEntity.class, new String[] { partCode })
					.isEmptyThrow(() -> new DataValidateException(Lang.as("商品不存在！")));
			ds.edit();
			ds.setValue("Desc_", entity.get().getDesc_());
			ds.setValue("Spec_", entity.get().getSpec_());
			ds.setValue("Unit_", entity.get().getUnit_());
			ds.post();
		}
		return new DataSet().setState(1);
	}

	// 按订单单号与料号修正所挂钩的OrdIt_值
	public boolean RepairTranBC_OrdIt() throws DataValidateException {
		boolean Result = true;
		MysqlQuery cdsOrd = new MysqlQuery(this);
		StringBuffer OrdList = new StringBuffer();

		// This builds a quoted, comma-separated IN list of order numbers with single quotes
		// doubled. A number is skipped when it already appears in the list text.
		for (dataIn().first(); !dataIn().eof(); dataIn().next()) {
			String OrdNo = dataIn().getString("OrdNo_");
			if ("".equals(OrdList.toString()))
				OrdList.append(String.format("'%s'", OrdNo.replace("'", "''")));
			else if (Utils.pos(OrdNo, OrdList.toString()) == 0)
				OrdList.append(String.format(",'%s'", OrdNo.replace("'", "''")));
		}

		// If every input row has an empty order number, the list stays empty and the repair is
		// refused.
		if ("".equals(Utils.trim(OrdList.toString())))
			throw new DataValidateException(Lang.as("订单单号不允许为空！"));

		cdsOrd.add(
				"select TBNo_ as OrdNo_, It_ as OrdIt_,PartCode_ from %s where CorpNo_=N'%s' and TBNo_ in (%s)",
				new Object[] { "OrdB", getCorpNo(), OrdList });
		cdsOrd.open();

		for (dataIn().first(); !dataIn().eof(); dataIn().next()) {
			dataOut().append();
			dataOut().setValue("It_", dataIn().getInt("It_"));
			dataOut().setValue("PartCode_", dataIn().getString("PartCode_"));
			// Lines are matched on order number and part code together. Only the first order line
			// found with that pair is used. With no match, the link is cleared to an empty number
			// and item 0.
			if (!cdsOrd.locate("OrdNo_;PartCode_",
					new Object[] { dataIn().getString("OrdNo_"), dataIn().getString("PartCode_") })) {
				dataOut().setValue("OrdNo_", "");
				dataOut().setValue("OrdIt_", 0);
			} else {
				dataOut().current().copyValues(cdsOrd.current(), new String[] { "OrdNo_", "OrdIt_" });
			}
		}
		return Result;
	}

	// 修正历史报价单中原币单价的操作方法
	public boolean RepairTranBC_OriUP() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
		DataRow headIn = this.dataIn().head();

        GetCusProductPrice price = new GetCusProductPrice(this, headIn.getString("CusCode_"));
        // All part codes are registered before the loop, so prices can be looked up in one batch
        // instead of once per row.
        dataIn().forEach(row -> price.prepare(row.getString("PartCode_")));
		while (dataIn().fetch()) {
			dataOut().append();

            ProductPrice productPrice = price.of(dataIn().getString("PartCode_"));
			// Price fallback order is customer price, then last sale price, then base price.
			double oriUP = productPrice.orGetCCPrice(0)
                    .orGetLastPrice()
                    .orGetBasePrice()
                    .get();

			dataOut().setValue("It_", dataIn().getInt("It_"));
			dataOut().setValue("OriUP_", oriUP);

            dataOut().setValue("GoodUP_", productPrice.getGoodPrice());
			// Discount is the original price over the standard price, for example 80 / 100 = 0.8.
			// If either price is 0, the discount is 1.
			if (oriUP != 0 && dataOut().getDouble("GoodUP_") != 0) {
				dataOut().setValue("Discount_", oriUP / dataOut().getDouble("GoodUP_"));
			} else {
				dataOut().setValue("Discount_", 1);
			}
		}
		return true;
	}

	@Deprecated
	// 获取仓别是否不需要盘点(扫描)
	public boolean GetCWCodeScanStatus(String ACWCode) {
		// If the warehouse has no row, it counts as needing a scan (false).
		boolean Result = false;
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", getCorpNo());
		f.byField("CWCode_", ACWCode);
		f.add("select NotScan_ from %s", new Object[] { "stockcwlist" });
		MysqlQuery cdsTmp = f.open();
		if (!cdsTmp.eof())
			Result = cdsTmp.getBoolean("NotScan_");
		return Result;
	}

	/**
	 * 搜索客户报价单
	 */
	public boolean Search_CusBC() {
		DataRow headIn = this.dataIn().head();

		BuildQuery f = new BuildQuery(this);
		f.byField("h.CorpNo_", getCorpNo());
		if (headIn.exists("CusCode_"))
			f.byField("h.CusCode_", headIn.getString("CusCode_"));
		if (headIn.exists("TBNo_"))
			f.byField("h.TBNo_", headIn.getString("TBNo_"));
        // Without the show-all-customers option, users only see their own quotations. An explicit
        // AppUser_ filter below is added on top of this one.
        if (!ShowAllCus.isOn(this))
			f.byField("h.AppUser_", this.getUserCode());
		if (headIn.exists("AppUser_"))
			f.byField("h.AppUser_", headIn.getString("AppUser_"));
		if (headIn.exists("TBDate_From"))
			f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
		if (headIn.exists("MaxRecord_"))
			f.setMaximum(headIn.getInt("MaxRecord_"));
		f.add("select h.*,c.ShortName_ as CusName_ ");
		f.add("from %s h ", new Object[] { "TranB1H" });
		// The inner join leaves out quotations whose customer code has no cusinfo row.
		f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", new Object[] { "cusinfo" });

		MysqlQuery cdsTmp = f.open();

		// Names are looked up from the user cache and stored on the query rows before they are
		// copied out.
		while (cdsTmp.fetch()) {
			String appUser = cdsTmp.getString("AppUser_");
			cdsTmp.setValue("AppName", userList.getName(appUser));
			String updateUser = cdsTmp.getString("UpdateUser_");
			cdsTmp.setValue("UpdateName", userList.getName(updateUser));
			String salesCode = cdsTmp.getString("SalesCode_");
			cdsTmp.setValue("SalesName", userList.getName(salesCode));
		}

		this.dataOut().appendDataSet(cdsTmp);
		boolean Result = true;
		return Result;
	}

	// 导出指定报价单的明细信息
	public boolean Download_BCDetail() {
		DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);

		BuildQuery f = new BuildQuery(this);

        boolean ShowOutUP = app.getShowOutUP() != UserPriceControlEnum.upHide;
		f.add("select It_,PartCode_,CusPart_,Desc_,Spec_,Unit_,Num_,");
		f.add("SpareNum_,OriUP_,OriAmount_,Remark_ ");

		f.add("from %s ", new Object[] { "TranB1B" });
		f.byField("CorpNo_", getCorpNo());
		f.byField("TBNo_", headIn.getString("TBNo_"));

		MysqlQuery cdsTmp = f.open();

		for (cdsTmp.first(); !cdsTmp.eof(); cdsTmp.next()) {
			dataOut().append();
			dataOut().setValue("It_", cdsTmp.getInt("It_"));
			dataOut().setValue("PartCode_", cdsTmp.getString("PartCode_"));
			dataOut().setValue("CusPart_", cdsTmp.getString("CusPart_"));
			dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
			dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
			dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
			dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
			dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));

            // When prices are hidden from this user, the price and amount columns are simply not
            // set.
            if (ShowOutUP) {
				dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
				dataOut().setValue("OriAmount_", cdsTmp.getDouble("OriAmount_"));
			}

			dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
			dataOut().post();
		}
		return true;
	}

	// 从指定的历史报价单中复制信息出来
	public boolean CopyFromCusBC() throws DataValidateException, CusNotFindException {
		DataRow headIn = this.dataIn().head();

		Variant Discount = new Variant();
		ReportOptions app = new ReportOptions(this);

        boolean ShowOutUP = app.getShowOutUP() != UserPriceControlEnum.upHide;

		String CusCode = headIn.getString("CusCode_");
		if ("".equals(CusCode))
			throw new DataValidateException(Lang.as("客户代码不允许为空！"));
		String cwCode = headIn.getString("CWCode_");
		if ("".equals(cwCode))
			throw new DataValidateException(Lang.as("仓别代码不允许为空！"));
		String CopyBCNo = headIn.getString("TBNo_");
		if ("".equals(CopyBCNo))
			throw new DataValidateException(Lang.as("被复制的订单编号不允许为空！"));

		// 客户价格取价
		String UPField = TAppTranOD.GetUPFieldByCusCode(this, CusCode, Discount);
		// A rate of 0 becomes 1, so GoodUP_ below never divides by zero.
		if (Discount.getDouble() == 0)
			Discount.setValue(1.0);
		// 根据选定的资料查找商品状态资料
		BuildQuery f = new BuildQuery(this);
		f.byField("b.CorpNo_", getCorpNo());
		f.byField("b.TBNo_", CopyBCNo);
		f.add("select b.PartCode_,b.CusPart_,pi.Desc_,pi.Spec_,");
		f.add("pi.Unit_,b.Num_,b.SpareNum_,b.Unit1_,b.Rate1_,b.Num1_,");
		// The column name is put directly into the SQL, so the select reads whichever price column
		// the customer grade names.
		f.add("pi.%s as OriUP_,", new Object[] { UPField });
		f.add("pi.UPControl_ from %s b ", new Object[] { "TranB1B" });
		f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ",
				new Object[] { "PartInfo" });
		MysqlQuery cdsTmp = f.open();

		for (cdsTmp.first(); !cdsTmp.eof(); cdsTmp.next()) {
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

			// These fields are not in the select list, so the lookups use whatever the query
			// returns for columns that are absent.
			String appUser = cdsTmp.getString("AppUser_");
			dataOut().setValue("AppName", userList.getName(appUser));
			String updateUser = cdsTmp.getString("UpdateUser_");
			dataOut().setValue("UpdateName", userList.getName(updateUser));
			String salesCode = cdsTmp.getString("SalesCode_");
			dataOut().setValue("SalesName", userList.getName(salesCode));
			if (ShowOutUP) {
				dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
				dataOut().setValue("Discount_", Discount.getDouble());
				// The standard price is derived back from the customer price, for example 90 / 0.9
				// = 100.
				dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_") / Discount.getDouble());
			}

			dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
			// Stock comes from the warehouse given in the head, not from any warehouse on the
			// copied bill.
			dataOut().setValue("CurStock_", GetStockDetail
					.getStockNum(this, cdsTmp.getString("PartCode_"), cwCode));
			dataOut().post();
		}
		boolean Result = true;
		return Result;
	}

	/**
	 * 查询已生效订单在ERP系统中的单号
	 * 
	 * @throws DataException
	 */
	public boolean synchroTranBC() throws DataException {
		DataRow headIn = this.dataIn().head();
		String OrdNo = headIn.getString("TBNo_");
		if ("".equals(OrdNo)) {
			throw new DataValidateException(Lang.as("订单单号为空，无法执行同步作业！"));
		}

		BuildQuery buildQuery = new BuildQuery(this);
		buildQuery.byField("CorpNo_", getCorpNo());
		buildQuery.byField("TBNo_", OrdNo);
		// Only confirmed orders (Final_=1) can be synchronised. Drafts are reported as not found.
		buildQuery.byParam("Final_=1");
		buildQuery.add("select ERPID_ from %s ", new Object[] { "OrdH" });
		buildQuery.open();

		if ((buildQuery.dataSet().eof())) {
			throw new DataQueryException(String.format(Lang.as("订单 %s 在ERP系统中无法查找到，无法执行同步作业！"), OrdNo));
		}
		dataOut().head().setValue("ERPID_", buildQuery.dataSet().getString("ERPID_"));
		return true;
	}
}
