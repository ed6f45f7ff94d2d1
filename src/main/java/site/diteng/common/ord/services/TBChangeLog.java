package site.diteng.common.ord.services;

public class TBChangeLog {
}
