/*
 * Keeps JVM-wide static caches for task models. Model definitions are loaded lazily through
 * TaskModelService on the first lookup and kept per model number. Operation plugin names are kept
 * per "modelNumber/operationValue" key. removeTaskModelDefinitionCacheEntry clears both maps for
 * one model, so it must be called after a model changes or stale definitions and plugins stay in
 * use. A separate map tracks executing jobs by job id, and scene/key markers are delegated to
 * WfCacheHelper.
 */
package kd.bos.workflow.task.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.task.enumeration.TaskOperation;
import kd.bos.workflow.task.exception.TaskErrorCode;
import kd.bos.workflow.task.model.BizTask;
import kd.bos.workflow.task.service.TaskModelService;

/**
 * 任务模型缓存：按模型编码缓存模型定义与各操作的主逻辑插件。
 */
public class TaskModelCacheHelper {

    /**
     * ConcurrentHashMap lets the static caches be read and written from many threads without
     * outside locking.
     */
    private static final Map<String, TaskModelCacheEntry> DEFINITIONS = new ConcurrentHashMap<>();
    private static final Map<String, String> OPERATION_PLUGINS = new ConcurrentHashMap<>();
    /** 正在执行的任务Job及其业务标识 */
    private static final Map<Long, String> EXECUTING_JOBS = new ConcurrentHashMap<>();

    /**
     * Example: model number A with an operation whose value is B gives the key "A/B";
     * removeTaskModelDefinitionCacheEntry relies on this prefix form.
     */
    private static String pluginKey(String modelNumber, TaskOperation operation) {
        return modelNumber + "/" + operation.getValue();
    }

    public static String getOperationMainLogicPlugin(String modelNumber, TaskOperation operation) {
        return OPERATION_PLUGINS.get(pluginKey(modelNumber, operation));
    }

    public static void putOperationMainLogicPlugin(String modelNumber, TaskOperation operation, String plugin) {
        OPERATION_PLUGINS.put(pluginKey(modelNumber, operation), plugin);
    }

    /** 取缓存的模型定义，未缓存时加载；模型不存在时报错。 */
    public static TaskModelCacheEntry getTaskModelDefinitionCacheEntry(String modelNumber) {
        // The get and the later put are not one atomic step, so two threads missing at once may
        // both load the model, and the later put replaces the earlier entry.
        TaskModelCacheEntry entry = DEFINITIONS.get(String.valueOf(modelNumber));
        if (entry == null) {
            BizTask bizTask = TaskModelService.create().getTaskModelDefinition(modelNumber);
            if (bizTask == null) {
                // Nothing is cached for a missing model, so each later call tries the load again
                // and throws again.
                throw new KDException(TaskErrorCode.notFindModelDefinitionError(), modelNumber);
            }
            entry = new TaskModelCacheEntry(bizTask);
            DEFINITIONS.put(modelNumber, entry);
        }
        return entry;
    }

    /** 模型保存或删除后清除其定义与操作插件缓存。 */
    public static void removeTaskModelDefinitionCacheEntry(String modelNumber) {
        DEFINITIONS.remove(String.valueOf(modelNumber));
        // The trailing slash keeps similar numbers apart: removing model A clears "A/x" but not
        // "AB/x".
        OPERATION_PLUGINS.keySet().removeIf(key -> key.startsWith(modelNumber + "/"));
    }

    public static long putCurrentExecuteBySceneAndKey(String markId) {
        return WfCacheHelper.putCurrentExecuteBySceneAndKey(markId);
    }

    public static void removeCurrentExecuteBySceneAndKey(String markId) {
        WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
    }

    public static void putCurrentExecuteJobState(Long jobId, String businessKey) {
        // ConcurrentHashMap rejects null values, so String.valueOf stores a null businessKey as
        // the text "null".
        EXECUTING_JOBS.put(jobId, String.valueOf(businessKey));
    }

    public static void removeCurrentExecuteJobState(Long jobId, String businessKey) {
        // The entry is removed by job id alone.
        EXECUTING_JOBS.remove(jobId);
    }
}
