/*
 * Starts the Spring Boot application and replaces its embedded Tomcat factory so that the web
 * app's naming resources carry a DataSource entry. Two overrides work together on that factory.
 * getTomcatWebServer switches JNDI naming on before the server object is built. postProcessContext
 * then registers the resource, which HikariCP's JNDI factory turns into a pool. The JDBC URL, user
 * name and password come from the spring.datasource properties.
 */
package lordaro;

import lordaro.support.Constants;

import javax.sql.DataSource;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

@SpringBootApplication
public class Application {

  public static void main(String[] args) {
    SpringApplication.run(Application.class, args);
  }

  /**
   * Embedded Tomcat with naming on, binding jdbc/workflow as a HikariCP pool built from the
   * spring.datasource settings.
   */
  @Bean
  public TomcatServletWebServerFactory tomcatServletWebServerFactory(Environment environment) {
    return new TomcatServletWebServerFactory() {
      @Override
      protected TomcatWebServer getTomcatWebServer(Tomcat tomcat) {
        // Embedded Tomcat starts with naming disabled, so without this call the resource added in
        // postProcessContext would never be bound into a JNDI context that lookups can reach.
        tomcat.enableNaming();
        return super.getTomcatWebServer(tomcat);
      }

      @Override
      protected void postProcessContext(Context context) {
        ContextResource resource = new ContextResource();
        resource.setName(Constants.DATASOURCE_NAME);
        resource.setType(DataSource.class.getName());
        resource.setProperty("factory", "com.zaxxer.hikari.HikariJNDIFactory");
        // getRequiredProperty throws when spring.datasource.url is unset, so startup fails early.
        // User name and password instead fall back to empty strings.
        resource.setProperty("jdbcUrl", environment.getRequiredProperty("spring.datasource.url"));
        resource.setProperty("username", environment.getProperty("spring.datasource.username", ""));
        resource.setProperty("password", environment.getProperty("spring.datasource.password", ""));
        // The resource is only declared here; Tomcat calls the factory named above to create the
        // pool when it binds the web app's naming context.
        context.getNamingResources().addResource(resource);
      }
    };
  }

}
