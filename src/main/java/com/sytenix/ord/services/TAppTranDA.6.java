package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllBusiness;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiTranDA;

@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {

    @Autowired
    private UserList userList;

    public interface Plugin_TAppTranDA_OrdPlanDetail extends Plugin {

        void OrdPlanDetail_attachTotalData(IHandle handle, MysqlQuery dsTmp);

        void OrdPlanDetail_attachField(DataRow current);
    }

    public DataSet OrdPlanDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        List<Plugin_TAppTranDA_OrdPlanDetail> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppTranDA_OrdPlanDetail.class);
        ReportOptions report = new ReportOptions(this);
        boolean showOutUP = report.getShowOutUP() != UserPriceControlEnum.upHide;
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("h.TB_", TBType.OD.name());
        // With Status0_, drafts and status 2 orders are included as well as confirmed ones;
        // otherwise only status 1 is shown.
        if (headIn.getBoolean("Status0_")) {
            f.byRange("h.Status_", new int[]{0, 1, 2});
        } else {
            f.byField("h.Status_", 1);
        }
        if (headIn.getBoolean("NotZero_")) {
            f.byParam("ps.Stock_ > 0");
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("RecCode_")) {
            f.byField("h.RecCode_", headIn.getString("RecCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            // When the text parses into a list, it is an exact match on part codes; otherwise it
            // is a fuzzy match across several header and line columns.
            if (items.size() > 0) {
                f.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "b.Unit_", "h.TBNo_", "h.CusCode_", "c.ShortName_", "h.ManageNo_", "b.Remark_"}, headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Desc_")) {
            // Backslashes and single quotes are doubled before the value is embedded in the LIKE
            // literal.
            f.byParam(String.format("b.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("b.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("OutDate_From")) {
            // OutDate_To is read even when only OutDate_From is given.
            f.byBetween("b.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        // 根据参数只查找最近若干天的数据
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            // Only orders dated within the last ADay days are kept, e.g. 30 excludes anything
            // older than 30 days before today.
            f.byParam(String.format("(h.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (ShowAllCus.isOn(this)) {
            if (headIn.hasValue("AppUser_")) {
                f.byField("h.AppUser_", headIn.getString("AppUser_"));
            }
        } else {
            if (ShowAllBusiness.isOn(this)) {
                // The user sees orders for customers they are assigned to in CusSales, plus orders
                // they entered or are the salesperson on.
                f.byParam(String.format(
                        "exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=h.CusCode_ and SalesCode_='%s') or (h.AppUser_='%s' or h.SalesCode_='%s')",
                        "CusSales", getCorpNo(), this.getUserCode(), getUserCode(), this.getUserCode()));
            } else {
                f.byParam(String.format("h.AppUser_='%s' or h.SalesCode_='%s'", getUserCode(), getUserCode()));
            }
        }
        if (PdmTools.enableUserAccredit(this)) {
            // Both the customer's and the part's ObjType_ must start with an ObjCode_ granted to
            // the user.
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));
        }
        if (headIn.hasValue("CusPurNo_")) {
            f.byField("b.CusPurNo_", headIn.getString("CusPurNo_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("Finish_")) {
            f.byField("b.Finish_", headIn.getInt("Finish_"));
        }
        if (headIn.hasValue("Process_") && headIn.getInt("Process_") >= 0) {
            if (headIn.getInt("Process_") == 3) {
                // Process_ 3 means every order still below process stage 2 whose status is not
                // negative.
                f.byParam("(h.Process_<2) and (h.Status_>=0)");
            } else {
                f.byField("h.Process_", headIn.getInt("Process_"));
            }
        }
        if (headIn.hasValue("CWCode_")) {
            f.byField("b.CWCode_", headIn.getString("CWCode_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            // Without MaxRecord_, results are capped at 500 rows.
            f.setMaximum(500);
        }
        if (headIn.hasValue("It_")) {
            f.byField("b.It_", headIn.getInt("It_"));
        }

        f.add("select h.ID_,h.CorpNo_,h.CusCode_,c.ShortName_ as CusName,c.Name_,h.RecCode_,pi.Brand_,");
        f.add("h.TBNo_,b.It_,h.TBDate_,h.Currency_,h.ExRate_,h.Status_,h.ManageNo_,h.Remark_ as RemarkH,");
        f.add("h.SalesCode_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,h.OutDate_,b.CWCode_,pi.SalesStatus_,");
        f.add("b.Num1_,b.Num_,b.Rate1_,b.SpareNum_,b.OutNum_,b.SpareOut_,b.InNum_ as ADNum_,b.MKFinish_,");
        f.add("(b.MakeNum_-b.InNum_) as NotFMakeNum,(b.Num_-b.OutNum_) as NotFNum,b.CusPurNo_,b.CusPurIt_,");
        f.add("b.Finish_,h.AppUser_,ps.Remark_ as PartRemark,pi.Volume_, (pi.Volume_*b.Num1_) as Cube,");
        f.add("ps.Stock_,ps.AvaiStock_,ps.OrdNum_,pi.Class1_,pi.Class2_,b.FinishRemark_,b.Remark_,ps.PurNum_,ps.MakeNum_,");
        f.add("pi.EnDesc_,pi.EnSpec_,pi.OldBarcode_");
        if (showOutUP) {
            f.add(",b.OriUP_,b.OriAmount_");
        }
        f.add("from %s h ", "ordh");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        f.add("inner join %s c on c.Code_=h.CusCode_ and c.CorpNo_=h.CorpNo_ ", "cusinfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ", "PartStock");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_,h.CusCode_");
        MysqlQuery cdsTmp = f.openReadonly();

        boolean showImage = CorpConfig.showPartImage(this);
        // Only the two listed corporations get the BCDate lookup, and only when the request
        // carries _Export_; for everyone else query16 stays null, so every later use must stay
        // behind the same is164003 check.
        boolean is164003 = ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) && headIn.hasValue("_Export_");
        boolean avaiStockOption = AvailableStockOption.isOn(this);
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // 按订单单号与序号查询对应的 BCDate
        DataSet query16 = null;
        if (is164003) {
            // Each key is "TBNo,It", e.g. order "OD001" line 3 gives "OD001,3"; getBCDateList
            // splits on the comma and parses the second part back to an int, so this format must
            // match on both sides.
            List<String> list = cdsTmp.records().stream().map(item -> item.getString("TBNo_") + "," + item.getInt("It_")).toList();
            query16 = getBCDateList(list);
        }

        //增加扩展功能
        pluginsList.forEach(plugin -> {
            plugin.OrdPlanDetail_attachTotalData(handle, cdsTmp);
        });

        // Rewinds the cursor, because the plugins above may have moved it; fetch then walks every
        // row from the first.
        cdsTmp.first();
        MyOss myOss = new MyOss(handle);
        while (cdsTmp.fetch()) {
            cdsTmp.setValue("RecNo", cdsTmp.recNo());
            // Lines with a nonzero SpareNum_ count as zero open amount; otherwise the amount is
            // OriUP_ times the undelivered quantity, e.g. 2.5 × 40 = 100. OriUP_ is only selected
            // when unit prices are shown.
            cdsTmp.setValue("NotFAmount_", cdsTmp.getDouble("SpareNum_") != 0 ? 0 : cdsTmp.getDouble("OriUP_") * cdsTmp.getDouble("NotFNum"));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName_", userList.getName(salesCode));
            cdsTmp.setValue("RecName", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("RecCode_")));
            if (showImage) {
                // Only the first main image link is used; a part with no files leaves both image
                // fields unset.
                DataSet partFiles = myOss.getFileLinkList(null, cdsTmp.getString("PartCode_"), null, "mainImages", true);
                if (!partFiles.eof()) {
                    partFiles.first();
                    cdsTmp.setValue("PDFImageUrl_", partFiles.getString("url_"));
                    cdsTmp.setValue("ExportPDFImageUrl_", partFiles.getString("object_id_"));
                }
            }
            if (is164003) {
                // query16 is ordered by TBDate_ ascending, so when several finished rows match one
                // order line, locate returns the earliest date.
                if (query16.locate("OrdNo_;OrdIt_", cdsTmp.getString("TBNo_"), cdsTmp.getString("It_"))) {
                    cdsTmp.setValue("BCDate", query16.getFastDate("TBDate_").getDate());
                } else {
                    // Rows with no match get an empty string rather than being left unset, so
                    // every exported row carries the BCDate field.
                    cdsTmp.setValue("BCDate", "");
                }
            }
            // Without the available-stock option, AvaiStock_ mirrors physical stock so the column
            // still has a value.
            if (!avaiStockOption) {
                cdsTmp.setValue("AvaiStock_", cdsTmp.getDouble("Stock_"));
            }
            // Each plugin gets the current row after the built-in fields are set, so it can read
            // or override them.
            pluginsList.forEach(plugin -> {
                plugin.OrdPlanDetail_attachField(cdsTmp.current());
            });
        }

        // The result is returned read-only for display, with storage disabled.
        return cdsTmp.setState(1).disableStorage();
    }

    private DataSet getBCDateList(List<String> list) {
        // An empty list returns an empty DataSet, so the query never ends up with an empty "and
        // ()" clause.
        if (list == null || list.isEmpty()) {
            return new DataSet();
        }

        var ds = new MysqlQuery(this);
        ds.add("select b.OrdNo_,b.OrdIt_,h.TBDate_ from %s b", "TranB1B");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        ds.add("where b.CorpNo_='%s'", getCorpNo());
        // The order-line conditions are ORed inside one pair of parentheses so that the
        // corporation and Final_ filters apply to all of them.
        ds.add(" and (");
        for (int i = 0; i < list.size(); i++) {
            var str = list.get(i).split(",");
            ds.add("(b.OrdNo_='%s' and b.OrdIt_=%s)", str[0], Integer.parseInt(str[1]));
            if (i != list.size() - 1) {
                ds.add(" or ");
            }
        }
        ds.add(") and b.Final_=1");
        ds.add("order by h.TBDate_");
        ds.openReadonly();
        return ds;
    }

}
