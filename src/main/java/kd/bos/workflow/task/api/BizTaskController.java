/*
 * Exposes workflow business-task and business-process operations as OpenAPI POST endpoints. Each
 * endpoint rejects a null payload, validates it through BizTaskApiUtils, checks permissions
 * through WfPermUtils, and then hands the work to one lazily created TaskRuntimeService shared by
 * the whole class. Each shown failure path returns a CustomApiResult fail carrying a
 * BizTaskApiErrorCode code and name. The three task endpoints and createBizProcess catch any
 * exception and turn it into the invoke-error result. updateBizProcess and deleteBizProcess have
 * no catch, so their exceptions propagate to the framework.
 */
package kd.bos.workflow.task.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.validation.Valid;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiErrorCodes;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.ResultInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.msg.info.TaskParams;
import kd.bos.workflow.engine.process.CreateProcessParams;
import kd.bos.workflow.engine.process.DeleteProcessParams;
import kd.bos.workflow.engine.process.ProcessApiResult;
import kd.bos.workflow.engine.process.UpdateProcessParams;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.operation.CompleteOperationParam;
import kd.bos.workflow.engine.task.operation.DeleteOperationParam;
import kd.bos.workflow.task.enumeration.BizTaskApiErrorCode;
import kd.bos.workflow.task.service.TaskRuntimeService;
import kd.bos.workflow.task.utils.BizTaskApiUtils;

/**
 * Registers the endpoints under the "wftask" group and declares error codes 39800 to 39803, which
 * the BizTaskApiErrorCode values returned below are reported under.
 */
@ApiController(value = "wftask", desc = "MLang_bos-wf-task_BizTaskController_0")
@ApiMapping("/")
@ApiErrorCodes({@ApiErrorCode(code = "39800",desc = "MLang_bos-wf-task_BizTaskErrorCode_1"),@ApiErrorCode(code = "39801",desc = "MLang_bos-wf-task_BizTaskErrorCode_2"),
@ApiErrorCode(code = "39802",desc = "MLang_bos-wf-task_BizTaskErrorCode_3"),@ApiErrorCode(code = "39803",desc = "MLang_bos-wf-task_BizTaskErrorCode_4")})
public class BizTaskController implements Serializable{
	
	private static final long serialVersionUID = -4118963192488957854L;

	// Used only by the catch blocks, which write the full stack trace at warn level.
	private static Log logger = LogFactory.getLog(BizTaskController.class);
	
	// Static, so one service instance is shared by every controller instance and every request; it
	// stays null until getTaskRuntimeService first runs.
	private static TaskRuntimeService taskRuntimeService;
	
	private static TaskRuntimeService getTaskRuntimeService() {
	    // Creates the service on first use and returns the same cached instance on every later
	    // call.
	    if(taskRuntimeService == null){
	    	taskRuntimeService = TaskRuntimeService.create();
	    }
		return taskRuntimeService;
	}
	
	// Returns a map holding "success" set to true and the new task's "taskId"; every failure
	// returns a fail result instead of this map.
	@ApiPostMapping(value = "createBizTask", desc = "MLang_bos-wf-task_BizTaskController_1")
    public CustomApiResult<Map<String, Object>> createBizTask(@ApiParam(value = "taskParams", required = true) @Valid TaskParams taskParams) {
        try {
        	if(taskParams == null) {
				return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PARAMISEMPTY.getErrorCode(), BizTaskApiErrorCode.CODE_PARAMISEMPTY.getErrorName());
			}
			// Permission is checked before conversion and verification here, so a caller without
			// task-create rights gets permission denied even when the payload is also invalid.
			if(!WfPermUtils.hasTaskNewPerm("api_v2")) {
				return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PERMISSION_DENIED.getErrorCode(), BizTaskApiErrorCode.CODE_PERMISSION_DENIED.getErrorName());
			}
        	// Verification runs on the converted TaskEntityInfo, not on the raw TaskParams, so any
        	// check on the payload has to hold after convert2TaskEntityInfo.
        	TaskEntityInfo taskEntityInfo = taskParams.convert2TaskEntityInfo();
        	
