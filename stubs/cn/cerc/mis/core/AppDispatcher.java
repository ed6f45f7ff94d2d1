// Stand-in for the framework's request dispatcher: one servlet for the whole site.
//   /forms/<Form>[.<method>]       the form bean named after the class (Spring prototype), request,
//                                  response and session set, _call(method); its page writes the answer,
//                                  "redirect:<url>" is sent as a redirect, other text is written as is
//   /services/<Service>.<method>   dataIn = posted DataSet JSON (parameter "dataIn", or the request body);
//                                  answer = dataOut JSON {"state":..,"message":..,"head":..,"body":..}
//   /login, /logout                the plain sign-in stand-in (corp number + user code), see SignIn
//   /images/<name>.png             the image of that name among the program's resources (images/)
//   /                              to the sales module page
// The HTTP session (cookie) keeps corp_no, user_code and user_name. Forms and services need a signed-in
// user unless marked @Permission("guest"), and the user must hold their @Permission (SecurityPolice).
package cn.cerc.mis.core;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.security.CustomSession;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.SignIn;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

public class AppDispatcher extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(AppDispatcher.class);
    public static final String HOME = "/forms/TOrd";

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding("UTF-8");
        String path = request.getRequestURI().substring(request.getContextPath().length());
        if (path.startsWith("/forms/"))
            doForm(request, response, path.substring("/forms/".length()));
        else if (path.startsWith("/services/"))
            doService(request, response, path.substring("/services/".length()));
        else if ("/login".equals(path))
            doLogin(request, response);
        else if ("/logout".equals(path)) {
            HttpSession session = request.getSession(false);
            if (session != null)
                session.invalidate();
            response.sendRedirect(request.getContextPath() + "/login");
        } else if (path.matches("/images/\\w+\\.png") && getClass().getResource(path) != null) {
            response.setContentType("image/png");
            try (var in = getClass().getResourceAsStream(path)) {
                in.transferTo(response.getOutputStream());
            }
        } else if ("/".equals(path) || "".equals(path))
            response.sendRedirect(request.getContextPath() + HOME);
        else
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /** The session of this request: the signed-in corp and user, the request and the response. */
    public static ISession createSession(HttpServletRequest request, HttpServletResponse response) {
        CustomSession session = new CustomSession();
        HttpSession http = request.getSession(false);
        if (http != null) {
            for (String key : new String[] { ISession.CORP_NO, ISession.USER_CODE, ISession.USER_NAME })
                session.setProperty(key, http.getAttribute(key));
            session.setProperty(ISession.TOKEN, http.getId());
        }
        session.setProperty(ISession.REQUEST, request);
        session.setProperty(ISession.RESPONSE, response);
        return session;
    }

    private void doForm(HttpServletRequest request, HttpServletResponse response, String target) throws IOException {
        String formId = target.contains(".") ? target.substring(0, target.indexOf('.')) : target;
        String funcId = target.contains(".") ? target.substring(target.indexOf('.') + 1) : "";
        Object bean;
        try {
            bean = "".equals(formId) ? null : SpringBean.context().getBean(Application.beanName(formId));
        } catch (NoSuchBeanDefinitionException e) {
            bean = null;
        }
        if (!(bean instanceof IForm form)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "找不到页面 " + formId);
            return;
        }
        ISession session = createSession(request, response);
        form.setId(formId);
        form.setRequest(request);
        form.setResponse(response);
        form.setSession(session);
        if (!SecurityPolice.isGuest(form.getClass())) {
            if (!session.logon()) {
                String back = request.getRequestURI()
                        + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
                response.sendRedirect(request.getContextPath() + "/login?back="
                        + URLEncoder.encode(back, StandardCharsets.UTF_8));
                return;
            }
            if (!SecurityPolice.check(form, form.getClass())) {
                sendMessage(response, HttpServletResponse.SC_FORBIDDEN, "权限不足，您不能使用 " + formId);
                return;
            }
        }
        response.setContentType("text/html;charset=utf-8");
        try {
            String result = form._call(funcId);
            if (result == null)
                return;
            if (result.startsWith(RedirectPage.PREFIX))
                response.sendRedirect(result.substring(RedirectPage.PREFIX.length()));
            else
                response.getWriter().print(result);
        } catch (NoSuchMethodException e) {
            sendMessage(response, HttpServletResponse.SC_NOT_FOUND, "找不到页面 " + target);
        } catch (PassportCheckException e) {
            sendMessage(response, HttpServletResponse.SC_FORBIDDEN, e.getMessage());
        } catch (Exception e) {
            log.error("form {} failed", target, e);
            sendMessage(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        }
    }

    private void doService(HttpServletRequest request, HttpServletResponse response, String id) throws IOException {
        response.setContentType("application/json;charset=utf-8");
        DataSet dataIn = new DataSet();
        String json = request.getParameter("dataIn");
        if (json == null && !"GET".equals(request.getMethod()))
            json = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (json != null && !"".equals(json.trim()))
                dataIn.setJson(json);
        } catch (RuntimeException e) {
            writeService(response, HttpServletResponse.SC_BAD_REQUEST, "dataIn 不是有效的 DataSet JSON");
            return;
        }
        Handle handle = new Handle(createSession(request, response));
        Object bean;
        try {
            bean = ServiceCaller.getService(handle, id);
        } catch (NoSuchBeanDefinitionException e) {
            bean = null;
        }
        var method = bean == null ? null : ServiceCaller.getMethod(bean, id);
        if (method == null) {
            writeService(response, HttpServletResponse.SC_NOT_FOUND, "找不到服务 " + id);
            return;
        }
        boolean guest = SecurityPolice.isGuest(method)
                || (method.getAnnotation(cn.cerc.mis.security.Permission.class) == null
                        && SecurityPolice.isGuest(bean.getClass()));
        if (!guest) {
            if (!handle.getSession().logon()) {
                writeService(response, HttpServletResponse.SC_UNAUTHORIZED, "请先登录");
                return;
            }
            if (!SecurityPolice.check(handle, bean.getClass()) || !SecurityPolice.check(handle, method)) {
                writeService(response, HttpServletResponse.SC_FORBIDDEN, "权限不足，您不能执行 " + id);
                return;
            }
        }
        DataSet dataOut = ServiceCaller.call(handle, id, dataIn);
        response.getWriter().print(dataOut.json());
    }

    private static void writeService(HttpServletResponse response, int status, String message) throws IOException {
        response.setStatus(status);
        response.getWriter().print(new DataSet().setError().setMessage(message).json());
    }

    private void doLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String back = request.getParameter("back");
        if (back == null || !back.startsWith("/"))
            back = request.getContextPath() + HOME;
        String message = "";
        if ("POST".equals(request.getMethod())) {
            try {
                ISession session = SignIn.open(request.getParameter("corpNo"), request.getParameter("userCode"));
                HttpSession old = request.getSession(false);
                if (old != null)
                    old.invalidate();
                HttpSession http = request.getSession(true);
                for (String key : new String[] { ISession.CORP_NO, ISession.USER_CODE, ISession.USER_NAME })
                    http.setAttribute(key, session.getProperty(key));
                response.sendRedirect(back);
                return;
            } catch (SecurityException e) {
                message = e.getMessage();
            }
        }
        response.setContentType("text/html;charset=utf-8");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>登录</title></head><body>");
        out.println("<h1>登录</h1>");
        if (!"".equals(message))
            out.printf("<p class=\"message\">%s</p>%n", escape(message));
        out.println("<form method=\"post\" action=\"" + escape(request.getContextPath()) + "/login\">");
        out.printf("<input type=\"hidden\" name=\"back\" value=\"%s\">%n", escape(back));
        out.printf("<p><label>帐套代码 <input name=\"corpNo\" value=\"%s\"></label></p>%n",
                escape(valueOf(request.getParameter("corpNo"))));
        out.printf("<p><label>用户代码 <input name=\"userCode\" value=\"%s\"></label></p>%n",
                escape(valueOf(request.getParameter("userCode"))));
        out.println("<p><button type=\"submit\">登录</button></p></form></body></html>");
    }

    private static void sendMessage(HttpServletResponse response, int status, String message) throws IOException {
        if (response.isCommitted())
            return;
        response.resetBuffer();
        response.setStatus(status);
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().printf(
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><p class=\"message\">%s</p>"
                        + "<p><a href=\"/\">返回</a></p></body></html>",
                escape(message));
    }

    private static String valueOf(String text) {
        return text == null ? "" : text;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
