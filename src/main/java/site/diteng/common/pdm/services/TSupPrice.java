package site.diteng.common.pdm.services;

public class TSupPrice {
}
