package site.diteng.common.accounting.config;

public class AccBaseFactory {
}
