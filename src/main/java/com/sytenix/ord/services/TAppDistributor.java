/*
 * Serves a supplier corporation with distributor views: sale and return lines that linked
 * downstream customers record for one of our parts, purchase, order and sale lists, customer
 * lists, and per-part sales totals. GetBEDetail and getBCNum2 follow the same chain: part_cus maps
 * our part to each customer's own part code, the CSP ApiLinkCard service returns the cards linking
 * us to customers, and CusShareBrand keeps the cards that share the brand. The final BC and BE
 * documents in those customers' books are then read. The list methods build their filters with
 * BuildQuery from the current corp, the ShowAllCus, HideHistory and UserAccredit options, and
 * input fields. They then fill name columns from the ourInfoList and userList caches.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.CspServer;

@Component
@Scope("prototype")
public class TAppDistributor extends CustomService {
    /**
     * Cache that turns a corporation code into its short name (GetBEDetail) or its industry code
     * (GetDistributor_5List).
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Cache that maps a user code to a name; lists 1, 3 and 5 use it to fill SalesName_ from
     * SalesCode_.
     */
    @Autowired
    private UserList userList;

    /**
     * Writes to dataOut the detail lines of final BC and BE documents kept in downstream
     * customers' own books for the customer part mapped to Code_. Only customers linked by card
     * whose card shares Brand_ are included. AppDate_From is required, and the rows are sorted by
     * TBDate_ at the end.
     */
    public boolean GetBEDetail() throws DataException {
        String brand = dataIn().head().getString("Brand_");
        String partCode = dataIn().head().getString("Code_");
        // Only the start date is checked here; AppDate_To is read below without a check.
        if (!dataIn().head().hasValue("AppDate_From"))
            throw new WorkingException(Lang.as("必须指定日期范围！"));
        Datetime MinDate = dataIn().head().getFastDate("AppDate_From");
        // The end is moved one day past AppDate_To, so documents dated on AppDate_To still fall
        // inside the between range used below.
        Datetime MaxDate = dataIn().head().getFastDate("AppDate_To").inc(Datetime.DateType.Day, 1).toFastDate();

        // 选择商品
        MysqlQuery cdsTmp1 = new MysqlQuery(this);
        // part_cus holds, for each customer corp (CusCorpNo_), the code that customer uses for our
        // PartCode_.
        cdsTmp1.add("select CusPart_,CusCorpNo_ from %s ", "part_cus");
        cdsTmp1.add("where CorpNo_='%s' and PartCode_='%s' ", this.getCorpNo(), escapeSql(partCode));
        cdsTmp1.open();

        // 获取已关联下游客户的卡号
        DataSet data = new DataSet();
        DataSet cdsTmp2 = new DataSet();
        // Asks the CSP service for every link card on which this corp is the supplier; a failed
        // reply is raised as WorkingException.
        DataSet dataSet = CspServer.target(ApiLinkCard.class).getLinkBySupCode(this,
                DataRow.of("SupCorpNo_", this.getCorpNo()));
        if (dataSet.isFail())
            throw new WorkingException(dataSet.message());
        while (dataSet.fetch()) {
            // A link without our customer code or without the downstream code is skipped, so only
            // fully linked customers go on.
            if (Utils.isEmpty(dataSet.getString("CusCode_")) || Utils.isEmpty(dataSet.getString("DownCusCode_")))
                continue;
            data.append();
            data.setValue("CusCode_", dataSet.getString("CusCode_"));
            data.setValue("CardNo_", dataSet.getString("CardNo_"));
        }


        // 选择终端
        MysqlQuery ds = new MysqlQuery(this);
        // Loads the link cards that share the requested brand; the loop below keeps a customer
        // only when its card is found here.
        ds.add("select LinkCard_ from %s where CorpNo_='%s' and Brand_='%s'", "CusShareBrand",
                this.getCorpNo(), escapeSql(brand));
        ds.open();
        // Collects the customer codes whose card shares the brand; ds is reused afterwards for the
        // detail query.
        while (data.fetch()) {
            if (ds.locate("LinkCard_", data.getString("CardNo_"))) {
                cdsTmp2.append();
                cdsTmp2.setValue("CusCode_", data.getString("CusCode_"));
            }
        }
        // 查找对应明细
        DataSet dataOut = dataOut();
        while (cdsTmp2.fetch()) {
            // The customer code from the link must equal a CusCorpNo_ in part_cus; locate
            // positions on the first such row, whose CusPart_ is then queried.
            if (cdsTmp1.locate("CusCorpNo_", cdsTmp2.getString("CusCode_"))) {
                // Both values are escaped because they are placed inside quoted SQL text.
                String corpNo = escapeSql(cdsTmp1.getString("CusCorpNo_"));
                String cusPart = escapeSql(cdsTmp1.getString("CusPart_"));
                // Clears the brand query text so the same query object can carry the detail union.
                ds.clear();
                ds.add("select h.CorpNo_,h.TBNo_,h.TBDate_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_");
                ds.add("from %s b", "TranB1B");
                ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1H");
                ds.add("where b.CorpNo_='%s' and b.PartCode_='%s'", corpNo, cusPart);
                // BC documents come from the TranB1 tables and BE documents from TranB2, each only
                // when Final_=1 and within the widened date range.
                ds.add("and h.TBDate_ between '%s' and '%s' and h.TB_='%s' and h.Final_=1",
                        MinDate, MaxDate, TBType.BC.name());
                ds.add("union all");
                ds.add("select h.CorpNo_,h.TBNo_,h.TBDate_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_");
                ds.add("from %s b", "TranB2B");
                ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB2H");
                ds.add("where b.CorpNo_='%s' and b.PartCode_='%s'", corpNo, cusPart);
                ds.add("and h.TBDate_ between '%s' and '%s' and h.TB_='%s' and h.Final_=1",
                        MinDate, MaxDate, TBType.BE.name());
                ds.open();
                // Appends this customer's rows to dataOut, then sets ShortName_ on the rows from
                // the book code (CorpNo_) through ourInfoList.
                dataOut.appendDataSet(ds);
                while (dataOut.fetch()) {
                    String bookno = dataOut.getString("CorpNo_");
                    String shortName = ourInfoList.getShortName(bookno);
                    dataOut.setValue("ShortName_", shortName);
                }
            }
        }
        // Rows were appended customer by customer, so they are sorted by date only here.
        dataOut.setSort(new String[]{"TBDate_"});
        return true;
    }

    /**
     * Lists PurH purchase documents with Status_=1 and IsReturn_=0 whose supplier is this corp,
     * with the customer name and sales person. Both dates are required by the validations.
     */
    @DataValidates({@DataValidate(value = "TBDate_From", message = "%s 不允许为空"),
            @DataValidate(value = "TBDate_To", message = "%s 不允许为空")})
    public DataSet GetDistributor_1List(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(this);
        f.byParam("H.Status_=1 and H.IsReturn_=0");
        f.byField("H.SupCode_", this.getCorpNo());
        // Without the ShowAllCus option, only documents whose AppUser_ is the current user are
        // listed.
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.AppUser_", this.getUserCode());
        }
        if (headIn.hasValue("CorpNo_"))
            f.byField("H.CorpNo_", headIn.getString("CorpNo_"));
        f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("SalesCode_"))
            f.byField("cs.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.add("select H.TBNo_,H.TBDate_,H.CorpNo_,ci.Name_,H.SalesCode_,");
        f.add("H.IsReturn_,H.TOriAmount_");
        f.add("from %s H ", "PurH");
        // cusinfo is read from this corp's customer list with H.CorpNo_ as the customer code.
        // CusSales is joined so the optional SalesCode_ filter on cs can apply.
        f.add("inner join %s ci on ci.CorpNo_=N'%s' and H.CorpNo_=ci.Code_ ", "cusinfo", this.getCorpNo());
        f.add("inner join %s cs on cs.CorpNo_=ci.CorpNo_ and cs.CusCode_=H.CorpNo_ ", "CusSales");
        f.setOrderText("order by H.TBDate_ desc,H.SupCode_,H.TBNo_");
        MysqlQuery cdsTmp = f.openReadonly();
        // Fills SalesName_ for each row; the set is returned with state 1 and storage disabled.
        while (cdsTmp.fetch()) {
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName_", userList.getName(salesCode));
        }
        return cdsTmp.setState(1).disableStorage();
    }

    @DataValidates({@DataValidate(value = "TBDate_From", message = "%s 不允许为空"),
            @DataValidate(value = "TBDate_To", message = "%s 不允许为空")})
    public DataSet GetDistributor_2List(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        BuildQuery f = new BuildQuery(this);
        f.byField("oh.CorpNo_", this.getCorpNo());
        f.byBetween("oh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("oh.TB_", TBType.OD.name());
        f.byParam("oh.Final_=1 and ob.Finish_=0");

        if (headIn.hasValue("CusCode_"))
            f.byField("oh.CusCode_", headIn.getString("CusCode_"));

        if (!ShowAllCus.isOn(this)) {
            f.byField("oh.AppUser_", this.getUserCode());
        }

        // HideHistory fills ADay with a day count. When the option is on, orders dated before
        // today minus that count are dropped; for example, an ADay of 30 keeps only the last 30
        // days.
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            FastDate end = new FastDate();
            f.byParam(String.format("oh.TBDate_>='%s'", end.inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        // With user accreditation on, both the customer (ci) and the part (pi) ObjType_ must begin
        // with one of the current user's ObjCode_ entries in UserAccredit. The aliases ci and pi
        // come from the joins below.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.add("select oh.CusCode_,ci.ShortName_ as CusName_,oh.TBDate_, ");
        f.add("oh.TBNo_,ob.It_,ob.PartCode_,ob.Desc_,ob.Spec_,ob.Unit_,ob.Num_,ob.OutNum_, ");

        f.add("ob.RetNum_,ob.CusPurNo_,ob.CusPurIt_,ob.OutDate_ ");

        // The corp filter is placed in the join condition for both OrdB and OrdH.
        f.add("from %s ob inner join %s oh on ob.CorpNo_=N'%s' ", "OrdB", "OrdH", this.getCorpNo());
        f.add("and oh.CorpNo_=N'%s' and ob.TBNo_=oh.TBNo_ ", this.getCorpNo());
        f.add("inner join %s ci on ci.CorpNo_=oh.CorpNo_ and ci.Code_=oh.CusCode_ ", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=ob.CorpNo_ and pi.Code_=ob.PartCode_ ", "PartInfo");
        f.setOrderText("order by oh.TBDate_ desc,oh.CusCode_");
        MysqlQuery query11 = f.openReadonly();
        return query11.setState(1);
    }

    @DataValidates({@DataValidate(value = "TBDate_From", message = "%s 不允许为空"),
            @DataValidate(value = "TBDate_To", message = "%s 不允许为空")})
    public DataSet GetDistributor_3List(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(this);

        f.byField("H.CorpNo_", this.getCorpNo());
        f.byParam("H.Status_=1 and H.IsReturn_=0");
        f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        // The same per-user limit as in the other lists applies when ShowAllCus is off.
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.AppUser_", this.getUserCode());
        }

        if (headIn.hasValue("CusCode_"))
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.add("select H.TBNo_,H.TBDate_,H.CusCode_,O.ShortName_,H.SalesCode_,H.IsReturn_");
        f.add("from %s H ", "TranB1H");
        f.add("inner join %s O on O.CorpNo_=N'%s' and H.CusCode_=O.Code_ ", "cusinfo", this.getCorpNo());
        f.setOrderText("order by H.TBDate_ desc,H.CusCode_,H.TBNo_");
        MysqlQuery cdsTmp = f.openReadonly();
        while (cdsTmp.fetch()) {
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName_", userList.getName(salesCode));
        }
        return cdsTmp.setState(1).disableStorage();
    }

    /**
     * Kept as an entry point but always fails with a message that the service is no longer
     * offered.
     */
    public boolean GetDistributor_4List() {
        return this.fail(Lang.as("此服务不再提供！"));
    }

    /**
     * Writes to dataOut the enabled customers of this corp with SalesMode_ 0. They can be narrowed
     * by sales person, code, order activity in a date range and link status, and each row gets
     * SalesName_.
     */
    public boolean GetDistributor_5List() throws DataException {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("c.CorpNo_", this.getCorpNo());
        f.byField("c.Disable_", false);
        f.byField("c.SalesMode_", 0);

        // With ShowAllCus on, SalesCode_ from input narrows the list; with it off, the list is
        // always limited to customers whose sales person is the current user.
        if (ShowAllCus.isOn(this)) {
            if (headIn.hasValue("SalesCode_"))
                f.byField("c.SalesCode_", headIn.getString("SalesCode_"));
        } else {
            f.byField("c.SalesCode_", this.getUserCode());
        }
        if (headIn.hasValue("Code_"))
            f.byField("c.Code_", headIn.getString("Code_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // When Date_From is given, Order=true keeps customers with at least one OrdH order between
        // Date_From and Date_To, and Order=false keeps those with none. With HideHistory on, the
        // subquery also ignores orders older than today minus ADay days.
        if (headIn.hasValue("Date_From")) {
            Variant ADay = new Variant();
            boolean hideHistory = HideHistory.isHideHistoryData(this, ADay);
            if (!headIn.getBoolean("Order")) {
                if (hideHistory) {
                    f.byParam(String.format(
                            "not exists(select TBNo_ from %s where CorpNo_='%s' and CusCode_=c.Code_ and TBDate_ between '%s' and '%s' and TBDate_>='%s')",
                            "OrdH", this.getCorpNo(), headIn.getFastDate("Date_From"), headIn.getFastDate("Date_To"),
                            new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
                } else {
                    f.byParam(String.format(
                            "not exists(select TBNo_ from %s where CorpNo_='%s' and CusCode_=c.Code_ and TBDate_ between '%s' and '%s')",
                            "OrdH", this.getCorpNo(), headIn.getFastDate("Date_From"), headIn.getFastDate("Date_To")));
                }
            } else {
                if (hideHistory) {
                    f.byParam(String.format(
                            "exists(select TBNo_ from %s where CorpNo_='%s' and CusCode_=c.Code_ and TBDate_ between '%s' and '%s' and TBDate_>='%s')",
                            "OrdH", this.getCorpNo(), headIn.getFastDate("Date_From"), headIn.getFastDate("Date_To"),
                            new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
                } else {
                    f.byParam(String.format(
                            "exists(select TBNo_ from %s where CorpNo_='%s' and CusCode_=c.Code_ and TBDate_ between '%s' and '%s')",
                            "OrdH", this.getCorpNo(), headIn.getFastDate("Date_From"), headIn.getFastDate("Date_To")));
                }
            }
        }

        // The accreditation test here checks only the customer's ObjType_ against the user's
        // ObjCode_ prefixes.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_=N'%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        // ConnStatus "1" keeps only customers with a non-empty VineCorp_ link.
        if ("1".equals(headIn.getString("ConnStatus"))) {
            f.byParam("(c.VineCorp_ is not null) and (c.VineCorp_<>'')");
        }

        f.add("select c.Code_,c.ShortName_,c.Tel1_,c.Contact_,c.CusType_,");
        f.add("c.Mobile_,c.Address_,c.SalesCode_,c.VineCorp_,c.ERPCode_");
        f.add("from %s c ", "cusinfo");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // ConnStatus "2" is applied per row after the query: a customer is copied only when
            // ourInfoList gives industry code YJ003 for its VineCorp_ corp.
            if ("2".equals(headIn.getString("ConnStatus"))) {
                String corpNo = cdsTmp.getString("VineCorp_");
                String industryCode = ourInfoList.getIndustryCode(corpNo);
                if (!"YJ003".equals(industryCode)) {
                    continue;
                }
            }
            // Rows are copied into dataOut one at a time because of the per-row filter above.
            dataOut().append();
            dataOut().copyRecord(cdsTmp.current());
            String salesCode = cdsTmp.getString("SalesCode_");
            dataOut().setValue("SalesName_", userList.getName(salesCode));
        }
        return true;
    }

    /**
     * Lists parts from viwPartStock that match the filters. BCNum1_ holds this corp's own total of
     * final BC (TranB1) and BE (TranB2) quantities in the date range. BCNum2_ holds the same total
     * summed over linked downstream customers through getBCNum2.
     */
    public boolean GetDistributor_6List() throws WorkingException {
        // Only the presence of AppDate_From is checked; AppDate_To is read without a check and
        // widened by one day as in GetBEDetail.
        if (!dataIn().head().exists("AppDate_From"))
            throw new WorkingException(Lang.as("必须指定日期范围！"));
        Datetime dateFrom = dataIn().head().getFastDate("AppDate_From"),
                dateTo = dataIn().head().getFastDate("AppDate_To").inc(Datetime.DateType.Day, 1).toFastDate();
        MysqlQuery ds1 = new MysqlQuery(this);
        // Each inner select gives one sum per part per table, and the outer group adds the two.
        // For example, 5 from BC and 3 from BE give one row with Num1_ 8.
        ds1.add("select PartCode_,sum(Num1_) as Num1_ from (");
        ds1.add("select b.PartCode_,sum(b.Num_) as Num1_ from %s h", "TranB1H");
        ds1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB1B");
        ds1.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s'", this.getCorpNo(), dateFrom, dateTo);
        ds1.add("and h.TB_='%s' and h.Final_=1", TBType.BC.name());
        ds1.add("group by b.PartCode_");
        ds1.add("union all");
        ds1.add("select b.PartCode_,sum(b.Num_) as Num1_ from %s h", "TranB2H");
        ds1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranB2B");
        ds1.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s'", this.getCorpNo(), dateFrom, dateTo);
        ds1.add("and h.TB_='%s' and h.Final_=1", TBType.BE.name());
        ds1.add("group by b.PartCode_");
        ds1.add(")s group by s.PartCode_");
        ds1.openReadonly();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (dataIn().head().hasValue("Brand_"))
            f.byField("Brand_", dataIn().head().getString("Brand_"));
        if (dataIn().head().hasValue("Class1_"))
            f.byField("Class1_", dataIn().head().getString("Class1_"));
        if (dataIn().head().hasValue("Class2_"))
            f.byField("Class2_", dataIn().head().getString("Class2_"));
        if (dataIn().head().hasValue("Class3_"))
            f.byField("Class3_", dataIn().head().getString("Class3_"));
        if (dataIn().head().hasValue("PushMonth_"))
            f.byField("PushMonth_", dataIn().head().getInt("PushMonth_"));
        if (dataIn().head().hasValue("MaxRecord_"))
            f.setMaximum(dataIn().head().getInt("MaxRecord_"));
        // SearchText_ is matched by byLink against every listed column, combined with the
        // exact-match filters above.
        if (dataIn().head().hasValue("SearchText_"))
            f.byLink(new String[]{"Brand_", "Class1_", "Class2_", "Class3_", "Code_",
                    "Desc_", "Spec_", "Barcode_", "IDCode_", "BoxCode_"},
                    dataIn().head().getString("SearchText_"));
        f.add("select Class1_,Brand_,Class2_,Class3_,Code_,Desc_,Spec_,Unit_");
        f.add("from %s ", "viwPartStock");
        // Converting to gbk sorts the Chinese class and brand texts in GBK code order.
        f.setOrderText(
                "order by convert(Class1_ using gbk),convert(Brand_ using gbk),convert(Class2_ using gbk),convert(Class3_ using gbk)");
        MysqlQuery cdsTmp = f.open();
        DataSet ds2 = dataOut().appendDataSet(cdsTmp);
        ds2.first();
        while (ds2.fetch()) {
            // A part with no own BC or BE quantity in the range leaves BCNum1_ unset.
            if (ds1.locate("PartCode_", ds2.getString("Code_")))
                ds2.setValue("BCNum1_", ds1.getDouble("Num1_"));
            // Called once per part row, and each call makes a CSP request and several queries, so
            // MaxRecord_ also bounds this cost.
            double bcNum2 = getBCNum2(ds2.getString("Code_"), ds2.getString("Brand_"), dateFrom, dateTo);
            ds2.setValue("BCNum2_", bcNum2);
        }
        return true;
    }

    /**
     * Follows the same part_cus, link card and shared brand chain as GetBEDetail, but adds
     * quantities instead of listing lines. It returns 0 when no linked customer matches, and
     * throws WorkingException when the CSP call fails.
     */
    private double getBCNum2(String code, String brand, Datetime minDate, Datetime maxDate) throws WorkingException {
        double num2 = 0;
        // 选择商品
        MysqlQuery cdsTmp1 = new MysqlQuery(this);
        cdsTmp1.add("select CusPart_,CusCorpNo_ from %s ", "part_cus");
        cdsTmp1.add("where CorpNo_='%s' and PartCode_='%s' ", this.getCorpNo(), escapeSql(code));
        cdsTmp1.open();
        // 获取已关联下游客户的卡号
        DataSet data = new DataSet();
        DataSet cdsTmp2 = new DataSet();
        DataSet dataSet = CspServer.target(ApiLinkCard.class).getLinkBySupCode(this,
                DataRow.of("SupCorpNo_", this.getCorpNo()));
        if (dataSet.isFail())
            throw new WorkingException(dataSet.message());
        while (dataSet.fetch()) {
            // Links missing our customer code or the downstream code are skipped, as in
            // GetBEDetail.
            if (Utils.isEmpty(dataSet.getString("CusCode_")) || Utils.isEmpty(dataSet.getString("DownCusCode_")))
                continue;
            data.append();
            data.setValue("CusCode_", dataSet.getString("CusCode_"));
            data.setValue("CardNo_", dataSet.getString("CardNo_"));
        }
        // 选择终端

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select LinkCard_ from %s where CorpNo_='%s' and Brand_='%s'", "CusShareBrand",
                this.getCorpNo(), escapeSql(brand));
        ds.open();
        while (data.fetch()) {
            // A linked customer counts only when its card is among the cards sharing this part's
            // brand.
            if (ds.locate("LinkCard_", data.getString("CardNo_"))) {
                cdsTmp2.append();
                cdsTmp2.setValue("CusCode_", data.getString("CusCode_"));
            }
        }
        while (cdsTmp2.fetch()) {
            if (cdsTmp1.locate("CusCorpNo_", cdsTmp2.getString("CusCode_"))) {
                // Adds the customer's BC plus BE total for the part code it uses, read from that
                // customer's own books.
                num2 += getNum(cdsTmp1.getString("CusPart_"), cdsTmp1.getString("CusCorpNo_"), minDate, maxDate);
            }
        }
        return num2;
    }

    /**
     * Totals final BC (TranB1) and BE (TranB2) quantities of partCode in corpNo's books between
     * the two dates. The outer select adds the two branch sums, and 0 is returned when the query
     * yields no row.
     */
    private double getNum(String partCode, String corpNo, Datetime minDate, Datetime maxDate) {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select sum(Num_) as Num_ from (");
        cdsTmp.add("select sum(b.Num_) as Num_ from %s b", "TranB1B");
        cdsTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        cdsTmp.add("where b.CorpNo_='%s' and b.PartCode_='%s'", escapeSql(corpNo), escapeSql(partCode));
        cdsTmp.add("and h.TBDate_ between '%s' and '%s' and h.TB_='BC' and h.Final_=1", minDate, maxDate);
        cdsTmp.add("union all");
        cdsTmp.add("select sum(b.Num_) as Num_ from %s b", "TranB2B");
        cdsTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2H");
        cdsTmp.add("where b.CorpNo_='%s' and b.PartCode_='%s'", escapeSql(corpNo), escapeSql(partCode));
        cdsTmp.add("and h.TBDate_ between '%s' and '%s' and h.TB_='BE' and h.Final_=1", minDate, maxDate);
        cdsTmp.add(")s");
        cdsTmp.openReadonly();
        return cdsTmp.eof() ? 0 : cdsTmp.getDouble("Num_");
    }

    /**
     * Doubles backslashes and single quotes so a value can sit inside a quoted SQL literal; for
     * example, a'b becomes a''b. A null value becomes an empty string.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
