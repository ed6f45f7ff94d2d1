/*
 * Keeps QR code data in table t_qrcode so that a short code can later be turned back into the data
 * it stands for. create appends one row under a new code and answers with that code. download
 * looks the code up, turns away a code that is missing or expired, adds one to the row's scan
 * count, and answers with the stored fields. The table is the only state the two methods share, so
 * a code can be downloaded only after create has stored it.
 */
package site.diteng.csp.api;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The QR code service of the platform, kept in this program (table t_qrcode): create stores the data
 * under a new code, download gives the data of a code that has not expired and counts the scan.
 */
@Component
public class QRCodeLocal implements ApiQRCode {

    @Override
    public DataSet create(IHandle handle, DataRow headIn) {
        // 30 characters: the length of the columns that keep a document's code (transah.QRCode_)
        String code = Utils.newGuid().replace("-", "").replace("{", "").replace("}", "").substring(0, 30);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_qrcode");
        // A maximum of 0 opens an empty result set, so append adds a new row without first loading
        // the whole table.
        query.setMaximum(0);
        query.open();
        query.append();
        // A corp named in the head takes priority; without one, the code belongs to the signed-in
        // corp.
        query.setValue("CorpNo_", headIn.hasValue("CorpNo_") ? headIn.getString("CorpNo_") : handle.getCorpNo());
        query.setValue("Code_", code);
        query.setValue("Data_", headIn.getString("Data_"));
        query.setValue("Name_", headIn.getString("Name_"));
        // When no expiration is given, the column stays empty, and download treats an empty
        // expiration as a code that never expires.
        if (headIn.hasValue("ExpirationTime_"))
            query.setValue("ExpirationTime_", headIn.getDatetime("ExpirationTime_"));
        query.setValue("IsLong_", headIn.getBoolean("IsLong_"));
        query.setValue("Order_", headIn.getString("Order_"));
        query.setValue("Class_", headIn.getString("Class_"));
        // The count starts at zero, and each successful download adds one.
        query.setValue("ScanNum_", 0);
        query.post();
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("code_", code);
        return dataOut.setOk();
    }

    @Override
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_qrcode");
        query.addWhere().eq("Code_", headIn.getString("code_")).build();
        query.open();
        // An unknown code, or no code in the head at all, finds no row and gets the not-found
        // error.
        if (query.eof())
            return new DataSet().setMessage("二维码不存在").setError();
        Datetime expiration = query.getDatetime("ExpirationTime_");
        // An expiration in the past is rejected: a code that expired yesterday compares below now
        // and gets the expired error.
        if (!expiration.isEmpty() && expiration.compareTo(new Datetime()) < 0)
            return new DataSet().setMessage("二维码已过期").setError();
        // The scan is counted before the answer is built, so the first download of a new code
        // answers scan_num_ 1.
        query.edit();
        query.setValue("ScanNum_", query.getInt("ScanNum_") + 1);
        query.post();
        DataSet dataOut = new DataSet();
        dataOut.append()
                .setValue("code_", query.getString("Code_"))
                .setValue("corp_no_", query.getString("CorpNo_"))
                .setValue("data_", query.getString("Data_"))
                .setValue("name_", query.getString("Name_"))
                .setValue("class_", query.getString("Class_"))
                .setValue("scan_num_", query.getInt("ScanNum_"));
        return dataOut.setOk();
    }
}
