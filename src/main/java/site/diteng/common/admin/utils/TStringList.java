package site.diteng.common.admin.utils;

public class TStringList {
}
