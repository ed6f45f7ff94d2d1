package site.diteng.common.pur.services;

public class CreatePur {
}
