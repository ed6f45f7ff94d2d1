/*
 * Web pages for settling each salesperson's yearly commission. execute searches settlements by
 * salesperson and year and links each row to cusDetail, which shows one settlement with its
 * per-customer rows. While the settlement is not yet final, cusDetail lets the adjustment, total
 * and remark be edited and saved, and offers an audit button that goes to updateFinal. updateFinal
 * stores its result message in the buffer keyed "FrmSalesCommission.cusDetail" and redirects back,
 * where cusDetail shows the message once. partDetail lists the product lines behind one customer's
 * commission.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes Spring build a new instance each time the bean is requested, with its own
 * injected userList.
 */
@Webform(module = "TOrd", name = "业务奖金结算", group = MenuGroupEnum.选购菜单)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class FrmSalesCommission extends CustomForm {

	/**
	 * Used only to look up the current user's display name when the salesperson is fixed to the
	 * logged-in account.
	 */
	@Autowired
	private UserList userList;

	@Override
	public IPage execute() throws Exception {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.setPageTitle(Lang.as("业务奖金结算"));
		UIToolbar toolbar = jspPage.getToolBar(this);

		UISheetHelp section = new UISheetHelp(toolbar);
		section.addLine(Lang.as("在此查看各业务当年应付奖金，默认查当前帐号，以及调整扣补奖金，计算出合计奖金"));

		// The buffer is keyed by user code and form name, so search values persist between
		// requests for this user. Try-with-resources closes it on every exit, including the early
		// return when the search fails.
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSalesCommission")) {
			jspPage.addScriptCode(html -> {
				html.println("clearNearHidden();");
			});
			VuiForm search = new VuiForm(jspPage.getContent());
			search.buffer(buff).action("FrmSalesCommission").dataRow(new DataRow()).strict(false);
			SsrFormStyleDefault style = search.defaultStyle();
			search.templateId(this.getClass().getSimpleName() + "_execute_search");

			// With the ShowAllCus option on, any salesperson can be chosen from a dialog.
			// Otherwise the name is shown read-only, the code sits in a hidden field, and both are
			// written to the buffer, so the search defaults to the logged-in account.
			if (ShowAllCus.isOn(this)) {
				search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
						style.getCodeName(Lang.as("主责业务"), "SalesCode_", DialogConfig.showsalesmanDialog())
								.placeholder(Lang.as("请点击获取主责业务"))));
			} else {
				search.addBlock(new SsrFormStyleExtends()
						.getCustomSearchButton(style.getString(Lang.as("主责业务"), "SalesCode__name").readonly(true)));
				search.addBlock(style.getHiddenField(Lang.as("主责业务代码"), "SalesCode_"));
				search.buffer().setValue("SalesCode_", getUserCode());
				search.dataRow().setValue("SalesCode__name", userList.getName(getUserCode()));
				search.buffer().setValue("SalesCode__name", userList.getName(getUserCode()));
			}
			search.addBlock(style.getString(Lang.as("年份"), "Year_").required(true));

			// 填充默认值
			search.dataRow().setValue("Year_", new Datetime().getYear());

			// The defaults are set before loadConfig and readAll, so values that readAll takes
			// from the request can replace them. For example, the year stays the current year
			// unless another one is submitted.
			search.loadConfig(this);
			search.readAll(getRequest(), "submit");

			// The search runs on every load, not only on submit, using SalesCode_ and Year_ from
			// the form row. On failure only the message is shown and no grid is built.
			ServiceSign svr = TradeServices.SvrSalesCommission.search.callLocal(this, search.dataRow());
			if (svr.isFail()) {
				jspPage.setMessage(svr.message());
				return jspPage;
			}
			DataSet dataOut = svr.dataOut();

			DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

			ItField it = new ItField(grid);
			StringField col1 = new StringField(grid, Lang.as("年份"), "Year_", 4);
			UserField col2 = new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");
			col2.setShortName("");
			//合计奖资料栏位
			DoubleField col8 = new DoubleField(grid, Lang.as("销售总额"), "SaleAmount_");
			DoubleField col3 = new DoubleField(grid, Lang.as("应付奖金"), "Amount_");
			DoubleField col4 = new DoubleField(grid, Lang.as("扣补奖金"), "DiffAmount_");
			DoubleField col5 = new DoubleField(grid, Lang.as("合计奖金"), "TAmount_");
			
			BooleanField col6 = new BooleanField(grid, Lang.as("审核否"), "Final_", 4);
			col6.setBooleanText(Lang.as("已审核"), Lang.as("未审核"));
			OperaField opera = new OperaField(grid);
			// Each row links to cusDetail and passes the record's UID_ as salesUid, the key of
			// that settlement.
			opera.setShortName("").setValue(Lang.as("客户明细")).createUrl((ds, url) -> {
				url.setSite("FrmSalesCommission.cusDetail");
				url.putParam("salesUid", ds.getString("UID_"));
			});
			// 备注：自动换行
			AbstractGridLine line = grid.getLine(1);
			new StringField(line, "", "_blank"); // 空白
			StringField col7 = new StringField(line, Lang.as("备注"), "Remark_");
			// The remark sits on a second grid line after one blank cell and spans the master
			// field count minus one. With nine master fields (it, year, salesperson, four amounts,
			// audit flag, operation), the remark spans eight, so the two cells together match the
			// row width.
			line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

			// 手机端换行显示
			if (getClient().isPhone()) {
				// On phones the columns are regrouped into stacked lines; only the first line is
				// not rendered as a table.
				grid.addLine().addItem(it, col2, opera);
				grid.addLine().addItem(col1, col6).setTable(true);
				grid.addLine().addItem(col8, col3).setTable(true);
				grid.addLine().addItem(col4, col5).setTable(true);
				grid.addLine().addItem(col7);
			} else {
				// 备注为空时隐藏备注行
				grid.setBeforeOutput(outLine -> {
					// Runs before each line is output and hides it when the current record's
					// Remark_ is empty.
					outLine.setVisible(!Utils.isEmpty(outLine.dataSet().getString("Remark_")));
				});
			}

			// 显示消息
			String msg = jspPage.getValue(buff, "msg");
			if (!Utils.isEmpty(msg)) {
				jspPage.setMessage(msg);
				buff.setValue("msg", "");
			}
		}
		return jspPage;
	}

	/**
	 * Shares the buffer key "FrmSalesCommission.cusDetail" with updateFinal, so a message left by
	 * the audit appears here after its redirect.
	 */
	public IPage cusDetail() {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu("FrmSalesCommission", Lang.as("业务奖金结算"));
		header.setPageTitle(Lang.as("客户明细"));
		UIToolbar toolbar = jspPage.getToolBar();

		UISheetHelp section = new UISheetHelp(toolbar);
		section.addLine(Lang.as("查询主责业务所负责所有客户的奖金明细"));

		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
				"FrmSalesCommission.cusDetail")) {
			jspPage.addScriptFunction(html -> {
				// updateAmount('0') runs when the adjustment is edited and recomputes total =
				// amount + adjustment. updateAmount('1') runs when the total is edited and
				// recomputes adjustment = total − amount. For example, with Amount_ 100, typing
				// -15 as the adjustment gives a total of 85.00, and typing 120 as the total gives
				// an adjustment of 20.00.
				html.println("function updateAmount(type) {");
				html.println("    var amount = parseFloat($(\"#Amount_\").val());");
				html.println("    var diffAmount = parseFloat($(\"#DiffAmount_\").val());");
				html.println("    var tAmount = parseFloat($(\"#TAmount_\").val());");
                html.println("    if (type === '0') {");
                html.println("        $(\"#TAmount_\").val(parseFloat(amount + diffAmount).toFixed(2));");
                html.println("    } else {");
                html.println("        $(\"#DiffAmount_\").val(parseFloat(tAmount - amount).toFixed(2));");
                html.println("    }");
                html.println("}");
			});
			
			// salesUid is resolved through getValue with the buffer, because the save post carries
			// it in a hidden form field rather than a link parameter.
			String salesUid = jspPage.getValue(buff, "salesUid");
			ServiceSign svrDownload = TradeServices.SvrSalesCommission.download
					.callLocal(this, DataRow.of("SalesUID_", salesUid));
			if (svrDownload.isFail()) {
				jspPage.setMessage(svrDownload.message());
				return jspPage;
			}
			DataSet dataOut = svrDownload.dataOut();
			DataRow headOut = dataOut.head();

			// 计算是否已审核
			boolean fnl = headOut.getBoolean("Final_");

			// 检查项目是否已经审核,只有未审核的才显示按钮
			if (!fnl) {
				UIFooter footer = jspPage.getFooter();
				UrlRecord urlRecord = new UrlRecord();
				// The audit button sends salesUid to updateFinal, which redirects back here with
				// the result message.
				urlRecord.setSite("FrmSalesCommission.updateFinal");
				urlRecord.putParam("salesUid", salesUid);
				footer.addButton(Lang.as("审核"), urlRecord.getUrl());
			}
			// 显示消息
			String msg = jspPage.getValue(buff, "msg");
			if (!Utils.isEmpty(msg)) {
				jspPage.setMessage(msg);
				buff.setValue("msg", "");
			}

			// 显示基本信息
			buff.clear();//此页有2种按钮的提交，所以要记得清空查询的值
			UIFormHorizontal form = jspPage.createSearch(buff);
			form.setAction("FrmSalesCommission.cusDetail");
			// The form starts from the service's head values. form.readAll() later overlays any
			// submitted values, so on save form.current() holds the edited adjustment, total and
			// remark.
			form.current().copyValues(headOut);
			new StringField(form, Lang.as("结算号"), "salesUid").setHidden(true);
			// salesUid is written back to both the row and the buffer because the buffer was just
			// cleared, and the hidden field has to resubmit the key on save.
			form.current().setValue("salesUid", salesUid);
			form.getBuffer().setValue("salesUid", salesUid);
			new StringField(form, Lang.as("年份"), "Year_").setReadonly(true);
			new StringField(form, Lang.as("主责业务"), "SalesName_").setReadonly(true);
			new DoubleField(form, Lang.as("销售总额"), "SaleAmount_").setReadonly(true);
			new DoubleField(form, Lang.as("应付奖金"), "Amount_").setReadonly(true);
			// The adjustment and total are editable only before audit. Each input calls
			// updateAmount so the other field stays consistent, and clicking selects the whole
			// value for retyping.
			new DoubleField(form, Lang.as("扣补奖金"), "DiffAmount_").setOninput("updateAmount('0')").setOnclick("select()").setReadonly(fnl);
			new DoubleField(form, Lang.as("合计奖金"), "TAmount_").setOninput("updateAmount('1')").setOnclick("select()").setReadonly(fnl);
			new StringField(form, Lang.as("备注"), "Remark_").setReadonly(fnl);
			// Renders the boolean as audited or not-audited text instead of the raw value.
			new StringField(form, Lang.as("审核状态"), "Final_").setReadonly(true).createText(
					(ds, html) -> html.println(ds.getBoolean("Final_") ? Lang.as("已审核") : Lang.as("未审核")));
			new DateTimeField(form, Lang.as("上次结算时间"), "LastDate_").setReadonly(true);
			if (!fnl) {
				// This button posts submit=modify, the only value that triggers the update further
				// down.
				new ButtonField(form.getButtons(), Lang.as("保存"), "submit", "modify");
			}
			// 设置form的值
			form.readAll();

			// 客户栏位
			DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
			ItField it = new ItField(grid);
			CusField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
			col1.setShortName("");
			DoubleField col3 = new DoubleField(grid, Lang.as("总金额"), "TAmount_");
			DoubleField col4 = new DoubleField(grid, Lang.as("业务奖金比例"), "SalesScale_");
			DoubleField col5 = new DoubleField(grid, Lang.as("应付奖金"), "Amount_");

			OperaField opera = new OperaField(grid);
            // The product-detail link passes the settlement key and the row's CusCode_, the two
            // inputs partDetail needs.
            opera.setShortName("").setValue(Lang.as("商品明细")).createUrl((ds, url) -> {
                url.setSite("FrmSalesCommission.partDetail");
                url.putParam("salesUid", salesUid);
                url.putParam("cusCode", ds.getString("CusCode_"));
            });

			// 手机端换行显示
			if (getClient().isPhone()) {
				grid.addLine().addItem(it, col1, opera);
				grid.addLine().addItem(col3, col4).setTable(true);
				grid.addLine().addItem(col5).setTable(true);
			}

			// 更新
			String submit = getRequest().getParameter("submit");
			// Plain loads and audit round-trips return the page here, so modify is called only
			// when the save button was pressed.
			if (!"modify".equals(submit)) {
				return jspPage;
			}
			DataRow headIn = DataRow.of("SalesUID_", salesUid);
			// headIn starts from SalesUID_ and then takes every form value, including the edited
			// amounts and remark.
			headIn.copyValues(form.current());
			ServiceSign svrModify = TradeServices.SvrSalesCommission.modify.callLocal(this, headIn);
			if (svrModify.isFail()) {
				jspPage.setMessage(svrModify.message());
				return jspPage;
			}
			// On success the message is stored and the browser is redirected back to cusDetail,
			// where it is shown once. A reload then does not repeat the save.
			buff.setValue("msg", Lang.as("修改成功"));
			UrlRecord redirectRecord = new UrlRecord();
			redirectRecord.setSite("FrmSalesCommission.cusDetail");
			redirectRecord.putParam("salesUid", salesUid);
			return new RedirectPage(this, redirectRecord.getUrl());
		}
	}

	// 审核
	public IPage updateFinal() {
		// Uses the same buffer key as cusDetail so the message written here is read there. Both
		// success and failure end in the same redirect.
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
				"FrmSalesCommission.cusDetail")) {
			String salesUid = getRequest().getParameter("salesUid");
			ServiceSign svr = TradeServices.SvrSalesCommission.updateFinal.callLocal(this,
					DataRow.of("SalesUID_", salesUid));
			if (svr.isFail()) {
				buff.setValue("msg", svr.message());
			} else {
				buff.setValue("msg", Lang.as("审核成功！"));
			}
			return new RedirectPage(this, "FrmSalesCommission.cusDetail?salesUid=" + salesUid);
		}
	}

	/**
	 * Reads salesUid and cusCode straight from the request, with no buffer. The header links lead
	 * back to the list and to this settlement's customer page.
	 */
	public IPage partDetail() {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu("FrmSalesCommission", Lang.as("客户佣金结算"));
		String salesUid = getRequest().getParameter("salesUid");
		String cusCode = getRequest().getParameter("cusCode");
		header.addLeftMenu("FrmSalesCommission.cusDetail?salesUid=" + salesUid, Lang.as("客户明细"));
		header.setPageTitle(Lang.as("商品明细"));
		// The service takes the settlement key and customer code. Its head supplies SalesName_ and
		// CusName_ for the help lines, and its rows become the grid.
		ServiceSign svr = TradeServices.SvrSalesCommission.getPartDetail.callLocal(this,
				DataRow.of("SalesUID_", salesUid, "CusCode_", cusCode));
		if (svr.isFail()) {
			jspPage.setMessage(svr.message());
			return jspPage;
		}
		DataSet dataOut = svr.dataOut();
		UIToolbar toolbar = jspPage.getToolBar();
		UISheetHelp section = new UISheetHelp(toolbar);
		section.addLine(Lang.as("主责业务：%s"), dataOut.head().getString("SalesName_"));
		section.addLine(Lang.as("客户简称：%s"), dataOut.head().getString("CusName_"));
		// Moves the record cursor to the first row after the head is read and before the grid is
		// built over the dataset.
		dataOut.first();
		// 商品明细栏位
		DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
		DateField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
		TBLinkField it = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_", "It_");
		DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
		col2.setShortName("");
		StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 4);
		DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_");
		DoubleField col5 = new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_");
		DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
		DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
		DoubleField col8 = new DoubleField(grid, Lang.as("业务奖金比例"), "SalesScale_");
		DoubleField col9 = new DoubleField(grid, Lang.as("奖金"), "Amount_");

		// 手机端换行显示
		if (getClient().isPhone()) {
			grid.addLine().addItem(it, col2);
			grid.addLine().addItem(col1, col3).setTable(true);
			grid.addLine().addItem(col4, col5).setTable(true);
			grid.addLine().addItem(col6, col7).setTable(true);
			grid.addLine().addItem(col8, col9).setTable(true);
		}
		return jspPage;
	}

	@Override
	public String _call(String funcCode) throws Exception {
		// Function codes go to the base class's default dispatch.
		return super.callDefault(funcCode);
	}
}
