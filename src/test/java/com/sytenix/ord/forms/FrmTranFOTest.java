package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

/** The forecast order import: the upload page lists its columns; a row with an unknown product fails alone. */
class FrmTranFOTest extends ProgramTest {

    @Test
    void importUnknownProduct() throws Exception {
        String html = get("/forms/FrmTranFO.importExcel");
        assertTrue(html.contains("part_code_") && html.contains("multipart/form-data"), html);
        String n = String.valueOf(System.currentTimeMillis() % 100000000);
        // The sheet is built with the helper of FrmLogisticsQuoteTest: one header row and one row
        // whose product does not exist.
        html = postFile("/forms/FrmTranFO.importExcel", "fo" + n + ".xls", FrmLogisticsQuoteTest.xls(
                new String[][] { { "管理编号*", "料号*", "预测数量*" }, { "M" + n, "NOPART" + n, "5" } }));
        // The import must report zero imported and one failed, with that row marked by the fail
        // class.
        assertTrue(html.contains("导入成功 0 笔，失败 1 笔") && html.contains("class=\"fail\""), html);
        // The import record is found by its file name, which carries the same clock number.
        sql("delete from t_import_file where file_name_=?", "fo" + n + ".xls");
    }
}
