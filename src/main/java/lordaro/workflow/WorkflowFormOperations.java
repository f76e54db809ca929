/*
 * Exposes the engine's form operations as static methods, each carrying metadata whose name and
 * description are double-brace keys rather than literal text. Every method fetches the FormService
 * of the default process engine through getFormService and passes its arguments through unchanged,
 * so results, nulls and exceptions are those of the engine. Overloads share the same keys, and
 * form values can be submitted either as string maps or as typed object maps.
 */
package lordaro.workflow;

import lordaro.LordaroMetaData;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

import org.camunda.bpm.engine.FormService;
import org.camunda.bpm.engine.ProcessEngines;
import org.camunda.bpm.engine.form.StartFormData;
import org.camunda.bpm.engine.form.TaskFormData;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.variable.VariableMap;

@LordaroMetaData(categoryName = "Workflow Form Operations", categoryTags = { "Workflow", "Form", "Operations" })
public class WorkflowFormOperations {
  // Nothing is cached, so each call resolves whatever default engine ProcessEngines holds at that
  // moment.
  private static FormService getFormService() {
    return ProcessEngines.getDefaultProcessEngine()
            .getFormService();
  }

  @LordaroMetaData(name = "{{getStartFormData}}", description = "{{getStartFormDataDescription}}")
  public static StartFormData getStartFormData(String processDefinitionId) {
    return getFormService().getStartFormData(processDefinitionId);
  }

  // Renders with the engine's default form engine; the overload below names a form engine
  // explicitly.
  @LordaroMetaData(name = "{{getRenderedStartForm}}", description = "{{getRenderedStartFormDescription}}")
  public static Object getRenderedStartForm(
    String processDefinitionId
  ) {
    return getFormService().getRenderedStartForm(processDefinitionId);
  }

  @LordaroMetaData(name = "{{getRenderedStartForm}}", description = "{{getRenderedStartFormDescription}}")
  public static Object getRenderedStartForm(
    String processDefinitionId,
    String formEngineName
  ) {
    return getFormService().getRenderedStartForm(processDefinitionId, formEngineName);
  }

  // String-valued properties are passed to the engine as form field values, while submitStartForm
  // below takes typed objects instead; either way a new process instance is started and returned.
  @LordaroMetaData(name = "{{submitStartFormData}}", description = "{{submitStartFormDataDescription}}")
  public static ProcessInstance submitStartFormData(
    String processDefinitionId,
    Map<String, String> properties
  ) {
    return getFormService().submitStartFormData(processDefinitionId, properties);
  }

  @LordaroMetaData(name = "{{submitStartForm}}", description = "{{submitStartFormDescription}}")
  public static ProcessInstance submitStartForm(
    String processDefinitionId,
    Map<String, Object> properties
  ) {
    return getFormService().submitStartForm(processDefinitionId, properties);
  }

  // The business key is stored on the started instance and can later be used to look it up.
  @LordaroMetaData(name = "{{submitStartFormData}}", description = "{{submitStartFormDataDescription}}")
  public static ProcessInstance submitStartFormData(
    String processDefinitionId,
    String businessKey,
    Map<String, String> properties
  ) {
    return getFormService().submitStartFormData(processDefinitionId, businessKey, properties);
  }

  @LordaroMetaData(name = "{{submitStartForm}}", description = "{{submitStartFormDescription}}")
  public static ProcessInstance submitStartForm(
    String processDefinitionId,
    String businessKey,
    Map<String, Object> properties
  ) {
    return getFormService().submitStartForm(processDefinitionId, businessKey, properties);
  }

  @LordaroMetaData(name = "{{getTaskFormData}}", description = "{{getTaskFormDataDescription}}")
  public static TaskFormData getTaskFormData(
    String taskId
  ) {
    return getFormService().getTaskFormData(taskId);
  }

  @LordaroMetaData(name = "{{getRenderedTaskForm}}", description = "{{getRenderedTaskFormDescription}}")
  public static Object getRenderedTaskForm(
    String taskId
  ) {
    return getFormService().getRenderedTaskForm(taskId);
  }

