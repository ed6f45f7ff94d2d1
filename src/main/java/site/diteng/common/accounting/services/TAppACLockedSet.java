package site.diteng.common.accounting.services;

public class TAppACLockedSet {
}
