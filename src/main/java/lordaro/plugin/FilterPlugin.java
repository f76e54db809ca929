/*
 * A process engine plugin that, once the engine is built, stores two task filters. One matches
 * tasks assigned to the signed-in user; the other matches tasks whose candidate groups include
 * that user's groups. Each query keeps its expression unevaluated, so the engine resolves it
 * against whoever runs the filter, and one stored filter serves every user. createFilter is safe
 * to repeat: it writes nothing when a filter of that name already exists.
 */
package lordaro.plugin;

import lordaro.support.Constants;

import org.camunda.bpm.engine.AuthorizationService;
import org.camunda.bpm.engine.FilterService;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.authorization.Authorization;
import org.camunda.bpm.engine.authorization.Permissions;
import org.camunda.bpm.engine.authorization.Resources;
import org.camunda.bpm.engine.filter.Filter;
import org.camunda.bpm.engine.impl.cfg.AbstractProcessEnginePlugin;
import org.camunda.bpm.engine.task.TaskQuery;

/**
 * After the engine is built, creates the default task filters that are missing and lets every
 * user read them.
 */
public class FilterPlugin extends AbstractProcessEnginePlugin {

  @Override
  public void postProcessEngineBuild(ProcessEngine processEngine) {
    // The expression is stored as text and resolved when the filter is listed, using the
    // authentication set on the identity service at that time.
    TaskQuery myTasks = processEngine.getTaskService().createTaskQuery()
            .taskAssigneeExpression("${currentUser()}");
    TaskQuery myGroupTasks = processEngine.getTaskService().createTaskQuery()
            .taskCandidateGroupInExpression("${currentUserGroups()}");
    createFilter(processEngine, Constants.FILTER_MY_TASKS, myTasks);
    createFilter(processEngine, Constants.FILTER_MY_GROUP_TASKS, myGroupTasks);
  }

  private void createFilter(ProcessEngine processEngine, String name, TaskQuery query) {
    FilterService filterService = processEngine.getFilterService();
    // Matching is by name only, so an existing filter with this name is kept as it is, and no READ
    // grant is added for it either.
    if (filterService.createFilterQuery().filterName(name).count() > 0) {
      return;
    }
    // The filter must be saved first, because the authorization below needs the id that saving
    // assigns.
    Filter filter = filterService.saveFilter(filterService.newTaskFilter(name).setQuery(query));
    AuthorizationService authorizationService = processEngine.getAuthorizationService();
    // A global authorization applies to all users; granting READ on this one filter id leaves
    // every other filter under its own grants.
    Authorization authorization = authorizationService.createNewAuthorization(Authorization.AUTH_TYPE_GLOBAL);
    authorization.setResource(Resources.FILTER);
    authorization.setResourceId(filter.getId());
    authorization.addPermission(Permissions.READ);
    authorizationService.saveAuthorization(authorization);
  }

}
