package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;

class TAppTranODTest extends ProgramTest {
    static final String CUS = "ODT01";

    @BeforeEach
    void data() {
        sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, CUS);
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_) values (?,?,'订单客户','订单测试客户')", CORP_NO, CUS);
        for (String part : new String[] { "ODT-P1", "ODT-P2" }) {
            sql("delete from PartInfo where CorpNo_=? and Code_=?", CORP_NO, part);
            sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,OutUP_) values (?,?,'测试品','个',10)", CORP_NO, part);
        }
    }

    /** A sales order with the two lines, as the order page sends it. */
    static DataSet order() {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("CusCode_", CUS).setValue("WHCode_", "仓库").setValue("Remark_", "测试订单");
        dataIn.append().setValue("PartCode_", "ODT-P1").setValue("Num_", 2).setValue("OriUP_", 10)
                .setValue("OriAmount_", 20).setValue("Discount_", 1);
        dataIn.append().setValue("PartCode_", "ODT-P2").setValue("Num_", 3).setValue("OriUP_", 5)
                .setValue("OriAmount_", 15).setValue("Discount_", 1);
        return dataIn;
    }

    @Test
    void appendWritesHeadAndLinesUnderANewNumber() throws Exception {
        DataSet out = service("TAppTranOD_append", order());
        assertTrue(out.state() > 0, out.message());
        String tbNo = out.head().getString("TBNo_");
        assertTrue(tbNo.startsWith("OD"), tbNo);
        MysqlQuery head = new MysqlQuery(handle());
        head.add("select h.Status_,h.CusCode_,count(b.It_) as Lines_,sum(b.OriAmount_) as Amount_ from OrdH h");
        head.add("inner join OrdB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        head.add("where h.CorpNo_='%s' and h.TBNo_='%s' group by h.TBNo_", CORP_NO, tbNo);
        head.openReadonly();
        assertEquals(CUS, head.getString("CusCode_"));
        assertEquals(0, head.getInt("Status_"));
        assertEquals(2, head.getInt("Lines_"));
        assertEquals(35, head.getDouble("Amount_"));
        assertFalse(tbNo.equals(service("TAppTranOD_append", order()).head().getString("TBNo_")));
    }

    @Test
    void appendRefusesAnUnknownCustomer() throws Exception {
        DataSet dataIn = order();
        dataIn.head().setValue("CusCode_", "NOSUCH");
        DataSet out = service("TAppTranOD_append", dataIn);
        assertTrue(out.state() <= 0);
        assertEquals("客户代码不存在，请检查您的输入或退出系统再试一次！", out.message());
    }
}
