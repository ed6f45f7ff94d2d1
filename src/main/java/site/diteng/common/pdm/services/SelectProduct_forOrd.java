package site.diteng.common.pdm.services;

public class SelectProduct_forOrd {
}
