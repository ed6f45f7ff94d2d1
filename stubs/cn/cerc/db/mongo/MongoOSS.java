// Stand-in for the framework's MongoOSS.
package cn.cerc.db.mongo;

public class MongoOSS {

    /** Removes the stored file at url (its row in table oss_file). */
    public static void delete(String url) {
        if (url == null || url.isEmpty())
            return;
        cn.cerc.db.mysql.MysqlServer.execute("delete from oss_file where url_=?", url);
    }
}
