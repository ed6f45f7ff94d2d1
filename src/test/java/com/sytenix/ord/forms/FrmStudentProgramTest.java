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
}
