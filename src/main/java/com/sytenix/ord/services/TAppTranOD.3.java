package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.utils.UserTool;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.SalesUnitPriceField;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.trade.api.ApiTranOD;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * 预收单导入销售订单，由下游进行调用
     */
    public boolean ImportFromCusDA() throws CusNotFindException, DataValidateException, PartNotFindException,
            WorkingException {
        DataRow headIn = this.dataIn().head();
        Variant discount = new Variant(), getLastUP = new Variant();
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), "".equals(cusCode));
        // 客户采购单号
        String cusTBNo = headIn.getString("CusPurNo_");
        DataValidateException.stopRun(Lang.as("客户采购单号不允许为空"), "".equals(cusTBNo));
        //查询客户代码对应的集团代码
        String cusVineCorp = TAppCusShareBrand.GetCusVineCorp(this, cusCode);
        SalesUnitPriceField upf = new SalesUnitPriceField(this);
        String upField = upf.GetUPFieldByCusCode(cusCode, discount, getLastUP);

        // 取客户的区域管制设置
        MysqlQuery cdsArea = new MysqlQuery(this);
        boolean areaControl = GetCusAreaControl(cusCode, cdsArea);

        DataRow svrHeadIn = new DataRow();
        svrHeadIn.copyValues(headIn);
        svrHeadIn.setValue("SupCorpNo_", this.getCorpNo());
        svrHeadIn.setValue("UPField", upField);
        svrHeadIn.setValue("AreaControl_", areaControl);
        if (areaControl) {
            svrHeadIn.setValue("CusAreaControl_", cdsArea.getInt("CusAreaControl_"));
            svrHeadIn.setValue("SalesArea_", cdsArea.getString("SalesArea_"));
        }
        DataSet cdsTmp = ErpServer.target(ApiTranOD.class, cusVineCorp).ImportFromCusDA2(this, svrHeadIn.toDataSet());
        DataValidateException.stopRun(cdsTmp.message(), !cdsTmp.isOk());

        // 处理商品报价
        String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
        if (Utils.isEmpty(commonCusCode)) {
            commonCusCode = cusCode;
        }
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
        cdsTmp.forEach(row -> {
            price.prepare(row.getString("Code_"));
        });

        // 判断该采购单中的商品是否有被停用，停用不允许导入采购单
        StringBuilder msg = new StringBuilder();
        BatchCache<PartinfoEntity> part = EntityQuery.findBatch(this, PartinfoEntity.class);

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            dataOut().append();
            if (areaControl)
                dataOut().setValue("AllowSale_", cdsTmp.getInt("AllowSale_") == 1);
            else
                dataOut().setValue("AllowSale_", true);

            PartinfoEntity entity = part.get(cdsTmp.getString("Code_")).get();
            if (entity.getUsed_() == 2) {
                msg.append(String.format("[%s，%s，%s]，", entity.getDesc_(), entity.getSpec_(), cdsTmp.getString("Code_")));
            }
            if ("InUP_".equals(upField))
                dataOut().setValue("GoodUP_", entity.getInUP_());
            else if ("OutUP_".equals(upField))
                dataOut().setValue("GoodUP_", entity.getOutUP_());
            else if ("OutUP2_".equals(upField))
                dataOut().setValue("GoodUP_", entity.getOutUP2_());
            else if ("ListUP_".equals(upField))
                dataOut().setValue("GoodUP_", entity.getListUP_());
            else
                dataOut().setValue("GoodUP_", entity.getVipUP_());
            dataOut().setValue("CusPurNo_", cdsTmp.getString("TBNo_"));
            dataOut().setValue("CusPurIt_", cdsTmp.getString("It_"));
            dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            dataOut().setValue("Desc_", entity.getDesc_());
            dataOut().setValue("Spec_", entity.getSpec_());
            dataOut().setValue("Unit_", entity.getUnit_());
            dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));
            dataOut().setValue("Num1_", cdsTmp.getDouble("Num1_"));
            dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));

            // 按以下价格优先顺序取值
            double oriUP = price.of(cdsTmp.getString("Code_"))
                    .orGetCCPrice(cdsTmp.getDouble("Num_"))
                    .orGetCommonCCPrice(cdsTmp.getDouble("Num_"))
                    .orGetLastPrice()
                    .orGetBasePrice()
                    .orElse(dataOut().getDouble("GoodUP_"));
            dataOut().setValue("OriUP_", oriUP);

            if (dataOut().getDouble("GoodUP_") != 0) {
                dataOut().setValue("Discount_",
                        Utils.roundTo(dataOut().getDouble("OriUP_") / dataOut().getDouble("GoodUP_"), -2));
            } else {
                dataOut().setValue("Discount_", 1);
            }
            dataOut().setValue("OutDate_", cdsTmp.getFastDate("ReceiveDate_"));
            dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
            dataOut().setValue("UPControl_", 0); // 价格管制
            dataOut().setValue("CWCode_", entity.getCWCode_());
            dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"), dataOut().getString("CWCode_")));
        }

        DataValidateException.stopRun(String.format(Lang.as("商品 %s 已被停用，不允许导入采购单，请通知下游进行处理后，再执行此操作！"), msg),
                !"".contentEquals(msg));
        return true;
    }

    /**
     * 将在线订货单转为销售订单
     */
    public boolean importFromOE() throws DataException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        DataValidateException.stopRun(Lang.as("调用错误，在线订货单号不允许为空！"), "".equals(tbNo));

        try (Transaction tx = new Transaction(this)) {
            //查询客户的订货单号 ^确认是否已被下过订单
            BuildQuery checkQuery = new BuildQuery(this);
            checkQuery.byField("CorpNo_", getCorpNo());
            checkQuery.byField("CusOrdNo_", tbNo);
            checkQuery.add("select * from %s ", "OrdH");
            MysqlQuery cdsTmp1 = checkQuery.open();
            cdsTmp1.first();
            while (cdsTmp1.fetch()) {
                if (cdsTmp1.getInt("Status_") != -1) {
                    return fail(Lang.as("此单已被抛转成销售订单，不允许重复操作！"));
                }
            }

            // 查询订货单单头
            BuildQuery headQuery = new BuildQuery(this);
            headQuery.byField("CorpNo_", this.getCorpNo());
            headQuery.byField("TBNo_", tbNo);
            headQuery.add("select * from %s ", "TranDEH");
            headQuery.open();
            MysqlQuery cdsTranH = headQuery.open();
            dataOut().head().copyValues(cdsTranH.current());
            cdsTranH.edit();// 更新状态表示该张单已收到，当前公司已处理
            cdsTranH.setValue("Process_", 1);
            cdsTranH.post();
            //查询订货单下的所有商品
            BuildQuery bodyQuery = new BuildQuery(this);
            bodyQuery.byField("b.CorpNo_", this.getCorpNo());
            bodyQuery.byField("b.TBNo_", tbNo);
            bodyQuery.add("select b.*,");
            // 同时返回商品的详细信息及仓别编号
            bodyQuery.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_,pi.BoxNum_,pi.UPControl_,pi.Used_,pi.CWCode_");
            bodyQuery.add("from %s b", "TranDEB");
            bodyQuery.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ",
                    "PartInfo");
            MysqlQuery cdsTranB = bodyQuery.open();
            dataOut().appendDataSet(cdsTranB);
            dataOut().first();

            // 是否显示可用库存
            boolean available = AvailableStockOption.isOn(this);
            boolean enableCW = EnableTranDetailCW.isOn(this);
            String defaultCW = "";
            if (!enableCW) {
                defaultCW = Application.getBean(LocalDefaultWHOut.class).getValue(this);
                if ("".equals(defaultCW))
                    defaultCW = DefaultCWCode.getString(this);
            }
            while (dataOut().fetch()) {
                String cwCode = enableCW ? dataOut().getString("CWCode_") : defaultCW;
                if (dataOut().getInt("Used_") == 2) {// 商品已停用则不允许生成订单
                    throw new DataValidateException(
                            String.format(Lang.as("商品 %s[%s]已被停用，不允许生成销售订单！"),
                                    dataOut().getString("PartCode_"),
                                    dataOut().getString("Desc_") + "," + dataOut().getString("Spec_")));
                }
                if (available) {
                    // 获取当前商品的可用数量
                    dataOut().setValue("Stock_", GetStockDetail.getAvaiNum(this, dataOut().getString("PartCode_"), cwCode));
                } else {// 显示在库数量
                    dataOut().setValue("Stock_", GetStockDetail.getStockNum(this, dataOut().getString("PartCode_"), cwCode));
                }
            }

            // 发送消息给客户，通知订货单已被接收
            String corpNo = cdsTranH.getString("CorpNo_");
            String cusCorpNo = cdsTranH.getString("CusCorpNo_");
            String userCode = cdsTranH.getString("AppUser_");
            // 下单用户属于本公司时，改为通知客户帐套的第一个用户
            String tempCorp = userCode.substring(0, 6);
            if (tempCorp.equals(this.getCorpNo())) {
                userCode = UserTool.getFirstUserCode(this, cusCorpNo, true);
            }

            MessageQueue queue = new MessageQueue(userCode);
            queue.setCorpNo(cusCorpNo);
            String shortName = ourInfoList.getShortName(corpNo);
            queue.setSubject(Lang.as("在线采购单【%s】已被上游【%s】接收"), tbNo, shortName);
            queue.append(Lang.as("单据日期：%s "), cdsTranH.getFastDate("TBDate_"));
            queue.append("<br />");
            queue.append(Lang.as("订货单号：%s "), tbNo);
            queue.append("<br />");
            queue.append(Lang.as("总金额：%s "), cdsTranH.getDouble("TOriAmount_", -2));
            queue.append("<br />");
            String remark = cdsTranH.getString("Remark_");
            queue.append(Lang.as("订货说明：%s"), "".equals(remark) ? Lang.as("(空)") : remark);
            queue.append("<br />");
            UrlRecord url = new UrlRecord();
            url.setName(Lang.as("点击查看")).setSite("TFrmTranDE.modify").putParam("tbNo", tbNo);
            queue.append(String.format("%s<a href=\"%s\">%s</a>", Lang.as("订货明细："), url.getUrl(), url.getName()));
            queue.send(this);

            // 记录日志
            String tempStr = String.format(Lang.as("%s 将在线订货单【%s】生成销售订单"), getUserCode(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);

            // 记录日志
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getTranDEH());
            mongo.add("where corpNo_='%s' and tbNo_='%s' ", this.getCorpNo(), tbNo);
            mongo.open();
            DataSet dataLog = new DataSet();
            if (mongo.eof()) {
                mongo.append();
                mongo.setValue("corpNo_", this.getCorpNo());
                mongo.setValue("tbNo_", tbNo);
            } else {
                mongo.edit();
                dataLog.appendDataSet(mongo.getChildDataSet("message_"));
            }
            dataLog.append();
            dataLog.setValue("time_", new Datetime());
            dataLog.setValue("userCode_", getUserCode());
            dataLog.setValue("userName_", getUserCode());
            String bookName = ourInfoList.getShortName(corpNo);
            tempStr = String.format(Lang.as("供应商【%s】已接收您的订单，正在备货"), bookName);
            dataLog.setValue("content_", tempStr);
            mongo.setChildDataSet("message_", dataLog);
            mongo.post();
            tx.commit();
        }

        return true;
    }

    public boolean CopyFromCusOD() throws CusNotFindException, DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        Variant discount = new Variant();

        String cusCode = headIn.getString("CusCode_");
        String cwCode = headIn.getString("CWCode_");
        String copyOdNo = headIn.getString("TBNo_");

        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));
        DataValidateException.stopRun(Lang.as("仓别代码不允许为空！"), Utils.isEmpty(cwCode));
        DataValidateException.stopRun(Lang.as("被复制的订单编号不允许为空！"), Utils.isEmpty(copyOdNo));

        boolean cwCtrl = EnableTranDetailCW.isOn(this);
        String upField = GetUPFieldByCusCode(this, cusCode, discount);
        if (discount.getDouble() == 0) {
            discount.setValue(1.0d);
        }

        BuildQuery query = new BuildQuery(this);
        query.byField("b.CorpNo_", getCorpNo());
        query.byField("b.TBNo_", copyOdNo);
        query.add("select b.PartCode_,b.CusPart_,pi.CWCode_,pi.Desc_,pi.Spec_,");
        query.add("pi.Unit_,b.Num_,b.SpareNum_,b.Unit1_,b.Rate1_,b.Num1_,b.BoxOriUP_,b.BoxOriAmount_,");
        query.add("pi.%s as OriUP_,", upField);
        query.add("pi.UPControl_ from %s b ", "OrdB");
        query.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        MysqlQuery cdsTmp = query.open();

        cdsTmp.first();
        while (cdsTmp.fetch()) {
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
            dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
            dataOut().setValue("Discount_", discount.getDouble());
            dataOut().setValue("BoxOriAmount_", cdsTmp.getDouble("BoxOriAmount_"));
            dataOut().setValue("BoxOriUP_", cdsTmp.getString("BoxOriUP_"));
            dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_") / discount.getDouble());
            dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_")); // 价格管制
            dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), cwCtrl ? cdsTmp.getString("CWCode_") : cwCode));
            dataOut().setValue("CWCode_", cdsTmp.getString("CWCode_"));
            dataOut().post();
        }
        return true;
    }
}
