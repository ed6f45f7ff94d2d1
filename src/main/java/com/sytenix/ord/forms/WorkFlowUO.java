/*
 * Runs the approval flow for sales order change documents (type UO) as a prototype-scoped Spring
 * component using the amount-based scheme. initData builds the workflow record: it turns every
 * OrderChangeB line of the document into a subject text and copies the number, remark and finished
 * state from the header row. When approval passes, onPass sets the document's Status_ to 1 through
 * the SvrTranUO.update_status service. When it fails, onFail resets the OrderChangeH status to 0.
 * The two notify methods send messages to users with a link to FrmTranUO.modify for the document.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.make.entity.OrderChangeB;
import site.diteng.common.make.entity.OrderChangeH;
import site.diteng.common.my.forms.WorkflowSchemeByAmount;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.TradeServices;

@Component
@Scope("prototype")
@Description("销售订单签核类")
public class WorkFlowUO extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of(WorkflowSchemeByAmount.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        String tbNo = cdsTranH.getString("tb_no_");
        // All change lines with this document number are loaded; as a Set, their order in the
        // subject follows the set's iteration order.
        Set<OrderChangeB> orderChangeB = EntityQuery.findMany(this, OrderChangeB.class, tbNo);
        StringBuilder subject = new StringBuilder();
        // A line with a non-empty new part code reports the old and new part codes; otherwise it
        // reports the new and original quantity and price, with quantities printed without
        // decimals and prices with two, for example 10 and 3.50.
        orderChangeB.forEach(item -> {
            subject.append(String.format(Lang.as("销售订单%s-%d，"), item.getOrder_no_(), item.getOrder_it_()));
            if (!Utils.isEmpty(item.getNew_part_code_()))
                subject.append(String.format(Lang.as("旧料号：%s，新料号：%s，"), item.getPart_code_(), item.getNew_part_code_())).append(System.lineSeparator());
            else {
                subject.append(String.format(Lang.as("数量：%.0f，价格：%.2f，原数量：%.0f，原价格：%.2f"),item.getNum_(),item.getPrice_(),item.getOri_num_(),item.getOri_price_())).append(System.lineSeparator());
            }
        });
        data.setTb(TBType.UO.name());
        data.setTbNo(tbNo);
        data.setSubject(subject.toString());
        data.setOption("price_change_type_", tbNo);
        // The flow is marked finished when the header's status_ is 1.
        data.setFinish(cdsTranH.getInt("status_") == 1);
        data.setRemark(cdsTranH.getString("remark_"));
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        new MVDefaultSender(flowUser, Lang.as("您有一张销售订单变更单等待审核"),
                Lang.as("您有一张销售订单变更单等待审核"))
                .append("<br/>").append("<br/>")
                .append(String.format("%s<a href=\"FrmTranUO.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo,
                        tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, Lang.as("销售订单变更单审核结果通知"),
                String.format(Lang.as("销售订单变更单%s已经审核通过"),tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranUO.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo,
                        tbNo))
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // WorkFlow_ true is passed along with Status_ 1 and TBNo_; a failed call raises
        // DataValidateException with the service's message, so the pass does not complete
        // silently.
        ServiceSign svr = TradeServices.SvrTranUO.update_status.
                callLocal(this, DataRow.of("Status_", 1, "TBNo_", tbNo, "WorkFlow_", true));
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // On rejection, the change header's status is set back to 0 directly on the entity,
        // without calling a service.
        EntityOne.open(this, OrderChangeH.class, tbNo)
                .update(item -> item.setStatus_(0));
    }
}
