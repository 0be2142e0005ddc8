/*
 * Runs business task listeners for a task event in three phases: before-handle and handle run at
 * once, while after-handle is deferred until the current command context closes. Candidate
 * listeners are the built-in defaults merged with those configured on the task model definition.
 * They are filtered by event, invocation type and, for complete, by operation. Each one is invoked
 * through the engine's delegate interceptor while the task entity carries the event name and
 * current listener. During the calls, a "separateStorageKey" thread value of "taskModle" is
 * removed and then restored.
 */
package kd.bos.workflow.task.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.BaseTaskListener;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.DelegateInterceptor;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.task.enumeration.ListenerInvocationType;
import kd.bos.workflow.task.enumeration.TaskOperation;
import kd.bos.workflow.task.invocation.BizTaskListenerInvocation;
import kd.bos.workflow.task.listeners.Factory.BizTaskListenerFactory;
import kd.bos.workflow.task.listeners.Factory.DefaultBizTaskListenerFactory;
import kd.bos.workflow.task.model.BizTask;
import kd.bos.workflow.task.service.ServiceFactory;
import kd.bos.workflow.task.service.TaskModelService;

/**
 * 业务任务监听器执行
 */
public class BizTaskListenerExecuteHelper {
  private static final Log logger = LogFactory.getLog(BizTaskListenerExecuteHelper.class);

  public static BizTaskListenerExecuteHelper create() {
    // Instances come from ServiceFactory, so callers obtain the helper through create().
    return ServiceFactory.getService(BizTaskListenerExecuteHelper.class);
  }

  public void executeBeforeHandleBizTaskListener(TaskEntity taskEntity, String eventName, Map<String, Object> params) {
    executeBizTaskListeners(taskEntity, eventName, ListenerInvocationType.BEFOREHANDLE, params);
  }

  public void executeHandleBizTaskListener(TaskEntity taskEntity, String eventName, Map<String, Object> params) {
    executeBizTaskListeners(taskEntity, eventName, ListenerInvocationType.HANDLE, params);
  }

  public void executeAfterHandleBizTaskListener(TaskEntity taskEntity, String eventName, Map<String, Object> params) {
    // These listeners run when the command context closes, not now; the label is built from the
    // event name, so event X gives "afterHandle_X".
    String aim = "afterHandle_" + eventName;
    Context.getCommandContext().addCloseListener(new ExecuteBizTaskAfterHandleListener(aim, taskEntity, eventName, ListenerInvocationType.AFTERHANDLE, params));
  }

