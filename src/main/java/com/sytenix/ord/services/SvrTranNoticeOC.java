/*
 * Manages online-order notice documents: each has a head row in t_oc_notice_h and line rows in
 * t_oc_notice_b, both keyed by the company number and TBNo_. Most public methods read their input
 * from the dataIn head, load the document through openTranDetail, then edit and post the queries
 * it filled. Status values -1, 0 and 1 (void, draft and confirmed, per the inline comments) change
 * only through updateStatus. That method runs in a transaction and writes a history entry. Other
 * methods search, build print data, count prints and assemble waybill template data, and saving a
 * tracking number can trigger a delivery confirmation on the mall side.
 */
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
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.LinkShopInfoEntity;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.api.taobao.qimen.QimenOrderAction;
import site.diteng.common.sign.MallServices;

/**
 * Prototype scope makes the Spring container create a new instance for each injection or lookup,
 * rather than sharing one singleton.
 */
@Component
@Scope("prototype")
public class SvrTranNoticeOC extends CustomService {
    /**
     * Supplies the company address and phone for getPrintData; a missing company makes that method
     * throw CorpNotFindException.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Turns the AppUser_ and UpdateUser_ codes into display names in download.
     */
    @Autowired
    private UserList userList;

    /**
     * Each optional head field that has a value adds one condition, always limited to the caller's
     * company, and the rows come back ordered by TBDate_ and appended to dataOut.
     */
    public boolean search() {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        // Only TBDate_From is checked for presence; TBDate_To is read as given and used as the
        // upper bound.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            f.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("OrderChannel_"))
            f.byField("OrderChannel_", headIn.getString("OrderChannel_"));
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"ManageNo_"}, headIn.getString("ManageNo_").trim());
        if (headIn.hasValue("Status_")) {
            // -2 is a sentinel that matches any status above -1, which leaves out voided notices
            // instead of matching one status.
            if (headIn.getInt("Status_") == -2)
                f.byParam("Status_>-1");
            else
                f.byField("Status_", headIn.getInt("Status_"));
        }
        if (headIn.hasValue("ShopName_"))
            f.byField("ShopName_", headIn.getString("ShopName_"));
        if (headIn.hasValue("ShopCode_"))
            f.byField("ShopCode_", headIn.getString("ShopCode_"));
        if (headIn.hasValue("Logistics_"))
            f.byField("Logistics_", headIn.getString("Logistics_"));
        if (headIn.hasValue("FastMail_"))
            f.byField("FastMail_", headIn.getString("FastMail_"));
        if (headIn.hasValue("AppUser_"))
            f.byField("AppUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("PrintTimes_")) {
            // 0 selects notices never printed; any other value selects those printed at least
            // once.
            if (headIn.getInt("PrintTimes_") == 0)
                f.byField("PrintTimes_", 0);
            else
                f.byParam("PrintTimes_ > 0");// 已打印
        }
        if (headIn.hasValue("FastMailEmpty")) {
            // 0 means no tracking number yet (empty or null), 1 means one is present; any other
            // value adds no condition.
            if (headIn.getInt("FastMailEmpty") == 0) {
                f.byParam("FastMail_='' or FastMail_ is null");// 没有获取
            } else if (headIn.getInt("FastMailEmpty") == 1) {
                f.byParam("FastMail_<>'' and FastMail_ is not null");// 已经获取
            }
        }
        var searchText = headIn.getString("SearchText_");
        if (headIn.hasValue("SearchText_")) {
            // The same search text is matched against all twelve listed columns through one byLink
            // call.
            String[] links = new String[]{"AppUser_", "UpdateUser_", "ManageNo_", "FastMail_", "BuyerMessage_", "Contact_", "Mobile_", "Remark_", "Address_", "ShopCode_", "ShopName_", "BuyerNick_"};
            f.byLink(links, searchText);
        }
        // MaxRecord_ caps the number of rows the query returns.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.add("select * from %s", "t_oc_notice_h");
        f.setOrderText("order by TBDate_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Returns the head values plus resolved user names in the dataOut head, and the body lines as
     * dataOut rows.
     */
    public boolean download() throws DataValidateException, TBNoNotFindException {
        var tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
        MysqlQuery dsH = new MysqlQuery(this);
        MysqlQuery dsB = new MysqlQuery(this);
        this.openTranDetail(dsH, dsB, tbNo);
        dataOut().head().copyValues(dsH.current());
        var appUser = dsH.getString("AppUser_");
        dataOut().head().setValue("AppName_", userList.getName(appUser));
        var updateUser = dsH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName_", userList.getName(updateUser));
        dataOut().appendDataSet(dsB);
        // Every returned body row is flagged IsFree_ = true; the flag is added to the output only
        // and is never saved.
        while (dataOut().fetch()) {
            dataOut().setValue("IsFree_", true);
        }
        return true;
    }

    /**
     * Writes head changes first, then merges the input rows into the body by line number It_.
     */
    public boolean modify() throws DataValidateException, TBNoNotFindException {
        var tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
        MysqlQuery dsH = new MysqlQuery(this);
        MysqlQuery dsB = new MysqlQuery(this);
        this.openTranDetail(dsH, dsB, tbNo);
        dsH.edit();
        // TBDate_ is overwritten on every call, unlike Logistics_, which changes only when the
        // caller sends it.
        dsH.setValue("TBDate_", dataIn().head().getFastDate("TBDate_"));
        if (dataIn().head().hasValue("Logistics_")) {
            dsH.setValue("Logistics_", dataIn().head().getString("Logistics_"));
        }
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.post();

        DataSet dataIn = dataIn();
        // Both cursors are reset before looping, so each input row is matched against the whole
        // body.
        dsB.first();
        dataIn.first();
        while (dataIn.fetch()) {
            // An input row whose It_ matches an existing line edits that line; otherwise a new
            // line is appended.
            if (dsB.locate("It_", dataIn.getInt("It_"))) {
                dsB.edit();
            } else {
                dsB.append();
                dsB.setValue("CorpNo_", this.getCorpNo());
                dsB.setValue("TBNo_", tbNo);
                // A new line takes its position in dsB (recNo) as It_, the same position rule
                // deleteBody uses when it renumbers.
                dsB.setValue("It_", dsB.recNo());

                dsB.setValue("PartCode_", dataIn.getString("PartCode_"));
                dsB.setValue("Desc_", dataIn.getString("Desc_"));
                dsB.setValue("Spec_", dataIn.getString("Spec_"));
                dsB.setValue("Unit_", dataIn.getString("Unit_"));
                dsB.setValue("CWCode_", dataIn.getString("CWCode_"));
            }
            // Num_, SpareNum_ (copied from the new Num_) and Remark_ are set on both edited and
            // new lines; part fields are set only on new lines, so existing lines keep their part.
            dsB.setValue("Num_", dataIn.getDouble("Num_"));
            dsB.setValue("SpareNum_", dsB.getDouble("Num_"));
            dsB.setValue("Remark_", dataIn.getString("Remark_"));
            dsB.post();
        }
        return true;
    }

    /**
     * Dispatches on the requested Status_: -1 voids, 0 reverts to draft, 1 confirms, and any other
     * value throws WorkingException.
     */
    public boolean updateStatus() throws DataValidateException, TBNoNotFindException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            String tbNo = dataIn().head().getString("TBNo_");
            DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
            var status = dataIn().head().getInt("Status_");
            var dsH = new MysqlQuery(this);
            var dsB = new MysqlQuery(this);
            boolean result;
            switch (status) {
                case -1:
                    // The helper named updateStatus3 handles the void request (-1).
                    result = updateStatus3(dsH, dsB, tbNo);
                    break;
                case 0:
                    result = updateStatus0(dsH, dsB, tbNo);
                    break;
                case 1:
                    result = updateStatus1(dsH, dsB, tbNo);
                    break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            // Each helper returns true or throws, so commit is reached only when the whole status
            // change succeeded; on an exception the try block closes the transaction without
            // commit.
            if (result) {
                tx.commit();
            }
            return true;
        }
    }

    // 作废
    private boolean updateStatus3(MysqlQuery dsH, MysqlQuery dsB, String tbNo) throws TBNoNotFindException, WorkingException {
        // Voiding is refused for a notice that is already voided, or whose head Final_ flag was
        // set by a confirmation.
        this.openTranDetail(dsH, dsB, tbNo);
        if (dsH.getInt("Status_") == -1)
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        if (dsH.getBoolean("Final_"))
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));

        dsH.edit();
        dsH.setValue("Status_", -1);
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.post();

        // Clears ToNotice_ on the first TranOCH row with the same ManageNo_ that still has it set;
        // other matching rows are not touched.
        String manageNo = dsH.getString("ManageNo_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranOCH");
        ds.add("where CorpNo_='%s' and ManageNo_='%s' and ToNotice_=1", this.getCorpNo(), manageNo);
        ds.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("ToNotice_", false);
            ds.post();
        }

        // Each status change appends one readable entry at history level Year1, naming the session
        // user and the notice number.
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的网单通知单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 确认
    private boolean updateStatus1(MysqlQuery dsH, MysqlQuery dsB, String tbNo) throws TBNoNotFindException, WorkingException {
        // Confirmation is refused when the notice is already confirmed or voided.
        this.openTranDetail(dsH, dsB, tbNo);
        if (dsH.getInt("Status_") == 1)
            throw new WorkingException(Lang.as("不可以重复确认单据！"));
        if (dsH.getInt("Status_") == -1)
            throw new WorkingException(Lang.as("不可以确认已作废单据！"));

        // Lines get Final_ before the head, so the head shows status 1 only after every line has
        // been marked.
        dsB.first();
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("Final_", true);
            dsB.post();
        }

        dsH.edit();
        dsH.setValue("Status_", 1);
        dsH.setValue("Final_", true);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的网单通知单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 取消生效
    private boolean updateStatus0(MysqlQuery dsH, MysqlQuery dsB, String tbNo) throws TBNoNotFindException, WorkingException {
        // Reverting is refused for a draft, and for a voided notice; the message then quotes the
        // UpdateDate_ and UpdateUser_ that updateStatus3 stamped.
        this.openTranDetail(dsH, dsB, tbNo);
        if (dsH.getInt("Status_") == 0)
            throw new WorkingException(Lang.as("不可以重复撤消单据！"));
        if (dsH.getInt("Status_") == -1)
            throw new WorkingException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                    dsH.getDatetime("UpdateDate_"), dsH.getString("UpdateUser_")));

        // Clears Final_ on every line and on the head, undoing what updateStatus1 set.
        dsB.first();
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("Final_", false);
            dsB.post();
        }

        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("Final_", false);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        String tempStr = String.format(Lang.as("%s 撤消了已生效的网单通知单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Stamps the head, deletes the line given by the head It_, then renumbers the remaining lines.
     */
    public boolean deleteBody() throws DataValidateException, TBNoNotFindException {
        var tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
        MysqlQuery dsH = new MysqlQuery(this);
        MysqlQuery dsB = new MysqlQuery(this);
        this.openTranDetail(dsH, dsB, tbNo);
        dsH.edit();
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.post();

        int it = dataIn().head().getInt("It_");
        // If no line has that It_, nothing is deleted, but the renumbering below still runs.
        if (dsB.locate("It_", it)) {
            dsB.delete();
        }
        // It_ is rewritten from each row's position so the numbers stay contiguous after a
        // deletion.
        dsB.first();
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("It_", dsB.recNo());
            dsB.post();
        }
        return true;
    }

    /**
     * Builds print data: company details and buyer nick in the head; rows from sales orders that
     * share the notice's ManageNo_, then notice lines for parts not already listed.
     */
    public boolean getPrintData() throws DataValidateException, TBNoNotFindException, WorkingException, ServiceExecuteException, CorpNotFindException {
        var tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
        MysqlQuery dsH = new MysqlQuery(this);
        MysqlQuery dsB = new MysqlQuery(this);

        this.openTranDetail(dsH, dsB, tbNo);
        // Company info is required; if it is missing the method throws before any output is
        // written.
        OurInfoEntity ourinfo = ourInfoList.get(this.getCorpNo())
                .orElseThrow(() -> new CorpNotFindException(this.getCorpNo()));
        ReportOptions app = new ReportOptions(this);
        dataOut().head().setValue("CorpName_", app.getCorpName());
        dataOut().head().setValue("CorpAddress_", ourinfo.getAddress_());
        dataOut().head().setValue("CorpTel_", ourinfo.getTel_());
        dataOut().head().setValue("BuyerNick_", dsH.getString("BuyerNick_"));

        // 模拟合并打印数据
        String manageNo = dsH.getString("ManageNo_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_ from %s h", "TranOCH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranOCB");
        // Only sales orders with Status_ above -1 are merged, which excludes voided ones.
        ds.add("where h.CorpNo_='%s' and h.ManageNo_='%s' and h.Status_>-1", this.getCorpNo(), manageNo);
        ds.openReadonly();
        dataOut().appendDataSet(ds);

        // A notice line is added only when its PartCode_ is not yet in the output; quantities of
        // matching parts are not summed, so the order row's Num_ is the one printed.
        while (dsB.fetch()) {
            if (!dataOut().locate("PartCode_", dsB.getString("PartCode_"))) {
                dataOut().append();
                dataOut().copyRecord(dsB.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_"});
            }
        }
        return true;
    }


    /**
     * Adds one to PrintTimes_ for each TBNo_ in the input rows, all inside one transaction.
     */
    public boolean updatePrint() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery ds = new MysqlQuery(this);
            DataSet dataSet = this.dataIn();
            while (dataSet.fetch()) {
                String tbNo = dataSet.getString("TBNo_");
                // The same query object is reused for every input row, so it is cleared before
                // each new select.
                ds.clear();
                ds.add("select * from %s", "t_oc_notice_h");
                ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
                ds.open();
                // An unknown number throws before commit is reached, so none of this call's
                // increments are committed.
                if (ds.eof())
                    throw new WorkingException(String.format(Lang.as("通知单号 %s 数据不存在"), tbNo));
                ds.edit();
                ds.setValue("PrintTimes_", ds.getInt("PrintTimes_") + 1);
                ds.post();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Changes only the head Logistics_ and update stamps. The notice must exist and must not be
     * voided, and a logistics company is required.
     */
    public boolean modifyLogistics() throws TBNoNotFindException, DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        this.openTranDetail(cdsTranH, cdsTranB, tbNo);

        // The status check runs after loading, so an unknown TBNo_ fails first with
        // TBNoNotFindException.
        int status = cdsTranH.getInt("Status_");
        DataValidateException.stopRun(Lang.as("作废状态不允许修改物流信息"), status == -1);
        DataValidateException.stopRun(Lang.as("物流公司不允许为空！"), !headIn.hasValue("Logistics_"));

        String logistics = headIn.getString("Logistics_");
        cdsTranH.edit();
        cdsTranH.setValue("Logistics_", logistics);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        return true;
    }

    /**
     * Assembles waybill data in three steps: head values joined with any electronic template row,
     * body lines, and the company's logistics settings.
     */
    public boolean getTranTemplate() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空"), Utils.isEmpty(tbNo));

        DataRow headOut = dataOut().head();
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select bh.*,et.BuildText_,et.Template_");
        dsH.add("from %s bh", "t_oc_notice_h");
        // The left join keeps the head even when no template row exists; BuildText_ and Template_
        // are then empty in the output.
        dsH.add("left join %s et on et.CorpNo_='%s' and bh.CorpNo_=et.CorpNo_ and bh.TBNo_=et.TBNo_", "t_o2o_electronictemplage", this.getCorpNo());
        dsH.add("where bh.CorpNo_='%s' and bh.TBNo_='%s'", this.getCorpNo(), tbNo);
        dsH.open();
        DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), dsH.eof());
        headOut.copyValues(dsH.current());

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select tb.* from %s tb", "t_oc_notice_b");
        dsB.add("where tb.CorpNo_='%s' and tb.TBNo_='%s'", this.getCorpNo(), tbNo);
        // Lines whose PartCode_ equals '{05}' are left out of the output body.
        dsB.add("and tb.PartCode_<>'{05}'");
        dsB.open();
        dataOut().appendDataSet(dsB);

        String logistics = dsH.getString("Logistics_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select lu.Name_,ol.* from %s ol", "t_o2o_logistics");
        cdsTmp.add("left join %s lu on lu.CorpNo_='%s' and lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_", "LogisticsUsed", this.getCorpNo());
        cdsTmp.add("where ol.CorpNo_='%s' and ol.Status_=1", this.getCorpNo());
        // When the head has no logistics name, the company's default active logistics entry
        // (Default_=1) is used; otherwise the active entry whose LogisticsUsed name matches the
        // head's name.
        if ("".equals(logistics))
            cdsTmp.add("and ol.Default_=1");
        else
            cdsTmp.add("and lu.Name_='%s'", logistics);
        cdsTmp.open();
        // The first row returned supplies the settings; an empty result or an empty printer name
        // stops with a message.
        DataValidateException.stopRun(Lang.as("没有找到对应的网点，请重新确认！"), cdsTmp.eof());
        DataValidateException.stopRun(Lang.as("请先在物流维护设置好打印机"), "".equals(cdsTmp.getString("PrintName_")));
        headOut.setValue("Logistics_", cdsTmp.getString("Name_"));
        headOut.setValue("LogisticsCode_", cdsTmp.getString("LogisticsCode_"));
        headOut.setValue("CustomerName_", cdsTmp.getString("CustomerName_"));
        headOut.setValue("CustomerPwd_", cdsTmp.getString("CustomerPwd_"));
        headOut.setValue("MonthCode_", cdsTmp.getString("MonthCode_"));
        headOut.setValue("Company_", cdsTmp.getString("Company_"));
        headOut.setValue("UserName_", cdsTmp.getString("UserName_"));
        headOut.setValue("Mobile_", cdsTmp.getString("Mobile_"));
        // Area and address columns are output under different names (ProvinceName, CityName,
        // ExpAreaName, Address, Remark) than in the table.
        headOut.setValue("ProvinceName", cdsTmp.getString("Area1_"));
        headOut.setValue("CityName", cdsTmp.getString("Area2_"));
        headOut.setValue("ExpAreaName", cdsTmp.getString("Area3_"));
        headOut.setValue("Address", cdsTmp.getString("Address_"));
        headOut.setValue("Remark", cdsTmp.getString("Remark_"));
        headOut.setValue("PrintName_", cdsTmp.getString("PrintName_"));
        headOut.setValue("InvoicePrintName_", cdsTmp.getString("InvoicePrintName_"));
        headOut.setValue("CorpNo_", this.getCorpNo());
        headOut.setValue("TemplateUrl_", cdsTmp.getString("TemplateUrl_"));

        headOut.setValue("SFType_", cdsTmp.getString("SFType_"));

        headOut.setValue("Insure_", cdsTmp.getString("Insure_"));
        headOut.setValue("Packaging_", cdsTmp.getBoolean("Packaging_"));
        headOut.setValue("Overweight_", cdsTmp.getBoolean("Overweight_"));
        headOut.setValue("KeepFresh_", cdsTmp.getBoolean("KeepFresh_"));

        // 取店铺的 owner_id，找不到时使用店铺代码
        var shopCode = dsH.getString("ShopCode_");
        // Looks up the shop by ShopCode_. If no shop is found, the shop code itself is output as
        // owner_id.
        var ownerId = EntityQuery.findOne(this, LinkShopInfoEntity.class, shopCode)
                .map(LinkShopInfoEntity::getOwner_id_)
                .orElse(shopCode);
        headOut.setValue("owner_id", ownerId);
        return true;
    }

    /**
     * Saves the tracking number and logistics name on the head and inserts or updates the
     * electronic template row. If the notice is linked to a confirmed sales order, it also sends a
     * delivery confirmation and logs history.
     */
    public boolean modifyFastMail() throws Exception {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("TBNo_ 不允许为空"), !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "t_oc_notice_h");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsH.open();
        // This method loads the head directly instead of through openTranDetail, so a missing
        // notice raises DataValidateException, not TBNoNotFindException.
        DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), dsH.eof());

        String fastMail = headIn.getString("FastMail_");
        String logistics = headIn.getString("Logistics_");

        dsH.edit();
        dsH.setValue("FastMail_", fastMail);
        dsH.setValue("Logistics_", logistics);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        MysqlQuery template = new MysqlQuery(this);
        template.add("select * from %s", "t_o2o_electronictemplage");
        template.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        template.open();
        // A new template row gets zeroed flags, an empty remark and creation stamps; an existing
        // row keeps those and is only edited.
        if (template.eof()) {
            template.append();
            template.setValue("CorpNo_", this.getCorpNo());
            template.setValue("TBNo_", tbNo);
            template.setValue("IsElectronic_", 0);
            template.setValue("IsInvoice_", 0);
            template.setValue("Remark_", "");
            template.setValue("AppUser_", this.getUserCode());
            template.setValue("AppDate_", new Datetime());
        } else {
            template.edit();
        }
        template.setValue("FastMail_", fastMail);
        template.setValue("BuildText_", headIn.getString("BuildText_"));
        template.setValue("Template_", headIn.getString("Template_"));
        template.setValue("UpdateUser_", this.getUserCode());
        template.setValue("UpdateDate_", new Datetime());
        template.post();

