package site.diteng.common.accounting.utils;

public class FinanceTools2 {
}
