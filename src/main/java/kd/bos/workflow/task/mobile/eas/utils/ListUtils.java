/*
 * Merges per-application workflow task lists into one date-ordered page and records how many of
 * the kept entries each application contributed. It also renders the active search conditions as a
 * row of labels on a mobile form and edits the conditions cached as JSON under "searchmap" in the
 * page cache. showConditionLabel turns each condition token into a label plus a clickable icon
 * keyed "search__" plus that token; removeSearchKey strips that prefix, drops the token from the
 * cached conditions and writes the reduced map back. The date helpers turn strings in the user's
 * date-time format into the user's date format, falling back to yyyy-MM-dd or to the unchanged
 * input.
 */
package kd.bos.workflow.task.mobile.eas.utils;

import com.alibaba.fastjson.JSON;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.task.mobile.api.model.ListItemObject;
import kd.bos.workflow.task.mobile.api.model.MyListItemObject;
import kd.bos.workflow.task.mobile.api.model.WfListObject;
import kd.bos.workflow.task.mobile.api.model.WfMyListObject;

public class ListUtils {
        private static Log logger = LogFactory.getLog(ListUtils.class);
    /**
     * Serves both as the cache key of the bill conditions and as the sourceType marker that makes
     * createLabel key a label by its whole token.
     */
    private final static String BILL = "bill";
	
	/*应用
	 * 排序--总排序
	 */
	public static Map sort(List list,String clom,int pageSize){
		// Each element of list is a Map whose "object" holds the application's WfListObject and
		// whose "fflag" names the application; items of all applications are pooled here and then
		// ordered by SortUtil.
		List sortlist = new ArrayList();
		Map<String,Object> map = new HashMap<String,Object>(list.size());
		
		//组织ListItemObject
		for(int i=0;i<list.size();i++){
			Map listMap = (Map)list.get(i);
			WfListObject listObject = (WfListObject) listMap.get("object");
			sortlist.addAll(listObject.getIlist());
		}
		
		SortUtil sortClass = new SortUtil();
		Collections.sort(sortlist,sortClass);
		
		//只保留pageSize条
		int length = pageSize;
		// Keeps at most pageSize items, for example 7 when pageSize is 10 and only 7 exist; a
		// negative pageSize makes the ArrayList constructor below throw IllegalArgumentException.
		if(sortlist.size()<pageSize){
			length = sortlist.size();
		}
		List<ListItemObject> resultList = new ArrayList<ListItemObject>(length);
	
		for(int j=0;j<length;j++){
			ListItemObject itemObject = (ListItemObject) sortlist.get(j);
			resultList.add(itemObject);
		}
		
		//统计每个应用的list大小
		for(int i=0;i<list.size();i++){
			Map listMap = (Map)list.get(i);
			WfListObject listObject = (WfListObject) listMap.get("object");
			List llist = listObject.getIlist();
			String flag = (String)listMap.get("fflag");
			int useSize = 0;
			
			// Counts how many of the kept top entries occur in this application's own list, using
			// equals through contains; with 6 from application A and 4 from B in a top 10, the map
			// gets "Asize"=6 and "Bsize"=4. Applications sharing an fflag overwrite each other's
			// count.
			for(int j=0;j<length;j++){
				ListItemObject itemObject = (ListItemObject) sortlist.get(j);
				if(llist.contains(itemObject)){
					useSize++;
				}
			}
			map.put(flag+"size", useSize);
		}
		
		map.put("list", resultList);
		
		return map;
	}
	
	/**
	 * 全部待办总排序
	 * @param list
	 * @param clom
	 * @return
	 */
	public static Map sortMyList(List list,String clom){
		List sortlist = new ArrayList();
		Map<String,Object> map = new HashMap<String,Object>(list.size());
		
		//组织ListItemObject
		for(int i=0;i<list.size();i++){
			Map listMap = (Map)list.get(i);
			WfMyListObject listObject = (WfMyListObject) listMap.get("object");
			sortlist.addAll(listObject.getIlist());
		}
		
		// Orders the pooled items newest first, parsing their date strings with the user's date
		// format.
		MyListSortUtil sortClass = new MyListSortUtil(WfUtils.getUserDateFormat(false));
		Collections.sort(sortlist,sortClass);
		
		//只保留10条
		int length = 10;
		// Unlike sort, the page size here is fixed at 10.
		if(sortlist.size()<10){
			length = sortlist.size();
		}
		List<MyListItemObject> resultList = new ArrayList<MyListItemObject>(length);
	
		for(int j=0;j<length;j++){
			MyListItemObject itemObject = (MyListItemObject) sortlist.get(j);
			resultList.add(itemObject);
		}
		
		//统计每个应用的list大小
		for(int i=0;i<list.size();i++){
			Map listMap = (Map)list.get(i);
			WfMyListObject listObject = (WfMyListObject) listMap.get("object");
			List llist = listObject.getIlist();
			String flag = (String)listMap.get("fflag");
			int useSize = 0;
			
			for(int j=0;j<length;j++){
				MyListItemObject itemObject = (MyListItemObject) sortlist.get(j);
				if(llist.contains(itemObject)){
					useSize++;
				}
			}
			map.put(flag+"size", useSize);
		}
		
		map.put("list", resultList);
		
		return map;
	}
	
