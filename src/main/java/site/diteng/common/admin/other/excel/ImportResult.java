package site.diteng.common.admin.other.excel;

/**
 * The outcome of importing one row: success flag, the key (UID_) of the saved record and a message.
 */
public class ImportResult {
    private boolean success;
    private final int uid;
    private final String message;

    public ImportResult(boolean success, int uid, String message) {
        this.success = success;
        this.uid = uid;
        this.message = message;
    }

    public static ImportResult succeed(int uid, String message) {
        return new ImportResult(true, uid, message);
    }

    public static ImportResult fail(String message) {
        // A failed row has no saved record, so its uid is 0.
        return new ImportResult(false, 0, message);
    }

    /** Marks this result as failed. */
    public ImportResult fail() {
        // This changes this object and returns it, so a success can be turned into a failure in
        // one expression.
        this.success = false;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getUid() {
        return uid;
    }

    public String getMessage() {
        return message;
    }
}
