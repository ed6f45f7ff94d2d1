package site.diteng.common.ap.utils;

public class ApBook {
}
