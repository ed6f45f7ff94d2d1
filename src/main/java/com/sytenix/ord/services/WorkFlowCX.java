/*
 * Drives approval of customer inquiry documents of type CX on the CustomWorkflow base. initData
 * copies the header row into WorkflowData, and the notify and after-pass hooks send in-app mails
 * that link to FrmTranCX.modify. onPass sets the document effective through SvrTranCX, and onFail
 * reverts a document that is still awaiting signature. Routing draws on the amount-based scheme in
 * getSchemes and the five rule classes in getRules, and the amount_ option written in initData
 * carries the total cost.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.ord.entity.TranCXHEntity;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.WorkflowBasisDept;
import site.diteng.common.my.forms.WorkflowBasisUser;
import site.diteng.common.my.forms.WorkflowDeptJob;
import site.diteng.common.my.forms.WorkflowParentUser;
import site.diteng.common.my.forms.WorkflowRuleImpl;
import site.diteng.common.my.forms.WorkflowSchemeByAmount;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.forms.WorkflowUser;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;

/**
 * Prototype scope makes Spring create a new instance for each lookup, unlike the default singleton
 * scope of the other workflow classes here.
 */
@Scope("prototype")
@Component
public class WorkFlowCX extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of(WorkflowSchemeByAmount.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        data.setTb(TBType.CX.name());
        String tbNo = cdsTranH.getString("tb_no_");
        double totalCost = cdsTranH.getDouble("total_cost_");
        double saleAmount = cdsTranH.getDouble("sale_amount_");
        double profit = cdsTranH.getDouble("profit_");
        // Appends a percent sign to the double's text form, so a stored 12.5 becomes "12.5%" and a
        // whole 12 becomes "12.0%".
        String profitRate = cdsTranH.getDouble("profit_rate_") + "%";
        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        String text = Lang.as("询价客户：%s，总成本：%s，销售金额：%s，利润：%s，利润率：%s");
        String cusName = cusBatch.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("cus_code_"));
        // Doubles are formatted with %s, so a total cost of 1500 shows as 1500.0 in the subject.
        String subject = String.format(text, cusName, totalCost, saleAmount, profit, profitRate);
        // The amount option is filled from total cost, not sale amount; a cost of 1500 is stored
        // as the string "1500.0".
        data.setOption("amount_", String.valueOf(totalCost));
        // Marks the flow finished only when the header status is already 已生效.
        data.setFinish(cdsTranH.getEnum("status_", TBStatusEnum.class) == TBStatusEnum.已生效);
        data.setTbNo(tbNo);
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("remark_"));
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The body names the current session user as the previous approver, then appends a link to
        // the document page with tbNo as both query value and link text.
        new MVDefaultSender(flowUser, Lang.as("您有一笔客户询价单等待审核"),
                String.format(Lang.as("上一个审批人为：%s"), this.getSession().getUserName()))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranCX.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // Passes the enum ordinal, so the stored status depends on the declaration order of
        // TBStatusEnum.
        DataSet svr = SpringBean.get(SvrTranCX.class)
                .updateStatus(this, DataRow.of("tb_no_", tbNo, "status_", TBStatusEnum.已生效.ordinal()));
        // A failed status update becomes a DataValidateException carrying the service message, so
        // the caller sees the service's reason.
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, Lang.as("客户询价单审核结果通知"),
                String.format(Lang.as("客户询价单： %s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranCX.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws DataException {
        var entityH = EntityOne.open(this, TranCXHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        TranCXHEntity tranH = entityH.get();
        // Only a document still at 已送签 is reverted to 未生效 and its creator mailed the rejection
        // remark; any other status leaves the record unchanged and sends nothing.
        if (tranH.getStatus_() == TBStatusEnum.已送签) {
            entityH.update(item -> item.setStatus_(TBStatusEnum.未生效));
            String subject = String.format(Lang.as("客户询价单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
            new MVDefaultSender(tranH.getCreate_user_(), subject, String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>")
                    .append(String.format("%s<a href=\"FrmTranCX.modify?tbNo=%s\">%s</a>",
                            Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                    .send(this);
        }
    }

    @Override
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        // Returns the five rule classes made available to this flow.
        return List.of(WorkflowUser.class, WorkflowDeptJob.class, WorkflowBasisUser.class,
                WorkflowBasisDept.class, WorkflowParentUser.class);
    }

}
