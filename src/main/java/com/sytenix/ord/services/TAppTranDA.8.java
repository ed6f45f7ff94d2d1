package com.sytenix.ord.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.ui.core.UrlRecord;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.pdm.entity.BomL1Entity;
import site.diteng.common.pdm.entity.Bomb;
import site.diteng.common.pdm.entity.PartAssemblyHEntity;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiTranDA;

@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {
    private static final Logger log = LoggerFactory.getLogger(TAppTranDA.class);
    @Autowired
    private UserList userList;

    public interface Plugin_TAppTranDA_GetDetailData extends Plugin {
        void addBodyField(IHandle handle, DataSet cdsTmp, DataSet cdsTranB);
    }

    public boolean getPrintData() throws DataValidateException, ServiceExecuteException, UserNotFindException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("打印数据为空！"), dataIn.eof());

        DataSet dataOut = new DataSet();
        DataRow headOut = dataOut.head();

        MysqlQuery ds = new MysqlQuery(this);
        for (dataIn.first(); dataIn.fetch(); ) {
            String tbNo = dataIn.getString("TBNo_");
            String it = dataIn.getString("It_");
            if (dataIn.recNo() == 1) {
                this.setHead(headOut, tbNo);
            }

            ds.clear();
            ds.add("select b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.Remark_,h.ManageNo_ from %s b",
                    "PurB");
            ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
            ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), tbNo);
            if (!Utils.isEmpty(it))
                ds.add("and b.It_=%s", dataIn.getInt("It_"));
            ds.openReadonly();
            for (ds.first(); ds.fetch(); ) {
                String manageNo = ds.getString("ManageNo_");
                if (manageNo.contains("~"))
                    manageNo = manageNo.split("~")[0];
                String partCode = ds.getString("PartCode_");
                String remark = ds.getString("Remark_") + " " + manageNo + "，" + tbNo;
                if (!dataOut.locate("PartCode_;Remark_", partCode, remark)) {
                    dataOut.append();
                    dataOut.setValue("It_", dataOut.recNo());
                    dataOut.setValue("PartCode_", partCode);
                    dataOut.copyRecord(ds.current(), new String[]{"Desc_", "Spec_", "Num_", "Unit_"});
                    dataOut.setValue("Remark_", remark);
                    dataOut.setValue("TBNo_", tbNo);
                    dataOut.setValue("ManageNo_", manageNo);
                }
            }
        }
        dataOut.setSort(new String[]{"ManageNo_", "Desc_", "Spec_"});
        for (dataOut.first(); dataOut.fetch(); ) {
            dataOut.setValue("It_", dataOut.recNo());
        }

        this.dataOut().appendDataSet(dataOut);
        this.dataOut().head().copyValues(headOut);
        return true;
    }

    private void setHead(DataRow head, String tbNo) throws ServiceExecuteException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.Name_,c.ShortName_,h.RecCode_,h.ReceiveDate_,c.PayType_,");
        ds.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.WHCode_,h.UpdateUser_ from %s h", "PurH");
        ds.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_", "supinfo");
        ds.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        if (!ds.eof()) {
            // 取收货地址
            String recCode = "";
            if (!"".equals(ds.getString("RecCode_"))) {
                recCode = ds.getString("RecCode_");
            } else {
                recCode = ds.getString("SupCode_");
            }
            MysqlQuery ds_custinf = new MysqlQuery(this);
            ds_custinf.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_,Fax_");
            ds_custinf.add("from %s where CorpNo_='%s' and Code_='%s'", "supinfo", getCorpNo(), recCode);
            ds_custinf.open();
            head.setValue("TBDate_", ds.getFastDate("TBDate_"));
            head.setValue("TBNo_", ds.getString("TBNo_"));
            head.setValue("SupCode_", ds.getString("SupCode_"));
            head.setValue("SupName_", ds.getString("ShortName_"));
            head.setValue("Name_", ds.getString("Name_"));
            head.setValue("OurTel_", ds_custinf.getString("Tel1_")); // 对方电话
            head.setValue("Mobile_", ds_custinf.getString("Mobile_")); // 对方手机
            head.setValue("ManageNo_", ds.getString("ManageNo_"));
            if(ds.getString("ManageNo_").contains("~"))
                head.setValue("ManageNo_", ds.getString("ManageNo_").split("~")[1]);
            head.setValue("ReceiveDate_", ds.getFastDate("ReceiveDate_"));
            head.setValue("Contact_", ds_custinf.getString("Contact_")); // 对方联系人
            head.setValue("Fax_", ds_custinf.getString("Fax_"));
            head.setValue("PrintUser_", userList.getName(this.getUserCode()));
        }
        ReportOptions app = new ReportOptions(this);
        head.setValue("OurCorpName_", app.getCorpName());
    }

    public boolean GetDetailData() throws UserNotFindException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        List<Plugin_TAppTranDA_GetDetailData> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TAppTranDA_GetDetailData.class);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        if (headIn.hasValue("UserCode_")) {
            getSession().setProperty("user_code", headIn.getString("UserCode_"));
        }
        ReportOptions app = new ReportOptions(this);

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.Name_,c.ShortName_,h.RecCode_,h.ReceiveDate_,c.PayType_,");
        ds.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.WHCode_,h.UpdateUser_,c.ReportRemark_,");
        ds.add("h.PayRemark_,h.Currency_,h.MakeNo_");
        ds.add("from %s h", "PurH");
        ds.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_", "supinfo");
        ds.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        cdsTranH.copyValues(this.setHeadData(tbNo, ds, app));
        // 子表数据
        cdsTranB.appendDataSet(this.setBodyDatas(tbNo, pluginsList, ds, cdsTranH, app));

        if (headIn.getBoolean("ShowGenre")) {
            cdsTranB.head().setValue("MakeNo_", ds.getString("MakeNo_"));
            cdsTranB.head().setValue("Genre_", "");
            cdsTranB.head().setValue("GenreName_", "");
            ShowGenre(cdsTranB);
        }
        // 根据单号生成二维码
        String qrUrl = createQRCode(this, tbNo, "TFrmTranDA.modify");
        cdsTranH.setValue("QRCode_", qrUrl);

        return true;
    }

    // 创建二维码URL
    private String createQRCode(IHandle handle, String tbNo, String tranUrl) {
        QRCodeEntity qrEntity = new QRCodeEntity();
        qrEntity.setCorpNo_(this.getCorpNo());
        qrEntity.setData_(DataRow.of("corp_no_", this.getCorpNo(), "tb_no_", tbNo, "tran_url_", tranUrl).json());
        qrEntity.setName_(Lang.as("采购单二维码"));
        qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
        qrEntity.setIsLong_(true);
        qrEntity.setOrder_(tbNo);
        qrEntity.setClass_("FrmPhoneVerification");
        DataRow qrHeadIn = new DataRow().loadFromEntity(qrEntity);// 拿到二维码dataRow
        // 向生成二维码的服务发起调用
        DataSet svrQR = CspServer.target(ApiQRCode.class).create(this, qrHeadIn).elseThrow();
        // 根据返回来的DataSet判断是否成功了
        if (svrQR.isFail()) {
            log.error("采购单二维码生成失败 {}", svrQR.message(),
                    new KnowallException().add("headIn", qrHeadIn.json()));
            return "";
        }

        String qrcode = svrQR.getString("code_");
        String qrUrl = "";
        if (Utils.isNotEmpty(qrcode)) {
            // 获取外网URL的IP与端口
            MyConfig config = SpringBean.get(MyConfig.class);

            // 生成短码，成功则返回地址，失败返回空的字符串，不可以为 null
            String build = UrlRecord.builder(String.join("/", config.external(), "i")).build().getUrl();
            qrUrl = String.join(".", build, qrcode);
        }
        return qrUrl;
    }

    // 显示规格型号
    private void ShowGenre(DataSet cdsTranB) {
        if (cdsTranB.eof())
            return;
        String mkNo = cdsTranB.head().getString("MakeNo_");
        if (Utils.isEmpty(mkNo))
            return;
        String[] mkNos = mkNo.split(",");
        Set<OrdBodyEntity> ordB = EntityQuery.findMany(this, OrdBodyEntity.class, (Object[]) mkNos);
        List<String> list = ordB.stream().map(OrdBodyEntity::getPartCode_).toList();

        // 按条件查询到 BOMB
        DataSet bomB = new DataSet();
        if (!Utils.isEmpty(list)) {
            bomB = EntityQuery.findDataSet(this, Bomb.class,
                    o -> o.in("PartCode_", list).eq("Final_", 1)
            );
        }

        if (bomB.eof()) // ds 为空返回
            return;

        // 使用 stream api 取出所有 TBNo_
        Map<String, List<DataRow>> collect = bomB.records().stream()
                .collect(Collectors.groupingBy(i -> i.getString("TBNo_")));

        DataSet bomL1 = EntityQuery.findDataSet(
                this,
                BomL1Entity.class,
                q -> q.in("TBNo_", collect.keySet()));
        // 查询是否有对应记录
        if (bomL1.eof()) {
            return;
        }
        // 把设计规格取出来
        String genre = bomL1.getString("Genre_");
        BatchCache<PartAssemblyHEntity> findBatch;
        cdsTranB.first();
        findBatch = EntityQuery.findBatch(this, PartAssemblyHEntity.class);

        while (cdsTranB.fetch()) {
            // 如果料号一样则追加bomL1的备注
            if (bomL1.locate("PartCode_", cdsTranB.getString("PartCode_"))) {
                cdsTranB.setValue("Remark_", cdsTranB.getString("Remark_") + " "
                        + bomL1.getString("Remark_"));
            }
            // 最终规格编码
            if (Utils.isEmpty(genre)) {
                genre = bomL1.getString("Genre_");
            }
        }

        if (Utils.isEmpty(genre)) {
            return;
        }
        cdsTranB.head().setValue("Genre_", genre);
        cdsTranB.head().setValue("GenreName_", findBatch.getOrDefault(PartAssemblyHEntity::getName_, genre));
    }

    private DataSet setBodyDatas(String tbNo, List<Plugin_TAppTranDA_GetDetailData> pluginsList,
                                 MysqlQuery cdsTmp2, DataRow cdsTranH, ReportOptions app) {
        DataSet cdsTranB = new DataSet();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Rate1_,b.Spec_,b.Unit_,b.SpareNum_,b.Num1_,b.Num_,");
        cdsTmp.add("b.OriUP_,b.Remark_,b.ReceiveDate_,b.OriAmount_,b.SupAccept_,p.OldCode_,p.Remark_ as PartRemark,");
        cdsTmp.add("b.Unit1_,p.EnSpec_,p.Class1_,p.EnDesc_,p.Volume_,p.BoxNum_,b.BoxOriUP_,b.BoxOriAmount_,");
        cdsTmp.add("b.ODManageNo_,b.ODNo_,b.ODIt_ from %s b", "PurB");
        cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), tbNo);
        cdsTmp.add("order by b.It_");
        cdsTmp.open();

        PartInfoImage partImage = null;
        if ("184021".equals(getCorpNo()) || "194008".equals(getCorpNo())
                || StdCommon.CUSTOMER_HengWang(this)) {
            List<String> partCodes = cdsTmp.records().stream()
                    .map(item -> item.getString("PartCode_"))
                    .distinct()
                    .toList();
            partImage = new PartInfoImage(this, partCodes);
        }

        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), new String[]{"TBNo_", "It_", "PartCode_", "Desc_",
                    "Spec_", "Unit_", "Unit1_", "SpareNum_", "Rate1_", "Num1_", "Num_", "Remark_", "ReceiveDate_",
                    "SupAccept_", "OldCode_", "Class1_", "EnDesc_", "EnSpec_", "Volume_", "OriUP_", "OriAmount_",
                    "BoxNum_", "BoxOriUP_", "BoxOriAmount_", "ODManageNo_", "ODNo_", "ODIt_"});
            cdsTranB.setValue("ManageNo_", cdsTranH.getString("ManageNo_")); // 管理编号
            if (app.getShowInUP() == UserPriceControlEnum.upHide)
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);

            if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo())) {
                cdsTranB.setValue("PartCode",
                        Utils.copy(cdsTranB.getString("PartCode_"), 7, cdsTranB.getString("PartCode_").length()));
            }

            // 赠品
            if (cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_") && cdsTmp.getDouble("SpareNum_") > 0)
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTmp.getString("Remark_"));
            if ("204017".equals(getCorpNo()) && cdsTranB.getDouble("Rate1_") > 1) {
                cdsTranB.setValue("Num_", cdsTranB.getDouble("Num1_"));
                cdsTranB.setValue("Unit_", cdsTranB.getString("Unit1_"));
                cdsTranB.setValue("Remark_", String.format("%s/%s ",
                        Utils.formatFloat("#.####", cdsTmp.getDouble("Num_")), cdsTmp.getString("Unit_"))
                        + cdsTmp.getString("Remark_"));
            }
            if ("214009".equals(getCorpNo()))// 原单价为转换单价，此处转换
                cdsTranB.setValue("OriUP", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Rate1_"));
            // 产品库存
            cdsTranB.setValue("CurStock",
                    GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), cdsTranH.getString("WHCode_")));
            // 成品图片获取规则
            if ("184021".equals(getCorpNo()) || "194008".equals(getCorpNo())
                    || StdCommon.CUSTOMER_HengWang(this)) {
                cdsTranB.setValue("PDFImageUrl_", partImage.getPartImage(cdsTmp.getString("PartCode_")));
            }

            // 评审信息（214021）
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                setReviewInfo(cdsTranB.current());
            }
            pluginsList.forEach(plugins -> plugins.addBodyField(this, cdsTmp2, cdsTranB));
        }
        return cdsTranB;
    }

    // 评审信息（214021）
    private void setReviewInfo(DataRow current) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ConfigML_,ConfigGG_,ConfigBZGY_,ConfigTDYQ_ from %s", "t_reviewod");
        ds.add("where CorpNo_='%s' and ManageNo_='%s'", getCorpNo(), current.getString("ODManageNo_"));
        ds.openReadonly();
        if (ds.eof())
            return;

        // 获取评审信息
        current.setValue("ConfigML_", ds.getString("ConfigML_")).setValue("ConfigGG_", ds.getString("ConfigGG_"))
                .setValue("ConfigBZGY_", ds.getString("ConfigBZGY_"))
                .setValue("ConfigTDYQ_", ds.getString("ConfigTDYQ_"));
    }
}
