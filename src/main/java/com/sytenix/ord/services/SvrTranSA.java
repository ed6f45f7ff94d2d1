/*
 * Runs the sales-order side of a supplier/customer link for the current corp (`getCorpNo()`):
 * listing, detail, creation, line editing, status changes, export and print data over the
 * `transah` head and `transab` line tables. It also lets the supplier accept or revoke purchase
 * orders in `PurH`/`PurB`, track shipping progress against them, and store a default downstream
 * account option. Public methods read `dataIn().head()` and input rows, build SQL scoped to the
 * current corp, and write results to `dataOut()`. Writing methods wrap their work in a
 * `Transaction` and commit only at the end. Status changes go through `update_status`, which hands
 * a pair of shared queries to one `updateStatusN` handler; each handler reloads them through
 * `openTranDetail`. Purchase-order messages are built from the saved rows, after commit in
 * `acceptDA` and inside the confirm transaction in `updateStatus1`.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.ord.entity.TransahEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.mall.TSupAcceptValue;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.SADefaultCusCorpNo;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.my.utils.sender.MVSubscribeSender;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.ApiOurInfo;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.ApiVineOptions;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope makes Spring create a fresh instance of this service each time the bean is
 * looked up.
 */
@Scope("prototype")
@Component
public class SvrTranSA extends CustomService {
    /**
     * Used to log a failed QR code creation and a failed purchase-side notification, neither of
     * which stops the calling method.
     */
    private static final Logger log = LoggerFactory.getLogger(SvrTranSA.class);
    @Autowired
    private OurInfoList ourInfoList;
    @Autowired
    private UserList userList;

