/*
 * Opens the requisition list and checks it shows its number column and links to the
 * purchase-transfer selection, then opens that selection page and accepts either of two expected
 * texts.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

class FrmTranFATest extends ProgramTest {

    @Test
    void listsRequisitionsAndOpensPurchaseTransfer() throws Exception {
        String page = get("/forms/FrmTranFA");
        assertTrue(page.contains("请购单号") && page.contains("FrmTranFA.selectFA"), page);
        page = get("/forms/FrmTranFA.selectFA");
        assertTrue(page.contains("表格自定义") || page.contains("生成采购订单"), page);
    }
}
