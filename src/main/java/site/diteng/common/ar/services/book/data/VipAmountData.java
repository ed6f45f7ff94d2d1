package site.diteng.common.ar.services.book.data;

public class VipAmountData {
}
