package site.diteng.common.admin.config;

public class StdCommon {
}
