/*
 * Integration tests that boot the whole application on a random port with an in-memory H2
 * database. They check that the engine uses the JNDI-bound pool, with authorization on and tenant
 * checks off. They also check that the default filters resolve per user and that web apps and REST
 * calls demand HTTP Basic sign-in. Users and filters created here persist in the shared database,
 * so each test uses its own user id.
 */
package lordaro;

import static org.assertj.core.api.Assertions.assertThat;

import lordaro.plugin.FilterPlugin;
import lordaro.support.Constants;

import java.util.Arrays;
import java.util.Collections;

import javax.naming.NamingException;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.camunda.bpm.engine.FilterService;
import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.authorization.Groups;
import org.camunda.bpm.engine.authorization.Authorization;
import org.camunda.bpm.engine.authorization.Resources;
import org.camunda.bpm.engine.filter.Filter;
import org.camunda.bpm.engine.identity.User;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.task.Task;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;

/**
 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so data
 * outlives individual pool connections.
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:h2:mem:workflow;DB_CLOSE_DELAY=-1")
class ApplicationTest {

  @Autowired
  private ProcessEngine engine;

  @Autowired
  private TestRestTemplate rest;

  @LocalServerPort
  private int port;

  @Autowired
  private ServletWebServerApplicationContext context;

  @Test
  void engineRunsOnTheBoundDataSourceWithItsPlugins() throws NamingException {
    Tomcat tomcat = ((TomcatWebServer) context.getWebServer()).getTomcat();
    // This relies on the host having exactly one child context, the application's web app.
    StandardContext webapp = (StandardContext) tomcat.getHost().findChildren()[0];
    Object bound = webapp.getNamingContextListener().getEnvContext().lookup(Constants.DATASOURCE_NAME);
    ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) engine.getProcessEngineConfiguration();
    // Spring wraps the engine's DataSource in a transaction-aware proxy; its target must be the
    // very instance bound in JNDI, not a second pool.
    assertThat(((TransactionAwareDataSourceProxy) configuration.getDataSource()).getTargetDataSource()).isSameAs(bound);
    assertThat(configuration.isAuthorizationEnabled()).isTrue();
    assertThat(configuration.isTenantCheckEnabled()).isFalse();
    // For every resource type, the camunda-admin group needs at least one authorization on any
    // resource id, and each of those must grant all permissions.
    for (Resources resource : Resources.values()) {
      assertThat(engine.getAuthorizationService().createAuthorizationQuery().groupIdIn(Groups.CAMUNDA_ADMIN)
              .resourceType(resource).resourceId(Authorization.ANY).list())
              .isNotEmpty().allMatch(Authorization::isEveryPermissionGranted);
    }

    // The url points at an unmapped path of this same server. The check below expects the instance
    // still to be running, since getVariable needs a live execution, and to hold the 404 answer in
    // status.
    ProcessInstance instance = engine.getRuntimeService().startProcessInstanceByKey("connector",
            Collections.singletonMap("url", "http://localhost:" + port + "/missing"));
    assertThat(engine.getRuntimeService().getVariable(instance.getId(), "status")).isEqualTo(404);
  }

  @Test
  void defaultFiltersExistOnceAndListTheCurrentUsersTasks() {
    // Running the plugin a second time must not duplicate the filters; singleResult below would
    // throw if a name matched twice.
    new FilterPlugin().postProcessEngineBuild(engine);
    FilterService filterService = engine.getFilterService();
    Filter myTasks = filterService.createFilterQuery().filterName(Constants.FILTER_MY_TASKS).singleResult();
    Filter myGroupTasks = filterService.createFilterQuery().filterName(Constants.FILTER_MY_GROUP_TASKS).singleResult();

    TaskService taskService = engine.getTaskService();
    // The first task is assigned to mary; the second has no assignee and is only offered to the
    // clerks group, so each filter should match exactly one of them.
    Task assigned = taskService.newTask();
    assigned.setAssignee("mary");
    taskService.saveTask(assigned);
    Task offered = taskService.newTask();
    taskService.saveTask(offered);
    taskService.addCandidateGroup(offered.getId(), "clerks");

    IdentityService identityService = engine.getIdentityService();
    // This sets the values that currentUser() and currentUserGroups() resolve to. The finally
    // block clears it so later code on this thread does not run as mary.
    identityService.setAuthentication("mary", Collections.singletonList("clerks"));
    try {
      assertThat(filterService.<Task>list(myTasks.getId())).extracting(Task::getId)
              .contains(assigned.getId()).doesNotContain(offered.getId());
      assertThat(filterService.<Task>list(myGroupTasks.getId())).extracting(Task::getId)
              .contains(offered.getId()).doesNotContain(assigned.getId());
    } finally {
      identityService.clearAuthentication();
    }
  }

  @Test
  void webAppsAskForBasicSignIn() {
    // With a real guest account, the wrong password below fails on the password itself rather than
    // on an unknown user.
    createUser("guest", "secret");
    for (String app : Arrays.asList("admin", "cockpit", "tasklist", "welcome")) {
      String path = "/app/" + app + "/default/";
      ResponseEntity<String> anonymous = rest.getForEntity(path, String.class);
      assertThat(anonymous.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
      assertThat(anonymous.getHeaders().getFirst("WWW-Authenticate")).startsWith("Basic");
      assertThat(rest.withBasicAuth("guest", "wrong").getForEntity(path, String.class).getStatusCode())
              .isEqualTo(HttpStatus.UNAUTHORIZED);
      // The admin user with password admin is expected to exist already; this test does not create
      // it.
      assertThat(rest.withBasicAuth("admin", "admin").getForEntity(path, String.class).getStatusCode())
              .isEqualTo(HttpStatus.OK);
    }
    // The root page must answer directly instead of redirecting.
    assertThat(rest.getForEntity("/", String.class).getStatusCode().is3xxRedirection()).isFalse();
  }

  @Test
  void restApiAnswersUnderTheSignedInUsersAuthorizations() {
    createUser("pat", "secret");
    // Both REST mount points must refuse anonymous calls.
    assertThat(rest.getForEntity("/rest/filter", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    assertThat(rest.getForEntity("/api/engine/engine/default/filter", String.class).getStatusCode())
            .isEqualTo(HttpStatus.UNAUTHORIZED);

    FilterService filterService = engine.getFilterService();
    // This filter gets no READ grant for pat, so pat's list shows only globally readable filters,
    // while admin, as camunda-admin, sees it.
    filterService.saveFilter(filterService.newTaskFilter("Admin only"));
    assertThat(rest.withBasicAuth("pat", "secret").getForObject("/rest/filter", String.class))
            .contains(Constants.FILTER_MY_TASKS).doesNotContain("Admin only");
    assertThat(rest.withBasicAuth("admin", "admin").getForObject("/rest/filter", String.class))
            .contains("Admin only");
  }

  private void createUser(String id, String password) {
    User user = engine.getIdentityService().newUser(id);
    user.setPassword(password);
    engine.getIdentityService().saveUser(user);
  }

}