	/*
	 * 调用云之家接口，跳转到详情页面
	 */
	public static void callYZJApi(String fxtid,IFormView formview){
		// A null or empty id sends nothing; otherwise the client receives the "callYZJApi" command
		// with the payload {method: "personInfo", args: {openId: fxtid}}.
		if(!StringUtils.isEmpty(fxtid)){
			Map param = new HashMap();
			param.put("openId", fxtid);
			
			Map map = new HashMap();
			map.put("method", "personInfo");
			map.put("args", param);

			formview.executeClientCommand("callYZJApi", new Object[]{map});
		}
	}
	
	//显示条件区域
	public static void showConditionLabel(Map map,IFormView formview){
		String searchtime = (String)map.get("searchtime");
		String searchValue = (String)map.get("searchValue");
		
		String labeltext = "";
		// The panel is rebuilt on every call and its metadata replaces the control's, so the row
		// shows only the conditions in the given map.
		FlexPanelAp flexPanelAp = createPanel();
		// An unknown searchtime code leaves labeltext empty but still produces a label and icon.
		if(!StringUtils.isEmpty(searchtime)){
			if("timeto".equals(searchtime)){ //今天
				labeltext = ResManager.loadKDString("今天", "ListUtils_0", "bos-wf-task");
			}else if("timeyesto".equals(searchtime)){ //昨天
				labeltext = ResManager.loadKDString("昨天", "ListUtils_1", "bos-wf-task");
			}else if("timewe".equals(searchtime)){ //近一周
				labeltext = ResManager.loadKDString("近一周", "ListUtils_2", "bos-wf-task");
			}else if("timemo".equals(searchtime)){ //本月
				labeltext = ResManager.loadKDString("本月", "ListUtils_3", "bos-wf-task");
			}else if("timet".equals(searchtime)){ //本季度
				labeltext = ResManager.loadKDString("本季度", "ListUtils_4", "bos-wf-task");
			}else if("timecustom".equals(searchtime)){ //自定义时间
				labeltext = ResManager.loadKDString("自定义时间", "ListUtils_7", "bos-wf-task");
			}else if("timeall".equals(searchtime)){
				labeltext = ResManager.loadKDString("全部", "ListUtils_5", "bos-wf-task");
			}
			LabelAp ap = createLabel(searchtime,labeltext,labeltext,null);
			VectorAp vectorAp = createVector(searchtime,"search__"+searchtime);
			flexPanelAp.getItems().add(ap);
			flexPanelAp.getItems().add(vectorAp);
		}
		
		//来源单据、优先级
		String bills = (String)map.get("bill");
		// Bill entries are comma-separated tokens split on "__"; an optional third part is a
		// URL-encoded display name. For "ds1__bt01__Name" the label is keyed by the whole token
		// and shows "Name".
		if (!kd.bos.dataentity.utils.StringUtils.isEmpty(bills)) {
			String[] ids = bills.split(",");
			for(String bill : ids){
				String[] value = bill.split("__");
				String billName = "";
				if(value.length>2){
					billName = value[2]==null?"":value[2];
				}
				if(WfUtils.isNotEmpty(billName)){
					// URLDecoder.decode(String) decodes using the platform default charset.
					billName = URLDecoder.decode(billName);
				}
				LabelAp ap = createLabel(bill,value[0],billName,BILL);
				VectorAp vectorAp = createVector(bill,"search__"+bill);
				flexPanelAp.getItems().add(ap);
				flexPanelAp.getItems().add(vectorAp);
			}
		}
		
		String priority = (String)map.get("priority");
		if (!StringUtils.isEmpty(priority)) {
			String[] ids = priority.split(",");
			for(String str : ids){
				// Priority tokens are split on a single underscore, so "1_High" gives the key
				// "1High" and the text "High"; a name holding another underscore shows only the
				// part before it.
				String[] value = str.split("_");
				String priorityName = "";			
				if(value.length>1){
					priorityName = value[1];
				}
				LabelAp ap = createLabel(str,value[0],priorityName,null);
				VectorAp vectorAp = createVector(str,"search__"+str);
				flexPanelAp.getItems().add(ap);
				flexPanelAp.getItems().add(vectorAp);
			}
		}
		
		// An empty panel is hidden rather than pushed as empty metadata.
		if(flexPanelAp.getItems().size()>0){
			formview.setVisible(Boolean.TRUE, "flexpanel");
			formview.updateControlMetadata("flexpanel", flexPanelAp.createControl());
		}else{
			formview.setVisible(Boolean.FALSE, "flexpanel");
		}
	}
	
