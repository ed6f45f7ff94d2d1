package site.diteng.common.my.services;

public class DitengOss {
}
