/*
 * Shows a mobile workflow task list and lets the user filter, open and batch-approve the tasks in
 * it. Clicks, tab selections, search input, pull-refresh and grid paging all lead into getList,
 * which asks each virtual enterprise's IWFService for a page, merges the results with
 * ListUtils.sort, writes them into the entry grid and mirrors them in a JSON "modelcache" keyed by
 * absolute row index. Later row actions (open, choose, approve) read that cache rather than the
 * grid. All state is kept as strings in the page cache: PageNo, per-version page numbers and
 * lists, reMap, searchmap, fassignids (the selected ids grouped by veid), batchapprove and
 * chooseall. Batch approval builds the selection through chooseItem and setCount, then qApprove
 * makes one quickApprove call per veid and reloads the list and the tab counts.
 */
package kd.bos.workflow.task.mobile.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.MobileSearch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.TaskModelExternalService;
import kd.bos.workflow.task.mobile.api.IWFService;
import kd.bos.workflow.task.mobile.api.WFServiceFactory;
import kd.bos.workflow.task.mobile.api.model.ApproveResult;
import kd.bos.workflow.task.mobile.api.model.GetCountParam;
import kd.bos.workflow.task.mobile.api.model.GetListParam;
import kd.bos.workflow.task.mobile.api.model.ListItemObject;
import kd.bos.workflow.task.mobile.api.model.WfCountObject;
import kd.bos.workflow.task.mobile.api.model.WfListObject;
import kd.bos.workflow.task.mobile.eas.utils.ListUtils;
import kd.bos.workflow.task.mobile.enterprise.EntInfoLoader;
import kd.bos.workflow.task.mobile.enterprise.VirtualEntInfo;
import kd.bos.workflow.task.mobile.session.ContextSession;
import kd.bos.workflow.task.plugin.frontend.ClientCommandUtils;
import kd.bos.workflow.task.service.TaskRuntimeService;
import kd.bos.workflow.task.utils.TaskModelUtils;

/**
 * Each listener role is wired up in initialize or registerListener, and every button or tab key
 * then goes through clickMethod.
 */
