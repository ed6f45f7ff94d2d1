package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.mvc.IMenuBar;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public void ODAppendBody() throws IOException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();

        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBC.class.getSimpleName() + ".selectODToBC");
             MemoryBuffer buffBC = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBC.class.getSimpleName() + ".modify")
        ) {

            String ordNo = jspPage.getValue(buff, "tbNo_OD"); // 销售订单号
            String cusCode = jspPage.getValue(buff, "cusCode"); // 客户代码
            String dateFrom = jspPage.getValue(buff, "TBDate_From"); // 起始日期
            String dateTo = jspPage.getValue(buff, "TBDate_To"); // 终止日期
            String partCode = jspPage.getValue(buff, "partCode"); // 指定货号
            String searchText = jspPage.getValue(buff, "SearchText_"); // 模糊查询
            String[] products = getRequest().getParameterValues("products");
            StringBuilder msg = new StringBuilder();
            StringBuilder msg2 = new StringBuilder();
            StringBuilder cusAddressMsg = new StringBuilder();
            if (products == null || products.length == 0) {
                map.put("msg", Lang.as("请选择销售订单记录，再执行加入操作"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            // 第一步，查询销售订单
            DataRow headIn = new DataRow();
            if (!"".equals(dateFrom)) {
                headIn.setValue("TBDate_From", dateFrom.toString());
                headIn.setValue("TBDate_To", dateTo.toString());
            }
            if (!"".equals(ordNo))
                headIn.setValue("TBNo_", ordNo);
            if (!"".equals(cusCode))
                headIn.setValue("CusCode_", cusCode);
            if (!"".equals(partCode))
                headIn.setValue("PartCode_", partCode);
            if (!"".equals(searchText))
                headIn.setValue("SearchText_", searchText);

            ServiceSign svr = TradeServices.TAppTranOD.SearchODToBC.callLocal(this, headIn);
            if (svr.isFail()) {
                map.put("msg", svr.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            DataSet dsOD = svr.dataOut();
            // 第二步，获取当前销售单
            DataSet dsBC = obj.open(jspPage.getValue(buffBC, "tbNo"));
            String bcCusCode = dsBC.head().getString("CusCode_");
            String currency = dsBC.head().getString("Currency_"); // 销售单币别
            String bcAddress = dsBC.head().getString("Address_"); // 销售单客户收货地址

            boolean isOrdermenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            if (!cusCode.equals(bcCusCode)) {
                map.put("msg", Lang.as("销售订单客户与当前要添加销售单的客户不一致，请重新进入该页面再执行此操作！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            //获取客户送货地址
            DataSet cusAddress = new DataSet();
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s'", getCorpNo());
            mongo.add("and cusCode_='%s'", cusCode);
            mongo.open();
            if (!mongo.eof() && mongo.current().hasValue("receiving_")) {
                cusAddress.appendDataSet(mongo.getChildDataSet("receiving_"));
            }

            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            String manageNo = dsBC.head().getString("ManageNo_");
            for (String item : products) {
                // 第三步，将商品信息填入到销售单中；
                String[] items = item.split("`");
                String tbNo = items[0];
                String it = items[1];
                double num = Utils.strToDoubleDef(items[2], 0);
                String rdCode = items.length == 4 ? items[3] : "";//出库类型
                String addressCode = items.length == 5 ? items[4] : "";//地址码
                // 匹配销售订单数据
                if (!dsOD.locate("TBNo_;It_", tbNo, it)) {
                    msg.append(String.format(Lang.as("销售订单%s单序%s不存在。"), tbNo, it) + "<br/>");
                    continue;
                }
                if (!Utils.isEmpty(tbNo) && Utils.isEmpty(manageNo)) {
                    manageNo = tbNo;
                }
                // 检查商品是否已存在于销售单中
                if (dsBC.locate("PartCode_;IsFree_;OrdNo_;SPNo_", dsOD.getString("PartCode_"),
                        dsOD.getDouble("SpareNum_") > 0, dsOD.getString("TBNo_"), dsOD.getString("SPNo_"))) {
                    String descSpec = dsOD.getString("Desc_");
                    if (!"".equals(dsOD.getString("Spec_"))) {
                        descSpec = descSpec + "," + dsOD.getString("Spec_");
                    }
                    msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"), descSpec) + "<br/>");
                    continue;
                }
                // 检查如果有币别启用，检查币别是否一致
                if (isOrdermenu && !currency.equals(dsOD.getString("Currency_"))) {
                    msg2.append(String.format(Lang.as("销售订单 %s 单序 %s 对应币别与当前销售单币别不一致，不允许导入！"), tbNo, it) + "<br/>");
                    continue;
                }
                //由云仓销售订单抛转的单据，不允许导入到销售单
                if (dsOD.locate("TBNo_;It_", tbNo, it) && dsOD.getString("ManageNo_").startsWith("OW")
                        && DitengCommon.checkCwCodeRepair(this, dsOD.getString("WHCode_"))) {
                    msg2.append(String.format(Lang.as("【%s-%s】由云仓销售订单抛转，不允许导入销售单！"), dsOD.getString("TBNo_"), dsOD.getString("It_")));
                    continue;
                }
                //判断地址是否一致，不一致不允许导入，错误提示
                if (!Utils.isEmpty(bcAddress) && !Utils.isEmpty(addressCode) && cusAddress.locate("code_", addressCode) && !cusAddress.getString("address_").equals(bcAddress)) {
                    cusAddressMsg.append(String.format(Lang.as("【%s-%s】销售单地址：【%s】；销售订单地址：【%s】，不允许导入销售单！"), dsOD.getString("TBNo_"), dsOD.getString("It_"), bcAddress, cusAddress.getString("address_")));
                }
                //数据复制
                dsBC.append();
                dsBC.copyRecord(dsOD.current(), new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_",
                        "Rate1_", "UPControl_", "Num_", "SpareNum_", "CWCode_", "PartCode_", "SPNo_", "OriAmount_"});

                if (!"164003".equals(getCorpNo()) && !"214015".equals(getCorpNo()))
                    dsBC.setValue("Remark_", dsOD.getString("BRemark"));

                if ("184021".equals(getCorpNo()))
                    dsBC.setValue("Remark_", dsOD.getString("HRemark"));


                dsBC.setValue("SalesScale_", dsOD.getDouble("SalesScale_"));// 销售配比
                if (dsBC.getDouble("OriUP_") == 0 || dsBC.getDouble("GoodUP_") == 0)
                    dsBC.setValue("Discount_", 1); // 折扣
                else
                    dsBC.setValue("Discount_", Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_"))); // 折扣


                if (num == 0 || num < dsOD.getDouble("WaitNum")) {
                    dsBC.setValue("Num_", num);
                } else {
                    dsBC.setValue("Num_", dsOD.getDouble("WaitNum"));
                }
                dsBC.setValue("ManageNo_", dsOD.getString("ManageNo_"));
                dsBC.setValue("OrdNo_", dsOD.getString("TBNo_"));
                dsBC.setValue("OrdIt_", dsOD.getInt("It_"));
                dsBC.setValue("RDCode_", rdCode);
                dsBC.setValue("MakeNum_", 0);
                dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                dsBC.setValue("It_", dsBC.recNo());
                dsBC.setValue("TBNo_", buff.getString("tbNo"));
                dsBC.setValue("Final_", false);
                if (dsOD.getBoolean("IsFree_")) {
                    dsBC.setValue("IsFree_", true);
                    dsBC.setValue("SpareNum_", dsBC.getDouble("Num_"));
                } else
                    dsBC.setValue("IsFree_", false);
                dsBC.setValue("CurStock_", dsOD.getDouble("Stock"));
                dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                // 换算比例为0时默认为1
                if (dsBC.getDouble("Rate1_") == 0)
                    dsBC.setValue("Rate1_", 1); // 换算比例
                dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                dsBC.setValue("BoxOriUP_", dsOD.getString("BoxOriUP_"));
                if (dsOD.getDouble("SpareNum_") > 0) {
                    dsBC.setValue("OriAmount_", 0); // 含税金额
                    dsBC.setValue("BoxOriAmount_", 0); // 箱数含税金额
                } else {
                    boolean isCorpNo = !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                            || dsOD.getDouble("OrdNum_") != num;
                    if (isOrdermenu) {
                        if (isCorpNo)
                            dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"))); // 含税金额
                        if (salesSlip)
                            dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_"))); // 箱数含税金额
                    } else {
                        if (isCorpNo)
                            dsBC.setValue("OriAmount_", Utils.roundTo(dsBC.getDouble("Num_") * dsBC.getDouble("OriUP_"), -2)); // 含税金额
                        if (salesSlip)
                            dsBC.setValue("BoxOriAmount_", dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_")); // 箱数含税金额
                    }
                }
                if ("".equals(ordNo))
                    ordNo = dsOD.getString("TBNo_"); // 赋值，只是为了下一步提交时能执行ODCopyToBC_1服务
            }
            //第四步，复制销售订单单头信息
            //先判断地址有无报错
            if (!"".equals(ordNo) && Utils.isEmpty(cusAddressMsg.toString())) {
                ServiceSign svr2 = TradeServices.TAppTranOD.ODCopyToBC_1.callLocal(this, DataRow.of("TBNo_", ordNo));
                if (svr2.isFail()) {
                    map.put("msg", svr2.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                DataSet ds = svr2.dataOut();

                //用于保存的默认送货方式出货
                if (!"164003".equals(getCorpNo()) && !"214015".equals(getCorpNo())) {
                    dsBC.head().copyValues(ds.head(), new String[]{"Logistics_", "FastMail_"});
                    if (!ds.head().hasValue("Address_"))
                        dsBC.head().copyValues(ds.head(), new String[]{"Area1_", "Area2_", "Area3_", "Area4_", "Area5_", "Address_", "Tel_", "Contact_"});
                }

                if ("204017".equals(getCorpNo()))
                    dsBC.head().setValue("ManageNo_", ds.head().getString("ManageNo_"));


                //将销售订单号写入ManageNo_字段
                if ("174012".equals(getCorpNo())) {
                    dsBC.head().setValue("ManageNo_", ordNo);
                }
            }
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                dsBC.head().setValue("ManageNo_", manageNo);
                dsBC.head().setValue("MaxBodySize_", 1500); //单身最大行数
            }

            // 检查币别及云仓抛转错误
            if (!"".equals(msg2.toString())) {
                map.put("msg", msg2.toString());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            // 检查订单记录是否存在及商品是否重复
            if (!"".equals(msg.toString())) {
                map.put("msg", msg.toString());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            //检查是否导入了有问题的收地
            if (!"".equals(cusAddressMsg.toString())) {
                map.put("msg", cusAddressMsg.toString());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            // 提交数据库
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                map.put("num", dsBC.size());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            // 更新MemoryBuffer
            String tbNo_BC = dsBC.head().getString("TBNo_");   //销售单号
            // 更新当前单号到缓存
            buffBC.setValue("tbNo", tbNo_BC);

            ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
            shopping.write(TBType.BC, tbNo_BC, dsBC.size());
            map.put("msg", Lang.as("添加成功!"));
            map.put("num", dsBC.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

}
