package site.diteng.csp.api;

public class ApiLinkCard2 {
}
