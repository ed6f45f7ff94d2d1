// Stand-in for the framework's database kinds (cn.cerc.db.core.SqlServerType).
package cn.cerc.db.core;

public enum SqlServerType {
    Mysql, Mssql, Sqlite;
}
