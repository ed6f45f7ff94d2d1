// Stand-in for the framework's application setup: scheduled tasks (@Scheduled) run, except when the
// Spring profile "test" is active (tests build the context without them, see ServerMain.createContext).
package cn.cerc.mis.core;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
@Profile("!test")
public class AppConfig {
}
