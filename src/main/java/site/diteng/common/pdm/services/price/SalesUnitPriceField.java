package site.diteng.common.pdm.services.price;

public class SalesUnitPriceField {
}
