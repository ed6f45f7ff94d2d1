package site.diteng.common.api.u8;

public class Plugin_SearchU8 {
}
