/*
 * Appends a business template head through the service and finds it again through searchBody using
 * the code the service returned. A second test checks that a head without sup_code_ is refused.
 * The first test deletes the template it created, by that code.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;

class SvrBusinessTemplateTest extends ProgramTest {

    @Test
    void appendedTemplateIsFoundByItsCode() throws Exception {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("name_", "转单测试").setValue("sup_code_", "S01").setValue("bus_type_", 0);
        DataSet out = service("SvrBusinessTemplate.appendHead", dataIn);
        assertTrue(out.isOk(), out.message());
        // code_ is generated by appendHead, not supplied, so it is read from the reply.
        String code = out.getString("code_");
        DataSet query = new DataSet();
        query.head().setValue("code_", code);
        DataSet found = service("SvrBusinessTemplate.searchBody", query);
        assertTrue(found.isOk(), found.message());
        assertEquals("转单测试", found.head().getString("name_"));
        sql("delete from p_business_template_h where corp_no_=? and code_=?", CORP_NO, code);
    }

    @Test
    void appendWithoutSupplierIsRefused() throws Exception {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("name_", "转单测试");
        DataSet out = service("SvrBusinessTemplate.appendHead", dataIn);
        assertFalse(out.isOk());
        // The refusal message names the missing field.
        assertEquals("最终供应商 不能为空", out.message());
    }
}
