/*
 * Implements the sales-order service behind ApiTranOD. It lists order lines and related documents,
 * finishes and reopens lines, and changes order status. It imports and copies lines from other
 * documents, splits and merges manufacturing orders, and turns orders into purchase, shipping or
 * change documents in linked accounts. Nearly every method reads its parameters from dataIn() (the
 * head row plus any detail rows), runs queries against the OrdH/OrdB header and line tables, and
 * fills dataOut(). Writing methods open a Transaction and call commit() only as their last step,
 * so an exception or early return before that leaves the work uncommitted. Stock and MRP figures
 * are changed only by queueing MrpNumStockData items on an UpdateManager and running execute()
 * once.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.QueueItem;
import cn.cerc.db.redis.Locker;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.db.tool.LogUtils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.PassportCheckException;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.mail.HtmlGrid;
import cn.cerc.mis.mail.HtmlRow;
import cn.cerc.mis.message.MessageLevel;
import cn.cerc.mis.message.MessageRecord;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.core.UrlRecord;
import com.sytenix.ord.forms.TFrmTranOD;
import com.sytenix.ord.queue.QueueSyncOD;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.ErrorListException;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.ProduceModeSelect;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.services.options.user.SalesValueByCusInfo;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.TStringList;
import site.diteng.common.admin.utils.UserTool;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.BusinessOrderRecordEntity;
import site.diteng.common.crm.entity.BusinessTemplateHeadEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusInfo;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.make.entity.MakeListBSecondaryEntity;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.make.entity.MaterialReplaceEntity;
import site.diteng.common.make.entity.OrderChangeB;
import site.diteng.common.make.entity.OrderChangeH;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.make.service.CallMakePlanAutoMRP;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.ord.other.CustomCredential;
import site.diteng.common.ord.queue.QueueChangeOrd;
import site.diteng.common.ord.queue.data.ChangeOrdEntity;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.PartreplaceEntity;
import site.diteng.common.pdm.entity.PartreplaceLogEntity;
import site.diteng.common.pdm.entity.PartstockEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.SelectProduct_forOrd;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.pdm.services.price.SalesUnitPriceField;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurChangeBEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.pur.services.CreatePur;
import site.diteng.common.pur.services.DaStore;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetMrpNum;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.stock.services.TAppPartStock;
import site.diteng.common.stock.utils.MRPAutoLocker;
import site.diteng.csp.api.ApiMenuSyncSet;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiTranOD;



/**
 * Prototype scope gives each Spring lookup a fresh instance, so the dataIn()/dataOut() state that
 * CustomService keeps is never shared between two calls resolved through Application.getBean or
 * SpringBean.get.
 */
