/*
 * Serves the sales dashboard from a Redis cache instead of querying orders. Each of the seven
 * methods registers the dashboard with KanbanConfig, builds the same company-scoped hash key,
 * reads its own field from that hash and parses the JSON into a DataSet. When the parsed set has
 * no rows, the method queues a KanbanQueueData for the company on QueueOrdPanel so the cache can
 * be refilled. It still returns the empty set marked ok, so callers see data only once that field
 * has been written.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;

import com.sytenix.ord.task.QueueOrdPanel;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.admin.config.kanban.KanbanConfig;
import site.diteng.common.admin.config.kanban.KanbanQueueData;
import site.diteng.common.admin.services.cache.BufferType;

@Component
@Scope("prototype")
@Description("销售看板数据汇总读取器")
public class SvrOrdPanel implements IService {
    /**
     * 顶部数据：月销售数量、日销售数量、待发货订单
     *
     * @param handle 用户信息
     * @return 包含顶部统计信息的 DataSet
     */
    @Description("顶部数据(月销售数量、日销售数量、待发货订单)")
    public DataSet getTopData(IHandle handle, DataRow headIn) {
        // 拓展看板信息
        KanbanConfig.extend(SvrOrdPanel.class.getSimpleName(), handle.getCorpNo());
        // 构建缓存键
        String key = MemoryBuffer.buildKey(
                BufferType.getKanBan,
                String.join(".", SvrOrdPanel.class.getSimpleName(), handle.getCorpNo()),
                Utils.intToStr(10));
        // 从 Redis 获取缓存数据
        String json;
        // The Jedis connection is closed when the block ends, even if hget throws.
        try (Jedis redis = JedisFactory.getJedis()) {
            // top_data_ holds the header figures. All seven methods share one hash, so the key
            // built above must stay identical across them.
            json = redis.hget(key, "top_data_");
        }
        // setJson turns the cached text into rows; the rest of the method only checks whether any
        // row came back.
        DataSet dataSet = new DataSet().setJson(json);
        // 如果缓存数据为空，发送消息到队列进行数据重新生成
        if (dataSet.eof()) {
            // A cache miss is not computed inline; the request is queued locally and this call
            // answers with no rows.
            SpringBean.get(QueueOrdPanel.class).appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        // setOk is applied on both hit and miss, so an empty result counts as success, not an
        // error.
        return dataSet.setOk();
    }

    /**
     * 订单状态统计中心数据
     *
     * @param handle 用户信息
     * @return 包含订单状态统计中心数据的 DataSet
     */
    @Description("订单状态(未完成订单、部分出货订单、欠货数量订单、全部出货订单)")
    public DataSet getCenterData(IHandle handle, DataRow headIn) {
        // 拓展看板信息
        KanbanConfig.extend(SvrOrdPanel.class.getSimpleName(), handle.getCorpNo());
        // 构建缓存键
        String key = MemoryBuffer.buildKey(BufferType.getKanBan,
                String.join(".", SvrOrdPanel.class.getSimpleName(), handle.getCorpNo()),
                Utils.intToStr(10));
        // 从 Redis 获取缓存数据
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            // This reads the same hash as getTopData, but only the center_data_ field with the
            // order-status counts.
            json = redis.hget(key, "center_data_");
        }
        DataSet dataSet = new DataSet().setJson(json);
        // 如果缓存数据为空，发送消息到队列进行数据重新生成
        if (dataSet.eof()) {
            // The queued item carries only the company number, not which field was missing.
            SpringBean.get(QueueOrdPanel.class).appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }

    /**
     * 周订货数据统计
     *
     * @param handle 用户信息
     * @return 包含周订货数据的 DataSet
     */
    @Description("周订货数据")
    public DataSet getOrderDataWeek(IHandle handle, DataRow headIn) {
        // 拓展看板信息
        KanbanConfig.extend(SvrOrdPanel.class.getSimpleName(), handle.getCorpNo());
        // 构建缓存键
        String key = MemoryBuffer.buildKey(BufferType.getKanBan,
                String.join(".", SvrOrdPanel.class.getSimpleName(), handle.getCorpNo()),
                Utils.intToStr(10));
        // 从 Redis 获取缓存数据
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            // Weekly order figures live under order_data_week_ in the shared hash.
            json = redis.hget(key, "order_data_week_");
        }
        DataSet dataSet = new DataSet().setJson(json);
        // 如果缓存数据为空，发送消息到队列进行数据重新生成
        if (dataSet.eof()) {
            SpringBean.get(QueueOrdPanel.class).appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }

    /**
     * 销售商品排名、单品销售分析
     *
     * @param handle 用户信息
     * @return 包含单品销售分析数据的 DataSet
     */
    @Description("销售商品排名、单品销售分析")
    public DataSet getPartSaleRank(IHandle handle, DataRow headIn) {
        // 拓展看板信息
        KanbanConfig.extend(SvrOrdPanel.class.getSimpleName(), handle.getCorpNo());
        // 构建缓存键
        String key = MemoryBuffer.buildKey(BufferType.getKanBan,
                String.join(".", SvrOrdPanel.class.getSimpleName(), handle.getCorpNo()),
                Utils.intToStr(10));
        // 从 Redis 获取缓存数据
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            // part_sale_rank_ holds the product ranking; a missing field is handled like every
            // other cache miss here.
            json = redis.hget(key, "part_sale_rank_");
        }
        DataSet dataSet = new DataSet().setJson(json);
        // 如果缓存数据为空，发送消息到队列进行数据重新生成
        if (dataSet.eof()) {
            SpringBean.get(QueueOrdPanel.class).appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }

    /**
     * 半年业绩统计
     *
     * @param handle 用户信息
     * @return 包含半年业绩数据的 DataSet
     */
    @Description("半年业绩统计")
    public DataSet getPerformance(IHandle handle, DataRow headIn) {
        // 拓展看板信息
        KanbanConfig.extend(SvrOrdPanel.class.getSimpleName(), handle.getCorpNo());
        // 构建缓存键
        String key = MemoryBuffer.buildKey(BufferType.getKanBan,
                String.join(".", SvrOrdPanel.class.getSimpleName(), handle.getCorpNo()),
                Utils.intToStr(10));
        // 从 Redis 获取缓存数据
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            // performance_ holds the half-year figures.
            json = redis.hget(key, "performance_");
        }
        DataSet dataSet = new DataSet().setJson(json);
        // 如果缓存数据为空，发送消息到队列进行数据重新生成
        if (dataSet.eof()) {
            SpringBean.get(QueueOrdPanel.class).appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }

    /**
     * 出货通知
     *
     * @param handle 用户信息
     * @return 包含出货通知数据的 DataSet
     */
    @Description("出货通知")
    public DataSet getOutDetail(IHandle handle, DataRow headIn) {
        // 拓展看板信息
        KanbanConfig.extend(SvrOrdPanel.class.getSimpleName(), handle.getCorpNo());
        // 构建缓存键
        String key = MemoryBuffer.buildKey(BufferType.getKanBan,
                String.join(".", SvrOrdPanel.class.getSimpleName(), handle.getCorpNo()),
                Utils.intToStr(10));
        // 从 Redis 获取缓存数据
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            // out_detail_ holds the shipment notices.
            json = redis.hget(key, "out_detail_");
        }
        DataSet dataSet = new DataSet().setJson(json);
        // 如果缓存数据为空，发送消息到队列进行数据重新生成
        if (dataSet.eof()) {
            SpringBean.get(QueueOrdPanel.class).appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }

    /**
     * 客户类型
     *
     * @param handle 用户信息
     * @return 包含客户类型数据的 DataSet
     */
    @Description("客户类型")
    public DataSet getCusType(IHandle handle, DataRow headIn) {
        // 拓展看板信息
        KanbanConfig.extend(SvrOrdPanel.class.getSimpleName(), handle.getCorpNo());
        // 构建缓存键
        String key = MemoryBuffer.buildKey(BufferType.getKanBan,
                String.join(".", SvrOrdPanel.class.getSimpleName(), handle.getCorpNo()),
                Utils.intToStr(10));
        // 从 Redis 获取缓存数据
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            // cus_type_ holds the customer-type breakdown. As in the other methods, an empty set
            // adds a queue entry on every call until the field is filled.
            json = redis.hget(key, "cus_type_");
        }
        DataSet dataSet = new DataSet().setJson(json);
        // 如果缓存数据为空，发送消息到队列进行数据重新生成
        if (dataSet.eof()) {
            SpringBean.get(QueueOrdPanel.class).appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }
}
