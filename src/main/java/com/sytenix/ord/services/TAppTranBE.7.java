package com.sytenix.ord.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.LinkShopInfoEntity;
import site.diteng.common.admin.other.OrderChannel;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.SytenixMallUserOrder;
import site.diteng.common.api.taobao.qimen.QimenOrderAction;
import site.diteng.common.sign.MallServices;

@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

    /**
     * 修改整体物流信息
     */
    public boolean modifyLogistics() throws TBNoNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // 打开销售单据
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        int status = cdsTranH.getInt("Status_");
        DataValidateException.stopRun(Lang.as("作废状态不允许修改物流信息"), status == -1);
        DataValidateException.stopRun(Lang.as("物流公司不允许为空！"), !headIn.hasValue("Logistics_"));
        cdsTranH.edit();
        String logistics = headIn.getString("Logistics_");
        cdsTranH.setValue("Logistics_", logistics);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        return true;
    }

    public boolean getTranBE() throws DataValidateException, WorkingException {
        // 取出表头
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空"), Utils.isEmpty(tbNo));
        //打开表头
        DataRow headOut = this.dataOut().head();
        MysqlQuery tranBEH = new MysqlQuery(this);
        tranBEH.add("select bh.*,et.BuildText_,et.Template_,och.ShopName_,och.PayTime_ as OCPayTime_,och.AppDate_ as OCAppDate_ from %s bh", "TranB2H");
        tranBEH.add("left join %s et on et.CorpNo_='%s' and bh.CorpNo_=et.CorpNo_ and bh.TBNo_=et.TBNo_",
                "t_o2o_electronictemplage", getCorpNo());
        tranBEH.add("left join %s och on och.CorpNo_='%s' and bh.CorpNo_=och.CorpNo_ and bh.ManageNo_=och.ManageNo_",
                "TranOCH", getCorpNo());
        tranBEH.add("where bh.CorpNo_='%s' and bh.TBNo_='%s'", getCorpNo(), tbNo);
        tranBEH.open();
        DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), tranBEH.eof());
        headOut.copyValues(tranBEH.current());
        // 打开表体
        MysqlQuery tranBEB = new MysqlQuery(this);
        tranBEB.add("select tb.*,pi.Barcode_,pi.DefaultCW_ from %s tb", "TranB2B");
        tranBEB.add("inner join %s pi on pi.CorpNo_=tb.CorpNo_ and pi.Code_=tb.PartCode_",
                "PartInfo");
        tranBEB.add("where tb.CorpNo_='%s' and tb.TBNo_='%s'", getCorpNo(), tbNo);
        tranBEB.add("and tb.PartCode_<>'{05}'");
        tranBEB.open();
        this.dataOut().appendDataSet(tranBEB);
        String logistics = tranBEH.getString("Logistics_");
        if (Utils.isEmpty(logistics))
            throw new WorkingException(Lang.as("物流公司不允许为空"));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select lu.Name_,ol.* from %s ol", "t_o2o_logistics");
        cdsTmp.add("left join %s lu on lu.CorpNo_='%s' and lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_",
                "LogisticsUsed", getCorpNo());
        cdsTmp.add("where ol.CorpNo_='%s'", getCorpNo());
        cdsTmp.add("and lu.Name_='%s'", logistics);
        cdsTmp.open();
        DataValidateException.stopRun(Lang.as("没有找到对应的网点，请重新确认！"), cdsTmp.eof());
        int status = cdsTmp.getInt("Status_");
        if (status != 1)
            DataValidateException.stopRun(Lang.as("当前物流网点设置启用"), true);

        // 非顺丰物流必须先设置打印机
        String logisticsCode = cdsTmp.getString("LogisticsCode_");
        if (!"SF".equals(logisticsCode))
            DataValidateException.stopRun(Lang.as("请先在物流维护设置好打印机"), "".equals(cdsTmp.getString("PrintName_")));
        headOut.setValue("Logistics_", cdsTmp.getString("Name_"));
        headOut.setValue("LogisticsCode_", logisticsCode);
        headOut.setValue("CustomerName_", cdsTmp.getString("CustomerName_"));
        headOut.setValue("CustomerPwd_", cdsTmp.getString("CustomerPwd_"));
        headOut.setValue("MonthCode_", cdsTmp.getString("MonthCode_"));
        headOut.setValue("Company_", cdsTmp.getString("Company_"));
        headOut.setValue("UserName_", cdsTmp.getString("UserName_"));
        headOut.setValue("Mobile_", cdsTmp.getString("Mobile_"));// 手机号码
        headOut.setValue("ProvinceName", cdsTmp.getString("Area1_"));// 省份
        headOut.setValue("CityName", cdsTmp.getString("Area2_"));// 城市
        headOut.setValue("ExpAreaName", cdsTmp.getString("Area3_"));// 地区
        headOut.setValue("Address", cdsTmp.getString("Address_"));// 详细地址
        headOut.setValue("Remark", cdsTmp.getString("Remark_"));// 说明
        headOut.setValue("PrintName_", cdsTmp.getString("PrintName_"));
        headOut.setValue("InvoicePrintName_", cdsTmp.getString("InvoicePrintName_"));
        headOut.setValue("CorpNo_", this.getCorpNo());
        headOut.setValue("TemplateUrl_", cdsTmp.getString("TemplateUrl_"));
        headOut.setValue("CustomTemplateUrl_", cdsTmp.getString("CustomTemplateUrl_"));
        headOut.setValue("SFType_",cdsTmp.getString("SFType_"));
        headOut.setValue("Insure_",cdsTmp.getString("Insure_"));
        headOut.setValue("Packaging_",cdsTmp.getBoolean("Packaging_"));
        headOut.setValue("Overweight_",cdsTmp.getBoolean("Overweight_"));
        headOut.setValue("KeepFresh_",cdsTmp.getBoolean("KeepFresh_"));
        // 追加店铺的 owner_id，找不到店铺时取店铺代码
        var shopCode = tranBEH.getString("ShopCode_");
        var ownerId = EntityQuery.findOne(this, LinkShopInfoEntity.class, shopCode)
                .map(LinkShopInfoEntity::getOwner_id_)
                .orElse(shopCode);
        headOut.setValue("owner_id", ownerId);
        return true;
    }

    /**
     * 保存电子面单信息
     */
    public boolean modifyFastMail() throws Exception {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(String.format("TBNo_ %s",Lang.as("不允许为空")), !headIn.hasValue("TBNo_"));

        //更新tranh表信息
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery tranBEH = new MysqlQuery(this);
        tranBEH.add("select * from %s", "TranB2H");
        tranBEH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        tranBEH.open();
        DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), tranBEH.eof());
        String fastMail = headIn.getString("FastMail_");//物流单号
        String logistics = headIn.getString("Logistics_");//物流网点
        tranBEH.edit();
        tranBEH.setValue("FastMail_", fastMail);
        tranBEH.setValue("Logistics_", logistics);
        tranBEH.setValue("UpdateUser_", this.getUserCode());
        tranBEH.setValue("UpdateDate_", new Datetime());
        tranBEH.post();

        //更新模板打印记录表
        MysqlQuery template = new MysqlQuery(this);
        template.add("select * from %s", "t_o2o_electronictemplage");
        template.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), headIn.getString("TBNo_"));
        template.open();
        if (template.eof()) {
            template.append();
            template.setValue("CorpNo_", this.getCorpNo());
            template.setValue("TBNo_", tbNo);
            template.setValue("IsElectronic_", 0);
            template.setValue("IsInvoice_", 0);
            template.setValue("Remark_","");
            template.setValue("AppUser_", this.getUserCode());
            template.setValue("AppDate_", new Datetime());

        } else
            template.edit();
        template.setValue("FastMail_", fastMail);
        template.setValue("BuildText_", headIn.getString("BuildText_"));
        template.setValue("Template_", headIn.getString("Template_"));
        template.setValue("UpdateUser_", this.getUserCode());
        template.setValue("UpdateDate_", new Datetime());
        template.post();

        // 有管理编号时通知外部商城
        var manageNo = tranBEH.getString("ManageNo_");
        if (!"".equals(manageNo)) {
            // 奇门订单发货
            var tranOCH = new MysqlQuery(this);
            tranOCH.add("select * from %s", "TranOCH");
            tranOCH.add("where CorpNo_='%s' and ManageNo_='%s' and Status_=1", this.getCorpNo(), manageNo);
            tranOCH.open();
            if (!tranOCH.eof() && !"".equals(fastMail)) {
                var ocNo = tranOCH.getString("TBNo_");
                var qmHeadIn = new DataRow();
                qmHeadIn.setValue("tbNo", ocNo);
                qmHeadIn.setValue("logisticsName", logistics);
                qmHeadIn.setValue("fastMail", fastMail);
                MallServices.SvrQimenDeliveryConfirm.execute
                        .callLocal(this, qmHeadIn)
                        .isOkElseThrow();
            }

            // 同步订单到EC商城
            var orderChannel = tranBEH.getString("OrderChannel_");
            if (OrderChannel.DITENG_C_MALL.name().equals(orderChannel)) {
                var sytenixMallService = new SytenixMallUserOrder(this);
                sytenixMallService.syncMallShop(manageNo, logistics, fastMail, false);
            }
        }
        if (!Utils.isEmpty(manageNo)){
            QimenOrderAction.订单发货.appendHistory(this, manageNo, String.format(Lang.as("零售单 %s 获取电子面单 %s"),tbNo,fastMail));
        }
        return true;
    }

    /**
     * 返回物流在用网点信息
     */
    public boolean getLogistics() {
        MysqlQuery logistics = new MysqlQuery(this);
        logistics.add("select l.FastCode_,l.Name_ from %s l", "LogisticsUsed");
        logistics.add("inner join %s o on l.CorpNo_=o.CorpNo_ and l.FastCode_=o.FastCode_", "t_o2o_logistics");
        logistics.add("where l.CorpNo_='%s' and l.Level_=0 and o.Status_=1", this.getCorpNo());
        logistics.open();
        this.dataOut().appendDataSet(logistics);
        return true;
    }

    /**
     * 更新电子面单打印和打印发货单次数
     */
    public boolean updatePrint() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataSet = this.dataIn();
            while (dataSet.fetch()){
                var tbNo = dataSet.getString("TBNo_");
                var tranh = new MysqlQuery(this);
                tranh.add("select * from %s", "TranB2H");
                tranh.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
                tranh.open();
                if (tranh.eof())
                    throw new WorkingException(String.format(Lang.as("零售单号 %s 数据不存在"), tbNo));
                var manageNo = tranh.getString("ManageNo_");
                if (Utils.isEmpty(manageNo))
                    throw new WorkingException(String.format(Lang.as("零售单号 %s 的管理编号不允许为空"), tbNo));

                if(dataSet.getInt("IsElectronic_")==1){
                    tranh.edit();
                    tranh.setValue("PrintTimes_", tranh.getInt("PrintTimes_") + 1);
                    tranh.post();
                }
                MysqlQuery template = new MysqlQuery(this);
                template.add("select * from %s", "t_o2o_electronictemplage");
                template.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), dataSet.getString("TBNo_"));
                template.open();
                if (!template.eof()) {
                    template.edit();
                    if (dataSet.getInt("IsElectronic_") == 1){
                        template.setValue("IsElectronic_", template.getInt("IsElectronic_") + 1);
                        QimenOrderAction.订单发货.appendHistory(this, manageNo, String.format(Lang.as("零售单 %s 打印电子面单"), tbNo));
                    }
                    if (dataSet.getInt("IsInvoice_") == 1){
                        template.setValue("IsInvoice_", template.getInt("IsInvoice_") + 1);
                        QimenOrderAction.订单发货.appendHistory(this, manageNo, String.format(Lang.as("零售单 %s 打印发货单"), tbNo));
                    }
                    template.setValue("UpdateUser_", this.getUserCode());
                    template.setValue("UpdateDate_", new Datetime());
                    template.post();
                }
            }
            tx.commit();
        }
        return true;
    }

    /*
     *  扫描防伪码出库
     * */
    public boolean checkCode() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("Barcode_"));
        // 检查防伪码是入库
        String securityCode = headIn.getString("Barcode_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select s.*,p.Desc_,p.Spec_ from %s s", "partsecurity");
        ds.add("inner join %s p on s.CorpNo_=p.CorpNo_ and s.PartCode_=p.Code_", "PartInfo");
        ds.add("where s.CorpNo_='%s' and s.SecurityCode_='%s'", this.getCorpNo(), securityCode);
        ds.open();
        DataValidateException.stopRun(Lang.as("出库失败，不存在此防伪码！"), ds.eof());
        DataValidateException.stopRun(Lang.as("该防伪码还未入库，不允许进行出货扫描！"), ds.getInt("Status_") != 1);
        MysqlQuery dsTran = new MysqlQuery(this);
        dsTran.add("select * from %s", "transecurity");
        dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), securityCode);
        dsTran.setMaximum(1);
        dsTran.open();
        if (!dsTran.eof()) {
            throw new WorkingException(String.format(Lang.as("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！"), securityCode, dsTran.getString("TBNo_")));
        }
        this.dataOut().append();
        this.dataOut().setValue("Code_", ds.getString("PartCode_"));
        this.dataOut().setValue("Desc_", ds.getString("Desc_"));
        this.dataOut().setValue("Spec_", ds.getString("Spec_"));
        return true;
    }

    /**
     * 导出明细信息
     *
     * @throws DataValidateException 未输入单号
     */
    public boolean getExportDetail() throws DataValidateException {
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), this.dataIn().eof());
        List<String> tbNos = new ArrayList<>();
        while (this.dataIn().fetch()) {
            tbNos.add(this.dataIn().getString("TBNo_"));
        }
        BuildQuery f = new BuildQuery(this);
        f.add("select h.TBDate_,h.TBNo_,h.ManageNo_,h.Logistics_,h.FastMail_,h.Contact_,h.Tel_,h.Address_,");
        f.add("c.ShortName_ as CusName_,v.Name_ as VipName_,b.It_,b.Desc_,b.Spec_,b.Num_,b.OriUP_,");
        f.add("b.SpareNum_,b.OriAmount_,b.Remark_ from %s h", "TranB2H");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        f.add("inner join %s v on h.CorpNo_=v.CorpNo_ and h.CardNo_=v.Code_", "vipcard");
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byRange("b.TBNo_", tbNos.toArray(new String[0]));
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

}
