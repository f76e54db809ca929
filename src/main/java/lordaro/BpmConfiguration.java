/*
 * Wires the Camunda process engine into a Spring Boot application. It turns off the webapp index
 * redirect and binds the engine to a data source found through JNDI. It builds the engine
 * configuration from the injected plugins plus four more, wrapped in one composite plugin. It also
 * registers three servlet filters whose orders 100, 101 and 102 set the sequence in which they see
 * a request, so a webapp request passes the token filter first and then the container-based one.
 */
package lordaro;

import lordaro.plugin.CronAuthorizationConfiguration;
import lordaro.plugin.FilterPlugin;
import lordaro.support.Constants;

import io.cronapp.bpm.identity.plugin.CronIdentityProviderPlugin;
import io.cronapp.bpm.identity.plugin.filter.CronAuthenticationTokenFilter;
import io.cronapp.bpm.identity.plugin.filter.CronRestAuthenticationFilter;
import io.cronapp.bpm.identity.plugin.support.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.camunda.bpm.engine.impl.cfg.CompositeProcessEnginePlugin;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.cfg.ProcessEnginePlugin;
import org.camunda.bpm.engine.impl.plugin.AdministratorAuthorizationPlugin;
import org.camunda.bpm.engine.spring.SpringProcessEngineConfiguration;
import org.camunda.bpm.spring.boot.starter.configuration.CamundaAuthorizationConfiguration;
import org.camunda.bpm.spring.boot.starter.configuration.CamundaDatasourceConfiguration;
import org.camunda.bpm.spring.boot.starter.configuration.impl.DefaultDatasourceConfiguration;
import org.camunda.bpm.spring.boot.starter.property.CamundaBpmProperties;
import org.camunda.bpm.spring.boot.starter.util.CamundaSpringBootUtil;
import org.camunda.bpm.webapp.impl.security.auth.ContainerBasedAuthenticationFilter;
import org.camunda.connect.plugin.impl.ConnectProcessEnginePlugin;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableMBeanExport;
import org.springframework.jdbc.datasource.lookup.JndiDataSourceLookup;
import org.springframework.jmx.support.RegistrationPolicy;

/**
 * IGNORE_EXISTING makes MBean export skip any name that is already registered instead of failing
 * startup.
 */
@Configuration
@EnableMBeanExport(registration = RegistrationPolicy.IGNORE_EXISTING)
public class BpmConfiguration {

  @Autowired
  private CamundaBpmProperties properties;

  /**
   * Runs once after the properties are injected, so the starter sees the changed flag before the
   * webapp is set up.
   */
  @PostConstruct
  public void init() {
    properties.getWebapp().setIndexRedirectEnabled(false);
  }

  @Bean
  public CamundaDatasourceConfiguration camundaDatasourceConfiguration() {
    // One JNDI data source backs both the engine and the application data source, so both share
    // one pool; if the name cannot be resolved, the lookup throws and bean creation fails.
    JndiDataSourceLookup lookup = new JndiDataSourceLookup();
    DataSource dataSource = lookup.getDataSource(Constants.DATASOURCE_NAME);
    DefaultDatasourceConfiguration configuration = new DefaultDatasourceConfiguration();
    configuration.setCamundaDataSource(dataSource);
    configuration.setDataSource(dataSource);
    return configuration;
  }

  /**
   * Spring passes in every ProcessEnginePlugin bean; the extra plugins are appended to a copy and
   * registered as a single composite, which runs them in list order with the injected ones first.
   */
  @Bean
  public ProcessEngineConfigurationImpl processEngineConfigurationImpl(List<ProcessEnginePlugin> processEnginePlugins) {
    List<ProcessEnginePlugin> plugins = composeProcessEnginePlugins(processEnginePlugins);
    SpringProcessEngineConfiguration configuration = CamundaSpringBootUtil.springProcessEngineConfiguration();
    configuration.getProcessEnginePlugins().add(new CompositeProcessEnginePlugin(plugins));
    return configuration;
  }

  /**
   * Declared static, so Spring can create it without first instantiating this configuration class.
   */
  @Bean
  public static CamundaAuthorizationConfiguration camundaAuthorizationConfiguration() {
    return new CronAuthorizationConfiguration();
  }

  @Bean
  public FilterRegistrationBean<CronAuthenticationTokenFilter> cronAuthenticationTokenFilter() {
    FilterRegistrationBean<CronAuthenticationTokenFilter> filterRegistration = new FilterRegistrationBean<>();
    filterRegistration.setFilter(new CronAuthenticationTokenFilter());
    // No URL patterns are added, so Spring Boot maps this filter to all requests; order 100 places
    // it ahead of the two filters below.
    filterRegistration.setOrder(100);
    return filterRegistration;
  }

  @Bean
  public FilterRegistrationBean<ContainerBasedAuthenticationFilter> containerBasedAuthenticationFilter() {
    FilterRegistrationBean<ContainerBasedAuthenticationFilter> filterRegistration = new FilterRegistrationBean<>();
    filterRegistration.setFilter(new ContainerBasedAuthenticationFilter());
    // The init parameter names the provider class that the container-based filter uses to
    // authenticate webapp users.
    filterRegistration.setInitParameters(Collections.singletonMap(Constants.AUTHENTICATION_PROVIDER, Constants.AUTHENTICATION_PROVIDER_CLASS));
    filterRegistration.setOrder(101);
    filterRegistration.addUrlPatterns(getAppUrlPatterns());
    return filterRegistration;
  }

  @Bean
  public FilterRegistrationBean<CronRestAuthenticationFilter> cronRestAuthenticationFilter() {
    FilterRegistrationBean<CronRestAuthenticationFilter> filterRegistration = new FilterRegistrationBean<>();
    filterRegistration.setFilter(new CronRestAuthenticationFilter());
    filterRegistration.setOrder(102);
    filterRegistration.addUrlPatterns("/rest/*", "/api/engine/*");
    return filterRegistration;
  }

  private List<ProcessEnginePlugin> composeProcessEnginePlugins(List<ProcessEnginePlugin> processEnginePlugins) {
    // Copying leaves the injected list untouched; for example, two injected plugins give a list of
    // six, with the administrator plugin third.
    List<ProcessEnginePlugin> plugins = new ArrayList<>(processEnginePlugins);
    AdministratorAuthorizationPlugin authorizationPlugin = new AdministratorAuthorizationPlugin();
    authorizationPlugin.setAdministratorGroupName(Utils.getAdminRoleName());
    CronIdentityProviderPlugin cronIdentityProviderPlugin = new CronIdentityProviderPlugin();
    ConnectProcessEnginePlugin connectProcessEnginePlugin = new ConnectProcessEnginePlugin();
    FilterPlugin filterPlugin = new FilterPlugin();
    Collections.addAll(plugins, authorizationPlugin, cronIdentityProviderPlugin, connectProcessEnginePlugin, filterPlugin);
    return plugins;
  }

  /**
   * Returns a new array on each call, covering the default-engine pages of four webapps.
   */
  private String[] getAppUrlPatterns() {
    return new String[] {
      "/app/admin/default/*", "/app/welcome/default/*",
      "/app/cockpit/default/*", "/app/tasklist/default/*"
    };
  }

}
