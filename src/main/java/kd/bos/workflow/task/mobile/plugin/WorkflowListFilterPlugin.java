/*
 * Builds and runs a mobile filter page for workflow tasks. loadCustomControlMetas asks each
 * virtual enterprise's workflow service for filter options through getSearchList, and draws each
 * filter as a titled panel of pill labels keyed "filterId&&valueKey". Labels whose values appear
 * in the incoming "searchmap" parameter start highlighted. afterCreateNewData copies that
 * parameter into the page cache under "serchMap", and each later click toggles a time option or
 * filter value in that cached JSON map. Search returns the cached map plus formatted dates to the
 * parent view, cancel just closes, and the flex panel returns the original parameter unchanged.
 */
package kd.bos.workflow.task.mobile.plugin;

import com.alibaba.fastjson.JSON;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnCreateDynamicUIMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.task.mobile.api.IWFService;
import kd.bos.workflow.task.mobile.api.WFServiceFactory;
import kd.bos.workflow.task.mobile.api.model.FilterObject;
import kd.bos.workflow.task.mobile.enterprise.EntInfoLoader;
import kd.bos.workflow.task.mobile.enterprise.VirtualEntInfo;
import kd.bos.workflow.task.mobile.meta.MetasUtils;
import kd.bos.workflow.task.mobile.meta.UIMetas;

public class WorkflowListFilterPlugin extends AbstractMobBillPlugIn {

	/**
	 * Fixed control keys that initialize registers for clicks; dynamically built filter labels get
	 * their click listener from onGetControl instead.
	 */
	private List  listenList = new ArrayList(Arrays.asList("cancel", "search","timeall","timeto","timeyesto","timewe","timemo","timet","flexpanel","timecustom"));
	private StringBuffer btnkeys = new StringBuffer();
	
	/**
	 * The time options act as one single-choice group: a click on any of them first resets all of
	 * them to the unselected colours, and onGetControl leaves these keys to the form.
	 */
	private static String[] timeKeys = {"timeall","timeto","timeyesto","timewe","timemo","timet","timecustom"};
	public static final int NUMBER_OF_CYCLES = 2;
	private static final String SEARCHTIME = "searchtime";
	private static final String SERCHMAP = "serchMap";
	/**
	 * Unselected look: COLOR_S is the grey text colour and COLOR_U the light background; the
	 * orange selected colours are written inline where used.
	 */
	private static final String COLOR_S = "#666666";
	private static final String COLOR_U = "#F5F5F5";
	
	
	@Override
    public void initialize() {
		String[] listeners = (String[]) listenList.toArray(new String[listenList.size()]);
        addClickListeners(listeners);
    }
	
	
	@Override
	public void onCreateDynamicUIMetas(OnCreateDynamicUIMetasArgs e) {
		super.onCreateDynamicUIMetas(e);
		
	}


	@Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The caller's pageKey is forwarded unchanged to every service's getFilter call through
        // getSearchList.
        String key=(String)((FormShowParameter)e.getSource()).getCustomParam("pageKey");
        //动态构建元数据
        List list = getSearchList(key);
        // The template's first child of its first child is the tab-items container, and every
        // generated panel is appended to that container's first child.
        UIMetas pageMetas =  MetasUtils.getMetas("wf_mobiletaskfilternew"); 
        UIMetas tab=pageMetas.getChild(0);
        UIMetas tabitems = tab.getChild(0);
        
