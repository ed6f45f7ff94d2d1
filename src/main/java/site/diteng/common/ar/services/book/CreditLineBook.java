package site.diteng.common.ar.services.book;

public class CreditLineBook {
}