			ResultInfo resultInfo = BizTaskApiUtils.verifyCreateBizTaskParam(taskEntityInfo, false);
			if (!resultInfo.isSuccess()) {
				// The verifier's description is substituted into the error name with
				// String.format, so the PARAMVERIFYERROR name serves as the format template for
				// that text.
				return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PARAMVERIFYERROR.getErrorCode(), String.format(BizTaskApiErrorCode.CODE_PARAMVERIFYERROR.getErrorName(), resultInfo.getDescription()));
			}
			
			// The service is created here on the first request if no earlier call has created it.
			TaskInfo taskInfo = getTaskRuntimeService().createBizTask(taskEntityInfo);
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("success", true);
			result.put("taskId", taskInfo.getId());
			return CustomApiResult.success(result);
		} catch (Exception e) {
			// The stack trace stays in the server log; the caller only receives the generic
			// invoke-error code and name.
			String log = String.format("invoke bizTask api occurred exception: %s", WfUtils.getExceptionStacktrace(e));
			logger.warn(log);
			return CustomApiResult.fail(BizTaskApiErrorCode.CODE_INVOKEAPIERROR.getErrorCode(), BizTaskApiErrorCode.CODE_INVOKEAPIERROR.getErrorName());
		}
    }
    
	// Unlike createBizTask, the payload is verified before permissions are checked, so an invalid
	// payload gets a verification error whatever the caller's rights.
	@ApiPostMapping(value = "completeBizTask", desc = "MLang_bos-wf-task_BizTaskController_2")
    public CustomApiResult<BatchOperateResult> completeBizTask(@ApiParam(value = "completeOperationParam", required = true) @Valid CompleteOperationParam completeOperationParam) {
        try {
        	if(completeOperationParam == null) {
				return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PARAMISEMPTY.getErrorCode(), BizTaskApiErrorCode.CODE_PARAMISEMPTY.getErrorName());
			}
        	ResultInfo resultInfo = BizTaskApiUtils.verifyCompleteBizTaskParam(completeOperationParam);
			if (!resultInfo.isSuccess()) {
				return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PARAMVERIFYERROR.getErrorCode(), String.format(BizTaskApiErrorCode.CODE_PARAMVERIFYERROR.getErrorName(), resultInfo.getDescription()));
			}
			// A caller without the broad handler permission may act only as themselves, and only
			// on tasks where they take part. Example: current user 1001 sending operaterId 1002 is
			// denied at the next check, even if user 1002 is a participant.
			if(!WfPermUtils.hasTaskHandlerPerm("api_v2")) {//如果没有非参与人的权限，需要校验是否为处理人
				Long operaterId = completeOperationParam.getOperaterId();
				// A missing operaterId is treated as a permission failure, not as a parameter
				// error.
				if(operaterId == null || !(operaterId.equals(RequestContext.get().getCurrUserId()) )) {
					return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PERMISSION_DENIED.getErrorCode(), BizTaskApiErrorCode.CODE_PERMISSION_DENIED.getErrorName());
				}
				// Checks the given operator against every listed task id with the "participant"
				// type.
				if(!WfPermUtils.isTaskParticipantByType(completeOperationParam.getTaskIds(), operaterId, "participant")) {
					return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PERMISSION_DENIED.getErrorCode(), BizTaskApiErrorCode.CODE_PERMISSION_DENIED.getErrorName());
				}
			}
        	
        	// The batch result is passed through as returned by the service.
        	BatchOperateResult batchOperateResult = getTaskRuntimeService().completeBizTask(completeOperationParam);
        	return CustomApiResult.success(batchOperateResult);
        } catch (Exception e) {
			String log = String.format("invoke bizTask api occurred exception: %s", WfUtils.getExceptionStacktrace(e));
			logger.warn(log);
			return CustomApiResult.fail(BizTaskApiErrorCode.CODE_INVOKEAPIERROR.getErrorCode(), BizTaskApiErrorCode.CODE_INVOKEAPIERROR.getErrorName());
		}
    }
    
	// Follows the same order and permission rules as completeBizTask: null check, then
	// verification, then the self-and-participant check for callers without handler permission.
	@ApiPostMapping(value = "deleteBizTask", desc = "MLang_bos-wf-task_BizTaskController_3")
    public CustomApiResult<BatchOperateResult> deleteBizTask(@ApiParam(value = "deleteOperationParam", required = true) @Valid DeleteOperationParam deleteOperationParam) {
        try {
        	if(deleteOperationParam == null) {
				return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PARAMISEMPTY.getErrorCode(), BizTaskApiErrorCode.CODE_PARAMISEMPTY.getErrorName());
			}
        	ResultInfo resultInfo = BizTaskApiUtils.verifyDeleteBizTaskParam(deleteOperationParam);
			if (!resultInfo.isSuccess()) {
				return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PARAMVERIFYERROR.getErrorCode(), String.format(BizTaskApiErrorCode.CODE_PARAMVERIFYERROR.getErrorName(), resultInfo.getDescription()));
			}
			
			// Same rule as for completing: without handler permission, operaterId must be the
			// current user and a participant of the listed tasks.
			if(!WfPermUtils.hasTaskHandlerPerm("api_v2")) {
				Long operaterId = deleteOperationParam.getOperaterId();
				if(operaterId == null ||!(operaterId.equals(RequestContext.get().getCurrUserId()) )) {
					return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PERMISSION_DENIED.getErrorCode(), BizTaskApiErrorCode.CODE_PERMISSION_DENIED.getErrorName());
				}
				if(!WfPermUtils.isTaskParticipantByType(deleteOperationParam.getTaskIds(), operaterId, "participant")) {
					return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PERMISSION_DENIED.getErrorCode(), BizTaskApiErrorCode.CODE_PERMISSION_DENIED.getErrorName());
				}
			}
        	
        	// The batch result from the service is returned unchanged, wrapped as a success.
        	BatchOperateResult batchOperateResult = getTaskRuntimeService().deleteBizTask(deleteOperationParam);
        	return CustomApiResult.success(batchOperateResult);
        } catch (Exception e) {
			String log = String.format("invoke bizTask api occurred exception: %s", WfUtils.getExceptionStacktrace(e));
			logger.warn(log);
			return CustomApiResult.fail(BizTaskApiErrorCode.CODE_INVOKEAPIERROR.getErrorCode(), BizTaskApiErrorCode.CODE_INVOKEAPIERROR.getErrorName());
		}
    }
    // Permission item id passed with "api_v2" to hasProcessPerm when creating a process.
    private static final String PERM_CREATE_PROCESS = "47156aff000000ac";
	/**
	 * 创建流程任务
	 */
	@ApiPostMapping(value = "createBizProcess", desc = "MLang_bos-wf-task_BizTaskController_4")
	public CustomApiResult<ProcessApiResult> createBizProcess(@ApiParam(value = "processParams", required = true) @Valid CreateProcessParams createProcessParams) {
		// The payload is verified before the permission check, and any exception raised in either
		// step or in the service becomes the invoke-error result.
		try {
			if(createProcessParams == null) {
				return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PARAMISEMPTY.getErrorCode(), BizTaskApiErrorCode.CODE_PARAMISEMPTY.getErrorName());
			}
			ResultInfo resultInfo = BizTaskApiUtils.verifyProcessParams(createProcessParams);
			if (!resultInfo.isSuccess()) {
				return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PARAMVERIFYERROR.getErrorCode(), String.format(BizTaskApiErrorCode.CODE_PARAMVERIFYERROR.getErrorName(), resultInfo.getDescription()));
			}
			// Checks the process-create permission for the current caller.
			if(!WfPermUtils.hasProcessPerm("api_v2",PERM_CREATE_PROCESS)) {
				return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PERMISSION_DENIED.getErrorCode(), BizTaskApiErrorCode.CODE_PERMISSION_DENIED.getErrorName());
			}
			// The service result is returned as a success, wrapped as it comes.
			ProcessApiResult apiResult = getTaskRuntimeService().createBizProcess(createProcessParams);
			return CustomApiResult.success(apiResult);
		} catch (Exception e) {
			String log = String.format("invoke bizTask api occurred exception: %s", WfUtils.getExceptionStacktrace(e));
			logger.warn(log);
			return CustomApiResult.fail(BizTaskApiErrorCode.CODE_INVOKEAPIERROR.getErrorCode(), BizTaskApiErrorCode.CODE_INVOKEAPIERROR.getErrorName());
		}
	}
	// Permission item id passed with "api_v2" to hasProcessPerm when updating a process.
	private static final String PERM_UPDATE_PROCESS = "4715a0df000000ac";
	/**
	 * 更新流程任务
	 */
	@ApiPostMapping(value = "updateBizProcess", desc = "MLang_bos-wf-task_BizTaskController_5")
	public CustomApiResult<ProcessApiResult> updateBizProcess(@ApiParam(value = "updateProcessParams", required = true) @Valid UpdateProcessParams updateProcessParams) {
		// With no try block here, an exception from verification or from the service leaves this
		// method instead of becoming a fail result.
		if(updateProcessParams == null) {
			return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PARAMISEMPTY.getErrorCode(), BizTaskApiErrorCode.CODE_PARAMISEMPTY.getErrorName());
		}
		// Permission is checked before verification here, the reverse of createBizProcess, so an
		// unauthorised caller gets permission denied even for an invalid payload.
		if(!WfPermUtils.hasProcessPerm("api_v2",PERM_UPDATE_PROCESS)) {
			return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PERMISSION_DENIED.getErrorCode(), BizTaskApiErrorCode.CODE_PERMISSION_DENIED.getErrorName());
		}
		ResultInfo resultInfo = BizTaskApiUtils.verifyUpdateProcessParams(updateProcessParams);
		if (!resultInfo.isSuccess()) {
			return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PARAMVERIFYERROR.getErrorCode(), String.format(BizTaskApiErrorCode.CODE_PARAMVERIFYERROR.getErrorName(), resultInfo.getDescription()));
		}
		// The service result is wrapped as a success without inspecting its contents.
		ProcessApiResult apiResult = getTaskRuntimeService().updateBizProcess(updateProcessParams);
		return CustomApiResult.success(apiResult);
	}
	
	// Permission item id passed with "api_v2" to hasProcessPerm when deleting a process.
	private static final String PERM_DELETE_PROCESS = "4715e1f1000000ac";
	 /**
     * 删除流程任务
     */
    @ApiPostMapping(value = "deleteBizProcess", desc = "MLang_bos-wf-task_BizTaskController_6")
    public CustomApiResult<ProcessApiResult> deleteBizProcess(@ApiParam(value = "deleteProcessParams", required = true) @Valid DeleteProcessParams deleteProcessParams) {
    	// Like updateBizProcess, this endpoint has no catch, so service or verification exceptions
    	// propagate to the caller.
    	if(deleteProcessParams == null) {
			return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PARAMISEMPTY.getErrorCode(), BizTaskApiErrorCode.CODE_PARAMISEMPTY.getErrorName());
		}
    	// Checks the delete-process permission before the payload is verified.
    	if(!WfPermUtils.hasProcessPerm("api_v2",PERM_DELETE_PROCESS)) {
			return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PERMISSION_DENIED.getErrorCode(), BizTaskApiErrorCode.CODE_PERMISSION_DENIED.getErrorName());
		}
		ResultInfo resultInfo = BizTaskApiUtils.verifyDeleteProcessParams(deleteProcessParams);
		if (!resultInfo.isSuccess()) {
			return CustomApiResult.fail(BizTaskApiErrorCode.CODE_PARAMVERIFYERROR.getErrorCode(), String.format(BizTaskApiErrorCode.CODE_PARAMVERIFYERROR.getErrorName(), resultInfo.getDescription()));
		}
		// The service result is returned as a success whatever it reports inside, so callers must
		// read the ProcessApiResult for the outcome of the delete.
		ProcessApiResult apiResult = getTaskRuntimeService().deleteBizProcess(deleteProcessParams);
		return CustomApiResult.success(apiResult);
    }

}
