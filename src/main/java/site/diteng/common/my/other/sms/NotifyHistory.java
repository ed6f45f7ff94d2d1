package site.diteng.common.my.other.sms;

public class NotifyHistory {
}