	/**
	 * Bill labels take the full token as key, so two bill entries sharing a first part still get
	 * distinct keys; other labels are keyed by key plus display text.
	 */
	private static LabelAp createLabel(String id,String key,String value,String sourceType){
		LabelAp labelAp = new LabelAp();
		labelAp.setId(id);
		if(BILL.equalsIgnoreCase(sourceType)){
			labelAp.setKey(id);
		}else{
			labelAp.setKey(key+value);
		}
		
		labelAp.setHeight(new LocaleString("28px"));
		labelAp.setBackColor("rgba(253,163,43,0.1)");
		labelAp.setWidth(new LocaleString("115px"));
		labelAp.setTextAlign("center");
		labelAp.setForeColor("#FF9200");
		labelAp.setRadius("12px");
		labelAp.setFontSize(13);
		Style style = new Style();
		Margin margin = new Margin();
		Padding padding = new Padding();
		padding.setLeft("10px");
		padding.setRight("20px");
		padding.setTop("3px");
		margin.setLeft("8px");
		margin.setTop("10px");
		style.setPadding(padding);
		style.setMargin(margin);
		Border border = new Border();
		border.setBottom("1px solid #FDA32B");
		border.setLeft("1px solid #FDA32B");
		border.setRight("1px solid #FDA32B");
		border.setTop("1px solid #FDA32B");
		style.setBorder(border);
		labelAp.setStyle(style);
		labelAp.setName(new LocaleString(value));
		
		return labelAp;
	}
	
	/**
	 * The -25px left margin equals the 25px width, pulling the icon back over the right end of the
	 * label added before it, whose 20px right padding leaves it room; z-index 2 draws it above the
	 * label.
	 */
	private static VectorAp createVector(String id,String key){
		VectorAp vectorAp = new VectorAp();
		vectorAp.setId(id);
		vectorAp.setKey(key);
		vectorAp.setHeight(new LocaleString("30px"));
		vectorAp.setWidth(new LocaleString("25px"));
		vectorAp.setForeColor("#FF9200");
		Style style = new Style();
		Padding padding = new Padding();
		padding.setTop("5px");
		style.setPadding(padding);
		Margin margin = new Margin();
		margin.setLeft("-25px");
		margin.setTop("5px");
		style.setMargin(margin);
		vectorAp.setStyle(style);
		vectorAp.setClickable(Boolean.TRUE);
		vectorAp.setfontClass("kdfont kdfont-shanchu-s");
		vectorAp.setZIndex(2);
		
		return vectorAp;
	}
	
	private static ButtonAp createButton(String id,String key){
		ButtonAp buttonAp = new ButtonAp();
		buttonAp.setId(id);
		buttonAp.setKey(key);
		buttonAp.setHeight(new LocaleString("25px"));
		buttonAp.setWidth(new LocaleString("25px"));
		buttonAp.setRadius("12px");
		buttonAp.setFontSize(13);
		Style style = new Style();
		Margin margin = new Margin();
		margin.setLeft("10px");
		style.setMargin(margin);
		buttonAp.setStyle(style);
		buttonAp.setName(new LocaleString(key));
		return buttonAp;
	}
	
	/**
	 * Key and id "flexpanel" match the control that showConditionLabel shows, hides and updates.
	 */
	private static FlexPanelAp createPanel(){
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey("flexpanel");
		flexPanelAp.setId("flexpanel");
		flexPanelAp.setHeight(new LocaleString("auto"));
		flexPanelAp.setBackColor("#FFFFFF");
		flexPanelAp.setShrink(0);
		flexPanelAp.setGrow(0);
		flexPanelAp.setAlignItems("center");
		Style st = new Style();
		Padding pd = new Padding();
		pd.setBottom("10px");
		pd.setLeft("4px");
		Border border = new Border();
		border.setBottom("1px solid #eaeff3");
		st.setPadding(pd);
		st.setBorder(border);
		flexPanelAp.setStyle(st);
		flexPanelAp.setOverflow("scroll");
		flexPanelAp.setName(new LocaleString(ResManager.loadKDString("自动添加panel", "ListUtils_6", "bos-wf-task")));
		return flexPanelAp;
	}
	
