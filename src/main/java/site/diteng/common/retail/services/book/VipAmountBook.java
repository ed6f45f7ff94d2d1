package site.diteng.common.retail.services.book;

public class VipAmountBook {
}
