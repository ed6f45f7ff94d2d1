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
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiTranBC;

@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {
    private static final Logger log = LoggerFactory.getLogger(TAppTranBC.class);

    // 自动生成二维码，并返回二维码访问url
    private String createQRCode(IHandle handle, String tbNo, String tranUrl) {
        // 自动生成二维码，并转为访问url格式
        QRCodeEntity qrEntity = new QRCodeEntity();
        // The QR payload carries corp, document number and the transaction URL as JSON. The code
        // is long-lived and expires one year from creation.
        qrEntity.setCorpNo_(getCorpNo());
        qrEntity.setData_(DataRow.of("corp_no_", getCorpNo(), "tb_no_", tbNo, "tran_url_", tranUrl).json());
        qrEntity.setName_(Lang.as("销售单二维码"));
        qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
        qrEntity.setIsLong_(true);
        qrEntity.setOrder_(tbNo);
        qrEntity.setClass_("FrmSpecialDecoder");
        DataRow qrHeadIn = new DataRow().loadFromEntity(qrEntity);
        DataSet svrQR = CspServer.target(ApiQRCode.class).create(this, qrHeadIn).elseThrow();
        // A failed QR service call is logged and yields an empty URL instead of throwing, so
        // callers must accept "".
        if (svrQR.isFail()) {
            log.error("销售单二维码生成失败 {}", svrQR.message(), new KnowallException()
                    .add("headIn", qrHeadIn.json()));
            return "";
        }

        // 拼接成二维码url地址
        String qrcode = svrQR.getString("code_");
        String qrUrl = "";
        if (Utils.isNotEmpty(qrcode)) {
            MyConfig config = SpringBean.get(MyConfig.class);
            String build = UrlRecord.builder(String.join("/", config.external(), "i")).build()
                    .getUrl();
            // The final URL has the form external-host/i.code, joining the code with "." rather
            // than "/".
            qrUrl = String.join(".", build, qrcode);
        }
        return qrUrl;
    }

    private DataRow getODRemark(String manageNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.Remark_,r.PartModel_,r.ConfigML_,r.ConfigKHXH_,r.ConfigTDYQ_,r.ConfigPZYQ_,r.ConfigBZGY_,");
        ds.add("r.ConfigSCYQ_,ConfigGG_,r.OriUP_,r.OriAmount_,h.TBDate_ as OrdTBDate_,h.OutDate_ from %s h", "OrdH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        ds.add("inner join %s r on h.CorpNo_=r.CorpNo_ and h.TBNo_=r.TBNo_", "t_reviewod");
        ds.add("where h.CorpNo_='%s' and h.ManageNo_='%s' and h.TB_='OD' and h.Status_=1", getCorpNo(), manageNo);
        ds.openReadonly();
        DataRow row = new DataRow();
        // When no approved order (TB_ OD, Status_ 1) matches the batch number, every field is set
        // to an empty default so callers can read them without null checks.
        if (ds.eof()) {
            row.setValue("Remark_", "").setValue("PartModel_", "").setValue("ConfigML_", "").setValue("ConfigKHXH_", "")
                    .setValue("ConfigTDYQ_", "").setValue("ConfigPZYQ_", "").setValue("ConfigBZGY_", "")
                    .setValue("ConfigSCYQ_", "").setValue("ReOriUP", 0)
                    .setValue("ReOriAmount", 0).setValue("OrdTBDate_", "").setValue("OutDate_", "");
        } else {
            row.copyValues(ds.current());
        }
        return row;
    }

    private void appendTranB(DataSet cdsTranB, DataRow headIn, MysqlQuery cdsTmp, UserPriceControlEnum upControl, PartInfoImage partImage, boolean getPurInfo) {
        cdsTranB.append();
        cdsTranB.setValue("CorpNo_", getCorpNo());
        cdsTranB.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "PartCode_", "Class1_", "Class2_", "Desc_", "Spec_", "Unit_", "Num_",
                "SpareNum_", "Remark_", "OldBarcode_", "BoxNum_", "BoxUnit_", "DefaultCW_",
                "PackageNum_", "CWCode_", "PartType_", "OutUP_", "OutUP2_", "Volume_", "Weight_",
                "SPNo_", "Option_", "OrdNo_", "OrdIt_", "Brand_", "Rate1_", "GoodUP_", "Discount_",
                "OriUP_", "OriAmount_", "ListUP_","EnDesc_","EnSpec_");
        cdsTranB.setValue("ManageNoB", cdsTmp.getString("ManageNo_"));
        // With upHide, all price fields are zeroed so the customer's printout shows no prices.
        if (upControl == UserPriceControlEnum.upHide) {
            cdsTranB.setValue("GoodUP_", 0).setValue("Discount_", 0).setValue("OriUP_", 0);
            cdsTranB.setValue("ListUP_", 0).setValue("OriAmount_", 0);
        }
        // Quantity is shown as "Num(Spare)" when spare units exist, e.g. "10(2)". Otherwise it is
        // just Num_.
        if (cdsTmp.getDouble("SpareNum_") != 0) {
            cdsTranB.setValue("OutNum", String.format("%s(%s)", cdsTmp.getString("Num_"),
                    cdsTmp.getString("SpareNum_")));
        } else {
            cdsTranB.setValue("OutNum", cdsTmp.getString("Num_"));
        }
        if ("161017".equals(getCorpNo())) {
            String str = "";
            switch (cdsTmp.getInt("SalesStatus_")) {
                case 0:
                    str = Lang.as("【普通】");
                    break;
                case 1:
                    str = Lang.as("【新品】");
                    break;
                case 2:
                    str = Lang.as("【热销】");
                    break;
                case 3:
                    str = Lang.as("【特价】");
                    break;
                case 4:
                    str = Lang.as("【经典】");
                    break;
            }
            // For corp 161017 only, Desc_ gets a bracketed sales-status tag in front. A
            // SalesStatus_ outside 0..4 leaves the tag empty, so Desc_ keeps its copied value
            // unchanged.
            cdsTranB.setValue("Desc_", str + cdsTmp.getString("Desc_"));
        }
        // A line counts as a gift when the whole quantity is spare, e.g. Num_ 5 and SpareNum_ 5. A
        // line with both at zero is excluded by the > 0 test.
        if (cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_") && cdsTmp.getDouble("SpareNum_") > 0) {
            cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTmp.getString("Remark_"));
        }
        cdsTranB.setValue("StContName_", cdsTmp.getString("StContName_"));
        // Volume_ and Weight_ come from the part record per unit and are turned into line totals
        // here, e.g. 0.2 × 10 pieces = 2. This must run after the copy and before any branch that
        // blanks Num_, or the total would use an empty quantity.
        cdsTranB.setValue("Volume_", cdsTranB.getDouble("Volume_") * cdsTranB.getDouble("Num_"));
        cdsTranB.setValue("Weight_", cdsTranB.getDouble("Weight_") * cdsTranB.getDouble("Num_"));

        if (partImage != null) {
            // 赋零件图片
            cdsTranB.setValue("PDFImageUrl_", partImage.getPartImage(cdsTmp.getString("PartCode_")));
        }

        // Purchase-info mode zeroes the price fields after the price-hide branch, so it overrides
        // whatever upControl left in place.
        if (getPurInfo) {
            cdsTranB.setValue("GoodUP_", 0);    // 采购单价
            cdsTranB.setValue("OriUP_", 0);     // 原币单价未税
            cdsTranB.setValue("OriAmount_", 0); // 原币金额未税
        }

        if ("204017".equals(getCorpNo())) {
            //处理件装数
            cdsTranB.setValue("PackageNum_", cdsTmp.getDouble("Num_") * cdsTmp.getDouble("BoxNum_"));
            //赋值批号
            if (cdsTmp.getString("ManageNo_").contains("~")) {
                // A ManageNo_ holding "~" keeps only the part before the first "~", e.g. "A01~B"
                // becomes "A01".
                cdsTranB.setValue("ManageNo", cdsTmp.getString("ManageNo_").split("~")[0]);
            } else {
                cdsTranB.setValue("ManageNo", cdsTmp.getString("ManageNo_"));
            }
        }

        //取出客户订单号
        setPurInfo(cdsTranB, cdsTmp.getString("OrdNo_"), cdsTmp.getInt("OrdIt_"));

        // 分类2带出批号
        if ("214011".equals(getCorpNo())) {
            cdsTranB.setValue("Class2_", cdsTmp.getString("ManageNo_"));
        }

        // 默认货位带出批号
        if ("194005".equals(getCorpNo())) {
            cdsTranB.setValue("DefaultCW_", cdsTmp.getString("ManageNo_"));
        }

        //处理虚拟商品
        if (Lang.as("虚拟商品").equals(cdsTranB.getString("Class1_"))) {
            // Virtual goods show their unpriced original price as OutUP2_. This is set before
            // OutUP2Amount is computed below, which depends on it.
            cdsTranB.setValue("OutUP2_", cdsTranB.getDouble("OriUP_"));
        }
        if ("181018".equals(getCorpNo())) {
            // These per-corp blocks apply only when the caller passes verifyVirtual. They blank
            // fields with "" instead of 0, so the printout shows empty cells rather than zeros.
            if (headIn.hasValue("verifyVirtual") && Lang.as("虚拟商品").equals(cdsTranB.getString("Class1_"))) {
                cdsTranB.setValue("Num_", "");
                cdsTranB.setValue("Unit_", "");
                cdsTranB.setValue("ListUP_", "");
                cdsTranB.setValue("verifyVirtual", true);
            }
        }
        if ("181013".equals(getCorpNo())) {
            if (headIn.hasValue("verifyVirtual") && Lang.as("虚拟商品").equals(cdsTranB.getString("Class1_"))) {
                cdsTranB.setValue("Num_", "");
                cdsTranB.setValue("Unit_", "");
                cdsTranB.setValue("OriUP_", "");
                cdsTranB.setValue("Remark_", "");
                cdsTranB.setValue("verifyVirtual", true);
            }
        }

        if ("181029".equals(getCorpNo()) || "222012".equals(getCorpNo())) {
            if (headIn.hasValue("verifyVirtual") && Lang.as("虚拟商品").equals(cdsTranB.getString("Class1_"))) {
                cdsTranB.setValue("Num_", "");
                cdsTranB.setValue("Unit_", "");
                cdsTranB.setValue("OriUP_", "");
                cdsTranB.setValue("OriAmount_", "");
                cdsTranB.setValue("PackageNum_", "");
                cdsTranB.setValue("BoxUnit_", "");
            }
        }
        if ("171010".equals(getCorpNo())) {
            if (headIn.hasValue("verifyVirtual") && Lang.as("虚拟商品").equals(cdsTranB.getString("Class1_"))) {
                cdsTranB.setValue("Num_", "");
                cdsTranB.setValue("Unit_", "");
                cdsTranB.setValue("OriUP_", "");
                cdsTranB.setValue("ListUP_", "");
                cdsTranB.setValue("Remark_", "");
            }
        }
        if ("171010".equals(getCorpNo())) {
            if (cdsTranB.getDouble("OriAmount_") == 0 && headIn.hasValue("verifyVirtual")) {
                cdsTranB.setValue("OriAmount_", "");
            }
        }

        // The derived display fields are built last so they reflect any blanking above. A blanked
        // Num_ reads as 0 here, giving OutUP2Amount 0 and "0 unit" strings.
        cdsTranB.setValue("OutUP2Amount", cdsTranB.getDouble("OutUP2_") * cdsTranB.getDouble("Num_"));
        cdsTranB.setValue("PackageNumAndBoxUnit_", String.format("%s %s", Utils.formatFloat("0.####", cdsTranB.getDouble("PackageNum_")), cdsTranB.getString("BoxUnit_")));
        cdsTranB.setValue("NumAndBoxUnit_", String.format("%s %s", Utils.formatFloat("0.####", cdsTranB.getDouble("Num_")), cdsTranB.getString("BoxUnit_")));
        cdsTranB.setValue("NumAndUnit_", String.format("%s %s", Utils.formatFloat("0.####", cdsTranB.getDouble("Num_")), cdsTranB.getString("Unit_")));
        // Location and default location are joined on two lines for a single report cell.
        cdsTranB.setValue("CWCodeAndDefaultCW", cdsTranB.getString("CWCode_") + "\n" + cdsTranB.getString("DefaultCW_"));
    }

    private void setPurInfo(DataSet cdsTranB, String ordNo, int ordIt) {
        // 没有订单，退出
        if ("".equals(ordNo)) {
            cdsTranB.setValue("CusPurNo_", "");
            cdsTranB.setValue("CusPurIt_", "");
            cdsTranB.setValue("ODNum", 0);
            cdsTranB.setValue("OweNum_", 0);
            return;
        }
        //读取订单资料
        MysqlQuery dsOD = new MysqlQuery(this);
        dsOD.add("select CusPurNo_,CusPurIt_,Num_,OutNum_ from %s", "OrdB");
        // Order lines are matched by corp, order number and line number. OweNum_ is the quantity
        // still not shipped, e.g. ordered 10, shipped 4, giving 6.
        dsOD.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), ordNo, ordIt);
        dsOD.open();
        if (dsOD.eof()) {
            cdsTranB.setValue("CusPurNo_", "");
            cdsTranB.setValue("CusPurIt_", "");
            cdsTranB.setValue("ODNum", 0);
            cdsTranB.setValue("OweNum_", 0);
            return;
        }
        cdsTranB.setValue("CusPurNo_", dsOD.getString("CusPurNo_"));
        cdsTranB.setValue("CusPurIt_", dsOD.getString("CusPurIt_"));
        cdsTranB.setValue("ODNum", dsOD.getDouble("Num_"));
        cdsTranB.setValue("OweNum_", dsOD.getDouble("Num_") - dsOD.getDouble("OutNum_"));
    }

    /**
     * This builds the header and lines of a sales shipment for batch export. It fails if the
     * document number is empty or not found, or if the customer has no record.
     */
    public boolean getBatchExportData() throws TBNoNotFindException, CusNotFindException, DataValidateException {
        DataRow headIn = dataIn().head();
        // 销售出货单
        String bcNo = headIn.getString("TBNo_");
        //检测销售单号不能为空
        if ("".equals(bcNo)) {
            throw new DataValidateException(Lang.as("销售单号不允许为空!"));
        }
        //报表
        MysqlQuery dsh = new MysqlQuery(this);
        dsh.add("select TBDate_,TBNo_,CusCode_,RecCode_,Remark_,Status_,Address_,UpdateDate_,Tax_,TaxRate_,ManageNo_");
        dsh.add("from %s where CorpNo_='%s' and TBNo_='%s'", "TranB1H", getCorpNo(), bcNo);
        dsh.openReadonly();
        if (dsh.eof()) {
            throw new TBNoNotFindException(bcNo);
        }
        dataOut().head().copyValues(dsh.current());
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // Names fall back to the code itself when no customer record is cached.
        dataOut().head().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dsh.getString("CusCode_")));
        dataOut().head().setValue("RecName_", cl.getOrDefault(CusInfoEntity::getShortName_, dsh.getString("RecCode_")));

        String recCode;
        // The delivery address comes from the document first. Otherwise it comes from the
        // receiving customer, or from the buying customer when RecCode_ is empty.
        if (!"".equals(dsh.getString("RecCode_"))) {
            recCode = dsh.getString("RecCode_");
        } else {
            recCode = dsh.getString("CusCode_");
        }

        MysqlQuery cdsAddr = new MysqlQuery(this);
        cdsAddr.add("select Address_ from %s where CorpNo_='%s' and Code_='%s'", "cusinfo", getCorpNo(), recCode);
        cdsAddr.openReadonly();
        if (!"".equals(dsh.getString("Address_"))) {
            dataOut().head().setValue("Address_", dsh.getString("Address_"));
        } else {
            dataOut().head().setValue("Address_", cdsAddr.getString("Address_"));
        }
        ReportOptions app = new ReportOptions(this);
        // The price visibility level follows the buying customer's OutUPLevel_, not the
        // receiver's.
        UserPriceControlEnum upControl = app.getUpControl(cl.get(dsh.getString("CusCode_"))
                .orElseThrow(() -> new CusNotFindException(dsh.getString("CusCode_"))).getOutUPLevel_());
        //从表
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select b.TBNo_,b.It_,b.PartCode_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,b.Desc_,b.Spec_,b.Unit_,");
        dsB.add("pi.DefaultCW_,b.CWCode_,b.Num_,b.SpareNum_,b.Num1_ as PackageNum_,b.GoodUP_,b.SPNo_,");
        dsB.add("b.Discount_,b.OriUP_,pi.ListUP_,b.OriAmount_,b.Remark_,b.OrdNo_,b.OrdIt_,");
        dsB.add("pi.OldBarcode_,pi.BoxNum_,pi.BoxUnit_,pi.PartType_,pi.Option_,pi.UPControl_,");
        dsB.add("pi.Remark_ as StContName_,pi.OutUP_,pi.OutUP2_,pi.Volume_,pi.Weight_,pi.EnDesc_,pi.EnSpec_,pi.OldBarcode_"); // EnDesc_:英文名称; ListUP_:零售价
        dsB.add("from %s b", "TranB1B");
        dsB.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), bcNo);
        dsB.add("order by b.It_");
        dsB.openReadonly();
        // first() positions the cursor so that fetch() visits every line, in line-number order.
        dsB.first();
        while (dsB.fetch()) {
            dataOut().append();
            dataOut().current().copyValues(dsB.current(), "TBNo_", "It_", "PartCode_", "Class1_", "Class2_", "Class3_",
                    "Desc_", "EnDesc_", "Spec_", "EnSpec_", "Unit_", "Num_", "SpareNum_", "Remark_", "OldBarcode_", "BoxNum_", "BoxUnit_",
                    "DefaultCW_", "PackageNum_", "CWCode_", "PartType_", "OutUP_", "OutUP2_", "Volume_",
                    "Weight_", "SPNo_", "Option_", "OrdNo_", "OrdIt_", "Brand_");
            // Price columns are copied only when prices are not hidden. When hidden, they are
            // absent rather than zero.
            if (upControl != UserPriceControlEnum.upHide)
                dataOut().current().copyValues(dsB.current(), "GoodUP_", "Discount_", "OriUP_", "ListUP_", "OriAmount_");
            if (dsB.getDouble("SpareNum_") == dsB.getDouble("Num_") && dsB.getDouble("SpareNum_") > 0)
                dataOut().setValue("Remark_", Lang.as("赠品  ") + dsB.getString("Remark_"));
        }
        return true;
    }

    /**
     * This produces the logistics header and the total package count for a shipment.
     */
    public boolean GetReportData2() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // 销售出货单
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("销售单号不允许为空！"), Utils.isEmpty(tbNo));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.Logistics_,h.Remark_,h.RecCode_,c.ShortName_,c.Address_,c.Tel1_,c.Mobile_");
        cdsTmp.add("from %s h", "TranB1H");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.RecCode_=c.Code_", "cusinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), tbNo);
        cdsTmp.openReadonly();
        // The header is filled only when the receiver code matches a customer record because of
        // the inner join. Otherwise the output head stays empty.
        if (!cdsTmp.eof()) {
            DataRow cdsTranH = dataOut().head();
            cdsTranH.setValue("Logistics_", cdsTmp.getString("Logistics_"));
            cdsTranH.setValue("Address_", cdsTmp.getString("Address_"));
            cdsTranH.setValue("CusName", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            // Tel1_ falls back to the mobile number when it is empty.
            if (!"".equals(cdsTmp.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsTmp.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsTmp.getString("Mobile_"));
            }
        }

        // The query object is reused. clear() drops the previous SQL before the sum query is
        // built.
        cdsTmp.clear();
        cdsTmp.add("select sum(Num1_) as AllPackageNum from %s", "TranB1B");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTmp.openReadonly();
        DataSet cdsTranB = dataOut();
        // Exactly one line is always appended to carry the total. sum() returns a single row even
        // when there are no detail lines.
        cdsTranB.append();
        cdsTranB.setValue("AllPackageNum", cdsTmp.getDouble("AllPackageNum"));
        return true;
    }

}
