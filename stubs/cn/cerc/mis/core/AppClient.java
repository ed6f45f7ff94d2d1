// Stand-in for the framework's client information (cn.cerc.mis.core.AppClient): which kind of device
// sends the request. A "device" request parameter (pc, phone, android, iphone, weixin) sets it and is
// kept in the HTTP session; otherwise a mobile User-Agent means phone.
package cn.cerc.mis.core;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

public class AppClient {
    public static final String PC = "pc";
    public static final String PHONE = "phone";
    private static final String KEY = "device";

    private final String device;

    public AppClient(HttpServletRequest request) {
        this.device = readDevice(request);
    }

    private static String readDevice(HttpServletRequest request) {
        if (request == null)
            return PC;
        String value = request.getParameter(KEY);
        HttpSession session = request.getSession(false);
        if (value != null && !"".equals(value)) {
            if (session != null)
                session.setAttribute(KEY, value);
            return value;
        }
        if (session != null && session.getAttribute(KEY) != null)
            return session.getAttribute(KEY).toString();
        String agent = request.getHeader("User-Agent");
        if (agent != null && (agent.contains("Mobile") || agent.contains("Android") || agent.contains("iPhone")))
            return PHONE;
        return PC;
    }

    public String getDevice() {
        return device;
    }

    public boolean isPhone() {
        return PHONE.equals(device) || "android".equals(device) || "iphone".equals(device)
                || "weixin".equals(device);
    }
}
