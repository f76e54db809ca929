/*
 * Enables authorization checks and disables tenant checks on the Spring engine configuration
 * during pre-initialization, and serves as the starter's authorization configuration.
 */
package lordaro.plugin;

import org.camunda.bpm.engine.spring.SpringProcessEngineConfiguration;
import org.camunda.bpm.spring.boot.starter.configuration.CamundaAuthorizationConfiguration;
import org.camunda.bpm.spring.boot.starter.util.SpringBootProcessEnginePlugin;

public class CronAuthorizationConfiguration extends SpringBootProcessEnginePlugin implements CamundaAuthorizationConfiguration {

  @Override
  public void preInit(SpringProcessEngineConfiguration configuration) {
    configuration.setAuthorizationEnabled(true);
    configuration.setTenantCheckEnabled(false);
  }

}
