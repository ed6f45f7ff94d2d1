/*
 * Stores and serves production work order records held as ProductionWorkOrderEntity and keyed by
 * the order number tb_no_. append saves a new record with status 0 under a freshly generated
 * number, and modify overwrites its fields. download returns one record in the head of a DataSet,
 * while search returns many as rows. Six requirement sections each live in the entity as a
 * DataRow, built from the flat input by keeping only the fields their nested entity class declares
 * and flattened back on output. Status changes go through updateStatus and updateFlowHB; they
 * consult the PWO workflow switch, and void, confirm and withdraw each append a one-year history
 * line.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.util.Set;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.make.entity.ProductionWorkOrderEntity;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;

/**
 * 生产评估单
 */
@Component
public class SvrProductionWorkOrder implements IService {
    /**
     * Developer entry point that passes this class to ServiceSign.buildSourceCode; none of the
     * service methods below call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrProductionWorkOrder.class);
    }

    /**
     * Both dates are declared as validated inputs, and the query below reads both of them.
     */
    @DataValidates({
            @DataValidate(value = "start_date_", name = "起始日期"),
            @DataValidate(value = "end_date_", name = "截止日期"),
    })
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // Read before the query lambda so the closure can capture it; it only filters when
        // search_text_ has a value.
        String searchText = headIn.getString("search_text_");
        // No ordering is added to the query, so output rows follow the iteration order of the
        // returned set.
        Set<ProductionWorkOrderEntity> set = EntityQuery.findMany(handle, ProductionWorkOrderEntity.class, where -> {
            where.between("tb_date_", headIn.getDatetime("start_date_").toDayStart(), headIn.getDatetime("end_date_").toDayEnd());
            // The range runs from the start of the first day to the end of the last, so a start
            // and end on the same day still matches every order dated that day.
            if (headIn.hasValue("status_")) {
                // A status of -2 becomes status_ > -1, which covers 0, 1 and 2 on the scale used
                // by updateStatus; any other value is matched exactly.
                int status = headIn.getInt("status_");
                // -2 表示查询除已作废外的全部单据
                if (status == -2)
                    where.gt("status_", -1);
                else
                    where.eq("status_", status);
            }
            // The keyword is OR-ed across all the listed columns, and that group as a whole is
            // AND-ed onto the date and status filters.
            if (headIn.hasValue("search_text_")) {
                where.AND().or()
                        .like("tb_no_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("method_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("cus_code_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("cus_model_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("model_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("cus_brand_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("spec_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("country_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("remark_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("screen_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("master_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("spec_require_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("function_interface_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("smart_hardware_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("exterior_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("art_attach_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("packaging_requirement_", searchText, SqlWhere.LinkOptionEnum.All)
                ;
            }
        });

        // Each row of this DataSet is built from one matched entity.
        DataSet dataOut = new DataSet();
        for (ProductionWorkOrderEntity entity : set) {
            // append moves the cursor to a new record, so every setValue and current() call below
            // writes into that record.
            dataOut.append();

            dataOut.setValue("tb_no_", entity.getTb_no_());
            dataOut.setValue("status_", entity.getStatus_());
            dataOut.setValue("tb_date_", entity.getTb_date_());
            dataOut.setValue("receive_date_", entity.getReceive_date_());
            dataOut.setValue("method_", entity.getMethod_());
            dataOut.setValue("cus_code_", entity.getCus_code_());
            dataOut.setValue("size_", entity.getSize_());
            dataOut.setValue("cus_model_", entity.getCus_model_());
            dataOut.setValue("model_", entity.getModel_());
            dataOut.setValue("num_", entity.getNum_());
            dataOut.setValue("cus_brand_", entity.getCus_brand_());
            dataOut.setValue("spec_", entity.getSpec_());
            dataOut.setValue("country_", entity.getCountry_());
            dataOut.setValue("remark_", entity.getRemark_());
            dataOut.setValue("screen_", entity.getScreen_());
            // The six section rows are flattened onto the same output row under their own field
            // names, mirroring how append and modify split those names out of headIn.
            dataOut.current().copyValues(entity.getSpec_require_());
            dataOut.current().copyValues(entity.getFunction_interface_());
            dataOut.current().copyValues(entity.getSmart_hardware_());
            dataOut.current().copyValues(entity.getExterior_());
            dataOut.current().copyValues(entity.getArt_attach_());
            dataOut.current().copyValues(entity.getPackaging_requirement_());

            // 如果已提交审核，则显示流程记录
            if (entity.getStatus_() == 2) {
                // The audit record is fetched only for orders awaiting approval (status 2); a
                // failed call throws from getHeadOutElseThrow and ends the whole search.
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle,
                        DataRow.of("TBNo_", entity.getTb_no_(), "data", "")
                ).getHeadOutElseThrow().getString("result");
                // Each <br> in the audit text becomes a non-breaking space, so the record shows as
                // one line in the row.
                dataOut.setValue("check_record", result.replace("<br>", "&nbsp;"));
            }
        }
        // The rows are returned with the DataSet marked ok; if nothing matched, the DataSet is
        // empty.
        return dataOut.setOk();
    }

    /**
     * Creates an order; the caller supplies every field except the number, the date and the
     * status.
     */
    public DataSet append(IHandle handle, DataRow headIn) throws DataException {
        // A new number for the PWO type is generated before anything is read or stored.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.PWO);
        // isPresentThrow rejects a generated number that already exists, so the insert below only
        // runs when the lookup found nothing.
        EntityOne<ProductionWorkOrderEntity> one = EntityOne.open(handle, ProductionWorkOrderEntity.class, tbNo)
                .isPresentThrow(() -> new DataQueryException(Lang.as("单据编号 %s 已存在"), tbNo));
        // Each section row keeps only the headIn fields declared on its nested entity class, so
        // other input fields do not end up inside a section.
        DataRow specRequire = new DataRow();
        specRequire.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.SpecRequireEntity.class));
        DataRow functionInterface = new DataRow();
        functionInterface.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.FunctionInterfaceEntity.class));
        DataRow smartHardware = new DataRow();
        smartHardware.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.SmartHardwareEntity.class));
        DataRow exterior = new DataRow();
        exterior.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.ExteriorEntity.class));
        DataRow artAttach = new DataRow();
        artAttach.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.ArtAttachEntity.class));
        DataRow packagingRequirement = new DataRow();
        packagingRequirement.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.PackagingRequirementEntity.class));

        // orElseInsert fills and saves the new entity in one step.
        one.orElseInsert(item -> {
            item.setTb_no_(tbNo);
            // The order date is always today here; only modify takes tb_date_ from the input.
            item.setTb_date_(new FastDate());
            item.setReceive_date_(headIn.getDatetime("receive_date_"));
            item.setMethod_(headIn.getString("method_"));
            item.setCus_code_(headIn.getString("cus_code_"));
            item.setSize_(headIn.getDouble("size_"));
            item.setCus_model_(headIn.getString("cus_model_"));
            item.setModel_(headIn.getString("model_"));
            item.setNum_(headIn.getDouble("num_"));
            item.setCus_brand_(headIn.getString("cus_brand_"));
            item.setSpec_(headIn.getString("spec_"));
            item.setCountry_(headIn.getString("country_"));
            item.setRemark_(headIn.getString("remark_"));
            item.setScreen_(headIn.getString("screen_"));
            item.setSpec_require_(specRequire);
            item.setFunction_interface_(functionInterface);
            item.setSmart_hardware_(smartHardware);
            item.setExterior_(exterior);
            item.setArt_attach_(artAttach);
            item.setPackaging_requirement_(packagingRequirement);
            // New orders start at 0, the status that updateStatus1 and updateStatus3 both accept.
            item.setStatus_(0);

        });

        // Only the new number is returned, in the head, so the caller can load the record with
        // download.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }

    /**
     * Loads one order by number and returns it as a single flat head row.
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        // A missing number raises DataQueryException with the number in its message.
        ProductionWorkOrderEntity entity = EntityQuery.findOne(handle, ProductionWorkOrderEntity.class, tbNo)
                .orElseThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        DataSet dataOut = new DataSet();
        DataRow headOut = dataOut.head();
        headOut.setValue("tb_no_", entity.getTb_no_());
        // The status is written under both Status_ and status_, so callers reading either key get
        // the same value.
        headOut.setValue("Status_", entity.getStatus_());
        headOut.setValue("status_", entity.getStatus_());
        headOut.setValue("tb_date_", entity.getTb_date_());
        headOut.setValue("receive_date_", entity.getReceive_date_());
        headOut.setValue("method_", entity.getMethod_());
        headOut.setValue("cus_code_", entity.getCus_code_());
        headOut.setValue("size_", entity.getSize_());
        headOut.setValue("cus_model_", entity.getCus_model_());
        headOut.setValue("model_", entity.getModel_());
        headOut.setValue("num_", entity.getNum_());
        headOut.setValue("cus_brand_", entity.getCus_brand_());
        headOut.setValue("spec_", entity.getSpec_());
        headOut.setValue("country_", entity.getCountry_());
        headOut.setValue("remark_", entity.getRemark_());
        headOut.setValue("screen_", entity.getScreen_());
        // The stored sections are merged back into the head under their own field names, the same
        // keys that modify expects on input.
        headOut.copyValues(entity.getSpec_require_());
        headOut.copyValues(entity.getFunction_interface_());
        headOut.copyValues(entity.getSmart_hardware_());
        headOut.copyValues(entity.getExterior_());
        headOut.copyValues(entity.getArt_attach_());
        headOut.copyValues(entity.getPackaging_requirement_());

        return dataOut.setOk();
    }

    /**
     * 撤销流程记录
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowHB(IHandle handle, DataRow headIn) throws DataException {
        // 撤销流程记录
        String tbNo = headIn.getString("tb_no_");
        // 更新状态
        EntityOne<ProductionWorkOrderEntity> ones = EntityOne.open(handle, ProductionWorkOrderEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        // The entity is loaded before the checks because the allowed action depends on its current
        // status.
        ProductionWorkOrderEntity entity = ones.get();
        // Confirmed and voided orders are refused before the workflow withdrawal runs. Draft and
        // pending orders are set to 0 here.
        if (entity.getStatus_() == 1) {
            // 已生效的单据不允许撤销
            throw new DataQueryException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        // Voided orders are rejected with a validation error rather than the query error used for
        // confirmed ones.
        if (entity.getStatus_() == -1)
            throw new DataValidateException(Lang.as("该单据已作废，不允许撤销"));
        // 调用撤回流程
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        // The reset to 0 happens only after WorkflowConfig.updateFlowH_B returns; if that call
        // throws, the stored status stays as it was.
        ones.update(item -> {
            item.setStatus_(0);
        });
        // Returns true on every path that does not throw.
        return true;
    }

    // 状态：-1=已作废，0=未生效，1=已生效，2=待生效
    @DataValidates({
            // Both the number and the target status must pass validation before the switch runs.
            @DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "status_", name = "单据状态"),
    })
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {
        // The target status comes from input; the current status is read later inside each
        // handler.
        String tbNo = headIn.getString("tb_no_");
        int status = headIn.getInt("status_");
        // Only -1, 0 and 1 can be requested; in this class, status 2 is set only by updateStatus1
        // when approval is needed, and any other value throws IllegalArgumentException.
        return switch (status) {
            case -1 -> // 作废
                    updateStatus3(handle, tbNo);
            case 0 -> // 未生效
                    updateStatus0(handle, tbNo);
            case 1 -> // 生效
                    updateStatus1(handle, tbNo);
            default -> throw new IllegalArgumentException("Unexpected value: " + status);
        };
    }

    // 作废
    private DataSet updateStatus3(IHandle handle, String tbNo) throws DataException {
        // Voids an order: orders at 0 or 2 can be voided, while 1 and -1 are refused below.
        EntityOne<ProductionWorkOrderEntity> ones = EntityOne.open(handle, ProductionWorkOrderEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        ProductionWorkOrderEntity entity = ones.get();
        if (entity.getStatus_() == -1)
            throw new DataValidateException(Lang.as("该单据已经作废，不允许重复作废"));
        if (entity.getStatus_() == 1)
            throw new DataValidateException(Lang.as("该单据已生效，不允许作废"));
        // The result carries no data; callers read only its ok state.
        DataSet dataOut = new DataSet();

        // The status is saved as -1 before the history line is written, so a failed log call comes
        // after the change has been stored.
        ones.update(item -> {
            item.setStatus_(-1);
        });

        // The history text includes the current session user's name and the order number.
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的生产评估单 %s"), handle.getSession().getUserName(), tbNo);
        // HistoryLevel.Year1 files this entry at the one-year history level.
        HistoryLevel.Year1.append(handle, tempStr);
        return dataOut.setOk();
    }

    // 生效
    private DataSet updateStatus1(IHandle handle, String tbNo) throws DataException {
        // Confirms an order: orders at 0 or 2 can go ahead, while 1 and -1 are refused.
        EntityOne<ProductionWorkOrderEntity> ones = EntityOne.open(handle, ProductionWorkOrderEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        ProductionWorkOrderEntity entity = ones.get();
        if (entity.getStatus_() == 1)
            throw new DataValidateException(Lang.as("该单据已经生效了，请勿重复生效"));
        if (entity.getStatus_() == -1)
            throw new DataValidateException(Lang.as("该单据已作废，不允许生效"));

        // 开始提交流程，创建审批表头。检查流程是否开启
        TBType tb = TBType.PWO;
        DataSet dataOut = new DataSet();
        // The workflow switch is looked up by the type name of TBType.PWO; a failed lookup throws
        // before any status change.
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle, DataRow.of("tb", tb.name()))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            // The flow class for this order type is resolved through TbUtils and fetched as a
            // bean, then cast to WorkflowImpl.
            String flowClass = TbUtils.getFlowClass(handle, tb);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
            // check receives the entity as a DataRow; false means approval is needed, so the
            // status becomes 2, work_flow_ is returned as true, and no history line is written.
            if (!obj.check(new DataRow().loadFromEntity(entity))) {
                ones.update(item -> {
                    item.setStatus_(2);
                });
                dataOut.head().setValue("work_flow_", true);
                return dataOut.setOk();
            }
        }

        // 未开启流程或无需审批时，直接生效
        ones.update(item -> {
            // Reached when the workflow is off or check returns true; for example, with the
            // workflow disabled a status 0 order goes straight to 1 and is logged.
            item.setStatus_(1);
        });

        // The confirm entry is written only on this direct path, not when the order is left
        // awaiting approval.
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的生产评估单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return dataOut.setOk();
    }

    // 未生效
    private DataSet updateStatus0(IHandle handle, String tbNo) throws DataException {
        // Withdraws an order: orders at 1 or 2 can go back to 0, while 0 and -1 are refused.
        EntityOne<ProductionWorkOrderEntity> ones = EntityOne.open(handle, ProductionWorkOrderEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        ProductionWorkOrderEntity tbEntity = ones.get();
        if (tbEntity.getStatus_() == 0)
            throw new DataValidateException(Lang.as("不允许重复撤销单据"));
        if (tbEntity.getStatus_() == -1)
            throw new DataValidateException(Lang.as("该单据已作废，不允许撤销"));

        // The flow status is updated through WorkflowConfig only when the PWO workflow is on, and
        // before the order's own status changes.
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle, DataRow.of("tb", TBType.PWO.name()))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(handle, tbNo);
        }

        DataSet dataOut = new DataSet();
        // The status is set to 0 after any flow update, so a throwing flow call leaves the order
        // unchanged.
        ones.update(item -> {
            item.setStatus_(0);
        });

        // The history text is the same whether the order was at 1 or 2 before.
        String tempStr = String.format(Lang.as("%s 撤消了已生效的生产评估单 %s"), handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return dataOut.setOk();
    }

    /**
     * Overwrites an existing order's fields from headIn without reading or changing its status.
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean modify(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        // The order must already exist; modify never inserts.
        EntityOne<ProductionWorkOrderEntity> ones = EntityOne.open(handle, ProductionWorkOrderEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        // The sections are rebuilt from headIn in the same way as in append, so each stored
        // section is fully replaced rather than merged.
        DataRow specRequire = new DataRow();
        specRequire.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.SpecRequireEntity.class));
        DataRow functionInterface = new DataRow();
        functionInterface.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.FunctionInterfaceEntity.class));
        DataRow smartHardware = new DataRow();
        smartHardware.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.SmartHardwareEntity.class));
        DataRow exterior = new DataRow();
        exterior.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.ExteriorEntity.class));
        DataRow artAttach = new DataRow();
        artAttach.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.ArtAttachEntity.class));
        DataRow packagingRequirement = new DataRow();
        packagingRequirement.copyValues(headIn, new FieldDefs(ProductionWorkOrderEntity.PackagingRequirementEntity.class));

        ones.update(item -> {
            // Unlike append, the order date here is taken from the input.
            item.setTb_date_(headIn.getDatetime("tb_date_"));
            item.setReceive_date_(headIn.getDatetime("receive_date_"));
            item.setMethod_(headIn.getString("method_"));
            item.setCus_code_(headIn.getString("cus_code_"));
            item.setSize_(headIn.getDouble("size_"));
            item.setCus_model_(headIn.getString("cus_model_"));
            item.setModel_(headIn.getString("model_"));
            item.setNum_(headIn.getDouble("num_"));
            item.setCus_brand_(headIn.getString("cus_brand_"));
            item.setSpec_(headIn.getString("spec_"));
            item.setCountry_(headIn.getString("country_"));
            item.setRemark_(headIn.getString("remark_"));
            item.setScreen_(headIn.getString("screen_"));
            item.setSpec_require_(specRequire);
            item.setFunction_interface_(functionInterface);
            item.setSmart_hardware_(smartHardware);
            item.setExterior_(exterior);
            item.setArt_attach_(artAttach);
            item.setPackaging_requirement_(packagingRequirement);
        });

        // Returns true once the update has run; a missing order throws earlier.
        return true;
    }

}
