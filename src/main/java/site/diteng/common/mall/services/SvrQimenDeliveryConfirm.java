/*
 * Checks that the order and waybill numbers are given, then reads the order's owner and outside
 * order code. It sends a delivery confirmation through a Qimen client built from server
 * properties. Only when Qimen accepts does it record a shipment entry in the order history. A
 * refusal or an ApiException returns an error DataSet and writes no history.
 */
package site.diteng.common.mall.services;

import org.springframework.stereotype.Component;

import com.qimen.api.DefaultQimenClient;
import com.qimen.api.request.DeliveryorderConfirmRequest;
import com.qimen.api.response.DeliveryorderConfirmResponse;
import com.taobao.api.ApiException;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.api.taobao.qimen.QimenOrderAction;

/**
 * Tells Qimen that a shop order (网单 tbNo, TranOCH) of one of its owners was shipped, with the carrier
 * (logisticsName) and waybill (fastMail). Orders that did not come from Qimen (none there, or no
 * OwnerCode_) have nothing to confirm.
 */
@Component
public class SvrQimenDeliveryConfirm implements IService {

    public DataSet execute(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("tbNo");
        DataValidateException.stopRun(Lang.as("网单单号不允许为空"), "".equals(tbNo));
        String fastMail = headIn.getString("fastMail");
        DataValidateException.stopRun(Lang.as("快递单号不允许为空"), "".equals(fastMail));

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBNo_,OwnerCode_,OutOrderCode_ from %s", "TranOCH");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        query.openReadonly();
        // An order that is not found, or that has no owner, returns OK without calling Qimen.
        if (query.eof() || "".equals(query.getString("OwnerCode_")))
            return new DataSet().setOk();
        String ownerCode = query.getString("OwnerCode_");

        DeliveryorderConfirmRequest request = new DeliveryorderConfirmRequest();
        request.setOwnerCode(ownerCode);
        // The delivery order code sent is OutOrderCode_, not the local TBNo_.
        request.setDeliveryOrderCode(query.getString("OutOrderCode_"));
        request.setLogisticsName(headIn.getString("logisticsName"));
        request.setExpressCode(fastMail);
        // A new client is built on every call from qimen.server.url, qimen.app.key and
        // qimen.app.secret.
        DefaultQimenClient client = new DefaultQimenClient(ServerConfig.getProperty("qimen.server.url"),
                ServerConfig.getProperty("qimen.app.key"), ServerConfig.getProperty("qimen.app.secret"));
        try {
            DeliveryorderConfirmResponse response = client.execute(request);
            // Qimen's own message becomes the error text.
            if (!response.isSuccess())
                return new DataSet().setError().setMessage(response.getMessage());
        } catch (ApiException e) {
            // The exception's message is included with the order number.
            return new DataSet().setError()
                    .setMessage(String.format(Lang.as("网单 %s 发货回传奇门失败：%s"), tbNo, e.getMessage()));
        }
        // Reached only after Qimen accepts the confirmation.
        QimenOrderAction.订单发货.appendHistory(handle, tbNo,
                String.format(Lang.as("网单 %s 发货回传奇门，快递单号 %s"), tbNo, fastMail));
        return new DataSet().setOk();
    }
}
