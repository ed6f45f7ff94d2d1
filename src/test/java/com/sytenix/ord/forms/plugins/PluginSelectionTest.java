/*
 * Checks that PluginFactory gives a corp-specific plugin only to the corp it belongs to. Each test
 * builds a handle for a chosen corp number with corp(), asks for the plugins of one plugin type,
 * and uses has() to look for the expected class. The purchase order test also opens a draft order
 * page and its search as the signed-in test user. The cloud warehouse test shows that the choice
 * follows a csm_access row rather than a fixed corp number.
 */
package com.sytenix.ord.forms.plugins;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;
import com.sytenix.ord.custom.TFrmTranOD_214007;
import com.sytenix.ord.forms.TFrmApprovalDATest;
import com.sytenix.ord.forms.TFrmTranDA;
import com.sytenix.ord.forms.TFrmTranOD;
import com.sytenix.ord.services.TAppTranBC;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.CustomSession;

/** Each corp's plugin is chosen for its own corp only. */
class PluginSelectionTest extends ProgramTest {

    /**
     * Builds a handle on a fresh session whose corp is corpNo and whose user is the test user, so
     * a plugin lookup sees that corp without anyone signing in.
     */
    private static IHandle corp(String corpNo) {
        CustomSession session = new CustomSession();
        session.setProperty(ISession.CORP_NO, corpNo);
        session.setProperty(ISession.USER_CODE, USER_CODE);
        return new Handle(session);
    }

    /**
     * True when any element is an instance of clazz, subclasses included; an empty list gives
     * false.
     */
    private static boolean has(List<?> plugins, Class<?> clazz) {
        return plugins.stream().anyMatch(clazz::isInstance);
    }

    @Test
    void purchaseOrderPluginOnlyForItsCorp() throws Exception {
        Class<TFrmTranDA.Plugin_TFrmTranDA_modify> type = TFrmTranDA.Plugin_TFrmTranDA_modify.class;
        assertTrue(has(PluginFactory.getPlugins(corp("240001"), type), TFrmTranDA_240001.class));
        // The test's own corp, from handle(), must not get the 240001 plugin.
        assertFalse(has(PluginFactory.getPlugins(handle(), type), TFrmTranDA_240001.class));
        // without the plugin the supplier order number of a draft is read only on the order page
        String tbNo = TFrmApprovalDATest.insertDraftDA("G" + (System.nanoTime() % 100000000L));
        String page = get("/forms/TFrmTranDA.modify?tbNo=" + tbNo);
        // Without the plugin, the page must show the draft's number and an empty ManageNo_ field
        // marked readonly.
        assertTrue(page.contains(tbNo) && page.contains("name=\"ManageNo_\" value=\"\" readonly"), page);
        // Searching drafts (Approval_ 0) by number must list a link back to the modify page of the
        // same draft.
        page = post("/forms/TFrmTranDA", "submit", "search", "TBNo_", tbNo, "Approval_", "0");
        assertTrue(page.contains("TFrmTranDA.modify?tbNo=" + tbNo), page);
    }

    @Test
    void salesOrderPluginOnlyForItsCorp() {
        Class<TFrmTranOD.Plugin_TFrmTranOD_searchMaterials> type = TFrmTranOD.Plugin_TFrmTranOD_searchMaterials.class;
        assertTrue(has(PluginFactory.getPlugins(corp("214007"), type), TFrmTranOD_214007.class));
        assertFalse(has(PluginFactory.getPlugins(handle(), type), TFrmTranOD_214007.class));
    }

    @Test
    void cloudWarehousePluginOnlyForCorpsUsingOne() {
        Class<TAppTranBC.Plugin_TAppTranBC_updateStatus0> type = TAppTranBC.Plugin_TAppTranBC_updateStatus0.class;
        // A corp number made per run, which has no csm_access row yet, so the first lookup must
        // miss.
        String corpNo = "8B" + (System.nanoTime() % 10000L);
        assertFalse(has(PluginFactory.getPlugins(corp(corpNo), type), TAppTranBC_CSM.class));
        // After a status 2 access row is added for this corp, the same lookup must find the
        // plugin; the finally removes the row whatever the assertion does.
        sql("insert into csm_access (corp_no_,wh_code_,csm_corp_no_,status_) values (?,'CW8B','900001',2)", corpNo);
        try {
            assertTrue(has(PluginFactory.getPlugins(corp(corpNo), type), TAppTranBC_CSM.class));
        } finally {
            sql("delete from csm_access where corp_no_=?", corpNo);
        }
    }
}
