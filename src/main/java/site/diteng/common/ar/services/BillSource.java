package site.diteng.common.ar.services;

public class BillSource {
}
