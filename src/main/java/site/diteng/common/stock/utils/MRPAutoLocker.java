package site.diteng.common.stock.utils;

/** Its simple name is the lock group shared by MRP runs and the order changes that must not overlap them. */
public class MRPAutoLocker {
}
