/*
 * Builds a mobile list of handled workflow tasks drawn from every virtual enterprise, each queried
 * through its own IWFService via getOverList. getList fetches a page per enterprise with loadList,
 * merges and pages all results through ListUtils.sort, then fills card entry rows with setModel
 * and records per-row values with createModelCache. The page cache links successive calls:
 * "PageNo", "<version>PageNo", "<version>List", "reMap" and "modelcache" written by one getList
 * are read by the next call or by click handlers. Click handlers reset paging or search state and
 * call getList again; getValueFromCache reads a row's stored values back by row index.
 */
package kd.bos.workflow.task.mobile.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.list.MobileSearch;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.task.mobile.api.IWFService;
import kd.bos.workflow.task.mobile.api.WFServiceFactory;
import kd.bos.workflow.task.mobile.api.model.GetListParam;
import kd.bos.workflow.task.mobile.api.model.ListItemObject;
import kd.bos.workflow.task.mobile.api.model.WfListObject;
import kd.bos.workflow.task.mobile.eas.utils.ListUtils;
import kd.bos.workflow.task.mobile.enterprise.EntInfoLoader;
import kd.bos.workflow.task.mobile.enterprise.VirtualEntInfo;

import org.apache.commons.lang.StringUtils;

/**
 * 已处理任务列表
 */
