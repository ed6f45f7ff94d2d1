package site.diteng.common.ap.services.book;

public class APAmountBook {
}