  @LordaroMetaData(name = "{{getRenderedTaskForm}}", description = "{{getRenderedTaskFormDescription}}")
  public static Object getRenderedTaskForm(
    String taskId,
    String formEngineName
  ) {
    return getFormService().getRenderedTaskForm(taskId, formEngineName);
  }

  // Submitting completes the task with the given properties; nothing is returned, so failures
  // surface only as engine exceptions.
  @LordaroMetaData(name = "{{submitTaskFormData}}", description = "{{submitTaskFormDataDescription}}")
  public static void submitTaskFormData(
    String taskId,
    Map<String, String> properties
  ) {
    getFormService().submitTaskFormData(taskId, properties);
  }

  @LordaroMetaData(name = "{{submitTaskForm}}", description = "{{submitTaskFormDescription}}")
  public static void submitTaskForm(
    String taskId,
    Map<String, Object> properties
  ) {
    getFormService().submitTaskForm(taskId, properties);
  }

  // Without a name filter, every form variable of the start form is returned.
  @LordaroMetaData(name = "{{getStartFormVariables}}", description = "{{getStartFormVariablesDescription}}")
  public static VariableMap getStartFormVariables(String processDefinitionId) {
    return getFormService().getStartFormVariables(processDefinitionId);
  }

  // Only the named variables are loaded; when deserializeObjectValues is false, object values stay
  // serialized instead of being turned back into Java objects.
  @LordaroMetaData(name = "{{getStartFormVariables}}", description = "{{getStartFormVariablesDescription}}")
  public static VariableMap getStartFormVariables(
    String processDefinitionId,
    Collection<String> formVariables,
    boolean deserializeObjectValues
  ) {
    return getFormService().getStartFormVariables(processDefinitionId, formVariables, deserializeObjectValues);
  }

  @LordaroMetaData(name = "{{getTaskFormVariables}}", description = "{{getTaskFormVariablesDescription}}")
  public static VariableMap getTaskFormVariables(String taskId) {
    return getFormService().getTaskFormVariables(taskId);
  }

  // Applies the same filtering and deserialization choice as the start-form variant, this time to
  // the task's form variables.
  @LordaroMetaData(name = "{{getTaskFormVariables}}", description = "{{getTaskFormVariablesDescription}}")
  public static VariableMap getTaskFormVariables(
    String taskId,
    Collection<String> formVariables,
    boolean deserializeObjectValues
  ) {
    return getFormService().getTaskFormVariables(taskId, formVariables, deserializeObjectValues);
  }

  @LordaroMetaData(name = "{{getStartFormKey}}", description = "{{getStartFormKeyDescription}}")
  public static String getStartFormKey(
    String processDefinitionId
  ) {
    return getFormService().getStartFormKey(processDefinitionId);
  }

  // Takes a process definition id and a task definition key, not a task id, because the form key
  // is read from the definition.
  @LordaroMetaData(name = "{{getTaskFormKey}}", description = "{{getTaskFormKeyDescription}}")
  public static String getTaskFormKey(
    String processDefinitionId,
    String taskDefinitionKey
  ) {
    return getFormService().getTaskFormKey(processDefinitionId, taskDefinitionKey);
  }

  // The returned stream belongs to the caller, who must close it.
  @LordaroMetaData(name = "{{getDeployedStartForm}}", description = "{{getDeployedStartFormDescription}}")
  public static InputStream getDeployedStartForm(
    String processDefinitionId
  ) {
    return getFormService().getDeployedStartForm(processDefinitionId);
  }

  // Works like the start-form variant, but for the task's deployed form; the caller closes the
  // stream.
  @LordaroMetaData(name = "{{getDeployedTaskForm}}", description = "{{getDeployedTaskFormDescription}}")
  public static InputStream getDeployedTaskForm(
    String taskId
  ) {
    return getFormService().getDeployedTaskForm(taskId);
  }

}
