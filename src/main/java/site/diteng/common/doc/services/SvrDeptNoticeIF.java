package site.diteng.common.doc.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlServer;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

/** Department notices (IF, table t_dept_notice_h): a notice to the departments about a source document. */
@Component
public class SvrDeptNoticeIF {

    /** headIn TBNo_, TB_ of the source document: creates its notice, head tb_no_ the notice number. */
    public DataSet createIF(IHandle handle, DataRow headIn) {
        // An empty source number is refused before a notice number is taken.
        String srcNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(srcNo))
            return new DataSet().setError().setMessage(Lang.as("单号不允许为空！"));
        // Takes a new IF number and uses it as the notice's tb_no_.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.IF);
        // Every notice starts as draft (status_ 0), dated today and created by the current user.
        // TB_ is stored as given.
        MysqlServer.execute("insert into t_dept_notice_h (corp_no_,tb_no_,tb_date_,src_tb_,src_no_,status_,"
                + "create_user_) values (?,?,?,?,?,0,?)", handle.getCorpNo(), tbNo, new FastDate().getDate(),
                headIn.getString("TB_"), srcNo, handle.getUserCode());
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }
}
