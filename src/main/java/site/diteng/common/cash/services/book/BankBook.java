package site.diteng.common.cash.services.book;

public class BankBook {
}
