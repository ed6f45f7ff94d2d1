// Stand-in for the framework's MongoOSS.
package cn.cerc.db.mongo;

public class MongoOSS {
    private static final java.util.Map<String, byte[]> staged = new java.util.concurrent.ConcurrentHashMap<>();

    /** Keeps the content at path (metadata, when given, is not kept); delete(path) drops it. */
    public static void upload(String path, java.io.InputStream input, java.util.Map<String, String> metadata)
            throws java.io.IOException {
        staged.put(path, input.readAllBytes());
    }

    public static byte[] get(String path) {
        return staged.get(path);
    }

    /** Removes the stored file at url (its row in table oss_file). */
    public static void delete(String url) {
        if (url == null || url.isEmpty())
            return;
        staged.remove(url);
        cn.cerc.db.mysql.MysqlServer.execute("delete from oss_file where url_=?", url);
    }
}
