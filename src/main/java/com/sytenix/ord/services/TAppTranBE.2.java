package com.sytenix.ord.services;
import java.util.Optional;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.core.UrlRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.ReportTranBETel;
import site.diteng.common.admin.services.options.corp.ReportTranBETitle;
import site.diteng.common.crm.entity.VipCardEntity;
import site.diteng.common.ord.utils.TradeTools;
import site.diteng.common.retail.entity.Tranb2h;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {
    private static Logger log = LoggerFactory.getLogger(TAppTranBE.class);

    @Autowired
    private OurInfoList ourInfoList;
    @Autowired
    private TradeTools tradeTools;

    /**
     * 查询零售单明细
     *
     * @throws DataValidateException
     */
    public boolean SearchBEInfo() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", 1);
        f.byField("h.TB_", TBType.BE.name());
        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("WHCode_")) {
            f.byField("h.WHCode_", headIn.getString("WHCode_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        f.add("select b.* from %s b ", "TranB2B");
        f.add("inner join %s h ", "TranB2H");
        f.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.setOrderText("order by h.TBNo_,b.It_");
        MysqlQuery cdsTmp = f.open();
        DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), cdsTmp.eof());
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * 零售打印（小票）报表
     *
     * @throws TBNoNotFindException
     * @throws WorkingException
     */
    @Permission("guest")
    @DataValidates({
            @DataValidate(value = "CorpNo_", message = "帐套代码"),
            @DataValidate(value = "TBNo_", name = "零售单号"),
    })
    public DataSet GetPrintReport1(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, ServiceExecuteException {
        // 单头
        String corpNo = headIn.getString("CorpNo_");
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTmp3 = new MysqlQuery(handle);
        cdsTmp3.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,h.BankAmount_,h.BankName_,");
        cdsTmp3.add("h.FastCorpNo_,h.FastAmount_,h.ManageNo_,h.Remark_,h.TOriAmount_,h.PayAmount_,h.GiveAmount_,");
        cdsTmp3.add("h.AppDate_,h.AppUser_,h.CardNo_,h.QRCode_");
        cdsTmp3.add("from %s h", "TranB2H");
        cdsTmp3.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        cdsTmp3.add("where h.CorpNo_='%s' and h.TBNo_='%s'", Utils.safeString(corpNo), Utils.safeString(tbNo));
        cdsTmp3.openReadonly();
        if (cdsTmp3.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        DataSet cdsTranB = new DataSet();
        DataRow cdsTranH = cdsTranB.head();

        // 生成二维码
        String qrcode = cdsTmp3.getString("QRCode_");
        if (Utils.isEmpty(qrcode)) {
            QRCodeEntity qrEntity = new QRCodeEntity();
            qrEntity.setCorpNo_(corpNo);
            qrEntity.setData_(DataRow.of("corp_no_", corpNo, "tb_no_", tbNo).json());
            qrEntity.setName_(Lang.as("零售小票二维码"));
            qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
            qrEntity.setIsLong_(true);
            qrEntity.setClass_("FrmRetailDecoder");
            DataRow qrHeadIn = new DataRow().loadFromEntity(qrEntity);
            DataSet svrQR = CspServer.target(ApiQRCode.class).create(handle, qrHeadIn);
            if (svrQR.isFail()) {
                log.error("零售小票二维码生成失败 {}", svrQR.message(), new KnowallException().add("headIn", qrHeadIn.json()));
            } else {
                String value = svrQR.getString("code_");
                EntityOne.open(handle, Tranb2h.class, tbNo).update(item -> item.setQRCode_(value));
                qrcode = value;
            }
        }
        String qrUrl = "";
        if (Utils.isNotEmpty(qrcode)) {
            MyConfig myConfig = SpringBean.get(MyConfig.class);
            UrlRecord build = UrlRecord.builder(String.join("/", myConfig.external(), "i")).build();
            qrUrl = String.join(".", build.getUrl(), qrcode);
        }
        String recCode = cdsTmp3.getString("CusCode_");
        if (!"".equals(cdsTmp3.getString("RecCode_"))) {
            recCode = cdsTmp3.getString("RecCode_");
        }

        MysqlQuery cdsAddr = new MysqlQuery(handle);
        cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_ from %s where CorpNo_='%s' and Code_='%s'", "cusinfo",
                Utils.safeString(corpNo), Utils.safeString(recCode));
        cdsAddr.openReadonly();

        cdsTranH.setValue("CorpNo_", corpNo);
        cdsTranH.setValue("TBDate_", cdsTmp3.getFastDate("TBDate_"));
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("QRCode_", qrUrl);

        cdsTranH.setValue("CusCode_", cdsTmp3.getString("CusCode_"));
        cdsTranH.setValue("CusName_", cdsTmp3.getString("ShortName_"));

        cdsTranH.setValue("RecCode_", recCode);
        cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));

        cdsTranH.setValue("ManageNo_", cdsTmp3.getString("ManageNo_"));
        cdsTranH.setValue("Remark_", cdsTmp3.getString("Remark_"));

        // 更新抬头
        String vReportTranBETitle = "";
        if (Utils.isNotEmpty(handle.getCorpNo())) {
            ReportOptions app = new ReportOptions(handle);
            cdsTranH.setValue("FootRemark_", app.getReportTranBCFoot());

            vReportTranBETitle = Utils.trim(Application.getBean(ReportTranBETitle.class).getOtherValue(handle, corpNo));
            if ("".equals(vReportTranBETitle))
                vReportTranBETitle = ourInfoList.getName(corpNo);
        }
        cdsTranH.setValue("Title_", vReportTranBETitle);
        cdsTranH.setValue("TOriAmount_", cdsTmp3.getDouble("TOriAmount_"));
        cdsTranH.setValue("PayAmount_", cdsTmp3.getDouble("PayAmount_"));

        // 付款方式
        cdsTranH.setValue("ManageNo_", String.format(Lang.as("现金：%s"), cdsTmp3.getDouble("PayAmount_") - cdsTmp3.getDouble("GiveAmount_")));
        if (cdsTmp3.getDouble("BankAmount_") != 0) {
            cdsTranH.setValue("PayAmount_", cdsTranH.getDouble("PayAmount_") + cdsTmp3.getDouble("BankAmount_"));
            cdsTranH.setValue("ManageNo_", String.format(Lang.as("现金:%s,%s:%s"), cdsTmp3.getDouble("PayAmount_"), cdsTmp3.getString("BankName_"), cdsTmp3.getDouble("BankAmount_")));
        }

        cdsTranH.setValue("GiveAmount_", cdsTmp3.getDouble("GiveAmount_"));

        // 查询单号时间
        cdsTranH.setValue("AppDate_", cdsTmp3.getDatetime("AppDate_"));

        // 会员余额
        String redisAmount = Redis.getValue(String.join("-", corpNo, cdsTmp3.getString("CardNo_"), tbNo));
        if (!Utils.isEmpty(redisAmount)) {
            cdsTranH.setValue("CusBookAmount_", -Double.parseDouble(redisAmount));
        } else
            cdsTranH.setValue("CusBookAmount_", -Utils.roundTo(tradeTools.getVipEndAmount(handle, cdsTmp3.getString("CardNo_")), -2));

        // 更新电话
        String vReportTranBETel = "";
        Optional<OurInfoEntity> opBook = ourInfoList.get(corpNo);
        OurInfoEntity bookInfo = opBook.orElse(null);
        if (bookInfo != null) {
            if (!"".equals(bookInfo.getFastTel_())) {
                vReportTranBETel = bookInfo.getFastTel_();
            } else {
                vReportTranBETel = bookInfo.getTel_();
            }
        }

        if (Utils.isNotEmpty(handle.getCorpNo())) {
            String value = Utils.trim(Application.getBean(ReportTranBETel.class).getValue(handle));
            if (Utils.isNotEmpty(value)) {
                vReportTranBETel = value;
            }
        }
        cdsTranH.setValue("Tel1_", vReportTranBETel);

        cdsTranH.setValue("AppUser_", cdsTmp3.getString("AppUser_"));

        // 会员优惠金额、余额的变化
        double vipValue = 0; //折前额度
        double vipUseValues = 0;//积分、折价、额度 已用值
        double vipDoValues = 0;//折后额度 =Values_ - UseValues_
        double integral = 0;
        // 会员信息
        String cardNo = cdsTmp3.getString("CardNo_");
        if (!"".equals(cardNo)) {
            VipCardEntity vipcard = EntityQuery.findOne(handle, VipCardEntity.class, cardNo).orElse(null);
            if (vipcard != null) {
                vipValue = vipcard.getValues_().intValue();
                vipUseValues = vipcard.getUseValues_().intValue();
                vipDoValues = vipcard.getValues_().intValue() - vipcard.getUseValues_().intValue();
                //积分优惠
                if (vipcard.getDisAcountType_() == VipCardEntity.DisAcountTypeEnum.积分优惠) {
                    if (vipcard.getIntegralRate_().intValue() == 0)
                        throw new WorkingException(Lang.as("积分率不能为0，请检查！"));
                    integral = Utils.round(cdsTranH.getDouble("TOriAmount_") / vipcard.getIntegralRate_().intValue());
                }
            }
        }
        cdsTranH.setValue("Values_", vipValue);
        cdsTranH.setValue("UseValues_", vipUseValues);
        cdsTranH.setValue("DoValues_", vipDoValues);
        cdsTranH.setValue("Integral_", integral);

        double tNum = 0; //商品数量
        double tCouponAmount = 0;//优惠券金额
        double totalAmount = 0; //所有商品原售价金额
        double totalReduce; //总折扣

        // 销售明细表
        MysqlQuery cdsTmp1 = new MysqlQuery(handle);
        cdsTmp1.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB2B", Utils.safeString(corpNo),
                Utils.safeString(tbNo));
        cdsTmp1.open();
        while (cdsTmp1.fetch()) {
            cdsTranB.append();
            cdsTranB.setValue("TBNo_", cdsTmp1.getString("TBNo_"));
            cdsTranB.setValue("PartCode_", cdsTmp1.getString("PartCode_"));
            cdsTranB.setValue("Name_", cdsTmp1.getString("Desc_") + "，" + cdsTmp1.getString("Spec_"));
            cdsTranB.setValue("Desc_", cdsTmp1.getString("Desc_"));
            cdsTranB.setValue("Spec_", cdsTmp1.getString("Spec_"));
            cdsTranB.setValue("OirUP_", cdsTmp1.getDouble("OriUP_"));
            cdsTranB.setValue("GoodUP_", cdsTmp1.getDouble("GoodUP_"));
            cdsTranB.setValue("OriAmount_", cdsTmp1.getDouble("OriAmount_"));
            cdsTranB.setValue("Num_", cdsTmp1.getDouble("Num_"));

            //SpareNum_ 大于 0 为赠品，打印‘赠品’
            cdsTranB.setValue("IsFree_", cdsTmp1.getDouble("SpareNum_") > 0);
            if (cdsTranB.getBoolean("IsFree_")) {
                cdsTranB.setValue("OriAmount", Lang.as("赠品"));
            } else
                cdsTranB.setValue("OriAmount", cdsTranB.getString("OriAmount_"));

            //商品数量，不计 UPControl_ 为负的行
            if (cdsTmp1.getInt("UPControl_") >= 0) {
                tNum = tNum + cdsTmp1.getDouble("Num_");
            }

            //优惠券金额
            if (cdsTmp1.getDouble("SpareNum_") == 0) {
                tCouponAmount = tCouponAmount + cdsTmp1.getDouble("Num_")
                        * cdsTmp1.getDouble("GoodUP_")
                        * (1 - cdsTmp1.getDouble("Discount_"));
            }
            //折扣
            cdsTranB.setValue("Discount_", cdsTmp1.getDouble("Discount_"));
            cdsTranB.post();

            if (cdsTmp1.getDouble("OriUP_") > 0) {
                double goodUP = Math.max(cdsTmp1.getDouble("GoodUP_"), cdsTmp1.getDouble("OriUP_"));
                totalAmount = totalAmount + goodUP * cdsTmp1.getDouble("Num_");
            }
        }
        //商品总数
        cdsTranH.setValue("TNum", tNum);
        //优惠券抵扣总金额
        cdsTranH.setValue("TCouponAmount_", Utils.roundTo(tCouponAmount, -2));
        //总折扣
        totalReduce = totalAmount - cdsTranH.getDouble("TOriAmount_");
        if (totalReduce < 0)
            totalReduce = 0;
        cdsTranH.setValue("TotalReduce", Utils.roundTo(totalReduce, -2));
        return cdsTranB.setOk();
    }
}
