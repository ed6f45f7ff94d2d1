package site.diteng.common.accounting.services.book.data;

public class ObjTypeAmountData {
}
