package site.diteng.common.ap.services.book.data;

public class APAmountData {
}
