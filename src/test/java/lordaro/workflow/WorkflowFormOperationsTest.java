/*
 * Drives the static WorkflowFormOperations helpers against the deployed process with key form. The
 * start form exposes only amount. Submitting it starts an instance under the given business key,
 * and that instance's single task exposes only approved. Completing the task ends the instance. A
 * start submission without amount is refused by the engine.
 */
package lordaro.workflow;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import lordaro.Application;

import java.util.Collections;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.form.FormField;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.task.Task;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:h2:mem:workflow;DB_CLOSE_DELAY=-1")
class WorkflowFormOperationsTest {

  @Autowired
  private ProcessEngine engine;

  @Test
  void startFormStartsAnInstanceThatTheTaskFormCompletes() {
    // singleResult assumes exactly one deployed version of form; a second version would make this
    // query throw.
    String definitionId = engine.getRepositoryService().createProcessDefinitionQuery()
            .processDefinitionKey("form").singleResult().getId();
    assertThat(WorkflowFormOperations.getStartFormData(definitionId).getFormFields())
            .extracting(FormField::getId).containsExactly("amount");

    // amount is passed as a Long, 5L, with order-1 as the business key that the instance must
    // report back.
    ProcessInstance instance = WorkflowFormOperations.submitStartForm(definitionId, "order-1",
            Collections.singletonMap("amount", 5L));
    assertThat(instance.getBusinessKey()).isEqualTo("order-1");

    // The started instance must be waiting in exactly one task, or singleResult throws.
    Task task = engine.getTaskService().createTaskQuery().processInstanceId(instance.getId()).singleResult();
    assertThat(WorkflowFormOperations.getTaskFormData(task.getId()).getFormFields())
            .extracting(FormField::getId).containsExactly("approved");
    WorkflowFormOperations.submitTaskForm(task.getId(), Collections.singletonMap("approved", true));
    // A count of zero means completing the task ran the instance to its end.
    assertThat(engine.getRuntimeService().createProcessInstanceQuery()
            .processInstanceId(instance.getId()).count()).isZero();
  }

  @Test
  void startFormWithoutItsRequiredFieldIsRefused() {
    String definitionId = engine.getRepositoryService().createProcessDefinitionQuery()
            .processDefinitionKey("form").singleResult().getId();
    // The overload without a business key is used here. The empty map leaves out the required
    // amount, so the engine must throw instead of starting an instance.
    assertThatThrownBy(() -> WorkflowFormOperations.submitStartForm(definitionId, Collections.emptyMap()))
            .isInstanceOf(ProcessEngineException.class);
  }

}
