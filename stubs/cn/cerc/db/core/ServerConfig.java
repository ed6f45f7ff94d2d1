// Stand-in for the framework's settings reader (cn.cerc.db.core.ServerConfig): reads
// application.properties from the classpath; an environment variable named like the key in upper
// case with '.' as '_' (db.url -> DB_URL) overrides a setting.
package cn.cerc.db.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.springframework.stereotype.Component;

@Component
public class ServerConfig {
    private static final Properties properties = new Properties();

    static {
        try (InputStream in = ServerConfig.class.getClassLoader().getResourceAsStream("application.properties")) {
            if (in != null)
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("cannot read application.properties", e);
        }
    }

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    public static String getProperty(String key, String def) {
        String env = System.getenv(key.toUpperCase().replace('.', '_').replace('-', '_'));
        if (env != null)
            return env;
        String sys = System.getProperty(key);
        if (sys != null)
            return sys;
        return properties.getProperty(key, def);
    }

    public String getString(String key, String def) {
        return getProperty(key, def);
    }

    /** The product line this server runs for (setting app.industry), "" when not set. */
    public String getIndustry() {
        return getProperty("app.industry", "");
    }
}