public class WfOverListPlugin extends WfMyListPlugin implements CellClickListener,
	 ICloseCallBack, MobileSearchTextChangeListener, PullRefreshListener, EntryGridBindDataListener {

	/**
	 * Used both as the per-fetch size and to turn a row index into a page number, e.g. index 23
	 * gives page 3 and a fetch size of 30.
	 */
	public static final int PAGESIZE = 10;

	public void initialize() {
		// 事件的监听
		CardEntry mcGrid = this.getControl("entryentity");
		mcGrid.addCellClickListener(this);
		mcGrid.addPullRefreshlisteners(this);
		mcGrid.addDataBindListener(this);
		addClickListeners("searchitembar", "searchcancel", "showfilter","photofp","photo","cancelimage");
		MobileSearch ms = this.getControl("mobilesearchap1");
		ms.addMobileSearchTextChangeListener(this);
	}

	/**
	 * The current row index is read before branching because the photofp branch needs it to look
	 * up that row's fxtid in the model cache.
	 */
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		evt.getSource();
		IDataModel model = this.getModel();
		int index = model.getEntryCurrentRowIndex("entryentity");

		if ("searchitembar".equals(key)) {
			this.getView().setVisible(false, "mtoolbarap");
		} else if ("searchcancel".equals(key) || "cancelimage".equals(key)) {
			// Cancelling restores the toolbar, resets paging to page 1, clears saved search
			// conditions and reloads with an empty condition map as a fresh init load.
			this.getView().setVisible(true, "mtoolbarap");
			this.getPageCache().put("PageNo", "1");
			this.getPageCache().put("searchmap", "");
			this.getList(new HashMap(), true, 0, null);
		} else if ("showfilter".equals(key) || "choosepanel".equals(key)) {
			// The "showfilter" cache flag records whether the filter panel is open: "true" makes
			// this click close it and show the bill panel, anything else opens it through
			// showFilter and sets the flag.
			String showfilter = this.getPageCache().get("showfilter");
			if ("true".equals(showfilter)) {
				this.getPageCache().put("showfilter", "");
				this.getView().setVisible(true, "billpanel");
				this.getView().setVisible(false, "choosepanel");
			}
			else {
				this.showFilter("wf_mobiletaskfilternew", "choosepanel", "getfilter", "done");
				this.getPageCache().put("showfilter", "true");
			}
		}
		else if ("photofp".equals(key)) {
			String fxtid = this.getValueFromCache("fxtid", index);
			ListUtils.callYZJApi(fxtid, this.getView());
		}else if (key.indexOf("search__") > -1) {
			this.getPageCache().put("PageNo", "1");
			Map map = ListUtils.removeSearchKey(this.getPageCache(), key);
			getList(map, true, 0, null);
		}
	}

	/**
	 * init true rebuilds from scratch and ignores cached pages; init false resumes from
	 * per-enterprise cached items. A positive index widens the fetch so the result reaches that
	 * row, and a non-null resultlist collects row arrays instead of setting model values.
	 */
	@SuppressWarnings("rawtypes")
	public void getList(Map map, boolean init, int index, List resultlist) {
		List<VirtualEntInfo> list = EntInfoLoader.getInstance().getVirtualEntList();
		Map reMap = new HashMap();
		// reMap from the previous call holds "<version>size" counts of items already consumed by
		// merged paging, used below to skip those items in each cached list.
		if (this.getPageCache().get("reMap") != null) {
			reMap = JSON.parseObject(this.getPageCache().get("reMap"));
		}
		this.getPageCache().put("list", "");
		int newPageSize = PAGESIZE;
		if (index > 0) {
			// 用index计算当前页码
			this.getPageCache().put("PageNo", String.valueOf((index / PAGESIZE) + 1));
			newPageSize = ((index / PAGESIZE) + 1) * PAGESIZE;
		}

		List sourceList = new ArrayList();
		WfListObject cacheObject = new WfListObject();
		List cachelist = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			WfListObject listObject = new WfListObject();
			VirtualEntInfo info = list.get(i);
			String version = info.getVersion();
			int pageNo = 0;
			int size = 0;
			//过滤不属于本实体的单据
			if (!map.containsKey("bill") || !StringUtils.isEmpty(ListUtils.getBillforEid(map, info.getId()))) {
				cacheObject = null;
				// On init the cached page number, consumed size and cached items are ignored, so
				// pageNo stays 0 and the fetch below asks for page 1.
				if (!init) {
					if (this.getPageCache().get(version + "PageNo") != null) {
						pageNo = Integer.parseInt(this.getPageCache().get(version + "PageNo"));
					}
					if (reMap.get(version + "size") != null) {
						size = (int) reMap.get(version + "size");
					}
					cacheObject = JSON.parseObject(this.getPageCache().get(version + "List"), WfListObject.class);
				}
				if (cacheObject != null) {
					cachelist = cacheObject.getIlist();
				} else {
					cachelist = new ArrayList();
				}
				if (cachelist.size() > 0) {
					int cacheSize = cachelist.size();
					listObject.getIlist().clear();
					// Only cached items from position size onward are carried over, e.g. 10 cached
					// with size 6 keeps items 6 to 9; the JSON round trip turns parsed generic
					// objects into ListItemObject.
					for (int j = size; j < cacheSize; j++) {
						listObject.getIlist()
								.add(JSON.parseObject(JSON.toJSONString(cachelist.get(j)), ListItemObject.class));
					}
				}

				IWFService svc = WFServiceFactory.getService(info.getId());
				// Another page is fetched only if the carried-over items fall short of newPageSize
				// and either this is an init load or the cached list was full, since a cached list
				// shorter than newPageSize means the last fetch returned less than a full page.
				if ((listObject == null || listObject.getIlist().size() < newPageSize) && (init || (!init && cachelist.size() >= newPageSize))) {
					pageNo++;
					loadList(map, listObject, info, version, pageNo, svc, newPageSize);
					if (index > 0) {
						// With a positive index the stored page number becomes the page containing
						// that index rather than the incremented value.
						pageNo = (index / PAGESIZE) + 1;
					}
					this.getPageCache().put(version + "PageNo", String.valueOf(pageNo));
				}

				// 显示查询字段
				ListUtils.showConditionLabel(map, this.getView());

				
				// Each enterprise contributes one source map to the merge; fflag and fname both
				// take the version.
				Map listMap = new HashMap();
				listMap.put("object", listObject);
				listMap.put("veid", info.getId());
				listMap.put("fflag", info.getVersion());
				listMap.put("fname", info.getVersion());
				sourceList.add(listMap);
				// DisableCircularReferenceDetect makes fastjson write repeated objects in full
				// instead of "$ref" markers, so the cached list parses back into complete items.
				this.getPageCache().put(version + "List", JSON.toJSONString(listObject, SerializerFeature.DisableCircularReferenceDetect));
			}
		}
		IDataModel dataModel = this.getModel();
		// 分页和排序
		reMap = ListUtils.sort(sourceList, "", newPageSize);
		this.getPageCache().put("reMap", JSON.toJSONString(reMap, SerializerFeature.DisableCircularReferenceDetect));
		List reList = (List) reMap.get("list");
		int newsize = reList.size();
		this.getPageCache().put("thispagesize", String.valueOf(newsize));
		// On init the entry is cleared and exactly newsize blank rows are created for setModel to
		// fill by index; non-init calls create no rows here.
		if (init) {
			dataModel.deleteEntryData("entryentity");
			if (newsize > 0) {
				dataModel.batchCreateNewEntryRow("entryentity", newsize);
			}
		}
		// The empty-list placeholder shows only for an init load with no results, so an empty
		// appended page leaves existing rows visible.
		if (init && newsize == 0) {
			this.getView().setVisible(true, "nolist");
		} else {
			this.getView().setVisible(false, "nolist");
		}
		SimpleDateFormat userTimeFormat = WfUtils.getUserDateFormat(false);
		SimpleDateFormat userDateFormat = WfUtils.getUserDateFormat(true);

		// 填充分录数据
		for (int i = 0; i < reList.size(); i++) {
			setModel(dataModel, reList, i, newPageSize, resultlist, init, userTimeFormat, userDateFormat);
		}
		createModelCache(reList, newPageSize, init);
		if (index > 0) {
			this.getView().getService(IClientViewProxy.class)
					.invokeControlMethod("cardentryviewap", "setRowVisible", new Object[] { index });
		}
	}

	/**
	 * Builds the request from the search conditions and the current user and appends the returned
	 * items to listObject. Any exception is logged and swallowed, so a failing enterprise adds no
	 * items while the others still load.
	 */
	private void loadList(Map map, WfListObject listObject, VirtualEntInfo info, String version, int pageNo,
							IWFService svc, int size) {
		GetListParam getListParam = new GetListParam();
		if (map.containsKey("bill")) {
			String billId = ListUtils.getBillforEid(map, info.getId());
			if (!StringUtils.isEmpty(billId)) {
				getListParam.setSearchBill(billId);
			}
		}
		getListParam.setPageNo(pageNo);
		getListParam.setPageSize(size);
		getListParam.setFlag(version);
		getListParam.setVeid(info.getId());
		getListParam.setUserId(RequestContext.get().getUserId());
		getListParam.setSearchTime((String) map.get("searchtime"));
		getListParam.setBeginDate((String) map.get("beginDate"));
		getListParam.setEndDate((String) map.get("endDate"));
		getListParam.setSearchValue((String) map.get("searchValue"));
		try {
			WfListObject objectEasNew = svc.getOverList(getListParam);
			for (int j = 0; j < objectEasNew.getIlist().size(); j++) {
				listObject.getIlist().add(objectEasNew.getIlist().get(j));
			}
		} catch (Exception e) {
			logger.error(String.format("loadList error。 VirtualEntInfo.id:%s,message:%s",
					info.getId(), e.getMessage()));
		}
	}


	/**
	 * The row index is i on init; otherwise it is offset by the current page, e.g. page 2,
	 * pageSize 10, i 3 gives row 13. With resultlist set, a 13-element array (index, index+1, two
	 * nulls, bill name, date, process name, text, id, four empty maps) is added instead of model
	 * values.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void setModel(IDataModel dataModel, List reList, int i, int pageSize,
	                        List resultlist, boolean init, SimpleDateFormat userTimeFormat,
	                        SimpleDateFormat userDateFormat) {
		ListItemObject oj = (ListItemObject) reList.get(i);
		String date = ListUtils.parseDate(oj.getDate(), userTimeFormat, userDateFormat);
		// 非初始化时按当前页偏移行号
		int index = i;
		if (!init) {
			index = i + (this.getPage() - 1) * pageSize;
		}
		if (resultlist != null) {
			dataModel.getEntryRowCount("entryentity");
			JSONArray objlist = new JSONArray();
			objlist.add(index);
			objlist.add(index + 1);
			objlist.add(null);
			objlist.add(null);
			objlist.add(oj.getBillName());
			objlist.add(date);
			objlist.add(oj.getProDefName());
			objlist.add(oj.getText());
			objlist.add(oj.getId());
			objlist.add(new HashMap());
			objlist.add(new HashMap());
			objlist.add(new HashMap());
			objlist.add(new HashMap());
			resultlist.add(objlist);
		} else {
			dataModel.setValue("fprodefname", oj.getProDefName(), index);
			dataModel.setValue("name", oj.getBillName(), index);
			dataModel.setValue("time", date, index);
			dataModel.setValue("sender", oj.getSender(), index);
			dataModel.setValue("text", oj.getText(), index);
			// 设置主题
			dataModel.setValue("subject", oj.getSubject(), index);
			dataModel.setValue("cometype", oj.getSourceType(), index);
			dataModel.setValue("senderid", oj.getSenderId(), index);
			dataModel.setValue("billid", oj.getBillId(), index);
			dataModel.setValue("veid", oj.getVeid(), index);
			dataModel.setValue("billformid", oj.getFormId(), index);
			dataModel.setValue("billurl", oj.getBillUrl(), index);
			dataModel.setValue("assignid", oj.getId(), index);
			dataModel.setValue("fxtid", oj.getFxtid(), index);

		}

		// In both branches the row's subject label text and photo source are sent to the client as
		// custom properties of that row.
		Map propertiesMap = new HashMap();
		propertiesMap.put("text", oj.getSubject());

		Map photoSrcMap = new HashMap();
		Map photoMap = new HashMap();
		photoSrcMap.put("src", oj.getPhoteUrl());
		photoMap.put("photo", photoSrcMap);
		photoMap.put("subjectlabel", propertiesMap);
		//动态修改图片
		this.getView().getService(IClientViewProxy.class)
				.invokeControlMethod("entryentity", "setCustomProperties", new Object[] { index, photoMap });
	}

	/**
	 * Stores each row's values under its absolute row index as a string key, then saves the whole
	 * map to "modelcache". The cache is cleared when getPage() is 1, and init forces page 1 so
	 * keys start at 0; "time" keeps the unformatted date, and type "handled" plus taskId, category
	 * and isBizTask are added for mobile approval.
	 */
	@SuppressWarnings("rawtypes")
	private void createModelCache(List reList, int pageSize, boolean init) {
		if (this.getPage() == 1) {
			this.clearModelCache();
		}
		Map modelCache = this.getModelCache();
		int pageNo = this.getPage();
		if (init) {
			pageNo = 1;
		}
		for (int i = 0; i < reList.size(); i++) {
			int index = i + (pageNo - 1) * pageSize;
			Map object = new HashMap(17);
			ListItemObject oj = (ListItemObject) reList.get(i);
			object.put("fprodefname", oj.getProDefName());
			object.put("name", oj.getBillName());
			object.put("time", oj.getDate());
			object.put("sender", oj.getSender());
			object.put("text", oj.getText());
			object.put("senderid", oj.getSenderId());
			object.put("assignid", oj.getId());
			object.put("billid", oj.getBillId());
			// 设置主题
			object.put("subject", oj.getSubject());
			object.put("cometype", oj.getSourceType());
			object.put("billformid", oj.getFormId());
			object.put("veid", oj.getVeid());
			object.put("assigntype", oj.getAssigntype());
			// 单据的url
			object.put("billurl", oj.getBillUrl());
			object.put("fxtid", oj.getFxtid());

			// 移动审批参数
			object.put("type", "handled");
			object.put("taskId", oj.getId());
			object.put("category", oj.getCategory());
			object.put("isBizTask", oj.isBizTask());
			
			modelCache.put(String.valueOf(index), object);
		}
		this.getPageCache().put("modelcache", JSON.toJSONString(modelCache));
	}

	/**
	 * Returns the value stored under id for row i; a row index absent from the model cache makes
	 * the lookup throw NullPointerException.
	 */
	@SuppressWarnings("rawtypes")
	private String getValueFromCache(String id, int i) {
		Map modellist = getModelCache();
		Map object = (Map) modellist.get(String.valueOf(i));
		return (String) object.get(id);
	}


}
