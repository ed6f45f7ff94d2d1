/*
 * Stores and moves through its states each application by which the current corp asks a
 * cloud-warehouse corp (one whose Original is CSM) for access, keeping one CsmAccessEntity row per
 * cloud-warehouse corp number. append and modify create and edit that row; updateStatus lets the
 * applicant withdraw it (待申请) or submit it (审核中), pushing the applicant's details to the remote
 * corp through CsmServices.SvrEntrustCus. remoteUpdateStatus applies the remote side's verdicts
 * (通过, 拒绝, 停用), enabling, creating or disabling the local warehouse through
 * StockServices.TAppStockCW and messaging the sales user. Status is stored as the AccessStatus
 * ordinal, and each private updateStatusN handler expects its caller to hold an open Transaction
 * and commit it. search, download and the record methods enrich rows with display names from the
 * cached corp and user lists.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.SecurityPolice;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.CsmAccessEntity.AccessStatus;
import site.diteng.common.admin.entity.CsmAccessRecordEntity;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.entity.UserInfoEntity.Index_UserCode;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.stock.entity.Stocknum;
import site.diteng.csp.api.ApiOurInfo;
import site.diteng.csp.api.CspServer;

@Component
public class SvrCsmAccess implements IService {

    /**
     * Cached corp list used to validate corp numbers in append and updateStatus1 and to resolve
     * short names in download.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Cached user list used to turn user codes into display names and to find a sales user's
     * department, mobile and email.
     */
    @Autowired
    private UserList userList;

    /**
     * Passes this class to ServiceSign.buildSourceCode; the service methods do not depend on it.
     */
    public static void main(String[] args) throws IOException {
        ServiceSign.buildSourceCode(SvrCsmAccess.class);
    }

    // 查询我的申请中的业务伙伴
    public DataSet search(IHandle handle, DataRow headIn) {
        // The single-argument eq calls below name columns whose values are read from headIn, bound
        // here by setDataRow.
        SqlWhere where = SqlWhere.create(handle, CsmAccessEntity.class).setDataRow(headIn);

        where.eq("csm_corp_no_").eq("sales_code_");

        // [条件]状态：-2 查询全部状态，大于 -2 按指定状态查询
        if (headIn.hasValue("status_")) {
            // A status above -2 filters on that exact value, for example 1 gives status_ = 1.
            // Exactly -2 keeps every status above -1, and anything below -2 adds no status filter.
            if (headIn.getInt("status_") > -2) {
                where.eq("status_", headIn.getInt("status_"));
            } else if (headIn.getInt("status_") == -2) {
                where.gt("status_", -1);
            }
        }

        // With import_ set, the group code comes from headIn explicitly; otherwise the
        // one-argument form is used like the other columns.
        if (headIn.getBoolean("import_")) {
            // 根据传入的group_code_获取资料
            where.eq("group_code_", headIn.getString("group_code_"));
        } else {
            where.eq("group_code_");
        }

        // 查询条件
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("csm_corp_no_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }

        // 查询条件：日期跨度
        if (headIn.hasValue("dateFrom")) {
            where.between("create_time_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo").toDayEnd());
        }

        // Storage is disabled on the result because the loop below writes display names into it,
        // including over create_user_ and update_user_.
        DataSet dataOut = EntityMany.open(handle, CsmAccessEntity.class, where.build()).dataSet().disableStorage();

        // Maps each corp number to its short name; a cloud-warehouse corp missing from the map
        // falls back to showing its own number.
        Map<String, String> our = CspServer.target(ApiOurInfo.class).getIndustryCorpNos(handle, "csm")
                .toMap("CorpNo_", "ShortName_");

        while (dataOut.fetch()) {
            String csmCorp = dataOut.getString("csm_corp_no_");
            dataOut.setValue("corp_name_", our.getOrDefault(csmCorp, csmCorp));

            String salesCode = dataOut.getString("sales_code_");
            dataOut.setValue("sales_name_", userList.getName(salesCode));

            String createUser = dataOut.getString("create_user_");
            // Unlike download, search overwrites the code columns in place, so callers get names
            // rather than codes in create_user_ and update_user_.
            dataOut.setValue("create_user_", userList.getName(createUser));

            String updateUser = dataOut.getString("update_user_");
            dataOut.setValue("update_user_", userList.getName(updateUser));
        }

        return dataOut.setOk();
    }

    // 提交申请
    @DataValidate(value = "csm_corp_no_", message = "云仓帐套代码不允许为空！")
    public DataSet append(IHandle handle, DataRow headIn)
            throws ServiceExecuteException, DataException, CorpNotFindException {
        DataSet dataOut = new DataSet();

        // Permission is checked before any lookup, so a user without insert rights gets this error
        // even for a corp number that does not exist.
        if (!SecurityPolice.check(handle, "conn.base.manage", "insert")) {
            throw new DataValidateException(Lang.as("您没有增加权限，请您与管理员联系！"));
        }

        String csmCorpNo = headIn.getString("csm_corp_no_");

        OurInfoEntity csmCorp = ourInfoList.get(csmCorpNo)
                .orElseThrow(() -> new CorpNotFindException(csmCorpNo));

        // Compares enum ordinals, so only corps whose Original is CSM are accepted as the target.
        if (csmCorp.getOriginal_().ordinal() != Original.CSM.ordinal()) {
            throw new DataValidateException(String.format(Lang.as("账套 %s 非云仓账套，请重新输入！"), csmCorpNo));
        }

        // When ERP sync is on, the caller must choose the warehouse code, and the code must not
        // yet have any Stocknum rows; otherwise the default code built below is allowed.
        boolean syncErp = EnableSyncERP.isOn(handle);
        if (syncErp) { // 是否为同步ERP, 若是则判断来源库别是否为空
            String whCode = headIn.getString("wh_code_");
            DataValidateException.stopRun(Lang.as("您已启动与ERP软件同步, 请手动选择该云仓使用的库别！"),
                    Utils.isEmpty(whCode));

            EntityMany.open(handle, Stocknum.class, where -> where.eq("CWCode_", whCode))
                    .isPresentThrow(() -> new DataQueryException(String.format(Lang.as("库别 %s 存在库存变更信息，不允许使用！"), whCode)));

        }

        // The application is keyed by the cloud-warehouse corp number, so a second request for the
        // same corp creates nothing and returns the existing UID with isPresent set to true.
        EntityOne<CsmAccessEntity> cus = EntityOne.open(handle, CsmAccessEntity.class, csmCorpNo);
        if (cus.isPresent()) {
            dataOut.head().setValue("id", cus.get().getUID_());
            dataOut.head().setValue("isPresent", true);
            return dataOut.setOk();
        }

        CsmAccessEntity entity = new CsmAccessEntity();
        entity.setCsm_corp_no_(csmCorpNo);

        StringBuilder strBuilder = new StringBuilder();
        // The default warehouse code is the corp number plus the localized "-云仓" suffix, for
        // example C001 gives C001-云仓. updateStatus1 recognises this same pattern and then omits
        // wh_code_ from the remote payload.
        if (headIn.hasValue("wh_code_")) {
            strBuilder.append(headIn.getString("wh_code_"));
        } else {
            strBuilder.append(csmCorpNo);
            strBuilder.append(Lang.as("-云仓"));
        }
        entity.setWh_code_(strBuilder.toString());

        // Without an explicit sales code, the current user is treated as the sales user.
        String sales = headIn.hasValue("sales_code_") ? headIn.getString("sales_code_") : handle.getUserCode();
        entity.setSales_code_(sales);

        String dept = headIn.getString("dept_code_");
        // The department falls back to the sales user's own department. An unknown sales code, or
        // a user with an empty department, stops the request instead of saving a blank department.
        if (!headIn.hasValue("dept_code_")) {
            Optional<Index_UserCode> userOpt = userList.get(sales);
            if (userOpt.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("%s 用户代码不存在"), sales));
            }
            dept = userOpt.map(UserInfoEntity::getDeptCode_).orElse("");
            if (Utils.isEmpty(dept)) {
                throw new DataValidateException(Lang.as("请选择部门代码！"));
            }
        }
        entity.setDept_code_(dept);

        entity.setRemark_(headIn.getString("remark_"));

        // After post the entity carries the generated UID_, which is returned as id so the caller
        // can refer to the new application.
        cus.post(entity);

        dataOut.head().setValue("id", cus.get().getUID_());

        return dataOut.setOk();
    }

    // 修改申请信息
    public DataSet modify(IHandle handle, DataSet dataIn) throws ServiceExecuteException, DataException {
        DataRow headIn = dataIn.head();

        // This is the update-rights check; unlike append, no DataValidate annotation guards the
        // input, so a missing id surfaces as the not-found error below.
        if (!SecurityPolice.check(handle, "conn.base.manage", "update")) {
            throw new DataValidateException(Lang.as("您没有修改权限，请您与管理员联系！"));
        }

        // The lookup, edit and post all run in one transaction; any exception leaves the try block
        // before commit.
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<CsmAccessEntity> entityA = EntityOne.open(handle, CsmAccessEntity.class,
                    where -> where.eq("UID_", headIn.getString("id"))).isEmptyThrow(
                            () -> new DataQueryException(String.format(Lang.as("找不到编号为%s的申请记录！"), headIn.getString("id"))));

            CsmAccessEntity itemA = entityA.get();
            
            // Sales code and department follow the same defaulting and validation rules as append,
            // so modify can reassign the application to another sales user.
            String sales = headIn.hasValue("sales_code_") ? headIn.getString("sales_code_") : handle.getUserCode();
            itemA.setSales_code_(sales);
            itemA.setRemark_(headIn.getString("remark_"));
            String dept = headIn.getString("dept_code_");
            if (!headIn.hasValue("dept_code_")) {
                Optional<Index_UserCode> userOpt = userList.get(sales);
                if (userOpt.isEmpty()) {
                    throw new DataValidateException(String.format(Lang.as("%s 用户代码不存在"), sales));
                }
                dept = userOpt.map(UserInfoEntity::getDeptCode_).orElse("");
                if (Utils.isEmpty(dept)) {
                    throw new DataValidateException(Lang.as("请选择部门代码！"));
                }
            }
            itemA.setDept_code_(dept);

            // The warehouse code can only be changed while ERP sync is on, and it must then be
            // non-empty. With sync off, the stored code, possibly the default one, stays.
            if (EnableSyncERP.isOn(handle)) {
                String whCode = headIn.getString("wh_code_");
                DataValidateException.stopRun(Lang.as("库别名称不允许为空！"), Utils.isEmpty(whCode));
                itemA.setWh_code_(whCode);
            }

            entityA.post(itemA);
            tx.commit();
            // Returns the dataset of the posted entity, so the caller sees the saved values.
            return entityA.dataSet().setOk();
        }
    }

    // 下载云仓接入账套申请信息（以申请id）
    @DataValidate(value = "id", message = "id不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException, ServiceExecuteException {
        // Looks the application up by UID rather than by corp number, and detaches the result so
        // the name columns added below are not stored.
        DataSet dataOut = EntityOne.open(handle, CsmAccessEntity.class, where -> where.eq("UID_", headIn.getString("id")))
                .isEmptyThrow(
                        () -> new DataValidateException(String.format(Lang.as("找不到编号为%s的申请记录！"), headIn.getString("id"))))
                .dataSet().disableStorage();

        // 下载所属部门，查无此码则返回部门代码
        String deptCode = dataOut.getString("dept_code_");
        EntityOne<DeptEntity> dept = EntityOne.open(handle, DeptEntity.class, deptCode);
        // If the department code no longer exists, the code itself is shown as the name.
        dataOut.setValue("dept_name_", dept.isPresent() ? dept.get().getName_() : deptCode);

        String saleUser = dataOut.getString("sales_code_");
        dataOut.setValue("sales_name_", userList.getName(saleUser));

        String createUser = dataOut.getString("create_user_");
        // Names go into separate *_name_ columns here, so the original codes stay available,
        // unlike in search.
        dataOut.setValue("create_name_", userList.getName(createUser));

        String updateUser = dataOut.getString("update_user_");
        dataOut.setValue("update_name_", userList.getName(updateUser));

        // Adds the cloud-warehouse corp's short name from the cached corp list.
        dataOut.setValue("csm_corp_name_", ourInfoList.getShortName(dataOut.getString("csm_corp_no_")));

        return dataOut.setOk();
    }

    /**
     * Checks whether an application exists for a cloud-warehouse corp; when none exists the head
     * is left empty rather than carrying isPresent = false.
     */
    public DataSet downloadByNetCorp(IHandle handle, DataRow headIn) throws DataValidateException {
        String csmCorp = headIn.getString("csm_corp_no_");
        DataValidateException.stopRun(Lang.as("代管企业账套不允许为空！"), Utils.isEmpty(csmCorp));
        
        EntityOne<CsmAccessEntity> csmAcc = EntityOne.open(handle, CsmAccessEntity.class, csmCorp);

        DataSet dataOut = new DataSet();
        
        if (csmAcc.isPresent()) {
            // The UID is returned under UID_ here, whereas append returns it under id.
            dataOut.head().setValue("UID_", csmAcc.get().getUID_());
            dataOut.head().setValue("isPresent", true);
        }

        return dataOut.setOk();
    }

    // 修改申请状态
    @DataValidates(value = { @DataValidate(value = "id_", message = "id不允许为空！"),
            @DataValidate(value = "status_", message = "状态不允许为空！") })
    public DataSet updateStatus(IHandle handle, DataRow headIn)
            throws ServiceExecuteException, UserNotFindException, DataException, CorpNotFindException {

        // Both the record lookup and the chosen handler run inside this transaction; commit is
        // reached only if the handler returns normally.
        try (Transaction tx = new Transaction(handle)) {
            long id = headIn.getLong("id_");
            // The status is read as an AccessStatus enum from status_; the entity itself stores
            // the ordinal.
            AccessStatus status = (AccessStatus) headIn.getEnum("status_", AccessStatus.class);
            EntityOne<CsmAccessEntity> entityA = EntityOne.open(handle, CsmAccessEntity.class,
                    where -> where.eq("UID_", id)).isEmptyThrow(() -> new DataQueryException(
                            String.format(Lang.as("找不到编号为%s的申请记录！"), headIn.getString("id_"))));

            // Only the applicant-side transitions are accepted here; any other status throws and
            // the transaction is left uncommitted.
            switch (status) {
            case 待申请:
                updateStatus0(handle, entityA);
                break;
            case 审核中:
                updateStatus1(handle, entityA);
                break;
            // 通过、拒绝由 remoteUpdateStatus 处理
            default:
                // Reports the rejected status by its enum name.
                throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + status.name());
            }

            tx.commit();
        }

        return new DataSet().setOk();
    }

    // 远程执行——申请过程交互
    public DataSet remoteUpdateStatus(IHandle handle, DataRow headIn)
            throws ServiceExecuteException, UserNotFindException, DataException {
        // dataOut stays empty unless the 通过 branch replaces it with the warehouse row.
        DataSet dataOut = new DataSet();

        try (Transaction tx = new Transaction(handle)) {
            String csmCorp = headIn.getString("csm_corp_no_");
            AccessStatus status = (AccessStatus) headIn.getEnum("status_", AccessStatus.class);

            // The remote side identifies the application by cloud-warehouse corp number, which is
            // also the entity key used by append.
            EntityOne<CsmAccessEntity> entityA = EntityOne
                    .open(handle, CsmAccessEntity.class, csmCorp).isEmptyThrow(
                            () -> new DataQueryException(String.format(Lang.as("在审核中的云仓账套%s申请记录不存在"), csmCorp)));

            // Before any handler runs, the session's user_code is replaced with the application's
            // sales code.
            handle.getSession().setProperty("user_code", entityA.get().getSales_code_());

            switch (status) {
            case 通过: // 通过申请
                dataOut = updateStatus2(handle, entityA, headIn);
                break;
            case 拒绝: // 拒绝
                updateStatus3(handle, entityA, headIn);
                break;
            case 停用: // 停用已通过审核的账套
                // 停用后的申请记录可以重复申请!!!
                updateStatus4(handle, entityA);
                break;
            // Other statuses change nothing, yet the transaction still commits and an OK result is
            // returned.
            default:
                break;
            }

            tx.commit();
        }

        return dataOut.setOk();
    }

    // 修改状态——停用 ——> 终止绑定关系
    private void updateStatus4(IHandle handle, EntityOne<CsmAccessEntity> entityA)
            throws DataValidateException, UserNotFindException, ServiceExecuteException {
        CsmAccessEntity cAcc = entityA.get();
        // The stored status is used as an index into AccessStatus.values(), so it must be a valid
        // ordinal or this line throws.
        AccessStatus oldStatus = AccessStatus.values()[cAcc.getStatus_()];

        // Stopping is refused only for applications already 拒绝 or 停用; all other states go on.
        if (oldStatus == AccessStatus.拒绝) {
            throw new DataValidateException(Lang.as("该申请已被拒绝，不允许进行停用操作!"));
        }
        if (oldStatus == AccessStatus.停用) {
            throw new DataValidateException(Lang.as("该企业已停用，请勿重复操作！"));
        }

        entityA.update(item -> {
            item.setStatus_(AccessStatus.拒绝.ordinal()); // 拒绝代仓
        });

        // 记录操作记录
        String subject = String.format(Lang.as("云仓接入申请状态变更，状态由 %s 变更为 %s"), oldStatus.name(), AccessStatus.停用.name());
        // AccessStatus.append writes the history row for this application with the subject built
        // above.
        AccessStatus.停用.append(handle, cAcc.getUID_(), subject);

        // 若代仓已接入，则将仓库代码停用。
        if (oldStatus == AccessStatus.通过) {
            // Loads the current warehouse row by code and fails if it cannot be found, so the
            // Modify call below sends the full row with only Disable_ and isAsync changed.
            DataRow headIn = StockServices.TAppStockCW.Download.callLocal(handle,
                    DataRow.of("CWCode_", cAcc.getWh_code_())).elseThrow().current();
            headIn.setValue("Disable_", true).setValue("isAsync", true); // 标记为从远程修改
            StockServices.TAppStockCW.Modify.callLocal(handle, headIn).isOkElseThrow();
            // 通知业务员
            String content = String.format(Lang.as("云仓账套：%s%s变更状态：停用%s备注：%s"), cAcc.getCsm_corp_no_(), "<br/>", "<br/>",
                    cAcc.getRemark_());
            new MVDefaultSender(cAcc.getSales_code_(), Lang.as("云仓接入申请状态变更通知"), content).send(handle);
        }
    }

    // 修改状态——分包接入申请——拒绝
    private void updateStatus3(IHandle handle, EntityOne<CsmAccessEntity> entityA, DataRow headIn)
            throws DataValidateException, UserNotFindException {
        CsmAccessEntity cAcc = entityA.get();
        // As in updateStatus4, the stored ordinal must be a valid index into
        // AccessStatus.values().
        AccessStatus oldStatus = AccessStatus.values()[cAcc.getStatus_()];

        // Rejection is refused for 待申请, 拒绝, 通过 and 停用; any other state, such as 审核中, is rejected.
        if (oldStatus == AccessStatus.待申请) {
            throw new DataValidateException(Lang.as("该申请已撤销，操作失败！"));
        }
        if (oldStatus == AccessStatus.拒绝) {
            throw new DataValidateException(Lang.as("该申请已拒绝，请勿重复操作！"));
        }
        if (oldStatus == AccessStatus.通过) {
            throw new DataValidateException(Lang.as("该申请已通过，请勿重复操作！"));
        }
        if (oldStatus == AccessStatus.停用) {
            throw new DataValidateException(Lang.as("该企业已停用，请勿重复操作！"));
        }

        entityA.update(item -> {
            item.setStatus_(AccessStatus.拒绝.ordinal());
        });

        // 记录操作记录
        String remark = headIn.getString("subject_");
        String subject = String.format(Lang.as("云仓接入申请状态变更，状态由 %s 变更为 %s，备注：%s"), oldStatus.name(), AccessStatus.拒绝.name(),
                remark);
        AccessStatus.拒绝.append(handle, cAcc.getUID_(), subject);

        String content = String.format(Lang.as("云仓账套：%s%s申请状态：拒绝%s备注：%s"), cAcc.getCsm_corp_no_(), "<br/>", "<br/>",
                cAcc.getRemark_());

        new MVDefaultSender(cAcc.getSales_code_(), Lang.as("云仓接入申请状态变更通知"), content).send(handle);
    }

    // 修改状态——分包接入申请——通过
    private DataSet updateStatus2(IHandle handle, EntityOne<CsmAccessEntity> entityA, DataRow headIn)
            throws DataValidateException, ServiceExecuteException, UserNotFindException, DataValidateException {
        CsmAccessEntity cAcc = entityA.get();
        AccessStatus oldStatus = AccessStatus.values()[cAcc.getStatus_()];

        // Approval is refused for 待申请, 通过 and 停用, so both 审核中 and an earlier 拒绝 can be approved.
        if (oldStatus == AccessStatus.待申请) {
            throw new DataValidateException(Lang.as("该申请已撤销，操作失败！"));
        }
        if (oldStatus == AccessStatus.通过) {
            throw new DataValidateException(Lang.as("该申请已通过，请勿重复操作！"));
        }
        if (oldStatus == AccessStatus.停用) {
            throw new DataValidateException(Lang.as("该企业已停用，请勿重复操作！"));
        }

        // 检查分包方下接可使用的仓别
        EntityOne<StockCWListEntity> stockList = EntityOne.open(handle, StockCWListEntity.class, cAcc.getWh_code_());

        // The remote warehouse code arrives in cw_code_ and is passed on as net_cw_code_; IsCsm_
        // marks the warehouse for cloud use.
        DataRow in = DataRow.of("IsCsm_", true);
        in.setValue("csm_corp_no_", cAcc.getCsm_corp_no_());
        in.setValue("net_cw_code_", headIn.getString("cw_code_"));
        if (stockList.isPresent()) { // 若存在原始仓库，则直接启用存储仓库
            // An existing warehouse that is still enabled blocks approval, unless ERP sync is on,
            // in which case the existing warehouse is reused.
            DataValidateException.stopRun(
                    String.format(Lang.as("仓别 %s 已存在，请修改仓别！"), cAcc.getWh_code_()),
                    !stockList.get().getDisable_() && !EnableSyncERP.isOn(handle)); // 若为同步ERP, 则不中断操作
            // Copying the stored row may overwrite fields set earlier with the same name, which is
            // why Disable_, isAsync and IsCsm_ are set after the copy.
            in.copyValues(stockList.dataSet().current());
            in.setValue("Disable_", false).setValue("isAsync", true).setValue("IsCsm_", true); // 标记为从远程修改
            StockServices.TAppStockCW.Modify.callLocal(handle, in).isOkElseThrow();
        } else { // 若不存在相同仓库，则创建新仓库
            // A new warehouse gets exactly the application's warehouse code, so the lookup below
            // finds it by that code.
            in.setValue("CWCode_", cAcc.getWh_code_());
            StockServices.TAppStockCW.Append.callLocal(handle, in).isOkElseThrow();
        }

        // Re-reads the warehouse after Modify or Append so the result reflects what was actually
        // stored; this dataset is what remoteUpdateStatus returns.
        DataSet dataOut = EntityOne.open(handle, StockCWListEntity.class, cAcc.getWh_code_()).dataSet();

        // 修改状态
        cAcc.setStatus_(AccessStatus.通过.ordinal());

        entityA.post(cAcc);

        // 记录操作记录
        String remark = headIn.getString("subject_");
        String subject = String.format(Lang.as("云仓接入申请状态变更，状态由 %s 变更为 %s, 备注：%s"), oldStatus.name(), AccessStatus.通过.name(),
                remark);
        AccessStatus.通过.append(handle, cAcc.getUID_(), subject);

        // 通知业务员
        String content = String.format(Lang.as("云仓账套：%s%s申请状态：通过"), cAcc.getCsm_corp_no_(), "<br/>");

        new MVDefaultSender(cAcc.getSales_code_(), Lang.as("云仓接入申请状态变更通知"), content).send(handle);

        return dataOut.setOk();
    }

    // 修改状态——分包资料下发审核——审核中
    private void updateStatus1(IHandle handle, EntityOne<CsmAccessEntity> entityA)
            throws ServiceExecuteException, UserNotFindException, DataException, CorpNotFindException {
        CsmAccessEntity cAcc = entityA.get();
        // Submission is refused while already 审核中 or 通过; 待申请, 拒绝 and 停用 may be submitted again.
        AccessStatus oldStatus = AccessStatus.values()[cAcc.getStatus_()];

        if (oldStatus == AccessStatus.审核中) {
            throw new DataValidateException(Lang.as("您的申请正在审核中，请勿重复申请！"));
        }
        if (oldStatus == AccessStatus.通过) {
            throw new DataValidateException(Lang.as("您的申请已通过，请勿重复申请！"));
        }

        // 判断下发过来的代仓是否已经存在, 当存在时则判断是否为同步ERP
        EntityOne<StockCWListEntity> stockList = EntityOne.open(handle, StockCWListEntity.class,
                cAcc.getWh_code_());
        // An existing warehouse with the same code is only usable if, under ERP sync, it has no
        // Stocknum rows, or, without sync, it is disabled.
        if (stockList.isPresent()) {
            // 若使用ERP对接，则在库存中存在库位数据，则不允许使用同一仓别代码
            if (EnableSyncERP.isOn(handle)) {
                EntityMany<Stocknum> presentThrow = EntityMany.open(handle, Stocknum.class,
                                where -> where.eq("CWCode_", cAcc.getWh_code_()));
                presentThrow.isPresentThrow(
                        () -> new DataQueryException(String.format(Lang.as("库别 %s 存在库存变更信息，不允许使用！"),
                                cAcc.getWh_code_())));
            } else {
                DataValidateException.stopRun(String.format(Lang.as("仓别 %s 已存在，请修改仓别！"), cAcc.getWh_code_()),
                        !stockList.get().getDisable_());
            }
        }

        // 查询申请企业的详细资料
        OurInfoEntity applyCorp = ourInfoList.get(handle.getCorpNo())
                .orElseThrow(() -> new CorpNotFindException(handle.getCorpNo()));

        // 查询业务员的详细资料
        UserInfoEntity user = userList.get(cAcc.getSales_code_())
                .orElseThrow(() -> new UserNotFindException(cAcc.getSales_code_()));

        // Builds a single-row dataset describing the applicant for the remote corp; the remote
        // record is matched later in updateStatus0 by net_corp_no_ and status 2.
        DataSet dataIn = new DataSet();
        dataIn.append();
        dataIn.setValue("corp_no_", cAcc.getCsm_corp_no_()); // 分包商
        dataIn.setValue("net_corp_no_", applyCorp.getCorpNo_()); // 委托商
        dataIn.setValue("status_", 2); // 审核中
        dataIn.setValue("name_", applyCorp.getName_()); // 申请人单位名称
        dataIn.setValue("short_name_", applyCorp.getShortName_()); // 申请人短名称
        dataIn.setValue("contact_", user.getName_());
        dataIn.setValue("mobile_", user.getMobile_());
        dataIn.setValue("tel1_", applyCorp.getTel_());
        dataIn.setValue("email_", user.getEmailAccount_());
        dataIn.setValue("currency_", applyCorp.getCurrency_());
        dataIn.setValue("Area1_", applyCorp.getArea1_());
        dataIn.setValue("Area2_", applyCorp.getArea2_());
        dataIn.setValue("Area3_", applyCorp.getArea3_());
        dataIn.setValue("Area4_", applyCorp.getArea4_());
        dataIn.setValue("Address_", applyCorp.getAddress_()); // 申请人地址
        dataIn.setValue("final_", 0); // 终止标识
        dataIn.setValue("remark_", cAcc.getRemark_());

        // The warehouse code is sent only when it is not empty and differs from the default built
        // in append, for example C001-云仓 for corp C001 is not sent.
        if (!Utils.isEmpty(cAcc.getWh_code_())
                && !cAcc.getWh_code_().equals(cAcc.getCsm_corp_no_().concat(Lang.as("-云仓")))) {
            dataIn.setValue("wh_code_", cAcc.getWh_code_());
        }

        dataIn.setValue("isAsync", true); // 标记为从远程修改
        dataIn.setValue("newStatus_", 2); // 跳过初始化状态

        // The remote call targets the cloud-warehouse corp, and the local status changes only
        // after it returns OK, so a remote failure leaves the local record unchanged and the
        // transaction uncommitted.
        RemoteToken config = new RemoteToken(handle, cAcc.getCsm_corp_no_());
        CsmServices.SvrEntrustCus.updateStatus.callRemote(config, dataIn).isOkElseThrow();

        // 修改状态
        entityA.update(item -> item.setStatus_(AccessStatus.审核中.ordinal()));

        // 记录操作记录
        String subject = String.format(Lang.as("云仓接入申请状态变更，状态由 %s 变更为 %s"), oldStatus.name(), AccessStatus.审核中.name());
        // The history entry is written last and records the old and new status names.
        AccessStatus.审核中.append(handle, cAcc.getUID_(), subject);
    }

    // 修改状态——云仓接入申请——待申请
    private boolean updateStatus0(IHandle handle, EntityOne<CsmAccessEntity> entityA)
            throws DataException, ServiceExecuteException {
        CsmAccessEntity cAcc = entityA.get();
        AccessStatus oldStatus = AccessStatus.values()[cAcc.getStatus_()];

        // Withdrawal is refused for 停用 and 通过; other states are set back to 待申请.
        if (oldStatus == AccessStatus.停用) {
            throw new DataValidateException(Lang.as("企业已停用，不允许撤销！"));
        }
        if (oldStatus == AccessStatus.通过) {
            throw new DataValidateException(Lang.as("当前申请已通过，不允许手动撤销，请联系代管企业进行停用！"));
        }

        entityA.update(item -> item.setStatus_(AccessStatus.待申请.ordinal()));

        // 记录操作记录
        String subject = String.format(Lang.as("云仓接入申请状态变更，状态由 %s 变更为 %s"), oldStatus.name(), AccessStatus.待申请.name());
        AccessStatus.待申请.append(handle, cAcc.getUID_(), subject);

        // A rejected application has no remote entry left to update, so the method stops after the
        // local change and history record.
        if (oldStatus == AccessStatus.拒绝) {
            // 已拒绝的申请不再同步远程
            return true;
        }

        RemoteToken config = new RemoteToken(handle, cAcc.getCsm_corp_no_());
        // Finds the remote entry created by updateStatus1, by this corp's number as net_corp_no_
        // and status 2; elseThrow fails the withdrawal if the remote call fails.
        DataSet eDs = CsmServices.SvrEntrustCus.downloadByNetCorp.callRemote(config,
                DataRow.of("net_corp_no_", handle.getCorpNo(), "status_", 2)).elseThrow();

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("isAsync", true);
        dataIn.append();
        // The remote code_ from the lookup identifies which entry the remote updateStatus changes
        // to newStatus_ 3; isAsync is set on the head here, not on the row.
        dataIn.setValue("newStatus_", 3);
        dataIn.setValue("code_", eDs.getString("code_"));

        CsmServices.SvrEntrustCus.updateStatus.callRemote(config, dataIn).isOkElseThrow();

        // Always returns true when it does not throw; updateStatus ignores the result.
        return true;
    }

    // 添加申请记录
    public boolean appendRecord(IHandle handle, DataRow headIn) {
        // Each history row takes its corp and creating user from the calling handle, not from
        // headIn.
        String corpNo = handle.getCorpNo();
        int accessUid = headIn.getInt("access_uid_");
        int status = headIn.getInt("status_");
        String subject = headIn.getString("subject_");
        String userCode = handle.getUserCode();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "s_csm_access_record");
        // With the maximum set to 0 the query opens without loading rows, so append adds a single
        // new record to s_csm_access_record.
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("corp_no_", corpNo);
        query.setValue("access_uid_", accessUid);
        query.setValue("status_", status);
        query.setValue("subject_", subject);
        query.setValue("create_user_", userCode);
        query.setValue("create_date_", new Datetime());
        // The row is written on post; the method returns true whenever post does not throw.
        query.post();
        return true;
    }

    // 查询申请记录信息
    @DataValidate(value = "access_uid_", name = "申请编号", message = "%s 不能为空")
    public DataSet searchRecord(IHandle handle, DataRow headIn) {
        SqlWhere where = SqlWhere.create(handle, CsmAccessRecordEntity.class);

        where.eq("access_uid_", headIn.getString("access_uid_"));

        // Same status rule as search: values above -2 match exactly, -2 keeps every status above
        // -1, and lower values add no filter.
        if (headIn.hasValue("status_")) {
            if (headIn.getInt("status_") > -2) {
                where.eq("status_", headIn.getInt("status_"));
            } else if (headIn.getInt("status_") == -2) {
                where.gt("status_", -1);
            }
        }

        if (headIn.hasValue("dateFrom")) {
            where.between("create_time_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo").toDayEnd());
        }

        // Newest records come first, ordered by create_date_.
        SqlText sql = where.build().add("order by create_date_ desc");

        DataSet dataOut = EntityMany.open(handle, CsmAccessRecordEntity.class, sql).dataSet().disableStorage();
        while (dataOut.fetch()) {
            String createUser = dataOut.getString("create_user_");
            // Adds the creator's display name in create_name_ and keeps the code in create_user_.
            dataOut.setValue("create_name_", userList.getName(createUser));
        }

        // The result is marked with state 1 directly rather than through setOk.
        return dataOut.setState(1);
    }

}
