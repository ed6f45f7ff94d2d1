package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.Arrays;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {

    @Autowired
    public CurrencyRate currencyRate;

    /*
     * 修改订单
     */
    public IPage modifyFromOW() throws WorkingException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("修改单据"));
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/ord/od/TFrmTranOD_modify-3.js");
        jspPage.addScriptCode((html) -> {
            html.println("trPosition();");
            html.println("initTran('%s');", TranAutoSave.getSecond(this));
        });

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            {
                LocalService svr = new LocalService(this, TradeServices.TAppTranOD.download.id());
                svr.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setCssClass("modify");
                search.setId("search");
                jspPage.setSearchWaitingId(search.getId());

                DataSet dataOut = svr.dataOut();
                dataOut.first();
                DataRow head = dataOut.head();
                search.setRecord(head);
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                ReportOptions report = new ReportOptions(this);
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                String cusCode = dataOut.head().getString("CusCode_");
                CusInfoEntity.OutUPLevelEnum outUpLevel = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
                UserPriceControlEnum upControl = report.getUpControl(outUpLevel);

                new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
                new StringField(search, Lang.as("订单编号"), "TBNo_").setReadonly(true);
                new StringField(search, Lang.as("单据日期"), "TBDate_").setReadonly(true);
                new StringField(search, Lang.as("发货仓别"), "WHCode_").setReadonly(true);
                new CodeNameField(search, Lang.as("付款客户"), "CusCode_").setNameField("CusName_").setReadonly(true);
                new CodeNameField(search, Lang.as("收货客户"), "RecCode_").setNameField("RecName_").setReadonly(true);
                new CodeNameField(search, Lang.as("业务人员"), "SalesCode_").setNameField("SalesName_").setReadonly(true);
                if (upControl != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true).setId("TOriAmount_");
                    if (salesSlip) {
                        new DoubleField(search, Lang.as("包装金额"), "BoxAmount_").setReadonly(true);
                    }
                    // 外币
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        new StringField(search, Lang.as("币别"), "Currency_").setReadonly(true);
                        new DoubleField(search, Lang.as("汇率"), "ExRate_").setReadonly(true);
                        new DoubleField(search, Lang.as("原币金额"), "Amount_").setReadonly(true);
                        // 外币小数位
                        new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                        int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                        search.current().setValue("Point1_", point1);
                        // 公司本位币小数位
                        new DoubleField(search, Lang.as("母币小数位"), "Point2_").setHidden(true);
                        int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this)).map(CurrencyHeadEntity::getPoint_).orElse(0);
                        search.current().setValue("Point2_", point2);
                        // 本币币别
                        new StringField(search, Lang.as("默认币别"), "DefCurrency_").setHidden(true);
                        search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
                    }
                }
                new StringField(search, Lang.as("计划交期"), "OutDate_").setReadonly(true);
                new StringField(search, Lang.as("备注"), "Remark_").setReadonly(true);
                new StringField(search, Lang.as("物流信息"), "Logistics_").setReadonly(true);
                new StringField(search, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
                new ExpendField(search, Lang.as("其他内容"), "other");
                new DoubleField(search.getExpender(), Lang.as("税金"), "Tax_").setReadonly(true);
                new UserField(search.getExpender(), Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search.getExpender(), Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);

                ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
                bt0.setType("button").setOnclick("saveTran('TFrmTranOD.saveNumToOW',this)");

                LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
                svr1.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr1.exec()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                search.setRecord(svr1.dataOut().head());

                //明细表单
                UIForm acform = new UIForm(jspPage.getContent());
                DataGrid grid = new DataGrid(acform);

                grid.setDataSet(dataOut);
                grid.setId("grid");

                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setReadonly(true);
                it.setShortName("");

                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");

                StringField col11 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                col11.setAlign("center");

                DoubleField col2 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                col2.getEditor().setOnUpdate("onGridEdit()");
                col2.setReadonly(false);

                // 标准价
                DoubleField col3 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);

                // 折数
                DoubleField col4 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);

                DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);

                DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                }
            }
        }
        return jspPage;
    }

    /*
     * 保存订单
     */
    public String saveNumToOW() throws IOException, WorkingException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            // 判断是否有单号
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 判断是否为日期
            if (!dataSet.head().getString("TBDate_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage(Lang.as("单据日期格式有误，请按yyyy-MM-dd格式修改！"));
                this.getResponse().getWriter().print(rm);
                return null;
            }

            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();

            // 表头资料更新
            dataOut.head().copyValues(dataSet.head());

            // 表身更新
            String currency = dataOut.head().getString("Currency_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.OD);
            // 只处理订单所需要的字段
            FieldDefs defs = new FieldDefs();
            for (var code : Arrays.asList("It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_", "Rate1_", "Remark_", "IsFree_", "BoxOriUP_"))
                defs.add(code);

            dataSet.first();
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

            while (dataSet.fetch()) {
                // 判断数量是否为数字
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString("Num_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }

                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }

                dataOut.copyRecord(dataSet.current(), defs);
                if (cwCtrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }

                // 更新单价（的小数位）
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));

                // 比率为0时默认为1
                if (dataOut.getDouble("Rate1_") == 0) {
                    dataOut.setValue("Rate1_", 1);
                }

                double num = dataOut.getDouble("Num_");
                if (dataOut.getBoolean("IsFree_")) {
                    // 赠品：SpareNum_ 记为数量，金额清零
                    dataOut.setValue("SpareNum_", num);
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0
                    );
                } else {
                    // 重新处理原币金额
                    dataOut.setValue("SpareNum_", 0);

                    if (isOrderMenu) {
                        // 若启用订单外币菜单时，计算订单外币金额
                        dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("OriUP_") * num));
                        if (salesSlip) {
                            dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                        }
                    } else {
                        // 未启用外币菜单时，按两位小数位处理
                        dataOut.setValue("OriAmount_", Utils.roundTo(num * dataOut.getDouble("OriUP_"), -2));
                        if (salesSlip) {
                            dataOut.setValue("BoxOriAmount_", Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                        }
                    }
                }
            }

            //判断总金额是否为数字
            if (Utils.isNotNumeric(dataOut.head().getString("TOriAmount_"))) {
                rm.setMessage(String.format(Lang.as("总金额%s传入错误,请校验并传入数字"), dataOut.head().getString("TOriAmount_")));
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 获取与csm的对接信息
            CsmAccessEntity csmAccessEntity = EntityOne.open(this, CsmAccessEntity.class, where -> {
                where.eq("wh_code_", dataOut.head().getString("WHCode_"));
                where.eq("status_", 2);
            }).isEmptyThrow(() -> new WorkingException(Lang.as("未申请接入云仓，请先申请通过后再操作！"))).get();
            RemoteToken config = new RemoteToken(this, csmAccessEntity.getCsm_corp_no_());
            //修改云仓订单接口中该订单的信息
            ServiceSign svr2 = CsmServices.SvrTranOW.modifyNum.callRemote(config, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 已经处理数据完成，可以写入数据库
            ServiceSign svr3 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
            if (svr3.isOk()) {
                // 订单保存成功
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                // 订单保存失败
                rm.setMessage(svr3.message());
            }
            this.getResponse().getWriter().print(rm);
            return null;
        }
    }
}
