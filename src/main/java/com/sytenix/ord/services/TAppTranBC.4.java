package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.forms.TVirtualProduct;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.trade.api.ApiTranBC;

@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {
    @Autowired
    private UserList userList;

    /**
     * Extension point for adding customer-specific fields to a detail row; it is called only on
     * the 214021 path, once per new ManageNo_ group, after that row's own fields are set.
     */
    public interface Plugin_TAppTranBC_GetReportData1 extends Plugin {
        void addTranBField(IHandle handle, DataRow row) throws DataException;
    }

    @Override
    public boolean GetReportData1() throws ParseException, CusNotFindException, DataException {
        double tNum = 0;
        double tAmount1 = 0;
        double tAmount2 = 0;
        TVirtualProduct vp = new TVirtualProduct();        // 是否是虚拟商品
        ReportOptions app = new ReportOptions(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        DataRow headIn = this.dataIn().head();

        var bcNo = headIn.getString("TBNo_");
        if ("".equals(bcNo))
            throw new DataValidateException(Lang.as("销售单号不允许为空!"));
        else
            cdsTranH.setValue("flag", bcNo);
        // A comma-separated TBNo_ may name several sales orders. With more than one, the detail
        // query sums quantities and amounts per PartCode_, and It_ is renumbered by row position.
        List<String> bcNos = Arrays.asList(bcNo.split(","));
        var cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBDate_,TBNo_,CusCode_,RecCode_,ManageNo_,Remark_,Status_,Address_,Tel_,Contact_,Status_,");
        cdsTmp.add("FastMail_,PayType_,AppUser_,AppDate_,SalesCode_,TOriAmount_,CashAmount_,BankName_,Currency_,");
        cdsTmp.add("BankAmount_,FastCorpNo_,FastAmount_,Logistics_,FreightWay_,WHCode_,UpdateDate_,UpdateUser_");
        cdsTmp.add("from %s", "TranB1H");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).in("TBNo_", bcNos).build();
        cdsTmp.open();
        UserPriceControlEnum upControl = null;
        // The header comes from the first matching order only. When several numbers are given, the
        // other orders' header fields are never read, and the header block is skipped entirely
        // when no order matches.
        if (!cdsTmp.eof()) {
            var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // A missing customer aborts the whole report with CusNotFindException, because its
            // price level decides whether prices may be shown.
            var outUPLevel = cl.get(cdsTmp.getString("CusCode_")).orElseThrow(() -> new CusNotFindException(cdsTmp.getString("CusCode_"))).getOutUPLevel_();
            upControl = app.getUpControl(outUPLevel);

            var bankName = cdsTmp.getString("BankName_");
            //先取出实际收款客户如果有填写就取填写的，
            var recCode = "";
            if (!"".equals(cdsTmp.getString("RecCode_")))
                recCode = cdsTmp.getString("RecCode_");
            else
                recCode = cdsTmp.getString("CusCode_");

            //银行名称与对公帐不同，去对公帐表查询如果查询不中，就用实际填写的名称
            var cdsBank = new MysqlQuery(this);
            cdsBank.add("select AccountBank_ from %s", "scmbank");
            cdsBank.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Name_", bankName).build();
            cdsBank.open();
            // Falls back to the bank name typed on the order when no account matches by name in
            // scmbank.
            var AccountBank = cdsBank.eof() ? bankName : cdsBank.getString("AccountBank_");

            var cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Name_,Contact_,Address_,Tel1_,Mobile_,Remark_,ERPCode_,SalesCode_,ERPSalesCode_");
            cdsAddr.add("from %s", "cusinfo");
            cdsAddr.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", recCode).build();
            cdsAddr.open();

            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("Status_", cdsTmp.getString("Status_"));
            cdsTranH.setValue("CusFullName_", cdsAddr.getString("Name_"));
            cdsTranH.setValue("ERPSalesCode_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsAddr.getString("ERPSalesCode_")));
            // These two corporations print the customer's full name; all others print the short
            // name.
            if ("194005".equals(this.getCorpNo()) || "184021".equals(this.getCorpNo())) {
                // 客户全称
                cdsTranH.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getName_, cdsTmp.getString("CusCode_")));
            } else {
                // 客户简称
                cdsTranH.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_")));
            }

            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("RecCode_", recCode);
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            if (!"".equals(cdsTmp.getString("Contact_"))) {
                cdsTranH.setValue("Contact_", cdsTmp.getString("Contact_"));
            } else
                cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            if (!"".equals(cdsTmp.getString("Address_"))) {
                cdsTranH.setValue("Address_", cdsTmp.getString("Address_"));
            } else
                cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            // Contact order: the phone on the order wins. Otherwise the receiving customer's Tel1_
            // is used, then Mobile_. When both exist and differ, they are joined as
            // "Tel1_/Mobile_", for example "0571-1234/13800000000".
            String telMobile;
            if (!"".equals(cdsTmp.getString("Tel_"))) {
                telMobile = cdsTmp.getString("Tel_");
                cdsTranH.setValue("Tel1_", cdsTmp.getString("Tel_"));
            } else {
                if (!"".equals(cdsAddr.getString("Tel1_"))) {
                    telMobile = cdsAddr.getString("Tel1_");
                    cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
                } else {
                    telMobile = cdsAddr.getString("Mobile_");
                    cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
                }
                if (!"".equals(cdsAddr.getString("Tel1_")) && !"".equals(cdsAddr.getString("Mobile_"))) {
                    // 如果电话和手机都有，且不相同，则显示电话与手机号
                    if (!cdsAddr.getString("Tel1_").equals(cdsAddr.getString("Mobile_")))
                        telMobile = cdsAddr.getString("Tel1_") + "/" + cdsAddr.getString("Mobile_");
                    else
                        // 如果电话和手机号相同，则显示一个即可
                        telMobile = cdsAddr.getString("Mobile_");
                    cdsTranH.setValue("Tel1_", telMobile);
                }
            }
            cdsTranH.setValue("TelMobi_", telMobile);
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            cdsTranH.setValue("PrintUser_", userList.getName(this.getUserCode()));
            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("HeadRemark", app.getReportTranBCHead());
            cdsTranH.setValue("FootRemark", app.getReportTranBCFoot());
            cdsTranH.setValue("Logistics_", cdsTmp.getString("Logistics_"));
            cdsTranH.setValue("FreightWay_", cdsTmp.getString("FreightWay_"));
            cdsTranH.setValue("CusRemark_", cdsAddr.getString("Remark_"));
            cdsTranH.setValue("UpdataUser_", cdsTmp.getString("UpdateUser_"));
            var updateUser = cdsTmp.getString("UpdateUser_");
            cdsTranH.setValue("UpdateName", userList.getName(updateUser));

            cdsTranH.setValue("ERPCode_", cdsAddr.getString("ERPCode_"));
            var salesCode = cdsAddr.getString("SalesCode_");
            cdsTranH.setValue("CusSalesName_", userList.getName(salesCode));

            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            cdsTranH.setValue("Status_", cdsTmp.getInt("Status_"));
            // 开启分拣菜单时打印拣货单号
            if (CusMenus.isOrderMenu(this, "FrmPrintCWSorting")) {
                String pickingNo = getPickingNo(bcNo, "");
                if (!"".equals(pickingNo))
                    cdsTranH.setValue("PickingNo_", pickingNo);
            }
            // Payment text, balances and totals are filled only when the price level does not hide
            // prices; otherwise they are blanked or zeroed.
            if (upControl != UserPriceControlEnum.upHide) {
                var payInfo = "";
                // PayType_ 0 is reported as a cash payment of the full order amount. For any other
                // type, cash is listed only when CashAmount_ is non-zero.
                if (cdsTmp.getInt("PayType_") == 0)
                    payInfo = String.format(Lang.as("现金付款 %s 元,  "), Utils.formatFloat("#,##0.00", cdsTmp.getDouble("TOriAmount_")));
                else if (cdsTmp.getDouble("CashAmount_") != 0)
                    payInfo = String.format(Lang.as("现金付款 %s 元, "), Utils.formatFloat("#,##0.00", cdsTmp.getDouble("CashAmount_")));
                if (cdsTmp.getDouble("BankAmount_") != 0)
                    payInfo += String.format(Lang.as("%s支付 %s 元, "), AccountBank, Utils.formatFloat("#,##0.00", cdsTmp.getDouble("BankAmount_")));
                if (!"".equals(cdsTmp.getString("FastCorpNo_")) && cdsTmp.getDouble("FastAmount_") != 0)
                    payInfo += String.format(Lang.as("%s代收 %s 元, "), cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("FastCorpNo_")), Utils.formatFloat("#,##0.00", cdsTmp.getDouble("FastAmount_")));
                double endAmount = FinanceTools.getAREndAmount(this, cdsTmp.getString("CusCode_"),
                        cdsTmp.getString("Currency_"));
                //获取redis金额
                var redisAmount = Redis.getValue(String.join("-", getCorpNo(), cdsTmp.getString("CusCode_"), bcNo));
                if (!Utils.isEmpty(redisAmount)) endAmount = Double.parseDouble(redisAmount);
                cdsTranH.setValue("PayTotal", endAmount);
                // The balance is printed with its sign flipped. A zero is passed as plain 0 so the
                // output never shows a negative zero.
                cdsTranH.setValue("PayType", payInfo + String.format(Lang.as("累计余款：%s 元"),
                        Utils.formatFloat("#,##0.00", endAmount == 0 ? 0 : (-endAmount))));

                // Only for this corporation, the owed, coupon and receivable amounts come from
                // TAppTranOD, run for the same customer.
                if ("212012".equals(this.getCorpNo())) {
                    TAppTranOD tranOd = Application.getBean(this, TAppTranOD.class);
                    tranOd.dataIn().head().setValue("CusCode_", cdsTranH.getString("CusCode_"));
                    tranOd.getCusOweAmount();
                    cdsTranH.setValue("OweAmount", tranOd.dataOut().head().getDouble("OweAmount"));
                    cdsTranH.setValue("CouponAmount_", tranOd.dataOut().head().getDouble("CouponAmount_"));
                    cdsTranH.setValue("ARAmount_", tranOd.dataOut().head().getDouble("ARAmount_"));
                }

            } else {
                cdsTranH.setValue("PayType", "").setValue("PayTotal", 0);
            }
            var appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", userList.getName(appUser));

            cdsTranH.setValue("AppDate_", cdsTmp.getDatetime("AppDate_"));
            cdsTranH.setValue("UpdateDate_", cdsTmp.getDatetime("UpdateDate_"));

            var cdsSalesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName", userList.getName(cdsSalesCode));

            //取此单的品牌与总金额
            var brandRemark = new StringBuilder();
            var cdsBrand = new MysqlQuery(this);
            cdsBrand.add("select p.Brand_,sum(b.OriAmount_) as BrandAmount_ from %s b", "TranB1B");
            cdsBrand.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
            cdsBrand.addWhere().eq("b.CorpNo_", this.getCorpNo()).in("b.TBNo_", bcNos).build();
            cdsBrand.add("group by p.Brand_");
            cdsBrand.open();
            // Each brand adds "  <brand><amount>元" across all the requested orders, in the order
            // the database groups them.
            while (cdsBrand.fetch())
                brandRemark.append("  ").append(cdsBrand.getString("Brand_")).append(Utils.floatToStr(cdsBrand.getDouble("BrandAmount_"))).append(Lang.as("元"));
            cdsTranH.setValue("BrandRemark_", brandRemark.toString());
        }


        //客户相关
        boolean isJiangShang = PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class);
        boolean is214021 = PluginFactory.enabled(this, CustomerList.OEM_214021.class);

        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,pi.Brand_,pi.Class1_,pi.Class2_,b.Desc_,b.Spec_,b.Unit_,");
        cdsTmp.add("pi.DefaultCW_,b.CWCode_,b.SpareNum_,b.Num1_ as PackageNum_,b.Rate1_,");
        cdsTmp.add("b.GoodUP_,b.SPNo_,b.Discount_,pi.ListUP_,b.Remark_,b.OrdNo_,b.OrdIt_,b.ManageNo_,");
        cdsTmp.add("pi.OldBarcode_,pi.BoxNum_,pi.BoxUnit_,pi.PartType_,pi.Option_,pi.UPControl_,");
        cdsTmp.add("pi.Remark_ as StContName_,pi.OutUP_,pi.OutUP2_,pi.Volume_,pi.Weight_,pi.SalesStatus_,");
        cdsTmp.add("pi.EnDesc_,pi.EnSpec_,");
        // With several orders, rows are grouped by PartCode_ and quantities and amounts are
        // summed. The non-aggregated columns then come from an arbitrary row in each group.
        if(bcNos.size() > 1)
            cdsTmp.add("sum(b.Num_) as Num_,sum(b.OriUP_) as OriUP_,sum(b.OriAmount_) as OriAmount_");
        else
            cdsTmp.add("b.Num_,b.OriUP_,b.OriAmount_");
        if (isJiangShang)
            cdsTmp.add(",ord.Remark_ as OrdRemark,ord.CusCode_");
        cdsTmp.add("from %s b", "TranB1B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        if (isJiangShang)
            cdsTmp.add("left join %s ord on ord.CorpNo_=b.CorpNo_ and ord.TBNo_=b.OrdNo_", "OrdH");
        cdsTmp.addWhere().eq("b.CorpNo_", this.getCorpNo()).in("b.TBNo_", bcNos).build();
        if(bcNos.size() > 1)
            cdsTmp.add("group by b.PartCode_");
        // For 214021, rows are ordered by ManageNo_ first so that lines sharing a ManageNo_ follow
        // each other. The merge below only looks at the last appended row.
        if(is214021)cdsTmp.add("order by b.ManageNo_,b.It_");
        else cdsTmp.add("order by b.It_");
        cdsTmp.open();
        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        if (showPartImage) {
            var partCodes = cdsTmp.records().stream()
                    .map(item -> item.getString("PartCode_"))
                    .distinct().toList();
            partImage = new PartInfoImage(this, partCodes);
        }
        //是否需要获取内部采购单位
        boolean getPurInfo = CorpConfig.printABBCGetPurInfo(this);

        MysqlQuery query14 = new MysqlQuery(this);
        List<String> items = new ArrayList<>();
        Optional<Plugin_TAppTranBC_GetReportData1> pluginsOne = PluginFactory.getPlugin(this, Plugin_TAppTranBC_GetReportData1.class);
        // The totals below add every fetched row, including rows merged into an earlier output
        // row.
        while (cdsTmp.fetch()) {
            if(is214021){
                var partCode=cdsTmp.getString("PartCode_");
                // The first row of a ManageNo_ creates an output row; later rows add into the
                // current last row. This is correct only because of the ManageNo_ ordering above.
                if(!items.contains(cdsTmp.getString("ManageNo_"))){
                    appendTranB(cdsTranB, headIn, cdsTmp, upControl, partImage, getPurInfo);
                    if (partCode.contains("#")) {
                        // A part code like "M01#RED" gives the model code "M01". Without "#", the
                        // model code stays empty, and spec and model fall back to the row's own
                        // Spec_ and Desc_.
                        String modelCode = partCode.split("#")[0];
                        cdsTranB.setValue("ModelCode_", modelCode);
                    } else
                        cdsTranB.setValue("ModelCode_", "");
                    // 打印订单配置项目
                    DataRow row1 = getODRemark(cdsTmp.getString("ManageNo_"));
                    cdsTranB.setValue(Lang.as("客户面料"), row1.getString("ConfigML_"));
                    cdsTranB.setValue(Lang.as("客户型号"), row1.getString("ConfigKHXH_"));
                    cdsTranB.setValue(Lang.as("特定要求"), row1.getString("ConfigTDYQ_"));
                    cdsTranB.setValue(Lang.as("配置要求"), row1.getString("ConfigPZYQ_"));
                    cdsTranB.setValue(Lang.as("标准工艺"), row1.getString("ConfigBZGY_"));
                    cdsTranB.setValue(Lang.as("生产要求"), row1.getString("ConfigSCYQ_"));
                    cdsTranB.setValue(Lang.as("规格"), row1.getString("ConfigGG_"));
                    cdsTranB.setValue("ReOriUP", row1.getDouble("OriUP_"));
                    cdsTranB.setValue("ReOriAmount", row1.getDouble("OriAmount_"));
                    cdsTranB.setValue("OrdTBDate_", row1.getFastDate("OrdTBDate_"));
                    cdsTranB.setValue("CusFullName_", cdsTranH.getString("CusFullName_"));
                    cdsTranB.setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
                    cdsTranB.setValue("OutDate_", row1.getFastDate("OutDate_"));
                    cdsTranB.setValue("ODRemark", row1.getString("Remark_"));
                    // A virtual-goods line counts as 1 whatever its quantity.
                    cdsTranB.setValue("Count", Lang.as("虚拟商品").equals(cdsTmp.getString("Class1_")) ? 1.0 : cdsTmp.getDouble("Num_"));
                    cdsTranB.setValue("PartModel_", !Utils.isEmpty(cdsTranB.getString("ModelCode_")) ? row1.getString("PartModel_") : cdsTranB.getString("Desc_"));
                    if (Utils.isEmpty(cdsTranB.getString("ModelCode_")))
                        cdsTranB.setValue(Lang.as("规格"), cdsTranB.getString("Spec_"));
                    // The remark is split on the full-width semicolon "；": the first piece becomes
                    // Maitou and the second becomes Remark. Any further pieces are dropped.
                    cdsTranB.setValue("Maitou", cdsTranB.getString("Remark_").split("；").length>0 ? cdsTranB.getString("Remark_").split("；")[0] :"");
                    cdsTranB.setValue("Remark", cdsTranB.getString("Remark_").split("；").length>1 ? cdsTranB.getString("Remark_").split("；")[1] :"");
                    if (pluginsOne.isPresent()) {
                        pluginsOne.get().addTranBField(this, cdsTranB.current());
                    }
                } else {
                    cdsTranB.setValue("OriUP_", cdsTranB.getDouble("OriUP_") + cdsTmp.getDouble("OriUP_"));
                    cdsTranB.setValue("Count", cdsTranB.getDouble("Count")+ (Lang.as("虚拟商品").equals(cdsTmp.getString("Class1_")) ? 1.0 : cdsTmp.getDouble("Num_")));
                    cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriAmount_")+cdsTmp.getDouble("OriAmount_"));
                    // Merged volume and weight add quantity × unit value to the current values and
                    // round to 4 decimals. The first row's own values are whatever appendTranB
                    // set.
                    cdsTranB.setValue("Volume_", Utils.roundTo(cdsTranB.getDouble("Volume_") + cdsTmp.getDouble("Num_") * cdsTmp.getDouble("Volume_"), -4));
                    cdsTranB.setValue("Weight_", Utils.roundTo(cdsTranB.getDouble("Weight_") + cdsTmp.getDouble("Num_") * cdsTmp.getDouble("Weight_"), -4));
                }
                items.add(cdsTmp.getString("ManageNo_"));
            }else
                appendTranB(cdsTranB, headIn, cdsTmp, upControl, partImage, getPurInfo);

            // Quantity and list-price totals leave out virtual products; the actual sales total
            // (tAmount2) includes them.
            if (!vp.IsVirtual(cdsTmp.getString("PartCode_"))) {
                tNum += cdsTmp.getDouble("Num_");       // 非虚拟商品数量
                var discount = cdsTmp.getDouble("Discount_");
                // A zero discount is treated as 1 (no discount) so the division cannot fail.
                // Example: an amount of 80 at discount 0.8 gives a list amount of 100.00.
                if (discount == 0)
                    discount = 1;
                tAmount1 += Utils.roundTo(cdsTmp.getDouble("OriAmount_") / discount, -2);     // 非虚拟商品原价金额=>销售金额 / 折扣
            }
            tAmount2 += cdsTmp.getDouble("OriAmount_");     // 实销金额

            var discount2 = cdsTmp.getDouble("Discount_");
            // A discount of 0.85 is shown as "85.0%". Floating-point multiplication can add stray
            // digits to this text.
            var discountStr = discount2 * 100 + "%";
            cdsTranB.setValue("Discount", discountStr);


            double num = cdsTmp.getDouble("Num_");
            double boxNum = cdsTmp.getDouble("BoxNum_");
            double spareNum = cdsTmp.getDouble("SpareNum_");
            double outUP2 = cdsTmp.getDouble("OutUP2_"); //外销价2
            double outUP = cdsTmp.getDouble("OutUP_"); //外销价
            // The reference amount leaves out spare quantity: (10 − 2) × 5.0 = 40.0.
            double newOriAmount = (num - spareNum) * outUP2;
            cdsTranB.setValue("GoodAmount_", cdsTmp.getDouble("GoodUP_") * num);
            cdsTranB.setValue("NewOriAmount_", newOriAmount); // 参考金额赋值
            cdsTranB.setValue("boxOutUp_",boxNum * outUP); // 箱号数的金额

            if(isJiangShang){
                query14.clear();
                query14.add("select max(pd.FK_) as maxFk_,sum(pd.NetWeight_) as tWeight_");
                query14.add("from %s ld","t_lotno_detail");
                query14.add("inner join %s pd","t_proday_detail");
                query14.add("on ld.CorpNo_ = pd.CorpNo_ and ld.PartCode_ = pd.PartCode_ and ld.LotNo_ = pd.LotNo_");
                query14.addWhere().eq("ld.CorpNo_", getCorpNo()).eq("ld.PartCode_", cdsTmp.getString("PartCode_")).eq("ld.TBNo_", cdsTmp.getString("TBNo_")).build();
                query14.open();
                // FK_ defaults to "1000" when no lot or production detail row gives a maximum.
                cdsTranB.setValue("FK_","1000"); // 没有查到就直接给默认1000
                if(!"".equals(query14.getString("maxFk_"))){
                    cdsTranB.setValue("FK_",query14.getString("maxFk_"));
                }
                cdsTranB.setValue("tWeight_",query14.getString("tWeight_"));
                cdsTranB.setValue("OrdRemark", cdsTmp.getString("OrdRemark"));
                MongoQuery ds=new MongoQuery(this);
                ds.add("select cusModel_,remark_,CusPartCode_ from %s ",MongoTable.getCusPart());
                ds.add("where corpNo_='%s' and cusCode_='%s' ",getCorpNo(),cdsTmp.getString("CusCode_"));
                ds.open();
                // Customer part data is looked up by partCode_ among that customer's records. When
                // there is no match, the three fields are set to empty so they are never left
                // unset.
                if(ds!=null&&ds.locate("partCode_",cdsTmp.getString("PartCode_"))){
                    cdsTranB.setValue("cusModel_",ds.getString("cusModel_"));
                    cdsTranB.setValue("BQRemark",ds.getString("remark_"));
                    cdsTranB.setValue("CusPartCode_",ds.getString("CusPartCode_"));
                }else{
                    cdsTranB.setValue("cusModel_","");
                    cdsTranB.setValue("BQRemark","");
                    cdsTranB.setValue("CusPartCode_","");
                }
            }
            // After grouping, the stored It_ values no longer identify lines, so the row position
            // is used instead.
            if(bcNos.size() > 1)cdsTranB.setValue("It_", cdsTranB.recNo());
        }
        cdsTranH.setValue("TNum", tNum);
        if (upControl != UserPriceControlEnum.upHide) {
            cdsTranH.setValue("TAmount1", tAmount1);
            cdsTranH.setValue("TAmount2", tAmount2);
            // TAmount3 is the total discount: list amount minus actual amount.
            cdsTranH.setValue("TAmount3", tAmount1 - tAmount2);
        } else {
            cdsTranH.setValue("TAmount1", 0).setValue("TAmount2", 0).setValue("TAmount3", 0);
        }
        if (is214021)cdsTranB.setSort(new String[]{"ManageNoB"});
        String qrUrl = createQRCode(this, bcNo, "TFrmTranBC.modify");
        cdsTranH.setValue("QRCode_", qrUrl);
        return true;
    }

}
