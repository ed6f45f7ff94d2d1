/*
 * Checks that the student page and its attachment upload form open for a document number. It also
 * checks that a final student file reopens with its fields filled, its name input read-only and no
 * save control. The seeded file is removed before and after its test.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

class FrmStudentProgramTest extends ProgramTest {

    @Test
    void studentPageAndItsAttachmentsOpen() throws Exception {
        String page = get("/forms/FrmStudentProgram?tbNo=BE-T-PAGE");
        assertTrue(page.contains("学生姓名") && page.contains("BE-T-PAGE"), page);
        String images = get("/forms/FrmStudentProgram.getImages?source=BE-T-PAGE");
        assertTrue(images.contains("enctype=\"multipart/form-data\""), images);
    }

    @Test
    void savedFinalFileReopensFilledAndReadOnly() throws Exception {
        // Leftover rows are deleted first so an earlier failed run cannot clash with the insert;
        // Final_ 1 marks the file final.
        sql("delete from studentfile where CusCorpNo_=? and BENo_='BE-T-FINAL'", CORP_NO);
        sql("insert into studentfile (CorpNo_,BENo_,CusCorpNo_,Final_,StudentName_,School_) values ('199902','BE-T-FINAL',?,1,'小红','实验小学')",
                CORP_NO);
        try {
            String page = get("/forms/FrmStudentProgram?tbNo=BE-T-FINAL");
            assertTrue(page.contains("name=\"StudentName_\" value=\"小红\"") && page.contains("value=\"实验小学\" placeholder"), page);
            // (?s) lets .* cross lines, so the StudentName_ input is found anywhere and must end
            // in readonly.
            assertTrue(page.matches("(?s).*name=\"StudentName_\"[^>]*readonly>.*") && !page.contains("保存"), page);
        } finally {
            sql("delete from studentfile where CusCorpNo_=? and BENo_='BE-T-FINAL'", CORP_NO);
        }
    }
}
