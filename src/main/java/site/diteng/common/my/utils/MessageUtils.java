package site.diteng.common.my.utils;

public class MessageUtils {
}
