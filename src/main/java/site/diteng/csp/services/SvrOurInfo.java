/*
 * Reads and changes the corps' registration rows in OurInfo. download gives the row of one corp
 * number, and batchDownload gives a few columns for a comma-separated list of corps.
 * DownloadSingle runs download for the signed-in corp and moves that row into the answer's head.
 * Modify writes the fields of the head onto the signed-in corp's row. getIndustryCorpNos lists the
 * corps of one industry.
 */
package site.diteng.csp.services;

import java.util.Arrays;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiOurInfo;

/** The corps' registrations of the platform, kept in this program's table OurInfo. */
@Component
public class SvrOurInfo implements ApiOurInfo {

    @Override
    public DataSet download(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "OurInfo");
        query.addWhere().eq("CorpNo_", corpNo).build();
        query.openReadonly();
        // A missing corp gets only a message and is never marked with setOk; DownloadSingle relies
        // on this through isFail.
        if (query.eof())
            return new DataSet().setMessage(String.format(Lang.as("帐套 %s 不存在"), corpNo));
        return new DataSet().appendDataSet(query).setOk();
    }

    @Override
    public DataSet batchDownload(IHandle handle, String corpNos) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,ShortName_,Name_ from %s", "OurInfo");
        // Each name is trimmed, so "A01, B02" looks up A01 and B02; an empty string gives one
        // empty name.
        query.addWhere().in("CorpNo_", Arrays.stream(corpNos.split(",")).map(String::trim).toList()).build();
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    @Override
    public DataSet DownloadSingle(IHandle handle, DataSet dataIn) {
        DataSet ds = download(handle, handle.getCorpNo());
        if (ds.isFail())
            return ds;
        DataSet dataOut = new DataSet();
        // Copies the current row of the download into the head, so the caller reads the fields
        // there instead of in records.
        dataOut.head().copyValues(ds.current());
        return dataOut.setOk();
    }

    /** Changes the signed-in corp's registration to the fields of the head that OurInfo has. */
    @Override
    public DataSet Modify(IHandle handle, DataSet dataIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "OurInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.open();
        if (query.eof())
            return new DataSet().setMessage(String.format(Lang.as("帐套 %s 不存在"), handle.getCorpNo()));
        // A ShortName_ made only of spaces is rejected; when the head has no ShortName_, the
        // stored one stays as it is.
        if (dataIn.head().hasValue("ShortName_") && "".equals(dataIn.head().getString("ShortName_").trim()))
            return new DataSet().setMessage(Lang.as("公司简称不允许为空！"));
        query.edit();
        for (String field : dataIn.head().fields().names()) {
            // UID_ and CorpNo_ are never overwritten, so the row keeps its key and its corp; head
            // fields that OurInfo lacks are skipped.
            if (!"UID_".equals(field) && !"CorpNo_".equals(field) && query.fields().exists(field))
                query.setValue(field, dataIn.head().getValue(field));
        }
        query.post();
        return new DataSet().setOk();
    }

    @Override
    public DataSet getIndustryCorpNos(IHandle handle, String industry) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,ShortName_ from %s", "OurInfo");
        query.addWhere().eq("Industry_", industry).build();
        query.add("order by CorpNo_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
