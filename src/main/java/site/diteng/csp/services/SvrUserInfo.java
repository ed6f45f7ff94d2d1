/*
 * Reads the user accounts of table userinfo. userList gives the signed-in corp's users with the
 * names of their role and department, narrowed by optional filters in the head. loadList looks one
 * user up by the corp and user code in the head. getCodeByName gives the codes of the users with a
 * given name.
 */
package site.diteng.csp.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiUserInfo;

/**
 * The platform's user accounts, kept in this program's table userinfo, with the names of their role
 * (roles) and department (dept).
 */
@Component
public class SvrUserInfo implements ApiUserInfo {

    @Override
    public DataSet userList(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select u.Code_,u.Name_,u.Enabled_,u.AccountType_,u.Salesman_,u.Mobile_,u.QQ_,u.RoleCode_,");
        query.add("r.Name_ as RoleName,u.DeptCode_,d.Name_ as DeptName_ from %s u", "userinfo");
        // These are left joins, so users without a matching role or department are still listed,
        // with an empty RoleName or DeptName_.
        query.add("left join %s r on r.Code_=u.RoleCode_", "roles");
        query.add("left join %s d on d.CorpNo_=u.CorpNo_ and d.Code_=u.DeptCode_", "dept");
        SqlWhere where = query.addWhere().eq("u.CorpNo_", handle.getCorpNo());
        // Each of these filters applies only when the head carries the value; an empty head lists
        // every user of the corp.
        if (headIn.hasValue("Enabled_"))
            where.eq("u.Enabled_", headIn.getBoolean("Enabled_"));
        if (headIn.hasValue("AccountType_"))
            where.eq("u.AccountType_", headIn.getInt("AccountType_"));
        if (headIn.hasValue("Salesman_"))
            where.eq("u.Salesman_", headIn.getBoolean("Salesman_"));
        // The text is searched for anywhere in the code or the name. The AND group keeps the or
        // inside it, so the corp filter and the other filters still apply to both matches.
        if (headIn.hasValue("SearchText_"))
            where.AND().like("u.Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("u.Name_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        query.add("order by u.Code_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    @Override
    public DataSet loadList(IHandle handle, DataSet dataIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,Code_,Name_ from %s", "userinfo");
        // The corp and the user come from the head, not from the handle, so this can look up users
        // of another corp.
        query.addWhere().eq("CorpNo_", dataIn.head().getString("CorpNo_"))
                .eq("Code_", dataIn.head().getString("UserCode_")).build();
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    @Override
    public DataSet getCodeByName(IHandle handle, DataSet dataIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_ from %s", "userinfo");
        query.addWhere().eq("CorpNo_", dataIn.head().getString("CorpNo_"))
                .eq("Name_", dataIn.head().getString("Name_")).build();
        query.add("order by Code_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
