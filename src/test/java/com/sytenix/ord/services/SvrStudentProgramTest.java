/*
 * Points the corp's StudentFileSupCorpNo option at SUP, accredits this corp as SUP's customer
 * mapped to C100, and saves a student file. It then checks that the downloaded file sits under SUP
 * with customer C100 and a joined address, and that check refuses the file for lacking an
 * attachment. The finally block removes the file, the accreditation and the option.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;

class SvrStudentProgramTest extends ProgramTest {
    private static final String SUP = "199902";
    private static final String BE_NO = "BE-T-STUDENT";

    @Test
    void studentFileIsSavedUnderTheUpstreamCorpAndChecked() throws Exception {
        // replace into overwrites any earlier value of the option.
        sql("replace into corp_option (CorpNo_,Code_,Value_) values (?,?,?)", CORP_NO, "StudentFileSupCorpNo", SUP);
        // The downstream code C100 is what the saved file is expected to carry as CusCode_.
        sql("insert into SCMNetAccredit (SupCode_,CusCode_,Type_,DownCusCode_,Final_) values (?,?,2,'C100',1)", SUP, CORP_NO);
        try {
            DataSet dataIn = new DataSet();
            // The expected address "广东省1号" is Area1_ joined with Area5_, leaving out the Area2_
            // value "请选择".
            dataIn.head().setValue("BENo_", BE_NO).setValue("StudentName_", "小明").setValue("BirthDay_", "2015-06-01")
                    .setValue("School_", "实验小学").setValue("Grade_", 6).setValue("IDNumber_", "440101201506010011")
                    .setValue("ParentName_", "王").setValue("Mobile_", "13800000000").setValue("Area1_", "广东省")
                    .setValue("Area2_", "请选择").setValue("Area5_", "1号");
            DataSet out = service("SvrStudentProgram.save", dataIn);
            assertTrue(out.isOk(), out.message());

            DataSet key = new DataSet();
            key.head().setValue("BENo_", BE_NO);
            DataSet found = service("SvrStudentProgram.download", key);
            assertEquals(1, found.size());
            // The file is kept under the upstream corp, not under the corp that saved it.
            assertEquals(SUP, found.getString("CorpNo_"));
            assertEquals("C100", found.getString("CusCode_"));
            assertEquals("广东省1号", found.getString("Address_"));
            assertEquals("2015-06-01", found.getFastDate("BirthDay_").getDate());

            DataSet check = service("SvrStudentProgram.check", key);
            assertFalse(check.isOk());
            assertEquals("您还未上传学生附件，请您点击左下方附件按钮进行上传！", check.message());
        } finally {
            // Rows are found by CusCorpNo_, the saving corp, because CorpNo_ holds SUP.
            sql("delete from studentfile where CusCorpNo_=? and BENo_=?", CORP_NO, BE_NO);
            sql("delete from SCMNetAccredit where SupCode_=? and CusCode_=?", SUP, CORP_NO);
            sql("delete from corp_option where CorpNo_=? and Code_=?", CORP_NO, "StudentFileSupCorpNo");
        }
    }
}
