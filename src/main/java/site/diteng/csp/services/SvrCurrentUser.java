package site.diteng.csp.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiCurrentUser;

/** The sign-ins of the corp's users (Account_), kept in this program (table csp_current_user). */
@Component
public class SvrCurrentUser implements ApiCurrentUser {

    /** The sign-ins that began within the login dates or ended within the logout dates of the head. */
    @Override
    public DataSet userLoginSearchv2(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Account_,LoginTime_,LogoutTime_ from %s", "csp_current_user");
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
        // The two date ranges sit in one group joined to the corp filter by AND, with OR only
        // between the ranges.
        SqlWhere dates = where.AND();
        // toDayStart and toDayEnd make both ends whole days, so a range from day 1 to day 3 runs
        // from day 1's start to day 3's end.
        dates.between("LoginTime_", headIn.getFastDate("loginDateFrom_").toDayStart(),
                headIn.getFastDate("loginDateTo_").toDayEnd());
        dates.or().between("LogoutTime_", headIn.getFastDate("logoutDateFrom_").toDayStart(),
                headIn.getFastDate("logoutDateTo_").toDayEnd());
        where.build();
        query.add("order by LoginTime_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