//        更新发货状态商城订单所传响应数据
        String manageNo = dsH.getString("ManageNo_");
        // The delivery confirmation is sent only with a non-empty ManageNo_, a confirmed
        // (Status_=1) sales order for it, and a non-empty tracking number.
        if (!"".equals(manageNo)) {
            MysqlQuery tranOCH = new MysqlQuery(this);
            tranOCH.add("select * from %s", "TranOCH");
            tranOCH.add("where CorpNo_='%s' and ManageNo_='%s' and Status_=1", this.getCorpNo(), manageNo);
            tranOCH.open();
            if (!tranOCH.eof() && !"".equals(fastMail)) {
                String ocNo = tranOCH.getString("TBNo_");
                DataRow qmHeadIn = new DataRow();
                qmHeadIn.setValue("tbNo", ocNo);
                qmHeadIn.setValue("logisticsName", logistics);
                qmHeadIn.setValue("fastMail", fastMail);
                // The sales order's own TBNo_ is sent, not the notice number. isOkElseThrow raises
                // if the call reports failure, after the head and template rows have already been
                // posted.
                MallServices.SvrQimenDeliveryConfirm.execute.callLocal(this, qmHeadIn).isOkElseThrow();
            }
        }

        // A history entry is added for any non-empty ManageNo_, even when no delivery confirmation
        // was sent.
        if (!Utils.isEmpty(manageNo)) {
            // 增加获取面单记录到商城历史中
            QimenOrderAction.订单发货.appendHistory(this, manageNo,
                    String.format(Lang.as("网单通知单 %s 获取电子面单 %s"), tbNo, fastMail));
        }
        return true;
    }

    /**
     * Clears and reloads both queries so callers can reuse them. A missing head throws
     * TBNoNotFindException; an empty body is allowed. On return dsH is on the head row, which
     * callers read and edit directly.
     */
    private void openTranDetail(MysqlQuery dsH, MysqlQuery dsB, String tbNo) throws TBNoNotFindException {
        dsH.clear();
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_oc_notice_h", this.getCorpNo(), tbNo);
        dsH.open();
        if (dsH.eof())
            throw new TBNoNotFindException(tbNo);

        dsB.clear();
        dsB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "t_oc_notice_b", this.getCorpNo(), tbNo);
        dsB.open();
    }
}