public class WfListPlugin extends AbstractMobBillPlugIn
	implements CellClickListener,
	ICloseCallBack, MobileSearchTextChangeListener, PullRefreshListener, EntryGridBindDataListener, ProgresssListener, TabSelectListener {

    /**
     * Rows per page; newPageSize in getList is always a whole multiple of this.
     */
    public static final int PAGESIZE = 10;
	private Log logger = LogFactory.getLog(this.getClass());
	/**
	 * Both reflective handles stay null when the class cannot be loaded;
	 * setAutoExeNextTaskParameter then catches the invoke failure and treats the feature as off.
	 */
	private static Method taskFeatureUtilMethod;
	private static Class<?> taskFeatureUtil;
	static {
		// The lookup is by name, so this class compiles and runs without that feature present, and
		// any failure here is swallowed.
		try {
			taskFeatureUtil = Class.forName("kd.bos.workflow.autogonext.util.TaskFeatureUtil");
			taskFeatureUtilMethod = taskFeatureUtil.getDeclaredMethod("isAutoExeNextTask");

		} catch (Exception ignore) {
		}
	}

	@Override
	public void initialize() {
    	// The card entry grid raises row clicks, pull-to-refresh and the bind-data events that
    	// drive paging.
    	CardEntry mcGrid = getControl("entryentity");
    	mcGrid.addCellClickListener(this);
    	mcGrid.addPullRefreshlisteners(this);
    	mcGrid.addDataBindListener(this);
    	// Every key listed here reaches click(), which forwards it to clickMethod with the grid's
    	// current row.
    	this.addClickListeners(new String[] { "batchapprove", "selectblock", "choosecancel", "chooseapprove", "searchitembar",
    			"searchcancel" ,"showfilter","photofp","cancelimage","watingtask","donetask","mywaiting","mydone","choosepanel","chooseall"});
    	MobileSearch ms = this.getControl("mobilesearchap1");
    	ms.addMobileSearchTextChangeListener(this);
    	// Starting this bar in afterCreateNewData fires onProgress, which fills in the tab counts.
    	ProgressBar progressbarap = getControl("progressbarap");
    	progressbarap.addProgressListener(this);
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();

		IDataModel model = this.getModel();
		// The row index matters only to row-based keys such as batchapprove, selectblock and
		// photofp.
		int index = model.getEntryCurrentRowIndex("entryentity");
    	clickMethod(key,index);
	}
	@Override
	public void registerListener(EventObject e) {
        super.registerListener(e);
        // Tab selection is routed into the same dispatcher as button clicks, so a tab and a
        // same-named button behave alike.
        Tab tab = this.getControl("mtoolbarap");
        tab.addTabSelectListener(this);
    }
    @Override
	public void tabSelected(TabSelectEvent evt) {
    	String key = evt.getTabKey();
		IDataModel model = this.getModel();
		int index = model.getEntryCurrentRowIndex("entryentity");
    	clickMethod(key,index);
	}
	private void clickMethod(String key, int index){
		// The four list tabs. The waiting tab does a full load the first time (hasloadlist not
		// "true") and afterwards reloads only if the model cache is empty. The "mywaiting" tab
		// only refreshes counts before chooseTab swaps the panels.
		if("mydone".equals(key) || "mywaiting".equals(key) ||  "donetask".equals(key) ||  "watingtask".equals(key)){
			if("watingtask".equals(key)){
				String hasloadlist = this.getPageCache().get("hasloadlist");
				Map<String,Object> modelMap = this.getModelCache();
				if(!"true".equals(hasloadlist)){
					this.getPageCache().put("hasloadlist", "true");
					getList(new HashMap<String,Object>(),true,0,null);
				}else{
					if(modelMap.isEmpty()){
						loadList(new HashMap());
						getCount();
					}
				}
			}else if("mywaiting".equals(key)){
				getCount();
			}
			chooseTab(key,new HashMap());
		}else  if("batchapprove".equals(key)){
  			// Entering selection mode also toggles the current row, so the tapped row starts out
  			// selected.
  			this.showCtls(true);
  			Map eidMap = this.chooseItem(index,this.getPageCache().get("fassignids"), getValueFromCache("assignid",index));
  			setCount(eidMap,false);
		}else if("selectblock".equals(key)){
			Map eidMap = chooseItem(index,this.getPageCache().get("fassignids"),getValueFromCache("assignid",index));
  			setCount(eidMap,false);
		}else if("choosecancel".equals(key)){
  			this.showCtls(false);
		}else if("chooseapprove".equals(key)){
			// The whole batch is refused if any selected task fails canBatchApprove. Empty
			// selections or ids with no matching TaskInfo return silently.
			String idsStr = this.getPageCache().get("fassignids");
			if (StringUtils.isEmpty(idsStr)){
				return;
			}
			List<Long> taskIds = getTaskIdsFromEidMap(JSON.parseObject(idsStr));
			if (WfUtils.isEmptyForCollection(taskIds)){
				return;
			}
			List<TaskInfo> tasksByIds = getTaskService().getTasksByIdsBatchCmd(taskIds,null);
			if (tasksByIds == null || tasksByIds.size() == 0){
				return;
			}
			if (!canBatchApprove(tasksByIds)){
				this.getView().showTipNotification(ResManager.loadKDString("包含不能批量审批的待办任务，请重新选择。","WfListPlugin_15", "bos-wf-task", new Object[0]));
				return;
			}
			// quickApprove looks up each selected id in this map to read its control settings and
			// bill number.
			Map<Long, TaskInfo> taskIdInfoMap = new HashMap<>(tasksByIds.size());
			for (TaskInfo tasksById : tasksByIds) {
				taskIdInfoMap.put(tasksById.getId(),tasksById);
			}

  			this.qApprove(idsStr,taskIdInfoMap);
		}else if("searchitembar".equals(key)){
			this.showSearchBar();
		}else if("searchcancel".equals(key) || "cancelimage".equals(key)){
			// Cancelling the search drops its text and shows the tab bar again; the list reloads
			// from page 1 with the remaining conditions.
			this.getView().setVisible(true, "mtoolbarap");
			this.getPageCache().put("PageNo", "1");
			Map map = ListUtils.removeSearchKey(this.getPageCache(),key);
			ListUtils.removeSearchKey(this.getPageCache(),"");
			map.remove("searchValue");
			this.getPageCache().put("searchmap", JSON.toJSONString(map));
			this.getList(map, true,0,null);
		}else if("showfilter".equals(key) ||  "choosepanel".equals(key)){
			// The "true" flag in the page cache means the filter panel is open, so the same key
			// toggles it.
			String showfilter = this.getPageCache().get("showfilter");
			if("true".equals(showfilter)){
				this.closeChoosePanal();
			}else{
				this.showFilter("wf_mobiletaskfilternew","choosepanel","getfilter",new HashMap());
				this.getPageCache().put("showfilter", "true");
			}
		}else if("photofp".equals(key)){
			String fxtid = getValueFromCache("fxtid",index);
			ListUtils.callYZJApi(fxtid,this.getView());
		}else if(key.indexOf("search__") > -1){
			Map map = ListUtils.removeSearchKey(this.getPageCache(),key);
			loadList(map);
		}
		else if("chooseall".equals(key)){
			chooseAllItem();
		}
	}

	/**
	 * Toggles every cached row. With chooseall "true", each row whose assignid occurs in the
	 * fassignids text is toggled off; otherwise each row not found is toggled on. fassignids is
	 * re-read on each pass because chooseItem's result is written back each time. setCount gets
	 * ifChooseAll=true so that an empty result does not leave selection mode.
	 */
	private void chooseAllItem(){
		String chooseall = this.getPageCache().get("chooseall");
		Map modellist = this.getModelCache();
		// Row keys are expected to run from 0 to size-1, as createModelCache writes them.
		int count = modellist.size();
		Map eidMap = new HashMap();
		for(int i=0;i<count;i++){
			String ids = this.getPageCache().get("fassignids");
			String assignid = getValueFromCache("assignid",i);
			if("true".equals(chooseall)){
				if (StringUtils.isEmpty(ids)){
					return;
				}
				if(ids.indexOf(assignid) > -1){
					eidMap = chooseItem(i,ids,assignid);
					this.getPageCache().put("fassignids", JSON.toJSONString(eidMap));
				}
			}else{
				if (StringUtils.isEmpty(ids) || ids.indexOf(assignid) == -1){
					eidMap = chooseItem(i,ids,assignid);
					this.getPageCache().put("fassignids", JSON.toJSONString(eidMap));
				}
			}

		}
		String ids = this.getPageCache().get("fassignids");
		eidMap = JSON.parseObject(ids) == null ? new HashMap() : JSON.parseObject(ids);
		setCount(eidMap,true);
	}

	/**
	 * The argument is the current state. "true" clears the flag and the label offers select-all;
	 * anything else sets the flag and the label offers cancel. setCount passes "false" when every
	 * cached row is selected.
	 */
	private void setChooseAllLabel(String chooseall){
		if("true".equals(chooseall)){
			this.getPageCache().remove("chooseall");
			setLabelMeta("chooseall",ResManager.loadKDString("全选", "WfListPlugin_0", "bos-wf-task", new Object[0]));
		}else{
			this.getPageCache().put("chooseall", "true");
			setLabelMeta("chooseall",ResManager.loadKDString("取消全选", "WfListPlugin_1", "bos-wf-task", new Object[0]));
		}
	}

	/**
	 * Marks the chosen tab key with one font colour and resets the other three to another.
	 * Non-waiting tabs embed their own sub-form in the container named key+"panel" and hide the
	 * search bar. The block at the end leaves only the matching panel visible.
	 */
	private void chooseTab(String key,Map formShowParameter){
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("fc","#768893");
		Map<String,Object> map1 = new HashMap<String,Object>();
		map1.put("fc","#F59C25");
		getView().updateControlMetadata(key,map1);
		if(!"watingtask".equals(key)){
			getView().updateControlMetadata("watingtask",map);
		}
		if(!"donetask".equals(key)){
			getView().updateControlMetadata("donetask",map);
		}
		if(!"mywaiting".equals(key)){
			getView().updateControlMetadata("mywaiting",map);
		}
		if(!"mydone".equals(key)){
			getView().updateControlMetadata("mydone",map);
		}
		if("donetask".equals(key)){
			this.showFilter("wf_moverlist_mob",key+"panel","",formShowParameter);
			this.getView().executeClientCommand("setCaption", new Object[]{ResManager.loadKDString("已办任务", "WfListPlugin_11", "bos-wf-task", new Object[0])});
			getView().setVisible(false, new String[] { "searchflex"});
		}
		if("mywaiting".equals(key)){
			this.showFilter("wf_mobilemylist_mob",key+"panel","",formShowParameter);
			this.getView().executeClientCommand("setCaption", new Object[]{ResManager.loadKDString("我的在办申请", "WfListPlugin_12", "bos-wf-task", new Object[0])});
			getView().setVisible(false, new String[] { "searchflex"});
		}
		if("mydone".equals(key)){
			this.showFilter("wf_mobilemyoverlist_mob",key+"panel","",formShowParameter);
			this.getView().executeClientCommand("setCaption", new Object[]{ResManager.loadKDString("我的已办申请", "WfListPlugin_13", "bos-wf-task", new Object[0])});
			getView().setVisible(false, new String[] { "searchflex"});
		}
		if("watingtask".equals(key)){
			getView().setVisible(true, new String[] { "billpanel"});
			this.getView().executeClientCommand("setCaption", new Object[]{ResManager.loadKDString("待办任务", "WfListPlugin_14", "bos-wf-task", new Object[0])});
			getView().setVisible(true, new String[] { "searchflex"});
		}
		// "choosepanel" is shown only for the literal key "choose", so every list tab hides it.
		getView().setVisible(key.equals("choose"),new String[] { "choosepanel"});
		getView().setVisible(key.equals("watingtask"),new String[] { "billpanel"});
		getView().setVisible(key.equals("donetask"),new String[] { "donetaskpanel"});
		getView().setVisible(key.equals("mywaiting"),new String[] { "mywaitingpanel"});
		getView().setVisible(key.equals("mydone"),new String[] { "mydonepanel"});
		activeTab(key);
	}

	/**
	 * Only the four list keys activate a tab; any other key leaves the tab bar unchanged.
	 */
	private void activeTab(String key){
		if(StringUtils.isEmpty(key)){
			return;
		}
		Tab tab = (Tab)this.getView().getControl("mtoolbarap");
		switch (key){
			case "watingtask":
				tab.activeTab("watingtask");
				break;
			case "donetask":
				tab.activeTab("donetask");
				break;
			case "mywaiting":
				tab.activeTab("mywaiting");
				break;
			case "mydone":
				tab.activeTab("mydone");
				break;
		}
	}
	private void showSearchBar(){
		getView().setVisible(false, new String[] { "mtoolbarap"});
	}
	/**
	 * idsStr is the fassignids JSON, shaped like {veid: {ids: "1,2", flag, assigntype}}. Each veid
	 * entry gets one quickApprove call and the counts are summed. For example, results of 3/0 and
	 * 1/2 give "4 succeeded; 2 failed" and open the notification form. Afterwards the list and the
	 * counts are reloaded.
	 */
	private void qApprove(String idsStr,Map<Long, TaskInfo> taskIdInfoMap){
		this.getPageCache().put("PageNo", "1");
		ListUtils.removeSearchKey(this.getPageCache(),"");
		Map<String,Object> map1 = JSON.parseObject(idsStr);
		ApproveResult rm = null;
		int successCount = 0;
		int failCount = 0;
		StringBuilder failReason = new StringBuilder();
		for(Map.Entry<String, Object> entry : map1.entrySet()){
			Map eMap = (Map)entry.getValue();
			String veid = entry.getKey();
			rm = quickApprove(veid,eMap,taskIdInfoMap);
			successCount = successCount + rm.getSuccessCount();
			failCount = failCount + rm.getFailCount();
			// A comma is inserted only between non-empty reasons, once failures exist.
			if(failCount > 0 && !StringUtils.isEmpty(failReason.toString()) && !StringUtils.isEmpty(rm.getResult())){
				failReason.append(",");
			}
			failReason.append(rm.getResult());
		}
		String resultMessage = String.format(ResManager.loadKDString("成功：%s条", "WfListPlugin_2", "bos-wf-task", new Object[0]),successCount);
		if(failCount > 0){
			resultMessage = resultMessage + String.format(ResManager.loadKDString("；失败：%s条", "WfListPlugin_4", "bos-wf-task", new Object[0]),failCount);
			// Any failure opens wf_notification with the reasons and counts; a clean run shows
			// only a success toast.
			Map formMap = new HashMap();
			formMap.put("failReason", failReason);
			formMap.put("message", resultMessage);
			formMap.put("successCount", successCount);
			formMap.put("failCount", failCount);
			formMap.put("searchmap", this.getPageCache().get("searchmap"));
			this.showForm("wf_notification",formMap);
		}else{
			this.getView().showSuccessNotification(resultMessage);
		}
		// The parsed selection map is passed as the condition map, and build merges the saved
		// searchmap into it before the reload.
		this.loadList(map1);
		getCount();
	}
	/**
	 * Resets the approve label to zero, clears the selection, returns to page 1 and leaves
	 * selection mode, then does a full reload. build runs first so that saved conditions missing
	 * from map are added.
	 */
	private void loadList(Map<String,Object> map){
		this.setLabelMeta("chooseapprove",ResManager.loadKDString("一键同意(0)", "WfListPlugin_5", "bos-wf-task", new Object[0]));
		this.getPageCache().put("fassignids", null);
		this.getPageCache().put("PageNo", "1");
		build(map);
		this.showCtls(false);
		this.getList(map, true,0,null);
	}
	/**
	 * Starts from the current form's custom params plus formId. With a callback, the params are
	 * replaced by pageKey and searchmap, and the result returns through closedCallBack. Without
	 * one, paramMap is merged with those params (theirs override) and used. Either way the form
	 * opens inside the given panel container, and the list panels are hidden.
	 */
	private void showFilter(String formId,String panel,String callback,Map paramMap){
		Map<String, Object> para = new HashMap<>();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (parameter != null) {
            para = parameter.getCustomParams();
        }
         if (null == para) {
            para = new HashMap<>();
        }
        para.put("formId", formId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        if (!StringUtils.isEmpty(callback)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callback);
            showParameter.setCloseCallBack(closeCallBack);
            Map map = new HashMap<>();
            map.put("pageKey", "todo");
            map.put("searchmap", this.getPageCache().get("searchmap"));
            showParameter.setCustomParams(map);
        }else{
        	paramMap.putAll(para);
        	showParameter.setCustomParams(paramMap);
        }
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(panel);
		this.getView().setVisible(false,new String[] { "billpanel"});
		this.getView().setVisible(false,new String[] { "nolist"});
		this.getView().setVisible(true,new String[] { panel});
       	this.getView().showForm(showParameter);
	}
	/**
	 * Splits the veid entry's ids, matches each to its TaskInfo and to the cached row whose taskId
	 * equals it (immapping: id to row JSON). Tasks whose control enables dataSignedVerify or
	 * dataSignedAdd are dropped and counted as failures with a message naming the bill number. For
	 * example, ids "11,12,13" where 12 is signed send assignIds "11,13" with signErrorCount 1.
	 */
	private ApproveResult quickApprove(String veid,Map eMap,Map<Long, TaskInfo> taskIdInfoMap){
		JSONObject modelCaches = (JSONObject)getModelCache();
		String taskIdStr = (String)eMap.get("ids");
		String[] taskIds = taskIdStr.split(",");
		Map<String,Object> immapping = new HashMap<>(taskIds.length);
		List<TaskInfo> taskInfos = new ArrayList<>(taskIds.length);
		for (String taskId : taskIds) {
			TaskInfo taskInfo = taskIdInfoMap.get(Long.parseLong(taskId));
			if (taskInfo != null){
				taskInfos.add(taskInfo);
			}
			for (Map.Entry<String, Object> modelCache : modelCaches.entrySet()) {
				JSONObject model = (JSONObject)modelCache.getValue();
				// Cached rows store taskId as the same string as assignid, so a plain string
				// comparison finds the row.
				if (model.getString("taskId").equals(taskId)){
					immapping.put(taskId,model);
					break;
				}
			}
		}
		StringBuilder signErrorMsg = new StringBuilder();
		StringJoiner ids = new StringJoiner(",");
		int signErrorCount = 0;
		for (TaskInfo taskInfo : taskInfos) {
			String control = taskInfo.getControl();
			Long id = taskInfo.getId();
			String idStr = id.toString();
			boolean verifySign = isControlSetting(control, "dataSignedVerify");
			boolean addSign = isControlSetting(control, "dataSignedAdd");
			if (verifySign || addSign){
				immapping.remove(idStr);
				signErrorMsg.append(String.format(ResManager.loadKDString("%s：该节点启动了“数字签名”以防数据篡改，请前往PC端处理，不支持移动端处理。", "WfListPlugin_16", "bos-wf-task", new Object[0]),taskInfo.getBillNo()));
				signErrorCount++;
				continue;
			}
			ids.add(idStr);
		}
		ApproveResult approveResult = new ApproveResult();
		// When no rows remain (all signed, or none cached), a failure result is returned without
		// calling the service, and every TaskInfo counts as failed.
		if (WfUtils.isEmptyForMap(immapping)){
			approveResult.setSuccess(false);
			approveResult.setFailCount(taskInfos.size());
			approveResult.setSuccessCount(0);
			approveResult.setResult(signErrorMsg.toString());
			approveResult.setMessage(signErrorMsg.toString());
			return approveResult;
		}
		Map map = new HashMap();
		map.put("assignIds", ids.toString());
		map.put("immapping", immapping);
		map.put("veid", veid);
		map.put("flag", eMap.get("flag"));
		map.put("opinion", "");
		map.put("ifpass", "");
		map.put("assigntype", eMap.get("assigntype"));
		// The current veid is set in ContextSession before the service call.
		ContextSession.setCurrentVid(veid);
		ApproveResult rm = WFServiceFactory.getService().quickApprove(map);
		// Signature failures are added onto the service's counts and texts, so qApprove sees one
		// combined result per veid.
		if(signErrorCount > 0){
			rm.setFailCount(rm.getFailCount() + signErrorCount);
			rm.setMessage(String.format("%s%s",rm.getMessage(),signErrorMsg.toString()));
			rm.setResult(String.format("%s%s",rm.getResult(),signErrorMsg.toString()));
		}
		this.getPageCache().put("PageNo", "1");
		return rm;
	}

	/**
	 * 是否配置了对应的开关
	 * @param control 节点的控制信息
	 * @param field 需要判断的开关代码
	 * @return
	 */
	public boolean isControlSetting(String control, String field) {
		// Returns true only when the control JSON parses to a map holding field and that value's
		// text parses as true under Boolean.parseBoolean. Null, empty or unparsable input yields
		// false, and parse errors are logged.
		if (null != control && !control.isEmpty()) {
			try {
				Map<String, Object> controlMap = (Map<String, Object>)SerializationUtils.fromJsonString(control, Map.class);
				if (null != controlMap && !controlMap.isEmpty()) {
					Object value = controlMap.get(field);
					if (null != value) {
						return Boolean.parseBoolean(value.toString());
					} else {
						return false;
					}
				} else {
					return false;
				}
			} catch (Exception e) {
				logger.error(e);
				return false;
			}
		} else {
			return false;
		}
  }
	@Override
	public void onGetControl(OnGetControlArgs e) {
    	// Condition chips are created at runtime as Vector controls that report clicks here, which
    	// routes them into the "search__" branch of clickMethod.
    	if(e.getKey()!= null && e.getKey().indexOf("search__") > -1) {
            Vector vt = new Vector();
            vt.setKey(e.getKey());
            vt.setView(this.getView());
            vt.addClickListener(this);
            e.setControl(vt);
    	}
        super.onGetControl(e);
    }

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
	}


	/**
	 * Toggles one row's assignid inside its veid's entry of the selection map and chooses the
	 * row's checkbox icon. If the id is found, exact matches are removed from the comma list;
	 * otherwise it is appended. For example, ids "5,7": toggling 7 gives "5" and toggling 9 gives
	 * "5,7,9". The caller must write the returned map back to fassignids.
	 */
	private Map chooseItem(int index,String idsStr,String assignid) {
		String flag = getValueFromCache("cometype",index);
		String veid = getValueFromCache("veid",index);
		String assigntype = getValueFromCache("assigntype",index);
		Map<String,Object> map = new HashMap<String,Object>();
		Map propertiesMap = new HashMap<String,Object>();
		Map<String,Object> eidMap =  JSON.parseObject(idsStr) == null ? new HashMap<String,Object>() : JSON.parseObject(idsStr);
		if(eidMap == null){
			eidMap = new HashMap<String,Object>();
		}
		Map idsMap = new HashMap();
		if(null != eidMap && !eidMap.isEmpty()){
			idsMap = (Map)eidMap.get(veid);
		}
		if(idsMap == null){
			idsMap = new HashMap();
		}
		String fassignids = (String)idsMap.get("ids");
		String allAssignType = (String)idsMap.get("assigntype");
		// assigntype is appended on every toggle, whether the row is added or removed.
		allAssignType = allAssignType == null ? assigntype : allAssignType + "," + assigntype;
		this.getView().getService(IClientViewProxy.class).invokeControlMethod("entryentity", "setCustomProperties", new Object[]{index,map});
		if (fassignids != null && fassignids.indexOf(assignid) > -1){
			propertiesMap.put("src","/icons/mobile/other/icon_radio_checkbox_default_40_40.png");
			String[] ids = fassignids.trim().split(",");
			fassignids = "";
			for(int i=0;i<ids.length;i++){
				if(!ids[i].equals(assignid)){
					if(StringUtils.isEmpty(fassignids)){
						fassignids = ids[i];
					}else{
						fassignids = fassignids + "," + ids[i];
					}
				}
			}
		}
		else{
			propertiesMap.put("src","/icons/mobile/other/icon_checkbox2_selected_40_40.png");
			// A single space is treated the same as an empty id list.
			if (StringUtils.isEmpty(fassignids) || " ".equals(fassignids)){
				fassignids = assignid;
			}
			else
			{fassignids = fassignids + "," + assignid;}
		}
		map.put("chooseicon", propertiesMap);
		idsMap.put("ids", fassignids);
		idsMap.put("flag", flag);
		idsMap.put("assigntype", allAssignType);
		eidMap.put(veid, idsMap);
		return eidMap;
	}
	private void setLabelMeta(String id,String value){
		Map<String,Object> amap = new HashMap<String,Object>();
		amap.put("text", new LocaleString(value));
		getView().updateControlMetadata(id, amap);
	}

	/**
	 * Stores the mode flag that cellClick, pullRefesh and afterGetList read, and shows the choose
	 * toolbar while swapping the batchapprove and selectblock buttons. Leaving the mode also
	 * clears the selection and the count label.
	 */
	private void showCtls(boolean ifshow){
		this.getPageCache().put("batchapprove", String.valueOf(ifshow));
		getView().setVisible(ifshow,new String[] { "choosetoolbar"});
		getView().setVisible(ifshow,new String[] { "botommargin"});
		this.selectApprove(!ifshow);
		if(!ifshow){
			setLabelMeta("chooseapprove",ResManager.loadKDString("一键同意(0)", "WfListPlugin_5", "bos-wf-task", new Object[0]));
			this.getPageCache().put("fassignids", null);
		}
	}
	private void showOne(String id,boolean show){
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("vi", show);
		getView().updateControlMetadata(id, map);
	}

	/**
	 * Sets up the page cache and picks the starting tab from the listType param. For the waiting
	 * list, conditions come from custom params (literal "null" is ignored), and "index" is the row
	 * to scroll to, reset to 0 above 500. For example, index "25" makes getList load three pages
	 * at once. The progress bar start triggers onProgress, which fills in the counts.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		ClientCommandUtils.initClientListener(this.getView());
		this.getPageCache().put("PageNo", "1");
		this.getPageCache().put("searchmap", "");
		String listType = (String)this.getView().getFormShowParameter().getCustomParam("listType");
		Map map = new HashMap();
		int location = 0;
		if("watingtask".equals(listType)){
			FormShowParameter parameterMap = this.getView().getFormShowParameter();
			String index = (String)parameterMap.getCustomParam("index");
  			String searchValue = (String)parameterMap.getCustomParam("searchValue");
    			String bill = (String)parameterMap.getCustomParam("bill");
    			String searchtime = (String)parameterMap.getCustomParam("searchtime");
    			if(!StringUtils.isEmpty(searchtime) && !"null".equals(searchtime)){
    				map.put("searchtime", searchtime);
    				map.put("beginDate", parameterMap.getCustomParam("beginDate"));
    				map.put("endDate", parameterMap.getCustomParam("endDate"));
    			}
    			if(!StringUtils.isEmpty(bill) && !"null".equals(bill)){
    				map.put("bill", bill);
    			}
    			if(!StringUtils.isEmpty(searchValue)){
    				map.put("searchValue", searchValue);
    				((MobileSearch)this.getView().getControl("mobilesearchap1")).setText(searchValue);
    			}
    			build(map);
			this.getPageCache().put("searchmap",JSON.toJSONString(map));
			this.getPageCache().put("PageNo", "1");
			if(!StringUtils.isEmpty(index)){
				location = Integer.parseInt(index);
			}
			if(location > 500){
				location = 0;
			}
		}
		// With no listType the waiting tab is used, and a searchmap custom param is adopted only
		// when it is a Map.
		if(!StringUtils.isEmpty(listType)){
			if("watingtask".equals(listType)){
				this.getPageCache().put("hasloadlist", "true");
				getList(map,true,location,null);
			}
			chooseTab(listType,this.getView().getFormShowParameter().getCustomParams());
		}
		else{
			this.getPageCache().put("hasloadlist", "true");
			chooseTab("watingtask",new HashMap());
			Object searchMapObj = this.getView().getFormShowParameter().getCustomParam("searchmap");
			if(searchMapObj instanceof Map){
				map.putAll((Map)searchMapObj);
				this.getPageCache().put("searchmap", JSON.toJSONString((Map)searchMapObj));
			}
			getList(map,true,location,null);
		}
		ProgressBar progressbarap = getControl("progressbarap");
     	progressbarap.start();
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	/**
	 * Core loader. For each virtual enterprise with a service it fetches or reuses rows, merges
	 * all sources with ListUtils.sort, writes them to the grid (a full rebuild when init), and
	 * caches the model rows. A non-null resultlist means the bind-data paging path: rows are
	 * returned as raw arrays instead of being set on the model.
	 */
	private void getList(Map map,boolean init,int index,List resultlist){
		List<VirtualEntInfo> list = EntInfoLoader.getInstance().getVirtualEntList();
		Map reMap = new HashMap();
		if(this.getPageCache().get("reMap") != null){
			reMap = JSON.parseObject(this.getPageCache().get("reMap"));
		}
		this.getPageCache().put("list", "");
		int newPageSize = this.PAGESIZE;
		WfListObject listObject = null;
		List sourceList = new ArrayList();
		// Jumping to a row loads every page up to it in one request. For example, index 25 gives
		// PageNo 3 and newPageSize 30.
		if(index > 0){
			this.getPageCache().put("PageNo", String.valueOf((index/this.PAGESIZE) + 1));
			newPageSize = ((index/this.PAGESIZE) +  1)*this.PAGESIZE;
		}
		List cachelist = new ArrayList();
		logger.info(String.format("wf_engine mobileList WFListPlugin，getVirtualEntList=%s", list));
		for(int i=0;i<list.size();i++){
			VirtualEntInfo info = list.get(i);
			logger.info(String.format("wf_engine mobileList WFListPlugin，info=%s", info.getServiceImplClass()));
			String bills;
			// With a bill condition, enterprises that have no bill for their id are skipped
			// entirely.
			if(map.containsKey("bill")) {
				bills = ListUtils.getBillforEid(map, info.getId());
			   	if (StringUtils.isEmpty(bills)) {
			   		continue;
		   		}
			} 
			
			String version = info.getVersion();
			IWFService svc = WFServiceFactory.getService(info.getId());
			
			if(svc != null){
				int pageNo = 0;
				int size = 0;
				WfListObject cacheObject = null;
				listObject = new WfListObject();
				// When paging, the per-version page number, the cached list "<version>List" and
				// the count "<version>size" already consumed by earlier merged pages are restored
				// from the cache.
				if(!init){
					if(this.getPageCache().get(version+"PageNo")!= null){
						pageNo = Integer.parseInt((this.getPageCache().get(version+"PageNo")));
					}
					if(reMap.get(version+"size")!= null){
						size = (int)reMap.get(version+"size");
					}
					cacheObject = JSON.parseObject(this.getPageCache().get(version+"List"),WfListObject.class);
				}
				if(cacheObject!= null){
					cachelist = cacheObject.getIlist();
				}
				else{
					cachelist = new ArrayList();
				}
				if(cachelist.size() > 0){
					int cacheSize = cachelist.size();
					listObject.getIlist().clear();
					// Cached items from position size onward are the leftovers not yet shown; they
					// are deep-copied back into typed ListItemObjects.
					for(int j=size;j<cacheSize;j++){
						listObject.getIlist().add(JSON.parseObject(JSON.toJSONString(cachelist.get(j)), ListItemObject.class));
					}
				}
				// A fetch happens when the leftovers are fewer than a page, either on a fresh load
				// or when the cache last held at least a full page. A shorter cache means that
				// source is exhausted.
				if((listObject == null ||  listObject.getIlist().size() < newPageSize) && (init || (!init && cachelist.size() >= newPageSize ))){
					pageNo ++;
					loadList(map,listObject,info,svc,newPageSize,pageNo);
					// After a jump, the stored page number is the page containing index, so the
					// next paging continues after it.
					if(index > 0){
						pageNo = (index/this.PAGESIZE) +  1;
					}
					this.getPageCache().put(version+"PageNo", String.valueOf(pageNo));
				}
				logger.info(String.format("wf_engine mobileList WFListPlugin，listObject.getIlist656=%s", listObject.getIlist()));
				Map listMap = new HashMap();
				listMap.put("object", listObject);
				listMap.put("veid", info.getId());
				listMap.put("fflag", info.getVersion());
				listMap.put("fname", info.getVersion());
				sourceList.add(listMap);
				this.getPageCache().put(version+"List", JSON.toJSONString(listObject,SerializerFeature.DisableCircularReferenceDetect));
			}
		}
		ListUtils.showConditionLabel(map, this.getView());
		// The code reads the merged rows from "list" and, on later pages, per-version
		// "<version>size" counts from this map.
		reMap = ListUtils.sort(sourceList,"",newPageSize);
		this.getPageCache().put("reMap", JSON.toJSONString(reMap,SerializerFeature.DisableCircularReferenceDetect));
		List<ListItemObject> reList = (List<ListItemObject>)reMap.get("list");
		int newsize = reList.size();
		this.getPageCache().put("thispagesize", String.valueOf(newsize));
		IDataModel dataModel = this.getModel();
		if(init){
			// Rows are only rebuilt on init; paged rows are supplied through resultlist instead.
			dataModel.deleteEntryData("entryentity");
			if(newsize > 0){
				dataModel.batchCreateNewEntryRow("entryentity",newsize);
			}
		}
		SimpleDateFormat userTimeFormat = WfUtils.getUserDateFormat(false);
		SimpleDateFormat userDateFormat = WfUtils.getUserDateFormat(true);
		for(int i=0;i<reList.size();i++){
			setEntryIem(dataModel,reList,i,newPageSize,resultlist,init,userTimeFormat,userDateFormat);
		}
		afterGetList(init,index,newPageSize,reList,newsize);
	}

	//获取列表后的动作
	private void afterGetList(boolean init,int index,int newPageSize,List<ListItemObject> reList,int newsize){
		String batchapprove = this.getPageCache().get("batchapprove");
		if(!StringUtils.isEmpty(batchapprove) && "true".equals(batchapprove)){
			this.selectApprove(false);
		}else{
			this.selectApprove(true);
		}

		if(init && newsize == 0) {
			getView().setVisible(true,new String[] { "nolist"});
		}else{
			getView().setVisible(false,new String[] { "nolist"});
		}
		this.createModelCache(reList,newPageSize,init);
		if(index>0){
			this.getView().getService(IClientViewProxy.class).invokeControlMethod("cardentryviewap1", "setRowVisible", new Object[]{index});
		}
		String ifAll = this.getPageCache().get("chooseall");
		this.getPageCache().remove("chooseall");
		if(this.getPage()>1 && "true".equals(ifAll)){
			chooseAllItem();
		}

	}



	/**
	 * true shows the batchapprove button and hides selectblock; false does the opposite.
	 */
	private void selectApprove(boolean select){
		Map<String,Object> promap = new HashMap<String,Object>();
		promap.put("vi", !select);
		getView().updateControlMetadata("selectblock", promap);
		Map<String,Object> promap1 = new HashMap<String,Object>();
		promap1.put("vi", select);
		getView().updateControlMetadata("batchapprove", promap1);
	}

	/**
	 * Keys are absolute row indices, i + (pageNo-1)*pageSize; for example, page 2, size 10 and i=3
	 * give "13". init forces page 1, and page 1 clears the old cache first. taskId and assignid
	 * both hold the item id, and type "toHandle" is what showForm and setAutoExeNextTaskParameter
	 * check.
	 */
	private void createModelCache(List<ListItemObject> reList,int pageSize,boolean init){
		int pageNo = this.getPage();
		if(init){
			pageNo = 1;
		}
		if(this.getPage()==1){
			this.clearModelCache();
		}
		Map modelCache = this.getModelCache();
		for(int i=0;i<reList.size();i++){
			int index = i + (pageNo - 1) * pageSize;
			Map<String, String> object = new HashMap<String,String>(17);
				ListItemObject oj = reList.get(i);
				object.put("name", oj.getBillName());
				object.put("time", oj.getDate());
				object.put("sender", oj.getSender());
				object.put("text", oj.getText());
				object.put("senderid", oj.getSenderId());
				object.put("assignid", oj.getId());
				object.put("billid", oj.getBillId());
				object.put("subject", oj.getSubject());
				object.put("cometype", oj.getSourceType());
				object.put("billformid", oj.getFormId());
				object.put("veid", oj.getVeid());
				object.put("assigntype", oj.getAssigntype());
				object.put("billurl", oj.getBillUrl());
				object.put("fxtid", oj.getFxtid());
				object.put("type", "toHandle");
				object.put("taskId", oj.getId());
				object.put("fprodefname", oj.getProDefName());
				object.put("fpriority", this.getPriorityName(oj.getPriority()));
				object.put("isBizTask", String.valueOf(oj.isBizTask()));
			object.put("category", oj.getCategory());
				modelCache.put(String.valueOf(index),object);
		}
		this.getPageCache().put("modelcache", JSON.toJSONString(modelCache));
	}

	/**
	 * Returns the parsed cache, or an empty HashMap when none is stored, so callers never receive
	 * null.
	 */
	private Map getModelCache(){
		Map modellist = new HashMap();
		String modelcache = this.getPageCache().get("modelcache");
		if(!StringUtils.isEmpty(modelcache)){
			modellist = JSON.parseObject(modelcache);
		}
		return modellist;
	}

	private void clearModelCache(){
		this.getPageCache().remove("modelcache");
	}

	/**
	 * i is the absolute row index used as the cache key.
	 */
	private String getValueFromCache(String id,int i){
		Map modellist = this.getModelCache();
		Map object = (Map)modellist.get(String.valueOf(i));
		String value = (String)object.get(id);
		return value;
	}

	/**
	 * A missing PageNo counts as 1, so the first call stores 2.
	 */
	private void addPage(){
		int pageNo = 1;
		String pageNoStr =  this.getPageCache().get("PageNo");
		if(!StringUtils.isEmpty(pageNoStr)){
			pageNo = Integer.parseInt(pageNoStr);
		}
		pageNo ++;
		this.getPageCache().put("PageNo", String.valueOf(pageNo));
	}

	private int getPage(){
		int pageNo = 1;
		String pageNoStr =  this.getPageCache().get("PageNo");
		if(!StringUtils.isEmpty(pageNoStr)){
			pageNo = Integer.parseInt(pageNoStr);
		}
		return pageNo;
	}

	private void showErrMsg(String errmsg){
		if(!StringUtils.isEmpty(errmsg)){
			getView().setVisible(true,new String[] { "ermsgflex"});
			((Label)this.getView().getControl("errmsgbar")).setText(errmsg);
		}else{
			getView().setVisible(false,new String[] { "ermsgflex"});
		}
	}

	/**
	 * Builds one service request from the condition map: page number and size, version flag, veid,
	 * current user, search time and text, and date range. Bill and priority are set only when
	 * ListUtils returns a non-empty value. A failed response marks listObject with a formatted
	 * message, but its items are still appended.
	 */
	private void loadList(Map map,WfListObject listObject ,VirtualEntInfo info,IWFService svc,int size,int pageNo){
		GetListParam getListParam = new GetListParam();
		getListParam.setPageNo(pageNo);
		getListParam.setPageSize(size);
		getListParam.setFlag(info.getVersion());
		getListParam.setVeid(info.getId());
		getListParam.setUserId(RequestContext.get().getUserId());
		getListParam.setSearchTime((String)map.get("searchtime"));
		getListParam.setSearchValue((String)map.get("searchValue"));
		getListParam.setBeginDate((String)map.get("beginDate"));
		getListParam.setEndDate((String)map.get("endDate"));
		if(map.containsKey("bill")) {
        	String billId = ListUtils.getBillforEid(map, info.getId());
        	if (!StringUtils.isEmpty(billId)) {
        		getListParam.setSearchBill(billId);
			}
		}
		if(map.containsKey("priority")){
			String priority = ListUtils.getPriority((String)map.get("priority"));
			if(!StringUtils.isEmpty(priority)){
				getListParam.setPriority(priority);
			}
		}
  		WfListObject objectEasNew = svc.getList(getListParam);
		if(!objectEasNew.isSuccess()){
			listObject.setSuccess(false);
			listObject.setMessage(String.format(ResManager.loadKDString("获取%1$s数据失败：%2$s", "WfListPlugin_6", "bos-wf-task", new Object[0]),info.getVersion(),objectEasNew.getMessage()));
			showErrMsg(listObject.getMessage());
		}
  		for(int j=0;j<objectEasNew.getIlist().size();j++){
  			listObject.getIlist().add(objectEasNew.getIlist().get(j));
  		}
	}

	/**
	 * index is absolute unless init, matching createModelCache's keys. On the paging path each row
	 * becomes a positional JSONArray: index, index+1, two nulls, bill name, date, text, id,
	 * process name, priority label and four empty maps. entryGridBindData checks columns 4 to 6 of
	 * these arrays. Every row gets an unchecked icon, photo, subject and priority label.
	 */
	private void setEntryIem(IDataModel dataModel,List<ListItemObject> reList,int i,int pageSize,List resultlist,boolean init,SimpleDateFormat userTimeFormat,SimpleDateFormat userDateFormat){
		ListItemObject oj = reList.get(i);
		int index = i;
		if(!init){
			index = i + (this.getPage() - 1) * pageSize;
		}
  		String date = ListUtils.parseDate(oj.getDate(),userTimeFormat,userDateFormat);
  		if(resultlist != null){
  			JSONArray objlist = new JSONArray();
  			objlist.add(index);
  			objlist.add(index + 1);
  			objlist.add(null);
  			objlist.add(null);
  			objlist.add(oj.getBillName());
  			objlist.add(date);
  			objlist.add(oj.getText());
  			objlist.add(oj.getId());
  			objlist.add(oj.getProDefName());
  			objlist.add(this.getPriorityName(oj.getPriority()));
  			objlist.add(new HashMap());
  			objlist.add(new HashMap());
  			objlist.add(new HashMap());
  			objlist.add(new HashMap());
  			resultlist.add(objlist);
  		}
  		else{
	  		dataModel.setValue("name", oj.getBillName(), index);
			dataModel.setValue("time", date, index);
			dataModel.setValue("sender", oj.getSender(), index);
			dataModel.setValue("text", oj.getText(), index);
			dataModel.setValue("senderid", oj.getSenderId(), index);
 			dataModel.setValue("assignid", oj.getId(), index);
 			dataModel.setValue("billid", oj.getBillId(), index);
 			dataModel.setValue("subject", oj.getSubject(), index);
 			dataModel.setValue("cometype", oj.getSourceType(), index);
 			dataModel.setValue("billformid", oj.getFormId(), index);
 			dataModel.setValue("veid", oj.getVeid(), index);
 			dataModel.setValue("assigntype", oj.getAssigntype(), index);
 			dataModel.setValue("billurl", oj.getBillUrl(), index);
 			dataModel.setValue("fxtid", oj.getFxtid(), index);
 			dataModel.setValue("fprodefname", oj.getProDefName(), index);
 			dataModel.setValue("fpriority", this.getPriorityName(oj.getPriority()), index);
		}
		Map pmap = new HashMap();
		Map srcMap = new HashMap();
		srcMap.put("src","/icons/mobile/other/icon_radio_checkbox_default_40_40.png");
		pmap.put("chooseicon", srcMap);
		Map photoSrcMap = new HashMap();
		photoSrcMap.put("src",oj.getPhoteUrl());
		pmap.put("photo", photoSrcMap);
		Map propertiesMap = new HashMap();
		propertiesMap.put("text",oj.getSubject());
		pmap.put("subjectlabel", propertiesMap);
		Map prioritySrcMap = new HashMap();
		prioritySrcMap.put("text",this.getPriorityName(oj.getPriority()));
		pmap.put("fpriority1", prioritySrcMap);
		this.getView().getService(IClientViewProxy.class).invokeControlMethod("entryentity", "setCustomProperties", new Object[]{index,pmap});
	}

	private int getCount(int count,VirtualEntInfo info,IWFService svc){
		GetCountParam getcountParam = new GetCountParam();
		getcountParam.setVeid(info.getId());
		WfCountObject wfCountObject = svc.getCount(getcountParam);
		count = count + wfCountObject.getTodoCount();
		return count;
	}

	/**
	 * Opens form fid as a floating view with the current custom params, each map entry as a custom
	 * param, and the parsed searchmap. Closing returns through closedCallBack with the "getfilter"
	 * key, and toHandle rows also ask the client to request after close.
	 */
	private void showForm(String fid,Map<String,String> map){
		Map<String,Object> para = new HashMap<String,Object>();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (parameter!=null) {
            para=parameter.getCustomParams();
        }
        if (null==para) {
            para=new HashMap<String,Object>();
        }
        para.put("formId", fid);
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(para);
        for(Map.Entry<String, String> entry:map.entrySet()){
        	formShowParameter.setCustomParam(entry.getKey(), entry.getValue());
        }
        String searchmapstr = this.getPageCache().get("searchmap");
        Map searchMap = JSON.parseObject(searchmapstr);
        formShowParameter.setCustomParam("searchmap", searchMap);
        formShowParameter.setCustomParam("mobileMobFlag","wf_mobilelist_mob");
        CloseCallBack closeCallBack = new CloseCallBack(this, "getfilter");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        if ("toHandle".equals(formShowParameter.getCustomParam("type"))) {
			formShowParameter.setClientParam("requestAfterClose",true);
		}
        setAutoExeNextTaskParameter(formShowParameter, map);
        this.getView().showForm(formShowParameter);
	}

	/**
	 * The feature switch is read by reflection; a missing class makes invoke fail, which is logged
	 * and leaves the switch off. For a toHandle row with the switch on, task ids from the clicked
	 * row to the end of the cached list are passed on; for example, clicking row 2 of rows 0 to 4
	 * passes the ids of rows 2, 3 and 4.
	 */
	private void setAutoExeNextTaskParameter(FormShowParameter formShowParameter, Map<String, String> map) {
		boolean autoExeNextTask = false;
		try {
			autoExeNextTask = (Boolean)taskFeatureUtilMethod.invoke(taskFeatureUtil);
		} catch (Exception e) {
			logger.info(WfUtils.getExceptionStacktrace(e));
		}
		if ("toHandle".equals(map.get("type")) && autoExeNextTask) {
			Map modelCache = this.getModelCache();
			List<Map.Entry<String, Object>> list = new ArrayList<>(modelCache.entrySet());
			Collections.sort(list, new Comparator<Map.Entry<String,Object>>() {
				@Override
				public int compare(Map.Entry<String, Object> o1, Map.Entry<String, Object> o2) {
					// Keys are compared numerically, so "10" sorts after "9" rather than before
					// "2".
					return Integer.parseInt(o1.getKey()) - Integer.parseInt(o2.getKey());
				}
			});
			Iterator<Map.Entry<String, Object>> iteList = list.iterator();
			Map.Entry<String, Object> iteEntry = null;
			Map iteMap = null;
			boolean findCurrentRow = false;
			Object currentRow = map.get("taskId");
			List<Long> taskIdsList = new ArrayList<Long>();
			Object taskIdObj = null;
			while(iteList.hasNext()) {
				iteEntry = iteList.next();
				iteMap = (Map)iteEntry.getValue();
				if (null == iteMap || iteMap.isEmpty()) {
					continue;
				}
				taskIdObj = iteMap.get("taskId");
				if (null == taskIdObj) {
					continue;
				}
				if (findCurrentRow) {
					taskIdsList.add(Long.parseLong(taskIdObj.toString()));
				} else {
					// Both values are the strings stored in the model cache, so equals matches the
					// clicked row.
					if (taskIdObj.equals(currentRow)) {
						taskIdsList.add(Long.parseLong(taskIdObj.toString()));
						findCurrentRow = true;
					}
				}
			}
			formShowParameter.setCustomParam("autoExeNextTaskList", taskIdsList);
			formShowParameter.addCustPlugin("kd.bos.workflow.autogonext.plugin.ApprovalBeforeClosedPlugin");
		} else {
			return;
		}
	}
	@Override
    public void cellClick(CellClickEvent cellclickevent) {
		Control source = (Control)cellclickevent.getSource();
		IDataModel model = this.getModel();
		// In selection mode a tap toggles the row; otherwise it opens the task.
		int index = cellclickevent.getRow();
		String batchapprove = this.getPageCache().get("batchapprove");
		if(!StringUtils.isEmpty(batchapprove) && "true".equals(batchapprove)){
			Map eidMap = chooseItem(index,this.getPageCache().get("fassignids"), getValueFromCache("assignid",index));
			setCount(eidMap,false);
		}
		else{
			openBill(model,index);
		}
    }

	/**
	 * Writes the selection back and counts task ids across all veids. Zero from a single toggle
	 * leaves selection mode; from select-all it keeps the toolbar. A count equal to the cache size
	 * switches the label to cancel. The approve button is enabled and highlighted only when count
	 * > 0 and every task passes canBatchApprove.
	 */
	private void setCount(Map<String,Object> eidMap,boolean ifChooseAll){
		this.getPageCache().put("fassignids", JSON.toJSONString(eidMap));
		List<Long> taskIds = getTaskIdsFromEidMap(eidMap);
		int count = taskIds.size();
		if(count ==0 && !ifChooseAll){
			this.showCtls(false);
		}else{
			if(count == this.getModelCache().size()){
				setChooseAllLabel("false");
			}else{
				setChooseAllLabel("true");
			}
			setLabelMeta("chooseapprove",String.format(ResManager.loadKDString("一键同意(%s)", "WfListPlugin_8", "bos-wf-task", new Object[0]),count));
			Map<String,Object> map = new HashMap<String,Object>();
			List<TaskInfo> tasksByIds = new ArrayList<>(count);
			if (WfUtils.isNotEmptyForCollection(taskIds)) {
				tasksByIds = getTaskService().getTasksByIdsBatchCmd(taskIds, null);
			}
			if (count > 0 && canBatchApprove(tasksByIds)){
				map.put("bc", "#F59C25");
				getView().setEnable(true, new String[] { "chooseapprove"});
			}else {
				map.put("bc", "#FFD59D");
				getView().setEnable(false, new String[] { "chooseapprove"});
			}
			getView().updateControlMetadata("chooseapprove",map);
		}
	}

	private TaskService getTaskService(){
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		return wfService.getTaskService();
	}

	/**
	 * Empty input is false. A task blocks the batch when the text of its batchOp before the first
	 * "-" is "0", when it is a biz task, or when its process type is NoCodeFlow. One blocking task
	 * rejects the whole list.
	 */
	private boolean canBatchApprove(List<TaskInfo> taskInfos){
		if (WfUtils.isEmptyForCollection(taskInfos)){
			return false;
		}
		for (TaskInfo taskInfo : taskInfos) {
			String batchOp = taskInfo.getBatchOp();
			if (WfUtils.isNotEmpty(batchOp)){
				String[] str = batchOp.split("-");
				if ("0".equals(str[0])){
					return false;
				}
			}
			if (taskInfo.isBizTask()) {
				return false;
			}
			if (ModelType.NoCodeFlow.name().equalsIgnoreCase(taskInfo.getProcessType())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Flattens ids across veids; for example, {"v1":{"ids":"3,4"},"v2":{"ids":"9"}} gives [3,4,9].
	 * A parse failure is logged and the ids read so far are returned.
	 */
	private List<Long> getTaskIdsFromEidMap(Map<String,Object> map){
		if (WfUtils.isEmptyForMap(map)){
			return new ArrayList<>(0);
		}
		List<Long> taskIds = new ArrayList<>(map.size());
		try {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				Map eMap = (Map)entry.getValue();
				String ids = (String)eMap.get("ids");
				if (!StringUtils.isEmpty(ids)){
					String[] split = ids.trim().split(",");
					Arrays.stream(split).forEach(idStr->{
						taskIds.add(Long.parseLong(idStr));
					});
				}
			}
		}catch (Throwable e){
			logger.error("kd.bos.workflow.task.mobile.plugin.WfListPlugin.getTaskIdsFromEidMap",e);
		}
		return taskIds;
	}

	/**
	 * Reads the row from the model cache and sets its veid as current. Biz tasks from outer
	 * systems open their SSO link from TaskModelExternalService; other biz tasks, and rows with a
	 * form id, open through showForm; the rest open billurl with the row index appended.
	 */
	private void openBill(IDataModel model,int index){
		Map modellist = this.getModelCache();
		Map map = (Map)modellist.get(String.valueOf(index));
		String formid = (String)map.get("billformid");
		String veid = (String)map.get("veid");
		String billurl = (String)map.get("billurl");
		ContextSession.setCurrentVid(veid);
		String category = null;
		if(map.containsKey("category")) {
			category = (String)map.get("category");
		}
		boolean isBizTask;
		// The cache stores isBizTask as text, but a Boolean value is accepted as well.
		if(map.get("isBizTask") instanceof Boolean){
			isBizTask = (Boolean)map.get("isBizTask");
		}else {
			isBizTask = Boolean.parseBoolean((String)map.get("isBizTask"));
		}
		if(isBizTask){
			if (!TaskModelUtils.isOuterSystemTask(category)) {
				showForm(formid, map);
			} else {
				Long taskId = Long.parseLong((String)map.get("taskId"));
				TaskService taskService = ServiceFactory.getService(WorkflowService.class).getTaskService();
				TaskInfo taskInfo = taskService.findTaskByIdAndType(taskId, "toHandle");

				TaskModelExternalService taskModelService = TaskModelExternalService.create();

				String trdSsoUrl = taskModelService.getFormServiceLink(taskInfo, false);

                getView().openUrl(trdSsoUrl);
			}
		}else{
			if(!StringUtils.isEmpty(formid)){
				showForm(formid, map);
			}else{
				openUrl(billurl+"&index="+index,map);
			}
		}
	}

	private void openUrl(String billurl,Map<String,String> map){
        String searchmapstr = this.getPageCache().get("searchmap");
        String param = ListUtils.getUrlParam(searchmapstr);
	    // Saved search conditions are turned into URL parameters and appended before "&isnew=yes".
	    getView().openUrl(billurl+param+"&isnew=yes");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
        // The filter panel is always closed. "refresh" reloads and recounts, while "search" saves
        // the returned conditions as searchmap and reloads with them.
        Object data = e.getReturnData();
        this.closeChoosePanal();
        if (data != null) {
        	String operation = (String)((Map)data).get("operation");
        	if("refresh".equals(operation)){
        		this.loadList(new HashMap());
        		this.getCount();
        	}else if("search".equals(operation)){
        		Map map = (Map)((Map)data).get("data");
        		this.getPageCache().put("searchmap", JSON.toJSONString(map));
        		this.loadList(map);
        	}
        }
	}

	private void closeChoosePanal(){
		this.getPageCache().put("showfilter", "");
		this.getView().setVisible(true,new String[] { "billpanel"});
		this.getView().setVisible(false,new String[] { "choosepanel"});
		Map<String,Object> modelMap = this.getModelCache();
		// "nolist" is shown again when no rows are cached, since showFilter hid it.
		if(modelMap.isEmpty()){
			this.getView().setVisible(true,new String[] { "nolist"});
		}
	}

	@Override
	public void click(MobileSearchTextChangeEvent mobilesearchtextchangeevent) {
		// The new search text overrides the saved value, and build adds the other saved
		// conditions. Clearing reMap stops later paging from reusing the old per-version offsets.
		String key = mobilesearchtextchangeevent.getText();
		Map map = new HashMap();
		map.put("searchValue", key);
		build(map);
		this.getPageCache().put("searchmap", JSON.toJSONString(map));
		this.getPageCache().put("reMap", null);
		this.loadList(map);
	}

	@Override
	public void contextMenuClick(ContextMenuClickEvent contextmenuclickevent) {
		super.contextMenuClick(contextmenuclickevent);
		Map map = new HashMap();
		showForm("wf_mobilemenu_mob",map);
	}

	/**
	 * Copies saved conditions into map only for keys map lacks, so the caller's values win and
	 * null saved values are skipped. For example, saved {searchValue:a, bill:X} with map
	 * {searchValue:b} gives {searchValue:b, bill:X}.
	 */
	private void build(Map map){
		String searchmapstr = this.getPageCache().get("searchmap");
		if(!StringUtils.isEmpty(searchmapstr)){
			Map searchMap = JSON.parseObject(searchmapstr);
			Iterator it = searchMap.entrySet().iterator();
			while(it.hasNext()){

				Map.Entry entry = (Map.Entry) it.next();

                Object key = entry.getKey();

                Object value = entry.getValue();

                if(!map.containsKey(key)){

                	if(value == null){
                		map.remove(key);
                		continue;
                	}

                	map.put(key, value);

                }
			}
		}
	}
	 public void pullRefesh(PullRefreshEvent evt){
		 String batchapprove = this.getPageCache().get("batchapprove");
			// Refresh is ignored in selection mode, which would otherwise wipe the current
			// selection.
			if(StringUtils.isEmpty(batchapprove) || !"true".equals(batchapprove)){
				this.reloadList();
			}
	 }
	 public void entryGridBindData(EntryGridBindDataEvent entrygridbinddataevent){
    	 int pageindex = (int)entrygridbinddataevent.getData().get("pageindex");
    	 int rowcount = (int)entrygridbinddataevent.getData().get("rowcount");
    	 int datacount =  1000;
    	 // By default the grid is told there is more data: (1000+10)/10 = 101 pages. When the last
    	 // load returned fewer than PAGESIZE rows, there is no more, so pagecount is
    	 // (nowsize+10)/10 (for example, 7 rows give 1) and datacount is 0.
    	 int pagecount = (datacount + this.PAGESIZE)/this.PAGESIZE;
    	 String thispagesize = this.getPageCache().get("thispagesize");
    	 int nowsize = 0;
    	 if(!StringUtils.isEmpty(thispagesize)){
    		 nowsize = Integer.parseInt(thispagesize);
    	 }
    	 if(nowsize < this.PAGESIZE){
    		 pagecount = (nowsize + this.PAGESIZE)/this.PAGESIZE; //可分多少页
    		 datacount = 0; //待办加载的数据数
    	 }
    	 entrygridbinddataevent.getData().replace("pagecount",pagecount);
    	 List list = new ArrayList();
    	 // From the second page on, PageNo is advanced and the saved conditions are rebuilt, and
    	 // getList returns the new rows as arrays. Otherwise the first row is kept and later rows
    	 // whose columns 4, 5 and 6 are all empty are dropped.
    	 if(pageindex>=2 && rowcount!=0){
    		 this.addPage();
    		 Map map = new HashMap();
    		 build(map);
    		 this.getList(map,false,0,list);
    	 }else{
    		 List list1 = (List)entrygridbinddataevent.getData().get("rows");
    		 if(list1.size() > 0){
    			 list.add(list1.get(0));
    		 }
    		 for(int i=1;i<list1.size();i++){
    			 List object =  (List)list1.get(i);
    			 String clum4 = (String)object.get(4);
    			 String clum5 = (String)object.get(5);
    			 String clum6 = (String)object.get(6);
        		 if(StringUtils.isEmpty(clum4) && StringUtils.isEmpty(clum5) && StringUtils.isEmpty(clum6)){
        			 continue;
        		 }
        		 list.add(object);
    		 }
    	 }
    	 entrygridbinddataevent.getData().replace("datacount",datacount);
    	 //对列表操作
    	 entrygridbinddataevent.getData().replace("rows",list);
    }

	private void getCount(){
		List<VirtualEntInfo> list = EntInfoLoader.getInstance().getVirtualEntList();
		int myDoingCount = 0;
		int todoCount = 0;
		try {
			for(int i=0;i<list.size();i++){
				VirtualEntInfo info = list.get(i);
				IWFService svc = WFServiceFactory.getService(info.getId());
				if(svc == null){
					continue;
				}
				GetCountParam getcountParam = new GetCountParam();
				getcountParam.setVeid(info.getId());
				WfCountObject wfCountObject = svc.getCount(getcountParam);
				todoCount = todoCount + wfCountObject.getTodoCount();
				myDoingCount = myDoingCount + wfCountObject.getMyTodoCount();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		setCaption("watingtask",String.format(ResManager.loadKDString("待办(%s)", "WfListPlugin_9", "bos-wf-task", new Object[0]),todoCount));
		setCaption("mywaiting",String.format(ResManager.loadKDString("我的在办(%s)", "WfListPlugin_10", "bos-wf-task", new Object[0]),myDoingCount));
	}

	private void setCaption(String id,String text){
		Map<String,Object> titlemap = new HashMap<String,Object>();
		titlemap.put("text", new LocaleString(text));
	 	getView().updateControlMetadata(id, titlemap);
	}

	@Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs loadcustomcontrolmetasargs) {
        super.loadCustomControlMetas(loadcustomcontrolmetasargs);
    }

	@Override
	public void onProgress(ProgressEvent evt) {
		 // Counts are refreshed, then 100 is reported so the bar finishes in one step.
		 getCount();
		 evt.setProgress(100);

	}
	@Override
	public void cellDoubleClick(CellClickEvent event) {
		logger.info("cellDoubleClick");
	}
	private String getPriorityName(String priority){
		// Only "60" and "100" map to localized labels; any other value, null included, yields an
		// empty string.
		if("60".equals(priority)){
			return ResManager.loadKDString("重要", "WFTaskConstanst_0", "bos-wf-task", new Object[0]);
		}
		if("100".equals(priority)){
			return ResManager.loadKDString("紧急", "WFTaskConstanst_1", "bos-wf-task", new Object[0]);
		}
		return "";
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String data = e.getEventArgs();
		// Only "callAppMethod" events with non-empty arguments are handled; the event name is used
		// as the client method name.
		if ("callAppMethod".equalsIgnoreCase(e.getKey()) && !WfUtils.isEmpty(data)){
			hideTask(e.getEventName(),data);
			return;
		}

	}

	/**
	 * 隐藏第三方任务
	 * @param methodName
	 * @param data
	 */
	private void hideTask(String methodName,String data){
		try {
			// The target task ids come from the client call; none means nothing is hidden.
			// Otherwise the tasks are hidden and the list and counts reloaded, and any error is
			// logged.
			List<Long> taskIds = ClientCommandUtils.getTargetTaskIdsbyClient(this.getView(),methodName,data);
			if (taskIds.isEmpty()){
				return;
			}
			TaskRuntimeService.create().hideTaskCmd(taskIds);
			reloadList();
		}catch (Exception e){
			logger.info(String.format("隐藏第三方任务&刷新列表报错:[%s]",WfUtils.getExceptionStacktrace(e)));
		}
	}

	/**
	 * A full reload from page 1 with only the saved conditions, followed by a count refresh.
	 */
	private void reloadList(){
		this.loadList(new HashMap());
		this.getCount();
	}
}
