package com.sytenix;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.core.AppDispatcher;

import jakarta.servlet.MultipartConfigElement;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the program: the Spring context over the module, the common module and the framework, and
 * the web server on the port of setting http.port, handing every request to the dispatcher.
 */
public class ServerMain {

    /**
     * The program's Spring context, as the server uses it. Tests pass the profile "test" to leave out
     * the scheduled tasks.
     */
    public static AnnotationConfigApplicationContext createContext(String... profiles) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Profiles must be set before refresh, because beans are chosen while the context
        // refreshes; a profile set afterwards would not leave anything out.
        context.getEnvironment().setActiveProfiles(profiles);
        // This program, the common module and the framework are all scanned, so their components
        // share this one context.
        context.scan("com.sytenix", "site.diteng", "cn.cerc");
        context.refresh();
        // Closes the context, and so its beans and scheduled tasks, when the JVM exits.
        context.registerShutdownHook();
        return context;
    }

    /** Starts the web server on port (0: a free port), every request handed to the dispatcher. */
    public static Server startServer(int port) throws Exception {
        // With port 0 the connector binds a free port, which is known only after start().
        Server server = new Server(port);
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        ServletHolder dispatcher = new ServletHolder(new AppDispatcher());
        // uploads (multipart/form-data) are kept in the system's temporary directory
        dispatcher.getRegistration().setMultipartConfig(
                new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        // Mapped to "/", so the dispatcher receives every path of the context.
        handler.addServlet(dispatcher, "/");
        server.setHandler(handler);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // The context is created before the server, so the first request already finds every bean.
        createContext();
        // Defaults to 8080; a non-numeric http.port stops startup with a NumberFormatException.
        startServer(Integer.parseInt(ServerConfig.getProperty("http.port", "8080"))).join();
    }
}