  protected void executeBizTaskListeners(TaskEntity taskEntity, String eventName, ListenerInvocationType invocationType, Map<String, Object> params) {
    // A null map is replaced so that the params.get lookups during filtering and invocation have a
    // map to read.
    if (params == null) {
      params = new HashMap<>();
    }
    List<ActivitiListener> listeners = getTargetBizTaskListeners(taskEntity, eventName, invocationType, params);
    // Returning here means the thread value below is never touched when no listener matches.
    if (listeners.isEmpty()) {
      return;
    }
    Object taskModel = ThreadTruck.get("separateStorageKey");
    // The value is removed only when it equals "taskModle" ignoring case. The same check in the
    // outer finally puts it back, so the caller sees it restored even after an exception.
    if (taskModel != null && "taskModle".equalsIgnoreCase((String)taskModel) ) {
      ThreadTruck.remove("separateStorageKey");
    }
    try {
      for (ActivitiListener activitiListener : listeners) {
        String operation = activitiListener.getOperation();
        BaseTaskListener bizTaskListener = createBizTaskListener(activitiListener);
        // While a listener runs, the event name becomes eventName@operation, for example X@all.
        // The finally clears it so neither the next listener nor the caller sees it.
        taskEntity.setEventName(eventName + "@" + operation);
        taskEntity.setCurrentActivitiListener(activitiListener);
        try {
          DelegateInterceptor delegateInterceptor = Context.getProcessEngineConfiguration().getDelegateInterceptor();
          delegateInterceptor.handleInvocation(new BizTaskListenerInvocation((BizTaskListener) bizTaskListener, eventName, taskEntity, invocationType, params));
        } catch (Exception e) {
          // Only inside a job run, meaning a trace carrying job info, are business exceptions
          // matched against boundary events; outside one, every exception is wrapped in
          // WFEngineException.
          if (WfTraceType.getOrCreate() != null && WfTraceType.getOrCreate().getJobInfo() != null) {
            if (e instanceof WFBizException && ((WFBizException) e).getCause() != null && ((WFBizException) e).getCause() instanceof KDBizException) {
              // The KDBizException cause is unwrapped so it can be matched against the execution's
              // boundary events.
              KDBizException kdBizExeception = (KDBizException) ((WFBizException) e).getCause();
              // 如果边界事件能捕获到异常，那么跳过，否则继续往上抛。
              if (!ExceptionUtil.matchBoundryException(kdBizExeception, taskEntity.getExecution())) {
                throw e;
              }
              // 设置执行类型，标记进入边界事件。
              taskEntity.setExecutionType("enterBoundary");
            } else if (e instanceof KDBizException) {
              KDBizException kdBizExeception = (KDBizException) e;
              // 如果边界事件能捕获到异常，那么跳过，否则继续往上抛。
              if (!ExceptionUtil.matchBoundryException(kdBizExeception, taskEntity.getExecution())) {
                throw e;
              }
              // After marking, the exception is swallowed and the loop carries on with the
              // remaining listeners.
              taskEntity.setExecutionType("enterBoundary");
            } else if (e instanceof WFBizException) {
              // Other workflow business exceptions propagate unchanged, skipping boundary
              // matching.
              throw e;
            } else {
              // Any other exception type is wrapped, keeping the original as its cause.
              throw new WFEngineException("Exception while invoking BizTaskListener: " + e.getMessage(), e);
            }
          } else {
            throw new WFEngineException("Exception while invoking TaskListener: " + e.getMessage(), e);
          }
        } finally {
          taskEntity.setEventName(null);
          taskEntity.setCurrentActivitiListener(null);
        }
      }
    }finally {
      if (taskModel != null && "taskModle".equalsIgnoreCase((String)taskModel) ) {
        ThreadTruck.put("separateStorageKey","taskModle");
      }
    }
  }

  /**
   * This overload for historic tasks has an empty body, so calls with a HistoricTaskInstanceEntity
   * run no listeners.
   */
  protected void executeBizTaskListeners(HistoricTaskInstanceEntity taskEntity, String eventName, ListenerInvocationType invocationType, Map<String, Object> params) {
  }

  private List<ActivitiListener> getTargetBizTaskListeners(TaskInfo taskEntity, String eventName, ListenerInvocationType invocationType, Map<String, Object> params) {
    logger.info(String.format("task[%s] is null when invoke event [%s]", taskEntity.getId(), eventName));
    // The task definition key serves as the task model number used to load the BizTask definition.
    String taskModelNumber = taskEntity.getTaskDefinitionKey();
    TaskModelService taskModelService = TaskModelService.create();
    BizTask bizTask = taskModelService.getTaskModelDefinition(taskModelNumber);
    List<ActivitiListener> listeners = new ArrayList<>();
    List<ActivitiListener> defaultListeners = getTaskDefaultListeners();
    // Defaults are merged first and the model's own listeners second, both through
    // addUniqueListeners, so their order in the result follows that sequence.
    ModelConfigUtil.addUniqueListeners(listeners, defaultListeners);
    logger.info(String.format("listeners1:%s", WfUtils.listToString(listeners, ",")));
    List<ActivitiListener> taskListeners = getTaskModelListeners(bizTask);
    ModelConfigUtil.addUniqueListeners(listeners, taskListeners);
    logger.info(String.format("listeners2:%s", WfUtils.listToString(listeners, ",")));
    List<ActivitiListener> targetActivitiListeners = new ArrayList<>(listeners.size());
    for (ActivitiListener activitiListener : listeners) {
      String event = activitiListener.getEvent();
      logger.info(String.format("--executeTaskListeners: event[%s], listenerType[%s], eventOperation[%s], decisionScene[%s], imple[%s], taskId[%s]", event, eventName, activitiListener.getOperation(), params.get("decisionScene"), activitiListener.getImplementation(), taskEntity.getId()));
      // Both the event and the invocation type are compared case-insensitively; the invocation
      // type's enum name is compared with the listener's string setting.
      if (event.equalsIgnoreCase(eventName) && invocationType.name().equalsIgnoreCase(activitiListener.getInvocationType())) {
        if (TaskOperation.COMPLETE.getValue().equals(eventName)) {
          String operation = activitiListener.getOperation();
          Object auditNumber = params.get("auditNumber");
          // For complete, a listener is kept when its operation is "all" or equals params
          // auditNumber. With auditNumber "A", listeners with operation "all" or "A" run and "B"
          // is dropped. Listeners for other events ignore operation.
          if ("all".equals(operation) || (auditNumber != null && auditNumber.equals(operation))) {
            targetActivitiListeners.add(activitiListener);
          }
        } else {
          targetActivitiListeners.add(activitiListener);
        }
      }
    }
    return targetActivitiListeners;
  }


