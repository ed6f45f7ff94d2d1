package site.diteng.common.api.taobao.qimen;

public class QimenOrderAction {
}
