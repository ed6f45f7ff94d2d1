package site.diteng.common.custom.plugin;

public class Plugin_TAppTranDA_UpdateStatus1 {
}
