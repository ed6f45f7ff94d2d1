package site.diteng.csp.api;

public class ApiMenuSyncSet {
}