  private List<ActivitiListener> getTaskDefaultListeners() {
    List<ActivitiListener> listeners = new ArrayList<>();
    // Built-in defaults: the complete listener at handle for all operations, and message
    // notification after handle on create and on complete.
    ActivitiListener taskComplete = new ActivitiListener();
    taskComplete.setEvent(TaskOperation.COMPLETE.getValue());
    taskComplete.setImplementation("kd.bos.workflow.task.listeners.buidin.BizTaskCompleteListener");
    taskComplete.setImplementationType("class");
    taskComplete.setUserDefinied(Boolean.FALSE);
    taskComplete.setOperation("all");
    taskComplete.setInvocationType(ListenerInvocationType.HANDLE.name());
    listeners.add(taskComplete);
    ActivitiListener comingMsg = new ActivitiListener();
    comingMsg.setEvent(TaskOperation.CREATE.getValue());
    comingMsg.setImplementation("kd.bos.workflow.task.listeners.buidin.MessageNotifyListener");
    comingMsg.setImplementationType("class");
    comingMsg.setUserDefinied(Boolean.FALSE);
    comingMsg.setOperation("");
    comingMsg.setInvocationType(ListenerInvocationType.AFTERHANDLE.name());
    listeners.add(comingMsg);
    ActivitiListener leaveMsg = new ActivitiListener();
    leaveMsg.setEvent(TaskOperation.COMPLETE.getValue());
    leaveMsg.setImplementation("kd.bos.workflow.task.listeners.buidin.MessageNotifyListener");
    leaveMsg.setImplementationType("class");
    leaveMsg.setUserDefinied(Boolean.FALSE);
    leaveMsg.setOperation("all");
    leaveMsg.setInvocationType(ListenerInvocationType.AFTERHANDLE.name());
    listeners.add(leaveMsg);
    return listeners;
  }

  private BaseTaskListener createBizTaskListener(ActivitiListener activitiListener) {
    BaseTaskListener bizTaskListener = null;
    BizTaskListenerFactory listenerFactory = new DefaultBizTaskListenerFactory();
    // An external-interface implementation takes precedence. Otherwise, only the "class"
    // implementation type is built; any other type returns null.
    if (ExternalInterfaceUtil.isValidValue(activitiListener.getImplementation())) {
      bizTaskListener = listenerFactory.createExtItfBizTaskListener(activitiListener.getImplementationType(), activitiListener);
    } else if ("class".equalsIgnoreCase(activitiListener.getImplementationType())) {
      bizTaskListener = listenerFactory.createBizTaskListener(activitiListener);
    }
    return bizTaskListener;
  }

  /**
   * 获取人员任务类型中的任务监听器配置
   */
  private List<ActivitiListener> getTaskModelListeners(BizTask bizTask) {
    List<ActivitiListener> taskListeners = new ArrayList<>();
    // Returns a new list holding the model's listeners, so the caller works with its own list
    // rather than the one held by the definition.
    taskListeners.addAll(bizTask.getTaskListeners());
    return taskListeners;
  }
}
