package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
public class TFrmTranAG extends CustomForm implements ShoppingForm {

    // 从历史退货单录入
    public IPage searchCusAG() throws CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置页头标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        header.addLeftMenu("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        header.setPageTitle(Lang.as("从历史退货单"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.searchCusAG")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();trPosition();"));

            // 按客户的出货单价等级决定是否隐藏金额
            String cusCode = jspPage.getValue(buff, "cusCode");
            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            CusInfoEntity.OutUPLevelEnum outUPLevel = ((CusInfoEntity) cl.get(new String[]{cusCode})
                    .orElseThrow(() -> new CusNotFindException(cusCode))).getOutUPLevel_();
            UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranAG.searchCusAG").buffer(buff).dataRow(new DataRow()).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchCusAG_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchCusAG_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("退货单号"), "TBNo_"), "MaxRecord_"));
            search.dataRow().setValue("TBNo_", "AG*");
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true))
                    .display(ViewDisplay.强制显示.ordinal());
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof()).setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getCodeName(Lang.as("客户名称"), "CusCode_", DialogConfig.showCusDialog()).placeholder(Lang.as("请点击选择收款客户")));
            search.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()).placeholder(Lang.as("请点击选择制单人员")))
                    .display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 调用服务执行检索
            ServiceSign svr = TradeServices.TAppTranAG.Search_CusAG.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("退货单号"), "TBNo_");
            col1.setAlign("center");
            cn.cerc.ui.fields.DateField col2 = new DateField(grid, Lang.as("退货日期"), "TBDate_");
            CusField col3 = new CusField(grid, Lang.as("客户名称"), "CusCode_", "CusName_");
            col3.setShortName(Lang.as("退款客户"));
            col3.setAlign("center");
            col3.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                url.putParam("url", this.getClass().getSimpleName() + ".searchCusAG");
            });
            new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
            DoubleField col5 = new DoubleField(grid, Lang.as("金额"), "TOriAmount_");
            if (upControl == UserPriceControlEnum.upHide) {
                col5.setWidth(0);
            }
            StringField col7 = new StringField(grid, Lang.as("币别"), "Currency_", 3);
            col7.setAlign("center");
            new DoubleField(grid, Lang.as("汇率"), "ExRate_");
            OperaField opera = new OperaField(grid);
            opera.setValue(Lang.as("明细"));
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranAG.searchCusAGDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("cusCode", cusCode);
            });
            if (getClient().isPhone()) {
                RadioField col9 = new RadioField(grid, Lang.as("收款类别"), "PayType_", 2);
                col9.add(Lang.as("现金"), Lang.as("月结"), Lang.as("代收"));
                CusField col10 = new CusField(grid, Lang.as("退货客户"), "RecCode_", "RecName_");
                col10.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("RecCode_"));
                    url.putParam("url", this.getClass().getSimpleName() + ".searchCusAG");
                });
                DoubleField col11 = new DoubleField(grid, Lang.as("毛利"), "Profit_");
                DoubleField col12 = new DoubleField(grid, Lang.as("打印次数"), "PrintTimes_");

                grid.addLine().addItem(new AbstractField[]{it, col1, opera});
                grid.addLine().addItem(new AbstractField[]{col2, col9}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col3, col10}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5, col11}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col12}).setTable(true);
            }
        }
        return jspPage;
    }

    // 从历史退货单中录入商品明细
    public IPage searchCusAGDetail() throws DataValidateException, CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置页头标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", Lang.as("销售退货单"));
        header.addLeftMenu("TFrmTranAG.modify", Lang.as("修改销售退货单"));
        header.addLeftMenu("TFrmTranAG.searchCusAG", Lang.as("从历史退货单"));

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAG.searchCusAGDetail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("找不到历史退货单号，请确认单号是否存在！"), "".equals(tbNo));
            header.setPageTitle(String.format(Lang.as("退货单【%s】明细"), tbNo));

            // 按客户的出货单价等级决定是否隐藏单价与金额
            String cusCode = jspPage.getValue(buff, "cusCode");
            ReportOptions report = new ReportOptions(this);
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            CusInfoEntity.OutUPLevelEnum outUPLevel = ((CusInfoEntity) cl.get(new String[]{cusCode})
                    .orElseThrow(() -> new CusNotFindException(cusCode))).getOutUPLevel_();
            UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format(Lang.as("历史退货单【%s】明细。"), tbNo));
            Map<String, String> params = new HashMap<String, String>();
            params.put("fromTB", TBType.AG.name());
            params.put("toTB", TBType.AG.name());
            params.put("tbNo", tbNo);
            String json = JsonTool.toJson(params);
            json = json.replace("'", "\\u0027")
                    .replace("<", "\\u003c")
                    .replace(">", "\\u003e")
                    .replace("&", "\\u0026");
            json = json.replaceAll("\"", "'");
            footer.addButton(Lang.as("加入单据明细"), String.format("javascript:shop_addTBNo(%s)", json));
            // 调用服务执行检索
            ServiceSign svr = TradeServices.TAppTranAG.Download_AGDetail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dsAG = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dsAG);
            // 序号
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            // 品名与规格
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            // 数量
            DoubleField col2 = new DoubleField(grid, Lang.as("数量 "), "Num_");
            // 赠品数量
            DoubleField col3 = new DoubleField(grid, Lang.as("赠品数量 "), "SpareNum_");
            // 单价
            DoubleField col4 = new DoubleField(grid, Lang.as("单价 "), "OriUP_");
            // 金额
            DoubleField col5 = new DoubleField(grid, Lang.as("金额 "), "OriAmount_");
            // 单位
            StringField col6 = new StringField(grid, Lang.as("单位 "), "Unit_", 2);
            col6.setAlign("center");
            if (upControl == UserPriceControlEnum.upHide) {
                col4.setWidth(0);
                col5.setWidth(0);
            }
            // 客户料号
            StringField col7 = new StringField(grid, Lang.as("客户料号 "), "CusPart_", 4);
            col7.setAlign("center");
            // 商品编码
            StringField col8 = new StringField(grid, Lang.as("商品编码 "), "PartCode_", 4);
            col8.setAlign("center");
            // 展开扩充区块
            OperaField opera = new OperaField(grid);
            opera.createText((record, html) -> {
                int recNo = record.dataSet().recNo();
                html.print(String.format("<a href = \"javascript:displaySwitch(%s)\">%s</a>", Integer.valueOf(recNo),
                        Lang.as("展开")));
            });
            // 扩充区块
            StringField col9 = new StringField(grid.getExpender(), Lang.as("备注 "), "Remark_",
                    6);

            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col3, col7}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col8}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col9}).setTable(true);
            }
        }
        return jspPage;
    }
}
