package site.diteng.common.accounting.services.book;

public class ObjTypeAmountBook {
}
