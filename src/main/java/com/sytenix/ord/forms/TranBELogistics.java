/*
 * Sends shipping details for a shipment or notice document to the mall delivery-confirm service.
 * push loads the document by number, requires its online order number, tracking number and
 * carrier, and then finds the active online order with that order number. It sends that order's
 * number with the carrier and tracking number. Validation failures return false and leave the
 * reason in message. A failing service call throws instead.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.sign.MallServices;

public class TranBELogistics {
    private final IHandle handle;
    /**
     * Holds the reason for the last false result. It is not cleared when a push succeeds.
     */
    private String message;

    public TranBELogistics(IHandle handle) {
        super();
        this.handle = handle;
    }

    /**
     * 通过单号推送物流信息到奇门 物流跟踪信息
     *
     * @param tbNo 可传入TranB2H的单号或者t_oc_notice_h的TBNo_单号
     * @return 布尔值
     */
    public boolean push(String tbNo) throws ServiceExecuteException {

        if (Utils.isEmpty(tbNo)) {
            setMessage(Lang.as("单号不允许为空"));
            return false;
        }
        // The prefix taken by Utils.copy(tbNo, 1, 2) picks the source table. A prefix equal to the
        // ON type name reads the notice table, and any other prefix reads TranB2H.
        String tb = Utils.copy(tbNo, 1, 2);
        String table = "TranB2H";
        if (TBType.ON.name().equals(tb)) {
            table = "t_oc_notice_h";
        }

        MysqlQuery tranBEH = new MysqlQuery(handle);
        tranBEH.add("select * from %s", table);
        tranBEH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        tranBEH.open();
        if (tranBEH.eof()) {
            setMessage(Lang.as("没有找到符合条件的单据，请重新查询"));
            return false;
        }


        String manageNo = tranBEH.getString("ManageNo_");
        if (Utils.isEmpty(manageNo)) {
            setMessage(Lang.as("在线销售平台的订单号（管理编号）不允许为空"));
            return false;
        }

        String fastMail = tranBEH.getString("FastMail_");
        if (Utils.isEmpty(fastMail)) {
            setMessage(Lang.as("快递单号不允许为空"));
            return false;
        }

        String logistics = tranBEH.getString("Logistics_");
        if (Utils.isEmpty(logistics)) {
            setMessage(Lang.as("快递公司不允许为空"));
            return false;
        }

        MysqlQuery tranOCH = new MysqlQuery(handle);
        tranOCH.add("select * from %s", "TranOCH");
        // Only orders with status_ 1 match. If several match, the first row is used.
        tranOCH.add("where CorpNo_='%s' and ManageNo_='%s' and status_=1", handle.getCorpNo(), manageNo);
        tranOCH.open();
        if (tranOCH.eof()) {
            setMessage(Lang.as("没有找到符合条件的网单，请重新查询"));
            return false;
        }

        String ocNo = tranOCH.getString("TBNo_");
        if (Utils.isEmpty(ocNo)) {
            setMessage(Lang.as("网单单号不允许为空"));
            return false;
        }

        DataRow qmHeadIn = new DataRow();
        qmHeadIn.setValue("tbNo", ocNo);
        qmHeadIn.setValue("logisticsName", logistics);
        qmHeadIn.setValue("fastMail", fastMail);

        // isOkElseThrow turns a service failure into ServiceExecuteException rather than a false
        // return, so callers must handle both outcomes.
        MallServices.SvrQimenDeliveryConfirm.execute.callLocal(handle, qmHeadIn).isOkElseThrow();

        return true;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