	//从缓存的搜索条件map中获取key对应的value
	public static String getFromCache(IPageCache pgcache,String key){
		// Returns "" when no condition map is cached and null when the map lacks the key; a
		// non-string value throws ClassCastException.
		String searchmapstr = pgcache.get("searchmap");
		String value ="";
		if(!StringUtils.isEmpty(searchmapstr)){
			Map searchMap = JSON.parseObject(searchmapstr);
			if (searchMap != null) {
				value = (String)searchMap.get(key);
			}
		}
		return value;
	}
	
	//从缓存的搜索条件map中 根据应用数据源id(bill)获取单据编码(bill)
	public static String getBillforEid(Map map,String eid){
		// Collects the second "__" part of every bill token whose first part equals eid,
		// comma-joined and URL-decoded: bills "A__B1__x,C__B2__y,A__B3__z" with eid "A" give
		// "B1,B3". A non-empty token without "__" throws ArrayIndexOutOfBoundsException.
		String bills = (String)map.get("bill");
		
		StringBuilder buf = new StringBuilder();
		if (!StringUtils.isEmpty(bills)) {
			String[] bill = bills.split(",");
			for(int i=0;i<bill.length;i++){
				if(!StringUtils.isEmpty(bill[i])){
					String dataSourceId = bill[i].split("__")[0];
					String billTypeNumber = bill[i].split("__")[1];
					if(eid.equals(dataSourceId)){
						if (buf != null && buf.length() > 0) {
							buf.append(",");
						}
						buf.append(billTypeNumber);
					}
				}
			}
		}
		
		String result = buf.toString();
		if(WfUtils.isNotEmpty(result)){
			return URLDecoder.decode(result);
		}
		return result;
	}
	
	/**
	 * Keeps only the part before the first underscore of each token, so "1_High,2_Low" gives
	 * "1,2".
	 */
	public static String getPriority(String priorityStr){
		StringBuilder buf = new StringBuilder();
		if (!StringUtils.isEmpty(priorityStr)) {
			String[] priority = priorityStr.split(",");
			for(int i=0;i<priority.length;i++){
				if(!StringUtils.isEmpty(priority[i])){
					String key = priority[i].split("_")[0];
					
					if (buf != null && buf.length() > 0) {
						buf.append(",");
					}
					buf.append(key);
				}
			}
		}
		
		return buf.toString();
	}
	
	//去掉已查询过滤 单个
	public static Map removeSearchKey(IPageCache pageCache,String value){
		// The value may be an icon key from showConditionLabel, so the "search__" prefix is
		// stripped to recover the condition token.
		if(StringUtils.isNotEmpty(value) && value.startsWith("search__")){
			value = value.substring("search__".length());
		}
		String searchBill = ListUtils.getFromCache(pageCache, BILL);
		String searchtime = ListUtils.getFromCache(pageCache, "searchtime");
		String searchValue = ListUtils.getFromCache(pageCache, "searchValue");
		String priority =ListUtils.getFromCache(pageCache,"priority");
		
		Map map = new HashMap(16);
		
			// Bill tokens are removed by whole-token, case-insensitive match and the rest rejoined
			// with commas.
			if(!StringUtils.isEmpty(searchBill) && !StringUtils.isEmpty(value)){
				String[] ids = searchBill.split(",");
        		StringBuilder sb = new StringBuilder();
        		for(int i=0,size =ids.length;i<size;i++){
        			 if(!value.equalsIgnoreCase(ids[i])){//不相等加到结果
						 if(sb.length()>0){
							 sb.append(",");
						 }
        				 sb.append(ids[i]);
        			 }
        		}
        		searchBill = sb.toString();
			}
			if(!StringUtils.isEmpty(searchtime) && !StringUtils.isEmpty(value)){
				// The time code is removed as a substring, so removing "timewe" from "timewe"
				// leaves "", which is then left out of the map.
				searchtime=searchtime.replace(value,"");
			}
			if(WfUtils.isNotEmpty(priority) && !StringUtils.isEmpty(value)){
				String[] prioritys = priority.split(",");
	        	 StringBuilder sb = new StringBuilder();
	        	 for(int i=0, size =prioritys.length;i<size;i++){
	        		if(!value.equalsIgnoreCase(prioritys[i])){
						if(sb.length()>0){
							sb.append(",");
						}
	        			sb.append(prioritys[i]);
	        			 
	        		 }
	        	 }
	        	 priority=sb.toString();
			}

			// Conditions emptied by the removal are omitted, and beginDate and endDate are carried
			// over only while a searchtime remains, so removing the time also drops its date
			// range.
			if(!StringUtils.isEmpty(searchValue)){
				map.put("searchValue", searchValue);
			}
			if(!StringUtils.isEmpty(searchBill)){
				map.put(BILL, searchBill);
			}
			if(!StringUtils.isEmpty(searchtime)){
				map.put("searchtime", searchtime);
				
				String beginDate = ListUtils.getFromCache(pageCache,"beginDate");
				map.put("beginDate", beginDate);
				
				String endDate = ListUtils.getFromCache(pageCache,"endDate");
				map.put("endDate", endDate);
			}
			if(!StringUtils.isEmpty(priority)){
				map.put("priority", priority);
			}
			// Writing the reduced map back makes later getFromCache calls see the condition as
			// removed.
			pageCache.put("searchmap", JSON.toJSONString(map));

		return map;
	}
	
