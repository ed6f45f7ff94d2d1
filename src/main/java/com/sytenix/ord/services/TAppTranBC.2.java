package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.SecurityPolice;
import com.sytenix.stock.forms.ScanStatus;
import com.sytenix.stock.forms.TranSNProcess;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.other.MsgSubManageImpl;
import site.diteng.common.sign.MallServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.trade.api.ApiTranBC;

@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {

    private double getTotalDraftAmount(String cusCode, String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum(TOriAmount_) as DraftAmount from %s", "TranB1H");
        ds.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'",
                getCorpNo(), new FastDate().inc(Datetime.DateType.Month, -3).toMonthBof(), new FastDate().getDate());
        ds.add("and TBNo_<>'%s' and CusCode_='%s' and Status_=0", escapeSql(tbNo), escapeSql(cusCode));
        ds.openReadonly();
        return ds.getDouble("DraftAmount");
    }

    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "TranB1H", getCorpNo(), escapeSql(ATBNo));
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof())
            throw new TBNoNotFindException(ATBNo);
        String ym = new Datetime().getYearMonth();

        cdsTranB.clear();
        cdsTranB.add("select b.*,st.Stock_ from %s b ", "TranB1B");
        cdsTranB.add("left join %s st on st.CorpNo_='%s' and b.CorpNo_=st.CorpNo_ ", "StockNum", this.getCorpNo());
        cdsTranB.add("and b.PartCode_=st.PartCode_ and b.CWCode_=st.CWCode_ and st.YM_=%s ", ym);
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), escapeSql(ATBNo));
        cdsTranB.open();
    }

    public boolean RptTranBC_AddRecord_cdsTranB() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,pi.UPControl_,");
        ds.add("b.Num_,b.SpareNum_,b.GoodUP_,b.Discount_,b.OriUP_,pi.ListUP_,b.OriAmount_,b.Remark_,pi.BoxNum_,pi.BoxUnit_");
        ds.add("from %s b", "TranB1B");
        ds.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        ds.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s' order by b.It_", getCorpNo(), escapeSql(headIn.getString("BCNo_")));
        ds.open();
        if (!ds.eof())
            dataOut().appendDataSet(ds);
        return true;
    }

    public boolean RptTranBC_AddRecord_cdsTranH() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery cdsBank = new MysqlQuery(this);
        MysqlQuery cdsAddr = new MysqlQuery(this);

        cdsTmp.add("select TBDate_,TBNo_,CusCode_,RecCode_,ManageNo_,Remark_,FastMail_,PayType_,AppUser_,SalesCode_,TOriAmount_,CashAmount_,BankName_,BankAmount_,FastCorpNo_,FastAmount_ from %s where CorpNo_=N'%s' and TBNo_=N'%s'",
                "TranB1H", getCorpNo(), escapeSql(headIn.getString("BCNo_")));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            String BankName = cdsTmp.getString("BankName_");
            String RecCode = null;
            if ("".equals(cdsTmp.getString("RecCode_")))
                RecCode = cdsTmp.getString("CusCode_");
            else
                RecCode = cdsTmp.getString("RecCode_");

            cdsBank.add("select AccountBank_ from %s ", "scmbank");
            cdsBank.add("where CorpNo_=N'%s' and Name_=N'%s'", getCorpNo(), escapeSql(BankName));
            cdsBank.open();
            String AccountBank;
            if (cdsBank.eof())
                AccountBank = BankName;
            else
                AccountBank = cdsBank.getString("AccountBank_");

            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_ from %s ", "cusinfo");
            cdsAddr.add("where CorpNo_=N'%s' and Code_=N'%s'", getCorpNo(), escapeSql(RecCode));
            cdsAddr.open();

            this.dataOut().head().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            this.dataOut().head().setValue("TBNo_", cdsTmp.getString("TBNo_"));
            this.dataOut().head().setValue("CusCode_", cdsTmp.getString("CusCode_"));
            this.dataOut().head().setValue("RecCode_", RecCode);
            this.dataOut().head().setValue("RecName_", cdsAddr.getString("ShortName_"));
            this.dataOut().head().setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            this.dataOut().head().setValue("Remark_", cdsTmp.getString("Remark_"));
            this.dataOut().head().setValue("Contact_", cdsAddr.getString("Contact_"));
            this.dataOut().head().setValue("Address_", cdsAddr.getString("Address_"));
            if (!"".equals(cdsAddr.getString("Tel1_")))
                this.dataOut().head().setValue("Tel1_", cdsAddr.getString("Tel1_"));
            else
                this.dataOut().head().setValue("Tel1_", cdsAddr.getString("Mobile_"));

            this.dataOut().head().setValue("FastMail_", cdsTmp.getString("FastMail_"));
            String str = "";
            if (cdsTmp.getInt("PayType_") == 0) {
                str = String.format(Lang.as("现金付款 %s 元,  "), Utils.formatFloat("#,##0.00", cdsTmp.getDouble("TOriAmount_")));
            } else {
                if (cdsTmp.getDouble("CashAmount_") != 0)
                    str = String.format(Lang.as("现金付款 %s 元, "), Utils.formatFloat("#,##0.00", cdsTmp.getDouble("CashAmount_")));
            }

            if (cdsTmp.getDouble("BankAmount_") != 0)
                str = str + String.format(Lang.as("%s支付 %s 元, "), AccountBank, Utils.formatFloat("#,##0.00", cdsTmp.getDouble("BankAmount_")));
            this.dataOut().head().setValue("str_", str);
            this.dataOut().head().setValue("AppUser_", cdsTmp.getString("AppUser_"));
            this.dataOut().head().setValue("SalesCode_", cdsTmp.getString("SalesCode_"));
        }
        return true;
    }

    public boolean append() throws DataException {
        if (!SecurityPolice.check(this, "sell.stock.out.wholesale", "insert"))
            return fail(Lang.as("权限不足，您没有销售单新增权限"));
        TranBCSave obj = Application.getBean(this, TranBCSave.class);
        obj.ready(this);
        return obj.append();
    }

    public boolean modify() throws DataException {
        if (!SecurityPolice.check(this, "sell.stock.out.wholesale", "update"))
            return fail(Lang.as("权限不足，您没有销售单修改权限"));
        TranBCSave obj = Application.getBean(this, TranBCSave.class);
        obj.ready(this);
        return obj.modify();
    }

    public boolean setLogistics() throws TBNoNotFindException, DataValidateException, ServiceExecuteException {
        final DataRow headIn = dataIn().head();

        DataValidateException.stopRun(Lang.as("物流公司输入过长，请控制在30个字符以内"), headIn.hasValue("Logistics_")
                && headIn.getString("Logistics_").length() > 30);

        try (Transaction tx = new Transaction(this)) {
            String tbNo = headIn.getString("TBNo_");
            // 修改物流信息
            String logistics = headIn.getString("Logistics_");
            String fastMail = headIn.getString("FastMail_");

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

            int status = cdsTranH.getInt("Status_");
            DataValidateException.stopRun(Lang.as("作废状态不允许修改物流信息"), status == -1);

            String content = "";
            cdsTranH.edit();
            cdsTranH.setValue("Logistics_", logistics);
            cdsTranH.setValue("FastMail_", fastMail);
            cdsTranH.setValue("FreightWay_", headIn.getString("FreightWay_"));

            if (!cdsTranH.getString("Contact_").equals(headIn.getString("Contact_")))
                content = String.format(Lang.as("收货人由[%s]变更为%s，"), cdsTranH.getString("Contact_"), headIn.getString("Contact_"));
            cdsTranH.setValue("Contact_", headIn.getString("Contact_"));

            if (!cdsTranH.getString("Tel_").equals(headIn.getString("Tel_")))
                content += String.format(Lang.as("收货电话由[%s]变更为%s，"), cdsTranH.getString("Tel_"), headIn.getString("Tel_"));
            cdsTranH.setValue("Tel_", headIn.getString("Tel_"));
            cdsTranH.setValue("BehalfReason_", headIn.getString("BehalfReason_"));
            cdsTranH.setValue("FareSettle_", headIn.getInt("FareSettle_"));
            cdsTranH.setValue("FareReason_", headIn.getInt("FareReason_"));
            cdsTranH.setValue("BehalfIdentity_", headIn.getInt("BehalfIdentity_"));
            cdsTranH.setValue("BehalfShop_", headIn.getString("BehalfShop_"));

            // 地址修改
            String address = "";
            if (headIn.hasValue("Area1_")
                    && !Lang.as("请选择").equals(headIn.getString("Area1_"))
                    && !Lang.as("(无)").equals(headIn.getString("Area1_"))) {
                if (!cdsTranH.getString("Area1_").equals(headIn.getString("Area1_")))
                    content += String.format(Lang.as("省由[%s]变更为%s，"), cdsTranH.getString("Area1_"), headIn.getString("Area1_"));
                cdsTranH.setValue("Area1_", headIn.getString("Area1_"));
                address = headIn.getString("Area1_");
            }
            if (headIn.hasValue("Area2_")
                    && !Lang.as("请选择").equals(headIn.getString("Area2_"))
                    && !Lang.as("(无)").equals(headIn.getString("Area2_"))) {
                if (!cdsTranH.getString("Area2_").equals(headIn.getString("Area2_")))
                    content += String.format(Lang.as("市由[%s]变更为%s，"), cdsTranH.getString("Area2_"), headIn.getString("Area2_"));
                cdsTranH.setValue("Area2_", headIn.getString("Area2_"));
                address += headIn.getString("Area2_");
            }
            if (headIn.hasValue("Area3_")
                    && !Lang.as("请选择").equals(headIn.getString("Area3_"))
                    && !Lang.as("(无)").equals(headIn.getString("Area3_"))) {
                if (!cdsTranH.getString("Area3_").equals(headIn.getString("Area3_")))
                    content += String.format(Lang.as("县由[%s]变更为%s，"), cdsTranH.getString("Area3_"), headIn.getString("Area3_"));
                cdsTranH.setValue("Area3_", headIn.getString("Area3_"));
                address += headIn.getString("Area3_");
            }
            if (headIn.hasValue("Area4_")
                    && !Lang.as("请选择").equals(headIn.getString("Area4_"))
                    && !Lang.as("(无)").equals(headIn.getString("Area4_"))) {
                if (!cdsTranH.getString("Area4_").equals(headIn.getString("Area4_")))
                    content += String.format(Lang.as("镇由[%s]变更为%s，"), cdsTranH.getString("Area4_"), headIn.getString("Area4_"));
                cdsTranH.setValue("Area4_", headIn.getString("Area4_"));
                address += headIn.getString("Area4_");
            }
            if (headIn.hasValue("Area5_")) {
                if (!cdsTranH.getString("Area5_").equals(headIn.getString("Area5_")))
                    content += String.format(Lang.as("详细地址由[%s]变更为%s，"), cdsTranH.getString("Area5_"), headIn.getString("Area5_"));
                cdsTranH.setValue("Area5_", headIn.getString("Area5_"));
                address += headIn.getString("Area5_");
            }
            if (headIn.hasValue("Address_")) {
                if (!cdsTranH.getString("Address_").equals(headIn.getString("Address_")))
                    content += String.format(Lang.as("地址由[%s]变更为%s，"), cdsTranH.getString("Address_"), headIn.getString("Address_"));
                cdsTranH.setValue("Address_", headIn.getString("Address_"));
            } else
                cdsTranH.setValue("Address_", address);
            cdsTranH.post();

            String strTmp = String.format(Lang.as("%s 修改了销售单 %s 物流信息"), getUserCode(), tbNo);
            if (!Utils.isEmpty(content))
                strTmp += "，" + content;
            HistoryLevel.Year1.append(this, strTmp);

            // 保存至订单扩展表
            TranBCSave obj = Application.getBean(this, TranBCSave.class);
            obj.ready(this);
            obj.setLogisticsToDE(cdsTranH, cdsTranB);

            String manageNo = cdsTranH.getString("ManageNo_");
            if (manageNo.startsWith("OC")) {
                if (!"".equals(fastMail)) {
                    // 修改第三方物流接口
                    DataRow qmHeadIn = new DataRow();
                    qmHeadIn.setValue("tbNo", manageNo);
                    qmHeadIn.setValue("logisticsName", logistics);
                    qmHeadIn.setValue("fastMail", fastMail);
                    MallServices.SvrQimenDeliveryConfirm.execute.callLocal(this, qmHeadIn).isOkElseThrow();
                }
            }

            // 运费自动计算
            if (status == 1 && CusMenus.isOrderMenu(this, "FrmLogisticsQuote")
                    && !Utils.isEmpty(logistics)) {
                var svr = new AsyncServiceData(this);
                svr.setService(TradeServices.SvrLogisticsFeeDetail.updateLogisticsFee);
                svr.dataIn().head().setValue("TBNo_", tbNo);
                svr.dataIn().head().setValue("Status_", 1);
                svr.setSubject(Lang.as("运费明细计算") + tbNo);
                SpringBean.get(QueueCallRequest.class).appendToLocal(svr);
            }
            tx.commit();
            return true;
        }
    }

    public boolean batchfinish0() throws CusNotFindException, ServiceExecuteException, DataException {
        try (Transaction tx = new Transaction(this)) {
            TranSNProcess obj = new TranSNProcess(this);
            this.dataIn().first();
            while (!this.dataIn().eof()) {
                String snNo = this.dataIn().getString("SBNo_");
                obj.process(snNo, ScanStatus.备货中);
                this.dataIn().next();
            }
            tx.commit();
        }
        return true;
    }

    public boolean batchfinish() throws CusNotFindException, ServiceExecuteException, DataException { // 一括结案
        try (Transaction tx = new Transaction(this)) {
            TranSNProcess obj = new TranSNProcess(this);
            this.dataIn().first();
            while (!this.dataIn().eof()) {
                String snNo = this.dataIn().getString("SBNo_");
                if (obj.checkDetail(snNo)) {
                    obj.process(snNo, ScanStatus.备货结案);

                    MsgSubManageImpl msgSubManage = Application.getBean(this, MsgSubManageImpl.class);
                    msgSubManage
                            .setTbNo(snNo)
                            .send("normalFinishSN");
                }
                this.dataIn().next();
            }
            tx.commit();
        }
        return true;
    }

    public boolean batchfinish2() throws CusNotFindException, ServiceExecuteException, DataException { // 强制结案
        try (Transaction tx = new Transaction(this)) {
            TranSNProcess obj = new TranSNProcess(this);
            this.dataIn().first();
            while (!this.dataIn().eof()) {
                String snNo = this.dataIn().getString("SBNo_");
                obj.process(snNo, ScanStatus.备货结案);

                MsgSubManageImpl msgSubManage = Application.getBean(this, MsgSubManageImpl.class);
                msgSubManage
                        .setTbNo(snNo)
                        .send("forceFinishSN");
                this.dataIn().next();
            }
            tx.commit();
        }
        return true;
    }
}
