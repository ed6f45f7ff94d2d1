package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.admin.ILogisticsRequest;
import com.sytenix.admin.LogisticsFactoryImpl;
import com.sytenix.stock.forms.lotNo.LotNo_BE;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.PushMallB2C;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.diaoyou.SytenixMall;
import site.diteng.common.admin.other.mall.diaoyou.integral.IntegralQueue;
import site.diteng.common.admin.other.mall.diaoyou.material.MaterialQueue;
import site.diteng.common.api.taobao.qimen.QimenOrderAction;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.VipCardEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.utils.CrmTools;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.queue.data.MessageQueue;

@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

    // 检查码单仓别是否一致，并更新码单状态
    private void isCwCodeAndAddStatus(MysqlQuery ds, MysqlQuery ds2, String cwCode,
            String beNo, String beIt, String descDesc, String tbDate, String cardNo, String remark) throws WorkingException {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s' and BCIt_='%s'", this.getCorpNo(), beNo, beIt);
        ds.open();
        while (ds.fetch()) {
            if (!cwCode.equals(ds.getString("CWCode_")))
                throw new WorkingException(String.format(Lang.as("商品[%s]二者仓别不一致，不允许生效！"), descDesc));

            String securityCode = ds.getString("SecurityCode_");
            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, beNo);
            ds.edit();
            if (notExistOtherScan) {
                ds.setValue("Status_", 2);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        // 回写扫描记录已生效
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), beNo, beIt);
        ds2.open();
        while (ds2.fetch()) {
            if (!"".equals(ds2.getString("Remark_").trim()) && !"".equals(remark))
                remark = ds2.getString("Remark_") + "," + remark;
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("ObjCode_", cardNo);
            ds2.setValue("Final_", true);
            ds2.setValue("Remark_", remark);
            ds2.post();
        }
    }

    // 查询是否存在其他单据此码单
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", this.getCorpNo(), securityCode);
        ds2.add("and TBNo_='%s'", tbNo);
        ds2.open();

        if (ds2.eof())
            return true;

        String uid = ds2.getString("UID_");

        ds2.clear();
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", this.getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", securityCode, tbNo);
        ds2.open();

        return ds2.eof();
    }

    private void validatePartSecurity(String tbNo) throws WorkingException {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Num_,CWCode_ from %s", "TranB2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsB.open();

        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select TBNo_,It_,PartCode_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsPart.add("group by TBNo_,It_");
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);
        dsB.first();
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");

            // 已经扫描检查数量
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {

                // 检查数量，二者不一致不能生效
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum)
                    throw new WorkingException(String.format(
                            Lang.as("%s-%s 商品[%s,%s] 出货数量 %s 已扫描数量 %s，二者不一致，不允许生效！"),
                            tbNo, dsB.getString("It_"), dsB.getString("Desc_"),
                            dsB.getString("Spec_"), num, scanNum));

            } else {
                // 未做扫描，是否存在扫描
                if (existsScan(ds, partCode))
                    throw new WorkingException(String.format(Lang.as("%s-%s 商品[%s,%s] 还未扫描，不允许生效！"),
                            tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
            }
        }
    }

    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity",
                this.getCorpNo(), partCode);
        ds.open();
        return !ds.eof();
    }

    private void sendMessage(String tbNo) {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s ", "TranDEH");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranH.open();
        if (cdsTranH.eof())
            return;
        cdsTranH.edit();
        cdsTranH.setValue("Process_", 3);
        cdsTranH.post();

        String cusCorpNo = cdsTranH.getString("CusCorpNo_");
        String userCode = cdsTranH.getString("AppUser_");
        MessageQueue queue = new MessageQueue(userCode);
        queue.setCorpNo(cusCorpNo);
        queue.setSubject(Lang.as("您的在线采购单【%s】已经开始出货"), tbNo);
        queue.append(Lang.as("单据日期：%s "), cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        queue.append(Lang.as("订货单号：%s "), tbNo);
        queue.append("<br />");
        var remark = cdsTranH.getString("Remark_");
        queue.append(Lang.as("订货说明：%s"), "".equals(remark) ? Lang.as("(空)") : remark);
        queue.append("<br />");
        UrlRecord url = new UrlRecord();
        url.setName(Lang.as("点击查看")).setSite("TFrmTranDE.modify").putParam("tbNo", tbNo);
        queue.append(String.format("%s<a href=\"%s\">%s</a>", Lang.as("订货明细："), url.getUrl(), url.getName()));
        queue.send(this);

        // mongoDB 存储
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
        dataLog.setValue("userCode_", this.getUserCode());
        dataLog.setValue("userName_", getSession().getUserName());
        dataLog.setValue("content_", Lang.as("订单已备货完成，正在出库，请注意查收"));
        mongo.setChildDataSet("message_", dataLog);
        mongo.post();
    }

    private void validateCusVip(String cusCode, String cardNo) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("调用错误，客户代码不允许为空！"), "".equals(cusCode));
        DataValidateException.stopRun(Lang.as("调用错误，会员代码不允许为空！"), "".equals(cardNo));

        CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
        if (cusInfo == null) {
            throw new DataValidateException(String.format(Lang.as("当前客户%s不是零售客户，零售单无法生效！"), cusCode));
        }

        DataValidateException.stopRun(Lang.as("该客户不是零售客户，不允许执行！"), cusInfo.getSalesMode_() != 1);

        VipCardEntity vipcard = EntityQuery.findOne(this, VipCardEntity.class, cardNo).orElse(null);

        if (vipcard == null || !cusCode.equals(vipcard.getCusCode_())) {
            DataValidateException.stopRun(String.format(Lang.as("当前客户 %s 与会员 %s 不匹配，零售单无法生效！"), cusCode, cardNo), true);
        }

        DataValidateException.stopRun(String.format(Lang.as("当前会员%s已停用，零售单无法生效！"), cardNo),
                vipcard.getStatus_() == 2);
    }

    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws DataValidateException, TBNoNotFindException, CusNotFindException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);
        ToBillTypeEnum billTypeEnum = (ToBillTypeEnum) cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许作废！"),
                billTypeEnum == ToBillTypeEnum.抛转中);

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }

        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);

        try {
            cancelWaybill(cdsTranH);
            String fastMail = cdsTranH.getString("FastMail_");
            if (!Utils.isEmpty(fastMail)) {
                cdsTranH.setValue("LogisticsNotice_", Lang.as("快递单号已取消，尽快联系发货人员确认包裹是否已发出。"));
            }
        } catch (Exception e) {
            this.setMessage(e.getMessage());
            cdsTranH.setValue("LogisticsNotice_", e.getMessage());
        }

        cdsTranH.post();

        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
            BatchScript bs = new BatchScript(this);
            bs.add("update %s set BCNo_='',BCIt_=0,UpdateUser_='%s',UpdateDate_='%s'",
                    "partsecurity", getUserCode(), new Datetime());
            bs.add("where CorpNo_='%s' and BCNo_='%s'", getCorpNo(), ATBNo);
            bs.addSemicolon();

            if (!cdsTranB.eof()) {// 查詢結果可能為空，若為空不執行
                bs.add("delete from %s where CorpNo_='%s' and (", "transecurity", this.getCorpNo());
                while (cdsTranB.fetch()) {
                    bs.add("(TBNo_='%s' and It_='%s')", ATBNo, cdsTranB.getString("It_"));
                    if (cdsTranB.recNo() != cdsTranB.size())
                        bs.add(" or ");
                }
                bs.add(")");
                bs.addSemicolon();
            }

            bs.exec();
        }

        // 删除会员卡积分记录
        CrmTools.vipCardDeleteRecord(this, cdsTranH.getString("TBNo_"));

        // 记录作废信息
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的零售单 %s"), this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);

        String manageNo = cdsTranH.getString("ManageNo_");
        if (!Utils.isEmpty(manageNo))
            QimenOrderAction.订单作废.appendHistory(this, manageNo,
                    String.format(Lang.as("零售单 %s 作废成功"), ATBNo));

        // 商城开启时回收物料与积分
        if (SytenixMall.isOpen(getCorpNo())) {
            MaterialQueue.recycle.push(getCorpNo(), ATBNo);
            IntegralQueue.recycle.push(getCorpNo(), ATBNo);
        }
        PushMallB2C.updateTranB2H(getSession(), cdsTranH.current());

        // 删除批号记录
        Application.getBean(this, LotNo_BE.class).delete(this, ATBNo);

        return true;
    }

    private void cancelWaybill(MysqlQuery cdsTranH) throws DataException {
        String logistics = cdsTranH.getString("Logistics_");
        if (Utils.isEmpty(logistics))
            return;

        String fastMail = cdsTranH.getString("FastMail_");
        if (Utils.isEmpty(fastMail))
            return;

        var cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select ol.LogisticsCode_,ol.CustomerName_,ol.CustomerPwd_ from %s ol",
                "t_o2o_logistics");
        cdsTmp.add("left join %s lu on lu.CorpNo_='%s' and lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_",
                "LogisticsUsed", getCorpNo());
        cdsTmp.add("where ol.CorpNo_='%s' and ol.Status_=1", getCorpNo());
        cdsTmp.add("and lu.Name_='%s'", logistics);
        cdsTmp.open();
        if (cdsTmp.eof())
            return;

        String logisticsCode = cdsTmp.getString("LogisticsCode_");
        if (Utils.isEmpty(logisticsCode))
            return;

        DataRow record = new DataRow();
        record.setValue("CustomerName_", cdsTmp.getString("CustomerName_"));
        record.setValue("CustomerPwd_", cdsTmp.getString("CustomerPwd_"));
        record.setValue("LogisticsCode_", logisticsCode);
        record.setValue("FastMail_", fastMail);

        String shopCode = cdsTranH.getString("ShopCode_");
        ILogisticsRequest logisticsRequest = Application.getBean(LogisticsFactoryImpl.class).get(this, logisticsCode,
                shopCode);
        if (!logisticsRequest.cancel(record))
            throw new WorkingException(Lang.as("电子面单取消失败，") + logisticsRequest.getMessage());
    }
}
