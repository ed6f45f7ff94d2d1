package site.diteng.common.crm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CustomerComplaintHEntity.CustomerComplaintPlanEnum;
import site.diteng.common.crm.entity.CustomerComplaintHEntity.HandleStatusEnum;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectRecords;

/**
 * Chooses a complaint to import into the document being edited: the unhandled complaints of the
 * customer cusCode settled by plan_ (buffer "SelectTranKS", with tb, selectTitle and proirPage); a
 * complaint goes to TFrmTran + tb + ".ksAppendBody" as the parameter tbNo.
 */
@Component
@Scope("prototype")
public class SelectTranKS extends CustomForm {

    @Override
    public IPage execute() {
        MysqlQuery query = new MysqlQuery(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectTranKS")) {
            // The target is set here, and the buffer is closed before SelectRecords.show, which
            // uses the same buffer name.
            buff.setValue("selectTarget", String.format("TFrmTran%s.ksAppendBody", buff.getString("tb")));
            query.add("select tb_no_,tb_date_,src_no_,part_code_,remark_ from %s", "t_customer_complaint_h");
            query.addWhere()
                    .eq("corp_no_", getCorpNo())
                    .eq("cus_code_", buff.getString("cusCode"))
                    .eq("plan_", buff.getRecord().getEnum("plan_", CustomerComplaintPlanEnum.class).ordinal())
                    .eq("handle_status_", HandleStatusEnum.未处理.ordinal())
                    .build();
            query.add("order by tb_no_");
        }
        return SelectRecords.show(this, "SelectTranKS", "选择客诉单", query, "tbNo", "tb_no_", "tb_no_", "客诉单号",
                "tb_date_", "日期", "src_no_", "来源单号", "part_code_", "商品编号", "remark_", "备注");
    }
}
