/*
 * Drives the small order tool pages through their URLs and checks the returned HTML for expected
 * messages, values and links. Tests that need a retail draft first write one through ShoppingImpl
 * bound to the test session, and the discount reason page is then expected to link back to that
 * draft. Subjects and product codes are built from System.nanoTime so reruns do not collide, and
 * the cash duty row is removed in a finally block.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.SpringBean;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;

/** Discount reasons, the yearly rebate range, cash duties and barcode scanning. */
class OrdToolPagesTest extends ProgramTest {

    @Test
    void addListAndDeleteReason() throws Exception {
        // the page is opened from the retail draft the user is editing: it links back to it
        ShoppingImpl shop = SpringBean.get(ShoppingImpl.class);
        // Binds the shopping service to this test's session, so the draft written next belongs to
        // the user the pages are requested as.
        shop.setSession(handle().getSession());
        shop.write(TBType.BE, "BE8B0001", 1);

        // A unique subject lets the new row be found in the list and its absence proven after
        // deletion.
        String subject = "R" + System.nanoTime();
        String page = post("/forms/TFrmDiscReason.append", "subject", subject);
        assertTrue(page.contains(subject) && page.contains("TFrmTranBE.modify?tbNo=BE8B0001"), page);
        // DOTALL lets the lazy .*? cross line breaks between the subject cell and the first delete
        // link after it, so group 1 is this row's uid.
        Matcher m = Pattern.compile("<td>" + subject + "</td>.*?TFrmDiscReason\\.delete\\?uid=(\\d+)", Pattern.DOTALL).matcher(page);
        assertTrue(m.find(), page);
        page = get("/forms/TFrmDiscReason.delete?uid=" + m.group(1));
        assertFalse(page.contains(subject), page);
    }

    @Test
    void yearRebateRangeIsSavedAndChecked() throws Exception {
        // A single month without a range must be refused with the format message before a valid
        // range is saved.
        String page = post("/forms/FrmYearRebate.set", "opera", "save", "Value_", "202601");
        assertTrue(page.contains("设置格式不正确"), page);
        page = post("/forms/FrmYearRebate.set", "opera", "save", "Value_", "202601-202612");
        assertTrue(page.contains("设置成功"), page);
        // Reading the page again shows the range was stored, not merely echoed in the save
        // response.
        assertTrue(get("/forms/FrmYearRebate.set").contains("value=\"202601-202612\""));
    }

    @Test
    void scanBarcodeFindsTheProduct() throws Exception {
        ShoppingImpl shop = SpringBean.get(ShoppingImpl.class);
        shop.setSession(handle().getSession());
        shop.write(TBType.BE, "BE8B0002", 0);
        // The modulo keeps the code to at most eight digits; the stored barcode is 69 plus the
        // code, so NO plus the code cannot match it.
        String code = "S" + (System.nanoTime() % 100000000L);
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Barcode_,ListUP_) values (?,?,?,'规','个',?,9)", CORP_NO,
                code, "扫" + code, "69" + code);
        String page = post("/forms/TWebScanBarcode", "submit", "1", "barcode", "69" + code);
        assertTrue(page.contains("扫" + code), page);
        page = post("/forms/TWebScanBarcode", "submit", "1", "barcode", "NO" + code);
        assertTrue(page.contains("商品条码NO" + code + "不存在"), page);
    }

    @Test
    void cashDutyIsOpened() throws Exception {
        // a duty is opened only when no retail draft of the corp is left open
        sql("update TranB2H set Status_=-1 where CorpNo_=? and TB_ in ('BE','AI') and Status_=0", CORP_NO);
        // InitAmount_ is the opening cash; the response carries the new duty's number in a TBNo_
        // field, matched as CT followed by digits.
        String page = post("/forms/TFrmCashDuty.append", "opera", "save", "InitAmount_", "100");
        Matcher m = Pattern.compile("name=\"TBNo_\" value=\"(CT\\d+)\"").matcher(page);
        assertTrue(m.find(), page);
        try {
            assertTrue(get("/forms/TFrmCashDuty").contains(m.group(1)));
        } finally {
            // Deleted even when the list check fails, so the opened duty does not remain in the
            // corp's data.
            sql("delete from cashdutyh where CorpNo_=? and TBNo_=?", CORP_NO, m.group(1));
        }
    }

    @Test
    void barcodeScanningAsksForAPhone() throws Exception {
        // Requested without a device parameter, the page answers only with a prompt to use a
        // phone.
        assertTrue(get("/forms/TWebTranBC").contains("请使用手机操作"));
    }
}
