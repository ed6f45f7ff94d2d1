package site.diteng.common.admin.config;

/**
 * Names of the document collections read through MongoQuery.
 */
public class MongoTable {

    /** Goods documents of a corp: corpNo_, partCode_, iconImage_ ... */
    public static String getPartInfo() {
        // One collection for all corps; documents tell corps apart by corpNo_.
        return "mongo_partinfo";
    }

    /** Customer documents of a corp */
    public static String getCusInfo() {
        return "mongo_cusinfo";
    }

    /** Customer part numbers/models of a corp's goods */
    public static String getCusPart() {
        return "mongo_cuspart";
    }

    /** Corp (book) documents: corpNo_, readme_ ... */
    public static String getBookInfo() {
        return "mongo_bookinfo";
    }

    /** Delivery (DE) document heads */
    public static String getTranDEH() {
        // These names are fixed; MongoQuery callers must use the same text.
        return "mongo_trandeh";
    }
}