        for(int i=0;i<list.size();i++) {
        	FilterObject fo = (FilterObject) list.get(i);
        	List  bulist = fo.getFilterValue();
        	// Comma-joined value keys already chosen for this filter, or null or "" when none were
        	// passed in.
        	String value=getFromParam((FormShowParameter)e.getSource(),fo.getFilterId(),false);
        	
        	UIMetas panalUi = MetasUtils.createDefaultPanel(fo.getFilterId())
        			.setText("test"+i)
        			.setWidth("100%")
        			.setRadioGroup("1")
        			.setTextAlign("left");
        	UIMetas listUi	= MetasUtils.createDefaultPanel("testf"+i)
			        		.setWidth("100%")
			        		.setMargin(new Integer[]{10,0,0,14});	
        	
				for(int j=0;j<bulist.size();j++) {
					Map<String,Object> bumap = (Map<String,Object>) bulist.get(j);
					btnkeys.append(fo.getFilterId());
			    	btnkeys.append("&&");
			    	btnkeys.append((String) bumap.get("key"));
			    	btnkeys.append(",");
					// The label key joins filter id and value key with "&&", which selectBill
					// splits apart again; a priority value of "1_High" gives the key
					// "priority&&1_High".
					UIMetas button=MetasUtils.createDefaultLabel(fo.getFilterId()+"&&"+(String) bumap.get("key"), (String) bumap.get("value"))
							.setShowStyle("0")
							.setHeight("30px")
							.setRadius("15px")
							.setMargin(new Integer[]{10,5,10,5})
							.setForeColor(COLOR_S)
							.setWrap("false")
							.setBackColor(COLOR_U)
							.setPadding(new Integer[]{5,5,5,5})
							.setClickable(true);
					// A button starts highlighted when its key is one of the comma-joined values of its
					// filter passed in by the caller.
					if(!StringUtils.isEmpty(value) && Arrays.asList(value.split(",")).contains((String) bumap.get("key"))) {
						button.setForeColor("#FDA32B").setBackColor("FDFBF4")
							.setBorder(new String[]{"1px_solid_#FDA32B","1px_solid_#FDA32B","1px_solid_#FDA32B","1px_solid_#FDA32B"});
					}
					listenList.add(fo.getFilterId()+j);
					listUi.appendChild(button);
				}
        	
        	UIMetas titleUi=MetasUtils.createDefaultLabel("test1"+i, fo.getFilterName())
        					.setShowStyle("0")
        					.setPadding(new Integer[]{10,0,10,0})
        					.setMargin(new Integer[]{0,0,0,15})
        					.setFontSize("16px")
        					.setWidth("100%")
        					.setTextAlign("left")
        					.setBorder(new String[]{"","","1px_solid_#E6E8EE",""})
        					.setHeight("46px")
        					.setForeColor("#000000");
        	panalUi.appendChild(titleUi);
		    panalUi.appendChild(listUi);
    		tabitems.getChild(0).appendChild(panalUi);
        }
        // The whole template, now holding one panel per filter, is added as a single map of custom
        // metadata.
        e.getItems().add(pageMetas.toMap());
		
	}
	
	/**
	 * Reads one entry from the JSON in the "searchmap" custom parameter and returns "" when that
	 * parameter is absent. With needCache set, the whole parsed map is stored in the page cache
	 * under "serchMap", which is the key every later click reads and writes.
	 */
	private String getFromParam(FormShowParameter showParameter, String key,boolean needCache) {
		String searchstr = (String)showParameter.getShowParameter().getCustomParams().get("searchmap");
		String value="";
		Map searchMap=new HashMap();
		if(!StringUtils.isEmpty(searchstr)) {
			searchMap = (Map<String, String>) JSON.parse(searchstr);
			value = (String)searchMap.get(key);
		}
		if(needCache)
        	getPageCache().put("serchMap", JSON.toJSONString(searchMap));
		return value;
	}


	/**
	 * Merges every enterprise's options into exactly two FilterObjects, bill first and priority
	 * second, and adds both even when neither received a value. Filters with other ids are
	 * ignored, so a bill type offered by two enterprises appears twice with different keys.
	 */
	static List getSearchList(String key) {
		List<VirtualEntInfo> list = EntInfoLoader.getInstance().getVirtualEntList();
		List<FilterObject> result = new ArrayList<FilterObject>();
		FilterObject billObject=new FilterObject();
		FilterObject priorityObject=new FilterObject();
		for (int i=0; i<list.size();i++) {
			VirtualEntInfo info = list.get(i);
			IWFService svc = WFServiceFactory.getService(info.getId());
			Map<String, String> map = new HashMap<String,String>();
			map.put("pageKey", key);
			map.put("veid", info.getId());
			List<FilterObject> elist = svc.getFilter(map);
			
			if (elist.size()>0) {
				for (FilterObject filter : elist) {
                    for (Map<String, String> valueMap : filter.getFilterValue()) {
                        if(WfUtils.isEmpty(valueMap.get("value"))){
                            //如果value为空或者null 则跳过
                            continue;
                        }
						//相同的单据编号属于不同的实体需要标记，用实体id、单据编号和单据名称拼接成key
                        if ("bill".equals(filter.getFilterId())) {
                            Map<String, String> tranMap = new HashMap<>(valueMap.size());
                            String billTypeNumber = valueMap.get("key");//单据编号
                            String billTypeName = valueMap.get("value");//单据名称
                            // Prefixing the enterprise id keeps equal bill numbers distinct, e.g.
                            // "ve1__B01__Expense" versus "ve2__B01__Expense"; the encoding uses
                            // the platform default charset and leaves letters, digits and
                            // underscores as they are.
                            String buildKey = info.getId()+ "__"+ billTypeNumber+ "__"+ billTypeName;
                            buildKey = URLEncoder.encode(buildKey);
                            tranMap.put("key", buildKey);
                            tranMap.put("value", billTypeName);
                            billObject.getFilterValue().add(tranMap);
                            billObject.setFilterName(filter.getFilterName());
                            billObject.setFilterId(filter.getFilterId());
                        } else if ("priority".equals(filter.getFilterId())) {
                            priorityObject.setFilterName(filter.getFilterName());
                            priorityObject.setFilterId(filter.getFilterId());
                            Map<String, String> ptranMap = new HashMap<>(valueMap.size());
                            // Priority keys join key and display value, so key "1" with value
                            // "High" becomes "1_High".
                            String keyvalue=valueMap.get("key")+"_"+valueMap.get("value");
                            ptranMap.put("value", valueMap.get("value"));
                            ptranMap.put("key", keyvalue);
                            priorityObject.getFilterValue().add(ptranMap);
                        }
                    }
				}
			}
		}
		result.add(billObject);
		result.add(priorityObject);
		return result;
	}


	@Override
	public void onGetControl(OnGetControlArgs e) {
		// Any control key that is neither a time option nor one of the fixed buttons is treated as
		// a dynamically built filter label. It gets a Label with this plugin as its click listener
		// so that clicks reach selectBill.
		if(e.getKey() != null && !Arrays.asList(timeKeys).contains(e.getKey())
				&& !"cancel".equals(e.getKey()) 
				&& !"search".equals(e.getKey())
				&& !"flexpanel".equals(e.getKey())
				) {
			Label lb = new Label();
			lb.setKey(e.getKey());
			lb.addClickListener(this);
			e.setControl(lb);
		}
		super.onGetControl(e);
	}


	@Override
	public void click(EventObject evt) {
		 // Dispatch on the clicked key: cancel, search, flex panel and the time options are
		 // handled here, and any other key is taken to be a filter label for selectBill.
		 Control source = (Control)evt.getSource();  
		 String key=source.getKey();
		if("cancel".equals(key)) {
			getView().close();
		}else if("search".equals(key)) {
			Map map = new HashMap<String,Object>();
			map.put("operation","search");
			String searchstr = getPageCache().get("serchMap");
			// Only an absent or empty cache string is refused; after afterCreateNewData the cache
			// holds at least "{}", so the search goes ahead even with nothing chosen.
			if(StringUtils.isEmpty(searchstr)) {
				getView().showErrorNotification(ResManager.loadKDString("请选择时间。","WorkflowListFilterPlugin_1", "bos-wf-task", new Object[0]));
				return ;
			}
			Map<String,Object>  json = (Map<String, Object>) JSON.parse(searchstr);
			// The dates picked in the form are merged into the cached selection before it is
			// returned.
			json = addDateToJson(json);
			map.put("data",json);
			getView().returnDataToParent(map);
			getView().close();
		}else if("flexpanel".equals(key)) {
			// Returns the parameter the page was opened with, discarding any changes made in the
			// cache during this visit.
			String searchstr = (String)getView().getFormShowParameter().getCustomParam("searchmap");
			Map map = new HashMap<String,Object>();
			if(!StringUtils.isEmpty(searchstr)) {
				map = (Map<String,Object>) JSON.parse(searchstr);
			}
			getView().returnDataToParent(map);
			getView().close();
		}else if(Arrays.asList(timeKeys).contains(key)) {
			
			for(int i=0;i<timeKeys.length;i++) {
				MetasUtils.createChooseMeta(getView(),COLOR_U,COLOR_U,COLOR_S,timeKeys[i], false);
			}
			Map<String,Object> map=null;
			if(!StringUtils.isEmpty(getPageCache().get("serchMap")))
				map = (Map<String, Object>) JSON.parse(getPageCache().get("serchMap"));
			if(map==null)
				map=new HashMap();
			String chooseTime = (String)map.get(SEARCHTIME);
			// Clicking the option already stored under searchtime removes it, leaving every time
			// option unselected; any other option becomes the only highlighted one and replaces
			// the stored value.
			if(!key.equals(chooseTime)) {
				MetasUtils.createChooseMeta(getView(),"#FDFBF4","#FDA32B","#FDA32B",key, true);
				map.put(SEARCHTIME, key);
			}else {
				map.remove(SEARCHTIME);
			}
			// The custom date panel shows only while "timecustom" is the selected option;
			// deselecting it hides the panel again.
			if(key.indexOf("timecustom") > -1 && map.containsKey(SEARCHTIME))
				getView().setVisible(true, new String[]{"dateflex"});
			else
				getView().setVisible(false, new String[]{"dateflex"});
			getPageCache().put("serchMap", JSON.toJSONString(map));
		
		}else {
			selectBill(key);
		}
	}


	/**
	 * 添加begindate和enddate到传递给列表页面的json字符串中
	 * @param json
	 * @return
	 */
	private Map<String, Object> addDateToJson(Map<String, Object> json) {
		// Formats each model date as yyyy-MM-dd; a null date leaves any beginDate or endDate
		// already in the map untouched, so values restored from the incoming parameter carry
		// through.
		Date beginDate = (Date) this.getView().getModel().getValue("begindate");
		Date endDate = (Date) this.getView().getModel().getValue("enddate");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");	
		if(beginDate != null) {
			String beginDateString = sdf.format(beginDate);
			json.put("beginDate", beginDateString);			
		}
		if(endDate != null) {
			String endDateString = sdf.format(endDate);
			json.put("endDate", endDateString);			
		}
		return json;
	}

	
	
	/**
	 * Toggles one value inside the comma-joined list that the cache holds for its filter id, and
	 * updates the label's colours to match.
	 */
	private void selectBill(String key) {
		// key的格式为 "过滤项id&&过滤值"
		int length = key.indexOf("&&");
		// The key must contain "&&"; without it indexOf returns -1 and substring(0, -1) throws.
		String filterstr= key.substring(0, length);
		String value = key.substring(length+2,key.length());
		String cacheStr = getPageCache().get("serchMap");
		Map cacheMap=new HashMap();
		String filterValue = "";
		
		if(!StringUtils.isEmpty(cacheStr)) {
			cacheMap=(Map<String, String>) JSON.parse(cacheStr);
			filterValue =  (String) cacheMap.get(filterstr);
		}
		//如果存在，则删除为选中
		if(filterValue != null && Arrays.asList(filterValue.split(",")).contains(value)) {
			MetasUtils.createChooseMeta(getView(),COLOR_U,COLOR_U,COLOR_S,key, false);
			
			// Rebuilds the list without the clicked value, so "a,b,c" with b clicked becomes
			// "a,c", and a lone "b" becomes "".
			String[] ids = filterValue.split(",");
			filterValue="";
			
			for(int i=0;i<ids.length;i++){

				if(!ids[i].equals(value)) {
					if(StringUtils.isEmpty(filterValue)) 
						filterValue=ids[i];
					else
						filterValue = filterValue +","+ids[i];
				}
			}
		}else {	
			MetasUtils.createChooseMeta(getView(),"#FDFBF4","#FDA32B","#FDA32B",key, true);
			
			// A single space is treated like an empty list, so the value replaces it instead of
			// being appended after it.
			if(StringUtils.isEmpty(filterValue) || " ".equals(filterValue)) {
				filterValue = value;
			}else {
				filterValue = filterValue+","+value;
			}
		}
		// An emptied list removes the filter id from the map entirely, so the map never carries
		// empty entries back to the parent.
		if(StringUtils.isEmpty(filterValue))
			cacheMap.remove(filterstr);
		else
			cacheMap.put(filterstr, filterValue);
		getPageCache().put("serchMap", JSON.toJSONString(cacheMap));
		
		
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// This call, with caching on, seeds "serchMap" from the incoming parameter (or "{}" if
		// absent) and returns its searchtime for highlighting.
		String timekey = getFromParam(showParameter,SEARCHTIME,true);
		//缓存内容保存下来用于回显
		MetasUtils.createChooseMeta(getView(),"#FFFFFF","#FDA32B","#FDA32B",timekey, true);
		if("timecustom".equals(timekey)) {
			getView().setVisible(true, new String[]{"dateflex"});
			// Restores the custom dates as the strings stored in the parameter, which are the
			// yyyy-MM-dd values that addDateToJson produced.
			String beginDate = getFromParam(showParameter,"beginDate",false);
			String endDate	= getFromParam(showParameter,"endDate",false);
			if(!StringUtils.isEmpty(beginDate))
				getModel().setValue("begindate", beginDate);
			if(!StringUtils.isEmpty(endDate))
				getModel().setValue("enddate", endDate);
		}else
			getView().setVisible(false, new String[]{"dateflex"});
		
	}


	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
	}


	/**
     * 过滤paramKey只保留字符和数字地址a-z,A-Z,0-9,_,-,中文的的unicode编码\u4e00-\u9fa5
     *
     * @param paramKey
     * @return
     */
    private String specialCharFilter(String paramKey) {
        StringBuilder sb = new StringBuilder();
        for (char c : paramKey.toCharArray()) {
            // Keeps letters and digits (Character.isLetterOrDigit accepts any Unicode letter),
            // plus underscores, hyphens and CJK ideographs, so "a b#1-x" becomes "ab1-x".
            if ((Character.isLetterOrDigit(c)) || c == '_' || c == '-' || ((c >= 0x4e00) && (c <= 0x9fa5))) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
