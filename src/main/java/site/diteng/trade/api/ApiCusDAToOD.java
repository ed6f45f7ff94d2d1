package site.diteng.trade.api;

public class ApiCusDAToOD {
}
