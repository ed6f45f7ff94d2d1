package site.diteng.common.admin.other;

/**
 * The status of a document (0 草稿, 1 生效, 2 签核中, 3 审核中, -1 作废): its name and the image the
 * pages show for it.
 */
public class TBStatus {
    private final int status;

    public TBStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return switch (status) {
        case 1 -> "生效";
        case 2 -> "签核中";
        case 3 -> "审核中";
        case -1 -> "作废";
        // Any other value, 0 included, is named 草稿.
        default -> "草稿";
        };
    }

    public String getImage() {
        // No mapping is applied: -1 gives "images/status/status-1.png", so every status needs its
        // own image file.
        return "images/status/status" + status + ".png";
    }

    /** The status as the pages' script takes it. */
    @Override
    public String toString() {
        return String.valueOf(status);
    }
}