    // 转义拼接进 SQL 字面量的文本
    private static String sqlSafe(String value) {
        // A null input stays null, and `String.format` then writes it into the SQL as the text
        // null.
        if (value == null)
            return null;
        // Example: O'Ne\x becomes O''Ne\\x, so the quote cannot close the literal it is placed in.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    //销售单列表查询
    public boolean search() throws ServiceExecuteException, DataQueryException {
        // Every filter below is optional except corp and supplier corp, and all are added to
        // `BuildQuery` before the select text.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // Rows are always limited to the current corp's own sales orders for the requested
        // upstream corp.
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.SupCorpNo_", headIn.getString("SupCorpNo_"));
        // The range is applied only when `TBDate_From` is given; `TBDate_To` is read as-is in that
        // case.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("Status_")) {
            // `Status_` -2 is a pseudo value meaning every order that is not voided, i.e. status 0
            // (draft) or 1 (confirmed), as set by the status handlers below.
            if (headIn.getInt("Status_") == -2) {
                f.byParam("h.Status_>-1");
            } else {
                f.byField("h.Status_", headIn.getInt("Status_"));
            }
        }
        // One search text is matched against the manage number, remark and order number together.
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.ManageNo_", "h.Remark_", "h.TBNo_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("PurNo_")) {
            // Keeps only heads that have at least one line pointing at the given purchase order
            // number; the number is escaped with `sqlSafe` because it is formatted straight into
            // the subquery.
            f.byParam(String.format("exists(select b.PurNo_ from %s b where b.CorpNo_='%s' and h.TBNo_=b.TBNo_ and b.PurNo_='%s')", "transab", this.getCorpNo(), sqlSafe(headIn.getString("PurNo_"))));
        }
        // The select is added after the conditions, and `BuildQuery` joins them into its where
        // clause when `open` runs.
        f.add("select h.* from %s h", new Object[]{"transah"});
        f.setOrderText("order by TBNo_");
        f.open();
        this.dataOut().appendDataSet(f.dataSet());
        // 补充其他公司名称信息
        var corpNoList = this.dataOut().records().stream()
                .map(item -> item.getString("CorpNo_"))
                .distinct()
                .toList();
        // An empty result skips the remote corp lookup entirely. Otherwise the distinct corp
        // codes, which the corp filter above reduces to the current corp, are fetched in one batch
        // call.
        if (!corpNoList.isEmpty()) {
            // `batchDownload` receives the codes as one comma-separated string, e.g. A,B.
            String corpNo = String.join(",", corpNoList);
            DataSet ourInfoSet = CspServer.target(ApiOurInfo.class).batchDownload(this, corpNo);
            while (this.dataOut().fetch()) {
                // Any row whose corp is missing from the batch result aborts the whole search
                // instead of leaving `CorpName_` empty.
                if (!ourInfoSet.locate("CorpNo_", this.dataOut().getString("CorpNo_")))
                    throw new DataQueryException(String.format(Lang.as("账套为%s的企业未查到简称"), this.dataOut().getString("CorpNo_")));
                this.dataOut().setValue("CorpName_", ourInfoSet.getString("ShortName_"));
            }
        }
        return true;
    }

    //销售单详情
    public boolean download() throws ServiceExecuteException, DataValidateException, DataQueryException {
        // Needs both the order number and the caller's upstream corp; an empty value for either is
        // rejected before any query runs.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if ("".equals(tbNo))
            throw new DataValidateException(Lang.as("错误的调用，销售单单号不允许为空！"));
        String supCorpNo = headIn.getString("SupCorpNo_");
        if ("".equals(supCorpNo))
            throw new DataValidateException(Lang.as("错误的调用，上游公司别不允许为空！"));
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", new Object[]{"transah"});
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", new Object[]{this.getCorpNo(), tbNo});
        dsH.open();
        // No matching head for this corp raises an error naming the order number.
        if (dsH.eof()) {
            throw new DataQueryException(String.format(Lang.as("没有找到销售单 %s"), tbNo));
        }
        // Ownership check: the stored `SupCorpNo_` must equal the one the caller sent, so one
        // upstream corp cannot open another's order by number.
        if (!supCorpNo.equals(dsH.getString("SupCorpNo_"))) {
            throw new DataQueryException(Lang.as("查询有误，此销售单不属于您，请您重新查询后再进入详情"));
        }
        // The head row is copied first, and display-only fields are then added on top of it.
        this.dataOut().head().copyValues(dsH.current());
        String appUser = dsH.getString("AppUser_");
        this.dataOut().head().setValue("AppName_", userList.getName(appUser));
        String updateUser = dsH.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName_", userList.getName(updateUser));
        // Corp name and phone are filled only when the corp is in the cache; otherwise they stay
        // unset.
        ourInfoList.get(this.getCorpNo()).ifPresent(ourInfoEntity -> {
            this.dataOut().head().setValue("CorpName_", ourInfoEntity.getShortName_());
            this.dataOut().head().setValue("Tel_", ourInfoEntity.getManagerPhone_());
        });
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", new Object[]{"transab"});
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", new Object[]{this.getCorpNo(), tbNo});
        dsB.open();
        // Each stored line becomes an output row. `IsFree_` is derived from `SpareNum_`: for
        // example `SpareNum_` 5 gives true and 0 gives false.
        while (dsB.fetch()) {
            this.dataOut().append();
            this.dataOut().copyRecord(dsB.current());
            this.dataOut().setValue("IsFree_", dsB.getDouble("SpareNum_") > 0);
        }

        // 查询供货方公司信息
        DataRow dataRow = this.dataOut().head();
        // Finds the supplier record whose `VineCorp_` equals the order's upstream corp. When none
        // exists, `SupCode_` and `SupName_` are simply not set.
        var supInfoEntity = EntityOne.open(this, SupInfoEntity.class, where -> where.eq("VineCorp_", dataRow.getString("SupCorpNo_")));
        if (supInfoEntity.isPresent()) {
            dataRow.setValue("SupCode_", supInfoEntity.get().getCode_());
            dataRow.setValue("SupName_", supInfoEntity.get().getShortName_());
        }
        return true;
    }

    //销售单列表 新增Tag
    public boolean append() {
        // The new head is posted and committed in one transaction. Leaving the block without
        // reaching `commit` does not keep the insert.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            // A caller-supplied `TBNo_` is used as given; otherwise a new number of type SA is
            // generated by `BuildTBNo`.
            String tbNo = headIn.hasValue("TBNo_") ? headIn.getString("TBNo_") : BuildTBNo.CreateOfTB(this, TBType.SA);
            MysqlQuery dsH = new MysqlQuery(this);
            // A maximum of zero rows means `open` loads no existing heads and only prepares the
            // dataset for the append below.
            dsH.setMaximum(0);
            dsH.add("select * from %s", new Object[]{"transah"});
            dsH.add("where CorpNo_='%s'", new Object[]{this.getCorpNo()});
            dsH.open();
            // New orders start as drafts: `Status_` 0, `Final_` false, zero total, empty texts,
            // and both the order and delivery dates set to today.
            dsH.append();
            dsH.setValue("CorpNo_", this.getCorpNo());
            dsH.setValue("TBNo_", tbNo);
            dsH.setValue("TBDate_", new FastDate());
            dsH.setValue("SupCorpNo_", headIn.getString("SupCorpNo_"));
            dsH.setValue("ManageNo_", "");
            dsH.setValue("TOriAmount_", 0);
            dsH.setValue("Remark_", "");
            dsH.setValue("DeliveryDate_", new FastDate());
            dsH.setValue("Status_", 0);
            dsH.setValue("Final_", false);
            // Both the creator and the last updater are taken from the input `SupUserCode_`, not
            // from the session user code.
            dsH.setValue("UpdateUser_", headIn.getString("SupUserCode_"));
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.setValue("AppUser_", headIn.getString("SupUserCode_"));
            dsH.setValue("AppDate_", new Datetime());
            dsH.post();
            tx.commit();
            // The order number, whether given or generated, is returned so the caller can open the
            // new draft.
            this.dataOut().head().setValue("TBNo_", tbNo);
        }
        return true;
    }

    //销售单列表  修改Tag
    @DataValidate(value = "TBNo_", name = "单据编号", message = "%s 不允许为空！")
    public boolean modify() throws TBNoNotFindException, DataValidateException {
        // Head and line changes, deletions and renumbering are all committed together at the end.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            // Rejects input that claims to be final; the stored status is checked again just
            // below.
            if (headIn.getBoolean("Final_"))
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));

            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo))
                throw new DataValidateException(Lang.as("单据编号不允许为空！"));

            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", new Object[]{"transah", this.getCorpNo(), tbNo});
            cdsTranH.open();
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(tbNo);
            }
            // Confirmed orders (`Status_` 1) are locked; they must be set back to draft through
            // `update_status` before editing.
            if (cdsTranH.getInt("Status_") == 1)
                throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", new Object[]{"transab", this.getCorpNo(), tbNo});
            cdsTranB.open();
            // `TOriAmount_` is written here from input, but it is overwritten at the end with the
            // sum of the saved lines.
            cdsTranH.edit();
            if (headIn.hasValue("TBDate_")) {
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            }
            if (headIn.hasValue("DeliveryDate_")) {
                cdsTranH.setValue("DeliveryDate_", headIn.getFastDate("DeliveryDate_"));
            }
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // Deletes every stored line whose `It_` is missing from the input rows. The cursor
            // moves on only for kept lines, because after a `delete` the loop checks the current
            // position again without calling `next`.
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (this.dataIn().locate("It_", new Object[]{cdsTranB.getInt("It_")})) {
                    cdsTranB.next();
                    continue;
                }
                cdsTranB.delete();
            }

            // The 500-row limit is checked on the input rows after stale lines are removed and
            // before any line is written. `stopRun` throws when its condition is true.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), this.dataIn().size() > 500);
            double toriAmount = 0;
            // Reused for every `getBGNum` call in the loop, which clears it each time.
            MysqlQuery dsBG = new MysqlQuery(this);
            this.dataIn().first();
            while (this.dataIn().fetch()) {
                int it = this.dataIn().getInt("It_");
                // A matching `It_` edits the existing line. Otherwise a new line is appended that
                // takes `CorpNo_`, `TBNo_` and `Final_` from the head.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.copyRecord(cdsTranH.current(), new String[]{"CorpNo_", "TBNo_", "Final_"});
                }
                cdsTranB.setValue("PartCode_", this.dataIn().getString("PartCode_"));
                cdsTranB.setValue("Desc_", this.dataIn().getString("Desc_"));
                cdsTranB.setValue("Spec_", this.dataIn().getString("Spec_"));
                cdsTranB.setValue("Unit_", this.dataIn().getString("Unit_"));
                cdsTranB.setValue("Rate1_", this.dataIn().getDouble("Rate1_"));
                cdsTranB.setValue("Num1_", this.dataIn().getDouble("Num1_"));
                cdsTranB.setValue("Num_", this.dataIn().getDouble("Num_"));
                cdsTranB.setValue("GoodUP_", this.dataIn().getDouble("GoodUP_"));
                cdsTranB.setValue("Discount_", this.dataIn().getDouble("Discount_"));
                cdsTranB.setValue("OriUP_", this.dataIn().getDouble("OriUP_"));
                // A positive input `SpareNum_` marks a free line. Its whole quantity is stored as
                // spare and its amount is zero; for example Num_ 3 gives `SpareNum_` 3 and
                // `OriAmount_` 0.
                if (this.dataIn().getDouble("SpareNum_") > 0) {
                    cdsTranB.setValue("SpareNum_", this.dataIn().getDouble("Num_"));
                    cdsTranB.setValue("OriAmount_", 0);
                } else
                    cdsTranB.setValue("OriAmount_", this.dataIn().getDouble("OriAmount_"));
                cdsTranB.setValue("Remark_", this.dataIn().getString("Remark_"));
                cdsTranB.setValue("PurNo_", this.dataIn().getString("PurNo_"));
                cdsTranB.setValue("PurIt_", this.dataIn().getInt("PurIt_"));
                cdsTranB.setValue("IsReturn_", this.dataIn().getBoolean("IsReturn_"));

                //判断销售数量是否大于订单数量
                if (cdsTranB.getDouble("Num_") < 0) {
                    throw new DataValidateException(Lang.as("数量不允许小于0"));
                }
                // The purchase-order limit applies only to paid lines that reference both a
                // purchase order number and a line number.
                if (cdsTranB.current().hasValue("PurNo_") && cdsTranB.current().hasValue("PurIt_") && cdsTranB.getDouble("SpareNum_") == 0) {
                    // Rejects when the new quantity plus the already confirmed sales, minus the BG
                    // quantity, exceeds the ordered quantity. Example: ordered 100, confirmed 60,
                    // BG 10, new 55 gives 55+60-10=105, which is over 100.
                    if ((cdsTranB.getDouble("Num_") + getSANum(cdsTranB.getString("PurNo_"), cdsTranB.getString("PurIt_")) - getBGNum(dsBG, cdsTranB.getString("PurNo_"), cdsTranB.getString("PurIt_"))) > getDANum(cdsTranB.getString("PurNo_"), cdsTranB.getString("PurIt_"))) {
                        throw new DataValidateException(Lang.as("数量不允许大于订单数量！"));
                    }
                }

                // A zero conversion rate means one-to-one: `Rate1_` becomes 1 and `Num1_` equals
                // `Num_`.
                if (this.dataIn().getDouble("Rate1_") == 0) {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", this.dataIn().getDouble("Num_"));
                }
                // A zero discount is treated as no discount. For example `OriUP_` 12 with
                // `Discount_` 0 is stored as `Discount_` 1 and `GoodUP_` 12.
                if (cdsTranB.getDouble("Discount_") == 0) {
                    cdsTranB.setValue("Discount_", 1);
                    cdsTranB.setValue("GoodUP_", this.dataIn().getDouble("OriUP_"));
                }
                // Free lines add 0 here because their `OriAmount_` was forced to zero above.
                toriAmount += cdsTranB.getDouble("OriAmount_");
                cdsTranB.post();
            }
            // The head total is replaced by the sum of the saved lines, whatever total the caller
            // sent.
            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", toriAmount);
            cdsTranH.post();
            // Renumbering runs after all lines are saved, so `It_` values follow row order with no
            // gaps left by deleted lines.
            setBodyReindex(cdsTranB);
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);
            tx.commit();
            return true;
        }
    }

    //获取销售单数量
    private double getSANum(String purNo, String purIt) {
        // Sums `Num_` over paid lines (`SpareNum_`=0) of confirmed sales orders (`Final_`=1) that
        // point at the given purchase order line.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum(b.Num_) as Num_ from %s b", new Object[]{"transab"});
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"transah"});
        ds.add("where b.CorpNo_='%s' and b.PurNo_='%s' and b.PurIt_='%s' and h.Final_=1", new Object[]{this.getCorpNo(), purNo, purIt});
        ds.add("and SpareNum_=0");
        ds.open();
        return ds.getDouble("Num_");
    }

    //获取采购单数量
    private double getDANum(String purNo, String purIt) {
        // Returns the ordered quantity of one purchase order line, or 0 when that line does not
        // exist, in which case any positive sales quantity exceeds the limit.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Num_ from %s", new Object[]{"PurB"});
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", new Object[]{this.getCorpNo(), purNo, purIt});
        ds.open();
        return ds.eof() ? 0 : ds.getDouble("Num_");
    }

    //销售单列表  确认// 草稿 // 删除Tag
    public boolean update_status() throws TBNoNotFindException, DataValidateException {
        // The chosen handler runs inside one transaction, and `commit` is reached only if it
        // returns without throwing.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            int status = headIn.getInt("Status_");
            String tbNo = headIn.getString("TBNo_");
            // Target status -1 voids the order, 0 returns it to draft and 1 confirms it; any other
            // value is rejected with the value in the message.
            switch (status) {
                case -1:
                    this.updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    this.updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    this.updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            tx.commit();
        }
        return true;
    }

    //获取公司默认下游账套
    public boolean getDefaultCusCorpNo() throws DataQueryException {
        // Takes only the first link found where the current corp is the supplier (`MaxRecord_` 1)
        // and uses its customer code as the default.
        DataSet ds = CspServer.target(ApiLinkCard.class)
                .getLinkBySupCode(this, DataRow.of("SupCorpNo_", this.getCorpNo(), "MaxRecord_", 1));
        // With no link at all there is nothing to default to, so the call fails before any option
        // is saved.
        if (ds.eof())
            throw new DataQueryException(Lang.as("您还未与任何下游互联，请先互联后再执行此操作！"));
        String cusCode = ds.getString("CusCode_");
        SADefaultCusCorpNo option = Application.getBean(SADefaultCusCorpNo.class);
        // The option is saved under the key of `SADefaultCusCorpNo`, used as both code and name,
        // with the customer code as its value.
        CspServer.target(ApiVineOptions.class).saveOption(this,
                DataRow.of("CorpNo_", this.getCorpNo(), "Code_", option.getKey(), "Name_", option.getKey(), "Value_", cusCode));
        this.dataOut().head().setValue("CusCorpNo_", cusCode);
        return true;
    }

    //获取客户列表
    public boolean getCusLink() throws ServiceExecuteException, DataQueryException {
        // Returns every downstream link of the current corp, each with the short name of its
        // customer corp added.
        DataSet ds = CspServer.target(ApiLinkCard.class).getLinkBySupCode(this, DataRow.of("SupCorpNo_", this.getCorpNo()));
        this.dataOut().appendDataSet(ds);
        var corpNoList = this.dataOut().records().stream()
                .map(item -> item.getString("CusCode_"))
                .distinct()
                .toList();
        if (!corpNoList.isEmpty()) {
            String corpNo = String.join(",", corpNoList);
            DataSet ourInfoSet = CspServer.target(ApiOurInfo.class).batchDownload(this, corpNo);
            while (this.dataOut().fetch()) {
                // A customer code missing from the batch corp lookup aborts the whole call.
                if (!ourInfoSet.locate("CorpNo_", this.dataOut().getString("CusCode_")))
                    throw new DataQueryException(String.format(Lang.as("账套为%s的企业未查到简称"), this.dataOut().getString("CusCode_")));
                this.dataOut().setValue("ShortName_", ourInfoSet.getString("ShortName_"));
            }
        }
        return true;
    }

    //保存选项
    public boolean saveOptions() throws DataValidateException {
        // Stores a caller-chosen downstream account under the same option key that
        // `getDefaultCusCorpNo` writes.
        DataRow headIn = this.dataIn().head();
        String cusCorpNo = headIn.getString("CusCorpNo_");
        DataValidateException.stopRun(Lang.as("下游帐套代码不允许为空"), "".equals(cusCorpNo));
        SADefaultCusCorpNo option = Application.getBean(SADefaultCusCorpNo.class);
        CspServer.target(ApiVineOptions.class)
                .saveOption(this, DataRow.of("CorpNo_", this.getCorpNo(), "Code_", option.getKey(), "Name_", option.getKey(), "Value_", cusCorpNo));
        return true;
    }

    //已接收供货商的采购单 接收or撤销Tag
    public boolean acceptDA() throws DataValidateException, TBNoNotFindException, SupNotFindException {
        // Works on the current corp's purchase order: `IsReturn_` true records acceptance and
        // false revokes it.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("接收单号不允许空！"), "".equals(tbNo));
        boolean isReturn = headIn.getBoolean("IsReturn_");

        // Declared outside the transaction so the committed head can still be used for the message
        // after the block closes.
        DataSet cdsTranH;
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s", new Object[]{"PurH"});
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", new Object[]{this.getCorpNo(), tbNo});
            dsH.open();
            if (dsH.eof()) {
                throw new TBNoNotFindException(tbNo);
            }
            dsH.edit();
            // The head keeps the accept flag, and every line below gets the matching `SupAccept_`
            // state.
            dsH.setValue("IsReturn_", isReturn);
            dsH.post();
            cdsTranH = dsH;
            MysqlQuery dsB = new MysqlQuery(this);
            dsB.add("select * from %s", new Object[]{"PurB"});
            dsB.add("where CorpNo_='%s' and TBNo_='%s'", new Object[]{this.getCorpNo(), tbNo});
            dsB.open();
            while (dsB.fetch()) {
                dsB.edit();
                if (isReturn)
                    dsB.setValue("SupAccept_", TSupAcceptValue.savAccept.ordinal());
                else
                    dsB.setValue("SupAccept_", TSupAcceptValue.savNode.ordinal());
                dsB.post();
            }
            tx.commit();
        }
        // 发送消息
        sendAcceptMsg(this, cdsTranH, isReturn);
        return true;
    }

    /**
     * Builds an HTML message to the purchase order's `SalesCode_` with date, order number, manage
     * number and remark, showing a placeholder when a field is empty. It adds a link to the order
     * page and a subject naming the supplier and whether it accepted or revoked.
     */
    private void sendAcceptMsg(IHandle handle, DataSet cdsTranH, boolean isReturn) throws SupNotFindException {
        String supCode = cdsTranH.getString("SupCode_");
        // Looks up the supplier by the head's `SupCode_` through the batch cache; a missing
        // supplier throws instead of sending a message without a name.
        SupInfoEntity supInfo = EntityQuery.findBatch(handle, SupInfoEntity.class).get(supCode)
                .orElseThrow(() -> new SupNotFindException(supCode));
        MessageQueue queue = new MessageQueue(cdsTranH.getString("SalesCode_"));
        queue.append(Lang.as("单据日期：%s "), cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        queue.append(Lang.as("采购单号：%s "), cdsTranH.getString("TBNo_"));
        queue.append("<br />");
        queue.append(Lang.as("管理编号：%s "), ("".equals(cdsTranH.getString("ManageNo_")) ? Lang.as("(空)") : cdsTranH.getString("ManageNo_")));
        queue.append("<br />");
        queue.append(Lang.as("采购说明：%s"), ("".equals(cdsTranH.getString("Remark_")) ? Lang.as("(空)") : cdsTranH.getString("Remark_")));
        queue.append("<br />");
        UrlRecord url = new UrlRecord();
        url.setName(Lang.as("点击查看"));
        url.setSite("TFrmTranDA.modify");
        url.putParam("tbNo", cdsTranH.getString("TBNo_"));
        queue.append(String.format("%s<a href=\"%s\">%s</a>", Lang.as("采购明细："), url.getUrl(), url.getName()));
        queue.setSubject(Lang.as("您下的采购订单被供应商 %s %s 了"),
                supInfo.getShortName_(), isReturn ? Lang.as("接收") : Lang.as("撤销"));
        queue.send(handle);
    }

    private void sendSAAcceptMsg(IHandle handle, String supCorpNo, DataSet cdsTranB) throws DataQueryException, UserNotFindException {

        // The supplier is found by its linked corp (`VineCorp_`), and no match raises
        // `DataQueryException`.
        SupInfoEntity supInfo = EntityOne.open(handle, SupInfoEntity.class, where -> where.eq("VineCorp_", supCorpNo))
                .getElseThrow(() -> new DataQueryException(Lang.as("没有找到绑定公司别为 %s 供应商"), supCorpNo));

        // Purchase order heads are read through a batch cache keyed by order number, so repeated
        // numbers across lines share one lookup.
        BatchCache<PurHeadEntity> purH = EntityQuery.findBatch(handle, PurHeadEntity.class);
        // Maps each recipient to the text built from its lines, so each recipient gets one
        // combined message.
        Map<String, String> map = new HashMap<>();

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // Lines whose purchase order head is not found keep an empty recipient and are grouped
            // under the empty key.
            String salesCode = "";
            String purNo = cdsTranB.getString("PurNo_");
            String partCode = cdsTranB.getString("PartCode_");

            PurHeadEntity purhInfo = purH.get(purNo).orElse(null);
            if (purhInfo != null) {
                // The order's sales code is preferred; when it is empty the order's creator
                // receives the notice.
                salesCode = Utils.isEmpty(purhInfo.getSalesCode_()) ? purhInfo.getAppUser_() : purhInfo.getSalesCode_();
            }
            String purManageNo = getPurManageNo(purNo, cdsTranB.getString("PurIt_"));
            String subject = String.format("采购单号：<a href=\"TFrmTranDA.modify?tbNo=%s\">%s-%s</a>(%s) ，\n(%s)品名规格：<a href=\"PartInfo?code=%s\">%s %s</a>，出货数量：%s\n",
                    purNo, purNo, cdsTranB.getInt("PurIt_"), purManageNo, partCode, partCode, cdsTranB.getString("Desc_"),
                    cdsTranB.getString("Spec_"), cdsTranB.getDouble("Num_"));
            String content = map.getOrDefault(salesCode, "");
            // A later line for the same recipient is appended after a line break, e.g. two lines
            // give first<br/>second.
            map.put(salesCode, content.length() > 0 ? content + "<br/>" + subject : subject);
        }

        // Sends one message per recipient, with the supplier's short name in the subject.
        for (String key : map.keySet()) {
            var value = map.get(key);
            new MVSubscribeSender(key, String.format(Lang.as("您下的采购订单供应商【%s】已做出货申请，请注意接收"), supInfo.getShortName_()), value).send(this);
        }
    }

    private String getPurManageNo(String purNo, String purIt) {
        // Lines without a purchase order number skip the query and get an empty manage number.
        if (Utils.isEmpty(purNo))
            return "";
        MysqlQuery ds = new MysqlQuery(this);
        // With that customer plugin enabled, the manage number comes from the purchase line's
        // `ODManageNo_`, renamed `ManageNo_` so the read below is the same; otherwise it comes
        // from the order head.
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
            ds.add("select ODManageNo_ as ManageNo_ from %s", new Object[]{"PurB"});
            ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", new Object[]{this.getCorpNo(), purNo, purIt});
        } else {
            ds.add("select ManageNo_ from %s", new Object[]{"PurH"});
            ds.add("where CorpNo_='%s' and TBNo_='%s'", new Object[]{this.getCorpNo(), purNo});
        }
        ds.openReadonly();
        // Returns an empty string when the order or line is not found.
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    //导出销售单详细信息  小票打印
    public boolean getDetailData() throws ServiceExecuteException, DataQueryException {
        // Fills the output head and lines with the data needed to print a receipt for one order.
        DataRow headIn = this.dataIn().head();
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        String tbNo = headIn.getString("TBNo_");
        String supCorpNo = headIn.getString("SupCorpNo_");
        String supUserCode = headIn.getString("SupUserCode");

        // 读取销售单头档
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // The order must match this corp, the given upstream corp and the number; a mismatch asks
        // the user to reopen the order.
        cdsTmp.add("select * from %s where CorpNo_='%s' and SupCorpNo_='%s' and TBNo_='%s'", new Object[]{"transah", this.getCorpNo(), supCorpNo, tbNo});
        cdsTmp.open();
        if (cdsTmp.eof()) {
            throw new DataQueryException(Lang.as("销售单下游有误，请您重新打开此单据进行打印！"));
        }
        cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
        cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
        cdsTranH.setValue("Status_", cdsTmp.getInt("Status_"));
        cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
        cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
        // The printing user's and creator's names are looked up in the upstream corp, falling back
        // to the raw code.
        cdsTranH.setValue("PrintUser_", this.getPrintName(cdsTmp.getString("SupCorpNo_"), supUserCode));
        ReportOptions app = new ReportOptions(this);
        cdsTranH.setValue("CusName_", app.getCorpName());
        var corpNo = cdsTmp.getString("SupCorpNo_");
        // `CorpName_` is the short name of the upstream corp stored on the order.
        var shortName = ourInfoList.getShortName(corpNo);
        cdsTranH.setValue("CorpName_", shortName);
        cdsTranH.setValue("AppUser_", getPrintName(cdsTmp.getString("SupCorpNo_"), cdsTmp.getString("AppUser_")));

        // Reads `QRCode_` from the head row loaded above, so it must run before `cdsTmp` is
        // cleared for the lines.
        var qrUrl = createQRCode(cdsTmp, tbNo, supCorpNo);
        cdsTranH.setValue("QRCode_", qrUrl);

        // 是否显示原价或单价
        ReportOptions app2 = new ReportOptions(this, supCorpNo, supUserCode);
        // Prices are shown unless the upstream user's price control is `upHide`.
        boolean showInUP = app2.getShowInUP() != UserPriceControlEnum.upHide;

        // 读取销售单的单身
        cdsTmp.clear();
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", new Object[]{"transab", this.getCorpNo(), tbNo});
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current());
            // When prices are hidden, only `OriAmount_` is zeroed; the other copied fields are
            // kept.
            if (!showInUP)
                cdsTranB.setValue("OriAmount_", 0);
            cdsTranB.post();
        }
        return true;
    }

    /**
     * Never returns null; the result is an empty string when no code exists or creation failed.
     */
    @NotNull
    private String createQRCode(MysqlQuery cdsTmp, String tbNo, String supCorpNo) {
        String qrcode = cdsTmp.getString("QRCode_");
        // A code is created only once. On success it is saved back to the order head, so later
        // prints reuse it.
        if (Utils.isEmpty(qrcode)) {
            QRCodeEntity qrEntity = new QRCodeEntity();
            qrEntity.setCorpNo_(this.getCorpNo());
            // The QR payload is JSON naming the corp, order number and upstream corp.
            qrEntity.setData_(DataRow.of("corp_no_", this.getCorpNo(),
                    "tb_no_", tbNo, "sup_corp_no_", supCorpNo).json());
            qrEntity.setName_(Lang.as("销售单二维码"));
            // Expires one year from now, is marked long, and is tied to the `FrmTranSADecoder`
            // class.
            qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
            qrEntity.setIsLong_(true);
            qrEntity.setClass_("FrmTranSADecoder");
            DataRow qrHeadIn = new DataRow().loadFromEntity(qrEntity);
            DataSet svrQR = CspServer.target(ApiQRCode.class).create(this, qrHeadIn);
            // A failed creation is only logged, with the request JSON attached, and the method
            // goes on with no code.
            if (svrQR.isFail()) {
                log.error("销售单二维码生成失败 {}", svrQR.message(),
                        new KnowallException().add("headIn", qrHeadIn.json()));
            } else {
                var value = svrQR.getString("code_");
                EntityOne.open(this, TransahEntity.class, tbNo)
                        .update(item -> item.setQRCode_(value));
                qrcode = value;
            }
        }

        String qrUrl = "";
        if (Utils.isNotEmpty(qrcode)) {
            MyConfig myConfig = SpringBean.get(MyConfig.class);
            // Builds the link from the external base address plus /i and joins the code with a
            // dot, e.g. base/i.CODE.
            String build = UrlRecord.builder(String.join("/", myConfig.external(), "i"))
                    .build().getUrl();
            qrUrl = String.join(".", build, qrcode);
        }
        return qrUrl;
    }

    /**
     * Looks up the user's display name within the given corp, and returns the user code itself
     * when no user is found.
     */
    private String getPrintName(String supCorpNo, String userCode) {
        DataSet cdsUser = CspServer.target(ApiUserInfo.class)
                .loadList(this, DataRow.of("CorpNo_", supCorpNo, "UserCode_", userCode).toDataSet());
        return cdsUser.eof() ? userCode : cdsUser.getString("Name_");
    }

    //查询已接收采购单的出货进度
    public boolean searchProcess() throws DataValidateException {
        // Lists purchase order lines of the current corp from the supplier linked to the given
        // upstream corp, keeping only orders that were accepted (`IsReturn_`) and confirmed
        // (`Final_`).
        DataRow headIn = this.dataIn().head();
        String supCorpNo = headIn.getString("SupCorpNo_");
        // The supplier code on purchase orders is resolved from the upstream corp through
        // `MySupCorpInfo`.
        String supCode = MySupCorpInfo.getSupCode(this, this.getCorpNo(), supCorpNo);
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.SupCode_", supCode);
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        f.byField("h.IsReturn_", true);
        f.byField("h.Final_", true);
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Desc_")) {
            // `%%` in the format gives a literal %, so Desc_ bolt becomes b.Desc_ like '%bolt%'.
            f.byParam(String.format("b.Desc_ like '%%%s%%'", sqlSafe(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("b.Spec_ like '%%%s%%'", sqlSafe(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("Finish_")) {
            f.byField("b.Finish_", headIn.getInt("Finish_"));
        }
        // `NotFNum` is the quantity not yet received: `Num_` - `InNum_` + `RetNum_`, e.g.
        // 100-70+5=35.
        f.add("select b.*,(b.Num_-b.InNum_+b.RetNum_) as NotFNum from %s h", new Object[]{"PurH"});
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"PurB"});
        f.open();
        // The two helper queries are created once and cleared for each row instead of being
        // rebuilt.
        MysqlQuery dsSA = new MysqlQuery(this);
        MysqlQuery dsBG = new MysqlQuery(this);
        this.dataOut().appendDataSet(f.dataSet());
        while (this.dataOut().fetch()) {
            // `SAOutNum` is the confirmed sales quantity for the line minus its BG quantity, and
            // `SANotFNum` is the ordered quantity minus that. Example: ordered 100, sold 60, BG 10
            // gives 50 and 50.
            double outNum = this.getSAOutNum(dsSA, this.dataOut().getString("TBNo_"), this.dataOut().getString("It_"));
            double bgNum = this.getBGNum(dsBG, this.dataOut().getString("TBNo_"), this.dataOut().getString("It_"));
            outNum -= bgNum;
            dataOut().setValue("SAOutNum", outNum);
            dataOut().setValue("SANotFNum", dataOut().getDouble("Num_") - outNum);
        }

        return true;
    }

    /**
     * Clears the shared query, then sums `Num_` of lines on confirmed `TranA2H` heads of type BG
     * that point at the given purchase order line.
     */
    private double getBGNum(MysqlQuery ds, String purNo, String purIt) {
        ds.clear();
        ds.add("select sum(b.Num_) as Num from %s b", new Object[]{"TranA2B"});
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"TranA2H"});
        ds.add("where b.CorpNo_='%s' and b.PurNo_='%s' and b.PurIt_='%s' and h.Final_=1 and h.TB_='BG'", new Object[]{this.getCorpNo(), purNo, purIt});
        ds.open();
        return ds.getDouble("Num");
    }

    //获取销售单数量
    private double getSAOutNum(MysqlQuery ds, String purNo, String purIt) {
        // Sums quantities of confirmed sales lines for a purchase order line; unlike `getSANum` it
        // also counts free lines.
        ds.clear();
        ds.add("select sum(b.Num_) as Num from %s b", new Object[]{"transab"});
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"transah"});
        ds.add("where b.CorpNo_='%s' and b.PurNo_='%s' and b.PurIt_='%s' and h.Final_=1", new Object[]{this.getCorpNo(), purNo, purIt});
        ds.open();
        return ds.getDouble("Num");
    }

    /**
     * Moves a confirmed order back to draft; drafts and voided orders are rejected with their own
     * messages.
     */
    private void updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException {
        this.openTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }
        // The head is posted before the lines are checked. A line already accepted downstream
        // (`IsReturn_`) then throws, and the transaction in `update_status` is never committed.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            if (cdsTranB.getBoolean("IsReturn_")) {
                throw new DataValidateException(String.format(Lang.as("序 %s 已被下游接收并转进货单，不允许撤销！"), cdsTranB.getInt("It_")));
            }
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }
        String tempStr = String.format(Lang.as("%s 撤消了已生效的销售单 %s"), this.getUserCode(), tbNo);
        // Records who reverted which order at history level `Year1`.
        HistoryLevel.Year1.append(this, tempStr);
    }

    //有效
    private void updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException {
        // Confirms a draft: it needs a delivery date, rejects confirmed and voided orders, and
        // needs at least one line.
        double fOriAmount = 0;
        this.openTranDetail(cdsTranH, cdsTranB, tbNo);
        DataValidateException.stopRun(Lang.as("送货日期不能为空！"), cdsTranH.isNull("DeliveryDate_"));
        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // The empty-line check comes after the head post and relies on the uncommitted transaction
        // to discard that change.
        if (cdsTranB.eof()) {
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));
        }
        List<String> items = new ArrayList<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String partCodeFree = cdsTranB.getString("PartCode_") + "`" + (cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0") + "`" + cdsTranB.getString("PurNo_") + "`" + cdsTranB.getString("PurIt_");
            if (items.contains(partCodeFree))
                throw new DataValidateException(String.format(Lang.as("单据中包含了重复商品 %s[%s]，不允许生效，请确认！"), cdsTranB.getString("PartCode_"), cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
            items.add(partCodeFree);

            cdsTranB.edit();
            // Any line with a zero unit price blocks confirmation, including free lines.
            if (cdsTranB.getDouble("OriUP_") == 0) {
                throw new DataValidateException(Lang.as("销售单中包含了单价为零的商品，不允许生效！"));
            }
            cdsTranB.setValue("Final_", true);
            fOriAmount += cdsTranB.getDouble("OriAmount_");
            cdsTranB.post();
        }
        // The head total is recomputed from the confirmed lines.
        cdsTranH.edit();
        cdsTranH.setValue("TOriAmount_", fOriAmount);
        cdsTranH.post();
        String supCorpNo = cdsTranH.getString("SupCorpNo_");
        // 发送给采购方的消息通知
        try {
            // The purchase-side notice is sent inside the transaction. Its lookup failures are
            // only logged, so the confirmation still commits.
            this.sendSAAcceptMsg(this, supCorpNo, cdsTranB);
        } catch (DataQueryException | UserNotFindException e) {
            log.error(e.getMessage(), new KnowallException(e)
                    .add(this.getCorpNo(), supCorpNo, cdsTranH.getString("TBNo_")));
        }
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的销售单 %s"), this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Voids a draft; already voided orders and confirmed (`Final_`) orders are rejected, and lines
     * are left unchanged.
     */
    private void updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException {
        this.openTranDetail(cdsTranH, cdsTranB, tbNo);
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
        cdsTranH.post();
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的销售单 %s"), this.getUserCode(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Clears and reloads both shared queries for one order. A missing head throws, while an empty
     * line set is allowed and left for the caller to check.
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", new Object[]{"transah", this.getCorpNo(), tbNo});
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", new Object[]{"transab", this.getCorpNo(), tbNo});
        cdsTranB.open();
    }

    /**
     * Sets each line's `It_` to its record number in the loaded order, so gaps left by deletions
     * close up.
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    //销售单列表导出
    public boolean exportList() throws DataValidateException, TBNoNotFindException, ServiceExecuteException, DataQueryException {
        // Uses the same filters as `search` but joins the lines, giving one row per line with its
        // head fields.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.SupCorpNo_", headIn.getString("SupCorpNo_"));
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") == -2) {
                f.byParam("h.Status_>-1");
            } else {
                f.byField("h.Status_", headIn.getInt("Status_"));
            }
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.ManageNo_", "h.Remark_", "h.TBNo_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("PurNo_")) {
            f.byParam(String.format("exists(select b.PurNo_ from %s b where b.CorpNo_='%s' and h.TBNo_=b.TBNo_ and b.PurNo_='%s')", "transab", this.getCorpNo(), sqlSafe(headIn.getString("PurNo_"))));
        }
        // The head and line remarks are renamed `HRemark` and `BRemark` so the two `Remark_`
        // columns do not collide in one row.
        f.add("select h.TBNo_,b.It_,h.TBDate_,h.CorpNo_,h.TOriAmount_,h.ManageNo_,h.Status_,h.Remark_ as HRemark,b.PurNo_,b.PurIt_,");
        f.add("b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.GoodUP_,b.Discount_,b.OriUP_,b.OriAmount_,b.Remark_ as BRemark ");
        f.add("from %s h", new Object[]{"transah"});
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"transab"});
        DataSet open = f.openReadonly();
        this.dataOut().appendDataSet(open);
        // 补充其他公司名称信息
        var corpNoList = this.dataOut().records().stream()
                .map(item -> item.getString("CorpNo_"))
                .distinct()
                .toList();
        if (!corpNoList.isEmpty()) {
            String corpNo = String.join(",", corpNoList);
            DataSet ourInfoSet = CspServer.target(ApiOurInfo.class).batchDownload(this, corpNo);
            while (this.dataOut().fetch()) {
                // A missing corp short name aborts the export, here with `DataValidateException`
                // rather than the `DataQueryException` used by `search`.
                if (!ourInfoSet.locate("CorpNo_", this.dataOut().getString("CorpNo_")))
                    throw new DataValidateException(String.format(Lang.as("账套为%s的企业未查到简称"), this.dataOut().getString("CorpNo_")));
                this.dataOut().setValue("CorpName_", ourInfoSet.getString("ShortName_"));
            }
        }
        return true;
    }

}
