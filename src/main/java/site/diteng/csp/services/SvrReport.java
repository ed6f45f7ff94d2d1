package site.diteng.csp.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import site.diteng.csp.api.ApiReport;

/**
 * The platform's report records, kept in this program: the document each user printed last (table
 * report_last_print), the print counts (column PrintTimes_ of the document's own table) and the
 * quick-print settings of the report classes (table report_fast_print).
 */
@Component
public class SvrReport implements ApiReport {

    @Override
    public DataSet SaveLastReport(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        // A repeat for the same key updates Data_TBNo_ and UpdateDate_ instead of adding a row.
        MysqlServer.execute("insert into report_last_print (CorpNo_,UserCode_,Data_Table_,Data_TBNo_) values (?,?,?,?) "
                + "on duplicate key update Data_TBNo_=?, UpdateDate_=now()", handle.getCorpNo(), handle.getUserCode(),
                headIn.getString("Data_Table"), headIn.getString("Data_TBNo"), headIn.getString("Data_TBNo"));
        return new DataSet().setOk();
    }

    /**
     * Adds one to PrintTimes_ of the row of table Data_Table whose TBNo_ is Data_TBNo in the signed-in
     * corp; the other fields of the head (e.g. PrintCWAccount_) pick the row further.
     */
    @Override
    public DataSet MultPrintTimes(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        String table = headIn.getString("Data_Table");
        // The table name goes into the SQL text, so only a letter followed by letters, digits or
        // underscores is accepted; any other name answers a message.
        if (!isName(table))
            return new DataSet().setMessage(String.format(Lang.as("报表数据表 %s 不正确"), table));
        StringBuilder sql = new StringBuilder("update " + table + " set PrintTimes_=PrintTimes_+1 where CorpNo_=? and TBNo_=?");
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo(), headIn.getString("Data_TBNo")));
        // Head fields starting with Data_ give the table and the number. Every other field adds an
        // equality condition, e.g. PrintCWAccount_ adds "and PrintCWAccount_=?".
        for (String field : headIn.fields().names()) {
            if (field.startsWith("Data_"))
                continue;
            // Field names also go into the SQL text and are checked the same way.
            if (!isName(field))
                return new DataSet().setMessage(String.format(Lang.as("报表数据栏位 %s 不正确"), field));
            sql.append(" and ").append(field).append("=?");
            params.add(headIn.getValue(field));
        }
        // Count_ is the number of rows changed, zero when no row matched.
        int count = MysqlServer.execute(sql.toString(), params.toArray());
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Count_", count);
        return dataOut.setOk();
    }

    @Override
    public DataSet FastPrintReport(IHandle handle, DataSet dataIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select DeviceName_,RptHead_,Parems_ from %s", "report_fast_print");
        // Only the signed-in corp's settings are read; head ReportClass is matched against column
        // ReportClass_.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("ReportClass_", dataIn.head().getString("ReportClass"))
                .build();
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * Accepts a letter followed by letters, digits or underscores, e.g. PrintTimes_, but not 1a or
     * a-b.
     */
    private static boolean isName(String name) {
        return name.matches("[A-Za-z][A-Za-z0-9_]*");
    }
}
