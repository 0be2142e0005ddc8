/*
 * Builds and stores a task model's JSON definition on save and clears related caches after saving.
 * Before a save, the definition starts from the JSON already in the localized "resource" field, or
 * from a default template when that field is empty. It then sets stencilType, number, name and
 * description from the form fields and writes the result back into "resource". When the "save"
 * operation key comes through afterDoOperation, the outbound task model sign is cleared and the
 * cache entry for this model's number is evicted.
 */
package kd.bos.workflow.task.plugin.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.task.cache.TaskModelCacheHelper;

public class TaskModelConfigPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener, IConfirmCallBack {
	
	private static final String ENABLE = "enable";
	private static final String RESOURCE = "resource";
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if (args.getSource() instanceof Save) {
			// Every save forces the model to enabled.
			getModel().setValue(ENABLE, "1");
			JSONObject taskModelDefinitionConfig = getTaskModelDefinitionConfig();
			String resourceLocaleValue= taskModelDefinitionConfig.toJSONString();
			OrmLocaleValue source = (OrmLocaleValue) getModel().getValue(RESOURCE);
			// The same JSON is written both as the current locale value and under the "GLang"
			// item, so both hold the same definition.
			source.setLocaleValue(resourceLocaleValue);
			source.setItem("GLang", resourceLocaleValue);
			getModel().setValue(RESOURCE, source);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("save".equals(operateKey)) {
			// 清除出站任务模型标识
			MsgServiceCacheHelper.removeOuterTaskModelDefintionSign();
			String taskModelNumber=(String)this.getModel().getValue("number");
			// The eviction key is the model number, which must match the key that
			// TaskModelCacheHelper uses for definitions.
			TaskModelCacheHelper.removeTaskModelDefinitionCacheEntry(taskModelNumber);

		}
	}
	
	/**
	 * 得到任务模型定义json配置
	 * @return JSONObject
	 */
	private JSONObject getTaskModelDefinitionConfig() {
		// Keys in the base config are kept, and only the four keys set below are overwritten.
		JSONObject ret = getTaskModelBaseConfig();
		ret.put("stencilType", getModel().getValue("stenciltype"));
		ret.put("number", getModel().getValue("number"));
		ILocaleString name=(ILocaleString)getModel().getValue("name");
		// A null name or description leaves whatever value the base config already had.
		if(name!=null){
			ret.put("name", name.getLocaleValue());
		}
		ILocaleString description=(ILocaleString)getModel().getValue("description");
		if(description!=null){
			ret.put("description", description.getLocaleValue());
		}
		return ret;
	}
	
	private JSONObject getTaskModelBaseConfig(){
		OrmLocaleValue resource =(OrmLocaleValue)getModel().getValue(RESOURCE);
		// The string form of the resource value is parsed as JSON only when it is non-empty;
		// otherwise the default template is used.
		String resourceLocaleValue=resource.toString();
		if(WfUtils.isNotEmpty(resourceLocaleValue)){
			return JSONObject.parseObject(resourceLocaleValue);
		}else{
			return getModelConfig();
		}
	}
	
	
	/**
	 * Default template: to-do sending is off, PC and mobile handling pages point to blank pages,
	 * the end type is "pc", and tasks are shown in the task center. It has two decision options,
	 * Agree and NotAgree, both flagged as default. It also has empty bill form keys and empty
	 * subject, participant, msg and taskListeners containers.
	 */
	private JSONObject getModelConfig(){
		JSONObject ret = new JSONObject();
		JSONArray decisionOptions = new JSONArray();
		ret.put("allowSendTodo", false);
		ret.put("processingPage", "wf_task_blankhandlepage");
		ret.put("processingMobilePage", "wf_task_blankhandlemobile");
		ret.put("endType", "pc");
		ret.put("hideTaskInCenter", false);
		JSONObject option1 = new JSONObject();
		option1.put("number", "Agree");
		option1.put("name", ResManager.loadKDString("同意","TaskModelConfigPlugin_0", "bos-wf-task"));
		option1.put("defaultDecision", true);
		JSONObject option2 = new JSONObject();
		option2.put("number", "NotAgree");
		option2.put("name", ResManager.loadKDString("不同意","TaskModelConfigPlugin_1", "bos-wf-task"));
		option2.put("defaultDecision", true);
		decisionOptions.add(option1);
		decisionOptions.add(option2);
		ret.put("decisionOptions", decisionOptions);
		// 填单
		JSONObject billSetting = new JSONObject();
		billSetting.put("formKey", "");
		billSetting.put("mobilFormKey", "");
		ret.put("billSetting", billSetting);
		// 映射
		ret.put("subject", new JSONArray());
		// 参与人
		ret.put("participant", new JSONObject());
		// 消息
		ret.put("msg", new JSONArray());
		// 其它
		ret.put("taskListeners", new JSONArray());
		return ret;
	}


}
