package site.diteng.common.my.utils.sender;

public class MVNoticeSender {
}
