package site.diteng.common.stock.services;

public class TAppPartStock {
}
