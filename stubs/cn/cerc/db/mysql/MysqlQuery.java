// Stand-in for the framework's MySQL query (cn.cerc.db.mysql.MysqlQuery): a SqlQuery on the MariaDB
// database of the settings (see SqlQuery for how it reads and writes).
package cn.cerc.db.mysql;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;

public class MysqlQuery extends SqlQuery {
    private static final long serialVersionUID = 1L;

    public MysqlQuery() {
        super();
    }

    public MysqlQuery(IHandle handle) {
        super(handle);
    }

    @Override
    public MysqlQuery open() {
        return (MysqlQuery) super.open();
    }

    @Override
    public MysqlQuery openReadonly() {
        return (MysqlQuery) super.openReadonly();
    }

    @Override
    public MysqlQuery add(String text) {
        return (MysqlQuery) super.add(text);
    }

    @Override
    public MysqlQuery add(String format, Object... args) {
        return (MysqlQuery) super.add(format, args);
    }

    @Override
    public MysqlQuery setMaximum(int maximum) {
        return (MysqlQuery) super.setMaximum(maximum);
    }

    @Override
    public MysqlQuery clear() {
        return (MysqlQuery) super.clear();
    }

    @Override
    public MysqlQuery attach(String sqlText) {
        return (MysqlQuery) super.attach(sqlText);
    }
}
