/*
 * Checks that PluginFactory returns the search-materials plugin made for corp 214007 only to a
 * task handle of that corp. A handle of the test's default corp gets no plugin of that kind. Both
 * handles are opened together and closed by the try block.
 */
package com.sytenix.ord.custom;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;
import com.sytenix.ord.forms.TFrmTranOD;

import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.queue.TaskHandle;

/** A corp's own part of a page is used for that corp only. */
public class CustomPluginTest extends ProgramTest {

    @Test
    public void orderMaterialsPluginServesItsCorpOnly() {
        try (TaskHandle corp = new TaskHandle("214007", "21400701"); TaskHandle other = new TaskHandle(CORP_NO, USER_CODE)) {
            assertTrue(PluginFactory.getPlugins(corp, TFrmTranOD.Plugin_TFrmTranOD_searchMaterials.class).stream()
                    .anyMatch(TFrmTranOD_214007.class::isInstance));
            // The default corp gets an empty list, not a shared fallback plugin.
            assertTrue(PluginFactory.getPlugins(other, TFrmTranOD.Plugin_TFrmTranOD_searchMaterials.class).isEmpty());
        }
    }
}
