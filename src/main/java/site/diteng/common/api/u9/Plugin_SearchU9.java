package site.diteng.common.api.u9;

public class Plugin_SearchU9 {
}
