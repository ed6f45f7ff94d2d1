package site.diteng.common.ar.utils;

public class ArBook {
}
