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
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.QueueItem;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.ord.forms.TFrmTranOD;
import com.sytenix.ord.queue.QueueSyncOD;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.crm.entity.BusinessTemplateHeadEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.pdm.services.price.SalesUnitPriceField;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;
import site.diteng.common.stock.utils.MRPAutoLocker;
import site.diteng.csp.api.ApiMenuSyncSet;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiTranOD;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {

    public interface Plugin_TAppTranOD_updateStatus extends Plugin {

        default void updateStatus_Recycle_delReviewOD(IHandle handle, String tbNo) {
        };
    }

    @Autowired
    private UserList userList;

    public boolean update_status() throws DataException {
        DataRow headIn = dataIn().head();
        int Status = headIn.getInt("Status_");
        String tbNo = headIn.getString("TBNo_");
        DataSet status = new DataSet();
        // The lock name and key are shared with MRP auto-processing for this corporation, so
        // voiding, revoking and activating orders are serialized against MRP runs. Waiting is
        // capped at 3000 ms, after which the lock message is raised as a WorkingException.
        try (Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), getCorpNo() + "OD")) {
            if (!lock.requestLock(Lang.as("销售订单生效/撤销/作废"), 3000)) {
                throw new WorkingException(lock.message());
            }

            switch (Status) {
                case -1: { // 作废
                    TAppTranOD_updateStatus3 service = Application.getBean(this, TAppTranOD_updateStatus3.class);
                    status = service.execute(this, dataIn());
                    // Each branch appends the sub-service message to any message already set,
                    // rather than replacing it.
                    setMessage(message() + status.message());

                    // The recycle plugin hook runs only when the void service reports state 1. A
                    // failed void leaves any review data untouched.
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
                    // The workflow flag is passed back to the caller only when activation routed
                    // the order into a workflow.
                    if (status.head().hasValue("WorkFlow_")) {
                        dataOut().head().setValue("WorkFlow_", true);
                    }
                }
                break;
                default:
                    throw new WorkingException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(Status));
            }
        }

        // Sync requests are sent only for revoke (0) and activate (1), never for void (-1). They
        // run after the lock is released, so queueing does not hold up other status changes.
        if (Status > -1) {
            var cusCode = status.head().getString("CusCode_");
            Optional<CusInfoEntity> cus = EntityQuery.findOne(this, CusInfoEntity.class, cusCode);
            // A missing customer or a customer without a stock entrust corporation skips syncing.
            // The result is still reported from the status change itself.
            if (cus.isEmpty()) {
                return status.state() > 0;
            }
            var stockEntrustCorpNo = cus.get().getStockEntrustCorpNo_();
            if (Utils.isEmpty(stockEntrustCorpNo)) {
                return status.state() > 0;
            }
            // 送出同步请求
            DataSet syncList = ((ApiMenuSyncSet) CspServer.target(ApiMenuSyncSet.class))
                    .getSyncList(this, TFrmTranOD.class.getSimpleName());
            // Each sync target gets one queue item carrying the order number, new status and that
            // target's token, service code, corporation and user. The group.next() call after each
            // add puts the items in sequence inside one message group.
            if (!syncList.eof()) {
                QueueSyncOD queue = SpringBean.get(QueueSyncOD.class);
                MessageGroup group = new MessageGroup(this, Lang.as("销售订单同步"));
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
                group.start();
            }
        }
        return status.state() > 0;
    }

    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new WorkingException(Lang.as("单号不允许为空"));
        }

        // 解禁工作流
        WorkflowConfig.updateFlowH_B(this, tbNo);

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

        // Only status 1 blocks the revert. A header in any other status, voided included, is set
        // back to 0.
        if (dsH.getInt("Status_") == 1) {
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }

        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }

    // 找出已生效订单中单价与客户价格等级对应单价不一致的明细
    public DataSet CheckODUP(IHandle handle, DataRow headIn) throws DataValidateException {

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
        // When history hiding is on, ADay receives the number of days to keep. For example, 90
        // adds TBDate_ >= today minus 90 days on top of the requested range.
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay))
            where.gte("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        where.build();
        cdsTmp.openReadonly().disableStorage();
        while (cdsTmp.fetch()) {
            // OutUPLevel_ picks the reference price: 0 is OutUP_, 1 is OutUP2_, 2 is ListUP_, and
            // any other value is InUP_. Rows whose OriUP_ equals exactly that price are deleted.
            // The rest keep the reference price in OutUP_, so callers read the expected price from
            // that one field whatever the level.
            int upLevel = cdsTmp.getInt("OutUPLevel_");
            if (upLevel == 0) {
                // Prices are compared with ==, so only exact double equality counts as a match.
                if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("OutUP_")) {
                    cdsTmp.delete();
                    continue;
                } else {
                    cdsTmp.setValue("OutUP_", cdsTmp.getDouble("OutUP_"));
                    continue;
                }
            }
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
            if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("InUP_")) {
                cdsTmp.delete();
                continue;
            } else {
                cdsTmp.setValue("OutUP_", cdsTmp.getDouble("InUP_"));
                continue;
            }

        }
        return cdsTmp.setState(1);
    }

    public interface Plugin_TAppTranOD_download extends Plugin {

        default void download_setBodyField(IHandle handle, Map<String, String> map, MysqlQuery ds, String tbNo) {
        }

        void download_addBodyField(IHandle handle, DataRow head, Map<String, String> map, MysqlQuery ds);

        void download_attachBeforeWhile(Set<String> partCodes, String cusCode, Datetime minDate);
    }

    public interface Plugin_TAppTranOD_createMK extends Plugin {

        void createMKH_attachHead(DataRow head, DataSet dataOut);

        DataRow createMKH_attachCusInfo(IHandle handle, DataSet cusInfoDs) throws DataException;
    }

    @DataValidate(value = "TBNo_", message = "错误的调用，订单单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        Optional<Plugin_TAppTranOD_download> plugins = PluginFactory.getPlugin(this, Plugin_TAppTranOD_download.class);

        String tbNo = headIn.getString("TBNo_");

        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.*,pi.Volume_,pi.Weight_,pi.EnDesc_,pi.EnSpec_,pi.Desc_,pi.Spec_ from %s b", "OrdB");
        query.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        SqlWhere queryWhere = query.addWhere();
        queryWhere.eq("b.CorpNo_", getCorpNo());
        queryWhere.eq("b.TBNo_", tbNo);
        queryWhere.build();
        query.open();
        // IsFree_ is not a table column; it is derived per row below from SpareNum_.
        query.fields().add("IsFree_");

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
        // The body query's head carries the full OrdH row, so header fields come back together
        // with the body lines.
        head.copyValues(tranh.current());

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
        BatchCache<CusInfoEntity> cusInfos = EntityQuery.findBatch(this, CusInfoEntity.class);
        // Customer, receiver and fast-corp names are all resolved against the customer cache,
        // because RecCode_ and FastCorpNo_ are customer codes.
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
        // SellsName_ and SalesName_ both hold the salesperson name.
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
        if (showPartImage) {
            List<String> partCodes = query.records().stream().map(item -> item.getString("PartCode_")).distinct().toList();
            partImage = new PartInfoImage(this, partCodes);
        }
        /*
         * 客户料品及料品备注
         * */
        MongoQuery ds = null;
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            ds = new MongoQuery(this);
            ds.add("select cusModel_,remark_,CusPartCode_ from %s ", MongoTable.getCusPart());
            ds.add("where corpNo_='%s' and cusCode_='%s' ", getCorpNo(), tranh.getString("CusCode_"));
            ds.open();
        }
        Set<String> partCodes = query.records().stream().map(item -> item.getString("PartCode_")).collect(Collectors.toSet());
        // An order with no body lines returns right after the header is filled, so plugins never
        // run for it.
        if (Utils.isEmpty(partCodes)) {
            return query.setOk();
        }
        // Plugins get the part codes, the customer and a start time two years back before the body
        // loop runs.
        plugins.ifPresent(item -> item.download_attachBeforeWhile(partCodes, cusCode, new Datetime().inc(Datetime.DateType.Year, -2)));

        Map<String, String> map = new LinkedHashMap<>();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        plugins.ifPresent(plugin -> plugin.download_setBodyField(handle, map, cdsTmp, tbNo));

        query.first();
        while (query.fetch()) {
            // A missing secondary quantity is derived from Num_ / Rate1_ and rounded to 3
            // decimals. For example, Num_ 10 with Rate1_ 3 gives 3.333. A zero rate is skipped to
            // avoid dividing by zero.
            if (query.getDouble("Num1_") == 0 && query.getDouble("Rate1_") != 0) {
                query.setValue("Num1_", Utils.roundTo(query.getDouble("Num_") / query.getDouble("Rate1_"), -3));
            }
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
                // With the customer part data loaded, the head takes the part code, description
                // and spec of the first body line.
                if (!head.hasValue("PartCode_")) {
                    head.setValue("PartCode_", partCode);
                    head.setValue("Desc_", query.getString("Desc_"));
                    head.setValue("Spec_", query.getString("Spec_"));
                }
            }
            plugins.ifPresent(item -> item.download_addBodyField(this, query.current(), map, cdsTmp));
        }
        // bodyFiled lists the plugin's extra column keys in insertion order, and is set only when
        // the plugin filled cdsTmp.
        if (!cdsTmp.eof()) {
            head.setValue("bodyFiled", map.keySet().stream().map(Object::toString).collect(Collectors.joining(",")));
        }
        return query.setState(1).disableStorage();
    }

    public static String GetUPFieldByCusCode(IHandle AOwner, String ACusCode, Variant ADiscount)
            throws CusNotFindException, DataValidateException {
        Variant GetLastUP = new Variant();

        SalesUnitPriceField upf = new SalesUnitPriceField(AOwner);
        return upf.GetUPFieldByCusCode(ACusCode, ADiscount, GetLastUP);
    }

    // 获取上次交易单价
    public boolean get_OriUP_OrdB() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        String ATBNo = headIn.getString("TBNo_");
        String APartCode = headIn.getString("PartCode_");
        String ACusCode = headIn.getString("CusCode_");

        // With an order number given, only orders whose number sorts before it are searched, so
        // the current order is never its own "last price". Quotes are doubled because the number
        // is spliced into SQL text.
        if (!"".equals(ATBNo)) {
            f.byField("h.CorpNo_", getCorpNo());
            f.byParam(String.format("h.TBNo_<N'%s'", ATBNo.replace("'", "''")));
            f.byField("h.CusCode_", ACusCode);
            f.byField("b.PartCode_", APartCode);
            f.byParam("b.Final_=1");
            // Only the newest matching finalized line is read, with order numbers taken as
            // chronological through the descending sort.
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

        if (f.dataSet().eof()) {
            return this.fail(Lang.as("上次交易价格未找到，请确认是否是第一次交易！"));
        } else {
            dataOut().head().setValue("OriUP_", f.dataSet().getDouble("OriUP_"));
            return true;
        }
    }

    // 删除单身记录
    public boolean deleteBody() throws DataException {

        try (Transaction tx = new Transaction(this)) {
            String it = dataIn().head().getString("It_");
            if ("".equals(it)) {
                return this.fail(Lang.as("订单单单序不允许为空！"));
            }

            // The whole order is reloaded, the line with the given It_ is removed, and the rest
            // goes back through the modify service. This reuses the normal save path, totals and
            // checks included.
            DataSet dataOut = download(this, dataIn().head());
            dataOut.first();

            while (dataOut.fetch()) {
                if (dataOut.locate("It_", it)) {
                    dataOut.delete();
                }
            }
            TAppTranOD_modify modify = Application.getBean(this, TAppTranOD_modify.class);
            DataSet status = modify.execute(this, dataOut);
            // The transaction is committed only when modify reports success. Otherwise closing the
            // transaction discards the changes.
            if (status.state() > 0) {
                tx.commit();
            }
            return status.state() > 0;
        }
    }
}
