package site.diteng.common.api.taobao;

public class LogisticsBrowserPrint {
}
