/*
 * Handles approval of sales order change documents of type UB on the CustomWorkflow base. initData
 * reads every body row of the change and joins one line per row, with new and original quantity
 * and price, into the subject. onPass marks the change 已生效 through the local
 * SvrTranUB.update_status service, and onFail reverts a 已送签 change to 未生效 and mails the creator.
 * Notification mails link to FrmTranUB.modify.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.ord.entity.Tranb1ChangeBEntity;
import com.sytenix.ord.entity.Tranb1ChangeHEntity;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.TradeServices;

@Component
public class WorkFlowUB extends CustomWorkflow {

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        String tbNo = cdsTranH.getString("tb_no_");
        // Body rows are fetched by tbNo; with no rows the subject stays an empty string.
        var tranb1ChangeB = EntityQuery.findMany(this, Tranb1ChangeBEntity.class, tbNo);
        StringBuilder subject = new StringBuilder();
        tranb1ChangeB.forEach(item -> {
            // Quantities use %.0f and prices %.2f, so a quantity of 3.6 prints as 4 and a price of
            // 12.5 as 12.50; each row ends with a <br> break.
            subject.append(String.format(
                    Lang.as("单号 %s， 序 %d， 数量 %.0f， 价格 %.2f， 原数量 %.0f， 原价格 %.2f"),
                    item.getSrc_no_(), item.getSrc_it_(), item.getNum_(), item.getPrice_(), item.getSrc_num_(),
                    item.getSrc_price_())).append("<br>");
        });
        data.setTb(TBType.UB.name());
        data.setTbNo(tbNo);
        data.setSubject(subject.toString());
        data.setFinish(cdsTranH.getEnum("status_", TBStatusEnum.class) == TBStatusEnum.已生效);
        data.setRemark(cdsTranH.getString("remark_"));
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The mail holds a fixed notice, two line breaks and the link to the change document.
        new MVDefaultSender(flowUser, Lang.as("您有一张销售单变更单等待审核"), Lang.as("您有一张销售单变更单等待审核"))
                .append("<br/>")
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranUB.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, Lang.as("销售单变更单审核结果通知"),
                String.format(Lang.as("销售单变更单%s已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranUB.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // Unlike the FA flow, the row uses the keys Status_ and TBNo_ and passes the enum value
        // itself rather than an ordinal.
        ServiceSign svr = TradeServices.SvrTranUB.update_status.callLocal(this,
                DataRow.of("Status_", TBStatusEnum.已生效, "TBNo_", tbNo));
        // The service message and failure flag go to DataValidateException.stopRun, which raises
        // the message when isFail is true.
        DataValidateException.stopRun(svr.message(), svr.isFail());
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        var head = EntityOne.open(this, Tranb1ChangeHEntity.class, tbNo);
        // The header is read once before the update, so the creator check below uses this
        // snapshot.
        var headEntity = head.get();
        if (headEntity.getStatus_() == TBStatusEnum.已送签) {
            head.update(item -> item.setStatus_(TBStatusEnum.未生效));
            // The creator with the fixed code 99900101 gets no rejection mail.
            if (!"99900101".equals(headEntity.getCreate_user_())) {
                var subject = String.format(Lang.as("销售单变更单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
                new MVDefaultSender(headEntity.getCreate_user_(), subject,
                        String.format(Lang.as("拒签原因：%s"), checkRemark)).append("<br/>")
                        .append(String.format("%s<a href=\"FrmTranUB.modify?tbNo=%s\">%s</a>",
                                Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                        .send(this);
            }
        }
    }

}