@Component
@Scope("prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {
    /**
     * Receives the QR-code failure report written in createQRCode; no other method here logs
     * through it.
     */
    private static final Logger log = LoggerFactory.getLogger(TAppTranOD.class);
    /**
     * Resolves user codes such as SalesCode_, AppUser_ and UpdateUser_ to display names in almost
     * every query that returns people.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the default currency, the base currency and currency-precision rounding
     * (formatAmount) to the pricing and amount calculations in createDB, changeOrdOriUP,
     * copyTicket and the cross-account conversions.
     */
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Gives the short name of a corp number; importFromOE uses it to name the receiving supplier
     * in the message and the log entry sent to the customer.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Lists confirmed sales-order lines that still have quantity to ship, for building a shipping
     * document. Each row carries current stock, the quantity waiting after draft shipments, a gift
     * flag and the delivery-method name.
     */
    public boolean SearchODToBC() throws DataValidateException {
        var headIn = dataIn().head();
        // When the available-stock option is on, the stock column shows available quantity instead
        // of on-hand quantity; this choice is read once and used for every row.
        var available = AvailableStockOption.isOn(this);
        var f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("CusCode_")) {
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("RecCode_")) {
            f.byField("H.RecCode_", headIn.getString("RecCode_"));
        }
        f.byField("H.TB_", TBType.OD.name());
        if (headIn.hasValue("TBNo_")) {
            f.byField("B.TBNo_", headIn.getString("TBNo_"));
        }
        f.byField("H.Final_", 1);
        f.byField("B.Finish_", 0);
        // Every account except corp number 224005 keeps only lines whose open quantity
        // Num_-OutNum_+RetNum_ is positive. For example, 10 ordered, 7 shipped and 2 returned
        // gives 5 and the line is kept. Corp 224005 also sees lines that have been fully shipped.
        if (!"224005".equals(getCorpNo())) {
            f.byParam("B.Num_-B.OutNum_+B.RetNum_ > 0");
        }

        if (headIn.hasValue("PartCode_")) {
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"B.PartCode_", "B.Desc_", "B.Spec_", "B.Remark_", "H.ManageNo_", "H.Remark_"}, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("partClass")) {
            // partClass holds up to three class levels joined by "->", for example "A->B" filters
            // Class1_=A and Class2_=B. Levels past the third are ignored.
            var partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0)
                f.byField("pi.Class1_", partClass[0]);
            if (partClass.length > 1)
                f.byField("pi.Class2_", partClass[1]);
            if (partClass.length > 2)
                f.byField("pi.Class3_", partClass[2]);
        }

        // With user accreditation on, a line is kept only if the user has an UserAccredit entry
        // whose ObjCode_ is a prefix of the part's ObjType_.
        if (PdmTools.enableUserAccredit(this))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));

        /** 是否为赠品 */
        if (headIn.hasValue("isSpareNum")) {
            // isSpareNum 0 keeps only paid lines and 1 keeps only gift lines (SpareNum_>0). Any
            // other value adds no filter.
            if (headIn.getInt("isSpareNum") == 0)
                f.byParam("B.SpareNum_ = 0");
            else if (headIn.getInt("isSpareNum") == 1)
                f.byParam("B.SpareNum_ > 0");
        }

        // The selected Num_ is the computed open quantity and SpareNum_ is the remaining spare
        // quantity; the original ordered quantity comes back as OrdNum_, and the loop below reads
        // OrdNum_ for that reason.
        f.add("select H.TBDate_,H.TBNo_,H.WHCode_,H.CusOrdNo_,H.ManageNo_,H.SalesScale_,B.It_,B.PartCode_,B.Desc_,");
        f.add("B.Spec_,B.Unit_,H.Remark_ as HRemark,B.Remark_ as BRemark,b.CWCode_,b.Rate1_,B.BoxOriUP_,B.BoxOriAmount_,");
        f.add("B.Num_ as OrdNum_,B.SpareNum_ as OrdSpareNum_,B.GoodUP_,H.Currency_,B.CusPurNo_,B.CusPurIt_,B.Unit1_,");
        f.add("B.Discount_,B.OriUP_,B.OriAmount_,B.UPControl_,B.OutDate_,B.OutNum_,B.SpareOut_,B.SPNo_,B.Num1_,");
        f.add("(B.Num_-B.OutNum_+B.RetNum_) as Num_,(B.SpareNum_-B.SpareOut_) as SpareNum_,B.Remark_,H.RDCode_,");
        f.add("H.AddressCode_,pi.Class1_,pi.Class2_,pi.Class3_");
        f.add("from %s H", "OrdH");
        f.add("inner join %s B On H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "OrdB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.setOrderText("order by B.TBNo_,B.It_,H.TBDate_");
        var cdsTmp = f.open();
        // An empty result stops the call with a validation error instead of returning an empty
        // set.
        DataValidateException.stopRun(Lang.as("\u627e\u4e0d\u5230\u9500\u552e\u8ba2\u5355"), cdsTmp.eof());

        // One batch cache serves every delivery-method name lookup in the loop, so each RDCode_ is
        // resolved without a separate query per row.
        var findBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
        var isStockEqZero = headIn.getBoolean("isStockEqZero");
        // 数据输出
        var dataOut = dataOut();
        // Stock is read per part and line warehouse (CWCode_), one lookup per result row.
        for (cdsTmp.first(); cdsTmp.fetch(); ) {
            double stockNum = 0;
            if (available) {
                stockNum = GetStockDetail.getAvaiNum(this, cdsTmp.getString("PartCode_"), cdsTmp.getString("CWCode_"));
            } else {
                stockNum = GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), cdsTmp.getString("CWCode_"));
            }

            // With isStockEqZero set, rows whose stock is exactly zero are skipped before they
            // reach dataOut, so the WaitNum filter below never sees them.
            if (isStockEqZero && stockNum == 0) {
                continue;
            }
            // The whole query row is copied first; the extra columns set after this line are added
            // on top of it.
            dataOut.append().current().copyValues(cdsTmp.current());
            dataOut.setValue("Stock", stockNum);
            double num = cdsTmp.getDouble("OrdNum_");
            double outNum = cdsTmp.getDouble("OutNum_");
            // getWaitNum adds up quantities already placed on draft shipping documents for this
            // order line. WaitNum is ordered minus shipped minus that draft total; for example 10
            // ordered, 3 shipped and 4 in drafts leaves 3.
            double surPlus = getWaitNum(cdsTmp.getString("TBNo_"), cdsTmp.getInt("It_"));
            var waitNum = num - outNum - surPlus;
            dataOut.setValue("WaitNum", waitNum);
            // The gift flag is based on the remaining spare quantity (SpareNum_ minus SpareOut_),
            // not on the original spare quantity.
            dataOut.setValue("IsFree_", dataOut.getDouble("SpareNum_") > 0 ? true : false);

            // 显示物流方式名称
            dataOut.setValue("RDName_", findBatch.getOrDefault(ReceiveDispatchEntity::getName_, dataOut.getString("RDCode_")));
        }

        // Passing any WaitNum value in the head asks for removal of rows whose WaitNum is exactly
        // zero. Negative values are kept, and corp 224005 is exempt from this filter.
        if (headIn.hasValue("WaitNum")) {
            // 过滤可备量为0的数据
            dataOut.first();
            if (!"224005".equals(getCorpNo())) {
                while (dataOut.fetch()) {
                    if (dataOut.getDouble("WaitNum") == 0) {
                        dataOut.delete();
                    }
                }
            }
        }

        // 指定帐套按出货日期排序
        if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
            // Only these two account numbers get the result re-sorted by delivery date; all others
            // keep the TBNo_, It_, TBDate_ order of the query.
            dataOut.setSort(new String[]{"OutDate_"});
        }
        return true;
    }

    /**
     * 设置销售订单结案或反结案，并更新进度与备货状态
     *
     * @return 是否成功
     * @throws DataException 数据更新出现异常时抛出
     */
    public boolean update_finish() throws DataException {
        // Finishes (Value 2) or reopens (Value 0) the listed order lines in one transaction. It
        // also adjusts MRP order demand, writes history, notifies production, pushes the change to
        // ERP, refreshes header progress, and after commit queues order-change messages. A missing
        // OrdH header, a draft or voided line, a missing permission or an unknown Value ends the
        // call before commit.
        try (Transaction tx = new Transaction(this)) {
            if (!SecurityPolice.check(this, "sell.report.process", "finish")) {
                throw new PassportCheckException(Lang.as("\u5bf9\u4e0d\u8d77\uff0c\u60a8\u7684\u64cd\u4f5c\u6743\u9650\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u884c\u6b64\u4f5c\u4e1a\uff01"));
            }
            // Collects every touched order number; countFinishAmount and the UpdateOrd progress
            // and prepare-status refreshes later work from this list.
            var objUpdate = new TStringList();
            var cdsOrdB = new MysqlQuery(this);
            // All MRP deltas collected in the loop are applied together by um.execute() after the
            // loop, in the current year-month book.
            var um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());
            // The fine-grained passport for the same permission path decides separately whether
            // the user may finish (isFinish) and may reopen (isCancel).
            var passport = new PassportRecord(this, "sell.report.process");

            // All headers for the distinct order numbers are loaded once, and each row then
            // locates its header in this set instead of querying again.
            List<String> tbNos = dataIn().records().stream().map(item -> item.getString("TBNo_")).distinct().toList();
            var dsH = new MysqlQuery(this);
            dsH.add("select * from %s", "OrdH");
            dsH.addWhere().eq("CorpNo_", getCorpNo()).in("TBNo_", tbNos).build();
            dsH.open();
            // 6个月
            var endDate = new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toFastDate();
            // 更新指定的订单记录
            dataIn().first();
            // Keyed by order number; holds at most one change entity per order, used after commit
            // to announce orders whose open lines all changed state.
            Map<String, ChangeOrdEntity> map = new HashMap<>();
            // status records whether the call reopens (Value 0) and is read from the record
            // current after first(), so every row is assumed to carry the same Value. It later
            // picks which remaining lines are checked before sending change messages.
            boolean status = dataIn().getInt("Value") == 0;
            while (dataIn().fetch()) {
                // 读取参数
                var tbNo = dataIn().getString("TBNo_");
                var it = dataIn().getInt("It_");
                var finish = dataIn().getInt("Value");
                var finishRemark = dataIn().getString("FinishRemark_");
                // Each row must belong to a header loaded above; an order number missing from OrdH
                // raises a validation error.
                if (!dsH.locate("TBNo_", tbNo)) {
                    throw new DataValidateException(String.format(Lang.as("\u8ba2\u5355 %s \u4e0d\u5b58\u5728\uff01"), tbNo));
                }
                var tbDate = dsH.getFastDate("TBDate_");
                objUpdate.add(tbNo);

                cdsOrdB.clear();
                cdsOrdB.add("select * from %s", "OrdB");
                cdsOrdB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
                cdsOrdB.open();
                DataValidateException.stopRun(String.format(Lang.as("\u8ba2\u5355 %s-%s \u4e0d\u5b58\u5728"), tbNo, it), cdsOrdB.eof());
                // Only effective lines (Final_ true) may change; a draft or voided line makes the
                // whole call fail before anything is committed.
                if (!cdsOrdB.getBoolean("Final_")) {
                    return fail(Lang.as("\u8349\u7a3f\u6216\u4f5c\u5e9f\u72b6\u6001\u7684\u5355\u636e\u4e0d\u5141\u8bb8\u7ed3\u6848"));
                }

                // The old state is kept so that a row sent again with the state it already has
                // does not queue an order-change message.
                var oldFinish = cdsOrdB.getInt("Finish_");
                cdsOrdB.edit();
                cdsOrdB.setValue("Finish_", finish);
                cdsOrdB.setValue("FinishRemark_", finishRemark);
                // A new entity from getOrDefault stays out of the map unless the condition below
                // stores it, so orders with no effective change never send a message.
                var entityOfB = map.getOrDefault(tbNo, new ChangeOrdEntity());

                // Finishing stamps today as the finish date and marks the change as a decrease
                // (num -1) for the change message.
                if (finish == 2) { // 如果结案
                    cdsOrdB.setValue("FinishDate_", new FastDate());
                    entityOfB.setNum(-1);
                } else if (finish == 0) { // 如果反结案
                    // Reopening a fully shipped line (Num_ equal to OutNum_) does not make it open
                    // again: Finish_ becomes 1, or 0 for corp 224005. Only a line with quantity
                    // left becomes open and counts as an increase (num +1).
                    if (cdsOrdB.getDouble("Num_") == cdsOrdB.getDouble("OutNum_")) {
                        if ("224005".equals(getCorpNo())) {
                            cdsOrdB.setValue("Finish_", 0);
                        } else {
                            cdsOrdB.setValue("Finish_", 1);
                        }
                    } else {
                        entityOfB.setNum(1);
                    }
                    cdsOrdB.setValue("FinishDate_", null);
                }
                // An order is queued for a change message only if this line still has unshipped
                // quantity, the change has a direction, and the line really changed state.
                if (cdsOrdB.getDouble("Num_") > cdsOrdB.getDouble("OutNum_") && entityOfB.getNum() != 0 && oldFinish != finish) {
                    map.put(tbNo, entityOfB);
                }
                cdsOrdB.post();

                var partCode = cdsOrdB.getString("PartCode_");
                var cwCode = cdsOrdB.getString("CWCode_");
                // Each line adds one MRP delta for its part and warehouse, dated today; it stays
                // zero unless one of the branches below sets an order quantity.
                MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(partCode);
                data.setCwCode(cwCode);
                // The open quantity moves in or out of MRP order demand; for example 10 ordered
                // and 4 shipped gives 6, subtracted on finish and added back on reopen.
                double ordNum = cdsOrdB.getDouble("Num_") - cdsOrdB.getDouble("OutNum_");
                if (finish == 2) {
                    // This permission is checked after the line edit has been posted, and the
                    // early return leaves the transaction uncommitted.
                    if (!passport.isFinish()) {
                        return fail(Lang.as("\u60a8\u6ca1\u6709\u8ba2\u5355\u7ed3\u6848\u7684\u6743\u9650"));
                    }
                    // MRP demand changes only for lines not excluded from MRP (MRPDisable_ false)
                    // and whose order date falls in the window from the first day of the month six
                    // months back until now. Older orders leave the stock book unchanged.
                    if (!cdsOrdB.getBoolean("MRPDisable_") && tbDate.subtract(Datetime.DateType.Month, endDate) >= 0) {
                        data.setOrdNum(ordNum * -1);
                    }
                    String tempStr = String.format(Lang.as("%s \u5728 %s \u7ed3\u6848\u4e86\u8ba2\u5355 %s-%d\uff0c\u7ed3\u6848\u5907\u6ce8\uff1a%s"), getUserCode(), new Datetime(), tbNo, it, finishRemark);
                    // Finishing is recorded in the one-year history with the user, time, order
                    // number, line and remark.
                    HistoryLevel.Year1.append(this, tempStr);

                    // 消息通知生产单的申请人
                    var makeListB = EntityMany.open(this, Makelistb.class, tbNo);
                    // Only the application user of the first manufacturing-list row for this order
                    // gets the notification; orders with no manufacturing list send nothing.
                    if (makeListB.isPresent()) {
                        var userCode = makeListB.get(0).getAppUser_();
                        new MVDefaultSender(userCode, Lang.as("\u9500\u552e\u8ba2\u5355\u7ed3\u6848\u901a\u77e5\uff1a"), "")
                                .append(Lang.as("\u9500\u552e\u8ba2\u5355 %s-%s \u7ed3\u6848\u901a\u77e5\uff0c"), tbNo, it)
                                .append(Lang.as("\u7ed3\u6848\u6599\u54c1:%s %s %s\uff0c"), partCode, cdsOrdB.getString("Desc_"), cdsOrdB.getString("Spec_"))
                                .append(String.format(Lang.as("\u8bf7\u524d\u5f80\u3010%s\u751f\u4ea7\u8fdb\u5ea6\u8868%s\u3011\u8fdb\u884c\u5904\u7406"), "<a href=\"TFrmProProcess\">", "</a>"))
                                .send(this);
                    }
                } else if (finish == 0) {
                    if (!passport.isCancel()) {
                        return fail(Lang.as("\u60a8\u6ca1\u6709\u8ba2\u5355\u53cd\u7ed3\u6848\u7684\u6743\u9650"));
                    }
                    if (!cdsOrdB.getBoolean("MRPDisable_") && tbDate.subtract(Datetime.DateType.Month, endDate) >= 0) {
                        data.setOrdNum(ordNum);
                    }
                    String tempStr = String.format(Lang.as("%s \u5728 %s \u53cd\u7ed3\u6848\u4e86\u8ba2\u5355 %s-%d\uff0c\u53cd\u7ed3\u6848\u5907\u6ce8\uff1a%s"), getUserCode(), new Datetime(), tbNo, it, finishRemark);
                    HistoryLevel.Year1.append(this, tempStr);
                } else {
                    // Any Value other than 0 or 2 makes the call fail with the order, line and bad
                    // value in the message.
                    return fail(String.format(Lang.as("\u8ba2\u5355 %s-%s \u7ed3\u6848\u72b6\u6001 %d \u9519\u8bef!"), dataIn().getString("TBNo_"), dataIn().getInt("It_"), finish));
                }
            }
            // Runs every queued MRP delta at once; it must come after the loop and before commit
            // so that stock books and line states change together.
            um.execute();
            // Recomputes the header FinishAmount_ from the new line states, so it has to run after
            // all lines are posted.
            countFinishAmount(objUpdate);

            SyncERP sync = new SyncERP(this);
            // 增加更新人及更新日期
            var ds = dataIn();
            // ds is the same DataSet as dataIn(), so the update user and date added here are also
            // sent in the ERP upload below.
            ds.fields().add("UpdateUser_");
            ds.fields().add("UpdateDate_");
            for (ds.first(); !ds.eof(); ds.next()) {
                ds.setValue("UpdateUser_", getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
            }
            // The upload is attempted once more if the first attempt reports failure; the result
            // of the second attempt is not checked.
            var success = sync.upload(dataIn(), "FinishOD", ds);
            if (!success) {
                sync.upload(dataIn(), "FinishOD", ds);
            }
            // Progress and prepare status are recalculated for each touched order inside the
            // transaction, after lines and amounts are final.
            UpdateOrd.updateProcess(this, objUpdate);
            UpdateOrd.updatePrepareStatus(this, objUpdate);
            tx.commit();

            // 订单中已无符合条件的明细时，推送订单变更消息
            if (map.size() > 0) {
                // Runs only after commit, so the query below sees the committed line states.
                var queue = SpringBean.get(QueueChangeOrd.class);
                // When reopening, this finds lines still finished with quantity left; when
                // finishing, it finds lines still open with quantity left.
                var dataSet = EntityMany.open(this, OrdBodyEntity.class, where -> {
                    if (status) {
                        where.in("TBNo_", map.keySet()).neq("Finish_", 0).gt("Num_-OutNum_", 0);
                    } else {
                        where.in("TBNo_", map.keySet()).eq("Finish_", 0).gt("Num_-OutNum_", 0);
                    }
                }).dataSet();
                // An order gets its change message only when none of its open-quantity lines
                // remain in the old state, i.e. the whole order has moved.
                map.forEach((tbNo, entity) -> {
                    if (!dataSet.locate("TBNo_", tbNo)) {
                        queue.appendToLocal(this, entity);
                    }
                });
            }

            return true;
        }
    }

    /**
     * 统计订单结案总金额
     *
     * @param OrdList 订单单号列表
     */
    private void countFinishAmount(TStringList OrdList) {
        // An empty order list returns at once, so no header is touched.
        if (OrdList.count() == 0) {
            return;
        }

        // Duplicates in the list are removed before they go into the IN ranges of the two queries.
        Set<String> items = new HashSet<String>();
        for (String ord : OrdList) {
            items.add(ord);
        }

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("h.CorpNo_", getCorpNo());
        f1.byField("b.Finish_", 2);
        f1.byRange("h.TBNo_", items.toArray(new String[0]));
        // For each order, sums what was never shipped on finished lines (Finish_=2) at the
        // original price; for example 10 ordered, 4 shipped at 2.5 gives 15.
        f1.add("select b.TBNo_,sum((b.Num_-b.OutNum_)*b.OriUP_) as FinishAmount from %s h ", "OrdH");
        f1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='OD'", "OrdB");
        // setOrderText carries the GROUP BY clause, so there is one row per order number.
        f1.setOrderText("group by b.TBNo_");

        var dsB = f1.open();

        // The second query reloads the full headers, so every order in the list is written,
        // including orders with no finished line.
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", getCorpNo());
        f2.byRange("TBNo_", items.toArray(new String[0]));
        f2.add("select * from %s ", "OrdH");

        var dsH = f2.open();
        // Headers with no finished lines get FinishAmount_ 0, which clears an amount left from an
        // earlier finish that was reopened.
        while (dsH.fetch()) {
            dsH.edit();
            if (dsB.locate("TBNo_", dsH.getString("TBNo_"))) {
                dsH.setValue("FinishAmount_", dsB.getDouble("FinishAmount"));
            } else {
                dsH.setValue("FinishAmount_", 0);
            }
            dsH.post();
        }
    }

    /**
     * Extension point called by update_status after an order is voided successfully; the default
     * method does nothing, so a plugin overrides only what it needs.
     */
    public interface Plugin_TAppTranOD_updateStatus extends Plugin {
        /**
         * @param handle 上下文
         * @param tbNo   单号
         */
        default void updateStatus_Recycle_delReviewOD(IHandle handle, String tbNo) {
        }
    }


    /**
     * Changes an order's status through one of three beans (-1 void, 0 back to draft, 1 confirm)
     * while holding a corp-wide lock. After the lock is released, confirming or reverting also
     * queues a sync message for every sync target when the customer has a stock-entrust corp.
     */
    public boolean update_status() throws DataException {
        DataRow headIn = dataIn().head();
        int Status = headIn.getInt("Status_");
        String tbNo = headIn.getString("TBNo_");
        // Starts as an empty DataSet, so if the switch throws no status is read from it; each case
        // replaces it with the bean's result.
        DataSet status = new DataSet();
        // The lock name and key are shared by every OD status change in the same corp, so two
        // status changes in one account run one after the other. A caller waits up to 3000 ms and
        // then gets a WorkingException.
        try (Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), getCorpNo() + "OD")) {
            if (!lock.requestLock(Lang.as("销售订单生效/撤销/作废"), 3000)) {
                throw new WorkingException(lock.message());
            }

            // Each case appends the bean's message to this service's message, so the caller sees
            // the text produced by the bean that ran.
            switch (Status) {
                case -1: { // 作废
                    TAppTranOD_updateStatus3 service = Application.getBean(this, TAppTranOD_updateStatus3.class);
                    status = service.execute(this, dataIn());
                    setMessage(message() + status.message());

                    // The void plugin hook runs only when the void succeeded (state 1).
                    if (status.state() == 1) {
                        PluginFactory.getPlugin(this, Plugin_TAppTranOD_updateStatus.class)
                                .ifPresent(plugin -> plugin.updateStatus_Recycle_delReviewOD(this, tbNo));
                    }
                }
                break;
                case 0: { // 撤销
                    TAppTranOD_updateStatus0 service = Application.getBean(this, TAppTranOD_updateStatus0.class);
                    status = service.execute(this, dataIn());
                    setMessage(message() + status.message());
                }
                break;
                case 1: { // 生效
                    TAppTranOD_updateStatus1 service1 = Application.getBean(this, TAppTranOD_updateStatus1.class);
                    status = service1.execute(this, dataIn());
                    setMessage(message() + status.message());
                    // A confirmation that enters a workflow reports WorkFlow_ to the caller
                    // through the output head.
                    if (status.head().hasValue("WorkFlow_")) {
                        dataOut().head().setValue("WorkFlow_", true);
                    }
                }
                break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(Status));
            }
        }

        // Voiding (-1) never syncs; confirming and reverting sync only when the customer exists
        // and has a stock-entrust corp.
        if (Status > -1) {
            var cusCode = status.head().getString("CusCode_");
            Optional<CusInfoEntity> cus = EntityQuery.findOne(this, CusInfoEntity.class, cusCode);
            if (cus.isEmpty()) {
                // A missing customer or an empty entrust corp returns the status result without
                // sending anything.
                return status.state() > 0;
            }
            var stockEntrustCorpNo = cus.get().getStockEntrustCorpNo_();
            if (Utils.isEmpty(stockEntrustCorpNo)) {
                return status.state() > 0;
            }
            // 送出同步请求
            DataSet syncList = ((ApiMenuSyncSet) CspServer.target(ApiMenuSyncSet.class))
                    .getSyncList(this, TFrmTranOD.class.getSimpleName());
            // An empty sync list sends nothing; otherwise each sync target gets one queue item
            // carrying the order number, the new status and that target's token, service code,
            // corp and user.
            if (!syncList.eof()) {
                QueueSyncOD queue = SpringBean.get(QueueSyncOD.class);
                MessageGroup group = new MessageGroup(this, Lang.as("销售订单同步"));
                // Items are added to one message group and group.next() is called after each
                // addition.
                while (syncList.fetch()) {
                    DataRow row = new DataRow();
                    row.setValue("TBNo_", tbNo).setValue("Status_", Status);
                    row.setValue("token", syncList.getString("sync_token_"));// token
                    row.setValue("sync_code_", syncList.getString("sync_code_"));// 服务代码
                    row.setValue("corp_no_", syncList.getString("corp_no_"));// 客户代码
                    row.setValue("user_code_", syncList.getString("sync_user_"));// 同步账号
                    group.addItem(new QueueItem(queue, row.json()));
                    group.next();
                }
                // start() is called after all targets have been added, so the group is complete
                // before it is started.
                group.start();
            }
        }
        return status.state() > 0;
    }

    /**
     * Sends an order that is in a workflow back to draft: it requires an order number, refuses
     * confirmed and voided orders, releases the workflow, then writes Status_ 0 with the updating
     * user and time.
     */
    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new WorkingException(Lang.as("单号不允许为空"));
        }

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "OrdH");
        SqlWhere dsHWhere = dsH.addWhere();
        dsHWhere.eq("CorpNo_", getCorpNo());
        dsHWhere.eq("TBNo_", tbNo);
        dsHWhere.build();
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        // Confirmed and voided orders are refused before the workflow is released; others are set
        // back to 0.
        if (dsH.getInt("Status_") == 1) {
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        if (dsH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("该单据已作废，不允许撤销"));
        // 解禁工作流
        WorkflowConfig.updateFlowH_B(this, tbNo);

        // The header is updated only after WorkflowConfig has released the workflow, so a failure
        // there leaves the status unchanged; the order lines are not touched.
        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }

    // 找出已生效订单中单价与客户价格等级对应单价不一致的明细
    public DataSet CheckODUP(IHandle handle, DataRow headIn) throws DataValidateException {

        // Returns confirmed order lines in the date range whose OriUP_ differs from the price for
        // the customer's price level. For each kept row, OutUP_ is overwritten with that expected
        // price so callers compare OriUP_ with OutUP_.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.Unit_,b.OriUP_,");
        cdsTmp.add("p.InUP_,p.OutUP_,p.OutUP2_,p.ListUP_,h.CusCode_,c.ShortName_ as CusName_,c.OutUPLevel_");
        cdsTmp.add("from %s h", "OrdH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        cdsTmp.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        cdsTmp.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("h.CorpNo_", getCorpNo());
        where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.TB_", TBType.OD.name());
        where.eq("h.Status_", 1);
        // When history hiding is on, ADay receives the number of days, and orders older than that
        // many days before today are dropped on top of the date range.
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay))
            where.gte("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        where.build();
        // Storage is disabled on the read-only result, so the deletes and value changes below
        // shape only the returned rows.
        cdsTmp.openReadonly().disableStorage();
        while (cdsTmp.fetch()) {
            // The customer's OutUPLevel_ picks the reference price: 0 uses OutUP_, 1 uses OutUP2_,
            // 2 uses ListUP_, and any other level uses InUP_.
            int upLevel = cdsTmp.getInt("OutUPLevel_");
            // Level 0 already compares against OutUP_, so a mismatching row keeps its own value; a
            // matching row is removed.
            if (upLevel == 0) {
                if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("OutUP_")) {
                    cdsTmp.delete();
                    continue;
                } else {
                    cdsTmp.setValue("OutUP_", cdsTmp.getDouble("OutUP_"));
                    continue;
                }
            }
            // For example, level 1 with OriUP_ 9 and OutUP2_ 10 keeps the row and shows 10 as
            // OutUP_.
            if (upLevel == 1) {
                if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("OutUP2_")) {
                    cdsTmp.delete();
                    continue;
                } else {
                    cdsTmp.setValue("OutUP_", cdsTmp.getDouble("OutUP2_"));
                    continue;
                }
            }
            if (upLevel == 2) {
                if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("ListUP_")) {
                    cdsTmp.delete();
                    continue;
                } else {
                    cdsTmp.setValue("OutUP_", cdsTmp.getDouble("ListUP_"));
                    continue;
                }
            }
            // Levels outside 0 to 2 reach this point and compare with the purchase price InUP_.
            if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("InUP_")) {
                cdsTmp.delete();
                continue;
            } else {
                cdsTmp.setValue("OutUP_", cdsTmp.getDouble("InUP_"));
                continue;
            }

        }
        // The result is marked with state 1 even when every row was removed.
        return cdsTmp.setState(1);
    }

    /**
     * Hooks used by download: download_setBodyField runs once before the line loop,
     * download_attachBeforeWhile gets all part codes, the customer and a two-year-back date, and
     * download_addBodyField runs for every line.
     */
    public interface Plugin_TAppTranOD_download extends Plugin {

        /**
         * The only hook with a default body; the map and query passed here are the same objects
         * later given to download_addBodyField.
         */
        default void download_setBodyField(IHandle handle, Map<String, String> map, MysqlQuery ds, String tbNo) {
        }

        void download_addBodyField(IHandle handle, DataRow head, Map<String, String> map, MysqlQuery ds);

        void download_attachBeforeWhile(Set<String> partCodes, String cusCode, Datetime minDate);
    }

    /**
     * Hooks used by createMKH: when plugins exist, createMKH_attachCusInfo replaces the default
     * production customer, and createMKH_attachHead runs last so it can override head values.
     */
    public interface Plugin_TAppTranOD_createMK extends Plugin {

        void createMKH_attachHead(DataRow head, DataSet dataOut);

        DataRow createMKH_attachCusInfo(IHandle handle, DataSet cusInfoDs) throws DataException;
    }

    /**
     * Returns one order for editing or display: the lines joined with part data, and a head that
     * is the OrdH row plus resolved names, optional part images, optional customer part data and
     * plugin fields.
     */
    @DataValidate(value = "TBNo_", message = "错误的调用，订单单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        Optional<Plugin_TAppTranOD_download> plugins = PluginFactory.getPlugin(this, Plugin_TAppTranOD_download.class);

        String tbNo = headIn.getString("TBNo_");

        MysqlQuery query = new MysqlQuery(this);
        // Part description and spec columns come after b.*, so the order line's Desc_ and Spec_
        // may be shadowed by the part master's values in this result.
        query.add("select b.*,pi.Volume_,pi.Weight_,pi.EnDesc_,pi.EnSpec_,pi.Desc_,pi.Spec_ from %s b", "OrdB");
        query.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        SqlWhere queryWhere = query.addWhere();
        queryWhere.eq("b.CorpNo_", getCorpNo());
        queryWhere.eq("b.TBNo_", tbNo);
        queryWhere.build();
        query.open();
        // IsFree_ is not a stored column; it is added here so the loop can set it on every row.
        query.fields().add("IsFree_");

        // The head of the line query is used as the result head, so the header fields travel with
        // the lines.
        DataRow head = query.head();
        MysqlQuery tranh = new MysqlQuery(this);
        tranh.add("select * from %s", "OrdH");
        SqlWhere tranhWhere = tranh.addWhere();
        tranhWhere.eq("CorpNo_", getCorpNo());
        tranhWhere.eq("TBNo_", tbNo);
        tranhWhere.build();
        tranh.open();
        if (tranh.eof()) {
            throw new DataValidateException(String.format(Lang.as("找不到单据编号 %s"), tbNo));
        }
        // A missing header raises an error before this copy, so a head without header fields is
        // never returned.
        head.copyValues(tranh.current());

        // An empty delivery-method code gives an empty name rather than a lookup.
        if (head.hasValue("RDCode_")) {
            BatchCache<ReceiveDispatchEntity> findBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
            head.setValue("RDName_", findBatch.getOrDefault(ReceiveDispatchEntity::getName_, head.getString("RDCode_")));
        } else {
            head.setValue("RDName_", "");
        }
        if (head.hasValue("TemplateNo_")) {
            BatchCache<BusinessTemplateHeadEntity> findBatch = EntityQuery.findBatch(this, BusinessTemplateHeadEntity.class);
            head.setValue("TemplateNo__name", findBatch.getOrDefault(BusinessTemplateHeadEntity::getName_, head.getString("TemplateNo_")));
        }
        // 获取客户
        String cusCode = tranh.getString("CusCode_");
        // One customer cache resolves the order customer, the receiver and the express company
        // (FastCorpNo_), all by short name.
        BatchCache<CusInfoEntity> cusInfos = EntityQuery.findBatch(this, CusInfoEntity.class);
        head.setValue("CusName_", cusInfos.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        head.setValue("RecName_", cusInfos.getOrDefault(CusInfoEntity::getShortName_, tranh.getString("RecCode_")));
        head.setValue("FastName_", cusInfos.getOrDefault(CusInfoEntity::getShortName_, tranh.getString("FastCorpNo_")));
        //部门
        BatchCache<DeptEntity> depts = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = depts.getOrDefault(DeptEntity::getName_, tranh.getString("DeptCode_"));
        head.setValue("DeptName_", deptName);
        //生产线
        String lineName = depts.getOrDefault(DeptEntity::getName_, tranh.getString("LineCode_"));
        head.setValue("LineName_", lineName);
        //业务员
        String salesCode = tranh.getString("SalesCode_");
        // SellsName_ and SalesName_ both carry the salesperson name.
        head.setValue("SellsName_", userList.getName(salesCode));
        head.setValue("SalesName_", userList.getName(salesCode));
        //制单人
        String appUser = tranh.getString("AppUser_");
        head.setValue("AppName", userList.getName(appUser));
        //审核人
        String updateUser = tranh.getString("UpdateUser_");
        head.setValue("UpdateName", userList.getName(updateUser));

        // 捞图
        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        // Images are loaded only when the corp setting asks for them, for the distinct part codes
        // in one batch.
        if (showPartImage) {
            List<String> partCodes = query.records().stream().map(item -> item.getString("PartCode_")).distinct().toList();
            partImage = new PartInfoImage(this, partCodes);
        }
        /*
         * 客户料品及料品备注
         * */
        MongoQuery ds = null;
        // Customer part data (customer model, remark and customer part code) is read from Mongo
        // only when the JiangShan customer plugin is enabled; otherwise ds stays null and the loop
        // skips that block.
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            ds = new MongoQuery(this);
            ds.add("select cusModel_,remark_,CusPartCode_ from %s ", MongoTable.getCusPart());
            ds.add("where corpNo_='%s' and cusCode_='%s' ", getCorpNo(), tranh.getString("CusCode_"));
            ds.open();
        }
        // If the order has no lines, the head is returned without the plugin steps and the
        // per-line loop.
        Set<String> partCodes = query.records().stream().map(item -> item.getString("PartCode_")).collect(Collectors.toSet());
        if (Utils.isEmpty(partCodes)) {
            return query.setOk();
        }
        // The plugin gets the set of part codes, the customer and a date two years back before any
        // line is processed.
        plugins.ifPresent(item -> item.download_attachBeforeWhile(partCodes, cusCode, new Datetime().inc(Datetime.DateType.Year, -2)));

        // LinkedHashMap keeps the order in which plugins add body fields, and that order becomes
        // the comma list in bodyFiled.
        Map<String, String> map = new LinkedHashMap<>();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        plugins.ifPresent(plugin -> plugin.download_setBodyField(handle, map, cdsTmp, tbNo));

        query.first();
        while (query.fetch()) {
            // A missing box quantity is derived from the base quantity when a rate exists; for
            // example Num_ 100 and Rate1_ 12 gives 8.333 after roundTo(…, -3).
            if (query.getDouble("Num1_") == 0 && query.getDouble("Rate1_") != 0) {
                query.setValue("Num1_", Utils.roundTo(query.getDouble("Num_") / query.getDouble("Rate1_"), -3));
            }
            // A line counts as free when it has any spare quantity.
            query.setValue("IsFree_", query.getDouble("SpareNum_") > 0);

            if (partImage != null) {
                query.setValue("ImgUrl_", partImage.getPartImage(query.getString("PartCode_")));
            }
            String partCode = query.getString("PartCode_");
            if (ds != null) {
                if (ds.locate("partCode_", partCode)) {
                    query.setValue("cusModel_", ds.getString("cusModel_"));
                    query.setValue("remark_", ds.getString("remark_"));
                    query.setValue("CusPartCode_", ds.getString("CusPartCode_"));
                }
                // With customer part data present, the head also takes the part code, description
                // and spec of the first line, because later lines find PartCode_ already set.
                if (!head.hasValue("PartCode_")) {
                    head.setValue("PartCode_", partCode);
                    head.setValue("Desc_", query.getString("Desc_"));
                    head.setValue("Spec_", query.getString("Spec_"));
                }
            }
            // The plugin gets the current line, the field map and the plugin query for every line.
            plugins.ifPresent(item -> item.download_addBodyField(this, query.current(), map, cdsTmp));
        }
        // bodyFiled is set only when the plugin query holds rows, and then lists the map keys
        // joined by commas.
        if (!cdsTmp.eof()) {
            head.setValue("bodyFiled", map.keySet().stream().map(Object::toString).collect(Collectors.joining(",")));
        }
        // Storage is disabled on the result, so caller changes to it stay in memory.
        return query.setState(1).disableStorage();
    }

    /**
     * Static helper that returns the PartInfo price column to use for a customer and writes the
     * customer discount into ADiscount. The last-price flag from SalesUnitPriceField goes into a
     * local that is discarded.
     */
    public static String GetUPFieldByCusCode(IHandle AOwner, String ACusCode, Variant ADiscount)
            throws CusNotFindException, DataValidateException {
        Variant GetLastUP = new Variant();

        SalesUnitPriceField upf = new SalesUnitPriceField(AOwner);
        return upf.GetUPFieldByCusCode(ACusCode, ADiscount, GetLastUP);
    }

    // 获取上次交易单价
    public boolean get_OriUP_OrdB() {
        // Returns the customer's last transaction price for a part from confirmed order lines,
        // reading only one row ordered by order number descending.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        String ATBNo = headIn.getString("TBNo_");
        String APartCode = headIn.getString("PartCode_");
        String ACusCode = headIn.getString("CusCode_");

        // With an order number given, only orders whose number sorts before it are used, so
        // editing an order shows the price from earlier orders and not from itself.
        if (!"".equals(ATBNo)) {
            f.byField("h.CorpNo_", getCorpNo());
            // Single quotes in the order number are doubled before it is placed inside the
            // literal.
            f.byParam(String.format("h.TBNo_<N'%s'", ATBNo.replace("'", "''")));
            f.byField("h.CusCode_", ACusCode);
            f.byField("b.PartCode_", APartCode);
            f.byParam("b.Final_=1");
            f.setMaximum(1);

            f.add("select b.OriUP_ ");
            f.add("from %s b ", "OrdB");
            f.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "OrdH");
            f.setOrderText("order by h.TBNo_ desc");
            f.open();
        } else {
            f.byField("h.CorpNo_", getCorpNo());
            f.byField("h.CusCode_", ACusCode);
            f.byField("b.PartCode_", APartCode);
            f.byParam("b.Final_=1");

            f.setMaximum(1);

            f.add("select b.OriUP_ ");
            f.add("from %s b ", "OrdB");
            f.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "OrdH");
            f.setOrderText("order by h.TBNo_ desc");
            f.open();
        }

        // With no earlier line, the call fails with a first-transaction hint instead of returning
        // zero.
        if (f.dataSet().eof()) {
            return this.fail(Lang.as("上次交易价格未找到，请确认是否是第一次交易！"));
        } else {
            dataOut().head().setValue("OriUP_", f.dataSet().getDouble("OriUP_"));
            return true;
        }
    }

    // 删除单身记录
    public boolean deleteBody() throws DataException {

        // Deletes one line by loading the whole order through download, removing the row for It_
        // and saving the rest through the modify service, which compares the set against stored
        // lines.
        try (Transaction tx = new Transaction(this)) {
            String it = dataIn().head().getString("It_");
            if ("".equals(it)) {
                return this.fail(Lang.as("订单单单序不允许为空！"));
            }

            // download fills the head and lines that the modify service needs; an unknown order
            // raises an error here.
            DataSet dataOut = download(this, dataIn().head());
            dataOut.first();

            // Every row matching the given It_ is removed from the set before it is saved.
            while (dataOut.fetch()) {
                if (dataOut.locate("It_", it)) {
                    dataOut.delete();
                }
            }
            TAppTranOD_modify modify = Application.getBean(this, TAppTranOD_modify.class);
            DataSet status = modify.execute(this, dataOut);
            // The transaction commits only when modify reports success, so a failed save leaves
            // the order unchanged.
            if (status.state() > 0) {
                tx.commit();
            }
            return status.state() > 0;
        }
    }

    /**
     * 预收单导入销售订单，由下游进行调用
     */
    public boolean ImportFromCusDA() throws CusNotFindException, DataValidateException, PartNotFindException,
            WorkingException {
        // Builds proposed order lines from a customer's purchase order held in the customer's
        // group account. Prices come from the customer's quote and price history, stock from the
        // part's warehouse, and the call stops if any imported part is disabled.
        DataRow headIn = this.dataIn().head();
        Variant discount = new Variant(), getLastUP = new Variant();
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), "".equals(cusCode));
        // 客户采购单号
        String cusTBNo = headIn.getString("CusPurNo_");
        DataValidateException.stopRun(Lang.as("客户采购单号不允许为空"), "".equals(cusTBNo));
        //查询客户代码对应的集团代码
        String cusVineCorp = TAppCusShareBrand.GetCusVineCorp(this, cusCode);
        // upField names the PartInfo price column for this customer and fills discount and
        // getLastUP; only the column name is used later.
        SalesUnitPriceField upf = new SalesUnitPriceField(this);
        String upField = upf.GetUPFieldByCusCode(cusCode, discount, getLastUP);

        // 取客户的区域管制设置
        MysqlQuery cdsArea = new MysqlQuery(this);
        // cdsArea is filled by GetCusAreaControl and read only when area control is on.
        boolean areaControl = GetCusAreaControl(cusCode, cdsArea);

        // The request sent to the customer's account carries this corp as supplier, the price
        // column and the area-control settings, so the remote side can compute AllowSale_.
        DataRow svrHeadIn = new DataRow();
        svrHeadIn.copyValues(headIn);
        svrHeadIn.setValue("SupCorpNo_", this.getCorpNo());
        svrHeadIn.setValue("UPField", upField);
        svrHeadIn.setValue("AreaControl_", areaControl);
        if (areaControl) {
            svrHeadIn.setValue("CusAreaControl_", cdsArea.getInt("CusAreaControl_"));
            svrHeadIn.setValue("SalesArea_", cdsArea.getString("SalesArea_"));
        }
        DataSet cdsTmp = ErpServer.target(ApiTranOD.class, cusVineCorp).ImportFromCusDA2(this, svrHeadIn.toDataSet());
        // A failed remote call stops here with the remote message.
        DataValidateException.stopRun(cdsTmp.message(), !cdsTmp.isOk());

        // 处理商品报价
        String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
        // With no common customer code, the customer's own code is used, so common-quote lookups
        // fall back to this customer.
        if (Utils.isEmpty(commonCusCode)) {
            commonCusCode = cusCode;
        }
        // All codes are prepared before the loop so price lookups inside it work from data already
        // read.
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
        cdsTmp.forEach(row -> {
            price.prepare(row.getString("Code_"));
        });

        // 判断该采购单中的商品是否有被停用，停用不允许导入采购单
        StringBuilder msg = new StringBuilder();
        BatchCache<PartinfoEntity> part = EntityQuery.findBatch(this, PartinfoEntity.class);

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            dataOut().append();
            if (areaControl)
                dataOut().setValue("AllowSale_", cdsTmp.getInt("AllowSale_") == 1);
            else
                dataOut().setValue("AllowSale_", true);

            // Every code returned by the customer's account must exist in this account's PartInfo,
            // because the Optional is read without a check.
            PartinfoEntity entity = part.get(cdsTmp.getString("Code_")).get();
            // Used_ 2 marks a disabled part; these are collected as "[desc，spec，code]，" entries
            // and reported together after the loop.
            if (entity.getUsed_() == 2) {
                msg.append(String.format("[%s，%s，%s]，", entity.getDesc_(), entity.getSpec_(), cdsTmp.getString("Code_")));
            }
            // GoodUP_ is the list price from the customer's price column; an unrecognised column
            // name falls back to the VIP price.
            if ("InUP_".equals(upField))
                dataOut().setValue("GoodUP_", entity.getInUP_());
            else if ("OutUP_".equals(upField))
                dataOut().setValue("GoodUP_", entity.getOutUP_());
            else if ("OutUP2_".equals(upField))
                dataOut().setValue("GoodUP_", entity.getOutUP2_());
            else if ("ListUP_".equals(upField))
                dataOut().setValue("GoodUP_", entity.getListUP_());
            else
                dataOut().setValue("GoodUP_", entity.getVipUP_());
            dataOut().setValue("CusPurNo_", cdsTmp.getString("TBNo_"));
            dataOut().setValue("CusPurIt_", cdsTmp.getString("It_"));
            dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            dataOut().setValue("Desc_", entity.getDesc_());
            dataOut().setValue("Spec_", entity.getSpec_());
            dataOut().setValue("Unit_", entity.getUnit_());
            dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));
            dataOut().setValue("Num1_", cdsTmp.getDouble("Num1_"));
            dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));

            // 按以下价格优先顺序取值
            double oriUP = price.of(cdsTmp.getString("Code_"))
                    .orGetCCPrice(cdsTmp.getDouble("Num_"))
                    .orGetCommonCCPrice(cdsTmp.getDouble("Num_"))
                    .orGetLastPrice()
                    .orGetBasePrice()
                    .orElse(dataOut().getDouble("GoodUP_"));
            // OriUP_ takes the first non-zero price in this order: customer quote by quantity,
            // common-customer quote by quantity, last price, base price, and finally GoodUP_.
            dataOut().setValue("OriUP_", oriUP);

            // The discount is OriUP_/GoodUP_ rounded with -2, for example 8 over 10 gives 0.8; a
            // zero list price gives 1.
            if (dataOut().getDouble("GoodUP_") != 0) {
                dataOut().setValue("Discount_",
                        Utils.roundTo(dataOut().getDouble("OriUP_") / dataOut().getDouble("GoodUP_"), -2));
            } else {
                dataOut().setValue("Discount_", 1);
            }
            // The customer's required receive date becomes the line delivery date.
            dataOut().setValue("OutDate_", cdsTmp.getFastDate("ReceiveDate_"));
            dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
            dataOut().setValue("UPControl_", 0); // 价格管制
            dataOut().setValue("CWCode_", entity.getCWCode_());
            // Current stock is read for the part's default warehouse set on the line just above.
            dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"), dataOut().getString("CWCode_")));
        }

        // contentEquals on the empty string is true only when no part was disabled, so any
        // disabled part stops the import with the whole list in the message.
        DataValidateException.stopRun(String.format(Lang.as("商品 %s 已被停用，不允许导入采购单，请通知下游进行处理后，再执行此操作！"), msg),
                !"".contentEquals(msg));
        return true;
    }

    /**
     * 将在线订货单转为销售订单
     */
    public boolean importFromOE() throws DataException {
        // Turns an online order (TranDEH/TranDEB) into sales-order data. It refuses orders already
        // converted, marks the online order as received, returns its head and lines with stock,
        // notifies the ordering customer, and logs the event in history and Mongo, all in one
        // transaction.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        // The online order number is required before any query runs.
        DataValidateException.stopRun(Lang.as("调用错误，在线订货单号不允许为空！"), "".equals(tbNo));

        try (Transaction tx = new Transaction(this)) {
            //查询客户的订货单号 ^确认是否已被下过订单
            BuildQuery checkQuery = new BuildQuery(this);
            // An online order counts as converted when any OrdH row carries it as CusOrdNo_ and is
            // not voided (Status_ other than -1).
            checkQuery.byField("CorpNo_", getCorpNo());
            checkQuery.byField("CusOrdNo_", tbNo);
            checkQuery.add("select * from %s ", "OrdH");
            MysqlQuery cdsTmp1 = checkQuery.open();
            cdsTmp1.first();
            while (cdsTmp1.fetch()) {
                if (cdsTmp1.getInt("Status_") != -1) {
                    return fail(Lang.as("此单已被抛转成销售订单，不允许重复操作！"));
                }
            }

            // 查询订货单单头
            BuildQuery headQuery = new BuildQuery(this);
            headQuery.byField("CorpNo_", this.getCorpNo());
            headQuery.byField("TBNo_", tbNo);
            headQuery.add("select * from %s ", "TranDEH");
            headQuery.open();
            // The second open() result is the dataset used from here on; its current row is the
            // online order head.
            MysqlQuery cdsTranH = headQuery.open();
            dataOut().head().copyValues(cdsTranH.current());
            // Process_ 1 on the online order records that this account has received it.
            cdsTranH.edit();// 更新状态表示该张单已收到，当前公司已处理
            cdsTranH.setValue("Process_", 1);
            cdsTranH.post();
            //查询订货单下的所有商品
            BuildQuery bodyQuery = new BuildQuery(this);
            // The lines are joined with PartInfo for description, units, price control, status and
            // warehouse.
            bodyQuery.byField("b.CorpNo_", this.getCorpNo());
            bodyQuery.byField("b.TBNo_", tbNo);
            bodyQuery.add("select b.*,");
            // 同时返回商品的详细信息及仓别编号
            bodyQuery.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_,pi.BoxNum_,pi.UPControl_,pi.Used_,pi.CWCode_");
            bodyQuery.add("from %s b", "TranDEB");
            bodyQuery.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ",
                    "PartInfo");
            MysqlQuery cdsTranB = bodyQuery.open();
            // The online order lines become the output lines; stock is added to them below.
            dataOut().appendDataSet(cdsTranB);
            dataOut().first();

            // 是否显示可用库存
            boolean available = AvailableStockOption.isOn(this);
            // With per-line warehouses on, each line's part warehouse is used; otherwise one
            // warehouse applies to all lines, the user's default outbound warehouse or, if that is
            // empty, the corp default.
            boolean enableCW = EnableTranDetailCW.isOn(this);
            String defaultCW = "";
            if (!enableCW) {
                defaultCW = Application.getBean(LocalDefaultWHOut.class).getValue(this);
                if ("".equals(defaultCW))
                    defaultCW = DefaultCWCode.getString(this);
            }
            while (dataOut().fetch()) {
                String cwCode = enableCW ? dataOut().getString("CWCode_") : defaultCW;
                // A disabled part (Used_ 2) aborts the whole conversion, so the Process_ mark
                // above is not committed.
                if (dataOut().getInt("Used_") == 2) {// 商品已停用则不允许生成订单
                    throw new DataValidateException(
                            String.format(Lang.as("商品 %s[%s]已被停用，不允许生成销售订单！"),
                                    dataOut().getString("PartCode_"),
                                    dataOut().getString("Desc_") + "," + dataOut().getString("Spec_")));
                }
                // Stock_ shows available quantity when the available-stock option is on, otherwise
                // on-hand quantity.
                if (available) {
                    // 获取当前商品的可用数量
                    dataOut().setValue("Stock_", GetStockDetail.getAvaiNum(this, dataOut().getString("PartCode_"), cwCode));
                } else {// 显示在库数量
                    dataOut().setValue("Stock_", GetStockDetail.getStockNum(this, dataOut().getString("PartCode_"), cwCode));
                }
            }

            // 发送消息给客户，通知订货单已被接收
            String corpNo = cdsTranH.getString("CorpNo_");
            String cusCorpNo = cdsTranH.getString("CusCorpNo_");
            String userCode = cdsTranH.getString("AppUser_");
            // 下单用户属于本公司时，改为通知客户帐套的第一个用户
            String tempCorp = userCode.substring(0, 6);
            if (tempCorp.equals(this.getCorpNo())) {
                userCode = UserTool.getFirstUserCode(this, cusCorpNo, true);
            }

            // The message is addressed to the chosen user in the customer's account.
            MessageQueue queue = new MessageQueue(userCode);
            queue.setCorpNo(cusCorpNo);
            String shortName = ourInfoList.getShortName(corpNo);
            queue.setSubject(Lang.as("在线采购单【%s】已被上游【%s】接收"), tbNo, shortName);
            queue.append(Lang.as("单据日期：%s "), cdsTranH.getFastDate("TBDate_"));
            queue.append("<br />");
            queue.append(Lang.as("订货单号：%s "), tbNo);
            queue.append("<br />");
            // getDouble with -2 rounds the total amount shown in the message.
            queue.append(Lang.as("总金额：%s "), cdsTranH.getDouble("TOriAmount_", -2));
            queue.append("<br />");
            String remark = cdsTranH.getString("Remark_");
            queue.append(Lang.as("订货说明：%s"), "".equals(remark) ? Lang.as("(空)") : remark);
            queue.append("<br />");
            // The link opens the online order modify page for this order number.
            UrlRecord url = new UrlRecord();
            url.setName(Lang.as("点击查看")).setSite("TFrmTranDE.modify").putParam("tbNo", tbNo);
            queue.append(String.format("%s<a href=\"%s\">%s</a>", Lang.as("订货明细："), url.getUrl(), url.getName()));
            queue.send(this);

            // 记录日志
            String tempStr = String.format(Lang.as("%s 将在线订货单【%s】生成销售订单"), getUserCode(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);

            // 记录日志
            MongoQuery mongo = new MongoQuery(this);
            // Mongo keeps one document per corp and online order number, with the message log in
            // the message_ child set.
            mongo.add("select * from %s", MongoTable.getTranDEH());
            mongo.add("where corpNo_='%s' and tbNo_='%s' ", this.getCorpNo(), tbNo);
            mongo.open();
            DataSet dataLog = new DataSet();
            // A missing document is created with its keys; an existing one keeps its earlier
            // messages, which are copied into dataLog before the new entry is added.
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
            dataLog.setValue("userCode_", getUserCode());
            // userName_ is filled with the user code as well.
            dataLog.setValue("userName_", getUserCode());
            String bookName = ourInfoList.getShortName(corpNo);
            tempStr = String.format(Lang.as("供应商【%s】已接收您的订单，正在备货"), bookName);
            dataLog.setValue("content_", tempStr);
            mongo.setChildDataSet("message_", dataLog);
            // The Mongo write happens before the SQL commit; an error from post() stops the call
            // before tx.commit().
            mongo.post();
            tx.commit();
        }

        return true;
    }

    /**
     * Builds new order lines from an existing order for a given customer and warehouse. Lines are
     * priced at the customer's PartInfo price column times the customer's discount, with stock
     * read per line.
     */
    public boolean CopyFromCusOD() throws CusNotFindException, DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        Variant discount = new Variant();

        String cusCode = headIn.getString("CusCode_");
        String cwCode = headIn.getString("CWCode_");
        String copyOdNo = headIn.getString("TBNo_");

        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));
        DataValidateException.stopRun(Lang.as("仓别代码不允许为空！"), Utils.isEmpty(cwCode));
        DataValidateException.stopRun(Lang.as("被复制的订单编号不允许为空！"), Utils.isEmpty(copyOdNo));

        // With per-line warehouses on, stock is read from each part's warehouse; otherwise from
        // the warehouse passed in CWCode_.
        boolean cwCtrl = EnableTranDetailCW.isOn(this);
        String upField = GetUPFieldByCusCode(this, cusCode, discount);
        // A customer discount of 0 is treated as 1, so prices are never multiplied to zero by a
        // missing discount.
        if (discount.getDouble() == 0) {
            discount.setValue(1.0d);
        }

        BuildQuery query = new BuildQuery(this);
        query.byField("b.CorpNo_", getCorpNo());
        query.byField("b.TBNo_", copyOdNo);
        query.add("select b.PartCode_,b.CusPart_,pi.CWCode_,pi.Desc_,pi.Spec_,");
        query.add("pi.Unit_,b.Num_,b.SpareNum_,b.Unit1_,b.Rate1_,b.Num1_,b.BoxOriUP_,b.BoxOriAmount_,");
        // The customer's price column is selected as OriUP_, so the copied order's own prices are
        // not reused.
        query.add("pi.%s as OriUP_,", upField);
        query.add("pi.UPControl_ from %s b ", "OrdB");
        query.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        MysqlQuery cdsTmp = query.open();

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            dataOut().append();
            dataOut().setValue("Code_", cdsTmp.getString("PartCode_"));
            dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("Num1_", cdsTmp.getDouble("Num1_"));
            dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
            dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));
            // For example a column price of 20 with discount 0.9 gives OriUP_ 18, while GoodUP_
            // keeps 20.
            dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_") * discount.getDouble());
            dataOut().setValue("Discount_", discount.getDouble());
            dataOut().setValue("BoxOriAmount_", cdsTmp.getDouble("BoxOriAmount_"));
            dataOut().setValue("BoxOriUP_", cdsTmp.getString("BoxOriUP_"));
            // GoodUP_ holds the undiscounted price from the customer's column.
            dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_")); // 价格管制
            // Stock is looked up in the chosen warehouse, but CWCode_ on the line is always the
            // part's own warehouse.
            dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), cwCtrl ? cdsTmp.getString("CWCode_") : cwCode));
            dataOut().setValue("CWCode_", cdsTmp.getString("CWCode_"));
            dataOut().post();
        }
        return true;
    }

    // 按条码查找商品，并按客户取价方式返回单价与折扣
    public boolean InputFromBarcode() throws CusNotFindException, DataValidateException, PartNotFindException, WorkingException {
        // Looks up one product by barcode, box code, ID code or old barcode and returns a single
        // line priced for the customer. A barcode shared by two products, or not found, returns
        // true with nothing in dataOut.
        final Variant Discount = new Variant();
        Variant GetLastUP = new Variant();
        DataRow headIn = this.dataIn().head();

        String cusCode = headIn.getString("CusCode_");
        String Barcode = headIn.getString("Barcode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));
        SalesUnitPriceField upf = new SalesUnitPriceField(this);
        // Discount and GetLastUP are filled here; GetLastUP decides whether the customer's last
        // price is used.
        String UPField = upf.GetUPFieldByCusCode(cusCode, Discount, GetLastUP);

        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        // Backslashes and single quotes are escaped because the barcode is placed inside SQL
        // literals.
        String safeBarcode = Barcode.replace("\\", "\\\\").replace("'", "''");
        f.byParam(String.format("pi.IDCode_='%s' or BoxCode_='%s' or pi.Barcode_='%s' or pi.OldBarcode_='%s'", safeBarcode, safeBarcode, safeBarcode, safeBarcode));
        f.byParam("pi.Used_<2");//停用产品不查询
        // Reading at most two rows is enough to tell a unique match from an ambiguous one.
        f.setMaximum(2); //检索结果大于1需另写处理逻辑
        f.add("select pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        f.add("pi.%s as OriUP_,pi.SupCode_,", UPField);
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.AllowDiscount_ ");
        f.add("from %s pi ", "PartInfo");
        MysqlQuery cdsTmp = f.open();

        //客户最后售价
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
        // Last prices are prepared only when the customer uses them.
        if (GetLastUP.getBoolean()) {
            cdsTmp.forEach((rs) -> {
                price.prepare(rs.getString("Code_"));
            });
        }

        //只找到一笔记录
        if (cdsTmp.size() == 1) {
            // Output is produced only for exactly one match.
            this.dataOut().append();
            this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            this.dataOut().setValue("AllowDiscount_", cdsTmp.getInt("AllowDiscount_"));      //是否允许选择折扣
            // A scan of the box code fills the box quantity; any other code counts one unit.
            if (cdsTmp.getString("BoxCode_").equals(Barcode))
                this.dataOut().setValue("Num_", cdsTmp.getDouble("BoxNum_"));
            else
                this.dataOut().setValue("Num_", 1);
            this.dataOut().setValue("SpareNum_", 0);

            this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            // With last-price mode, a non-zero last price wins and the discount is derived from
            // it. For example last price 45 and GoodUP_ 50 gives 0.9; a zero last price falls back
            // to the list price times the discount.
            if (GetLastUP.getBoolean()) {
                double LastUP = price.of(cdsTmp.getString("Code_")).orGetLastPrice().get();
                if (LastUP == 0) {
                    this.dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));
                    this.dataOut().setValue("Discount_", Discount.getDouble());
                } else {
                    this.dataOut().setValue("OriUP_", LastUP);
                    // A zero list price cannot give a ratio, so the customer discount is shown
                    // instead.
                    if (this.dataOut().getDouble("GoodUP_") != 0)
                        this.dataOut().setValue("Discount_", Utils.roundTo(LastUP / this.dataOut().getDouble("GoodUP_"), -4));
                    else
                        this.dataOut().setValue("Discount_", Discount.getDouble());
                }
            } else {
                // For example list price 50 and discount 0.8 gives 40, rounded with -4.
                this.dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));
                this.dataOut().setValue("Discount_", Discount.getDouble());
            }
            this.dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));

            // With a warehouse given, stock is for that warehouse; without one it is the corp
            // total.
            if (headIn.hasValue("CWCode_")) {
                this.dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"), headIn.getString("CWCode_")));
            } else {
                this.dataOut().setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTmp.getString("Code_")));
            }
        }
        return true;
    }

    //按条件查询订单明细，并带出库存与按供应商折扣计算的进价
    public boolean Search_ODToDA() throws SupNotFindException {
        // Lists order lines for purchasing: each row carries stock, the part's purchase price
        // times the supplier discount and, for manufacturing orders, the quantity still to
        // purchase.
        DataRow headIn = this.dataIn().head();

        String supCode = headIn.getString("SupCode_");
        // The supplier must exist; its discount applies to every purchase price below.
        SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));
        double Discount = supInfo.getDiscount_();

        // Report options decide below whether purchase prices may be shown.
        ReportOptions app = new ReportOptions(this);

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // Any value in isMK switches the search from sales orders (OD) to manufacturing orders
        // (MK).
        if (headIn.hasValue("isMK")) {
            f.byField("H.TB_", TBType.MK.name());
        } else {
            f.byField("H.TB_", TBType.OD.name());
        }
        if (headIn.hasValue("CusCode_"))
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"H.ManageNo_"}, headIn.getString("ManageNo_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("B.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("B.It_", headIn.getInt("It_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"B.PartCode_", "B.Desc_", "B.Spec_", "B.Remark_", "H.Remark_"}, headIn.getString("SearchText_"));
        f.byField("H.Final_", 1);
        // With the OEM plugin on, lines that already have an unfinished purchase line (Finish_<2)
        // referring to them are left out.
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
            f.byParam(String.format("not exists (select * from %s where CorpNo_='%s' and ODNo_=B.TBNo_ and ODIt_=B.It_ and Finish_<2)", "PurB", this.getCorpNo()));
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        f.add("select H.TBDate_,H.TBNo_,B.It_,B.PartCode_,B.Desc_,B.Spec_,B.Remark_,B.OutNum_,B.CWCode_,B.OutDate_,");
        f.add("B.Unit_,B.Num_,B.SpareNum_,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,pi.InUP_,pi.UPControl_,");
        f.add("B.MakeNum_,B.Num_ as PurNum_,H.ManageNo_");
        f.add("from %s H", "OrdH");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "OrdB");
        f.add("inner join %s pi on H.CorpNo_=pi.CorpNo_ and B.PartCode_=pi.Code_", "PartInfo");
        f.setOrder("order by B.TBNo_,B.It_,H.TBDate_");
        MysqlQuery cdsTmp = f.open();

        // When purchase prices are hidden, GoodUP_, Discount_ and InUP_ are all set to 0.
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        while (cdsTmp.fetch()) {
            this.dataOut().append();
            this.dataOut().current().copyValues(cdsTmp.current());
            this.dataOut().setValue("Stock_", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), cdsTmp.getString("CWCode_")));

            if (showInUP) {
                this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("InUP_"));
                this.dataOut().setValue("Discount_", Discount);
                // For example InUP_ 12 with supplier discount 0.95 gives 11.4, rounded with -4.
                this.dataOut().setValue("InUP_", Utils.roundTo(cdsTmp.getDouble("InUP_") * Discount, -4));
            } else {
                this.dataOut().setValue("GoodUP_", 0);
                this.dataOut().setValue("Discount_", 0);
                this.dataOut().setValue("InUP_", 0);
            }

            // For manufacturing orders, DBNum_ is the quantity on confirmed purchase lines tied to
            // this order line and PurNum_ is MakeNum_ minus it. For example 100 to make and 30
            // purchased leaves 70; a query one row per result row.
            if (headIn.hasValue("isMK")) {
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select sum(b.Num_) as Num_ from %s b", "PurB");
                ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
                SqlWhere where = ds.addWhere();
                where.eq("b.CorpNo_", this.getCorpNo());
                where.eq("b.ODNo_", cdsTmp.getString("TBNo_"));
                where.eq("b.ODIt_", cdsTmp.getString("It_"));
                where.eq("b.PartCode_", cdsTmp.getString("PartCode_"));
                where.eq("h.Status_", 1);
                where.build();
                ds.openReadonly();
                this.dataOut().setValue("DBNum_", ds.getDouble("Num_"));
                this.dataOut().setValue("PurNum_", cdsTmp.getDouble("MakeNum_") - ds.getDouble("Num_"));
            }
        }
        return true;
    }

    // 返回订单对应的客户订单号
    public boolean Get_CusOrdNo() throws TBNoNotFindException {
        // Returns the customer order number of one order.
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // This method reads the head key "TBNo" without the trailing underscore.
        String TBNo = headIn.getString("TBNo");
        cdsTmp.add("select CusOrdNo_ from %s where CorpNo_=N'%s' and TBNo_=N'%s'", "OrdH", this.getCorpNo(),
                TBNo.replace("\\", "\\\\").replace("'", "''"));
        cdsTmp.open();
        // An unknown order raises TBNoNotFindException instead of returning an empty value.
        if (cdsTmp.eof()) {
            throw new TBNoNotFindException(TBNo);
        }
        this.dataOut().head().setValue("CusOrdNo", cdsTmp.getString("CusOrdNo_"));
        return true;
    }

    /**
     * Lists confirmed sales-order headers with the customer short name and user names.
     */
    @Deprecated
    public boolean Search_CusOD() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", true);
        f.byField("h.TB_", TBType.OD.name());
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("CusOrdNo_"))
            f.byField("h.CusOrdNo_", headIn.getString("CusOrdNo_"));
        // Without the show-all-customers option, only the caller's own orders are listed; the same
        // rule is applied again below for both cases.
        if (!ShowAllCus.isOn(this))
            f.byField("h.AppUser_", this.getUserCode());
        if (headIn.hasValue("AppUser_"))
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        //判断是否权限查看所有客户
        if (ShowAllCus.isOn(this)) {
            // With show-all on, the AppUser_ from the input is applied as an exact filter.
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("h.AppUser_", this.getUserCode());
        }

        // 关联客户资料取客户简称
        f.add("select h.*,c.ShortName_ as CusName_ ");
        f.add("from %s h ", "OrdH");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        MysqlQuery cdsTmp = f.open();
        DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), cdsTmp.eof());
        // Three user names are added per row: creator, last updater and salesperson.
        while (cdsTmp.fetch()) {
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", userList.getName(appUser));

            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", userList.getName(updateUser));

            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName", userList.getName(salesCode));
        }
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Returns the raw lines of one order, and stops with an error when there are none.
     */
    @Deprecated
    public boolean Download_ODDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.add("select It_,PartCode_,CusPart_,Desc_,Spec_,Unit_,Num_,");
        f.add("SpareNum_,OriUP_,OriAmount_,OutDate_,Remark_ ");
        f.add("from %s ", "OrdB");
        // The order number is escaped for backslashes and single quotes because it is placed in
        // the WHERE text.
        f.add("where CorpNo_=N'%s' and TBNo_=N'%s'", this.getCorpNo(),
                headIn.getString("TBNo_").replace("\\", "\\\\").replace("'", "''"));
        MysqlQuery cdsTmp = f.open();
        DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), cdsTmp.eof());
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Returns, for one customer and date range, the latest price paid for each product, with list
     * price, the customer's level price and stock. Optional filters cover brand, class, list price
     * and stock, and the result can be paged.
     */
    public DataSet Search_ODDetail(IHandle handle, DataRow headIn) throws DataException {
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), !headIn.hasValue("CusCode_"));
        // Both ends of the date range are required.
        DataValidateException.stopRun(Lang.as("时间范围不允许为空！"), !headIn.hasValue("TBDate_From") || !headIn.hasValue("TBDate_To"));
        String cusCode = headIn.getString("CusCode_");
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("h.TB_", TBType.OD.name());
        f.byField("h.CusCode_", cusCode);
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("SearchText_")) {
            // The search text has "*" removed, is turned into a condition by
            // TAppPartStock.AddSearch, and goes through Utils.copy before being added as a
            // parameter.
            String SQLCmd = TAppPartStock.AddSearch("p", Utils.replace(headIn.getString("SearchText_"), "*", ""));
            f.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
        }
        if (headIn.hasValue("Brand_"))
            f.byField("p.Brand_", headIn.getString("Brand_"));
        // Paging needs both values; for example page 3 of 20 reads from offset 40.
        if (headIn.hasValue("PageNo_") && headIn.hasValue("MaxRecord_")) {
            int pageNo = headIn.getInt("PageNo_");
            int maxRecord = headIn.getInt("MaxRecord_");
            f.setMaximum(maxRecord);
            f.setOffset((pageNo - 1) * maxRecord);
        }
        if (headIn.hasValue("Stock_"))
            f.byParam("ps.Stock_<>0 ");
        if (headIn.hasValue("ListUP_From") && headIn.hasValue("ListUP_To"))
            f.byBetween("p.ListUP_", headIn.getDouble("ListUP_From"), headIn.getDouble("ListUP_To"));
        if (headIn.hasValue("Class1_"))
            f.byField("p.Class1_", headIn.getString("Class1_"));
        // Class2_ and Class3_ accept comma-separated lists and become IN ranges, unlike Class1_,
        // which is an exact match.
        if (headIn.hasValue("Class2_"))
            f.byRange("p.Class2_", headIn.getString("Class2_").split(","));
        if (headIn.hasValue("Class3_"))
            f.byRange("p.Class3_", headIn.getString("Class3_").split(","));
        f.byField("h.Final_", true);
        // 读取客户信息
        CusInfoEntity cusInfo = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode)
                .orElseThrow(() -> new CusNotFindException(cusCode));

        // The name of the customer's price-level enum is used as the PartInfo column selected as
        // GoodUP_.
        String UPField = cusInfo.getOutUPLevel_().name();
        f.add("select p.Brand_,p.Code_,p.Desc_,p.Spec_,p.Unit_,");
        f.add("p.BoxUnit_ as Unit1_,p.BoxNum_ as Rate1_,p.LowerShelf_,");
        f.add("p.ListUP_,p.%s as GoodUP_,ps.Stock_,b.OriUP_,h.TBDate_ ", UPField);
        f.add("from %s h ", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        f.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_ ", "PartInfo");
        f.add("inner join %s ps on p.CorpNo_=ps.CorpNo_ and p.Code_=ps.Code_ ", "PartStock");
        // Sorting by code, then newest date and newest update, puts each product's most recent
        // line first.
        f.setOrder("order by p.Code_,h.TBDate_ desc,h.UpdateDate_ desc");
        DataSet dataSet = f.openReadonly().disableStorage();

        // 每个商品只保留最近一笔
        DataSet dataOut = new DataSet();
        // Keeps the first row of each code run, which the sort makes the latest sale; paging
        // therefore applies to lines before this reduction.
        String code = "";
        while (dataSet.fetch()) {
            if (!code.equals(dataSet.getString("Code_"))) {
                code = dataSet.getString("Code_");
                dataOut.append().copyRecord(dataSet.current(), new String[]{});
            }
        }
        return dataOut.setOk();
    }

    /**
     * Builds print data for an order: a head with customer, receiver contact and address, report
     * texts, user names and a QR link, plus lines with remarks, box and volume totals and optional
     * images. Hidden sales prices print as 0.
     */
    public boolean getDetailData() throws WorkingException {
        DataRow headIn = dataIn().head();
        ReportOptions app = new ReportOptions(this);
        // 订单主档
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        // 读取订单单头
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBDate_,TBNo_,CusCode_,Status_,ManageNo_,DeptCode_,");
        cdsTmp.add("OutDate_,AppUser_,SPCode_,Remark_,RecCode_,SalesCode_,ExRate_,Currency_");
        cdsTmp.add("from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", getCorpNo(), Utils.safeString(tbNo));
        cdsTmp.openReadonly();
        // A missing header leaves the head empty but lines are still read below.
        if (!cdsTmp.eof()) {
            // The receiver's contact data is used when RecCode_ is set, otherwise the ordering
            // customer's.
            String recCode;
            if (!"".equals(cdsTmp.getString("RecCode_")))
                recCode = cdsTmp.getString("RecCode_");
            else
                recCode = cdsTmp.getString("CusCode_");

            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Mobile_,Tel1_,Email_,Fax_,FreightWay_");
            cdsAddr.add("from %s where CorpNo_='%s' and Code_='%s'", "cusinfo", getCorpNo(), Utils.safeString(recCode));
            cdsAddr.openReadonly();

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("Status_", cdsTmp.getInt("Status_"));
            cdsTranH.setValue("OutDate_", cdsTmp.getFastDate("OutDate_"));

            // 客户简称、全称：shortname_对应短名；name_对应全称
			BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
			// CusName_ holds the short name and CusFullName_ the full name, both from the same
			// cache.
			cdsTranH.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_")));
			cdsTranH.setValue("CusFullName_", cl.getOrDefault(CusInfoEntity::getName_, cdsTmp.getString("CusCode_")));
			
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Currency_", cdsTmp.getString("Currency_"));
            cdsTranH.setValue("ExRate_", cdsTmp.getString("ExRate_"));

            // 地址相关信息
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("Mobile_", cdsAddr.getString("Mobile_"));
            cdsTranH.setValue("Email_", cdsAddr.getString("Email_"));
            cdsTranH.setValue("Fax_", cdsAddr.getString("Fax_"));

            cdsTranH.setValue("FreightWay_", cdsAddr.getString("FreightWay_"));

			// For corp 184022 the RecCode_ print field holds the department name instead of the
			// receiver code.
			if ("184022".equals(getCorpNo())) {
				BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
				String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
				cdsTranH.setValue("RecCode_", deptName);
            } else {
                cdsTranH.setValue("RecCode_", recCode);
            }
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            // The fixed phone is printed when present; otherwise the mobile number.
            if (!"".equals(cdsAddr.getString("Tel1_")))
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            else
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));

            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("HeadRemark", app.getReportTranBCHead());
            // Date_ combines the order date and delivery date as "order/delivery".
            cdsTranH.setValue("Date_", cdsTranH.getFastDate("TBDate_") + "/" + cdsTranH.getFastDate("OutDate_"));
            cdsTranH.setValue("FootRemark", app.getReportTranBCFoot());

			String userCode = getUserCode();
			// PrintUser_, AppUser_ and SalesCode_ hold names, not codes, in the print data.
			cdsTranH.setValue("PrintUser_", userList.getName(userCode));
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", userList.getName(appUser));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesCode_", userList.getName(salesCode));
            // A non-empty promotion code is printed as a fixed promotion-order label.
            if ("".equals(cdsTmp.getString("SPCode_")))
                cdsTranH.setValue("SPCode_", "");
			else
				cdsTranH.setValue("SPCode_", Lang.as("促销订单"));
		}
		
		// 读取订单明细
		cdsTmp.clear();
        // Lines are read with the same query object after clear(), so the header row from above is
        // no longer available here.
        cdsTmp.add("select b.CorpNo_,b.TBNo_,b.It_,b.PartCode_,pi.Class1_,pi.Class2_,b.CusPart_,b.Desc_,b.Spec_,");
		cdsTmp.add("b.Unit_,b.Num_,b.OutDate_,b.OutNum_,b.SpareOut_,b.RetNum_,b.OriUP_,b.OriAmount_,b.SpareNum_,");
		cdsTmp.add("b.Remark_,b.CWCode_,b.CurStock_,b.CusPurNo_,b.CusPurIt_,b.MakeNum_,pi.Option_,b.Num1_,b.Rate1_,");
		cdsTmp.add("pi.Remark_ as PRemark,pi.BoxUnit_,pi.ListUP_,pi.BoxNum_,pi.Volume_,b.GoodUP_,pi.Brand_ from %s b",
				"OrdB");
		cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
		cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), Utils.safeString(tbNo));
		cdsTmp.openReadonly();

        // Images are loaded in one batch for the distinct part codes when the corp setting is on.
        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        if (showPartImage) {
			List<String> partCodes = cdsTmp.records().stream()
					.map((item) -> item.getString("PartCode_"))
					.distinct()
					.toList();
            partImage = new PartInfoImage(this, partCodes);
        }

        // The spec-into-remark option is read once for the whole order.
        var concatRemarkSpec = CorpConfig.printODConcatRemarkSpec(this);
        // Each line copies a fixed list of fields; the adjustments below change only the printed
        // copy.
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "PartCode_", "Class1_", "Class2_", "Desc_", "Spec_",
                    "Unit_", "Num_", "Num1_", "Rate1_", "SpareNum_", "OutDate_", "Remark_", "CWCode_", "CurStock_", "CusPurNo_",
					"CusPurIt_", "MakeNum_", "Option_", "ListUP_", "BoxNum_", "OriUP_", "OriAmount_", "BoxUnit_",
					"PRemark", "Brand_");

			// 特殊需求
			if (cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_") && cdsTmp.getDouble("SpareNum_") > 0) {
                // A line whose whole quantity is spare prints with a gift prefix on its remark.
                cdsTranB.setValue("Remark_", Lang.as("赠品：") + cdsTmp.getString("Remark_"));
            }

            // With sales prices hidden, both price and amount print as 0.
            if (app.getShowOutUP() == UserPriceControlEnum.upHide) { // 不打印单价
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);
            }

            // For corp 184022 the Class2_ column shows the part remark and SpareNum_ shows the
            // Stock_ field of the line query.
            if ("184022".equals(getCorpNo())) {
                cdsTranB.setValue("Class2_", cdsTmp.getString("PRemark"));
                cdsTranB.setValue("SpareNum_", cdsTmp.getDouble("Stock_"));
            }

            // Two corps print the part remark appended to the line remark.
            if ("181029".equals(getCorpNo()) || "222012".equals(getCorpNo())) {
                cdsTranB.setValue("Remark_", cdsTranB.getString("Remark_") + cdsTmp.getString("PRemark"));
            }

            if (partImage != null)
                cdsTranB.setValue("PDFImageUrl_", partImage.getPartImage(cdsTmp.getString("PartCode_")));

			// The spec-concat option rebuilds Remark_ from the raw line spec and remark, so it
			// replaces the gift prefix and corp appends made above.
			if (concatRemarkSpec && !"".equals(cdsTmp.getString("Spec_"))) {
				cdsTranB.setValue("Remark_", cdsTmp.getString("Spec_") + "," + cdsTmp.getString("Remark_"));
			}

            // 装箱数、体积
			double boxNum = cdsTmp.getDouble("BoxNum_") == 0 ? 1 : cdsTmp.getDouble("BoxNum_");

            // A zero box quantity counts as 1; for example 25 units in boxes of 12 give 2.08,
            // printed as 3 boxes.
            double totalBoxNum = cdsTmp.getDouble("Num_") / boxNum;
            cdsTranB.setValue("TotalBoxNum_", Math.ceil(totalBoxNum));

            // Volume is boxes times the part volume, also rounded up; for example 2.08 boxes of
            // 0.5 gives 1.04, printed as 2.
            double totalVolume = totalBoxNum * cdsTmp.getDouble("Volume_");
            cdsTranB.setValue("TotalVolume_", Math.ceil(totalVolume));

            cdsTranB.setValue("CorpNo_", getCorpNo());
            cdsTranB.post();
        }

        // The QR link is created after the lines; if creation fails it is an empty string.
        String qrUrl = this.createQRCode(this, tbNo, "TFrmTranOD.modify");
        cdsTranH.setValue("QRCode_", qrUrl);

        return true;
    }

    /**
     * Registers a one-year, long-lived QR code on the central server that carries the corp, order
     * number and page URL, and returns the short link, or an empty string on failure.
     */
    private String createQRCode(IHandle handle, String tbNo, String tranUrl) {
        QRCodeEntity qrEntity = new QRCodeEntity();
        qrEntity.setCorpNo_(this.getCorpNo());
        // The QR payload is JSON with corp_no_, tb_no_ and tran_url_.
        qrEntity.setData_(DataRow.of("corp_no_", this.getCorpNo(), "tb_no_", tbNo, "tran_url_", tranUrl).json());
        qrEntity.setName_(Lang.as("销售订单二维码"));
        qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
        qrEntity.setIsLong_(true);
        qrEntity.setOrder_(tbNo);
        qrEntity.setClass_("FrmSpecialDecoder");// 特殊：适用全部的特殊解码
        DataRow qrHeadIn = new DataRow().loadFromEntity(qrEntity);

        // elseThrow raises on a remote failure, and isFail is checked as well; the failure branch
        // logs the request and returns an empty link.
        DataSet svrQR = CspServer.target(ApiQRCode.class).create(this, qrHeadIn).elseThrow();
        if (svrQR.isFail()) {
            log.error("销售订单二维码生成失败 {}", svrQR.message(), new KnowallException()
                    .add("headIn", qrHeadIn.json()));
            return "";
        }

        String qrcode = svrQR.getString("code_");
        String qrUrl = "";
        // No link is built when the server returns an empty code.
        if (Utils.isNotEmpty(qrcode)) {
            var config = SpringBean.get(MyConfig.class);
            // The link is the configured external address with "/i" appended, then a dot and the
            // code.
            var build = UrlRecord.builder(String.join("/", config.external(), "i")).build().getUrl();
            qrUrl = String.join(".", build, qrcode);
        }
        return qrUrl;
    }

    /**
     * Lists confirmed order lines with stock planning figures and computes for each the quantity
     * that must be made or bought (ReqNum_), optionally keeping only rows that need something.
     */
    public boolean SearchODInfo() throws DataValidateException {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("h.TB_", TBType.OD.name());
        f.byField("h.Final_", 1);
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("WHCode_"))
            f.byField("h.WHCode_", headIn.getString("WHCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        // ToMK_ selects lines by scheduling flag.
        if (headIn.hasValue("ToMK_")) // 需排程商品
            f.byField("b.ToMK_", headIn.getInt("ToMK_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // 没有生产排程
		if (headIn.hasValue("MakePlan"))
			f.byParam("h.Process_<>2");
		// 订单完成，行完成
		if (headIn.hasValue("Finish_"))
			f.byParam("b.Finish_<>2 and b.MKFinish_<>2");
		// 已下推计划
		if (headIn.hasValue("MKNos_")) {
			// MKNos_ true keeps lines fully pushed to plans (Num_ not above ODToMKNum_); false
			// keeps lines with quantity still to push.
			if (headIn.getBoolean("MKNos_")) {
				f.byParam("b.Num_-b.ODToMKNum_<=0");
			} else {
				f.byParam("b.Num_-b.ODToMKNum_>0");
			}
		}
		// Part stock figures (stock, ordered, purchasing, making, planned, max and warning) and
		// box purchasing settings come with each line.
		f.add("select b.*,ps.Stock_,ps.OrdNum_,ps.PurNum_,ps.MakeNum_ as MakeNum,ps.PlanNum_,ps.MaxStock_,ps.WarnNum_,");
		f.add("pi.BoxPurchase_,pi.BoxNum_ from %s b", "OrdB");
		f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
		f.add("inner join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_", "PartStock");
		f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
		f.setOrderText("order by h.TBNo_,b.It_");
		MysqlQuery cdsODInfo = f.openReadonly();
		DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), cdsODInfo.eof());
		// An empty result stops with an error; otherwise the rows are copied into dataOut and
		// edited there.
		dataOut().appendDataSet(cdsODInfo);
        // 计算需求數量
        while (dataOut().fetch()) {
            // 需排程數量
            dataOut().setValue("RemainNum", dataOut().getDouble("Num_") - dataOut().getDouble("ODToMKNum_"));
            // 需求數量
            double num1, num2, balanceNum, reqNum = 0;
            // Supply is stock plus purchasing plus making.
            num1 = dataOut().getDouble("Stock_") + dataOut().getDouble("PurNum_") + dataOut().getDouble("MakeNum");
            // Demand is warning stock plus ordered plus planned.
            num2 = dataOut().getDouble("WarnNum_") + dataOut().getDouble("OrdNum_") + dataOut().getDouble("PlanNum_");
            // For example supply 10+5+0=15 and demand 5+20+0=25 gives balance -10.
            balanceNum = num1 - num2;
            // Only a shortfall creates a requirement; a balance of zero or more leaves ReqNum_ at
            // 0.
            if (balanceNum < 0) {
                // The requirement refills to max stock above the warning level plus the shortfall;
                // with MaxStock_ 30 that is 30-5+10=35.
                reqNum = dataOut().getDouble("MaxStock_") - dataOut().getDouble("WarnNum_") - balanceNum;
                // For parts bought by the box with a box quantity above 1, the requirement is
                // rounded to whole boxes.
                if (dataOut().getBoolean("BoxPurchase_")) {
                    double boxNum = dataOut().getDouble("BoxNum_");
					if (boxNum > 1) {
						// With a max stock set it rounds down (35 in boxes of 12 gives 24);
						// without one it rounds up (5 gives 12), so the max is not passed but some
						// need is always covered.
						if (dataOut().getDouble("MaxStock_") != 0) {
							reqNum = Utils.trunc(reqNum / boxNum) * boxNum;
						} else {
							reqNum = Utils.ceil(reqNum / boxNum) * boxNum;
						}
					}
                }
            }
            dataOut().setValue("ReqNum_", reqNum);
            // filterReqNum_ true removes rows whose requirement is zero.
            if (headIn.exists("filterReqNum_") && headIn.getBoolean("filterReqNum_")) { // 只显示需求数大于0的数据
                if (reqNum == 0) {
                    dataOut().delete();
                }
            }
            // A ReqNum threshold removes rows whose requirement is at or below it.
            if (headIn.hasValue("ReqNum")) {
                if (reqNum <= headIn.getDouble("ReqNum")) { // 只显示需求数大于指定需求数的数据
                    dataOut().delete();
                }
            }
		}
		return true;
	}

    /**
     * Builds backorder print data for one order: a head with customer, receiver contact and user
     * names, plus lines still owed with owed quantity and amount.
     */
    public boolean getDetailData_BackOD() {
        ReportOptions app = new ReportOptions(this);
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery cdsAddr = new MysqlQuery(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        String ODNo = headIn.getString("TBNo_");
        //主单
        cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,");
        cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_");
        cdsTmp.add("from %s h", "OrdH");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", this.getCorpNo(), ODNo);
        cdsTmp.open();
        // A missing header leaves the head empty; lines are still read.
        if (!cdsTmp.eof()) {
            String RecCode;
            // Receiver contact data comes from RecCode_ when set, otherwise from the customer.
            if (!"".equals(cdsTmp.getString("RecCode_")))
                RecCode = cdsTmp.getString("RecCode_");
            else
                RecCode = cdsTmp.getString("CusCode_");
            //收货地址
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_");
            cdsAddr.add("from %s", "cusinfo");
            cdsAddr.add("where CorpNo_=N'%s' and Code_=N'%s'", this.getCorpNo(), RecCode);
            cdsAddr.open();

            //主表填充
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("RecCode_", RecCode);
            cdsTranH.setValue("RecName", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));

            if (!"".equals(cdsAddr.getString("Tel1_")))
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            else
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
            cdsTranH.setValue("PrintUser_", this.getUserCode());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName", userList.getName(salesCode));
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", userList.getName(appUser));
        }

        //订单子表
        cdsTmp.clear();
        cdsTmp.add("select It_,PartCode_,Desc_,Spec_,Unit_,OriUP_,Remark_,");
        cdsTmp.add("SpareNum_,SpareOut_,OutNum_,Num_,Num1_,Unit1_,Rate1_");
        cdsTmp.add("from %s", "OrdB");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), ODNo);
        // Only effective, unfinished lines that are not fully shipped are printed.
        cdsTmp.add("and OutNum_<Num_ and Finish_<2 and Final_=1");
        cdsTmp.open();
        while (!cdsTmp.eof()) {
            cdsTranB.append();
            cdsTranB.setValue("It_", cdsTmp.getInt("It_"));
            cdsTranB.setValue("TBNo_", ODNo);
            cdsTranB.setValue("PartCode_", cdsTmp.getString("PartCode_"));
            cdsTranB.setValue("Desc_", cdsTmp.getString("Desc_"));
            cdsTranB.setValue("Spec_", cdsTmp.getString("Spec_"));
            cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            cdsTranB.setValue("Num1_", cdsTmp.getDouble("Num1_"));
            cdsTranB.setValue("OutNum_", cdsTmp.getDouble("OutNum_"));
            // Spare quantities print in parentheses and zero prints empty, which makes these
            // columns strings.
            if (cdsTmp.getDouble("SpareNum_") != 0)
                cdsTranB.setValue("SpareNum_", "(" + Utils.floatToStr(cdsTmp.getDouble("SpareNum_")) + ")");
            else
                cdsTranB.setValue("SpareNum_", "");
            if (cdsTmp.getDouble("SpareOut_") != 0)
                cdsTranB.setValue("SpareOut_", "(" + Utils.floatToStr(cdsTmp.getDouble("SpareOut_")) + ")");
            else
                cdsTranB.setValue("SpareOut_", "");
            cdsTranB.setValue("Remark_", cdsTmp.getString("Remark_"));
            //赠品说明
            if (cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_")
                    && cdsTmp.getDouble("OutNum_") < cdsTmp.getDouble("Num_")
                    && cdsTmp.getDouble("SpareNum_") > 0) {
                // A line that is all spare and not fully shipped prints with a gift prefix.
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTmp.getString("Remark_"));
            }
            cdsTranB.setValue("Unit_", cdsTmp.getString("Unit_"));
            cdsTranB.setValue("Unit1_", cdsTmp.getString("Unit1_"));
            // The owed quantity is ordered minus shipped.
            cdsTranB.setValue("OweNum_", cdsTmp.getDouble("Num_") - cdsTmp.getDouble("OutNum_"));
            // The owed box quantity subtracts shipped units converted to boxes; for example Num1_
            // 10, 24 shipped and Rate1_ 12 gives 8.
            cdsTranB.setValue("OweNum1_", cdsTmp.getDouble("Num1_") -
                    Utils.roundTo(cdsTmp.getDouble("OutNum_") / cdsTmp.getDouble("Rate1_"), -4));
            cdsTranB.setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
            // The owed amount leaves out unshipped spare units; for example 100 ordered, 40
            // shipped, 10 spare and 0 spare shipped gives 50 units times price.
            cdsTranB.setValue("OweAmount_", (cdsTmp.getDouble("Num_") - cdsTmp.getDouble("OutNum_")
                            - cdsTmp.getDouble("SpareNum_") + cdsTmp.getDouble("SpareOut_")) *
                    cdsTmp.getDouble("OriUP_"));

            // With sales prices hidden, both price and owed amount print as 0.
            if (app.getShowOutUP() == UserPriceControlEnum.upHide) {
                cdsTranB.setValue("OriUP_", 0);
                cdsTranB.setValue("OweAmount_", 0);
            }
            cdsTmp.next();
        }
        return true;
    }

    //是否启用客户区域限销
    public boolean GetCusAreaControl(String ACusCode, MysqlQuery cdsArea) {
        // Loads the customer's area-control level and sales area into the caller's query and
        // reports whether the customer is under area control (CusAreaControl_ above 0); callers
        // read the two fields from that query afterwards.
        boolean Result = false;
        cdsArea.add("select CusAreaControl_,SalesArea_");
        cdsArea.add("from %s", "cusinfo");
        // The filter CusAreaControl_>0 makes an unrestricted customer return no row, so the result
        // is false.
        cdsArea.add("where CorpNo_=N'%s' and Code_=N'%s' and CusAreaControl_>0", this.getCorpNo(), ACusCode);
        cdsArea.open();
        if (!cdsArea.eof())
            Result = true;
        return Result;
    }

    /**
     * Returns the Detail_ text of one order line, or fails when the line does not exist.
     */
    public boolean get_Ord_Detail() {

        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", headIn.getString("TBNo_"));
        f.byField("It_", headIn.getInt("It_"));
        f.add("select Detail_ from %s", "OrdB");
        MysqlQuery cdsTmp = f.open();
        // The failure message reports the TBNo_ and It_ from the input.
        if (cdsTmp.eof()) {
            return this.fail(String.format(Lang.as("订单 %s-%s 不存在, 请确认!"), headIn.getString("TBNo_"), headIn.getInt("It_")));
        } else {
            this.dataOut().head().setValue("Detail_", cdsTmp.getString("Detail_"));
            return true;
        }
    }

    /**
     * Saves Detail_ on one order line; the line is found by the head key "TBNo" while the message
     * reports TBNo_.
     */
    public boolean save_Ord_Detail() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", headIn.getString("TBNo"));
        f.byField("It_", headIn.getInt("It_"));
        f.add("Select Detail_ from %s", "OrdB");
        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.eof()) {
            return this.fail(String.format(Lang.as("订单 %s-%s 不存在, 请确认!"), headIn.getString("TBNo_"), headIn.getInt("It_")));
        } else {
            // Only the Detail_ column is selected, so only that value is written.
            cdsTmp.edit();
            cdsTmp.setValue("Detail_", headIn.getString("Detail_"));
            cdsTmp.post();
            return true;
        }
    }

    //获取订单ERPID_
    public boolean get_OrdH_ErpID() {
        // Returns the ERP identifier of an effective order; an empty number or an order that is
        // not effective fails.
        DataRow headIn = this.dataIn().head();
        if ("".equals(headIn.getString("TBNo_")))
            return this.fail(Lang.as("订单单号不允许为空，请确认！"));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select ERPID_ from %s where CorpNo_=N'%s' and TBNo_=N'%s' and Final_=1",
                "OrdH", this.getCorpNo(), headIn.getString("TBNo_"));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            this.dataOut().head().setValue("ERPID_", cdsTmp.getString("ERPID_"));
            return true;
        } else {
            return this.fail(Lang.as("当前订单号不存在，请确认！"));
        }
    }

    /**
     * Records the ERP control state and, optionally, the management number on an order header.
     */
    public boolean Update_OrdH() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        String TBNo = headIn.getString("TBNo_");
        int Status = headIn.getInt("ERPControl_");
        //检查单号
        if ("".equals(TBNo))
            return this.fail(Lang.as("错误的调用方式：订单号不允许为空！"));
        cdsTmp.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s'",
                "OrdH", this.getCorpNo(), TBNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTmp.edit();
            // A state of 0 also issues a new ERPID_ GUID; any other state keeps the existing
            // identifier.
            if (Status != 0) {
                cdsTmp.setValue("ERPControl_", Status);
            } else {
                cdsTmp.setValue("ERPControl_", Status);
                cdsTmp.setValue("ERPID_", Utils.newGuid());
            }
            // exists (not hasValue) is checked, so an empty ManageNo_ in the input still
            // overwrites the stored value.
            if (headIn.exists("ManageNo_"))
                cdsTmp.setValue("ManageNo_", headIn.getString("ManageNo_"));
            cdsTmp.post();
            return true;
        } else {
            return this.fail(String.format(Lang.as("单据%s未找到，同步失败，请确认！"), TBNo));
        }
    }

    //更新子表库别信息
    public boolean Update_WHCode() {
        // Sets WHCode_ on the order lines matching the given order and line number.
        DataRow headIn = this.dataIn().head();
        if ("".equals(headIn.getString("TBNo_")))
            return this.fail(Lang.as("当前订单单号未找到，请确认！"));
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", headIn.getString("TBNo_"));
        f.byField("It_", headIn.getInt("It_"));
        f.add("select * from %s", "OrdB");
        MysqlQuery cdsOrdB = f.open();
        // Every matching row is updated.
        while (!cdsOrdB.eof()) {
            cdsOrdB.edit();
            cdsOrdB.setValue("WHCode_", headIn.getString("WHCode_"));
            cdsOrdB.post();
            cdsOrdB.next();
        }
        return true;
    }

    //更新订单头处理状态
    public boolean UpdateODProcess() {
        //0=新增,1=处理中,2=处理完毕
        int process;
        // Recalculates the header progress state: 2 when every line counted is finished or when
        // none is counted, 1 when some quantity was shipped, otherwise 0.
        DataRow headIn = this.dataIn().head();
        // This method takes the corp number from the input instead of the session, so it can
        // update another account's order.
        String corpNo = headIn.getString("CorpNo_");
        String tbNo = headIn.getString("TBNo_");
        if ("".equals(tbNo))
            return this.fail(Lang.as("订单单号不允许为空，请确认！"));
        process = 0;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // Count_ is the number of lines, Total_ the number not in Finish_ 0, and OutNum_ the
        // shipped total.
        cdsTmp.add("select count(*) as Count_,");
        cdsTmp.add("sum(case Finish_ when 0 then 0 else 1 end) as Total_,sum(OutNum_) as OutNum_");
        cdsTmp.add("from %s b", "OrdB");
        cdsTmp.add("where CorpNo_=N'%s' and TBNo_=N'%s' and", corpNo, tbNo);
        // Only lines whose part has UPControl_>=0 are counted.
        cdsTmp.add("exists(select Code_ from %s where CorpNo_=N'%s' and b.PartCode_=Code_ and UPControl_>=0)",
                "PartInfo", corpNo);
        cdsTmp.open();
        //是否有产品未出货
        if (cdsTmp.getInt("Count_") > 0) {
            // For example 3 lines all finished gives 2, while 3 lines with 1 finished and 5 units
            // shipped gives 1.
            if (cdsTmp.getInt("Total_") == cdsTmp.getInt("Count_"))
                process = 2;
            else if (cdsTmp.getInt("OutNum_") > 0)
                process = 1;
        } else {//没有产品明细时，订单状态改为2=处理完毕
            // An order with no counted lines is treated as done.
            process = 2;
        }
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", corpNo);
        f.byField("TBNo_", tbNo);
        f.add("select * from %s", "OrdH");
        MysqlQuery cdsOrdH = f.open();
        while (!cdsOrdH.eof()) {
            // The header is written only when its progress changes.
            if (cdsOrdH.getInt("Process_") != process) {
                cdsOrdH.edit();
                cdsOrdH.setValue("Process_", process);
                cdsOrdH.post();
            }
            cdsOrdH.next();
        }
        return true;
    }

    //取订单资料及收货联系信息
    public boolean ODCopyToBC_1() throws TBNoNotFindException, DataValidateException, ServiceExecuteException {

        // Returns order header data needed to copy an order into a shipping document, with the
        // receiver and express names, the salesperson and the resolved contact. Corp 212017 also
        // gets receivable balance and coupon figures.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if ("".equals(tbNo))
            return this.fail(Lang.as("订单单号不允许为空！"));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        //订单资料
        cdsTmp.add("select oh.CusCode_,oh.SalesCode_,oh.PayType_,oh.CashAmount_,oh.BankName_,oh.BankAmount_,");
        cdsTmp.add("oh.FastCorpNo_,oh.FastAmount_,oh.RecCode_,oh.FreightWay_,oh.WHCode_,oh.Logistics_,oh.FastMail_,");
        cdsTmp.add("ci.ShortName_ as RecName_,co.ShortName_ as FastName_,oh.Remark_,oh.ManageNo_,oh.Currency_,");
        cdsTmp.add("oh.Process_,ci.TaxRate_,oh.AddressCode_,oh.RDCode_,oh.OrderNo_ from %s oh", "OrdH");
        // An inner join on the receiver means an order whose RecCode_ has no customer record is
        // reported as not found.
        cdsTmp.add("inner join %s ci on ci.CorpNo_=oh.CorpNo_ and ci.Code_=oh.RecCode_", "cusinfo");
        // The express company is left-joined, so a missing one only leaves FastName_ empty.
        cdsTmp.add("left join %s co on co.CorpNo_='%s' and co.CorpNo_=oh.CorpNo_ and co.Code_=oh.FastCorpNo_", "cusinfo", this.getCorpNo());
        cdsTmp.add("where oh.CorpNo_='%s' and oh.TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTmp.open();

        if (cdsTmp.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        this.dataOut().head().copyValues(cdsTmp.current());
        this.dataOut().head().setValue("SalesName_", userList.getName(cdsTmp.getString("SalesCode_")));

        //取出应收余额及优惠券信息
        if ("212017".equals(this.getCorpNo())) {
            // Only corp 212017 loads the receivable end balance for the customer and currency.
            double endAmount = FinanceTools.getAREndAmount(this, cdsTmp.getString("CusCode_"), cdsTmp.getString("Currency_"));
            MysqlQuery ds = new MysqlQuery(this);
            // Lines with part code {09} are read with their amount negated, giving the coupon
            // amount already used on the order.
            ds.add("select OriAmount_*-1 as Amount from %s", "OrdB");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), tbNo, "{09}");
            ds.open();

            // A separate bean instance runs getCusOweAmount, so its dataIn and dataOut do not mix
            // with this call's.
            TAppTranOD obj = Application.getBean(this, TAppTranOD.class);
            obj.dataIn().head().setValue("CusCode_", cdsTmp.getString("CusCode_"));
            obj.getCusOweAmount();
            this.dataOut().head().setValue("CouponAmount_", obj.dataOut().head().getDouble("CouponAmount_"));
            // A non-zero balance is returned with its sign flipped.
            this.dataOut().head().setValue("EndAmount_", endAmount == 0 ? 0 : -endAmount);
            this.dataOut().head().setValue("UseCoupon_", ds.eof() ? 0 : ds.getDouble("Amount"));
        }

        // Contact data is added last because it depends on RecCode_ and AddressCode_ already being
        // in the output head.
        getContactInfo(this.dataOut());

        return true;
    }

    /**
     * Fills area, address, contact and phone in the head from the receiver customer. When an
     * address code is set and found in Mongo, those receiving-address fields are used instead.
     */
    private void getContactInfo(DataSet dataOut) throws DataValidateException {
        String cusCode = dataOut.head().getString("RecCode_");
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select * from %s ", "cusinfo");
        cdsCus.add("where CorpNo_='%s' and Code_='%s' ", this.getCorpNo(), cusCode);
        cdsCus.open();
        // The receiver must exist in cusinfo; otherwise a validation error stops the call.
        DataValidateException.stopRun(Lang.as("客户资料不存在"), cdsCus.eof());

        DataRow row = new DataRow();
        row.copyValues(cdsCus.current());

        // An address code points to one entry in the customer's Mongo receiving_ list, matched on
        // code_.
        if (dataOut.head().hasValue("AddressCode_")) {
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s'", this.getCorpNo());
            mongo.add("and cusCode_='%s'", cusCode);
            mongo.open();
            if (!mongo.eof() && mongo.current().hasValue("receiving_")) {
                DataSet childDataSet = mongo.getChildDataSet("receiving_");
                // On a match, the area, address and contact fields replace the cusinfo values, and
                // Tel1_ is cleared.
                if (childDataSet.locate("code_", dataOut.head().getString("AddressCode_"))) {
                    row.setValue("Area1_", childDataSet.getString("Area1_"));
                    row.setValue("Area2_", childDataSet.getString("Area2_"));
                    row.setValue("Area3_", childDataSet.getString("Area3_"));
                    row.setValue("Area4_", childDataSet.getString("Area4_"));
                    row.setValue("Area5_", childDataSet.getString("Area5_"));
                    row.setValue("Address_", childDataSet.getString("address_"));
                    row.setValue("Contact_", childDataSet.getString("contact_"));
                    row.setValue("Tel_", childDataSet.getString("mobile_"));
                    row.setValue("Tel1_", null);
                }
            }
        }

        // Area and contact fields are copied whether they came from cusinfo or from the Mongo
        // address.
        dataOut.head().setValue("Area1_", row.getString("Area1_"));
        dataOut.head().setValue("Area2_", row.getString("Area2_"));
        dataOut.head().setValue("Area3_", row.getString("Area3_"));
        dataOut.head().setValue("Area4_", row.getString("Area4_"));
        dataOut.head().setValue("Area5_", row.getString("Area5_"));
        dataOut.head().setValue("Address_", row.getString("Address_"));
        dataOut.head().setValue("Contact_", row.getString("Contact_"));

        // Tel_ starts as the fixed phone, or the mobile number when there is no fixed phone.
        if (!"".equals(row.getString("Tel1_")))
            dataOut.head().setValue("Tel_", row.getString("Tel1_"));
        else
            dataOut.head().setValue("Tel_", row.getString("Mobile_"));


        // With both numbers present, different numbers are joined as "fixed/mobile" and equal ones
        // appear once.
        if (!"".equals(row.getString("Tel1_")) && !"".equals(row.getString("Mobile_"))) {
            if (!row.getString("Tel1_").equals(row.getString("Mobile_")))
                dataOut.head().setValue("Tel_", row.getString("Tel1_") + "/" + row.getString("Mobile_"));
            else
                dataOut.head().setValue("Tel_", row.getString("Mobile_"));
        }

        //只放联系人的手机号码
        if ("181018".equals(this.getCorpNo())) {
            // Corp 181018 always shows only the mobile number.
            dataOut.head().setValue("Tel_", row.getString("Mobile_"));
        }

    }

    /**
     * 通过条码导入
     */
    public boolean T5ImportBarCode() throws CusNotFindException, DataValidateException {
        // Turns scanned barcodes into document lines, each input row holding Barcode_ and Num_,
        // and the document type decides the rules. AE uses purchase prices and counts stock, AB
        // uses purchase prices, and any other type uses the customer's price column and discount.
        String UPField = "";
        Variant Discount = new Variant();
        DataRow rowIn = dataIn().head();

        // 开始处理条码资料
        String tb = rowIn.getString("TB_");
        // Each type requires its own party code: department for AE, supplier for AB, customer
        // otherwise. Only the customer case loads a price column.
        if (tb.equals(TBType.AE.name())) {
            String CusCode = rowIn.getString("DeptCode_");
            if ("".equals(CusCode)) {
                return fail(Lang.as("部门代码不允许为空！"));
            }
        } else if (tb.equals(TBType.AB.name())) {
            String CusCode = rowIn.getString("SupCode_");
            if ("".equals(CusCode)) {
                return fail(Lang.as("供应商代码不允许为空！"));
            }
        } else {
            String CusCode = rowIn.getString("CusCode_");
            if ("".equals(CusCode)) {
                return fail(Lang.as("客户代码不允许为空！"));
            }
            UPField = GetUPFieldByCusCode(this, CusCode, Discount);

        }
        // Rows are processed in order; repeated barcodes add to the same output line in each
        // helper.
        dataIn().first();
        while (dataIn().fetch()) {
            String barCode = dataIn().getString("Barcode_");
            double orderNum = dataIn().getDouble("Num_");
            if (tb.equals(TBType.AE.name()))
                GetInputAEBarCode(barCode, orderNum);
            else if (tb.equals(TBType.AB.name())) {
                GetInputABBarCode(barCode, orderNum);
            } else {
                // UPField and the discount are the customer values loaded above.
                GetInputBarCode(barCode, UPField, dataIn().getDouble("Num_"), Discount.getDouble());
            }
        }
        return true;
    }

    // 修改制令数量及计划状态
    public boolean Save_ODMakeNum() throws DataException {
        // Changes the manufacturing quantity and plan status of one effective order line and moves
        // the difference through the MRP stock book.
        ErrorListException err = new ErrorListException();
        DataRow rowIn = dataIn().head();
        String tbNo = rowIn.getString("TBNo_");
        int it = rowIn.getInt("It_");
        double newNum = rowIn.getDouble("MakeNum_");
        int planStatus = rowIn.getInt("PlanStatus_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TBNo_", tbNo);
        f.byField("It_", it);
        // Only effective lines qualify; a missing line throws an ErrorListException with the order
        // and line.
        f.byField("Final_", 1);
        f.add("select * from %s", "OrdB");
        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.eof()) {
            throw err.add(Lang.as("%s - %d 当前资料异常，请检查!"), tbNo, it);
        }

        // 如果已有入库数量则不可修改
        DataValidateException.stopRun(Lang.as("此制令存在入库数量，不允许变更制令数量"),
                cdsTmp.getDouble("InNum_") != 0);

        // 如果是直接根据订单制令,则制令数量只能改为订单数量或修改为0
        String partCode = cdsTmp.getString("PartCode_");
        // The old quantity is read before the edit so the MRP delta can be computed.
        double oldNum = cdsTmp.getDouble("MakeNum_");
        double num = cdsTmp.getDouble("Num_");

        // When the order number starts with "OD", the quantity may only become the ordered
        // quantity or 0.
        if (TBType.OD.name().equals(Utils.copy(tbNo, 1, 2))) {
            DataValidateException.stopRun(Lang.as("按订单生产时，制令数量只允许修改为订单数量，或修改为0！"),
                    newNum != num && newNum != 0);
        }

        // 更新备查库存
        UpdateManager um = new UpdateManager(this);
        // The stock book entry is dated today in the current year-month.
        um.setBookMonth(new Datetime().getYearMonth());
        um.addBook(new StockTotalBook());
        MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
        data.setDate(new FastDate());
        data.setPartCode(partCode);
        data.setCwCode(cdsTmp.getString("CWCode_"));

        // The delta is new minus old; for example 50 to 80 adds 30 and 50 to 0 subtracts 50.
        if (newNum > oldNum) {
            data.setMakeNum(newNum - oldNum);
        } else {
            data.setMakeNum((oldNum - newNum) * -1);
        }
        // The book is updated before the line is saved, both in the caller's context.
        um.execute();

        // 更新制令数量
        cdsTmp.edit();
        // The new quantity and plan status are written together.
        cdsTmp.setValue("MakeNum_", newNum);
        cdsTmp.setValue("PlanStatus_", planStatus);
        cdsTmp.post();
        // checkErrors runs last; only the not-found case above adds to this error list.
        err.checkErrors();
        return true;
    }

    // 判断此订单是否存在未生效的出货单
    public boolean search_ExistBC() {
        // Reports in Exist whether any draft, unconfirmed shipping line refers to the order.
        DataRow rowIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);

        String tbNo = rowIn.getString("TBNo_");
        if ("".equals(tbNo)) {
            return fail(Lang.as("错误的调用方式，销售订单单号不允许为空，请确认！"));
        }

        // 取出此订单未生效的出货明细
        f.byField("b.CorpNo_", getCorpNo());
        // Shipping lines point to the order through OrdNo_.
        f.byField("b.OrdNo_", tbNo);
        f.byParam("b.Final_=0");
        f.byParam("h.Status_=0");
        f.add("select * from %s b", "TranB1B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        f.open();

        // Exist is true when at least one such line is found.
        dataOut().head().setValue("Exist", !f.dataSet().eof());
        return true;
    }

    /**
     * Builds proposed order lines from an effective purchase receipt (TranA2B), priced from the
     * customer's PartInfo column, with area-control flags and stock.
     */
    public boolean ImportFromAB() throws CusNotFindException, DataValidateException {
        DataRow rowIn = dataIn().head();
        Variant Discount = new Variant();
        String SupCode = rowIn.getString("SupCode_");
        if ("".equals(SupCode)) {
            return fail(Lang.as("供应商代码不允许为空！"));
        }
        String CWCode = rowIn.getString("CWCode_");
        String CusCode = rowIn.getString("CusCode_");
        if ("".equals(CusCode)) {
            return fail(Lang.as("客户代码不允许为空！"));
        }
        if ("".equals(CWCode)) {
            return fail(Lang.as("仓别代码不允许为空！"));
        }
        String CusTBNo = rowIn.getString("ABNo_");
        if ("".equals(CusTBNo)) {
            return fail(Lang.as("进货单单号不允许为空"));
        }
        BuildQuery f = new BuildQuery(this);
        MysqlQuery cdsArea = new MysqlQuery(this);
        // The price column and the customer discount come from the customer; the discount is
        // returned but not applied to OriUP_.
        String UPField = GetUPFieldByCusCode(this, CusCode, Discount);

        // With area control on, the database function GetAreaSaleNew is added to the select, with
        // the customer and sales area escaped.
        boolean AreaControl = GetCusAreaControl(CusCode, cdsArea);
        f.add("select pb.TBNo_,pb.It_,pb.Num_,pb.SpareNum_,");
        f.add("pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.%s as OriUP_,", UPField);
        f.add("pb.Unit1_,pb.Rate1_,pb.Num1_,pi.CWCode_,");

        if (AreaControl) {
            f.add("GetAreaSaleNew(N'%s', N'%s', pi.Code_, null, %d, N'%s') as AllowSale_,", getCorpNo(),
                    escapeSql(CusCode), cdsArea.getInt("CusAreaControl_"),
                    escapeSql(cdsArea.getString("SalesArea_")));
        }
        f.add("pb.Remark_ ");
        f.add("from %s pb", "TranA2B");
        f.add("inner join %s pi on pi.CorpNo_=pb.CorpNo_ and pi.Code_=pb.PartCode_", "PartInfo");
        f.byField("pb.CorpNo_", getCorpNo());
        f.byField("pb.TBNo_", CusTBNo);
        // Only effective receipt lines are imported.
        f.byParam("pb.Final_ = 1");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            dataOut().append();
            if (AreaControl) {
                dataOut().setValue("AllowSale_", cdsTmp.getInt("AllowSale_") == 1);
            } else {
                dataOut().setValue("AllowSale_", true);
            }
            dataOut().setValue("CusPurNo_", cdsTmp.getString("TBNo_"));
            dataOut().setValue("CusPurIt_", cdsTmp.getString("It_"));
            dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));
            dataOut().setValue("Num1_", cdsTmp.getDouble("Num1_"));
            dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
            // GoodUP_ and OriUP_ both hold the column price.
            dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
            // The customer discount is returned for the caller to use.
            dataOut().setValue("Discount_", Discount.getDouble());
            dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
            dataOut().setValue("UPControl_", 0);
            // Stock is read for the warehouse passed in, while CWCode_ holds the part's own
            // warehouse.
            dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"), CWCode));
            dataOut().setValue("CWCode_", cdsTmp.getString("CWCode_"));
        }
        return true;
    }

    // 订单出货金额分析
    public boolean OrdAmountAnalysis() {
        // Returns one row per confirmed order with the order amount, shipped amount, the amount
        // closed by finishing, and what is still outstanding.
        DataRow head = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.Status_", 1);
        if (head.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        if (head.hasValue("CusCode_"))
            f.byField("h.CusCode_", head.getString("CusCode_"));
        if (head.hasValue("TBNo_"))
            f.byField("h.TBNo_", head.getString("TBNo_"));
        if (head.hasValue("WHCode_"))
            f.byField("h.WHCode_", head.getString("WHCode_"));
        if (head.hasValue("SalesCode_"))
            f.byField("h.SalesCode_", head.getString("SalesCode_"));
        if (head.hasValue("MaxRecord_")) {
            f.setMaximum(head.getInt("MaxRecord_"));
        }
        f.add("select h.TBDate_,h.TBNo_,h.CusCode_,ci.ShortName_ as CusName,h.SalesCode_,h.WHCode_,");
        // TOriAmount_ is the header total, so it repeats on every line and is not added up again
        // below.
        f.add("h.TOriAmount_ as OriAmount_,");
        f.add("(b.OutNum_*b.OriUP_) as OutAmount_,");
        // Unshipped value on finished lines counts as finished; for example 10 ordered and 4
        // shipped at 5 gives 30.
        f.add("(case when b.Finish_=2 then (b.Num_-b.OutNum_) else 0 end)*b.OriUP_ as FinishAmount_ ");
        f.add("from %s h ", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        f.add("inner join %s ci on ci.CorpNo_=h.CorpNo_ and ci.Code_=h.CusCode_", "cusinfo");
        f.setOrderText("order by h.TBDate_ desc");
        f.open();

        f.dataSet().first();
        while (f.dataSet().fetch()) {
            // The first line of an order creates its row, and later lines add their shipped and
            // finished amounts.
            if (!dataOut().locate("TBNo_", f.dataSet().getString("TBNo_"))) {
                dataOut().append().current().copyValues(f.dataSet().current());
                String salesCode = f.dataSet().getString("SalesCode_");
                dataOut().setValue("SalesName_", userList.getName(salesCode));
            } else {
                dataOut().setValue("OutAmount_",
                        dataOut().getDouble("OutAmount_") + f.dataSet().getDouble("OutAmount_"));
                dataOut().setValue("FinishAmount_",
                        dataOut().getDouble("FinishAmount_") + f.dataSet().getDouble("FinishAmount_"));
            }
            // The outstanding amount is recomputed after every line; for example 1000 total, 500
            // shipped and 100 finished leaves 400.
            dataOut().setValue("NotFinishAmount_",
                    dataOut().getDouble("OriAmount_") - dataOut().getDouble("OutAmount_")
                            - dataOut().getDouble("FinishAmount_"));
        }

        return true;
    }

    // 待出货明细
    public boolean OrdOwnSearch() {
        // Sums outstanding quantity per part over confirmed, open sales-order lines and compares
        // it with stock, giving OweNum_, the shortfall.
        DataRow head = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (head.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1));
        // Both date ranges add one day to the end date, so the last day is included in full.
        f.byField("h.TB_", TBType.OD.name());
        f.byField("h.Status_", 1);

        if (head.hasValue("TBNo_")) {
            f.byField("h.TBNo_", head.getString("TBNo_"));
        }
        if (head.hasValue("CusCode_")) {
            f.byField("h.CusCode_", head.getString("CusCode_"));
        }
        if (head.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.PartCode_", "pi.Desc_", "pi.Spec_", "b.Unit_", "h.TBNo_", "h.CusCode_", "c.ShortName_"}, head.getString("SearchText_"));
        }
        if (head.hasValue("Desc_")) {
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", escapeSql(head.getString("Desc_"))));
        }
        if (head.hasValue("Spec_")) {
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", escapeSql(head.getString("Spec_"))));
        }
        if (head.hasValue("Brand_")) {
            f.byField("pi.Brand_", head.getString("Brand_"));
        }
        // 分类选择
        if (head.hasValue("Class1_")) {
            f.byField("pi.Class1_", head.getString("Class1_"));
        }
        if (head.hasValue("Class2_")) {
            f.byField("pi.Class2_", head.getString("Class2_"));
        }
        if (head.hasValue("Class3_")) {
            f.byField("pi.Class3_", head.getString("Class3_"));
        }
        // 欠出时间
        if (head.hasValue("OweDate_From")) {
            f.byBetween("h.LastOutDate_", head.getFastDate("OweDate_From"),
                    head.getFastDate("OweDate_To").inc(Datetime.DateType.Day, 1));
        }
        Variant AType = new Variant();
        // With history hiding on, orders older than the configured number of days are excluded.
        boolean hideHistory = HideHistory.isHideHistoryData(this, AType);
        if (hideHistory) {
            f.byParam(String.format("(h.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -AType.getInt()).toString()));
        }
        // 指定录入人员时只取其订单
        if (ShowAllCus.isOn(this) && head.hasValue("AppUser_")) {
            // The AppUser_ filter applies only to users allowed to see all customers.
            f.byField("h.AppUser_", head.getString("AppUser_"));
        }
        // 根据权限过滤客户分类
        if (PdmTools.enableUserAccredit(this)) {
            // Customer accreditation matches the user's ObjCode_ as a prefix of the customer's
            // ObjType_.
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode()));
        }

        if (head.hasValue("CusPurNo_")) {
            f.byField("h.CusOrdNo_", head.getString("CusPurNo_"));
        }

        // 按销售人员取出订单
        if (head.hasValue("SalesCode_")) {
            f.byField("h.SalesCode_", head.getString("SalesCode_"));
        }

        // 按订单状态取出订单
        if (head.hasValue("Process_")) {
            // Process_ 3 means any order not yet fully processed (below 2) and not voided.
            if (head.getInt("Process_") == 3) {
                f.byParam("(h.Process_<2) and (h.Status_>=0)");
            } else {
                f.byField("h.Process_", head.getInt("Process_"));
            }
        }
        if (head.hasValue("MaxRecord_")) {
            f.setMaximum(head.getInt("MaxRecord_"));
        }
        // 根据权限过滤商品分类
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", getCorpNo(), getUserCode()));
        }
        // Only open lines with quantity left to ship are counted.
        f.byParam("b.Finish_=0");
        f.byParam("b.Num_-b.OutNum_>0");

        if (head.hasValue("OweStatus_")) {
            // 按商品欠货状态查看
            if (head.getInt("OweStatus_") == 0) {
                // OweStatus_ 0 keeps lines with enough stock for their ordered quantity; any other
                // value keeps short lines.
                f.byParam("ps.Stock_>=Num_");
            } else {
                f.byParam("ps.Stock_<Num_");
            }
        }
        f.add("select b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,ps.Stock_,");
        f.add("sum(b.Num_) as ODNum_,sum(b.OutNum_) as OutNum_,sum(b.Num_-b.OutNum_) as Num_,");
        f.add("sum(b.RetNum_) as RetNum_,");
        // The shortfall is never negative; for example 50 owed with 30 in stock gives 20, and with
        // 60 in stock gives 0.
        f.add("(case when sum(b.Num_-b.OutNum_)-ps.Stock_<0 then 0 else sum(b.Num_-b.OutNum_)-ps.Stock_ end) as OweNum_");

        f.add("from %s h ", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ", "PartStock");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        // The HAVING clause drops parts whose summed open quantity is not positive.
        f.setOrderText("group by b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_ having sum(b.Num_-b.OutNum_)>0 order by b.PartCode_");

        MysqlQuery cdsTmp = f.openReadonly();
        while (cdsTmp.fetch()) {
            // oweNumBeZero removes parts with no shortfall from the result.
            if (head.getBoolean("oweNumBeZero")) {
                // 过滤掉欠货量不大于0的商品
                if (cdsTmp.getDouble("OweNum_") <= 0)
                    cdsTmp.delete();
            }
        }
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 转义字符串中的引号与反斜杠，供拼接到 SQL 字面量中使用
    private static String escapeSql(String value) {
        // Doubles backslashes and single quotes for use inside SQL literals; null passes through
        // unchanged.
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // 取出未结案的销售订单明细
    public boolean OrdOwnDetail() {
        // Returns open lines of confirmed orders for one part, with stock, customer and
        // salesperson, plus the unshipped amount.
        DataRow headIn = dataIn().head();
        var f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            // The end date gets one extra day so the whole last day is included.
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1));
        }
        f.byField("h.TB_", TBType.OD.name());
        f.byField("h.Status_", 1);
        // The part code is always applied, even when it is empty.
        f.byField("b.PartCode_", headIn.getString("PartCode_"));
        f.byParam("b.Finish_=0");
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "b.Unit_", "h.TBNo_", "h.CusCode_", "c.ShortName_",}, headIn.getString("SearchText_"));
        //其它搜索条件
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", headIn.getString("Desc_").replace("'", "''")));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", headIn.getString("Spec_").replace("'", "''")));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("OweDate_From"))
            f.byBetween("h.LastOutDate_", headIn.getFastDate("OweDate_From"),
                    headIn.getFastDate("OweDate_To").inc(Datetime.DateType.Day, 1));
        //隐藏历史数据
        final Variant ADay = new Variant();
        // With history hiding on, orders older than the configured number of days are left out.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(h.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (ShowAllCus.isOn(this) && headIn.hasValue("AppUser_"))
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        //用户授权，只显示有权限的数据
        if (PdmTools.enableUserAccredit(this))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        //客户订单号、业务员
        if (headIn.hasValue("CusPurNo_"))
            f.byField("h.CusOrdNo_", headIn.getString("CusPurNo_"));
        if (headIn.hasValue("SalesCode_"))
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        //客户订单状态
        if (headIn.hasValue("Process_")) {
            // Process_ 3 selects orders not fully processed and not voided; any other value is an
            // exact match.
            if (headIn.getInt("Process_") == 3) {
                f.byParam("(h.Process_<2) and (h.Status_>=0)");
            } else {
                f.byField("h.Process_", headIn.getInt("Process_"));
            }
        }

        // NotFNum_ is the unshipped quantity, and the order's CusOrdNo_ is returned as CusPurNo_.
        f.add("select h.ID_,h.CorpNo_,h.CusCode_,c.ShortName_ as CusName,");
        f.add("h.TBNo_,b.It_,h.TBDate_,h.Currency_,h.ExRate_,h.Status_,");
        f.add("h.SalesCode_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.OutDate_,");
        f.add("b.Num1_,b.Num_,b.SpareNum_,b.OutNum_,b.SpareOut_,ps.PurNum_,");
        f.add("(b.Num_-b.OutNum_) as NotFNum_,h.CusOrdNo_ as CusPurNo_,b.CusPurIt_,");
        f.add("b.Finish_,b.OriUP_,b.OriAmount_,h.AppUser_,ps.Stock_,ps.AvaiStock_,ps.OrdNum_ ");
        f.add("from %s h ", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        f.add("inner join %s c on c.Code_=h.CusCode_ and c.CorpNo_=h.CorpNo_ ", "cusinfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ", "PartStock");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_,h.CusCode_");
        var cdsTmp = f.openReadonly();
        //封装预计未交金额
        while (cdsTmp.fetch()) {
            // The expected unshipped amount is quantity times price; for example 6 left at 12.5
            // gives 75.
            cdsTmp.setValue("NotAmount_", cdsTmp.getDouble("NotFNum_") * cdsTmp.getDouble("OriUP_"));
            //加入业务员姓名
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName_", userList.getName(salesCode));
        }
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Lists enabled parts that share the given part's replacement model, excluding the part
     * itself, priced for the customer the same way as InputFromBarcode, with stock.
     */
    @Override
    public boolean getPartCodeReplace() throws CusNotFindException, DataValidateException, PartNotFindException, WorkingException {
        final DataRow headIn = dataIn().head();
        final Variant Discount = new Variant();
        final Variant GetLastUP = new Variant();
        final ReportOptions app = new ReportOptions(this);
        final BuildQuery f = new BuildQuery(this);
        //是否显示单价
        boolean ShowOutUP = app.getShowOutUP() != UserPriceControlEnum.upHide;
        //取出替用商品规格组
        String PartCode = headIn.getString("PartCode_");
        // A part with no model (empty Marque_) stops with a no-substitutes error.
        String Model = getPartCodeToModel(PartCode);
        DataValidateException.stopRun(String.format(Lang.as("商品 %s 没有替用商品！"), PartCode), "".equals(Model));
        //取出客户代码及对应的单价字段
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), "".equals(cusCode));
        SalesUnitPriceField upf = new SalesUnitPriceField(this);
        // This gives the price column, the customer discount and whether last prices apply.
        String UPField = upf.GetUPFieldByCusCode(cusCode, Discount, GetLastUP);
        //取出替用商品，过滤当前商品
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam("pi.Used_<2");
        // Substitutes are parts whose ModelCode_ equals the given part's Marque_.
        f.byField("pi.ModelCode_", Model);
        f.byParam(String.format("pi.Code_<>'%s'", PartCode.replace("'", "''")));
        //用户授权，只显示有权限的商品
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        f.add("pi.%s as OriUP_,pi.SupCode_,", UPField);
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.AllowDiscount_ ");
        f.add("from %s pi ", "PartInfo");
        // The sort converts text to GBK so Chinese brand, class and description values follow GBK
        // order.
        f.setOrderText("order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
        MysqlQuery cdsTmp = f.open();
        //初始化对象
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
        //准备单价
        if (ShowOutUP && GetLastUP.getBoolean()) {
            // Last prices are prepared only when prices are shown and the customer uses last
            // prices.
            cdsTmp.forEach((row) -> {
                price.prepare(row.getString("Code_"));
            });
        }
        cdsTmp.first();
        while (!cdsTmp.eof()) {
            //取出预设字段
            dataOut().append();
            dataOut().setValue("Brand_", cdsTmp.getString("Brand_"));
            dataOut().setValue("Class1_", cdsTmp.getString("Class1_"));
            dataOut().setValue("Class2_", cdsTmp.getString("Class2_"));
            dataOut().setValue("Class3_", cdsTmp.getString("Class3_"));
            dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("AllowDiscount_", cdsTmp.getInt("AllowDiscount_"));
            //设置公式
            if (ShowOutUP) {
                // With sales prices hidden, GoodUP_, OriUP_ and Discount_ are left unset.
                dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
                if (GetLastUP.getBoolean()) {
                    final double LastUP = price.of(cdsTmp.getString("Code_"))
                            .orGetLastPrice()
                            .get();
                    // A zero last price falls back to the column price times the discount; the
                    // first write of OriUP_ is replaced by the discounted value.
                    if (LastUP == 0) {
                        dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
                        dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));
                        dataOut().setValue("Discount_", Discount.getDouble());
                    } else {
                        dataOut().setValue("OriUP_", LastUP);
                        // The discount from a last price is rounded with -2 here, for example 45
                        // over 50 gives 0.9.
                        if (dataOut().getDouble("GoodUP_") != 0)
                            dataOut().setValue("Discount_", Utils.roundTo(LastUP / dataOut().getDouble("GoodUP_"), -2));
                        else {
                            dataOut().setValue("Discount_", Discount.getDouble());
                        }
                    }
                } else {
                    dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
                    dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount.getDouble(), -4));
                    dataOut().setValue("Discount_", Discount.getDouble());
                }
            }
            dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
            //实际库存
            if (headIn.hasValue("CWCode_")) {
                // With a warehouse given, stock is for that warehouse; otherwise the corp total.
                dataOut().setValue("Stock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"), headIn.getString("CWCode_")));
            } else {
                dataOut().setValue("Stock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTmp.getString("Code_")));
            }
            cdsTmp.next();
        }
        return true;
    }

    // 取得商品的替用型号
    public String getPartCodeToModel(String partCode) throws PartNotFindException {
        // Returns the replacement model (Marque_) of a part and raises PartNotFindException for an
        // unknown part.
        PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));
        return item.getMarque_();
    }

    @Override
    public boolean update_outdate() throws WorkingException {
        var cdsOrdH = new MysqlQuery(this);
        var cdsOrdB = new MysqlQuery(this);
        try (Transaction tx = new Transaction(this)) {
            dataIn().first();
            while (dataIn().fetch()) {
                cdsOrdB.clear();
                // Only effective lines are updated; the order number has single quotes doubled.
                cdsOrdB.add("select * from %s where CorpNo_='%s'and Final_=1 and TBNo_='%s' and It_=%d",
                        "OrdB", this.getCorpNo(),
                        dataIn().getString("TBNo_").replace("'", "''"), dataIn().getInt("It_"));
                cdsOrdB.open();
                // Each updated line writes a three-month history entry.
                if (!cdsOrdB.eof()) {
                    cdsOrdB.edit();
                    cdsOrdB.setValue("OutDate_", dataIn().getDatetime("OutDate_"));
                    cdsOrdB.post();

                    var tempStr = String.format(Lang.as("%s 在 %s 变更%s-%d交期 "), this.getUserCode(), new Datetime(), dataIn().getString("TBNo_"), dataIn().getInt("It_"));
                    HistoryLevel.Month3.append(this, tempStr);
                }

                cdsOrdH.clear();
                cdsOrdH.add("select * from %s where CorpNo_='%s' and TBNo_='%s' ", "OrdH", this.getCorpNo(), dataIn().getString("TBNo_").replace("'", "''"));
                cdsOrdH.open();

                if (!cdsOrdH.eof()) {
                    // A delivery date before the order date throws; the line edit above is then
                    // not committed.
                    if (dataIn().getFastDate("OutDate_").compareTo(cdsOrdH.getFastDate("TBDate_")) < 0) {
                        throw new WorkingException(Lang.as("订单交期小于此单的单据日期，不允许执行！"));
                    }

                    cdsOrdH.edit();
                    cdsOrdH.setValue("OutDate_", dataIn().getDatetime("OutDate_"));
                    // Orders not yet scheduled (ToMK_ 0) also move their production date with the
                    // delivery date.
                    if (cdsOrdH.getInt("ToMK_") == 0) {
                        cdsOrdH.setValue("MakeDate_", dataIn().getDatetime("OutDate_"));
                    }
                    // SyncStatus_ 0 marks the header for resynchronisation.
                    cdsOrdH.setValue("SyncStatus_", 0);
                    cdsOrdH.post();
                }
            }

            var sync = new SyncERP(this);
            // All input rows go to ERP in one upload before commit.
            sync.upload(dataIn(), "UpOutDate", dataIn());
            tx.commit();
        }
        return true;
    }

    @Override
    public boolean updateOrdBCurStock() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // An empty order number stops the call before the lock is requested.
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), tbNo, "");
        boolean stockOption = AvailableStockOption.isOn(this);
        String key = String.join(".", this.getCorpNo(), tbNo);
        // The lock is keyed per corp and order, so refreshes of different orders run in parallel.
        // If it cannot be obtained within 10 seconds the stock is not refreshed and true is still
        // returned.
        try (Locker lock = new Locker(TAppTranOD.class.getSimpleName() + ".updateOrdBCurStock", key)) {
            if (lock.requestLock("updateStock", 10000)) {
                EntityMany<OrdBodyEntity> entityMany = EntityMany.open(this, OrdBodyEntity.class, tbNo);
                entityMany.forEach((item) -> {
                    // Each line's CurStock_ is refreshed from available or on-hand stock of its
                    // part and warehouse, following the corp option.
                    if (stockOption) {
                        item.setCurStock_(GetStockDetail.getAvaiNum(this, item.getPartCode_(), item.getCWCode_()));
                    } else {
                        item.setCurStock_(GetStockDetail.getStockNum(this, item.getPartCode_(), item.getCWCode_()));
                    }
                    item.post();
                });
            }
        }
        return true;
    }

    /**
     * Returns the order header and its lines sorted by part class, description and spec.
     */
    @Override
    public boolean getSortData() throws TBNoNotFindException {
        final DataRow headIn = dataIn().head();
        final String tbNo = headIn.getString("TBNo_");
        var cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", this.getCorpNo(), tbNo.replace("'", "''"));
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        dataOut().head().copyValues(cdsTranH.current());
        //获取订单单身信息
        var cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.* from %s b", "OrdB");
        cdsTranB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), tbNo.replace("'", "''"));
        // Converting to GBK gives Chinese text a stable GBK sort order.
        cdsTranB.add("order by convert(p.Class1_ using gbk),convert(p.Class2_ using gbk),convert(p.Class3_ using gbk),");
        cdsTranB.add("convert(p.Desc_ using gbk),convert(p.Spec_ using gbk)");
        cdsTranB.open();
        // Lines whose part no longer exists in PartInfo drop out because of the inner join.
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * Proposes current prices for the input lines of one customer. Each It_ gets the quote price,
     * or the last price, or the base price, plus the list price and the ratio between them.
     */
    @Override
    public boolean RepairTranOD_OriUP()
            throws NumberFormatException, PartNotFindException, CusNotFindException,
            WorkingException, DataValidateException {
        DataRow headIn = dataIn().head();
        DataSet dataIn = dataIn();
        final String cusCode = headIn.getString("CusCode_");
        // All parts are prepared first so lookups in the loop work from data already read.
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
        //准备单价
        dataIn.forEach((row) -> {
            price.prepare(row.getString("PartCode_"));
        });
        //开始输出单价
        dataIn.first();
        while (dataIn.fetch()) {
            ProductPrice productPrice = price.of(dataIn.getString("PartCode_"));
            // The quote is looked up for quantity 0.
            final double oriUP = productPrice.orGetCCPrice(0)
                    .orGetLastPrice()
                    .orGetBasePrice()
                    .get();
            dataOut().append();
            dataOut().setValue("It_", dataIn.getInt("It_"));
            dataOut().setValue("OriUP_", oriUP);
            dataOut().setValue("GoodUP_", productPrice.getGoodPrice());
            // A zero price or zero list price gives a discount of 1; otherwise the ratio is
            // formatted as "0.##", for example 8 over 12 gives 0.67.
            if (oriUP != 0 && dataOut().getDouble("GoodUP_") != 0) {
                dataOut().setValue("Discount_", Utils.formatFloat("0.##", oriUP / dataOut().getDouble("GoodUP_")));
            } else {
                dataOut().setValue("Discount_", 1);
            }
        }
        return true;
    }

    @Override
    public boolean saveRemarkB() throws WorkingException {
        DataSet dataIn = dataIn();
        final String tbNo = dataIn.head().getString("TBNo_");
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s ", "OrdH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s' ", this.getCorpNo(), tbNo.replace("'", "''"));
        dsH.open();
        if (dsH.eof())
            throw new WorkingException(Lang.as("未找到销售订单：") + tbNo);
        // The customer comes from the header, so every remark is stored for the same customer.
        final String cusCode = dsH.getString("CusCode_");
        dataIn.first();
        while (dataIn.fetch()) {
            int it = dataIn.getInt("It_");
            String remark = dataIn.getString("Remark_");

            MysqlQuery dsB = new MysqlQuery(this);
            dsB.add("select * from %s ", "OrdB");
            // A missing line throws, and Mongo writes already made for earlier rows are not
            // undone.
            dsB.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s ", this.getCorpNo(), tbNo.replace("'", "''"), it);
            dsB.open();
            if (dsB.eof())
                throw new WorkingException(
                        String.format(Lang.as("订单 %s-%s 不存在，无法保存单身备注"), tbNo, it));

            String partCode = dsB.getString("PartCode_");
            dsB.edit();
            dsB.setValue("Remark_", remark);
            dsB.post();

            MongoQuery dsMongo = new MongoQuery(this);
            dsMongo.add("select * from %s ", MongoTable.getCusPart());
            dsMongo.add("where corpNo_='%s' ", this.getCorpNo());
            dsMongo.add("and cusCode_='%s' and partCode_='%s' ", cusCode, partCode);
            dsMongo.open();
            // A missing customer-part document is created; an existing one is edited.
            if (dsMongo.eof()) {
                dsMongo.append();
                dsMongo.setValue("corpNo_", this.getCorpNo());
                dsMongo.setValue("cusCode_", cusCode);
                dsMongo.setValue("partCode_", partCode);
            } else {
                dsMongo.edit();
            }
            // The Mongo remark_ is the value that download shows for customers with the JiangShan
            // plugin.
            dsMongo.setValue("remark_", remark);
            dsMongo.post();
        }
        return true;
    }

    /**
     * Splits a draft order with at least two lines into one new confirmed manufacturing order per
     * line, then voids the original, in one transaction.
     */
    public boolean splitMK() throws DataException {
        DataSet dataIn = this.dataIn();
        DataRow headIn = dataIn.head();

        String OrdNo_ = headIn.getString("TBNo_");  // 发起拆的订单编号
        MysqlQuery dsH = new  MysqlQuery(this);
        MysqlQuery dsB = new  MysqlQuery(this);
        // Loads the header and all lines; an unknown order number throws.
        this.OpenTranDetail(dsH, dsB, OrdNo_);

        // The checks run before the transaction: there must be lines, more than one line, and the
        // order must be draft.
        DataValidateException.stopRun(Lang.as("单据还未添加商品明细，不允许执行分单操作！"), dsB.eof());
        DataValidateException.stopRun(Lang
                .as("单据只有一个商品，不需要执行分单操作！"), dsB.size() == 1);
        DataValidateException.stopRun(Lang
                .as("单据不是草稿状态，不允许执行分单操作！"), dsH.getInt("Status_") != 0);

        try (Transaction tx = new Transaction(this)) {
            //将每个商品拆分为一个单据
            dsB.first();
            // Each line gets a new MK number from the numbering service.
            while (dsB.fetch()) {
                //创建新MK单号
                String newMKNo = BuildTBNo.CreateOfTB(this, TBType.MK);

                // The new order copies the source header, so customer, warehouse and other header
                // fields carry over.
                DataSet ds = new DataSet();
                DataRow ds_head = ds.head();

                //头信息
                ds_head.copyValues(dsH.current());
                ds_head.setValue("TBNo_", newMKNo);
                ds_head.setValue("ID_", Utils.newGuid());
                //记录该分单对应的原订单号
                ds_head.setValue("ManageNo_", OrdNo_);
                // The delivery date of each new order is today plus three days.
                ds_head.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());  //出货日期改为系统日期+3
                ds_head.setValue("AppUser_", this.getUserCode());
                ds_head.setValue("AppDate_", new Datetime());
                ds_head.setValue("UpdateUser_", this.getUserCode());
                ds_head.setValue("UpdateDate_", new Datetime());
                ds.append();

                //身信息
                ds.copyRecord(dsB.current());
                ds.setValue("TBNo_", newMKNo);
                ds.setValue("It_", 1);
                //新增MK单
                TAppTranOD_append appendTran = Application.getBean(this, TAppTranOD_append.class);
                // TAppTranOD_append saves the one-line order before it is confirmed.
                appendTran.execute(this, ds);

                //更新MK确认状态
                TAppTranOD_updateStatus1 statusOfTbNo = Application.getBean(this, TAppTranOD_updateStatus1.class);
                // The same DataSet is reused with only the new number in its head for the confirm
                // service.
                ds.clear();
                ds.head().setValue("TBNo_", newMKNo);
                statusOfTbNo.execute(this, ds);
            }

            //原单状态改为分单
            dsH.edit();
            // The original is set to -1 (voided) directly, not through the void service, after all
            // pieces exist.
            dsH.setValue("Status_", -1);
            dsH.post();

            tx.commit();
        }

        return true;
    }

    //按选中项次拆分订单；若选中全部项次，则只修改生产交期；可同时转委外
    public boolean splitMKDetail() throws DataException {
        // 开启事务
        try (Transaction tx = new Transaction(this)) {
            // Splits chosen lines of a confirmed order into a new order, or only moves the
            // production date when every line is chosen, and can turn the result into outsourced
            // purchasing. It all runs in one transaction.
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();

            String TBNo_ = headIn.getString("TBNo_");   //合约单号
            Datetime receiveDate = headIn.getDatetime("ReceiveDate_"); // 采购交期
            String remark = headIn.getString("Remark_");  //变更原因备注
            // isDB asks for conversion to outsourced purchasing (MakeTB_ DB) with createDB.
            boolean isDB = headIn.getBoolean("isDB");

            // 打开源单据记录
            EntityOne<OrdHeadEntity> entityH = EntityOne
                    .open(this, OrdHeadEntity.class, TBNo_)
                    .isEmptyThrow(() -> new TBNoNotFindException(TBNo_));
            // The order must be confirmed (Status_ 1).
            if (entityH.get().getStatus_() != 1) {
                throw new DataValidateException(String.format(Lang.as("单据未确认，无法%s！"), isDB ? Lang.as("转委外订单") : Lang.as("进行拆单")));
            }
            EntityMany<OrdBodyEntity> entityB = EntityMany.open(this, OrdBodyEntity.class, TBNo_);
            DataSet dataB = entityB.dataSet();

            // One query object is reused for every draft daily-report check.
            MysqlQuery dsOP = new MysqlQuery(this);     //用于检查是否存在草稿报工单

            // Choosing as many lines as the order has counts as the whole order.
            if (dataIn.size() == entityB.size()) { //如果是全部项次，则只做交期修改
                // For the whole order with isDB, the header is marked DB and createDB builds
                // purchases for all lines.
                if (isDB) {
                    entityH.update(item -> {
                        // 更改制单类型为委外
                        item.setMakeTB_(OrdHeadEntity.MakeTBEnum.DB.name());
                    });
                    // 直接按全单转委外处理
                    createDB(this, dataIn, TBNo_);
                    tx.commit();
                    return true;
                }

                // 以下只修改生产交期，生产任务也不修改
                dataIn.first();
                while (dataIn.fetch()) {
                    // Every chosen line must be open (MKFinish_ 0) and must not have a draft daily
                    // report.
                    if (dataB.locate("It_", dataIn.getString("It_"))) {
                        if (dataB.getInt("MKFinish_") != 0) { //已完成或已结案
                            throw new DataValidateException(String.format(Lang
                                    .as("单号 %s，序 %s，商品编号 %s 已完成或已结案，不允许拆分！"),
                                    TBNo_, dataB.getInt("It_"), dataB.getString("PartCode_")));
                        }
                        String opNo = existDraftOP(dsOP, TBNo_, dataB.getInt("It_"));
                        if (!Utils.isEmpty(opNo)) {                 //已存在草稿报工单时不允许拆分
                            throw new DataValidateException(String.format(Lang
                                    .as("单号 %s，序 %s，商品编号 %s，存在草稿报工单 %s，不允许拆分！"),
                                    TBNo_, dataB.getInt("It_"), dataB.getString("PartCode_"), opNo));
                        }
                    }
                }
                // 记录修改前的交期
                Datetime oldDate = entityH.get().getMakeDate_();

                Datetime receiveDate1 = receiveDate;
                // For the whole order, only the production date changes, and the header is marked
                // for resync.
                entityH.update(item -> {
                    item.setMakeDate_(receiveDate1);
                    // 标记为需要重新同步
                    item.setSyncStatus_(0);
                });

                SyncERP sync = new SyncERP(this);

                DataSet ds = new DataSet();
                ds.head().copyValues(entityH.dataSet().current());
                // ChangeOutDate tells the ERP upload that the delivery date changed; the header
                // and all lines are sent.
                ds.head().setValue("ChangeOutDate", true);      //写上交期修改标识，传给接口上传至进销存
                ds.appendDataSet(dataB);
                sync.upload(ds, "TranOD", ds);

                TBChangeLog changeLog = new TBChangeLog();
                changeLog.setTb(TBType.MK.name());
                changeLog.setTbNo(TBNo_);
                changeLog.setIt(0);
                changeLog.setLog(remark);
                changeLog.setField("MakeDate_");
                changeLog.setFieldName(Lang.as("生产交期"));
                changeLog.setOldValue(oldDate.getDate());
                changeLog.setNewValue(receiveDate.getDate());
                changeLog.save(this);
            } else {
                // For a partial split, the confirmed order goes back to draft first so its lines
                // can be moved.
                if (entityH.get().getStatus_() == 1) {
                    // 将原订单先回复为草稿状态
                    TAppTranOD_updateStatus0 statusToDraft = new TAppTranOD_updateStatus0();
                    statusToDraft.setSession(this.getSession());
                    DataSet dataIn_ = new DataSet();
                    dataIn_.head().setValue("TBNo_", TBNo_);
                    // isSplit tells the draft step that this is an outsourcing split.
                    if (isDB) {
                        // 标记为转委外拆单
                        dataIn_.head().setValue("isSplit", true);
                    }
                    statusToDraft.execute(this, dataIn_);
                }

                // 重新打开源单据记录
                entityH = EntityOne
                        .open(this, OrdHeadEntity.class, TBNo_)
                        .isEmptyThrow(() -> new TBNoNotFindException(TBNo_));
                // Header and lines are reopened because the draft step changed them.
                entityB = EntityMany.open(this, OrdBodyEntity.class, TBNo_);
                dataB = entityB.dataSet();

                // For outsourcing, the new order keeps the original production date instead of the
                // requested one.
                if (isDB) {
                    // 转委外时沿用原单的生产交期
                    receiveDate = entityH.get().getMakeDate_();
                }

                // 创建一个新的分批订单
                DataSet newData = new DataSet();
                newData.head().copyValues(entityH.dataSet().current());    //从原订单复制表头
                // getNewTBNo gives a numbered suffix; for example OD001 becomes OD001-1 and then
                // OD001-2.
                String newTBNo = getNewTBNo(TBNo_);
                newData.head().setValue("TBNo_", newTBNo);  //取得新订单编号
                newData.head().setValue("OutDate_", receiveDate); //出货日期改为交货日期
                newData.head().setValue("MakeDate_", receiveDate);  //取得要求生产日期
                newData.head().setValue("ID_", Utils.newGuid()); //取得新uid
                if (isDB) {
                    newData.head().setValue("MakeTB_", OrdHeadEntity.MakeTBEnum.DB.name());
                }

                // The new order is first saved with only the copied header; lines move into it
                // below.
                TAppTranOD_append appendNew = Application.getBean(this, TAppTranOD_append.class);
                DataSet dataIn3 = new DataSet();
                dataIn3.head().copyValues(newData.head());
                appendNew.execute(this, dataIn3);

                dataIn.first();
                while (dataIn.fetch()) {
                    // The same open and draft-report checks as the full-order branch apply to each
                    // chosen line.
                    if (dataB.locate("It_", dataIn.getString("It_"))) {
                        if (dataB.getInt("MKFinish_") != 0) { //已完成或已结案
                            throw new DataValidateException(String.format(Lang
                                    .as("单号 %s，序 %s，商品编号 %s 已完成或已结案，不允许拆分！"),
                                    TBNo_, dataB.getInt("It_"), dataB.getString("PartCode_")));
                        }
                        String opNo = existDraftOP(dsOP, TBNo_, dataB.getInt("It_"));
                        if (!Utils.isEmpty(opNo)) {                 //已存在草稿报工单时不允许拆分
                            throw new DataValidateException(String.format(Lang
                                    .as("单号 %s，序 %s，商品编号 %s，存在草稿报工单 %s，不允许拆分！"),
                                    TBNo_, dataB.getInt("It_"), dataB.getString("PartCode_"), opNo));
                        }
                        // 变更订单身数据
                        entityB.updateAll(item -> {
                            if (item.getIt_() == dataIn.getInt("It_")) {
                                item.setTBNo_(newTBNo);
                                item.setIt_(dataIn.recNo());
                            }
                        });
                    }
                }
                // 重新打开原单身
                entityB = EntityMany.open(this, OrdBodyEntity.class, TBNo_);
                // 重排序号
                entityB.updateAll(item -> {
                    // The remaining lines are renumbered from 1; for example 1, 2 and 4 become 1,
                    // 2 and 3.
                    item.setIt_(item.findRecNo());
                });

                // 更新原订单结论
                TAppTranOD_updateStatus1 statusOfTbNo = Application.getBean(this, TAppTranOD_updateStatus1.class);
                // The original order, now without the moved lines, is confirmed again.
                DataSet dataIn2 = new DataSet();
                dataIn2.head().setValue("TBNo_", TBNo_);
                statusOfTbNo.execute(this, dataIn2);

                // 同步更新新订单结论
                TAppTranOD_updateStatus1 statusOfNewTbNo = Application.getBean(this, TAppTranOD_updateStatus1.class);
                // The new order is confirmed as well.
                DataSet dataIn4 = new DataSet();
                dataIn4.head().setValue("TBNo_", newTBNo);
                statusOfNewTbNo.execute(this, dataIn4);

                // 拆分成功后，返回新订单的订单编号
                this.dataOut().head().setValue("TBNo_", newTBNo);
                // 新增拆分的日志
                TBChangeLog changeLog = new TBChangeLog();
                changeLog.setTb(TBType.MK.name());
                changeLog.setTbNo(newTBNo);
                changeLog.setIt(0);
                changeLog.setLog(remark);
                changeLog.setField("MakeDate_");
                changeLog.setFieldName(Lang.as("生产交期"));
                changeLog.setOldValue("");
                changeLog.setNewValue(receiveDate.getDate());
                changeLog.save(this);
                // 若转委外，则直接创建委外采购订单
                if (isDB) {
                    // createDB reads the order number from the input head, so it is switched to
                    // the new order while ordNo still points to the original.
                    dataIn.head().setValue("TBNo_", newTBNo);
                    createDB(this, dataIn, TBNo_);
                }
            }

            tx.commit();
        }
        return true;
    }

    // 转委外：按订单单身生成委外采购单
    private void createDB(IHandle handle, DataSet dataIn, final String ordNo) throws DataException {
        // Creates outsourced purchase orders for the lines of an order. It clears the order's MRP
        // plan rows, refuses lines that already have an open purchase, and groups consecutive
        // lines by lead time into purchase orders priced for the supplier.
        String tbNo = dataIn.head().getString("TBNo_");
        final String SupCode_ = dataIn.head().getString("SupCode_");

        DataValidateException.stopRun(Lang.as("订单单号不能为空！"), Utils.isEmpty(tbNo));
        DataValidateException.stopRun(Lang.as("供应商不能为空！"), Utils.isEmpty(SupCode_));

        // The MRP removals from deleteMakelistb go through this book, dated today.
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(new Datetime().getYearMonth());
        um.addBook(new StockTotalBook());

        // 将作令生成的Mrp自动清除
        deleteMakelistb(handle, um, ordNo);

        // 取得订单单身
        MysqlQuery ds = new MysqlQuery(handle);
        // The lines come with each part's purchase lead time (PurFrontDay_) and warehouse.
        ds.add("select b.PartCode_,b.TBNo_,b.It_,b.MakeNum_,pi.PurFrontDay_,pi.CWCode_,h.ManageNo_");
        ds.add("from %s b", "OrdB");
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), tbNo);
        ds.open();
        // An order without lines stops here, after the plan rows have already been removed within
        // the caller's transaction.
        DataValidateException.stopRun(String.format(Lang.as("订单 %s 单身记录为空！"), tbNo), ds.eof());

        dataIn.first();
        while (dataIn.fetch()) {
            // An input line already on a non-voided purchase order aborts with a link to that
            // order.
            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select b.TBNo_ from %s h", "PurH");
            mq.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "PurB");
            mq.add("where h.CorpNo_='%s' and b.ODNo_='%s' and b.ODIt_='%s' and h.Status_<>-1",
                    handle.getCorpNo(), ordNo, dataIn.getInt("It_"));
            mq.openReadonly();
            if (!mq.eof()) {
                StringBuilder msg = new StringBuilder();
                msg.append(String.format(Lang.as("订单 %s 单序 %s 已生成如下委外采购订单，请先作废以下单据："), ordNo, dataIn.getString("It_")));
                String dbNo = mq.getString("TBNo_");
                msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", dbNo, dbNo));
                throw new WorkingException(msg.toString());
            }
        }

        // 设置仓库代码，用户默认入库仓优先
        String whCode = DefaultCWCode.getString(this);
        // The user's default inbound warehouse, if set, replaces the corp default.
        LocalDefaultWHIn ldConfig = Application.getBean(LocalDefaultWHIn.class);
        String temp = ldConfig.getValue(handle, handle.getUserCode());
        if (!Utils.isEmpty(temp)) {
            whCode = temp;
        }

        // Lines are grouped as they are read: a new purchase order starts whenever the lead time
        // differs from the previous line. For example lead times 5, 5 and 7 give two orders.
        String lastPurFrontDay = "";
        DaStore store = null;
        // 生成采购单
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        // Supplier, currency and rate are looked up again for each line.
        ds.first();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            double reqNum = ds.getDouble("MakeNum_");
            String cwCode = ds.getString("CWCode_");
            String purFrontDay = ds.getString("PurFrontDay_");
            String odNo = ds.getString("TBNo_"); // 订单编号
            int odIt = ds.getInt("It_"); // 订单序号

            SupInfoEntity supInfo = EntityQuery
                    .findOne(handle, SupInfoEntity.class, SupCode_)
                    .orElseThrow(() -> new SupNotFindException(SupCode_));

            // 使用启用多币别时，默认使用供应商的现金币别，如果供应商没有设置则使用默认币别
            String currency;
            // With multi-currency on, the supplier's currency is used, otherwise the default
            // currency, and an empty result falls back to the base currency.
            if (isOrderMenu) {
                currency = supInfo.getCurrency_();
            } else {
                currency = currencyRate.getDefaultCurrency(handle);
            }
            if (Utils.isEmpty(currency)) {
                //取默认本位币别
                currency = currencyRate.DefaultCurrency();
            }

            // 供应商设置了仓别时使用供应商仓别
            if (supInfo.getCWCode_().isPresent())
                whCode = supInfo.getCWCode_().get();

            // 使用启用多币别时，默认使用当前的汇率
            double exRate = EntityQuery//
                    .findOne(handle, CurrencyHeadEntity.class, currency)
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0);

            // CreatePur writes the purchase header and lines into the store's queries.
            CreatePur pur = new CreatePur(handle);

            // 采购前置天数不同时另开一张采购单
            if (!lastPurFrontDay.equals(purFrontDay)) {
                // The previous purchase order is saved before a new one is opened.
                if (store != null) {
                    store.save();
                }
                store = SpringBean.get(DaStore.class);
                store.setSession(handle.getSession());
                String newTBNo = BuildTBNo.CreateOfTB(handle, TBType.DB);
                store.open(newTBNo);

                // The receive date is the purchase date plus the lead time, so PurFrontDay_ must
                // parse as an integer.
                MysqlQuery cdsTranH = store.getQuery(0);
                pur.appendPurH(cdsTranH, newTBNo, SupCode_, tbNo, whCode);
                cdsTranH.edit();
                cdsTranH.setValue("ReceiveDate_",
                        cdsTranH.getFastDate("TBDate_").inc(Datetime.DateType.Day, Integer.parseInt(purFrontDay)).getDate()); // 单据日期加上采购前置天数
                cdsTranH.setValue("Currency_", currency);
                cdsTranH.setValue("ExRate_", exRate); //汇率
                cdsTranH.setValue("DBType_", PurHeadEntity.DBTypeEnum.委外制令);
                cdsTranH.post();
            }
            lastPurFrontDay = purFrontDay;
            // The price is a quote in the currency when it is not the base currency; otherwise a
            // quote, or the base price, or 0.
            double inUP = 0.0; // 取得产品进价
            GetSupProductPrice price = new GetSupProductPrice(handle, SupCode_);
            price.prepare(partCode);

            // 若非默认本位币别，取得产品的最后单价
            if (!currency.equals(currencyRate.DefaultCurrency())) {
                inUP = price.of(partCode).orGetCDPrice(currency, reqNum, true).get();
            } else {
                inUP = price.of(partCode).orGetCDPrice(reqNum, true).orGetBasePrice().orElse(inUP);
            }
            //获取到的价格为0且未开启多币别时，用商品档的进价作为默认进价
            if (inUP == 0 && !isOrderMenu) {
                // A zero price without multi-currency falls back to the part's purchase price.
                PartinfoEntity part = new GetPartInfo(handle).lookup(partCode);
                inUP = part != null ? part.getInUP_() : 0;
            }


            String dbNo = store.getQuery(0).getString("TBNo_");
            FastDate receiveDate = store.getQuery(0).getFastDate("ReceiveDate_");
            MysqlQuery cdsTranB = store.getQuery(1);
            // 若商品设置的仓别存在，则委外生成的采购仓库使用该仓别
            Optional<StockCWListEntity> entity = EntityQuery.findOne(handle, StockCWListEntity.class, cwCode);
            // A line uses the part's warehouse only if that warehouse exists in the warehouse
            // list; otherwise the chosen default.
            if ("".equals(cwCode) || entity.isEmpty()) {
                pur.appendPurB(cdsTranB, um, dbNo, partCode, reqNum, inUP, false, receiveDate, "", whCode, odNo, odIt,
                        false);
            } else {
                pur.appendPurB(cdsTranB, um, dbNo, partCode, reqNum, inUP, false, receiveDate, "", cwCode, odNo, odIt,
                        false);
            }
            // Each purchase number is returned once in dataOut.
            if (!dataOut().locate("DBNo_", dbNo)) {
                dataOut().append();
                dataOut().setValue("DBNo_", dbNo);
            }
        }
        // The last open purchase order is saved after the loop; store is set because the order has
        // at least one line.
        store.save();
    }

    /**
     * Removes the manufacturing-list rows of an order, takes their needed quantities off MRP
     * planned quantity in the default warehouse, and deletes the purchase substitute logs and
     * secondary rows.
     */
    private void deleteMakelistb(IHandle handle, UpdateManager um, final String ordNo) throws DataException {
        // 将作令生成的Mrp自动清除
        EntityMany<Makelistb> openB = EntityMany.open(handle, Makelistb.class, ordNo);
        for (Makelistb makelistb : openB) {
            // Each row's needed quantity is subtracted from planned quantity.
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(new FastDate());
            data.setPartCode(makelistb.getPartCode_());
            data.setCwCode(DefaultCWCode.getString(handle)); // 删除通常在默认仓库
            data.setPlanNum(makelistb.getNeedNum_() * -1);
        }
        // The book runs before the rows are deleted, while their quantities are still readable.
        um.execute();
        // Rows are deleted only after their MRP effect has been recorded.
        openB.deleteAll();
        // 删除采购的替代料记录
        EntityMany.open(handle, PartreplaceLogEntity.class,
                        String.valueOf(PartreplaceLogEntity.ReplaceType.采购.ordinal()), ordNo)
                .deleteAll();
        // 删除二阶内容
        EntityMany.open(handle, MakeListBSecondaryEntity.class, ordNo).deleteAll();
    }

    /**
     * Returns the first draft daily report (work type 2) that refers to the order line, or an
     * empty string when there is none.
     */
    private String existDraftOP(MysqlQuery dsOP, String ordNo, int ordIt) {
        dsOP.clear();
        dsOP.add("select b.TBNo_ from %s h", "ProDayH");
        dsOP.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "ProDayB");
        dsOP.add(
                "where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_='%s'",
                getCorpNo(), ordNo, ordIt);
        // Header and line must both be draft, not effective, and the header must be work type 2.
        dsOP.add("and b.Final_=0 and h.Status_=0 and h.Final_=0 and h.WorkType_=2");
        dsOP.openReadonly();
        // The shared query is cleared at the start, so each call starts fresh.
        return dsOP.eof() ? "" : dsOP.getString("TBNo_");
    }

    // 销售订单变更原币单价操作
    public boolean changeOrdOriUP()
            throws TBNoNotFindException, DataValidateException, WorkingException {
        // Changes the sales price of the listed order lines to one new price, recalculates line
        // and header amounts, logs each change, and marks headers for resync, in one transaction.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();

            String remark = headIn.getString("Remark_");
            double oriUP = headIn.getDouble("OriUP_");
            // A price of 0 is refused.
            DataValidateException.stopRun(Lang.as("变更单价不允许为0！"), oriUP == 0);

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            // 判断是否启用外币功能
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            for (dataIn.first(); dataIn.fetch(); ) {
                String tbNo = dataIn.getString("TBNo_");
                String it = dataIn.getString("It_");

                // 处理订单单头
                cdsTranH.clear();
                cdsTranH.add("select * from %s ", "OrdH");
                cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
                cdsTranH.open();
                if (cdsTranH.eof())
                    throw new TBNoNotFindException(tbNo);
                String Currency_ = cdsTranH.getString("Currency_");
                // 处理订单单身
                cdsTranB.clear();
                cdsTranB.add("select * from %s ", "OrdB");
                cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
                cdsTranB.open();
                // A line number that is not found changes nothing, but the header totals are still
                // recalculated.
                if (cdsTranB.locate("It_", it)) {
                    double oldOriUP = cdsTranB.getDouble("OriUP_");
                    cdsTranB.edit();
                    cdsTranB.setValue("OriUP_", oriUP);
                    // The discount is the new price over the list price rounded with -2, for
                    // example 12 over 15 gives 0.8; a zero list price gives 1.
                    if (cdsTranB.getDouble("GoodUP_") != 0)
                        cdsTranB.setValue("Discount_",
                                Utils.roundTo(oriUP / cdsTranB.getDouble("GoodUP_"), -2));
                    else
                        cdsTranB.setValue("Discount_", 1);
                    // The box price is the unit price times the box rate; for example 12 times 10
                    // gives 120.
                    cdsTranB.setValue("BoxOriUP_", oriUP * cdsTranB.getDouble("Rate1_"));
                    // Gift lines (SpareNum_ 0 is false) keep their stored amounts.
                    if (cdsTranB.getDouble("SpareNum_") == 0) {
                        if (isOrderMenu) {
                            // For example 50 units at 12 gives an OriAmount_ of 600, and 5 boxes
                            // at 120 gives a BoxOriAmount_ of 600.
                            cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(this, Currency_,
                                    oriUP * cdsTranB.getDouble("Num_")));
                            cdsTranB.setValue("BoxOriAmount_",
                                    currencyRate.formatAmount(this,
                                            Currency_, cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_")));
                        } else {
                            cdsTranB.setValue("OriAmount_",
                                    Utils.roundTo(cdsTranB.getDouble("Num_") * oriUP, -2));
                            cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(
                                    cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"), -2));
                        }

                    }
                    cdsTranB.post();
                    // Each changed line writes a change-log entry with the old and new price.
                    TBChangeLog objTB = new TBChangeLog();
                    objTB.setTb(TBType.OD.name());
                    objTB.setTbNo(tbNo);
                    objTB.setIt(Integer.parseInt(it));
                    objTB.setLog(remark);
                    objTB.setField("OriUP_");
                    objTB.setFieldName(Lang.as("销售订单单价"));
                    objTB.setOldValue(String.valueOf(oldOriUP));
                    objTB.setNewValue(String.valueOf(oriUP));
                    objTB.save(this);

                }

                // 重算合计金额
                double OriAmount_ = 0, BoxOriAmount_ = 0;
                // Totals are summed over all lines of the order, not only the changed ones.
                for (cdsTranB.first(); cdsTranB.fetch(); ) {
                    OriAmount_ += cdsTranB.getDouble("OriAmount_");
                    BoxOriAmount_ += cdsTranB.getDouble("BoxOriAmount_");
                }
                cdsTranH.edit();
                // Without multi-currency, the amount and the base-currency amount are both the
                // plain sum.
                if (!isOrderMenu) {
                    cdsTranH.setValue("Amount_", OriAmount_);
                    cdsTranH.setValue("TOriAmount_", OriAmount_);
                } else {
                    cdsTranH.setValue("Amount_",
                            currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), OriAmount_));
                    // With multi-currency, TOriAmount_ is the sum converted at the order's rate
                    // into the default currency; for example 600 at rate 7 gives 4200 before
                    // rounding.
                    cdsTranH.setValue("TOriAmount_",
                            currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                                    OriAmount_ * cdsTranH.getDouble("ExRate_")));
                }
                cdsTranH.setValue("BoxAmount_", BoxOriAmount_);
                cdsTranH.setValue("SyncStatus_", 0);
                cdsTranH.post();
            }

            tx.commit();
        }
        return true;
    }
    /**
     * Overwrites each line's description, spec and unit with the current part master values.
     */
    public boolean updateDescSpec() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String TBNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(TBNo));

        MysqlQuery ds = new MysqlQuery(this);
        // Lines whose part is missing from PartInfo are left unchanged because of the inner join.
        ds.add("select b.*,p.Desc_ as PDesc,p.Spec_ as PSpec,p.Unit_ as PUnit_ from %s b", "OrdB");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), TBNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("Desc_", ds.getString("PDesc"));
            ds.setValue("Spec_", ds.getString("PSpec"));
            ds.setValue("Unit_", ds.getString("PUnit_"));
            ds.post();
        }
        return true;
    }

    /**
     * Builds a production list for one order: lines with box counts, barcodes and spec columns
     * from each part's Option_ JSON, sorted by the first two specs, with a subtotal row after each
     * group of the first spec.
     */
    public boolean getPTListData() throws DataValidateException, TBNoNotFindException {

        DataRow headIn = dataIn().head();
        String TBNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(TBNo));

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", getCorpNo(), TBNo);
        dsH.open();
        if(dsH.eof()){
            throw new TBNoNotFindException(TBNo);
        }

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        this.dataOut().head().copyValues(dsH.current());
        this.dataOut().head().setValue("CusName_",
                cl.getOrDefault(CusInfoEntity::getShortName_, dsH.getString("CusCode_")));

        MysqlQuery dsB = new MysqlQuery(this);
        // Box_ is MakeNum_ over Rate1_ rounded to one decimal.
        dsB.add("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.MakeNum_,b.Remark_,b.Rate1_,");
        // Barcode_ falls back to OldBarcode_ when empty; the chosen value goes into Barcode.
        dsB.add("round(b.MakeNum_/b.Rate1_,1) as Box_,pi.Barcode_,pi.OldBarcode_,pi.Option_");
        dsB.add("from %s b", "OrdB");
        dsB.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), TBNo);
        dsB.open();
        double totalNum = 0;
        DataSet dataSet = null;
        // totalNum sums manufacturing quantity over all lines for the head.
        while (dsB.fetch()) {
            totalNum += dsB.getDouble("MakeNum_");
            dataOut().append().copyRecord(dsB.current());
            this.dataOut().setValue("Barcode",
                    !"".equals(dsB.getString("Barcode_")) ? dsB.getString("Barcode_") : dsB.getString("OldBarcode_"));
            // 规格参数
            dataSet = new DataSet();
            // Option_ holds a JSON list of Name_/Value_ pairs; the nth pair becomes head Name n_
            // and line Spec n_.
            dataSet.setJson(dsB.getString("Option_"));
            this.dataOut().head().setValue("SpecLen", dataSet.size());
            while (dataSet.fetch()) {
                // The header names come from the last line that sets them, so all parts are
                // assumed to use the same option layout.
                this.dataOut().head().setValue(String.format("Name%s_", dataSet.recNo()),
                        dataSet.getString("Name_"));
                this.dataOut().setValue(String.format("Spec%s_", dataSet.recNo()),
                        dataSet.getString("Value_"));
            }
        }
        this.dataOut().head().setValue("TotalNum_", totalNum);

        // 汇总
        this.dataOut().setSort(new String[]{"Spec1_", "Spec2_"});
        // Spec1_ remembers the group key; the first row only starts a group.
        String Spec1_ = "";
        double MakeNum_ = 0, Box_ = 0;
        for (dataOut().first(); dataOut().fetch(); ) {
            // A change in Spec1_ closes the previous group with a subtotal.
            if (!"".equals(Spec1_) && !Spec1_.equals(dataOut().getString("Spec1_"))) {

                int recNo = dataOut().recNo();
                // The subtotal is inserted before the current row, and the fetch() below moves
                // back onto the row that started the new group.
                dataOut().insert(recNo - 1);

                dataOut().setValue("It_", "");
                dataOut().setValue("Barcode_", "");
                dataOut().setValue("Desc_", Lang.as("汇总："));
                for (dataSet.first(); dataSet.fetch(); ) {
                    dataOut().setValue(String.format("Spec%s_", dataSet.recNo()), "");
                }
                dataOut().setValue("Unit_", "");
                dataOut().setValue("MakeNum_", MakeNum_);
                dataOut().setValue("Rate1_", "");
                dataOut().setValue("Box_", Box_);
                dataOut().setValue("Remark_", "");
                MakeNum_ = 0;
                Box_ = 0;
                // The following lines then start the new group's totals with this row.
                dataOut().fetch();
            }
            // Totals add each row of the group; for example 100 and 50 under spec A give a
            // subtotal of 150.
            Spec1_ = dataOut().getString("Spec1_");
            MakeNum_ += dataOut().getDouble("MakeNum_");
            Box_ += dataOut().getDouble("Box_");
        }
        // The last group's subtotal is added after the loop when its quantity is not zero.
        if (MakeNum_ != 0) {
            dataOut().append();
            dataOut().setValue("It_", "");
            dataOut().setValue("Barcode_", "");
            dataOut().setValue("Desc_", Lang.as("汇总："));
            for (dataSet.first(); dataSet.fetch(); ) {
                dataOut().setValue(String.format("Spec%s_", dataSet.recNo()), "");
            }
            dataOut().setValue("Unit_", "");
            dataOut().setValue("MakeNum_", MakeNum_);
            dataOut().setValue("Rate1_", "");
            dataOut().setValue("Box_", Box_);
            dataOut().setValue("Remark_", "");
        }

        return true;
    }

    /**
     * Lists work plans of confirmed orders with line, part, department and process data, the
     * planned quantity left per process, and any rework (BA) document per work plan.
     */
    public boolean searchWorkDetail() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_")) {
            // With the OEM plugin, the order number and customer filters become fuzzy searches
            // that also match the work plan remark and customer names.
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class))
                f.byLink(new String[]{"h.TBNo_", "p.Remark_"}, headIn.getString("TBNo_"));
            else
                f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("WKNo_"))
            f.byField("p.TBNo_", headIn.getString("WKNo_"));
        f.byField("h.Final_", true);
        if (headIn.hasValue("WKDate_From"))
            f.byBetween("p.TBDate_", headIn.getFastDate("WKDate_From"), headIn.getFastDate("WKDate_To"));
        if (headIn.hasValue("CusCode_")) {
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class))
                f.byLink(new String[]{"c.Name_", "c.ShortName_"}, headIn.getString("CusCode_"));
            else
                f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            // 多工单号查询
            if (headIn.getString("ManageNo_").contains(",")) {
                // A comma list becomes a regular expression of alternatives; for example "A,B"
                // gives "A|B".
                StringBuilder build = new StringBuilder();
                for (String str : headIn.getString("ManageNo_").split(",")) {
                    build.append(str.replace("\\", "\\\\").replace("'", "''")).append("|");
                }
                // The trailing separator is cut before the expression is used.
                f.byParam(
                        String.format("h.ManageNo_ regexp '%s'", build.toString().substring(0, build.toString().length() - 1)));
            } else if (headIn.getString("ManageNo_").split(" ").length > 1) {
                // A space-separated list becomes an IN list; for example "A B" gives ('A','B').
                String sqlText = "'" + headIn.getString("ManageNo_").replace("\\", "\\\\").replace("'", "''")
                        .replace(" ", "','") + "'";
                f.byParam(String.format("h.ManageNo_ in (%s)", sqlText));
            } else
                f.byLink(new String[]{"h.ManageNo_", "p.Remark_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("DeptCode_"))
            f.byField("p.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("b.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("b.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("MKFinish_")) {
            // MKFinish_ -1 means any state except finished (2).
            if (headIn.getInt("MKFinish_") == -1)
                f.byParam("b.MKFinish_<>2");
            else
                f.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
        }
        if (headIn.hasValue("ToMK_"))
            f.byField("h.ToMK_", headIn.getInt("ToMK_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("PartType_"))
            f.byLink(new String[]{"pi.PartType_"}, headIn.getString("PartType_"));
        if (headIn.hasValue("ToBA_"))
            f.byField("p.ToBA_", headIn.getInt("ToBA_"));
        if (headIn.hasValue("AppUser_"))
            f.byField("p.AppUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("ProcCode_")) {
            // The process filter also keeps plans with no process code.
            f.byParam(String.format("p.ProcCode_='%s' or p.ProcCode_ is null or p.ProcCode_=''",
                    headIn.getString("ProcCode_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("PartSource_")) {
            f.byParam("pi.PartSource_<>0");
        }
        if (headIn.hasValue("workerId_"))
            f.byField(headIn.getString("workerType_"), headIn.getString("workerId_"));
        f.add("select h.TBDate_,h.ManageNo_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.MakeNum_,b.PlanNum_,p.OriUP_,");
        f.add("p.TBNo_ as WKNo_,p.TBDate_ as WKDate_,p.ToBA_,p.Num_,p.DeptCode_,b.InNum_,pi.Remark_,p.PrintTimes_,p.BackNum_,");
        f.add("pi.PartType_,p.Remark_ as WPRemark,h.MakeDate_,p.PlanWorker_,p.PlanCar_,p.Carpenter_,p.Tailor_,p.ProcCode_");
        f.add("from %s h", "OrdH");
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class))
            f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // The inner join to WorkPlan means order lines without a work plan are not listed.
        f.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.TBNo_=p.OrdNo_ and b.It_=p.OrdIt_", "WorkPlan");
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class))
            f.setOrderText("order by h.ManageNo_,b.TBNo_,b.It_,h.TBDate_");
        else
            f.setOrderText("order by p.TBNo_");
        f.openReadonly();
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
        String tbNos = "";
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(this, BomProcessEntity.class);
        MysqlQuery ds = new MysqlQuery(this);
        // Names and planned quantities are added to each returned row.
        for (DataRow rs : dataOut) {
            String deptName =
                    findDeptBatch.getOrDefault(DeptEntity::getName_, rs.getString("DeptCode_"));
            rs.setValue("DeptName", deptName);
            // 获取主材描述规格
            if ("194005".equals(getCorpNo())) {
                // Only corp 194005 gets the main-material description.
                rs.setValue("MainDescSpec", getMainMaterialDesc(ds, rs.getString("PartCode_")));
            }
            //获取工序名称
            String procName =
                    processList.getOrDefault(BomProcessEntity::getName_, rs.getString("ProcCode_"));
            rs.setValue("ProcName_", procName);
            // getPlanNum caches one line's per-process totals, so several plans on the same line
            // read the database once.
            rs.setValue("PlanNum_", getPlanNum(this, rs.getString("TBNo_"), rs.getInt("It_"), rs.getString("ProcCode_")));
            if ("".equals(tbNos)) tbNos = rs.getString("WKNo_");
            else tbNos += "," + rs.getString("WKNo_");
        }
        // Rework documents are looked up only when at least one work plan number was collected.
        if (!"".equals(tbNos)) {
            BuildQuery f2 = new BuildQuery(this);
            f2.byField("b.CorpNo_", getCorpNo());
            f2.byRange("b.WKNo_", tbNos.split(","));
            f2.byParam("h.Status_<>-1");
            f2.add("select distinct b.TBNo_,b.WKNo_ from %s b", "TranC2B");
            // Only non-voided rework (BA) documents are matched, and BANo_ is the first one found.
            f2.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='BA'", "TranC2H");
            DataSet ds2 = f2.openReadonly();
            for (DataRow rs : dataOut) {
                if (ds2.locate("WKNo_", rs.getString("WKNo_")))
                    rs.setValue("BANo_", ds2.getString("TBNo_"));
            }
        }
        return true;
    }

    /**
     * Returns the planned quantity left (planned minus returned) for one order line and process.
     * Totals are cached per line in the session, and a process without plans gives 0.
     */
    @SuppressWarnings("unchecked")
    private double getPlanNum(IHandle handle, String ordNo, int ordIt, String procCode) {
        // The cache key includes LogUtils.line() with the order and line, so each line has its own
        // map for the life of the session.
        String cacheKey = LogUtils.line() + "." + ordNo + "." + ordIt;
        HashMap<String, Double> cache = (HashMap<String, Double>) handle.getSession().getProperty(cacheKey,
                () -> new HashMap<String, Double>());
        // A cached process returns without a query.
        Double result = cache.get(procCode);
        if (result != null) {
            return result;
        }
        // 已读取过但无此工序
        if (cache.size() > 0) {
            // A map that is not empty has already been loaded, so a missing process means no plan.
            return 0;
        }
        // 初始化缓存
        cache.put("", 0d);
        // 读取计划数量
        MysqlQuery query = new MysqlQuery(this);
        // All processes of the line are read in one grouped query.
        query.add("select ProcCode_,sum(Num_) as PlanNum_,sum(BackNum_) as BackNum_ from %s", "WorkPlan");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("OrdNo_", ordNo).eq("OrdIt_", ordIt).build();
        query.add("group by ProcCode_");
        for (DataRow row : query.openReadonly()) {
            String key = row.getString("ProcCode_");
            // For example 100 planned and 10 returned gives 90, rounded with -2.
            double value = Utils.roundTo(row.getDouble("PlanNum_") - row.getDouble("BackNum_"), -2);
            cache.put(key, value);
        }
        return cache.getOrDefault(procCode, 0d);
    }
    
    /**
     * Returns the description of the first main material in the part's effective BOM, or an empty
     * string.
     */
    private String getMainMaterialDesc(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.add("select l1.PartCode_,p.Desc_ from %s l1", new Object[] { "BOML1" });
        ds.add("inner join %s b on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", new Object[] { "BOMB" });
        ds.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_", new Object[] { "PartInfo" });
        // Only effective BOMs and level-one rows marked main material are searched.
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1 and l1.MainMaterial_=1",
                getCorpNo(), partCode.replace("\\", "\\\\").replace("'", "\\'"));
        // Level-one rows with an empty BOM type or the MBOM type qualify.
        ds.add("and (l1.BomType_='' or l1.BomType_='%s')", new Object[] { "MBOM" });
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("Desc_");
    }

    // MRP自动计算
    @Override
    public boolean autoMRP() throws DataValidateException, WorkingException {
        // Starts automatic MRP for a scheduled order: it checks the order, marks it as auto-MRP
        // and starts the calculation through CallMakePlanAutoMRP.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(),
                tbNo.replace("\\", "\\\\").replace("'", "\\'"));
        ds.open();
        if (ds.eof())
            throw new WorkingException(String.format(Lang.as("单号 %s 不存在！"), tbNo));
        // Only orders with ToMK_ 1 may run it.
        if (ds.getInt("ToMK_") != 1)
            throw new DataValidateException(String.format(Lang.as("当前单号 %s 不是已排产状态，不允许执行MRP自动计算！"), tbNo));
        /**
         * 进行 MRP 自动计算
         */
        ds.edit();
        // The flag is saved before the calculation starts.
        ds.setValue("AutoMRP_", true);
        ds.post();
        var bean = SpringBean.get(CallMakePlanAutoMRP.class);
        // start() is called on the result, so the calculation is not waited for before true is
        // returned.
        bean.autoMRP(this, DataRow.of("TBNo_", tbNo)).start();
        return true;
    }

    /**
     * 按订单单身展开BOM，取通知单打印数据
     *
     * @return true
     * @throws DataValidateException 订单单号为空
     */
    @Override
    public boolean getPTNoticeData() throws DataValidateException {
        // Builds notice print data by expanding the BOM of every line of an order into dataOut,
        // optionally down to leaf materials.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("订单单号不允许为空"), "".equals(tbNo));
        boolean isMaterial = headIn.getBoolean("IsMaterial");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(),
                tbNo.replace("\\", "\\\\").replace("'", "\\'"));
        ds.open();
        // _Exists_ marks whether a line already produced an output row, so a line without
        // components gets one placeholder row.
        while (ds.fetch()) {
            ds.setValue("_Exists_", false);
            // Each line starts the recursion from its own part.
            expendBom(ds.current(), ds.getString("PartCode_"), isMaterial);
        }
        // The printing user's name is returned in the head.
        dataOut().head().setValue("PrintUser", userList.getName(this.getUserCode()));
        return true;
    }

    @Override
    public boolean copyTicket() throws CusNotFindException, TBNoNotFindException, DataValidateException,
            PartNotFindException, WorkingException {
        // Copies the lines of one sales order into another draft sales order of the same currency,
        // repricing each for the target customer and updating the target totals, in one
        // transaction.
        try (Transaction tx = new Transaction(this)) {
            // 获取参数资料
            var dataIn = this.dataIn().head();
            String srcTB = dataIn.getString("srcTB");
            // Only sales orders can be copied; srcTB is checked by containment in "OD".
            DataValidateException.stopRun(Lang.as("暂只支持从OD单复制"), !TBType.OD.name().contains(srcTB));
            String tarTB = dataIn.getString("targetTB");
            // The target type must be exactly "OD".
            DataValidateException.stopRun(Lang.as("暂只支持复制到OD单"), !TBType.OD.name().equals(tarTB));

            TBType type = TBType.OD;

            // 读取被复制的源
            var source = new CustomCredential(this, type);
            source.open(dataIn.getString("srcTBNo"), true);
            DataValidateException.stopRun(
                    String.format(Lang.as("单据编号 %s 单身为空，无法复制！"), source.getTbNo()),
                    source.getBody().size() == 0);

            var target = new CustomCredential(this, TBType.OD);
            target.open(dataIn.getString("targetTBNo"), true);
            // Target orders that are confirmed or effective are refused.
            DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"), target.head().getInt("Status_") == 1);
            DataValidateException.stopRun(Lang.as("调用错误，不允许修改已生效的单据！"), target.head().getBoolean("Final_"));
            MysqlQuery cdsSrcH = source.head();
            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();

            // 取单据币别-判断是否为同一币别
            String tarCurrency = cdsTarH.getString("Currency_");
            String srcCurrency = cdsSrcH.getString("Currency_");
            // Both orders must use the same currency.
            DataValidateException.stopRun(Lang.as("调用错误，两张单据币别不同，不允许复制粘贴！"), !tarCurrency.equals(srcCurrency));
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String defCurrency = this.currencyRate.getDefaultCurrency(this);
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            cdsSrcB.first();
            // Any part already on the target stops the copy before anything is written.
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                String err = String.format(Lang.as("当前单据已经存在商品编号 %s 【%s,%s】，不允许重复添加！"), partCode,
                        cdsSrcB.getString("Desc_"), cdsSrcB.getString("Spec_"));
                // The error names the first repeated part with its description and spec.
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            double totalAmount = 0;
            String whCode = cdsTarH.getString("WHCode_");
            boolean cwCtrl = EnableTranDetailCW.isOn(this);

            // 根据客户单据，预取价格
            var cusCode = cdsTarH.getString("CusCode_");
            // The target customer's common customer code, or its own code, is used for shared
            // quotes.
            var cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode);
            var commonCusCode = cusInfo.map(CusInfoEntity::getCommonCusCode_).orElse("");
            if (Utils.isEmpty(commonCusCode))
                commonCusCode = cusCode;
            var price = new GetCusProductPrice(this, cusCode, commonCusCode);
            // Quotes are limited to the target's quote number (CCNo_).
            price.setCcNo(cdsTarH.getString("CCNo_"));
            cdsSrcB.forEach(row -> price.prepare(row.getString("PartCode_")));

            // 以下帐套允许无报价时以0价添加
            boolean custom = "184009".equals(this.getCorpNo())
                    || "184006".equals(this.getCorpNo()) || "131033".equals(this.getCorpNo())
                    || "204015".equals(this.getCorpNo());
            // With the produce-mode option, copied lines are marked MRPDisable_.
            var isOrderProduceMode = ProduceModeSelect.isTrue(this);
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                var partCode = cdsSrcB.getString("PartCode_");
                // Lines with part code {09} are not copied.
                if ("{09}".equals(partCode))
                    continue;
                cdsTarB.append();
                cdsTarB.setValue("CorpNo_", this.getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                // Descriptive fields are copied; quantities, flags and progress are set one by one
                // below.
                cdsTarB.copyRecord(cdsSrcB.current(), new String[] { "PartCode_", "CusPart_", "Desc_", "Spec_",
                        "Unit_", "Unit1_", "Remark_", "CusPurNo_", "CusPurIt_" });
                cdsTarB.setValue("It_", cdsTarB.recNo());
                cdsTarB.setValue("SPNo_", cdsSrcB.getString("SPNo_"));
                cdsTarB.setValue("Num_", cdsSrcB.getDouble("Num_"));
                cdsTarB.setValue("UPControl_", cdsSrcB.getInt("UPControl_"));
                cdsTarB.setValue("SpareNum_", cdsSrcB.getDouble("SpareNum_"));
                cdsTarB.setValue("Final_", false);
                // Progress counters start at zero so the new lines are unshipped and unplanned.
                cdsTarB.setValue("OutNum_", 0);
                cdsTarB.setValue("SpareOut_", 0);
                cdsTarB.setValue("RetNum_", 0);
                cdsTarB.setValue("CostUP_", 0);
                cdsTarB.setValue("Finish_", 0);
                cdsTarB.setValue("MKFinish_", 0);
                cdsTarB.setValue("ToMK_", 0);
                cdsTarB.setValue("MakeNum_", 0);
                cdsTarB.setValue("InNum_", 0);

                // 设定交货时间
                Datetime outDate = new Datetime().inc(Datetime.DateType.Day, 3);
                // The delivery date is today plus three days.
                cdsTarB.setValue("OutDate_", outDate.getDate());
                // A zero box rate becomes 1 with the box quantity equal to the unit quantity.
                if (cdsSrcB.getDouble("Rate1_") != 0) {
                    cdsTarB.setValue("Rate1_", cdsSrcB.getDouble("Rate1_"));
                    cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num1_"));
                } else {
                    cdsTarB.setValue("Rate1_", 1.0);
                    cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num_"));
                }

                // 自动带出所要字段单价与成本
                Variant Discount = new Variant();
                // The price column and discount are looked up again for every line.
                String UPField = GetUPFieldByCusCode(this, cdsTarH.getString("CusCode_"), Discount);

                MysqlQuery cdsPart = new MysqlQuery(this);
                // The part must be enabled (Used_<2); otherwise the copy stops.
                cdsPart.add("select %s as OriUP_,CWCode_ from %s", UPField, "PartInfo");
                cdsPart.add("where CorpNo_='%s' and Code_='%s' ", this.getCorpNo(),
                        partCode.replace("\\", "\\\\").replace("'", "\\'"));
                cdsPart.add("and Used_<2");
                cdsPart.open();
                DataValidateException.stopRun(
                        String.format(Lang.as("没有找到商品编号 %s【%s,%s】的商品，无法添加！"), partCode, cdsSrcB.getString("Desc_"),
                                cdsSrcB.getString("Spec_")),
                        cdsPart.eof());

                // 商品分配仓库
                if (cwCtrl) {
                    // With per-line warehouses on, the part's warehouse is used, and it stays as
                    // the default for later lines.
                    whCode = cdsPart.getString("CWCode_");
                }
                cdsTarB.setValue("CWCode_", whCode);

                // CurStock_ shows available or on-hand stock depending on the corp option.
                if (avaiStockOption) {
                    // 可用库存计算
                    cdsTarB.setValue("CurStock_", GetStockDetail.getAvaiNum(this, partCode, whCode));
                } else {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, whCode));
                }

                var productPrice = price.of(partCode);
                double oriUP;
                // For a foreign-currency target with a quote-controlled customer, only quotes in
                // that currency count, and the list price equals the price.
                if (isOrderMenu && !tarCurrency.equals(defCurrency) && cusInfo.get().getEnableQuoteControl_()) {
                    oriUP = productPrice.orGetCCPrice(tarCurrency, cdsTarB.getDouble("Num_"))
                            .orGetCommonCCPrice(tarCurrency, cdsTarB.getDouble("Num_"))
                            .get();
                    // A missing foreign quote stops the copy except for the four listed accounts,
                    // which add the line at price 0.
                    DataValidateException.stopRun(
                            String.format(Lang.as("商品 %s,%s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！"), cdsSrcB.getString("Desc_"),
                                    cdsSrcB.getString("Spec_"), partCode, tarCurrency),
                            oriUP == 0 && !custom);
                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", oriUP);
                } else {
                    // Otherwise the price is the first non-zero of quote, common quote, last price
                    // and base price, falling back to the part's column price.
                    oriUP = productPrice.orGetCCPrice(cdsTarB.getDouble("Num_"))
                            .orGetCommonCCPrice(cdsTarB.getDouble("Num_"))
                            .orGetLastPrice()
                            .orGetBasePrice()
                            .orElse(cdsPart.getDouble("OriUP_"));
                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", cdsPart.getDouble("OriUP_"));
                }

                // 折率计算
                if (oriUP == 0 || cdsTarB.getDouble("GoodUP_") == 0) {
                    // A zero price or list price gives a discount of 1; otherwise the ratio
                    // formatted as "0.##".
                    cdsTarB.setValue("Discount_", 1);
                } else {
                    cdsTarB.setValue("Discount_", Utils.formatFloat("0.##", oriUP / cdsTarB.getDouble("GoodUP_")));
                }


                // The amount is quantity times price, rounded to currency precision with
                // multi-currency, otherwise with -2.
                if (isOrderMenu) {
                    cdsTarB.setValue("OriAmount_", this.currencyRate.formatAmount(this, tarCurrency, cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_")));
                } else {
                    cdsTarB.setValue("OriAmount_", Utils.roundTo(cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"), -2));
                }

                if (isOrderProduceMode) {
                    cdsTarB.setValue("MRPDisable_", true);
                }
                // The quote number and line used for the price are stored on the line.
                cdsTarB.setValue("CCNo_", productPrice.getCCNo());
                cdsTarB.setValue("CCIt_", productPrice.getCCIt());
                cdsTarB.setValue("UpdateKey_", Utils.newGuid());
                cdsTarB.post();
                totalAmount += cdsTarB.getDouble("OriAmount_");
            }
            // Header totals add the copied amount to the existing totals.
            cdsTarH.edit();
            // Without multi-currency, both totals increase by the copied amount, rounded with -4.
            if (!isOrderMenu) {
                cdsTarH.setValue("Amount_", Utils.roundTo(cdsTarH.getDouble("Amount_") + totalAmount, -4));
                cdsTarH.setValue("TOriAmount_", Utils.roundTo(cdsTarH.getDouble("TOriAmount_") + totalAmount, -4));
            } else {
                // With multi-currency, Amount_ is the old base-currency total plus the copied
                // amount, and TOriAmount_ is Amount_ converted at the rate.
                cdsTarH.setValue("Amount_", this.currencyRate.formatAmount(this, tarCurrency, Utils.roundTo(cdsTarH.getDouble("TOriAmount_") + totalAmount, -4)));
                cdsTarH.setValue("TOriAmount_", this.currencyRate.formatAmount(this, this.currencyRate.getDefaultCurrency(this),
                        cdsTarH.getDouble("Amount_") * cdsTarH.getDouble("ExRate_")));
            }
            cdsTarH.setValue("CusOrdNo_", cdsSrcH.getString("CusOrdNo_"));
            cdsTarH.post();
            tx.commit();
        }
        return true;
    }

    /**
     * 展开BOM，结果写入 dataOut
     *
     * @param record     当前记录
     * @param partCode   品号
     * @param isMaterial 是否展开到最底阶物料
     */
    private void expendBom(DataRow record, String partCode, boolean isMaterial) {
        // Reads the level-one components of the part's effective BOM and either records them,
        // recurses, or records a placeholder row for the order line when the part has no
        // components.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add(
                "select l1.PartCode_ as L1Part,pi.Desc_ as L1Desc,pi.Spec_ as L1Spec,l1.AssNum_,pi.BomLevel_ from %s b",
                "BOMB");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds.add("inner join %s pi on l1.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1", getCorpNo(),
                partCode.replace("\\", "\\\\").replace("'", "\\'"));
        ds.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        // Without isMaterial, only components that have their own BOM level (BomLevel_>0) are
        // read; with it, all components are read in level order.
        if (!isMaterial)
            ds.add("and pi.BomLevel_>0");
        else
            ds.add("order by pi.BomLevel_");
        ds.open();
        // A part without components adds one blank row for the order line, but only if no row was
        // added for it before.
        if (ds.eof()) {
            // _Exists_ is reset to false per line in getPTNoticeData, so each line gets at most
            // one placeholder.
            if (record.getBoolean("_Exists_") == false) {
                dataOut().append();
                dataOut().setValue("Remark_", record.getString("Remark_"));
                dataOut().setValue("TBNo_", record.getString("CusPurNo_"));
                dataOut().setValue("MKNo_", record.getString("TBNo_"));
                dataOut().setValue("MKIt_", record.getString("It_"));
                dataOut().setValue("Desc_", record.getString("Desc_"));
                dataOut().setValue("Spec_", record.getString("Spec_"));
                dataOut().setValue("Num_", record.getDouble("MakeNum_"));
                dataOut().setValue("L1Part", "");
                dataOut().setValue("L1Desc", "");
                dataOut().setValue("L1Spec", "");
                dataOut().setValue("AssNum_", 0);
                dataOut().setValue("TotalAssNum_", 0);
                dataOut().setValue("FinishDate_", "");
                dataOut().setValue("ProcDate_", "");
                dataOut().setValue("HandOverDate_", "");
                dataOut().setValue("HandOverNum_", "");
                dataOut().setValue("TakeName", "");
                dataOut().setValue("Remark", "");
                record.setValue("_Exists_", true);
            }
        } else {
            while (ds.fetch()) {
                // Without isMaterial, every sub-assembly is recorded and expanded further.
                if (!isMaterial) {
                    setData(record, ds);
                    expendBom(record, ds.getString("L1Part"), isMaterial);
                } else if (ds.getInt("BomLevel_") > 0) {
                    // With isMaterial, only leaf components (level 0) are recorded, and higher
                    // levels are expanded.
                    expendBom(record, ds.getString("L1Part"), isMaterial);
                } else {
                    setData(record, ds);
                }
            }
        }

    }

    /**
     * Adds or merges one component row for an order line, keyed by component, order number and
     * line.
     */
    private void setData(DataRow record, MysqlQuery ds) {
        // A component met again under the same order line adds its per-unit quantity to the row.
        if (dataOut().locate("L1Part;MKNo_;MKIt_", ds.getString("L1Part"), record.getString("TBNo_"),
                record.getString("It_"))) {
            dataOut().setValue("AssNum_", dataOut().getDouble("AssNum_") + ds.getDouble("AssNum_"));
            // The total is always the summed per-unit quantity times the line's manufacturing
            // quantity; for example 2 plus 3 times 50 gives 250.
            dataOut().setValue("TotalAssNum_", dataOut().getDouble("AssNum_") * record.getDouble("MakeNum_"));
        } else {
            dataOut().append();
            dataOut().setValue("Remark_", record.getString("Remark_"));
            dataOut().setValue("TBNo_", record.getString("CusPurNo_"));
            dataOut().setValue("MKNo_", record.getString("TBNo_"));
            dataOut().setValue("MKIt_", record.getString("It_"));
            dataOut().setValue("Desc_", record.getString("Desc_"));
            dataOut().setValue("Spec_", record.getString("Spec_"));
            dataOut().setValue("Num_", record.getDouble("MakeNum_"));
            dataOut().setValue("L1Part", ds.getString("L1Part"));
            dataOut().setValue("L1Desc", ds.getString("L1Desc"));
            dataOut().setValue("L1Spec", ds.getString("L1Spec"));
            dataOut().setValue("AssNum_", ds.getDouble("AssNum_"));
            // For example 2 per unit times 50 to make gives 100.
            dataOut().setValue("TotalAssNum_", ds.getDouble("AssNum_") * record.getDouble("MakeNum_"));
            dataOut().setValue("FinishDate_", "");
            dataOut().setValue("ProcDate_", "");
            dataOut().setValue("HandOverDate_", "");
            dataOut().setValue("HandOverNum_", "");
            dataOut().setValue("TakeName", "");
            dataOut().setValue("Remark", "");
            record.setValue("_Exists_", true);
        }
    }
    
    @Override
    public boolean updateDept() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        // Empty input is refused before the department is read.
        DataValidateException.stopRun(Lang.as("传入数据为空，无法变更"), dataIn.eof());
        DataRow headIn = this.dataIn().head();

        String deptCode = headIn.getString("DeptCode_");
        // An empty department stops the call with an empty message.
        DataValidateException.stopRun("", Utils.isEmpty(deptCode));

        BatchScript bs = new BatchScript(this);

        // Rows are read from the current position without first().
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            // Each order gets one UPDATE with the department and number escaped with backslashes.
            bs.add("update %s set DeptCode_='%s' where CorpNo_='%s' and TBNo_='%s'", "OrdH",
                    deptCode.replace("\\", "\\\\").replace("'", "\\'"), this.getCorpNo(),
                    tbNo.replace("\\", "\\\\").replace("'", "\\'"));
            bs.addSemicolon();
        }
        // All updates run in one batch at the end.
        bs.exec();
        return true;
    }

    /**
     * 订单转制造单
     */
    @Override
    public boolean createMKByOD() throws DataException {
        // Turns the listed order lines into one manufacturing order. Each line gives up to its
        // remaining unconverted quantity, and the source lines are updated with the new MK number
        // and the converted quantity.
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("\u8f6c\u5355\u8bb0\u5f55\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), dataIn.eof());
        MysqlQuery dsB;
        DataSet dataSet = new DataSet();
        // The first pass checks every line and builds the manufacturing lines before any
        // transaction starts.
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            String it = dataIn.getString("It_");
            double num = dataIn.getDouble("Num_");
            dsB = openOrdB(tbNo, it);
            if (dsB.eof()) {
                throw new WorkingException(String.format(Lang.as("\u8ba2\u5355 %s \u5e8f %s \u4e0d\u5b58\u5728"), tbNo, it));
            }
            // The remaining quantity is ordered minus already converted; for example 100 and 60
            // leaves 40.
            double waitNum = dsB.getDouble("Num_") - dsB.getDouble("ODToMKNum_");
            //若转制造指定数量比可转制造数量多,则转可转制造数量
            if (num >= waitNum && !"214011".equals(getCorpNo())) { //定制帐套转制令无限制
                // A request at or above the remaining quantity is capped to it; for example asking
                // 50 with 40 left converts 40.
                num = waitNum;
            }
            // Corp 214011 has no cap and keeps one line per part; later lines of the same part are
            // dropped, not added.
            if ("214011".equals(getCorpNo())) {
                //定制帐套物料去重
                if (!dataSet.locate("PartCode_", dsB.getString("PartCode_"))) {
                    dataSet.append();
                    dataSet.copyRecord(dsB.current());
                    dataSet.setValue("Num", num);
                }
            } else {
                dataSet.append();
                dataSet.copyRecord(dsB.current());
                dataSet.setValue("Num", num);
            }
        }

        // The manufacturing order and the source updates share one transaction.
        try (Transaction tx = new Transaction(this)) {
            //生成制造单
            String mkNo = createMK(dataSet);
            //更新订单数量信息
            dataIn.first();
            // The second pass reloads each line and caps the quantity the same way before writing.
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                String it = dataIn.getString("It_");
                double num = dataIn.getDouble("Num_");
                dsB = openOrdB(tbNo, it);
                double waitNum = dsB.getDouble("Num_") - dsB.getDouble("ODToMKNum_");
                //若转制造指定数量比可转制造数量多,则转可转制造数量
                if (num >= waitNum && !"214011".equals(getCorpNo())) {//定制帐套转制令无限制
                    num = waitNum;
                }
                dsB.edit();

                // MKNos_ is a comma list; for example "MK1" becomes "MK1,MK2".
                if (!"".equals(dsB.getString("MKNos_"))) {
                    dsB.setValue("MKNos_", dsB.getString("MKNos_") + "," + mkNo);
                } else {
                    dsB.setValue("MKNos_", mkNo);
                }
                // The converted quantity grows by the amount just converted, so the line cannot go
                // past its ordered quantity in later calls.
                dsB.setValue("ODToMKNum_", dsB.getDouble("ODToMKNum_") + num);
                dsB.post();
            }
            //提交
            tx.commit();
            dataOut().head().setValue("MKNo_", mkNo);
        }
        return true;
    }

    /**
     * Opens one order line by order and line number in this corp; an empty result means the line
     * does not exist.
     */
    private MysqlQuery openOrdB(String tbNo, String it) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TBNo_", tbNo);
        f.byField("It_", it);
        f.add("select * from %s", "OrdB");
        return f.open();
    }

    /**
     * 查询订单制造分析
     */
    @Override
    public boolean searchODMakeAnalysis() throws DataException {
        // Appends open order lines still to be made, then manufacturing-list rows still to be
        // requisitioned, into the same output for one analysis.
        this.searchOD();
        this.searchMakelistB();
        return true;
    }

    // 复制批发订单
    @Override
    public boolean copySaleOrder() throws DataException {
        // Copies the chosen lines into a new sales order whose header copies the order named in
        // TBNoH_, in one transaction.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            String tbNoH = headIn.getString("TBNoH_");

            //权限检查
            if (!SecurityPolice.check(this, "sell.order.wholesale", "update"))
                throw new PassportCheckException(Lang.as("\u5bf9\u4e0d\u8d77\uff0c\u60a8\u7684\u64cd\u4f5c\u6743\u9650\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u884c\u6b64\u4f5c\u4e1a\uff01"));

            // Lines may come from any order; each must exist.
            DataSet dataSet = new DataSet();
            dataIn().first();
            while (dataIn().fetch()) {
                String tbNo = dataIn().getString("TBNo_");
                int it = dataIn().getInt("It_");
                BuildQuery fB = new BuildQuery(this);
                fB.byField("CorpNo_", getCorpNo());
                fB.byField("TBNo_", tbNo);
                fB.byField("It_", it);
                fB.add("select * from %s", "OrdB");
                MysqlQuery cdsOrdB = fB.open();
                String errorMsg = String.format(Lang.as("\u8ba2\u5355 %s-%s \u4e0d\u5b58\u5728"), tbNo, it);
                // A missing line stops the copy with its number.
                DataValidateException.stopRun(errorMsg, cdsOrdB.eof());
                dataSet.append();
                dataSet.copyRecord(cdsOrdB.current());
            }

            BuildQuery fH = new BuildQuery(this);
            fH.byField("CorpNo_", getCorpNo());
            fH.byField("TBNo_", tbNoH);
            fH.add("select * from %s", "OrdH");
            // The header order must exist.
            MysqlQuery cdsOrdH = fH.open();
            DataValidateException.stopRun(String.format(Lang.as("\u8ba2\u5355 %s \u4e0d\u5b58\u5728"), tbNoH), cdsOrdH.eof());
            DataRow head = cdsOrdH.current();
            // 创建新订单
            String orderTBNo = createOD(this, dataSet, head);
            // The new order number is returned in the head.
            dataOut().head().setValue("TBNo_", orderTBNo);
            // 提交
            tx.commit();
        }
        return true;
    }

    /**
     * Adds confirmed, effective order lines that are scheduled but not fully made, with customer
     * and stock, to dataOut; both ends of the date range are required.
     */
    private void searchOD() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("\u8d77\u59cb\u65e5\u671f\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("\u622a\u6b62\u65e5\u671f\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), !headIn.hasValue("TBDate_To"));

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        // The date range is passed as strings.
        f.byBetween("h.TBDate_", headIn.getString("TBDate_From"), headIn.getString("TBDate_To"));
        f.byField("h.TB_", TBType.OD.name());
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"b.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("PartSource_"))
            f.byField("pi.PartSource_", headIn.getInt("PartSource_"));
        f.byField("h.Status_", 1);
        f.byField("b.Final_", true);
        // Only lines with ToMK_ above 0 whose made quantity differs from the ordered quantity are
        // listed.
        f.byParam("b.Num_<>b.MakeNum_ and b.ToMK_>0");
        f.add("select h.TBNo_,h.ManageNo_,h.CusCode_,b.PartCode_,pi.Desc_,pi.Spec_,b.Num_,b.MakeNum_,");
        f.add("c.ShortName_ as CusName_,ps.Stock_,pi.BomLevel_");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.add("inner join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_", "PartStock");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
    }

    /**
     * Adds manufacturing-list rows not fully requisitioned, with a positive purchase status, to
     * dataOut using the same column names as searchOD.
     */
    private void searchMakelistB() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("ml.CorpNo_", getCorpNo());
        f.byBetween("ml.TBDate_", headIn.getString("TBDate_From"), headIn.getString("TBDate_To"));
        // The date range is the searchOD range and is not checked again here.
        f.byParam("ml.NeedNum_<>ml.ReqNum_ and ml.PurStatus_>0");
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"ml.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("PartSource_"))
            f.byField("pi.PartSource_", headIn.getInt("PartSource_"));
        // NeedNum_ is returned as Num_ and ReqNum_ as MakeNum_ so the rows line up with the order
        // rows.
        f.add("select ml.OrdNo_ as TBNo_,ml.PartCode_,pi.Desc_,pi.Spec_,ps.Stock_,ml.NeedNum_ as Num_,");
        f.add("ml.ReqNum_ as MakeNum_,c.ShortName_ as CusName_,h.CusCode_,h.ManageNo_,pi.BomLevel_");
        f.add("from %s ml", "MakeListB");
        f.add("inner join %s h on h.CorpNo_=ml.CorpNo_ and h.TBNo_=ml.OrdNo_", "OrdH");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        f.add("inner join %s pi on pi.CorpNo_=ml.CorpNo_ and pi.Code_=ml.PartCode_", "PartInfo");
        f.add("inner join %s ps on ps.CorpNo_=ml.CorpNo_ and ps.Code_=ml.PartCode_", "PartStock");
        f.setOrderText("order by ml.TBDate_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
    }

    /**
     * Builds a manufacturing order header and lines from the prepared lines, saves it through
     * TAppTranOD_append, and returns the new number.
     */
    private String createMK(DataSet dataSet) throws DataException {
        // The createMK plugins decide below how the customer is chosen.
        var pluginsList = PluginFactory.getPlugins(this, Plugin_TAppTranOD_createMK.class);
        DataSet dataIn = new DataSet();
                // head
        createMKH(dataIn, dataSet, pluginsList);
        //body
        createMKB(dataIn, dataSet);
        // The append bean gives the number in its output head.
        TAppTranOD_append od = Application.getBean(this, TAppTranOD_append.class);
        DataSet dataOut = od.execute(this, dataIn);
        return dataOut.head().getString("TBNo_");
    }

    /**
     * 装载制造单表头信息
     *
     * @param dataIn    制造单数据
     * @param dataSet   订单明细
     * @param pluginsList 插件
     * @throws ServiceExecuteException
     * @throws WorkingException
     * @throws DataException
     */
    private void createMKH(DataSet dataIn, DataSet dataSet,
                           List<Plugin_TAppTranOD_createMK> pluginsList) throws ServiceExecuteException, WorkingException, DataException {
        // The default warehouse becomes the header warehouse.
        String whCode = DefaultCWCode.getString(this);
        DataRow head = dataIn.head();

        String cusCode = "";
        String cusName = "";
        // Without plugins, the default production customer from TAppCusInfo is used.
        if (pluginsList.isEmpty()) {
            TAppCusInfo cusInfo = Application.getBean(this, TAppCusInfo.class);
            cusInfo.dataIn().head().setValue("CusName_", Lang.as("\u751f\u4ea7\u5ba2\u6237"));
            cusInfo.CusMKDefault();
            cusCode = cusInfo.dataOut().head().getString("CusCode_");
            cusName = cusInfo.dataOut().head().getString("CusName_");
        } else {
            // With plugins, each supplies the customer and the last plugin's answer is kept.
            for (Plugin_TAppTranOD_createMK plugin : pluginsList) {
                DataRow dataRow = plugin.createMKH_attachCusInfo(this, dataSet);
                cusCode = dataRow.getString("cusCode");
                cusName = dataRow.getString("cusName");
            }
        }

        head.setValue("CusCode_", cusCode);
        head.setValue("CusName_", cusName);
        head.setValue("RecCode_", cusCode);
        head.setValue("RecName_", cusName);
        head.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());

        // The department default for MK documents comes from the TB-options service and throws
        // when it fails.
        DataRow headOut = AdminServices.TAppTBOptions.DeptDefault.callLocal(this,
                DataRow.of("TB_", TBType.MK.name(), "TBName_", Lang.as("\u751f\u4ea7\u8ba2\u5355"))).getHeadOutElseThrow();
        head.setValue("DeptCode_", headOut.getValue("DeptCode_"));
        head.setValue("SalesCode_", getUserCode());
        head.setValue("SellsName_", getSession().getUserName());

        //是否按客户设置业务员
        if (SalesValueByCusInfo.isOn(this)) {
            // With salesperson-by-customer on, the customer must exist, and a salesperson set on
            // it replaces the current user.
            var cus = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusInfoCode = cusCode;
            String code = cus.get(cusCode).orElseThrow(() ->
                    new DataQueryException(Lang.as("\u6ca1\u6709\u627e\u5230\u5ba2\u6237\u4ee3\u7801\uff1a%s"), cusInfoCode)).getSalesCode_();
            if (!Utils.isEmpty(code)) {
                head.setValue("SalesCode_", code);
                head.setValue("SellsName_", userList.getName(code));
            }
        }

        // Header defaults: monthly payment, rate 1, no tax, draft, not effective and currency CNY.
        head.setValue("ID_", Utils.newGuid());
        head.setValue("TB_", TBType.MK.name());
        head.setValue("WHCode_", whCode);
        head.setValue("PayType_", 1);
        head.setValue("ExRate_", 1);
        head.setValue("Tax_", 0);
        head.setValue("Status_", 0);
        head.setValue("TBDate_", new FastDate());
        head.setValue("Currency_", "CNY");
        head.setValue("Final_", false);

        // 执行插件中的相关事件
        pluginsList.forEach(item -> item.createMKH_attachHead(head, dataSet));
    }

    /**
     * 装载制造单表体信息
     *
     * @param dataIn  制造单数据
     * @param dataSet 订单明细
     */
    private void createMKB(DataSet dataIn, DataSet dataSet) {
        // The source order and line become CusPurNo_ and CusPurIt_ on the manufacturing line, so
        // each made line points back to its sales line.
        String[] sourceFields = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_",
                "Rate1_", "CWCode_", "CurStock_", "OutDate_", "TBNo_", "It_", "Remark_"};
        String[] targetFields = new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_",
                "Rate1_", "CWCode_", "CurStock_", "OutDate_", "CusPurNo_", "CusPurIt_", "Remark_"};

        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            // The two field lists are matched by position.
            dataIn.copyRecord(dataSet.current(), sourceFields, targetFields);
            // The converted quantity becomes the manufacturing quantity.
            dataIn.setValue("MakeNum_", dataSet.getDouble("Num"));
            dataIn.setValue("SpareNum_", 0);
            dataIn.setValue("Discount_", 1);
            dataIn.setValue("OriAmount_", 0);
            dataIn.setValue("GoodUP_", 0);
            dataIn.setValue("OriUP_", 0);
            dataIn.setValue("InNum_", 0);
            // Prices and amounts are zero, and lines are numbered from 1.
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("Final_", false);
            dataIn.setValue("IsFree_", false);
        }
    }

    /**
     * Returns the next split number for an order: the newest number starting with it gets its
     * numeric suffix raised by one, or "-1" is added when it has no suffix.
     */
    private String getNewTBNo(String tbNo) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s ", "OrdH");
        // The LIKE prefix uses the order number as given.
        ds.add("where CorpNo_='%s' and TBNo_ like '%s%%' ", getCorpNo(), tbNo);
        ds.add("order by UID_ desc ");
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(Lang.as("\u627e\u4e0d\u5230\u5355\u636e\u7f16\u53f7\uff1a") + tbNo);
        }
        // The newest row by UID_ decides the suffix; for example OD001-2 gives OD001-3.
        String[] arr = ds.getString("TBNo_").split("-");
        if (arr.length > 1) {
            // The part after the first dash must be an integer.
            return arr[0] + "-" + (Integer.parseInt(arr[1]) + 1);
        } else {
            return tbNo + "-1";
        }
    }

    //得到在途数量
    private double getWaitNum(String tbNo, int it) {
        // Sums quantities on draft, not effective shipping lines tied to an order line, and gives
        // 0 when there are none.
        double result = 0;
        final String TBTable_TranB1H = "TranB1H";
        final String TBTable_TranB1B = "TranB1B";

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.OrdNo_", tbNo);
        f.byField("b.OrdIt_", it);
        // Only draft, not effective shipping headers count.
        f.byParam("h.Status_=0 and h.Final_=0");
        f.add("select sum(b.Num_) as Num_ from %s b ", TBTable_TranB1B);
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", TBTable_TranB1H);
        MysqlQuery ds = f.open();
        // An aggregate query returns a row even without matches, and getDouble then reads the sum.
        if (!ds.eof()) {
            result = ds.getDouble("Num_");
        }
        return result;
    }


    /**
     * Loads an order header and its lines into the given queries; an unknown order throws.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException {

        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'",
                "OrdH", getCorpNo(), ATBNo);
        cdsTranH.open();

        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(ATBNo);
        }
        cdsTranB.clear();
        // The lines use the corp number from the loaded header.
        cdsTranB.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s'",
                "OrdB", cdsTranH.getString("CorpNo_"), ATBNo);
        cdsTranB.open();
    }

    /**
     * 从条码取基本资料，与出货单用途
     * @param Barcode
     * @param UPField
     * @param Num
     * @param Discount
     */
    private void GetInputBarCode(String Barcode, String UPField, Double Num, Double Discount) {
        // Adds or increases an output line for one barcode, priced from the customer's column
        // times the discount, with stock. Sets a message when the barcode is unknown or shared.
        DataRow headIn = this.dataIn().head();
        // 根据条码取商品条码档
        BuildQuery f = new BuildQuery(this);
        // 转义条码中的特殊字符，避免拼接SQL时被注入
        String safeBarcode = Barcode == null ? null : Barcode.replace("\\", "\\\\").replace("'", "''");
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam(String.format("pi.IDCode_='%s' or BoxCode_='%s' or pi.Barcode_='%s' or pi.OldBarcode_='%s'",
                safeBarcode, safeBarcode, safeBarcode, safeBarcode));
        f.byParam("pi.Used_<2");
        // At most two rows are read, enough to detect a shared barcode.
        f.setMaximum(2);
        f.add("select pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        f.add("pi.%s as OriUP_,pi.SupCode_,", UPField);
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_ ");
        f.add("from %s pi ", "PartInfo");
        MysqlQuery cdsTmp = f.open();
        // Only a single match is added.
        if (cdsTmp.size() == 1) {
            // 正常，查询到一笔数据
            if (!this.dataOut().locate("Code_", cdsTmp.getString("Code_"))) {
                // A part not yet in the output gets a new line.
                this.dataOut().append();
                this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
                this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
                this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
                this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
                this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
                this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
                // On a new line, both branches set the scanned quantity, because the box branch
                // adds to an empty value.
                if (cdsTmp.getString("BoxCode_").equals(Barcode))
                    this.dataOut().setValue("Num_", Num + this.dataOut().getDouble("Num_"));
                else
                    this.dataOut().setValue("Num_", Num);
                this.dataOut().setValue("SpareNum_", 0);
                this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
                // For example column price 40 and discount 0.9 gives 36, rounded with -4.
                this.dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * Discount, -4));
                this.dataOut().setValue("Discount_", Discount);
                this.dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));

                // 取出当前的实际库存
                if (headIn.hasValue("CWCode_"))
                    this.dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"),
                            headIn.getString("CWCode_")));
                else
                    this.dataOut().setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTmp.getString("Code_")));
            } else {
                // 重复档累加数量
                if (cdsTmp.getString("BoxCode_").equals(Barcode))
                    this.dataOut().setValue("Num_", Num + this.dataOut().getDouble("Num_"));
                else
                    this.dataOut().setValue("Num_", Num + 1);
            }
        } else if (cdsTmp.size() == 0) {
            // An unknown barcode sets the message but the other rows continue.
            this.setMessage(String.format(Lang.as("条码 %s 不存在！"), Barcode));
        } else if (cdsTmp.size() == 2) {
            this.setMessage(String.format(Lang.as("条码 %s 被多个商品共用！"), Barcode));
        }
    }

    /**
     * 取输入商品，出货单用途
     * @param Barcode
     * @param Num
     */
    private void GetInputABBarCode(String Barcode, double Num) {
        // Same as GetInputBarCode for receipts (AB), but the price is the purchase price without a
        // discount.
        DataRow headIn = this.dataIn().head();
        // 根据条码取商品条码档
        BuildQuery f = new BuildQuery(this);
        // 转义条码中的特殊字符，避免拼接SQL时被注入
        String safeBarcode = Barcode == null ? null : Barcode.replace("\\", "\\\\").replace("'", "''");
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam(String.format("pi.IDCode_='%s' or BoxCode_='%s' or pi.Barcode_='%s' or pi.OldBarcode_='%s'",
                safeBarcode, safeBarcode, safeBarcode, safeBarcode));
        f.byParam("pi.Used_<2");
        f.setMaximum(2);
        f.add("select pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        // The purchase price is used as OriUP_.
        f.add("pi.InUP_ as OriUP_,pi.SupCode_,");
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_ ");
        f.add("from %s pi ", "PartInfo");
        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.size() == 1) {
            // 正常，查询到一笔数据
            if (!this.dataOut().locate("Code_", cdsTmp.getString("Code_"))) {
                this.dataOut().append();
                this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
                this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
                this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
                this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
                this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
                this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
                if (cdsTmp.getString("BoxCode_").equals(Barcode))
                    this.dataOut().setValue("Num_", Num + this.dataOut().getDouble("Num_"));
                else
                    this.dataOut().setValue("Num_", Num);
                this.dataOut().setValue("SpareNum_", 0);
                this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
                // Multiplying by 1.0 keeps the purchase price unchanged apart from rounding.
                this.dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * 1.0, -4));
                this.dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));

                // 取出当前的实际库存
                if (headIn.hasValue("CWCode_"))
                    this.dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"),
                            headIn.getString("CWCode_")));
                else
                    this.dataOut().setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTmp.getString("Code_")));
            } else {
                // 重复档累加数量
                if (cdsTmp.getString("BoxCode_").equals(Barcode))
                    this.dataOut().setValue("Num_", Num + this.dataOut().getDouble("Num_"));
                else
                    this.dataOut().setValue("Num_", Num + 1);
            }
        } else if (cdsTmp.size() == 0) {
            this.setMessage(String.format(Lang.as("条码 %s 不存在！"), Barcode));
        } else {
            this.setMessage(String.format(Lang.as("条码 %s 被多个商品共用！"), Barcode));
        }
    }

    /**
     * Adds or increases an output line for one barcode for stock adjustment (AE), accumulating
     * NewStock_, with current stock and a purchase price shown unless hidden.
     */
    private void GetInputAEBarCode(String Barcode, double Num) {
        DataRow headIn = this.dataIn().head();
        var app = new ReportOptions(this);
        // 根据条码取商品条码档
        BuildQuery f = new BuildQuery(this);
        // The report option decides whether the purchase price is shown.
        var ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        // 转义条码中的特殊字符，避免拼接SQL时被注入
        String safeBarcode = Barcode == null ? null : Barcode.replace("\\", "\\\\").replace("'", "''");
        f.byField("pi.CorpNo_", this.getCorpNo());
        // The part code itself is also matched, not only the barcode fields.
        f.byParam(String.format("pi.IDCode_='%s' or BoxCode_='%s' or pi.Barcode_='%s' or pi.OldBarcode_='%s' or pi.code_='%s'",
                safeBarcode, safeBarcode, safeBarcode, safeBarcode, safeBarcode));
        f.byParam("pi.Used_<2");
        f.setMaximum(2);
        f.add("select pi.Code_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.InUP_ as OriUP_,pi.Used_,pi.BoxCode_,pi.BoxNum_ ");
        f.add("from %s pi ", "PartInfo");
        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.size() == 1) {
            // 正常，查询到一笔数据
            if (!this.dataOut().locate("Code_", cdsTmp.getString("Code_"))) {
                this.dataOut().append();
                this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));
                this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
                this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
                this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
                // On a new line, the first scan sets NewStock_; repeated scans add to it below.
                if (cdsTmp.getString("BoxCode_").equals(Barcode))
                    this.dataOut().setValue("NewStock_", Num + this.dataOut().getDouble("NewStock_"));
                else
                    this.dataOut().setValue("NewStock_", Num);
                // 取出当前的实际库存
                if (headIn.hasValue("CWCode_"))
                    this.dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("Code_"),
                            headIn.getString("CWCode_")));
                else
                    this.dataOut().setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTmp.getString("Code_")));
                /* 进价未被隐藏时才显示单价 */
                if (ShowInUP)
                    this.dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
                else
                    this.dataOut().setValue("OriUP_", 0);
            } else {
                // 重复档累加数量
                this.dataOut().setValue("NewStock_", Num + this.dataOut().getDouble("NewStock_"));
            }
        } else if (cdsTmp.size() == 0) {
            this.setMessage(String.format(Lang.as("条码 %s 不存在！"), Barcode));
        } else if (cdsTmp.size() == 2) {
            this.setMessage(String.format(Lang.as("条码 %s 被多个商品共用！"), Barcode));
        }
    }

    /**
     * 原销售订单生成专用方法
     * @param handle
     * @param dataSet
     * @param headIn
     * @return
     * @throws DataException
     */
    private String createOD(CustomService handle, DataSet dataSet, DataRow headIn) throws DataException {
        // 先清除表头中相应的值
        headIn.setValue("Final_", false);
        // Clears number, dates and progress flags so TAppTranOD_append treats the header as a new
        // draft.
        headIn.setValue("TBNo_", null);
        headIn.setValue("TBDate_", null);
        headIn.setValue("OutDate_", null);
        headIn.setValue("ToMK_", 0);
        headIn.setValue("ToDA_", 0);
        headIn.setValue("ToWK_", 0);
        headIn.setValue("ToAB_", 0);
        headIn.setValue("PrepareStatus_", 0);
        headIn.setValue("AutoMRP_", false);// 不自动进行MRP分析
        headIn.setValue("AutoMRPStatus_", null);// 清空MRP状态
        // Each copied line has its manufacturing, plan and prepare counters reset.
        while (dataSet.fetch()) {
            dataSet.setValue("MakeNum_", 0);// 订单生产数量清0
            dataSet.setValue("InNum_", 0);
            dataSet.setValue("PlanNum_", 0);// 订单的生产计划数量清0
            dataSet.setValue("PlanStatus_", 0);// 订单的生产计划状态清0
            dataSet.setValue("PrepareNum_", 0);// 订单的备货数量为0
            dataSet.setValue("Final_", false);
            // Every copied line gets quantity 1.
            dataSet.setValue("Num_", 1);
        }
        // The cleared header is copied into the line set's head, which is what the append service
        // saves.
        dataSet.head().copyValues(headIn);
        TAppTranOD_append obj = Application.getBean(handle, TAppTranOD_append.class);
        DataSet dataOut = obj.execute(this, dataSet);
        return dataOut.head().getString("TBNo_");
    }

    /**
     * 取得客户欠款金额 dataIn().CusCode_；
     * @return true 数据处理及传录成功， false 处理失败
     */
    public boolean getCusOweAmount() throws DataValidateException {
        // Returns three figures for a customer: the value of open paid order lines, the sum of
        // current coupon amounts, and the sum of unsettled receivables.
        String cusCode = dataIn().head().getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));
        MysqlQuery ds = new MysqlQuery(this);
        //订单欠款
        ds.add("select sum((b.Num_-b.OutNum_)*b.OriUP_) as OweAmount from %s h", "OrdH");
        // Only open (Finish_ 0), effective, non-gift lines are valued, at remaining quantity times
        // price.
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        // For example 6 left at 12.5 gives 75 toward OweAmount.
        ds.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.CusCode_", cusCode).eq("b.Finish_", 0).eq("b.Final_", 1)
                .eq("SpareNum_", 0).build();
        ds.openReadonly();
        dataOut().head().setValue("OweAmount", ds.getDouble("OweAmount"));
        ds.clear();
        //优惠券
        ds.add("select left(substring_index(h.Config_,':',-1), length(substring_index(h.Config_,':',-1))-2) as CouponAmount_");
        // The coupon amount is the text after the last colon in Config_ with its last two
        // characters removed.
        ds.add("from %s b", "t_coupon_b");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.Code_=b.Code_", "t_coupon_h");
        ds.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.CusCode_", cusCode).build();
        // Only coupons valid today, effective and not used (Status_ 0) are added.
        ds.add("and '%s' between h.BeginDate_ and h.EndDate_ and h.Final_=1 and b.Status_=0", new Datetime().getDate());
        ds.openReadonly();
        double amount = 0;
        // Each coupon adds its amount to the total.
        while (ds.fetch()) {
            amount += ds.getDouble("CouponAmount_");
        }
        dataOut().head().setValue("CouponAmount_", amount);
        ds.clear();
        //财务应收
        ds.add("select sum(OriAmount_) as ARAmount_ from %s", "ARCashH");
        // Confirmed receivable documents marked for offset but not yet offset, with an empty or
        // null bill number, are added up.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("ObjCode_", cusCode).eq("Status_", TBStatusEnum.已生效)
                .eq("OffsetStatus_", false).eq("Offset_", true).AND().or().eq("BillNo_", "").isNull("BillNo_", true).build();
        ds.openReadonly();
        dataOut().head().setValue("ARAmount_", ds.getDouble("ARAmount_"));
        return true;
    }

    /**
     * 成品搜索接口
     * @param headIn
     *      PartCode_ 要搜索的成品料号
     *      Num_ 要搜索的成品数
     *      IsPhone_ 完整展开所有阶
     *      CusCode_ 客户代码
     * @return 返回结果集
     *      PartCode_ 产品料号
     *      Desc_ 产品品名
     *      Spec_ 产品规格
     *      Unit_ 单位
     *      Class1_ 大类
     *      Class2_ 中类
     *      Class3_ 小类
     *      Brand_ 品牌
     *      NeedNum_ 需求量
     *      Stock_ 库存量
     *      PlanNum_ 计划数量
     *      PurNum_ 采购数量
     *      MakeNum_ 生产数量
     *      balanceNum 剩余需求量
     *      CostUP_ 成本单价
     *      IsPartCode_ 下阶有BOM时的料号
     */
    public DataSet searchMaterials(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException, PartNotFindException {
        // Explodes a product's BOM for a quantity, merging components by part and adding MRP
        // figures and costs; IsPhone_ asks for full expansion through every level.
        String partCode = headIn.getString("PartCode_");
        double num = headIn.getDouble("Num_");
        boolean isPhone = headIn.getBoolean("IsPhone_");//完整展开
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), Utils.isEmpty(partCode));
        // The product must exist before any BOM is read.
        EntityOne.open(handle, PartinfoEntity.class, partCode).isEmptyThrow(() -> new WorkingException(Lang.as("该商品编号不存在")));
        DataSet dataSet = new DataSet();
        // The result is built in dataSet by the recursion.
        openBomList(handle, partCode, num, dataSet, isPhone, cusCode);
        return dataSet.setState(1);
    }

    /**
     * 取下阶BOM清单；
     * @param handle 数据库连接渠道，在标准服务服中可传this
     * @param partCode 料号
     * @param num 使用数量
     * @param dataSet 结果集
     * @param isPhone 是否完整展开所有阶
     * @param cusCode 客户代码
     */
    private void openBomList(IHandle handle, String partCode, double num, DataSet dataSet, boolean isPhone, String cusCode) throws PartNotFindException {
        // Adds the level-one components of one part to the result and, in full expansion, recurses
        // into each with its needed quantity.
        MysqlQuery cdsBomlist = new MysqlQuery(handle);
        //先按照参数客户代码取下阶BOM
        openBomListLower(handle, cdsBomlist, partCode, cusCode);
        // A customer BOM is tried first; the generic BOM is used when the customer has none.
        if (cdsBomlist.eof())
            //若无此数据，改取通用BOM
            openBomListLower(handle, cdsBomlist, partCode, "");
        // A part without a BOM is a leaf and adds nothing.
        if (cdsBomlist.eof()) {
            // 取不到下阶BOM作为最底阶处理
            return;
        }
        //向下阶展开
        GetMrpNum mrp = new GetMrpNum(handle);
        // One MRP lookup serves all components read from this BOM.
        while (cdsBomlist.fetch()) {
            // Need is quantity times assembly over base, plus the loss rate, plus fixed loss; for
            // example 10, 2 over 1, 5% and 1 gives 22.
            double needNum = num * cdsBomlist.getDouble("AssNum_") / cdsBomlist.getDouble("BaseNum_") * (1 + cdsBomlist.getDouble("LoseRate_")) + cdsBomlist.getDouble("FixedLoss_");
            String partCodeBom = cdsBomlist.getString("PartCode_");
            // A component already in the result adds its need to the existing row.
            if (dataSet.locate("PartCode_", partCodeBom)) {
                dataSet.edit();
                dataSet.setValue("NeedNum_", dataSet.getDouble("NeedNum_") + needNum);
            } else {
                dataSet.append();
                dataSet.setValue("PartCode_", partCodeBom);
                dataSet.setValue("Desc_", cdsBomlist.getString("Desc_"));
                dataSet.setValue("Spec_", cdsBomlist.getString("Spec_"));
                dataSet.setValue("Unit_", cdsBomlist.getString("Unit_"));
                dataSet.setValue("Class1_", cdsBomlist.getString("Class1_"));
                dataSet.setValue("Class2_", cdsBomlist.getString("Class2_"));
                dataSet.setValue("Class3_", cdsBomlist.getString("Class3_"));
                dataSet.setValue("Brand_", cdsBomlist.getString("Brand_"));
                dataSet.setValue("NeedNum_", needNum);
                // 计算MRP的相关信息
                DataRow rs = mrp.lookup(partCodeBom);
                // MRP figures are filled only when the component is first added.
                dataSet.setValue("Stock_", rs.getDouble("Stock_"));
                dataSet.setValue("PlanNum_", rs.getDouble("PlanNum_"));
                dataSet.setValue("PurNum_", rs.getDouble("PurNum_"));
                dataSet.setValue("MakeNum_", rs.getDouble("MakeNum_"));
                // 剩余需求量的计算
                var balanceNum = mrp.getBalanceNum(partCodeBom);
                // balanceNum is the remaining requirement reported by GetMrpNum.
                dataSet.setValue("balanceNum", balanceNum);
                // 成本单价，为0时改取进价
                double costUp = cdsBomlist.getDouble("CostUP_") == 0 ? cdsBomlist.getDouble("InUP_") : cdsBomlist.getDouble("CostUP_");
                // A zero cost price falls back to the purchase price.
                dataSet.setValue("CostUP_", costUp);
                // Without full expansion, IsPartCode_ marks components that have their own BOM so
                // the caller can expand them later.
                if (!isPhone) {
                    // 不完整展开时判断下阶是否有BOM档案
                    boolean exist = existBomListLower(handle, partCodeBom, cusCode);
                    if (exist)
                        dataSet.setValue("IsPartCode_", partCodeBom);
                }
            }
            // Full expansion recurses with this component's need, so deeper levels multiply
            // through.
            if (isPhone) {
                openBomList(handle, partCodeBom, needNum, dataSet, isPhone, cusCode);
            }
        }
    }

    /**
     * Reports whether an effective BOM exists for the part that is generic (empty or null
     * customer) or belongs to the customer.
     */
    private boolean existBomListLower(IHandle handle, String partCode, String cusCode) {
        MysqlQuery cdsListLower = new MysqlQuery(handle);
        cdsListLower.add("select h.TBNo_ from %s h", "BOMH");
        cdsListLower.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        // The OR group covers the empty, null and matching customer codes.
        cdsListLower.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.Final_", 1).eq("b.PartCode_", partCode)
                .AND().or().eq("h.CusCode_", "").isNull("h.CusCode_", true).eq("h.CusCode_", cusCode).build();
        cdsListLower.openReadonly();
        return !cdsListLower.eof();
    }

    //查找下阶BOM清单
    private void openBomListLower(IHandle handle, MysqlQuery cdsBomlist, String partCode, String cusCode) {
        // Reads the level-one components of the part's effective BOM for one customer, or for the
        // generic BOM when cusCode is empty.
        cdsBomlist.clear();
        cdsBomlist.add("select pi.Desc_,pi.Spec_,pi.Unit_,l1.Remark_,pi.Brand_,");
        cdsBomlist.add("l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,");
        cdsBomlist.add("pi.Class1_,pi.Class2_,pi.Class3_,pi.InUP_,pi.CostUP_");
        cdsBomlist.add("from %s h", "BOMH");
        cdsBomlist.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        cdsBomlist.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        cdsBomlist.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        // A customer code restricts the BOM to that customer.
        var where = cdsBomlist.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.Final_", 1).eq("b.PartCode_", partCode);
        if (!Utils.isEmpty(cusCode))
            where.eq("h.CusCode_", cusCode);
        where.build();
        // Only components with an empty BOM type or the MBOM type are read.
        cdsBomlist.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM"); //只取阶别为空或MBOM的下阶
        // An empty customer code restricts the BOM to generic ones with an empty or null customer.
        if (Utils.isEmpty(cusCode))
            cdsBomlist.add("and (h.CusCode_='' or h.CusCode_ is null)");
        cdsBomlist.openReadonly();
    }

    /**
     * Web entry for part lookup on orders; SelectProduct_forOrd does the work and importOne reuses
     * it.
     */
    @WebMethod("商品料号查询，订单专用")
    public DataSet SelectProduct(IHandle handle, DataSet dataIn) throws DataException {
        return new SelectProduct_forOrd().execute(handle, dataIn);
    }

    /**
     * Web entry for the plan-progress line list, done by TAppTranOD_serachPlanBody.
     */
    @WebMethod("查询销售订单(派工、采购、排产进度)单身")
    public DataSet search_ODPlan(IHandle handle, DataSet dataIn) throws DataException {
        return new TAppTranOD_serachPlanBody(handle).execute(dataIn);
    }
	
	// <销售订单>

	@WebMethod("查询销售订单(派工、采购、排产进度)单头")
	public DataSet search_od(IHandle handle, DataSet dataIn) throws DataException {
		// Web entry for the plan-progress header list, done by TAppTranOD_serachPlanHead.
		return new TAppTranOD_serachPlanHead(handle).execute(dataIn);
	}
	
	/**
	 * Web entry that creates a sales or production order through TAppTranOD_append; mergeDetail
	 * calls it directly.
	 */
	@WebMethod("增加：销售订单、生产订单")
	public DataSet append(IHandle handle, DataSet dataIn) throws DataException {
		return Application.getBean(handle, TAppTranOD_append.class).execute(handle, dataIn);
	}

	/**
	 * Web entry that saves changes to a sales or production order through TAppTranOD_modify.
	 */
	@WebMethod("修改：销售订单、生产订单")
	public DataSet modify(IHandle handle, DataSet dataIn) throws DataException {
		return Application.getBean(handle, TAppTranOD_modify.class).execute(handle, dataIn);
	}
	
	// 打印OD评审表
	@WebMethod("打印订单评审表")
	public DataSet printReviewOD(IHandle handle, DataRow headIn) {
		// Builds order review print data for a comma list of management numbers, with each order's
		// item count and the salesperson's name.
		String tbNo = headIn.getString("TBNo_");
		
		BuildQuery f = new BuildQuery(handle);
		f.byField("r.CorpNo_", handle.getCorpNo());
		// The input TBNo_ is split on commas and matched against the review table's ManageNo_.
		f.byRange("r.ManageNo_", tbNo.split(","));
		
		f.add("select r.TBDate_,r.TBNo_,r.ManageNo_,r.CusName_,r.ModelCode_,r.ConfigKHXH_,r.ConfigML_,r.ConfigGG_,");
		f.add("r.ConfigBZGY_,r.ConfigTDYQ_,r.OutDate_,r.Remark_,r.ConfigPZYQ_,r.OriUP_,r.OriAmount_,r.PartModel_,");
		f.add("r.Num_,r.Maitou_,h.SalesCode_");
		f.add("from %s r", "t_reviewod");
		f.add("inner join %s h on r.CorpNo_=h.CorpNo_ and r.TBNo_=h.TBNo_", "OrdH");
		f.openReadonly();
		DataSet dataOut = f.dataSet();
		// The head date comes from the current row after opening.
		dataOut.head().setValue("TBDate_", dataOut.getFastDate("TBDate_"));
		dataOut.head().setValue("AppUser_", userList.getName(handle.getUserCode()));

		dataOut.first();
		while(dataOut.fetch()) {
			// Num1_ holds the item count computed by countOD for each row's order.
			dataOut.setValue("Num1_", countOD(handle, dataOut.getString("TBNo_")));
			dataOut.setValue("SalesName_", userList.getName(dataOut.getString("SalesCode_")));
		}
		return dataOut.setState(1).disableStorage();
	}
	
	/**
	 * Counts an order's items: lines of parts in one fixed Class1_ class count 1 each, and other
	 * lines count their quantity.
	 */
	private double countOD(IHandle handle, String tbNo) {
		MysqlQuery ds = new MysqlQuery(handle);
		// For example 2 lines of 5 and 3 units plus one line in that class gives 9.
		ds.add("select sum(case when p.Class1_='虚拟商品' then 1 else b.Num_ end) as Count from %s b", "OrdB");
		ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
		ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), tbNo);
		ds.openReadonly();
		return ds.getDouble("Count");
	}
	
	/**
	 * Imports spreadsheet rows as sales-order lines one at a time, and sends the user one message
	 * with a table of the rows that failed.
	 */
	public boolean importExcel222019(IHandle handle, DataSet dataIn) throws DataException {
		// 产生错误提示信息
		StringBuffer str = new StringBuffer();
		str.append(Lang.as("数据导入完成，其中以下OD导入失败，请检查：")).append("<br/>");
		// The grid starts with a header row of three columns: sequence, management number and
		// failure reason.
		HtmlGrid grid = new HtmlGrid(null);
		HtmlRow row = grid.addRow().setHeader(true);
		row.addCol(Lang.as("序")).setWidth(50).setAlign("center");
		row.addCol(Lang.as("管理编号")).setWidth(200).setAlign("center");
		row.addCol(Lang.as("失败原因")).setWidth(600).setAlign("center");
		int i = 0;
		// Rows without a management number are skipped without being reported.
		while(dataIn.fetch()) {
			// 跳过管理编号为空的行
			if (Utils.isEmpty(dataIn.getString("ManageNo_")))
				continue;
			// Each row runs in its own transaction, so earlier rows stay saved when later ones
			// fail.
			DataSet data = importOne(handle, dataIn.current());
			if (data.state() != 1) {
				i++;
				row = grid.addRow();
				row.addCol(""+i).setStyle("text-align:center;");
				row.addCol().append(dataIn.getString("ManageNo_"));
				row.addCol().append(data.message());
			}
		}
		// A message is sent only when at least one row failed.
		if (i > 0) {
			grid.getHtml(str);
			MessageRecord message = new MessageRecord(handle.getUserCode(), Lang.as("批次导入销售订单执行结果"));
			message.setCorpNo(handle.getCorpNo());
			message.setContent(str.toString());
			message.setUiClass("MVSubscribe");
			message.send(handle, MessageLevel.General);
		}
		return true;
	}
	
	/**
	 * Imports one spreadsheet row: it finds or creates a draft order for the management number,
	 * delivery date and customer, then adds one line priced from the row with the customer
	 * discount. Any error is returned as a message instead of being thrown.
	 */
	private DataSet importOne(IHandle handle, DataRow dataIn) {
		try (Transaction tx = new Transaction(handle)) {
			// 1、校验资料表头栏位，不能为空值
			// 管理编号
			String manageNo = dataIn.getString("ManageNo_");
			if (Utils.isEmpty(manageNo))
				throw new DataValidateException(Lang.as("管理编号不能为空！"));
			// Management numbers longer than 30 characters are refused.
			if (manageNo.length() > 30)
				throw new DataValidateException(Lang.as("管理编号过长,长度不允许超过30！"));
			// 订单交期
			if (!dataIn.hasValue("OutDate_"))
				throw new DataValidateException(Lang.as("订单交期不能为空！"));
			Datetime outDate = dataIn.getDatetime("OutDate_");
			// 商品编号
			String partCode = dataIn.getString("PartCode_");
			if (Utils.isEmpty(partCode))
				throw new DataValidateException(Lang.as("商品编号不能为空！"));
			// 客户代号
			String cusCode = dataIn.getString("CusCode_");
			if (Utils.isEmpty(cusCode))
				throw new DataValidateException(Lang.as("客户代码不能为空！"));
			// 业务依据客户设置
			boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);
			
			// 获取客户系统对象
			CusInfoEntity cusInfo = EntityOne.open(handle, CusInfoEntity.class, cusCode)
					.getElseThrow(() -> new WorkingException(String.format(Lang.as("客户 %s 不存在，请先建立"), cusCode)));
			// Disabled customers are refused.
			if (cusInfo.getDisable_())
				throw new DataValidateException(String.format(Lang.as("客户 %s 已停用"), cusCode));

			// 检查是否存在制单未审核且交期相同的单据,如果有就自动使用
			MysqlQuery ordH = new MysqlQuery(this);
			// A draft, non-voided order with the same management number, delivery date and
			// customer is reused, so rows with the same keys add lines to one order.
			ordH.add("select * from %s where CorpNo_='%s' and ManageNo_='%s' and OutDate_='%s'"
					, "OrdH"
					, getCorpNo()
					, manageNo
					, outDate); 
			ordH.add("and CusCode_='%s' and Status_ > -1 and Final_=0"
					, cusCode);
			ordH.open();
			
			// 订单单号
			String tbNo;
			// Only when no draft order matches is a new header created below.
			if (!ordH.eof()) {
				tbNo = ordH.getString("TBNo_");
			} else {
				// 检查仓库号
				String whCode = dataIn.getString("WHCode_").trim();
				
				MysqlQuery ds = new MysqlQuery(this);
				ds.add("select CWCode_ from %s where CorpNo_='%s' and CWCode_='%s' and Disable_=0"
						, "stockcwlist"
						, getCorpNo()
						, whCode);
				ds.openReadonly();
				// An unknown or disabled warehouse in the row falls back to the corp default
				// warehouse.
				if (ds.eof()) {
					// 导入资料中的仓库代码有误，取仓库默认值
					whCode = DefaultCWCode.getString(this);
				}
				String tbDate = dataIn.getString("TBDate_");
				// An empty order date becomes today.
				tbDate = Utils.isEmpty(tbDate) ? new FastDate().toString() : tbDate;
				String cusName = cusInfo.getShortName_();
				
				String salesCode = cusInfo.getSalesCode_();
				String freightWay = cusInfo.getFreightWay_();
				
				// 获取部门代码
				ServiceSign svr3 = AdminServices.TAppTBOptions.DeptDefault.callLocal(this, 
						DataRow.of(
								"TB_", TBType.OD.name(),
								"TBName_", Lang.as("销售订单"))
						);
				// The department default must come back successfully.
				if (svr3.isFail())
					throw new WorkingException(svr3.message());
				
				String deptCode = svr3.dataOut().head().getString("DeptCode_");
				
				// 产生一单资料表头
				DataRow head = new DataRow();
				head.setValue("ID_", Utils.newGuid());
				head.setValue("TB_", TBType.OD.name());
				head.setValue("ManageNo_", manageNo);
				head.setValue("OutDate_", outDate);
				head.setValue("WHCode_", whCode);

				head.setValue("CusCode_", cusCode);
				head.setValue("CusName_", cusName);
				head.setValue("RecCode_", cusCode);
				head.setValue("RecName_", cusName);

				head.setValue("FreightWay_", freightWay);

				// 依据客户设置业务员
				if (salesValueByCusInfo) {
					head.setValue("SalesCode_", salesCode); 
				} else {
					head.setValue("SalesCode_", getUserCode());
				}
				head.setValue("PayType_", 1);
				head.setValue("Tax_", 0);
				head.setValue("Status_", 0);
				head.setValue("TBDate_", tbDate);
				head.setValue("DeptCode_", deptCode);

				// 收款币别
				String currency = dataIn.getString("Currency_");
				// With multi-currency on, the row currency must equal the customer's currency;
				// otherwise it must equal the default currency.
				if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
					// 币别须与客户的币别一致
					if (!currency.equals(cusInfo.getCurrency_())) {
						throw new DataValidateException(String.format(Lang.as("导入的币别与客户 %s 的币别不一致"), cusCode)); 
					}
					head.setValue("Currency_", currency);
				} else if (!currency.equals(currencyRate.getDefaultCurrency(this)))
					throw new DataValidateException(Lang.as("导入的币别与默认币别不一致"));
				else
					head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
				// The rate is the currency's newest rate, or 1 when it has none.
				head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("Currency_"))
						.map(CurrencyHeadEntity::getNewRate_)
						.orElse(1.0D));

				head.setValue("Final_", false);
				head.setValue("MakeToMK_", false);

				DataSet dataSet = new DataSet();
				dataSet.head().copyValues(head);
				// 产生订单
				DataSet dataH = Application.getBean(handle, TAppTranOD_append.class).execute(handle, dataSet);
				// A failed append stops the row with the append message.
				if (dataH.state() != 1)
					throw new WorkingException(dataH.message());
				tbNo = dataH.head().getString("TBNo_");
			}
			
			// 产生一单资料表身
			var ord = download(handle, DataRow.of("TBNo_", tbNo));

			// 查询商品资料，先按旧条码，再按商品编号
			DataSet product = new DataSet();
			// The product is looked up by old barcode first and by part code when that finds
			// nothing.
			product.head()
				.setValue("OldBarcode_", partCode)
				.setValue("CusCode_", cusCode);
			product = SelectProduct(this, product);
			// An empty first lookup clears the set before the second lookup.
			if (product.eof()) {
				product.clear();
				product.head()
					.setValue("Code_", partCode)
					.setValue("CusCode_", cusCode);
				product = SelectProduct(this, product);
			}
			// A failed product lookup stops the row.
			if (product.state() != 1)
				throw new WorkingException(product.message());

			// Only "Y" in IsFree_ marks the line as a gift.
			boolean spareStatus = "Y".equals(dataIn.getString("IsFree_"));
			var num = dataIn.getDouble("Num_");
			var oriUP = dataIn.getDouble("OriUP_");
			// Quantity and price must be positive; a new header created above is not committed
			// when these checks fail.
			if (num <= 0)
				throw new DataValidateException(Lang.as("excel中存在数量小于或等于0的商品，不允许导入！"));
			if (oriUP <= 0)
				throw new DataValidateException(Lang.as("excel中存在单价小于或等于0得商品，不允许导入！"));

			// The new line is appended to the order as download returned it, so the modify service
			// receives all lines.
			ord.append();
			// Product fields are copied, and the price is then replaced by the row price.
			ord.copyRecord(product.current(), 
					new String[] { "GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Rate1_", "UPControl_" });
			// For example row price 10 with customer discount 0.9 gives 9.
			ord.setValue("OriUP_", oriUP * cusInfo.getDiscount_());
			// A zero price or list price gives a discount of 1; otherwise the ratio formatted as
			// "0.##".
			if(ord.getDouble("OriUP_") == 0 || ord.getDouble("GoodUP_") == 0)
				ord.setValue("Discount_", 1);
			else
				ord.setValue("Discount_", Utils.formatFloat("0.##", ord.getDouble("OriUP_") / ord.getDouble("GoodUP_")));

			// The row quantity replaces the product default, and progress counters start at zero.
			ord.setValue("Num_", num);
			ord.setValue("MakeNum_", 0);
			ord.setValue("InNum_", 0);
			ord.setValue("CorpNo_", ord.head().getString("CorpNo_"));
			ord.setValue("It_", ord.recNo());
			ord.setValue("TBNo_", tbNo);
			ord.setValue("PartCode_", product.getString("Code_"));
			// With per-line warehouses on, the product's warehouse is used; otherwise the header
			// warehouse.
			if (EnableTranDetailCW.isOn(this)) {
				// 表身库存
				ord.setValue("CWCode_", product.getString("CWCode_")); 
			} else {
				// 表头库存
				ord.setValue("CWCode_", ord.head().getString("WHCode_"));
			}
			ord.setValue("Final_", false);
			ord.setValue("IsFree_", ord.getDouble("SpareNum_") > 0);
			// 单身交期取单据日期后3天
			ord.setValue("OutDate_", ord.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
			ord.setValue("CurStock_", product.getDouble("Stock_"));

			ord.setValue("Remark_", ord.getString("Remark_"));
			// A zero box rate becomes 1; for example 24 units at rate 12 gives 2 boxes.
			if (ord.getDouble("Rate1_") == 0)
				ord.setValue("Rate1_", 1);
			ord.setValue("Num1_", ord.getDouble("Num_") / ord.getDouble("Rate1_"));

			// 计算赠品数量
			ord.setValue("SpareNum_", spareStatus ? ord.getDouble("Num_") : 0);
			// 计算赠品金额
			if (spareStatus)
				ord.setValue("OriAmount_", 0);
			else
				ord.setValue("OriAmount_", ord.getDouble("OriUP_") * ord.getDouble("Num_"));
			
			// OrdH资料表头proof_num_客注单号栏位
			ord.head().setValue("proof_num_", dataIn.getString("proof_num_"));
			
			// The whole order is saved through the modify service, and a failure stops the row
			// before commit.
			DataSet dataOut = Application.getBean(handle, TAppTranOD_modify.class).execute(handle, ord);
			if (dataOut.state() != 1)
				throw new WorkingException(dataOut.message());
			tx.commit();
		} catch (Exception e) {
			// Any exception, including validation, becomes a DataSet carrying only the message, so
			// the caller sees a state other than 1.
			return new DataSet().setMessage(e.getMessage());
		}
		return new DataSet().setState(1);
	}

    // 合并生产订单明细
    public DataSet mergeDetail(IHandle handle, DataSet dataIn) throws Exception {
        // Merges lines of several manufacturing orders of one customer into a new order. It
        // confirms the new order, finishes the source lines through the production finish service,
        // logs each source line, and returns the new number, in one transaction.
        var detailList = new ArrayList<MergeMKDetail>();
        var items = new HashMap<String, MergeMKDetail>();
        String cusCode = null;
        for (var rs : dataIn) {
            // Input rows are grouped by order number, each group loading its header once through
            // MergeMKDetail.init.
            var obj = items.get(rs.getString("TBNo_"));
            if (obj == null) {
                obj = new MergeMKDetail();
                obj.init(this, rs.getString("TBNo_"));
                items.put(rs.getString("TBNo_"), obj);
                // The first order fixes the customer; any later order with another customer stops
                // the merge.
                if (Utils.isEmpty(cusCode))
                    cusCode = obj.getTranH().getString("CusCode_");
                else if (cusCode != null && !cusCode.equals(obj.getTranH().getString("CusCode_")))
                    throw new DataValidateException(Lang.as("请选择同一客户进行合并"));
                detailList.add(obj);
            }
            // Each row adds its line number to its order's group.
            obj.addIt(rs.getInt("It_"));
        }

        // Lines from only one order cannot be merged.
        if (items.size() == 1) {
            throw new DataValidateException(Lang.as("选择的单据是同一张单据，无法合并！"));
        }

        try (Transaction tx = new Transaction(this)) {
            var dataOut = new DataSet();
            if (detailList.isEmpty())
                throw new DataValidateException(Lang.as("调用错误, 单号列表不应为空"));
            var firstMK = detailList.get(0);

            //新增订单
            var appendIn = new DataSet();
            // The new header takes customer, receiver, department, warehouse and cost owner from
            // the first order; salesperson is the current user.
            var head = appendIn.head();
            head.setValue("CusCode_", firstMK.getTranH().getValue("CusCode_"));
            head.setValue("CusName_", firstMK.getTranH().getValue("CusName_"));
            head.setValue("RecCode_", firstMK.getTranH().getValue("RecCode_"));
            head.setValue("RecName_", firstMK.getTranH().getValue("RecName_"));
            head.setValue("DeptCode_", firstMK.getTranH().getValue("DeptCode_"));
            head.setValue("SalesCode_", getUserCode());
            head.setValue("SellsName_", getSession().getUserName());
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.MK.name());
            head.setValue("WHCode_", firstMK.getTranH().getValue("WHCode_"));
            head.setValue("PayType_", 1);
            head.setValue("ExRate_", 1);
            head.setValue("Tax_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("Currency_", "CNY");
            head.setValue("Final_", false);
            head.setValue("MakeToMK_", false);
            head.setValue("CostCorpNo_", firstMK.getTranH().getValue("CostCorpNo_"));  //成本归属

            //详情
            var map = new LinkedHashMap<String, String>();//制造单关联客户订单的详情用于结案
            var finishDataIn = new DataSet();
            // Lines of every order are merged by part code in the order the groups were created.
            for (var item : detailList) {
                //合并明细
                for (var rs : item.getItems()) {
                    // A part already on the new order adds its quantity still to be made.
                    if (appendIn.locate("PartCode_", rs.getString("PartCode_"))) {
                        // For example 100 made-to-order with 20 received plus 50 with none gives
                        // 130.
                        appendIn.setValue("MakeNum_", appendIn.getDouble("MakeNum_") + rs.getDouble("MakeNum_") - rs.getDouble("InNum_"));
                    } else {
                        appendIn.append();
                        appendIn.copyRecord(rs, new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "SpareNum_", "CusPurNo_",
                                "CusPurIt_", "CurStock_", "UPControl_", "GoodUP_", "Discount_", "OriUP_", "OriAmount_",
                                "BoxOriUP_", "BoxOriAmount_", "Remark_", "CWCode_"});
                        // Only the quantity not yet received is carried, and received starts at 0
                        // on the new line.
                        appendIn.setValue("MakeNum_", rs.getDouble("MakeNum_") - rs.getDouble("InNum_"));
                        appendIn.setValue("InNum_", 0);
                    }

                    //记录详情，用于结案
                    finishDataIn.append();
                    // Every source line, merged or not, is listed for finishing with Value 2.
                    finishDataIn.setValue("TBNo_", rs.getString("TBNo_"));
                    finishDataIn.setValue("It_", rs.getInt("It_"));
                    finishDataIn.setValue("PartCode_", rs.getString("PartCode_"));
                    finishDataIn.setValue("Value", 2);//结案类型：生产

                    // The map keeps each "order-line" key once, in insertion order, for the change
                    // log.
                    map.put(rs.getString("TBNo_") + "-" + rs.getInt("It_"), rs.getString("TBNo_"));
                }
            }
            // The new order is saved through this class's append entry.
            var append = append(handle, appendIn);

            //修改状态
            var service = Application.getBean(this, TAppTranOD_updateStatus1.class);
            var dataSet = new DataSet();
            dataSet.head().setValue("TBNo_", append.head().getValue("TBNo_"));
            // The new order is confirmed before the sources are finished.
            service.execute(this, dataSet);

            //制造单关联客户订单的详情进行结案
            ManufactureServices.TAppODToTB.update_finish.callLocal(this, finishDataIn);

            //记录日志
            map.forEach((k, v) -> {
                var changeLog = new TBChangeLog();
                changeLog.setTb(TBType.MK.name());
                changeLog.setTbNo(append.head().getString("TBNo_"));
                changeLog.setIt(0);
                changeLog.setLog(String.format(Lang.as("合并生产订单后结案 %s 订单明细"), k));
                changeLog.setField("TBNo_");
                changeLog.setFieldName(Lang.as("生产单号"));
                changeLog.setOldValue(k);
                changeLog.setNewValue(append.head().getString("TBNo_"));
                changeLog.save(this);
            });

            dataOut.append();
            dataOut.setValue("TBNo_", append.head().getString("TBNo_"));
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Saves line remarks given as "order-line" keys, records history for changed ones, and returns
     * JSON lists of saved and failed keys.
     */
    public DataSet saveRemark(IHandle handle, DataSet dataIn) {
        var success = new ArrayList<String>();
        var error = new ArrayList<String>();
        while (dataIn.fetch()) {
            // The key is split on "-", and the first two parts are the order and line.
            var split = dataIn.getString("TBNo_").split("-");
            // Keys without a dash are skipped and appear in neither list.
            if (split.length < 2)
                continue;
            var tbNo = split[0];
            var it = split[1];
            try {
                String remark = dataIn.getString("Remark_");
                var open = EntityOne.open(handle, OrdBodyEntity.class, new String[]{tbNo, it});
                // A missing line or an unchanged remark is neither saved nor reported.
                if (!open.isEmpty() && !remark.equals(open.get().getRemark_())) {
                    open.update(item -> item.setRemark_(remark));

                    // 记录历史记录
                    String tempStr = String.format(Lang.as("%s 在 %s 修改了订单[%s-%s]备注：%s"), getUserCode(), new Datetime(), tbNo, it, remark);
                    HistoryLevel.Year1.append(this, tempStr);
                    success.add(tbNo + "-" + it);
                }
            } catch (Exception e) {
                // A failure for one key is recorded and the loop continues with the next.
                error.add(tbNo + "-" + it);
            }
        }
        var dataOut = new DataSet();
        // The error list is added only when something failed.
        dataOut.head().setValue("success", JsonTool.toJson(success));
        if (!error.isEmpty()) {
            dataOut.head().setValue("error", JsonTool.toJson(error));
        }
        return dataOut.setOk();
    }

    /**
     * Changes delivery dates by customer purchase number and line: every effective order line tied
     * to it gets the date, then the headers are checked and updated and the changes go to ERP.
     */
    public boolean updateOutdateCsm() throws WorkingException {
        // One transaction covers all rows, so one failing row rolls back the whole batch.
        try (Transaction tx = new Transaction(this);) { // 开始事务，注意若某行报错，则整张单无法保存
            dataIn().first();
            while (dataIn().fetch()) {
                String woNo = dataIn().getString("OWNo_");
                String woIt = dataIn().getString("OWIt_");
                // 更新注记
                Set<String> set = new HashSet<>();
                // All effective lines with the customer purchase number and line get the new
                // delivery date and a history entry.
                EntityMany.open(this, OrdBodyEntity.class, where -> where.eq("CusPurNo_", woNo)
                        .eq("CusPurIt_", woIt).eq("Final_", 1)).updateAll(item -> {
                    //更新交期
                    item.setOutDate_(dataIn().getFastDate("OutDate_"));
                    //修改历史记录
                    String tempStr = String.format(Lang.as("%s 在 %s 变更%s-%d交期 "), getUserCode(), new Datetime(), item.getTBNo_(), item.getIt_());
                    HistoryLevel.Month3.append(this, tempStr);
                    set.add(item.getTBNo_());
                    // The input row is rewritten with the order number and line of the last
                    // matched line, so the ERP upload below gets order keys.
                    dataIn().setValue("TBNo_", item.getTBNo_());
                    dataIn().setValue("It_", item.getIt_());
                });

                // 更新母单日期
                EntityMany<OrdHeadEntity> open = EntityMany.open(this, OrdHeadEntity.class, where -> where.in("TBNo_", set));
                // A header whose order date is after the new delivery date stops the whole batch.
                for (var item : open) {
                    // 判断交期日期是否小于订单日期
                    if (dataIn().getFastDate("OutDate_").compareTo(item.getTBDate_()) < 0) {
                        throw new WorkingException(Lang.as("订单交期小于此单的单据日期，不允许执行！"));
                    }
                    item.setOutDate_(dataIn().getDatetime("OutDate_"));
                    item.setSyncStatus_(0);
                    item.post();
                }
            }
            // 派发更新ERP交期任务
            SyncERP sync = new SyncERP(this);
            // The rewritten input rows are uploaded as delivery-date changes before commit.
            sync.upload(dataIn(), "UpOutDate", dataIn());
            tx.commit();
        }
        return true;
    }

    @DataValidate(value = "tbNos", name = "单据编号")
    public DataSet makePlanExport(IHandle handle, DataRow headIn) {
        // The comma list becomes an IN list of order numbers.
        List<String> tbNoList = Arrays.asList(headIn.getString("tbNos").split(","));

        var query = new MysqlQuery(handle);
        query.add("select h.UpdateDate_,b.OutDate_,h.TBNo_,");
        query.add("c.ShortName_ as CusName_,b.Num_,b.MakeNum_,b.Unit_,b.Remark_,p.Class2_,");
        query.add("p.Code_ as PartCode_,p.Desc_,p.Spec_");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        query.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        var where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).in("h.TBNo_", tbNoList).build();
        query.openReadonly();
        return query.setOk();
    }


    /**
     * 取替代替料信息
     */
    @DataValidate(value = "TBNo_", name = "单据编号")
    public DataSet selectMaterial(IHandle handle, DataRow headIn) throws DataException {
        // Returns the materials of an order's BOMs with their substitutes. Each original material
        // is listed first, followed by its substitutes from the BOM replace table and the part
        // replace table, optionally filtered by search text.
        String tbNo = headIn.getString("TBNo_");

        // 取得当前单据资料
        OrdHeadEntity headEntity = EntityQuery.findOne(handle, OrdHeadEntity.class, tbNo)
                .orElseThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));

        // 取得单据的所有明细的资料
        Set<OrdBodyEntity> bodySet = EntityQuery.findMany(handle, OrdBodyEntity.class, tbNo);

        //本次替代替料行
        DataSet dataOut = new DataSet();

        //预存资料
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        // Part and stock caches serve setPartInfo for every row.
        BatchCache<PartstockEntity> stockList = EntityQuery.findBatch(handle, PartstockEntity.class);

        // 读取客户资料
        CusInfoEntity cusInfo = EntityQuery.findOne(handle, CusInfoEntity.class, headEntity.getCusCode_())
                .orElseThrow(() -> new DataQueryException(Lang.as("找不到客户代码：%s"), headEntity.getCusCode_()));

        // Maps each material to its per-unit quantity; a material in several BOMs keeps the last
        // value.
        var materialMap = new HashMap<String, Double>();
        // Each order line looks up the level-one rows of its part's BOM for the order customer.
        for (var entity : bodySet) {
            // 查找BOM中母阶资料
            DataSet cdsTmp = OrdHeadEntity.getBOML1(handle, headEntity.getCusCode_(), entity.getPartCode_());
            // Lines without a BOM add nothing.
            if (cdsTmp.eof())
                continue;

            // 判断子阶物料是否存在替代情况
            var replaceMap = EntityQuery.findMany(handle, MaterialReplaceEntity.class, new String[]{cdsTmp.getString("TBNo_")}).stream().collect(Collectors.groupingBy(MaterialReplaceEntity::getPart_code_));
            // BOM replacements are grouped by material so each material's substitutes can be
            // looked up directly.
            while (cdsTmp.fetch()) {
                String partCode = cdsTmp.getString("PartCode_");
                // Per-unit quantity is assembly over base plus loss; for example 3 over 2 with 10%
                // gives 1.65.
                double assNum = cdsTmp.getDouble("AssNum_") / cdsTmp.getDouble("BaseNum_") * (1 + cdsTmp.getDouble("LoseRate_"));
                materialMap.put(partCode, assNum);
                // An original material appears once, with an empty OldPartCode_.
                if (!dataOut.locate("OldPartCode_;PartCode_", "", partCode)) {//原料
                    dataOut.append();
                    dataOut.setValue("PartCode_", partCode);
                    dataOut.setValue("OldPartCode_", "");
                    setPartInfo(dataOut, partList, stockList, cusInfo, null, partCode);
                    dataOut.setValue("AssNum_", assNum);
                    dataOut.setValue("Select_", cdsTmp.getBoolean("Select_"));
                    // The sort key puts the original (suffix 0) before its substitutes (suffix 1).
                    dataOut.setValue("It", String.format("%s0", partCode));//原料上移
                    dataOut.setValue("Remark_", cdsTmp.getString("Remark_"));
                }

                // Substitutes from the BOM replace table are listed under their material once
                // each.
                if (replaceMap.containsKey(partCode)) {
                    for (MaterialReplaceEntity replaceEntity : replaceMap.get(partCode)) {
                        if (!dataOut.locate("OldPartCode_;PartCode_", partCode, replaceEntity.getRepart_code_())) {//替代料
                            dataOut.append()
                                    .setValue("OldPartCode_", partCode)
                                    .setValue("PartCode_", replaceEntity.getRepart_code_());
                            setPartInfo(dataOut, partList, stockList, cusInfo, partCode, replaceEntity.getRepart_code_());
                            dataOut.setValue("AssNum_", assNum);
                            dataOut.setValue("It", String.format("%s1", partCode));
                        }
                    }
                }
            }
        }

        //替代替料
        if (!Utils.isEmpty(materialMap)) {
            // The part replace table adds more substitutes for the same materials when Disable_ is
            // true.
            Set<PartreplaceEntity> replaceSet = EntityQuery.findMany(handle, PartreplaceEntity.class, where -> where.in("PartCode_", materialMap.keySet()).eq("Disable_", true));
            for (var entity : replaceSet) {
                if (!dataOut.locate("OldPartCode_;PartCode_", entity.getPartCode_(), entity.getRePartCode_())) {//替代料
                    dataOut.append()
                            .setValue("OldPartCode_", entity.getPartCode_())
                            .setValue("PartCode_", entity.getRePartCode_());
                    setPartInfo(dataOut, partList, stockList, cusInfo, entity.getPartCode_(), entity.getRePartCode_());
                    dataOut.setValue("AssNum_", materialMap.get(entity.getPartCode_()));
                    dataOut.setValue("It", String.format("%s1", entity.getPartCode_()));//替代料放下边
                }
            }
        }

        //数据过滤
        var searchText = headIn.getString("SearchText_");
        // The search text must appear in one of six fields: code, description or spec of the row
        // or of its original.
        dataOut.first();
        while (dataOut.fetch()) {
            var desc = dataOut.getString("Desc_");
            var spec = dataOut.getString("Spec_");
            var oldDesc = dataOut.getString("OldDesc_");
            var oldSpec = dataOut.getString("OldSpec_");
            var partCode = dataOut.getString("PartCode_");
            var oldPartCode = dataOut.getString("OldPartCode_");

            //进行物料编码，原物料编码，品名，规格的过滤
            if (headIn.hasValue("SearchText_")
                    && !desc.contains(searchText)
                    && !spec.contains(searchText)
                    && !partCode.contains(searchText)
                    && !oldDesc.contains(searchText)
                    && !oldSpec.contains(searchText)
                    && !oldPartCode.contains(searchText)) {
                // Rows matching none of the six fields are removed.
                dataOut.delete();
            }
        }

        //排序
        dataOut.setSort(new String[]{"It", "PartCode_"});
        return dataOut.setOk();
    }

    /**
     * Fills description, units, classes, brand, list price for the customer's level and stock of
     * one part into the current row; for a substitute it also fills the original's description and
     * spec.
     */
    private void setPartInfo(DataSet dataOut, BatchCache<PartinfoEntity> partList, BatchCache<PartstockEntity> stockList, CusInfoEntity cusInfo, String oldPartCode, String partCode) {
        partList.get(partCode).ifPresent(item -> {
            dataOut.setValue("Desc_", item.getDesc_());
            dataOut.setValue("Spec_", item.getSpec_());
            dataOut.setValue("Unit_", item.getUnit_());
            dataOut.setValue("Class1_", item.getClass1_());
            dataOut.setValue("Class2_", item.getClass2_());
            dataOut.setValue("Class3_", item.getClass3_());
            dataOut.setValue("Brand_", item.getBrand_());
            dataOut.setValue("Unit1_", item.getBoxUnit_());
            // The list price follows the customer's price level.
            dataOut.setValue("GoodUP_", item.getGoodUP(cusInfo.getOutUPLevel_()));
            // 装箱数
            dataOut.setValue("Rate1_", item.getBoxNum_());
        });
        stockList.get(partCode).ifPresent(item -> {
            dataOut.setValue("Stock_", item.getStock_());
        });
        // Original description and spec are filled only for substitute rows.
        if (!Utils.isEmpty(oldPartCode)) {
            partList.get(oldPartCode).ifPresent(item -> {
                dataOut.setValue("OldDesc_", item.getDesc_());
                dataOut.setValue("OldSpec_", item.getSpec_());
            });
        }
    }


    /**
     * Standalone entry that runs ServiceSign.buildSourceCode for this class.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppTranOD.class);
    }


    /**
     * 取销售单头资料
     */
    @Override
    @DataValidate(value = "TBNo_", message = "错误的调用，订单单号不允许为空！")
    public DataSet getOrdH(IHandle handle, DataRow headIn) {
        // Returns one order header as a DataSet from the entity, with storage disabled.
        String tbNo = headIn.getString("TBNo_");
        return EntityOne.open(handle, OrdHeadEntity.class, tbNo).dataSet().disableStorage().setOk();
    }

    /**
     * Returns an order's lines with the downstream corp's part code for each line; parts without a
     * mapping get null.
     */
    @Override
    @DataValidates({
            @DataValidate(value = "TBNo_", message = "错误的调用，订单单号不允许为空！"),
            @DataValidate(value = "CusCorpNo_", message = "错误的调用，下游公司别不允许为空！"),
    })
    public DataSet getOrdB(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        String cusCorpNo = headIn.getString("CusCorpNo_");
        var ds = new MysqlQuery(handle);
        ds.add("select b.*");
        ds.add("from %s b", "OrdB");
        // Storage is disabled right after opening, so the added column is not saved.
        ds.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", tbNo).build();
        ds.open();
        ds.disableStorage();

        // 取下游客户的料号对照
        Set<String> partCodes = new HashSet<>();
        // Distinct part codes are collected for one mapping query.
        for (var row : ds)
            partCodes.add(row.getString("PartCode_"));
        var cusParts = new HashMap<String, String>();
        // The mapping query runs only when the order has lines.
        if (!partCodes.isEmpty()) {
            var pc = new MysqlQuery(handle);
            pc.add("select PartCode_,CusPart_");
            pc.add("from %s", "part_cus");
            pc.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("CusCorpNo_", cusCorpNo)
                    .in("PartCode_", new ArrayList<>(partCodes))
                    .build();
            pc.openReadonly();
            for (var row : pc)
                cusParts.put(row.getString("PartCode_"), row.getString("CusPart_"));
        }
        // Each line gets the mapping value for its part.
        for (var row : ds)
            row.setValue("CusPartCode_", cusParts.get(row.getString("PartCode_")));
        return ds.setOk();
    }

    // 从客户采购导入资料
    @Override
    public DataSet ImportFromCusDA2(IHandle handle, DataSet dataIn) throws DataValidateException {
        // Runs in the customer's account for ImportFromCusDA. It returns open, effective lines of
        // a customer purchase order, with part codes translated to the supplier's codes and
        // optional sale permission.
        DataRow headIn = dataIn.head();
        String cusTBNo = headIn.getString("CusPurNo_");
        DataValidateException.stopRun(Lang.as("CusPurNo_ 不允许为空"), "".equals(cusTBNo));
        String supCorpNo = headIn.getString("SupCorpNo_");
        DataValidateException.stopRun(Lang.as("SupCorpNo_ 不允许为空"), "".equals(supCorpNo));
        boolean areaControl = headIn.getBoolean("AreaControl_");

        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("CusCode_ 不允许为空"), "".equals(cusCode));
        int cusAreaControl = headIn.getInt("CusAreaControl_");
        String salesArea = headIn.getString("SalesArea_");

        // pb ->PurBody 客户采购
        // pc ->PartSup 商品供应商资料
        BuildQuery f = new BuildQuery(handle);
        // Only open, effective purchase lines are returned.
        f.byField("pb.CorpNo_", handle.getCorpNo());
        f.byField("pb.TBNo_", cusTBNo);
        f.byField("pb.Finish_", 0);
        f.byField("pb.Final_", true);
        f.add("select pb.TBNo_,pb.It_,pb.Num_,pb.SpareNum_,pb.ReceiveDate_,"
                + "pb.Unit1_,pb.Rate1_,pb.Num1_,pb.Remark_,");
        // Code_ is the supplier's part code from part_sup; the left join leaves it null when no
        // mapping exists.
        f.add("pc.SupPart_ as Code_");
        // With area control, the sale-permission function gets the supplier corp, customer, level
        // and area escaped.
        if (areaControl) {
            f.add(",GetAreaSaleNew('%s', '%s', pc.PartCode_, null, %d, '%s')"
                            + " as AllowSale_",
                    escapeSqlString(supCorpNo), escapeSqlString(cusCode), cusAreaControl,
                    escapeSqlString(salesArea));
        }
        f.add("from %s pb", "PurB");
        // The mapping is limited to this account and the given supplier corp.
        f.add("left join %s pc on pc.CorpNo_='%s' and pc.SupCorpNo_='%s'"
                        + " and pc.PartCode_=pb.PartCode_", "part_sup",
                escapeSqlString(handle.getCorpNo()), escapeSqlString(supCorpNo));
        return f.open().setOk().disableStorage();
    }

    /**
     * Same escaping as escapeSql: doubles backslashes and single quotes, and passes null through.
     */
    private static String escapeSqlString(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Finds the outsourcing supplier of a manufacturing order from its production line: the last
     * dash-separated part of the line's department name must match exactly one active supplier's
     * short name.
     */
    @DataValidate(value = "TBNo_", name = "制令单号不允许为空")
    public DataSet getMKToDBSupCode(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        var entity = EntityOne.open(handle, OrdHeadEntity.class, headIn.getString("TBNo_"));
        if (entity.isEmpty()) {
            return dataOut.setMessage(Lang.as("没有找到对应的制令单"));
        }
        // An empty line code is reported as a message.
        var lineCode = entity.get().getLineCode_();
        if (Utils.isEmpty(lineCode)) {
            return dataOut.setMessage(Lang.as("线别为空，请检查"));
        }
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // For example a line named "X-Y" gives the supplier name "Y".
        String[] split = deptBatch.getOrDefault(DeptEntity::getName_, lineCode).split("-");
        String supName = split[split.length - 1];
        // The short name must match exactly, among active suppliers.
        Set<SupInfoEntity> many = EntityQuery.findMany(handle, SupInfoEntity.class,
                where -> where.eq("ShortName_", supName).eq("Disable_", false));
        if (many.isEmpty()) {
            return dataOut.setMessage(Lang.as("没有找到对应的供应商，请确认资料"));
        }
        // Several matches are refused as ambiguous.
        if (many.size() > 1) {
            return dataOut.setMessage(Lang.as("有多个供应商，请设置好供应商资料"));
        }
        dataOut.head().setValue("SupCode_", many.stream().findFirst().get().getCode_());
        return dataOut.setOk();
    }

    /**
     * Lists lines of confirmed sales orders for selection, with combined "order-line" and
     * description-spec text, 50 rows by default.
     */
    public DataSet getODDetail(IHandle handle, DataRow headIn) {
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select h.TBNo_,b.It_,h.TBDate_,c.ShortName_,b.Desc_,b.Spec_");
        mq.add("from %s h", "ordh");
        mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        mq.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        SqlWhere where = mq.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.OD.name()).eq("h.Status_", 1);
        if (headIn.hasValue("TBDate_From")) {
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // The search text matches the exact order number or part of the customer name, description
        // or spec.
        if (headIn.hasValue("SearchText_")) {
            where.AND().eq("h.TBNo_", headIn.getString("SearchText_"))
                    .or().like("c.ShortName_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("b.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("b.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // MaxRecord_ replaces the default limit of 50.
        if (headIn.hasValue("MaxRecord_"))
            mq.setMaximum(headIn.getInt("MaxRecord_"));
        else
            mq.setMaximum(50);
        mq.openReadonly();
        while (mq.fetch()) {
            // TBNoIt_ joins order and line with a dash.
            mq.setValue("TBNoIt_", mq.getString("TBNo_") + "-" + mq.getString("It_"));
            mq.setValue("DescSpec_", mq.getString("Desc_"));
            // The spec is added after a full-width comma only when present.
            if (Utils.isNotEmpty(mq.getString("Spec_"))) {
                mq.setValue("DescSpec_", mq.getString("Desc_") + "，" + mq.getString("Spec_"));
            }
        }
        return mq.setOk();
    }

    /**
     * Creates a purchase order in this account from the linked sales order of a business chain. It
     * writes the purchase number back to the chain record and confirms it afterwards when the
     * record asks for auto-confirm; errors come back as a message.
     */
    @Override
    public DataSet createODToDA(IHandle handle, DataRow headIn) {
        String daNo = "";
        boolean autoConfirm = true;
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = headIn.getString("TBNo_");
            if (Utils.isEmpty(tbNo)) {
                return new DataSet().setMessage(Lang.as("业务单号不允许为空！"));
            }
            // The chain must have a purchase (DA) record for this account.
            EntityOne<BusinessOrderRecordEntity> entityBusDA = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
                where.eq("order_no_", tbNo);
                where.eq("target_corp_no_", handle.getCorpNo());
                where.eq("tb_", TBType.DA.name());
            });
            var busDAItem = entityBusDA.get();
            if (entityBusDA.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 账套 %s 对应的采购订单记录不存在！"), tbNo, handle.getCorpNo()));
            }
            // A purchase already recorded on the chain stops a second conversion.
            if (Utils.isNotEmpty(busDAItem.getTb_no_())) {
                throw new DataValidateException(String.format(Lang.as("账套 %s 已存在采购订单 %s，不允许重复生成！"), handle.getCorpNo(), busDAItem.getTb_no_()));
            }
            // The auto-confirm setting is read before any other check so it applies after commit.
            autoConfirm = busDAItem.getAuto_confirm_();
            var entityBusOD = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
                where.eq("order_no_", tbNo);
                where.eq("target_corp_no_", handle.getCorpNo());
                where.eq("tb_", TBType.OD.name());
            });
            if (entityBusOD.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 账套 %s 对应的销售订单记录不存在！"), tbNo, handle.getCorpNo()));
            }
            String ordNo = entityBusOD.get().getTb_no_();
            if (Utils.isEmpty(ordNo)) {
                throw new DataValidateException(Lang.as("销售订单不存在！"));
            }

            // The next step of the chain (It_ plus one) names the next account, whose linked
            // supplier becomes the purchase supplier.
            var entityBusOD2 = EntityOne.open(handle, BusinessOrderRecordEntity.class, tbNo,
                    String.valueOf(busDAItem.getIt_() + 1));
            // 抬头采购供应商
            String supCode = "";
            if (entityBusOD2.isPresent()) {
                String nextCorpNo = entityBusOD2.get().getTarget_corp_no_();
                var entitySup = EntityOne.open(handle, SupInfoEntity.class, where -> {
                    where.eq("VineCorp_", nextCorpNo);
                    where.eq("Disable_", 0);
                });
                if (entitySup.isPresent()) {
                    supCode = entitySup.get().getCode_();
                }
            }
            // Without a linked next account supplier, the chain record's supplier is used.
            if (Utils.isEmpty(supCode)) {
                supCode = busDAItem.getSup_code_();
            }
            final String supCode1 = supCode;
            // A ratio of 0 means prices come from supplier pricing; any other ratio scales the
            // sales prices.
            final double ratio = busDAItem.getRatio_();
            // 销售单抬头数据
            EntityOne<OrdHeadEntity> entityOrdH = EntityOne.open(handle, OrdHeadEntity.class, ordNo);
            if (entityOrdH.isEmpty()) {
                return new DataSet().setMessage(String.format(Lang.as("销售订单 %s 不存在！"), ordNo));
            }
            var ordh = entityOrdH.get();
            // The sales order must be confirmed.
            if (ordh.getStatus_() != 1) {
                throw new DataValidateException(Lang.as(String.format("销售订单 %s 未生效，无法转单！", ordNo)));
            }
            // 明细数据
            EntityMany<OrdBodyEntity> entityOrdB = EntityMany.open(handle, OrdBodyEntity.class, ordNo);
            SupInfoEntity supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, supCode1)
                    .orElseThrow(() -> new SupNotFindException(supCode1));

            // 启用附加币别的业务描述
            boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");

            // 拉单
            DataSet dsDA = new DataSet();
            DataRow head = dsDA.head();
            head.setValue("WHCode_", ordh.getWHCode_());//出货仓库
            head.setValue("RecCode_", supCode1);//签收地址
            head.setValue("SupCode_", supCode1);//供应商代码
            head.setValue("PayType_", 1);//结算方式：1-按月、2-按批
            //币别
            if (isOrderMenu) {
                // With multi-currency, the supplier's currency is used; otherwise the default
                // currency.
                head.setValue("Currency_", supInfo.getCurrency_());
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
            }
            //汇率
            head.setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class, head.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1.0));

            head.setValue("Tax_", 0);//税率
            head.setValue("Status_", 0);//处理状态
            head.setValue("SalesCode_", handle.getUserCode());//业务员
            head.setValue("TBDate_", new FastDate());//交易日期
            head.setValue("Final_", false);//是否最终
            head.setValue("IsReturn_", false);//是否退货
            head.setValue("MakeToDA_", false);//是否备货转单
            // 存入客户订单
            head.setValue("OrderNo_", tbNo);

            BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
            String currency = head.getString("Currency_");
            GetSupProductPrice price = new GetSupProductPrice(handle, supCode1);
            String defCurrency = currencyRate.getDefaultCurrency(handle);
            // Every sales line is checked; parts missing from PartInfo are skipped.
            for (var ordb : entityOrdB) {
                var partCode = ordb.getPartCode_();
                price.prepare(partCode);
                Integer ordIt = ordb.getIt_();
                Optional<PartinfoEntity> part = partBatch.get(partCode);
                if (part.isEmpty())
                    continue;

                // 合并来自用一张订单的相同品号
                if (dsDA.locate("PartCode_", partCode)) {
                    // A part already added gets the quantity added to its row.
                    dsDA.setValue("Num_", dsDA.getDouble("Num_") + ordb.getNum_());
                } else {
                    // New purchase lines are numbered in the order they are added.
                    dsDA.append();//添加一条明细
                    dsDA.setValue("It_", dsDA.recNo());
                    dsDA.setValue("PartCode_", partCode);//品号
                    dsDA.setValue("Desc_", ordb.getDesc_());//中文品名
                    dsDA.setValue("Spec_", ordb.getSpec_());//商品规格
                    dsDA.setValue("Unit_", ordb.getUnit_());//单位
                    dsDA.setValue("Unit1_", ordb.getUnit1_());//箱->转订单时，采用此单位
                    dsDA.setValue("Rate1_", ordb.getRate1_());//转换率
                    dsDA.setValue("UPControl_", ordb.getUPControl_());//判断是否是品号维护负责人
                    dsDA.setValue("Num_", ordb.getNum_());
                    dsDA.setValue("ODManageNo_", ordh.getManageNo_());
                    dsDA.setValue("ODNo_", ordNo);
                    dsDA.setValue("ODIt_", ordIt);
                    // 优先找阶梯价
                    if (ratio == 0) {
                        // 存在附加币别 且 非本位币
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            // 单价
                            double oriUP = price.of(partCode).orGetCDPrice(currency, 0.0).get();
                            // In a foreign currency, the unit price is the supplier quote in that
                            // currency and the box price falls back to unit price times rate.
                            dsDA.setValue("OriUP_", oriUP);
                            dsDA.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(currency, ordb.getNum_(),
                                            dsDA.getString("Unit1_"))
                                    .orElse(oriUP * dsDA.getDouble("Rate1_")));
                        } else {
                            dsDA.setValue("OriUP_", price.of(partCode).orGetCDPrice(ordb.getNum_()).orGetBasePrice()
                                    .orElse(dsDA.getDouble("OriUP_")));
                            dsDA.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(ordb.getNum_(),
                                            dsDA.getString("Unit1_"))
                                    .orElse(dsDA.getDouble("OriUP_") * dsDA.getDouble("Rate1_")));// 单价(箱)
                        }
                    } else {
                        // For example ratio 0.9 and sales price 100 gives 90.
                        dsDA.setValue("OriUP_", ordb.getOriUP_() * ratio);
                        dsDA.setValue("BoxOriUP_", ordb.getBoxOriUP_() * ratio);
                    }
                    // The list price is the part's purchase price, and the discount is price over
                    // list price, or 1 when the list price is zero.
                    dsDA.setValue("GoodUP_", part.get().getInUP_());//标准进价
                    dsDA.setValue("Discount_", dsDA.getDouble("GoodUP_") == 0 ? 1 : (dsDA.getDouble("OriUP_")
                            / dsDA.getDouble("GoodUP_")));//折扣率
                    dsDA.setValue("ReceiveDate_", new FastDate().inc(Datetime.DateType.Day, 3));//需求日期
                    dsDA.setValue("Approval_", true);//是否核准
                    dsDA.setValue("CWCode_", ordb.getCWCode_());//仓位
                }
                // 启用附加币别时，按币别精度对金额进行舍入
                double oriAmount = 0;
                // The amount is recomputed after every line, so merged parts get the total
                // quantity times price.
                if (isOrderMenu) {
                    oriAmount = currencyRate.formatAmount(handle, head.getString("Currency_"), dsDA.getDouble("Num_") * dsDA.getDouble("OriUP_"));
                } else {
                    oriAmount = dsDA.getDouble("Num_") * dsDA.getDouble("OriUP_");
                }
                dsDA.setValue("OriAmount_", oriAmount);//采购金额
                // A zero box rate uses the unit quantity as the box quantity.
                dsDA.setValue("Num1_", dsDA.getDouble("Rate1_") != 0 ? (dsDA.getDouble("Num_") / dsDA.getDouble("Rate1_")) : dsDA.getDouble("Num_"));
            }
            // The purchase order is saved through the purchase append service, and a failure rolls
            // everything back.
            ServiceSign svr = TradeServices.TAppTranDA.append.callLocal(handle, dsDA);
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }
            daNo = svr.dataOut().head().getString("TBNo_");
            String daNo1 = daNo;
            // The chain record gets the purchase number and, when empty, the supplier.
            entityBusDA.update(item -> {
                item.setTb_no_(daNo1);
                if (Utils.isEmpty(item.getSup_code_())) {
                    item.setSup_code_(supCode1);
                    item.setSup_name_(supInfo.getShortName_());
                }
            });
            tx.commit();
        } catch (DataException e) {
            return new DataSet().setMessage(e.getMessage());
        }

        // Confirmation runs after commit, so a failed confirmation leaves the purchase as draft
        // and returns the message.
        if (Utils.isNotEmpty(daNo) && autoConfirm) {
            ServiceSign svr = TradeServices.TAppTranDA.update_status.callLocal(handle, DataRow.of("TBNo_", daNo, "Status_", 1));
            if (svr.isFail()) {
                return new DataSet().setMessage(svr.message());
            }
        }

        return new DataSet().setOk();
    }

    /**
     * Creates a shipping document in this account from the parent sales order of a business chain.
     * It checks that the previous step's receipt is confirmed, writes the shipping number back,
     * and auto-confirms when the record asks for it.
     */
    @Override
    public DataSet createODToBC(IHandle handle, DataRow headIn) {
        String bcNo = "";
        boolean autoConfirm = true;
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = headIn.getString("TBNo_");
            if (Utils.isEmpty(tbNo))
                return new DataSet().setMessage(Lang.as("业务单号不允许为空！"));
            // 查询对应销售单记录
            EntityOne<BusinessOrderRecordEntity> entityBusBC = EntityOne.open(handle,
                    BusinessOrderRecordEntity.class, where -> {
                        where.eq("order_no_", tbNo);
                        where.eq("target_corp_no_", handle.getCorpNo());
                        where.eq("tb_", TBType.OD.name());
                    });
            // The chain must have a record of this type for this account.
            BusinessOrderRecordEntity busBCItem = entityBusBC.get();
            if (entityBusBC.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 账套 %s 对应的销售单记录不存在！"), tbNo, handle.getCorpNo()));
            }
            // 校验是否已生成销售单
            if (Utils.isNotEmpty(busBCItem.getTb_no_())) {
                throw new DataValidateException(String.format(Lang.as("账套 %s 已存在销售单 %s，不允许重复生成！"), handle.getCorpNo(), busBCItem.getTb_no_()));
            }
            // The auto-confirm setting is read before any other check so it applies after commit.
            autoConfirm = busBCItem.getAuto_confirm_();
            // 如果不是第一项，需要判断上一项是否已生成进货单
            if (busBCItem.getIt_() != 1) {
                // Later steps require the previous step's receipt to exist and be confirmed.
                checkAB(handle, tbNo, String.valueOf(busBCItem.getIt_()-1));
            }
            // 查询母项销售订单记录
            EntityOne<BusinessOrderRecordEntity> entityBusOD = EntityOne.open(handle,
                    BusinessOrderRecordEntity.class, where -> {
                        where.eq("order_no_", busBCItem.getParent_order_no_());
                        where.eq("target_corp_no_", handle.getCorpNo());
                        where.eq("tb_", TBType.OD.name());
                    });
            // The parent order must have a record for this account that names the sales order.
            if (entityBusOD.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 账套 %s 对应的销售订单记录不存在！"), busBCItem.getParent_order_no_(), handle.getCorpNo()));
            }
            BusinessOrderRecordEntity busODItem = entityBusOD.get();
            // 取对方的销售订单单号
            String ordNo = busODItem.getTb_no_();
            // An empty sales order number on the parent record stops the conversion.
            if (Utils.isEmpty(ordNo))
                throw new DataValidateException(Lang.as("销售订单不存在！"));
            EntityOne<OrdHeadEntity> entityOrdH = EntityOne.open(handle,
                    OrdHeadEntity.class, ordNo);
            if (entityOrdH.isEmpty()) {
                return new DataSet().setMessage(String.format(Lang.as("销售订单 %s 不存在！"), ordNo));
            }
            OrdHeadEntity ordh = entityOrdH.get();
            if (ordh.getStatus_() != 1) {
                throw new DataValidateException(Lang.as(String.format("销售订单 %s 未生效，无法转单！", ordNo)));
            }
            // 获取客户编号
            String cusCode = ordh.getCusCode_();
            // 载入销售订单身
            EntityMany<OrdBodyEntity> entityOrdB = EntityMany.open(handle, OrdBodyEntity.class, ordNo);
            // 载入对应客户记录
            CusInfoEntity cusInfo = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode));
            // 检查是否有货币转换菜单
            boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");
            // 检查是否启用了多单位报价的条件
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(handle);

            // The header copies delivery, payment and contact fields from the sales order.
            DataSet dsBC = new DataSet();
            DataRow head = dsBC.head();
            // Only the listed fields are copied; number, date and status are set new below.
            head.copyValues(entityOrdH.current(),
                    "SalesCode_", "PayType_", "RecCode_", "FreightWay_",
                    "WHCode_", "Logistics_", "FastMail_", "RecName_",
                    "FastName_", "Remark_", "ManageNo_", "SalesName_", "Area1_", "Area2_",
                    "Area3_", "Area4_", "Area5_", "Address_", "Tel_",
                    "Contact_", "TaxRate_", "RDCode_", "CashAmount_",
                    "BankName_", "BankAmount_", "FastCorpNo_", "FastAmount_"
            );
            // The new document starts as draft with zero total.
            head.setValue("ID_", Utils.newGuid());
            head.setValue("CusCode_", cusCode);
            head.setValue("TB_", TBType.BC.name());
            head.setValue("TBDate_", new FastDate());
            head.setValue("Status_", 0);
            head.setValue("TOriAmount_", 0);
            // With multi-currency on, the order currency is kept; otherwise the default currency.
            if (isOrderMenu) // 开启中转货币菜单时，使用订单货币
                head.setValue("Currency_", ordh.getCurrency_());
            else // 取系统本位币
                head.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
            head.setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class, head.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
            head.setValue("Tax_", 0);
            head.setValue("CorpNo_", handle.getCorpNo());
            head.setValue("Final_", false);
            head.setValue("OrderNo_", tbNo);
            // Every sales line becomes one shipping line, with no merging.
            for (var ordb : entityOrdB) {
                String partCode = ordb.getPartCode_();
                dsBC.append();
                dsBC.setValue("GoodUP_", ordb.getGoodUP_());
                dsBC.setValue("Desc_", ordb.getDesc_());
                dsBC.setValue("Spec_", ordb.getSpec_());
                dsBC.setValue("OriUP_", ordb.getOriUP_());
                dsBC.setValue("Unit_", ordb.getUnit_());
                dsBC.setValue("Unit1_", ordb.getUnit1_());
                dsBC.setValue("Rate1_", ordb.getRate1_());
                dsBC.setValue("UPControl_", ordb.getUPControl_());
                dsBC.setValue("Num_", ordb.getNum_());
                dsBC.setValue("SpareNum_", ordb.getSpareNum_());
                dsBC.setValue("CWCode_", ordb.getCWCode_());
                dsBC.setValue("PartCode_", partCode);
                dsBC.setValue("SPNo_", ordb.getSPNo_());
                // 父单原币金额
                dsBC.setValue("OriAmount_", ordb.getOriAmount_());
                dsBC.setValue("BoxOriUP_", ordb.getBoxOriUP_());
                dsBC.setValue("Remark_", ordb.getRemark_());
                dsBC.setValue("SalesScale_", ordh.getSalesScale_());
                // A zero price or list price gives a discount of 1; otherwise the ratio formatted
                // as "0.##".
                if(dsBC.getDouble("OriUP_")==0 || dsBC.getDouble("GoodUP_")==0 )
                    dsBC.setValue("Discount_", 1);
                else
                    dsBC.setValue("Discount_", Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_")));
                dsBC.setValue("ManageNo_", ordh.getManageNo_());
                dsBC.setValue("OrdNo_", ordNo);
                dsBC.setValue("OrdIt_", ordb.getIt_());
                dsBC.setValue("MakeNum_", 0);
                dsBC.setValue("CorpNo_", head.getString("CorpNo_"));
                dsBC.setValue("It_", dsBC.recNo());
                dsBC.setValue("Final_", false);
                dsBC.setValue("CurStock_", ordb.getCurStock_());
                dsBC.setValue("OutDate_", (new Datetime()).inc(Datetime.DateType.Day, 3));
                // A zero box rate becomes 1; for example 24 units at rate 12 gives 2 boxes.
                if (dsBC.getDouble("Rate1_") == 0)
                    dsBC.setValue("Rate1_", 1);
                dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                // 有备品数量：金额记为0
                if (dsBC.getDouble("SpareNum_") > 0) {
                    // Lines with spare quantity carry zero amounts.
                    dsBC.setValue("OriAmount_", 0);
                    dsBC.setValue("BoxOriAmount_", 0);
                } else {
                    // Box amounts are recomputed only with multi-unit quoting on; otherwise the
                    // copied line amount stays.
                    if (isOrderMenu) {
                        if (salesSlip) {
                            dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(handle, head.getString("Currency_"), dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_")));
                        }
                    } else {
                        if(salesSlip) {
                            dsBC.setValue("BoxOriAmount_", dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_"));
                        }
                    }
                }

            }
            // 新增销售单
            var svr1 = TradeServices.TAppTranBC.append.callLocal(handle, dsBC);
            // A failed save rolls back and returns the message.
            if (svr1.isFail()) {
                throw new DataValidateException(svr1.message());
            }
            // 回写业务记录的销售单号
            bcNo = svr1.dataOut().head().getString("TBNo_");
            String bcNo1 = bcNo;
            // The chain record gets the shipping number and, when empty, the customer.
            entityBusBC.update(item -> {
                item.setTb_no_(bcNo1);
                if (Utils.isEmpty(item.getCus_code_())) {
                    item.setCus_code_(cusCode);
                    item.setCus_name_(cusInfo.getShortName_());
                }
            });
            tx.commit();
        } catch (DataException e) {
            return new DataSet().setMessage(e.getMessage());
        }
        // 已生成销售单且需自动确认
        if(Utils.isNotEmpty(bcNo) && autoConfirm){
            // 自动审核
            var svr2 = TradeServices.TAppTranBC.update_status.callLocal(handle, DataRow.of(
                    "TBNo_", bcNo, "Status_", 1)); // 审核销售单
            // Confirmation runs after commit; a failure returns its message while the draft
            // remains.
            if (svr2.isFail())
                return new DataSet().setMessage(svr2.message());
        }

        return new DataSet().setOk();
    }

    /**
     * @param tbNo   业务单号
     * @param it     项次
     */
    public static void checkAB(IHandle handle, String tbNo, String it) throws DataValidateException {
        // 校验是否已生成进货单
        EntityOne<BusinessOrderRecordEntity> entityBusAB = EntityOne.open(handle, BusinessOrderRecordEntity.class,
                tbNo, it);
        // The chain step for the order and line must exist.
        if(entityBusAB.isEmpty()) {
            throw new DataValidateException(String.format(Lang.as("业务单号 %s-%s 不存在！"), tbNo, it));
        }
        String abNo = entityBusAB.get().getTb_no_();
        if (Utils.isEmpty(abNo)) {
            throw new DataValidateException(Lang.as("进货单还未生成！"));
        }
        // The receipt named by the step must exist.
        var abh = EntityOne.open(handle, Trana2h.class, abNo);
        if (abh.isEmpty()) {
            throw new DataValidateException(String.format(Lang.as("进货单 %s 不存在！"), abNo));
        }
        // The receipt must be confirmed before later steps may continue.
        if (abh.get().getStatus_() != 1) {
            throw new DataValidateException(Lang.as(String.format("进货单 %s 未生效，无法转单！", abNo)));
        }
    }

    @DataValidates({
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "OrderNo_", name = "业务单号"),
    })
    public DataSet updateOrderNo(IHandle handle, DataRow headIn) throws DataQueryException {
        // A missing order raises DataQueryException; otherwise its OrderNo_ is replaced.
        EntityOne.open(handle, OrdHeadEntity.class, headIn.getString("TBNo_"))
                .isEmptyThrow(() -> new DataQueryException("未查询到销售订单信息"))
                .update(item -> item.setOrderNo_(headIn.getString("OrderNo_")));
        return new DataSet().setOk();
    }

    // Turns a sales order change into a purchase order change: it checks the linked records,
    // builds the purchase change lines and saves them, then confirms the result when
    // auto-confirm is set.
    @Override
    public DataSet createUOToUD(IHandle handle, DataRow headIn) {
        // Holds the new change number so the auto-confirm step after the transaction can use it.
        String udNo = "";
        boolean autoConfirm = true;

        try (Transaction tx = new Transaction(handle)) {
            String tbNo = headIn.getString("TBNo_");
            if (Utils.isEmpty(tbNo)) {
                return new DataSet().setMessage(Lang.as("业务单号不允许为空！"));
            }

            // 业务单号对应的当前账套的采购订单变更单记录
            var entityBusUD = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
                where.eq("order_no_", tbNo);
                where.eq("target_corp_no_", handle.getCorpNo());
                where.eq("tb_", TBType.DA.name());
            });
            // The chain must have a purchase change record for this account that is still empty.
            var busUDItem = entityBusUD.get();
            if (entityBusUD.isEmpty()) {
                throw new DataValidateException(
                        String.format(Lang.as("业务单号 %s 账套 %s 对应的采购订单变更单记录不存在！"), tbNo, handle.getCorpNo()));
            }
            if (Utils.isNotEmpty(busUDItem.getTb_no_())) {
                throw new DataValidateException(
                        String.format(Lang.as("账套 %s 已存在采购订单变更单 %s，不允许重复生成！"), handle.getCorpNo(), busUDItem.getTb_no_()));
            }
            // 如果没有设置自动生效，则不能提交生效
            autoConfirm = busUDItem.getAuto_confirm_();
            // The change's prices are scaled by this ratio.
            double ratio = busUDItem.getRatio_();

            // 业务单号对应的当前账套的销售订单变更单记录
            var entityBusUO = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
                where.eq("order_no_", tbNo);
                where.eq("target_corp_no_", handle.getCorpNo());
                where.eq("tb_", TBType.OD.name());
            });
            if (entityBusUO.isEmpty()) {
                throw new DataValidateException(
                        String.format(Lang.as("业务单号 %s 账套 %s 对应的销售订单变更单记录不存在！"), tbNo, handle.getCorpNo()));
            }
            var busUOItem = entityBusUO.get();
            String uoNo = busUOItem.getTb_no_();
            if (Utils.isEmpty(uoNo)) {
                throw new DataValidateException(Lang.as("销售订单变更单不存在！"));
            }

            // 获得销售订单，对应的采购订单
            String parentOrderNo = busUOItem.getParent_order_no_(); // 订单编号
            // All chain records of the parent order are loaded to find this account's purchase
            // order.
            var entityParent = EntityMany.open(handle, BusinessOrderRecordEntity.class, parentOrderNo);
            if (entityParent.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 不存在！"), parentOrderNo));
            }
            // The first purchase record targeting this account is used.
            List<BusinessOrderRecordEntity> listDA = entityParent.stream().filter(
                    f -> handle.getCorpNo().equals(f.getTarget_corp_no_()) && TBType.DA.name().equals(f.getTb_()))
                    .toList();
            if (listDA.size() == 0) {
                throw new DataValidateException(
                        String.format(Lang.as("业务单号 %s 账套 %s 对应的采购订单记录不存在！"), parentOrderNo, handle.getCorpNo()));
            }
            var busDAItem = listDA.get(0);
            // 检查父业务单记录
            SvrBusinessOrder.checkParent(handle, entityParent);

            // The chain record's supplier is used, or the purchase order's when empty.
            String supCode = busDAItem.getSup_code_();
            // 采购订单
            String daNo = busDAItem.getTb_no_();
            if (Utils.isEmpty(daNo)) {
                throw new DataValidateException(Lang.as("采购订单不存在！"));
            }
            EntityOne<PurHeadEntity> entityDAH = EntityOne.open(handle, PurHeadEntity.class, daNo);
            if (entityDAH.isEmpty()) {
                return new DataSet().setMessage(String.format(Lang.as("采购订单 %s 不存在！"), daNo));
            }
            PurHeadEntity itemDAH = entityDAH.get();
            // The purchase order must be confirmed.
            if (itemDAH.getStatus_().intValue() != 1) {
                throw new DataValidateException(String.format(Lang.as("采购订单 %s 未生效，无法转单！"), daNo));
            }

            // 采购订单明细
            EntityMany<PurBodyEntity> entityDAB = EntityMany.open(handle, PurBodyEntity.class, daNo);
            // Purchase lines are keyed by sales order and line joined with a backquote, for
            // matching change lines.
            Map<String, PurBodyEntity> purbMap = entityDAB.stream()
                    .collect(Collectors.toMap(k -> k.getODNo_() + "`" + k.getODIt_(), v -> v));
            // An empty chain supplier falls back to the purchase order's supplier.
            if (Utils.isEmpty(supCode)) {
                supCode = itemDAH.getSupCode_();
            }
            String supCode1 = supCode;

            // 销售订单变更单
            EntityOne<OrderChangeH> entityUOH = EntityOne.open(handle, OrderChangeH.class, uoNo);
            if (entityUOH.isEmpty()) {
                return new DataSet().setMessage(String.format(Lang.as("销售订单变更单 %s 不存在！"), uoNo));
            }
            OrderChangeH itemUOH = entityUOH.get();
            if (itemUOH.getStatus_().intValue() != 1) {
                throw new DataValidateException(String.format(Lang.as("销售订单变更单 %s 未生效，无法转单！"), uoNo));
            }
            EntityMany<OrderChangeB> entityUOB = EntityMany.open(handle, OrderChangeB.class, uoNo);
            SupInfoEntity supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, supCode1)
                    .orElseThrow(() -> new SupNotFindException(supCode1));

            DataSet dsUD = new DataSet();
            DataRow head = dsUD.head();
            head.setValue("SupCode_", supCode1);
            head.setValue("order_no_", tbNo);
            int i = entityDAB.size();
            for (var itemUOB : entityUOB) {
                String orderNo = itemUOB.getOrder_no_();
                Integer orderIt = itemUOB.getOrder_it_();
                String key = orderNo + "`" + orderIt;
                dsUD.append();
                // A change line tied to an existing purchase line modifies it, keeping the old
                // quantity, price and part for comparison.
                if (purbMap.containsKey(key)) {
                    PurBodyEntity itemPurb = purbMap.get(key);
                    dsUD.setValue("pur_no_", daNo); // 采购订单号
                    dsUD.setValue("pur_it_", itemPurb.getIt_()); // 采购订单项次
                    dsUD.setValue("part_code_", itemPurb.getPartCode_()); // 原部件编号
                    dsUD.setValue("num_", itemPurb.getNum_());
                    dsUD.setValue("ori_up_", itemPurb.getOriUP_());
                    dsUD.setValue("change_type_", PurChangeBEntity.PurChangeType.修改);
                } else {
                    // A change line with no purchase line adds a new line.
                    dsUD.setValue("pur_no_", daNo); // 采购订单号
                    dsUD.setValue("pur_it_", ++i);
                    dsUD.setValue("change_type_", PurChangeBEntity.PurChangeType.新增);
                }
                dsUD.setValue("new_num_", itemUOB.getNum_());
                // The new price is the sales change price times the ratio; for example 100 at 0.9
                // gives 90.
                dsUD.setValue("new_ori_up_", itemUOB.getPrice_() * ratio);
                dsUD.setValue("new_part_code_", itemUOB.getNew_part_code_());
            }
            // The change document is saved through SvrTranUD, and a failure rolls everything back.
            SvrTranUD svr = SpringBean.get(SvrTranUD.class);
            DataSet svr1 = svr.appendHeadAndBody(handle, dsUD);
            if (svr1.isFail()) {
                throw new DataValidateException(svr1.message());
            }
            // The new change number comes back in tb_no_.
            udNo = svr1.head().getString("tb_no_");

            // 变更单写回业务单
            String udNo1 = udNo;
            // The chain record gets the change number and, when empty, the supplier.
            entityBusUD.update(item -> {
                item.setTb_no_(udNo1);
                // 业务表中已有供应商时不再赋值，否则写入当前供应商
                if (Utils.isEmpty(item.getSup_code_())) {
                    item.setSup_code_(supCode1);
                    item.setSup_name_(supInfo.getShortName_());
                }
            });
            tx.commit();
        } catch (DataException e) {
            return new DataSet().setMessage(e.getMessage());
        }

        // 如果设置了自动生效，调用采购变更单的生效服务
        if (Utils.isNotEmpty(udNo) && autoConfirm) {
            // Confirmation uses the effective status ordinal and runs after commit, so a failure
            // leaves the change as draft.
            ServiceSign svr2 = TradeServices.SvrTranUD.update_status.callLocal(handle,
                    DataRow.of("tb_no_", udNo, "status_", TBStatusEnum.已生效.ordinal()));
            if (svr2.isFail()) {
                return new DataSet().setMessage(svr2.message());
            }
        }

        return new DataSet().setOk();
    }
}
