package site.diteng.common.cash.services.book.data;

public class BankData {
}
