/*
 * Names the purchase panel and its three cards for KanbanPanelQueue; the panel's simple name,
 * SvrPurPanel, becomes part of the Redis key the figures are kept under.
 */
package com.sytenix.ord.task;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import com.sytenix.ord.services.SvrPurPanel;

/** Works out the figures of the purchase kanban (SvrPurPanel) of one corp. */
@Component
@Description("采购看板数据汇总")
public class QueuePurPanel extends KanbanPanelQueue {

    @Override
    protected Class<?> getPanel() {
        return SvrPurPanel.class;
    }

    @Override
    protected Map<String, String> getCards() {
        // Insertion order fixes the order in which the three services are called.
        Map<String, String> items = new LinkedHashMap<>();
        items.put("top_data_", "SvrCardPurTopData");
        items.put("center_data_", "SvrCardPurCenterData");
        items.put("profile_data_", "SvrCardPurProfileData");
        return items;
    }
}
