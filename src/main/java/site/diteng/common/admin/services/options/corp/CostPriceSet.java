package site.diteng.common.admin.services.options.corp;

public class CostPriceSet {
}
