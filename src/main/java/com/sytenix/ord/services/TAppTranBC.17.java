package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.SqlWhere.LinkOptionEnum;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.plugins.Plugin;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.LatelyODCusInfo;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.stock.entity.Tranb1bEntity;
import site.diteng.common.stock.entity.Tranb1hEntity;
import site.diteng.trade.api.ApiTranBC;

// Sale-order lookup, query and search services, and the plugin extension interfaces.
@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {
    @Autowired
    private UserList userList;

    public DataSet getARStatus(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("销售单号不允许为空！"));
        }
        EntityOne<Tranb1hEntity> entityBody = EntityOne.open(handle, Tranb1hEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("销售单【%s】未找到，请检查数据!"), tbNo)));
        Tranb1hEntity tranb1hEntity = entityBody.get();
        // A locked order returns its own header instead of reconciliation lines, so callers get a
        // non-empty result for it.
        if (tranb1hEntity.getLock_()) {
            // 对于锁定的单据就不需要判断了
            return entityBody.dataSet().disableStorage().setOk();
        }
        // An order with no BillNo_ has no receivable statement and falls through to the empty
        // result.
        String billNo = tranb1hEntity.getBillNo_();
        if (!Utils.isEmpty(billNo)) {
            MysqlQuery dsH = new MysqlQuery(handle);
            dsH.add("select * from %s", "crbillh");
            dsH.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", billNo)
                    .build();
            dsH.open();
            // A BillNo_ pointing at a missing statement header or a statement without a line for
            // this order is an error, not "free to process".
            if (dsH.eof()) {
                throw new DataQueryException(String.format(Lang.as("应收对账单【%s】未找到，请检查数据!"), billNo));
            }
            MysqlQuery dsB = new MysqlQuery(handle);
            dsB.add("select * from %s", "crbillb");
            dsB.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", billNo)
                    .eq("SrcNo_", tbNo)
                    .build();
            dsB.open();
            if (dsB.eof()) {
                throw new DataQueryException(String.format(Lang.as("应收对账单【%s】未找到，请检查数据!"), billNo));
            }
            // 如果是业务员手动创建的,直接返回明细,交给业务员自行判断
            if (dsH.getEnum("CreateType_", CreateBillEnum.class) == CreateBillEnum.手动建立) {
                return dsB.setOk();
            }
            // 判断是否审核和确认,如果已经审核和确认,则返回对账明细
            String arNo = dsB.getString("ARNo_");
            // Only the first matching statement line is checked; the order counts as locked once
            // its status has moved past 待冲账 and an ARNo_ is filled.
            CRBillBEntity.ARStatusEnum arStatus = dsB.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class);
            if (arStatus != CRBillBEntity.ARStatusEnum.待冲账 && !Utils.isEmpty(arNo)) {
                return dsB.setOk();
            }
        }
        // 返回空, 代表系统自动创建的对账单可以处理
        return new DataSet().setOk();
    }

    public DataSet searchSaleLog(IHandle handle, DataRow headIn) throws DataValidateException, PartNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "tbchangelog");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TB_")) {
            where.eq("TB_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("TBNo_")) {
            where.like("TBNo_", headIn.getString("TBNo_"), LinkOptionEnum.All);
        }
        if (headIn.hasValue("AppUser_")) {
            where.eq("AppUser_", headIn.getString("AppUser_"));
        }
        // The date filter applies only when both ends are given; one bound alone is ignored.
        if (headIn.hasValue("DateFrom_") && headIn.hasValue("DateTo_")) {
            where.between("AppDate_", headIn.getDatetime("DateFrom_").toDayStart(),
                    headIn.getDatetime("DateTo_").toDayEnd());
        }
        if (headIn.hasValue("Field_")) {
            where.eq("Field_", headIn.getString("Field_"));
        }
        where.build();
        query.add("order by TBNo_,AppDate_");
        query.open();
        // Caches the part lookup per part code, so each code is loaded once even across many log
        // rows; an absent result is cached too.
        Map<String, EntityOne<PartinfoEntity>> map = new HashMap<>();
        DataSet dataOut = new DataSet();
        query.first();
        while (query.fetch()) {
            // Log_ is expected as "text`partCode[`...]"; e.g. "数量修改`P001" yields Log_ "数量修改【P001】"
            // and PartCode_ "P001". Fewer than two segments aborts the whole search.
            String[] array = query.getString("Log_").split("`");
            if (array.length < 2) {
                throw new DataValidateException(Lang.as("非法数据，请刷新页面！"));
            }
            EntityOne<PartinfoEntity> entityPart = null;
            if (map.containsKey(array[1])) {
                entityPart = map.get(array[1]);
            } else {
                // SearchText_ narrows the part lookup, so log rows whose part does not match the
                // text are dropped from the output rather than filtered in SQL.
                entityPart = EntityOne.open(handle, PartinfoEntity.class, addWhere -> {
                    addWhere.eq("Code_", array[1]);
                    if (headIn.hasValue("SearchText_")) {
                        addWhere.AND().like("Code_", headIn.getString("SearchText_"), LinkOptionEnum.All)
                                .or().like("Desc_", headIn.getString("SearchText_"), LinkOptionEnum.All)
                                .or().like("Spec_", headIn.getString("SearchText_"), LinkOptionEnum.All);
                    }
                });
                map.put(array[1], entityPart);
            }
            // Rows whose part code is not found in the part table are silently skipped.
            if (entityPart.isPresent()) {
                PartinfoEntity partinfoEntity = entityPart.get();
                dataOut.append();
                dataOut.copyRecord(query.current());
                dataOut.setValue("Log_", String.format("%s【%s】", array[0], array[1]));
                dataOut.setValue("PartCode_", array[1]);
                dataOut.setValue("Desc_", partinfoEntity.getDesc_());
                dataOut.setValue("Spec_", partinfoEntity.getSpec_());
                dataOut.setValue("AppName_", userList.getName(query.getString("AppUser_")));
            }
        }
        return dataOut.setOk();
    }

    @DataValidate(value = "BCNos", message = "单号不允许为空！")
    public DataSet searchBCAndCR(IHandle handle, DataRow dataIn) {
        // BCNos is a comma-separated list of order numbers; entries are used as split, without
        // trimming.
        String[] BCNo = dataIn.getString("BCNos").split(",");
        List<String> BCNos = Arrays.asList(BCNo);
        DataSet dataOut = new DataSet();
        DataSet dsBC = EntityQuery.findDataSet(handle, Tranb1bEntity.class, where -> where.in("TBNo_", BCNos));
        DataSet dsCRb = EntityQuery.findDataSet(handle, CRBillBEntity.class, where ->
                where.eq("Final_", 1).in("SrcNo_", BCNos)
        );
        for (DataRow row : dsBC) {
            // locate positions dsCRb on the first final statement line for this order, so each
            // order line is paired with that one statement line only.
            if (dsCRb.locate("SrcNo_", row.getString("TBNo_"))) {
                dataOut.append();
                dataOut.setValue("TBNo_", row.getString("TBNo_"));
                dataOut.setValue("It_", row.getString("It_"));
                dataOut.setValue("CRNo_", dsCRb.getString("TBNo_"));
                dataOut.setValue("CRIt_", dsCRb.getString("It_"));
            }
        }
        // Returned without setOk, unlike the other searches.
        return dataOut;
    }

    @DataValidates({
            @DataValidate(value = "TBDate_From", name = "起始时间"),
            @DataValidate(value = "TBDate_To", name = "截止时间")
    })
    public DataSet searchBCInfo(IHandle handle, DataRow headIn) throws DataException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.*,h.TBDate_");
        ds.add("from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getDatetime("TBDate_From").toDayStart(), headIn.getDatetime("TBDate_To").toDayEnd());
        where.eq("h.TB_", TBType.BC.name());
        where.gte("h.Status_", 0);
        if (headIn.hasValue("CusCode_")) {
            where.eq("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("WHCode_")) {
            where.eq("h.WHCode_", headIn.getString("WHCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            where.like("h.TBNo_", headIn.getString("TBNo_"), LinkOptionEnum.All);
        }
        // The search text matches any of description, spec or part code of the line.
        if (headIn.hasValue("SearchText_")) {
            where.AND().or().like("b.Desc_", headIn.getString("SearchText_"), LinkOptionEnum.All)
                    .like("b.Spec_", headIn.getString("SearchText_"), LinkOptionEnum.All)
                    .like("b.PartCode_", headIn.getString("SearchText_"), LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by h.TBNo_,b.It_");
        ds.openReadonly();
        // An empty result raises an error instead of returning an empty set.
        DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), ds.eof());
        return ds.setOk();
    }

    public interface Plugin_TAppTranBC_updateStatus1 extends Plugin {
        void createBO(IHandle handle, DataSet dataIn) throws DataException;
    }

    public interface Plugin_TAppTranBC_updateStatus0 extends Plugin {
        boolean updateStatus0_verify(IHandle handle, MysqlQuery dsH_, MysqlQuery dsB, DataSet dsCRh,
                                     DataSet dsCRb) throws DataException;

        void cancelBO(IHandle handle, String tbNo) throws DataException;
    }

    public interface Plugin_TAppTranBC_GetReportData1 extends Plugin {
        void addTranBField(IHandle handle, DataRow headIn) throws DataException;
    }

    public DataSet findLastCus(IHandle handle, DataRow headIn) {
        DataSet dataSet = new DataSet();
        // Reads the customer most recently used on orders for this user; if it is empty or the
        // customer no longer exists, an empty set is returned.
        String cusCode = SpringBean.get(LatelyODCusInfo.class).getValue(handle);
        if (Utils.isNotEmpty(cusCode)) {
            Optional<CusInfoEntity> cusOption = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode);
            if (cusOption.isPresent()) {
                dataSet.append()
                        .setValue("Code_", cusCode)
                        .setValue("ShortName_", cusOption.get().getShortName_())
                        .setValue("Address_", cusOption.get().getAddress_())
                        .setValue("Contact_", cusOption.get().getContact_())
                        .setValue("Mobile_", cusOption.get().getMobile_());
            }
        }
        return dataSet.setOk();
    }

    /**
     * Generates the service signature source for this class; not used by the running service.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppTranBC.class);
    }

    @Override
    @DataValidate(value = "TBNo_", message = "错误的调用，销售单号不允许为空！")
    public DataSet getBCH(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        // No existence check: an unknown number returns an empty set.
        return EntityOne.open(handle, Tranb1hEntity.class, tbNo).dataSet().disableStorage().setOk();
    }

    @Override
    @DataValidates({
            @DataValidate(value = "TBNo_", message = "错误的调用，销售单号不允许为空！"),
            @DataValidate(value = "CusCorpNo_", message = "错误的调用，下游公司别不允许为空！")
    })
    public DataSet getBCB(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        String cusCorpNo = Utils.safeString(headIn.getString("CusCorpNo_"));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.*,pc.CusPart_ as CusPartCode_");
        ds.add("from %s b", "TranB1B");
        // Left join keeps every order line; CusPartCode_ is null when the downstream company has
        // no mapping for the part.
        ds.add("left join %s pc on pc.CorpNo_=b.CorpNo_ and pc.CusCorpNo_='%s' and pc.PartCode_=b.PartCode_",
                "part_cus", cusCorpNo);
        ds.addWhere()
                .eq("b.CorpNo_", handle.getCorpNo())
                .eq("b.TBNo_", tbNo)
                .build();
        ds.open();
        return ds.disableStorage().setOk();
    }

    @Override
    public DataSet search_BCToAB2(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String supCorpNo = handle.getCorpNo();
        DataValidateException.stopRun(Lang.as("CusCode_ 不允许为空"), !headIn.hasValue("CusCode_"));
        String cusCode = Utils.safeString(headIn.getString("CusCode_"));
        BuildQuery f = new BuildQuery(handle);
        // Without IsReturn_ set, return orders are filtered out; the TBDate_ range applies only
        // when TBDate_From is given, and TBDate_To is then read alongside it.
        f.byField("h.CorpNo_", supCorpNo);
        f.byField("h.CusCode_", cusCode);
        f.byField("h.Final_", 1);
        if (headIn.hasValue("FastMail_"))
            f.byField("h.FastMail_", headIn.getString("FastMail_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));

        // An absent IsReturn_ reads as false, so by default only rows with IsReturn_=0 are listed;
        // passing IsReturn_ true includes returns as well.
        if (!headIn.getBoolean("IsReturn_"))
            f.byField("h.IsReturn_", 0);

        f.add("select h.* from %s h", "TranB1H");
        f.setOrderText("order by h.TBNo_");
        return f.open().setOk().disableStorage();
    }

    @Override
    public DataSet Search_BC_Details2(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空"), !headIn.hasValue("SupCode_"));
        String supCode = Utils.safeString(headIn.getString("SupCode_"));

        DataValidateException.stopRun(Lang.as("CusCorpNo_ 不允许为空"), !headIn.hasValue("CusCorpNo_"));
        String cusCorpNo = Utils.safeString(headIn.getString("CusCorpNo_"));

        DataValidateException.stopRun(Lang.as("单号不允许为空"), !headIn.hasValue("TBNo_"));
        String tbNo = Utils.safeString(headIn.getString("TBNo_"));

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        StringBuffer sqlcmd = new StringBuffer();
        // The subquery is correlated, so it is only valid when appended inside the outer query
        // that defines alias b.
        sqlcmd.append(String.format("select ah.TBNo_ from %s ah " +
                        "inner join %s ab on ah.CorpNo_=ab.CorpNo_ and ah.TBNo_=ab.TBNo_ " +
                        "where ah.CorpNo_=N'%s' and ah.Final_=1 and ah.SupCode_=N'%s' and ab.SupBCNo_=b.TBNo_ and ab.SupBCIt_=b.It_",
                "TranA2H", "TranA2B", cusCorpNo, supCode));
        cdsTmp.add("select b.TBNo_,b.It_,b.Desc_,b.Spec_,b.Num_,b.Unit_,b.SpareNum_,b.OriUP_,b.OriAmount_,");
        cdsTmp.add("b.PartCode_ as SupPart_,b.UPControl_,ps.PartCode_,b.Remark_");
        cdsTmp.add("from %s b", "TranB1B");
        // Values here are formatted straight into the SQL text after Utils.safeString, and the
        // join maps this supplier's part code to the customer company's own PartCode_.
        cdsTmp.add("left join %s ps on ps.CorpNo_='%s' and ps.SupCorpNo_='%s' and ps.SupPart_=b.PartCode_",
                "part_sup", cusCorpNo, handle.getCorpNo());
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), tbNo);

        // Unless UnChecked_ is given, lines already referenced by a final TranA2H receipt of this
        // customer company from this supplier are excluded; the subquery correlates on
        // ab.SupBCNo_=b.TBNo_ and ab.SupBCIt_=b.It_ of the outer row.
        if (!headIn.hasValue("UnChecked_")) {
            cdsTmp.add(" and not exists(%s)", sqlcmd);
        }
        return cdsTmp.open().setOk().disableStorage();
    }

    @Override
    public DataSet Search_Super_BC_Detiles2(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String supCorpNo = handle.getCorpNo();
        DataValidateException.stopRun(Lang.as("CusCode_ 不允许为空"), !headIn.hasValue("CusCode_"));
        String cusCode = Utils.safeString(headIn.getString("CusCode_"));
        DataValidateException.stopRun(Lang.as("CusCorpNo_ 不允许为空"), !headIn.hasValue("CusCorpNo_"));
        String cusCorpNo = Utils.safeString(headIn.getString("CusCorpNo_"));
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", supCorpNo);
        // Dates are passed as strings here, unlike the other searches which convert to day start
        // and day end.
        f.byBetween("h.TBDate_", headIn.getString("TBDate_From"), headIn.getString("TBDate_To"));
        f.byField("h.CusCode_", cusCode);
        f.byField("b.Final_", true);
        if (headIn.hasValue("TBNo_")) {
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        // state "1" keeps only lines that have a customer part mapping; any other present value
        // keeps only lines without one; no state keeps both.
        if (headIn.hasValue("state")) {
            if ("1".equals(headIn.getString("state"))) {
                f.byNull("ps.CusPart_", false);
            } else {
                f.byNull("ps.CusPart_", true);
            }
        }
        f.add("select b.TBNo_,b.It_,b.Desc_,b.Spec_,b.Num_,b.Unit_,b.SpareNum_,b.OriUP_,b.OriAmount_,");
        f.add("b.PartCode_ as SupPart_,b.UPControl_,ps.CusPart_ as PartCode_,b.Remark_,h.TBDate_");
        f.add("from %s b", "TranB1B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        f.add("left join %s ps on ps.CorpNo_='%s' and ps.CusCorpNo_='%s' and ps.PartCode_=b.PartCode_",
                "part_cus", supCorpNo, cusCorpNo);
        f.setOrderText("order by h.TBDate_ desc");
        return f.open().setOk().disableStorage();
    }

}
