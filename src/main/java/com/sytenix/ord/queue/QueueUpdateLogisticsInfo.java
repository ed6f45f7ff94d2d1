/*
 * Forwards a logistics update to the company that handles a document's logistics. The cargo number
 * in the message locates the document's corp and number in logisticsoptions. That document's
 * logistics_corp_no_ option names the target company, whose ApiPlatformLoginsics receives the
 * message fields plus tb_no_ under a remote session. Missing keys or options end processing
 * quietly, and a failed remote save is only logged.
 */
package com.sytenix.ord.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageData;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.queue.QueueItem;
import cn.cerc.db.queue.rabbitmq.SimpleGroup;
import cn.cerc.db.tool.SimpleMessage;
import cn.cerc.mis.core.RemoteHandle;
import cn.cerc.mis.queue.AbstractDataRowQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.trade.api.ApiPlatformLoginsics;

@Component
@Description("更新单据物流信息")
public class QueueUpdateLogisticsInfo extends AbstractDataRowQueue {

    private static final Logger log = LoggerFactory.getLogger(QueueUpdateLogisticsInfo.class);

    @Override
    public int getSleep() {
        return 5;
    }

    @Override
    public String pushToLocal(IHandle handle, DataRow head) {
        // Pushing goes through a SimpleGroup: the head row is added as one JSON item, the group is
        // started, and that item's message id is returned.
        SimpleGroup group = new SimpleGroup(handle);
        MessageData result = group.addItem(new QueueItem(this, head.json()));
        group.start();
        return result.getMsgId();
    }

    @Override
    public StateMessage execute(IHandle iHandle, DataRow data, MessageProps msgProp) {

        // 获取物流代码
        if (!data.hasValue("cargo_no_"))
            return SimpleMessage.ok();
        String cargoNo = data.getString("cargo_no_");

        //   1.通过物流信息找业务对应的内部单据号
        MysqlQuery ds = new MysqlQuery(iHandle);
        ds.add("select * from %s", "logisticsoptions");
        // code_ is matched against the literal name cargo_no_ and value_ against the cargo number,
        // and the first matching row gives the document.
        ds.addWhere().eq("code_", "cargo_no_").eq("value_", cargoNo).build();
        ds.open();
        //   物流代码不存在
        if (ds.eof()) {
            return SimpleMessage.ok();
        }
        String corpNo = ds.getString("corp_no_");
        String tbNo = ds.getString("tb_no_");

        //   2.判断业务是否存在物流关联关系，如果存在创建关联公司会话
        MysqlQuery info = new MysqlQuery(iHandle);
        info.add("select * from %s", "logisticsoptions");
        info.addWhere().eq("corp_no_", corpNo).eq("tb_no_", tbNo).build();
        info.open();
        String code = "logistics_corp_no_";
        // All options of the document are loaded and located by code. An absent row or an empty
        // value_ means no logistics company, so nothing is forwarded.
        if (info.size() == 0 || !info.locate("code_", code) || !info.current().hasValue("value_")) {
            return SimpleMessage.ok();
        }

        // The session targets the logistics company's corp number, with a user code formed by
        // appending 0000 to it.
        RemoteHandle remoteHandle = new RemoteHandle(iHandle, info.getString("value_"));
        remoteHandle.setUserCode(info.getString("value_") + "0000");

        DataRow headIn = new DataRow();
        // All incoming fields are copied, and tb_no_ is set to the document number found in
        // logisticsoptions, replacing any tb_no_ the message carried.
        headIn.copyValues(data);
        headIn.setValue("tb_no_", tbNo);

        DataSet loginsics = ErpServer.target(ApiPlatformLoginsics.class, info.getString("value_"))
                .saveLoginsics(remoteHandle, headIn);
        // A failed save is logged with the incoming data and the remote message, and the message
        // is still acknowledged as ok.
        if (loginsics.isFail()) {
            log.info("QueueUpdateLogisticsInfo: data:{} ,message:{}", data.json(), loginsics.message());
        }
        return SimpleMessage.ok();
    }
}
