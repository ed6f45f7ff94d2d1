package site.diteng.csp.api;

public interface ApiSendPrint {
}
