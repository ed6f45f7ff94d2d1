/*
 * Runs approval of material purchase requisitions of type FA on the CustomWorkflow base, using
 * plain integer statuses rather than an enum. initData builds the subject from department,
 * supplier and creator names looked up through caches, and onNotifyNextUser forwards its subject
 * argument in the mail to the next approver. onPass sets the status to 1 through the local
 * SvrTranFA.updateStatus service, and onFail moves a status 2 document back to 0. The finished
 * test in initData checks the same value 1 that onPass writes, so the two must change together.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.ord.entity.TranFAHEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.TradeServices;

@Component
@LastModified(main = "李华", name = "李华", date = "2024-03-29")
public class WorkFlowFA extends CustomWorkflow {

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH)
            throws ServiceExecuteException, DataException {
        data.setTb(TBType.FA.name());
        data.setTbNo(cdsTranH.getString("tb_no_"));
        data.setFinish(cdsTranH.getInt("status_") == 1);
        // User names come from the shared UserList bean, while department and supplier names come
        // from batch caches keyed by dept_code_ and sup_code_.
        UserList userList = SpringBean.get(UserList.class);
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);

        var deptName = deptList.getOrDefault(DeptEntity::getName_, cdsTranH.getString("dept_code_"));
        var supName = supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("sup_code_"));
        data.setSubject(
                String.format(Lang.as("申请部门：%s，供应商：%s，制单人：%s"),
                        deptName, supName, userList.getName(cdsTranH.getString("create_user_"))));
        data.setRemark(cdsTranH.getString("remark_"));
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // Uses the subject argument as the mail body, followed by a link to FrmTranFA.modify for
        // tbNo.
        new MVDefaultSender(flowUser,
                Lang.as("您有一条料品请购单等待审核"),
                subject).append("<br/>")
                .append(String.format("%s<a href=\"FrmTranFA.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, Lang.as("料品请购单审核结果通知"),
                String.format(Lang.as("料品请购单 %s 已经审核通过"), tbNo)).append("<br/>")
                .append(String.format("%s<a href=\"FrmTranFA.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    /**
     * elseThrow raises when the local service call reports failure, so a failed status update
     * aborts the pass.
     */
    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // 审核通过自动更新单头为生效
        TradeServices.SvrTranFA.updateStatus.callLocal(this, DataRow.of("tb_no_", tbNo, "status_", 1))
                .elseThrow();
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        var head = EntityOne.open(this, TranFAHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // Only status 2 is reverted to 0; any other status is left as it is and no mail is sent.
        if (head.get().getStatus_() == 2) {
            head.update(item -> item.setStatus_(0));
            // No rejection mail goes out when the creator code is the fixed value 99900101.
            if (!"99900101".equals(head.get().getCreate_user_())) {
                var subject = String.format(Lang.as("料品请购单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
                new MVDefaultSender(head.get().getCreate_user_(), subject,
                        String.format(Lang.as("拒签原因：%s"), checkRemark)).append("<br/>")
                        .append(String.format("%s<a href=\"FrmTranFA.modify?tbNo=%s\">%s</a>",
                                Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                        .send(this);
            }
        }
    }

}