	//按用户的日期时间格式解析，输出为用户的日期格式
	public static String parseDate(String str){
	    // Null or empty input is returned unchanged.
	    if(StringUtils.isEmpty(str))
	    	return str;
		try{
			// A non-numeric user id throws NumberFormatException, which the outer catch turns into
			// returning the input.
			String userID = RequestContext.get().getUserId();
	        Long userid = Long.valueOf(userID);
	        InteServiceHelper.getUserFormat(userid);
	        FormatFactory.get(FormatTypes.Date);
	        SimpleDateFormat sd1 = new SimpleDateFormat("yyyy-MM-dd");
	        Date date = null;
	        
			try{
				IInteService service =  ServiceFactory.getService(IInteService.class);
				// Parsing uses the user's date format plus a space plus the user's time format,
				// while output uses the date format alone, so a date-time string comes back as its
				// date part.
				String dateFormat = service.getDateFormat(userid);
				String timeFormat = (String)service.getTimeFormat(userid).get("timeFormat");
				String parseDateFormat = dateFormat+" "+timeFormat;
				SimpleDateFormat pdf = new SimpleDateFormat(parseDateFormat);			
				SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        		date = pdf.parse(str);
        		if(date==null)
        			return str;
        		return df.format(date);
			}catch(ParseException e){
			    logger.warn("parseDate:"+str,e);
                return sd1.format(sd1.parse(str));
			}
		}catch(Exception e){
		    logger.warn("parseDate error:",e);
			return str;
		}
	}
	
	//使用传入的格式解析，任一格式为空时按用户格式解析
	public static String parseDate(String str,SimpleDateFormat userTimeFormat,SimpleDateFormat userDateFormat){
		// Callers pass formats they already hold to avoid the per-call user format lookup; if
		// either is null the lookup runs anyway through parseDate(String).
		if(StringUtils.isEmpty(str))
			return str;
		if(userTimeFormat==null || userDateFormat==null ) {
			return parseDate(str);
		}
		try {
			Date date = userTimeFormat.parse(str);
			if (date == null)
				return str;
			return userDateFormat.format(date);
		} catch (Exception e) {
			logger.warn("parseDate error:", e);
			return str;
		}
	}
	
	//修改为标准的 yyyy-MM-dd 格式
	public static String getDefaultFormat(String str){
		// DateFormat.parse(String) does not need to consume the whole text, so a string with a
		// time after its yyyy-MM-dd date comes back as the date alone; an unparseable string is
		// logged and returned unchanged.
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = sd.parse(str);
		} catch (ParseException e) {
			logger.error(e.getMessage(),e);
			return str;
		}
		return sd.format(date);
	}
	
	public static String getUrlParam(String searchmapstr){
		// Appends "&key=value" for each cached condition, unencoded and in the parsed map's
		// iteration order; {"priority":"1_High"} gives "&priority=1_High". A non-string value
		// throws ClassCastException.
		StringBuilder buf = new StringBuilder();
		if (!StringUtils.isEmpty(searchmapstr)) {
			Map searchMap = JSON.parseObject(searchmapstr);
			Iterator it = searchMap.entrySet().iterator();
	        while(it.hasNext()){
	            Map.Entry entry = (Map.Entry)it.next();
	            String key = (String)entry.getKey();
	            String value = (String)entry.getValue();
	            buf.append("&");
	            buf.append(key);
	            buf.append("=");
	            buf.append(value);
	        }
		}
		return buf.toString();
	}
}
