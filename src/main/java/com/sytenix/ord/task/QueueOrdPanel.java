/*
 * Names the sales panel and its seven cards for KanbanPanelQueue. That class stores each card
 * service's answer in the panel's Redis record under the card's field name.
 */
package com.sytenix.ord.task;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import com.sytenix.ord.services.SvrOrdPanel;

/** Works out the figures of the sales kanban (SvrOrdPanel) of one corp. */
@Component
@Description("销售看板数据汇总")
public class QueueOrdPanel extends KanbanPanelQueue {

    @Override
    protected Class<?> getPanel() {
        return SvrOrdPanel.class;
    }

    @Override
    protected Map<String, String> getCards() {
        // A LinkedHashMap keeps insertion order, so the cards are worked out in the order listed;
        // each key, e.g. top_data_, is the field name its answer is stored under.
        Map<String, String> items = new LinkedHashMap<>();
        items.put("top_data_", "SvrCardOrdTopData");
        items.put("center_data_", "SvrCardOrdCenterData");
        items.put("order_data_week_", "SvrCardOrderDataWeek");
        items.put("part_sale_rank_", "SvrCardOrdPartSaleRank");
        items.put("performance_", "SvrCardPerformance");
        items.put("out_detail_", "SvrCardOutDetail");
        items.put("cus_type_", "SvrCardCusType");
        return items;
    }
}
