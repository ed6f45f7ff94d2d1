/*
 * Answers the three purchase kanban cards from one Redis hash per corp, whose key QueuePurPanel
 * gives, reading one field per card as JSON into a DataSet. Each read first calls
 * KanbanConfig.extend with this class's name and the corp. When the field is absent or holds no
 * rows, it queues a KanbanQueueData for the corp on QueuePurPanel's local queue and still answers
 * the empty set as ok.
 */
package com.sytenix.ord.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import com.sytenix.ord.task.QueuePurPanel;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.IService;
import redis.clients.jedis.Jedis;
import site.diteng.common.admin.config.kanban.KanbanConfig;
import site.diteng.common.admin.config.kanban.KanbanQueueData;

/**
 * Reads the purchase kanban figures that QueuePurPanel keeps for the corp; when a figure is missing it
 * asks for them to be worked out again.
 */
@Component
@Scope("prototype")
@Description("采购看板数据汇总读取器")
public class SvrPurPanel implements IService {

    @Description("供应商月度交易")
    public DataSet getTopData(IHandle handle, DataRow headIn) {
        return read(handle, "top_data_");
    }

    @Description("采购订单状态")
    public DataSet getCenterData(IHandle handle, DataRow headIn) {
        return read(handle, "center_data_");
    }

    @Description("采购订单概况")
    public DataSet getProfileData(IHandle handle, DataRow headIn) {
        return read(handle, "profile_data_");
    }

    private DataSet read(IHandle handle, String field) {
        KanbanConfig.extend(SvrPurPanel.class.getSimpleName(), handle.getCorpNo());
        QueuePurPanel queue = SpringBean.get(QueuePurPanel.class);
        String json;
        // try-with-resources returns the Jedis connection before the JSON is parsed.
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(queue.getKey(handle.getCorpNo()), field);
        }
        DataSet dataSet = new DataSet();
        if (json != null)
            dataSet.setJson(json);
        // A missing field and a field holding no rows both lead to the same request.
        if (dataSet.eof())
            queue.appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        return dataSet.setOk();
    }
}
