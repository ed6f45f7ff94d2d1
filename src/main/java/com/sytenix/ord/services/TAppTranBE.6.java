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
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.OrderChannel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.SytenixMallUserOrder;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.crm.entity.VipCardEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.ord.other.CustomCredential;
import site.diteng.common.pdm.services.price.SalesUnitPriceField;
import site.diteng.common.sign.MallServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.entity.TWHControl;

@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Copies every body line of one BE ticket into another open BE ticket, all in one transaction,
     * and adds the copied amounts to the target head total. Any stopRun failure ends the method
     * before commit, so nothing is saved.
     */
    public boolean copyTicket() throws CusNotFindException, TBNoNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();

            String srcTB = dataIn.getString("srcTB");
            DataValidateException.stopRun(Lang.as("暂只支持从BE单复制"), !TBType.BE.name().equals(srcTB));
            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun(Lang.as("暂只支持复制到BE单"), !TBType.BE.name().equals(tarTB));

            //核对源单据与目标单据

            //打开源单据
            CustomCredential source = new CustomCredential(this, TBType.BE);
            source.open(dataIn.getString("srcTBNo"), true);
            DataValidateException.stopRun(String.format(Lang.as("单据编号 %s 单身为空，无法复制！"), source.getTbNo()), source.getBody().size() == 0);
            MysqlQuery cdsSrcB = source.getBody();
            //打开目标单据
            CustomCredential target = new CustomCredential(this, TBType.BE);
            target.open(dataIn.getString("targetTBNo"), true);
            DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"), target.head().getInt("Status_") == 1);
            DataValidateException.stopRun(Lang.as("调用错误，不允许修改已生效的单据！"), target.head().getBoolean("Final_"));
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();

            //判断商品是否已经添加进单身
            cdsSrcB.first();
            // All source lines are checked for part codes already in the target before anything is
            // appended. This keeps a rejected copy from leaving half the lines added, and stops
            // one part code from appearing twice on the target.
            while (cdsSrcB.fetch()) {
                var partCode = cdsSrcB.getString("PartCode_");
                String err = String.format(Lang.as("当前单据已经存在商品编号 %s ，不允许重复添加！"), partCode);
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            TWHControl whs = TWHControl.getWHControl(this);
            String WHCode = cdsTarH.getString("WHCode_");
            double discount = 0;

            // 获取会员打折信息
            String vipcode = cdsTarH.getString("CardNo_");
            // The target head must carry a card number that exists. Without a card the copy is
            // refused, even when no discount would apply.
            VipCardEntity vipcard = EntityQuery.findOne(this, VipCardEntity.class, vipcode).orElse(null);
            DataValidateException.stopRun(String.format(Lang.as("系统中不存在会员卡号 %s，无法获取会员打折信息！"), vipcode), vipcard == null);

            //判断是否该客户专用
            String cusCode = cdsTarH.getString("CusCode_");
            // The card must belong to the same customer as the target head. A matching card number
            // alone is not enough.
            if (!cusCode.equals(vipcard.getCusCode_())) {
                throw new WorkingException(String.format(Lang.as("当前客户 %s 与会员 %s 不匹配，零售单无法复制！"), cusCode, vipcode));
            }

            // 获取打折信息
            if (vipcard.getDisAcountType_() == VipCardEntity.DisAcountTypeEnum.打折优惠) {
                // Only the discount card type sets a rate. For any other type the discount stays
                // 0, and it is turned into 1 further down.
                discount = vipcard.getDiscount_();
            }
            
            boolean cwctrl  = EnableTranDetailCW.isOn(this);
            //获取客户适用的单价字段
            Variant Discount = new Variant();
            Variant GetLastUP = new Variant();
            String CusCode =  cdsTarH.getString("CusCode_");
            SalesUnitPriceField upf = new SalesUnitPriceField(this);
            // Picks which PartInfo price column this customer sells at. Discount and GetLastUP are
            // output holders filled by this call, and this method does not read them again.
            String UPField = upf.GetUPFieldByCusCode(CusCode, Discount, GetLastUP);
            double totalAmount = 0;
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                var partCode = cdsSrcB.getString("PartCode_");
                cdsTarB.append(); //复制商品到新的单据
                cdsTarB.setValue("CorpNo_", getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                // The line number is the row position after append, so copied lines continue from
                // the target's existing line count.
                cdsTarB.setValue("It_", cdsTarB.recNo());
                cdsTarB.setValue("PartCode_", partCode);
                cdsTarB.setValue("CusPart_", partCode);
                cdsTarB.setValue("Desc_", cdsSrcB.getString("Desc_"));
                cdsTarB.setValue("Spec_", cdsSrcB.getString("Spec_"));
                cdsTarB.setValue("Num_", cdsSrcB.getDouble("Num_"));
                cdsTarB.setValue("SpareNum_", cdsSrcB.getDouble("SpareNum_"));
                cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num1_"));
                cdsTarB.setValue("Remark_", cdsSrcB.getString("Remark_"));
                cdsTarB.setValue("Unit_", cdsSrcB.getString("Unit_"));
                cdsTarB.setValue("Rate1_", cdsSrcB.getDouble("Rate1_"));
                cdsTarB.setValue("Unit1_", cdsSrcB.getString("Unit1_"));
                cdsTarB.setValue("CostUP_", 0);
                cdsTarB.setValue("Final_", false);
                cdsTarB.setValue("UPControl_", cdsSrcB.getString("UPControl_"));
                cdsTarB.setValue("AllowDiscount_", cdsSrcB.getString("AllowDiscount_"));
  
                // The warehouse starts from the source line or the target head warehouse, and an
                // empty result is refused. When the per-line warehouse option is on, it is then
                // replaced by the part's own CWCode_.
                String cwCode = whs.getBodyWH(cdsSrcB, WHCode);
                DataValidateException.stopRun(Lang.as("单身仓别不允许为空"), "".equals(cwCode));

                BuildQuery fPart = new BuildQuery(this);
                fPart.byField("CorpNo_", getCorpNo());
                fPart.byField("Code_", partCode);
                // The price column is put straight into the select as OriUP_. Price is always read
                // fresh from PartInfo for the target's customer, never copied from the source
                // line.
                fPart.add("select %s as OriUP_,ListUP_,CWCode_ from %s", UPField, "PartInfo");
                MysqlQuery cdsPart = fPart.open();
                
                DataValidateException.stopRun(String.format(Lang.as("系统中不存在商品编号 %s，无法添加！"), partCode),
                        cdsPart.eof());
                
                //增加判断仓库控制
                if (cwctrl) {
                    cwCode = cdsPart.getString("CWCode_");
                }
                cdsTarB.setValue("CWCode_", cwCode);

                //销售价格不取原单信息，需要取新单据信息
                double oriUP = cdsPart.getDouble("OriUP_");
                // A discount of 0 means none, so it becomes 1 and keeps the full price. With a 0.9
                // rate and an OriUP_ of 50, the line is set to 45.
                discount = discount == 0 ? 1 : discount;
                cdsTarB.setValue("Discount_", discount);
                cdsTarB.setValue("OriUP_", oriUP * discount);

                // For VIP pricing with a nonzero price, GoodUP_ holds the list price, so the VIP
                // saving stays visible. Otherwise GoodUP_ equals the discounted price.
                if ("VipUP_".equals(UPField) && cdsTarB.getDouble("OriUP_") != 0) {
                    cdsTarB.setValue("GoodUP_", cdsPart.getDouble("ListUP_"));
                } else {
                    cdsTarB.setValue("GoodUP_", cdsTarB.getDouble("OriUP_"));
                }

                if (AvailableStockOption.isOn(this)) {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getAvaiNum(this, partCode, cwCode));
                } else {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cwCode));
                }

                // 预留数量不计金额
                if (cdsTarB.getDouble("SpareNum_") == 0) {
                    cdsTarB.setValue("OriAmount_",
                            Utils.roundTo(cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"), -2));
                } else {
                    cdsTarB.setValue("OriAmount_", 0);
                }
                cdsTarB.setValue("UpdateKey_", Utils.newGuid());
                cdsTarB.post();

                totalAmount += cdsTarB.getDouble("OriAmount_");
            }
            cdsTarH.edit();
            // The total is added to the existing head total rather than recomputed, because the
            // target may already hold lines.
            cdsTarH.setValue("TOriAmount_", cdsTarH.getDouble("TOriAmount_") + totalAmount);
            cdsTarH.post();

            tx.commit();
            return true;
        }
    }

    /**
     * 接收在线订货单，输出生成零售单所需的数据
     */
    public boolean importFromOE() throws DataException {
        // Returns an online order head and its lines with stock figures, marks the order as
        // processed, notifies the ordering user, and logs the receipt.
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("调用错误，在线订货单号不允许为空！"), "".equals(tbNo));

        // 只能导入一次
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("ManageNo_", tbNo);
        f1.setMaximum(1);
        f1.add("select * from %s ", "TranB2H");
        MysqlQuery cdsTmp1 = f1.open();
        if (!cdsTmp1.eof()) {
            return this.fail(Lang.as("此单已被生成零售单，不允许重复操作！"));
        }

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byField("TBNo_", tbNo);
        f2.add("select * from %s ", "TranDEH");
        f2.open();

        // The head is taken from whatever row this query is on. An order number with no head row
        // is not checked here.
        MysqlQuery cdsTranH = f2.open();
        dataOut().head().copyValues(cdsTranH.current());
        // 已被打开标记
        cdsTranH.edit();
        cdsTranH.setValue("Process_", 1);
        cdsTranH.post();

        // 导出单身
        BuildQuery f3 = new BuildQuery(this);
        f3.byField("b.CorpNo_", this.getCorpNo());
        f3.byField("b.TBNo_", tbNo);
        f3.add("select b.*,");
        f3.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_,pi.BoxNum_,pi.UPControl_");
        f3.add("from %s b", "TranDEB");
        // Inner join: lines whose part code is not in PartInfo are left out of the output.
        f3.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        MysqlQuery cdsTranB = f3.open();
        dataOut().appendDataSet(cdsTranB);

        // 更新所有单身中的库存信息
        dataOut().first();
        boolean avaiStockOption = AvailableStockOption.isOn(this);

        // Stock is company-wide per part, not per warehouse, and uses either available or on-hand
        // stock depending on the option.
        while (dataOut().fetch()) {
            if (avaiStockOption) {
                dataOut().setValue("Stock_",
                        GetStockTotal.getAvaiNum(this, getCorpNo(), dataOut().getString("PartCode_")));
            } else {
                dataOut().setValue("Stock_",
                        GetStockTotal.getStockNum(this, getCorpNo(), dataOut().getString("PartCode_")));
            }
        }

        String corpNo = cdsTranH.getString("CorpNo_");
        String cusCorpNo = cdsTranH.getString("CusCorpNo_");
        String remark = cdsTranH.getString("Remark_");
        String userCode = cdsTranH.getString("AppUser_");

        // 向下单用户发出一封信件
        MessageQueue queue = new MessageQueue(userCode);
        // The message goes to the ordering user in the customer's company. It is named with the
        // supplier's short name.
        queue.setCorpNo(cusCorpNo);
        var shortName = ourInfoList.getShortName(corpNo);
        queue.setSubject(Lang.as("在线采购单【%s】已被上游【%s】接收"), tbNo, shortName);
        queue.append(Lang.as("单据日期：%s "), cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        queue.append(Lang.as("订货单号：%s "), tbNo);
        queue.append("<br />");
        queue.append(Lang.as("总金额：%s "), cdsTranH.getDouble("TOriAmount_", -2));
        queue.append("<br />");
        queue.append(Lang.as("订货说明：%s"), "".equals(remark) ? Lang.as("(空)") : remark);
        queue.append("<br />");

        UrlRecord url = new UrlRecord();
        url.setName(Lang.as("点击查看")).setSite("TFrmTranDE.modify").putParam("tbNo", tbNo);
        queue.append(String.format("%s<a href=\"%s\">%s</a>", Lang.as("订货明细："), url.getUrl(), url.getName()));

        queue.send(this);

        // 记录操作日志
        String tempStr = String.format(Lang.as("%s 将在线订货单【%s】生成零售单"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getTranDEH());
        mongo.add("where corpNo_='%s' and tbNo_='%s' ", Utils.safeString(getCorpNo()), Utils.safeString(tbNo));
        mongo.open();
        DataSet dataLog = new DataSet();
        // The first receipt creates the Mongo document, and later receipts append to its message_
        // list. This keeps the entries in history order.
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
        dataLog.setValue("userName_", getSession().getUserName());
        String bookname = ourInfoList.getShortName(this.getCorpNo());
        tempStr = String.format(Lang.as("供应商【%s】已接收您的订单，正在备货"), bookname);
        dataLog.setValue("content_", tempStr);
        mongo.setChildDataSet("message_", dataLog);
        mongo.post();

        return true;
    }

    /**
     * 设置物流信息
     */
    public boolean setLogistics() throws TBNoNotFindException, DataValidateException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        int status = cdsTranH.getInt("Status_");
        // Only voided tickets are blocked. Confirmed ones can still have their logistics changed.
        DataValidateException.stopRun(Lang.as("作废状态不允许修改物流信息"), status == -1);

        cdsTranH.edit();
        var logistics = headIn.getString("Logistics_");
        var fastMail = headIn.getString("FastMail_");
        cdsTranH.setValue("Logistics_", logistics);
        cdsTranH.setValue("FastMail_", fastMail);
        cdsTranH.setValue("Contact_", headIn.getString("Contact_"));
        cdsTranH.setValue("Tel_", headIn.getString("Tel_"));
        cdsTranH.setValue("Wight_", headIn.getDouble("Wight_"));
        cdsTranH.setValue("PostFee_", headIn.getDouble("PostFee_"));
        // 保存收货地址
        String address = "";
        // Placeholder choices for a region are neither stored nor added to the address. Area5_ is
        // the free-text detail and is always taken when present. The address is concatenated with
        // no separators.
        if (headIn.hasValue("Area1_") && !Lang.as("请选择").equals(headIn.getString("Area1_")) && !Lang.as("(无)").equals(headIn.getString("Area1_"))) {
            cdsTranH.setValue("Area1_", headIn.getString("Area1_"));
            address = headIn.getString("Area1_");
        }
        if (headIn.hasValue("Area2_") && !Lang.as("请选择").equals(headIn.getString("Area2_")) && !Lang.as("(无)").equals(headIn.getString("Area2_"))) {
            cdsTranH.setValue("Area2_", headIn.getString("Area2_"));
            address += headIn.getString("Area2_");
        }
        if (headIn.hasValue("Area3_") && !Lang.as("请选择").equals(headIn.getString("Area3_")) && !Lang.as("(无)").equals(headIn.getString("Area3_"))) {
            cdsTranH.setValue("Area3_", headIn.getString("Area3_"));
            address += headIn.getString("Area3_");
        }
        if (headIn.hasValue("Area4_") && !Lang.as("请选择").equals(headIn.getString("Area4_")) && !Lang.as("(无)").equals(headIn.getString("Area4_"))) {
            cdsTranH.setValue("Area4_", headIn.getString("Area4_"));
            address += headIn.getString("Area4_");
        }
        if (headIn.hasValue("Area5_")) {
            cdsTranH.setValue("Area5_", headIn.getString("Area5_"));
            address += headIn.getString("Area5_");
        }
        // When no region part is given, the stored address is left unchanged.
        if (!Utils.isEmpty(address)) {
            cdsTranH.setValue("Address_", address);
        }
        cdsTranH.post();

        //同步物流信息至奇门订单
        var manageNo = cdsTranH.getString("ManageNo_");
        // Only orders that came through the OC channel and have a tracking number are confirmed as
        // delivered. A failure throws, but the head change was already posted above, without a
        // transaction.
        if (manageNo.startsWith("OC") && !"".equals(fastMail)) {
            DataRow qmHeadIn = new DataRow();
            qmHeadIn.setValue("tbNo", manageNo);
            qmHeadIn.setValue("logisticsName", logistics);
            qmHeadIn.setValue("fastMail", fastMail);
            MallServices.SvrQimenDeliveryConfirm.execute.callLocal(this, qmHeadIn).isOkElseThrow();
        }

        //同步物流信息至商城订单
        if (manageNo.startsWith(TBType.MO.name()) && !Utils.isEmpty(fastMail)) {
            // MO orders sync only when their channel is the C-mall, and only when a tracking
            // number is given.
            if (OrderChannel.DITENG_C_MALL.name().equals(cdsTranH.getString("OrderChannel_"))) {
                var mallShop = new SytenixMallUserOrder(this);
                mallShop.syncMallShop(manageNo, logistics, fastMail, false);
            }
        }

        return true;
    }
}
