/*
 * Loads items from each virtual enterprise source's getMyOverList service, merges and sorts them,
 * and writes them into the mobile entry grid. getList keeps per-source state in the page cache
 * under keys prefixed by the source version: the last fetched page number and the buffered items.
 * The previous sort result, cached under REMAP, tells how many buffered items were already shown.
 * An init call resets the grid and restarts every source at page 1, while a non-init call appends
 * the next batch. click drives search, cancel, filter toggling and condition removal, each ending
 * in an init reload, and transBean2Map turns one item into a row field map.
 */
package kd.bos.workflow.task.mobile.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.task.mobile.api.IWFService;
import kd.bos.workflow.task.mobile.api.WFServiceFactory;
import kd.bos.workflow.task.mobile.api.model.GetListParam;
import kd.bos.workflow.task.mobile.api.model.MyListItemObject;
import kd.bos.workflow.task.mobile.api.model.WfListObject;
import kd.bos.workflow.task.mobile.api.model.WfMyListObject;
import kd.bos.workflow.task.mobile.eas.utils.ListUtils;
import kd.bos.workflow.task.mobile.eas.utils.WFTaskConstanst;
import kd.bos.workflow.task.mobile.enterprise.EntInfoLoader;
import kd.bos.workflow.task.mobile.enterprise.VirtualEntInfo;

/**
 * 这是我已办的插件类
 * <p>
 * CellClickListener 单据列表点击事件
 * MobileSearchTextChangeListener 搜索框键入事件
 * PullRefreshListener 下拉事件
 * <p>
 * Mobile 打头的事件都是移动端事件
 */
public class WfMyOverListPlugin extends WfMyListPlugin implements CellClickListener, ICloseCallBack, MobileSearchTextChangeListener, PullRefreshListener, EntryGridBindDataListener {
    private static Log logger = LogFactory.getLog(WfMyOverListPlugin.class);

    /**
     * @param map  请求map 搜索条件
     * @param init 是否初始化
     */
    @Override
    public void getList(Map map, boolean init, int index, List resultlist) {
        // Each VirtualEntInfo is one source: its id selects the service and its version prefixes
        // that source's cache keys.
        List<VirtualEntInfo> list = EntInfoLoader.getInstance().getVirtualEntList();
        Map reMap = new HashMap();
        if (getPageCache().get(WFTaskConstanst.REMAP) != null) {
            // The previous sort result supplies, under the version plus "size", how many of that
            // source's buffered items the last sort already used.
            reMap = JSON.parseObject(getPageCache().get(WFTaskConstanst.REMAP));
        }
        getPageCache().put("list", "");
        List sourceList = new ArrayList();
        List cachelist = new ArrayList();
        try {
            // 再循环 然后解析成对象
            for (int i = 0; i < list.size(); i++) {
                WfMyListObject listObject = new WfMyListObject();
                VirtualEntInfo info = list.get(i);
                String version = info.getVersion();
                int pageNo = 0;
                int size = 0;


                WfListObject cacheObject = null;

                // On init, pageNo and size stay 0 and no cache is read, so each source starts at
                // page 1 with an empty buffer.
                if (!init) {
                    if (getPageCache().get(version + WFTaskConstanst.PAGENO) != null) {
                        pageNo = Integer.parseInt(getPageCache().get(version + WFTaskConstanst.PAGENO));
                    }
                    if (reMap.get(version + "size") != null) {
                        size = (int) reMap.get(version + "size");
                    }
                    cacheObject = JSON.parseObject(getPageCache().get(version + "List"), WfListObject.class);
                }

                if (cacheObject != null) {
                    // A missing cache entry leaves cachelist empty, which both skips the copy
                    // below and, when paging, blocks another fetch.
                    cachelist = cacheObject.getIlist();
                } else {
                    cachelist = new ArrayList();
                }
                if (cachelist.size() > 0) {
                    int cacheSize = cachelist.size();
                    // 解析成对象
                    listObject.getIlist().clear();
                    // Copies only items past the used count: with 20 buffered and size 12, items
                    // 12 to 19 are kept as leftovers to show next.
                    for (int j = size; j < cacheSize; j++) {
                        // The JSON round trip turns each cached element, whatever type it was
                        // parsed as, into a MyListItemObject.
                        listObject.getIlist().add(JSON.parseObject(JSON.toJSONString(cachelist.get(j)), MyListItemObject.class));
                    }
                }

                IWFService svc = WFServiceFactory.getService(info.getId());

                // Fetches another page only while fewer than PAGESIZE items are buffered. When
                // paging, it also requires that the cache held at least PAGESIZE. A smaller buffer
                // means the last fetch returned a short page, so the entity is treated as exhausted.
                if ((listObject == null || listObject.getIlist().size() < PAGESIZE) && (init || (!init && cachelist.size() >= PAGESIZE))) {
                    // The page number goes from the last stored page to the next one; on init, 0
                    // becomes 1.
                    pageNo++;
                    GetListParam getListParam = new GetListParam();

                    // 按单据搜索
                    if (map.containsKey("bill")) {
                        // A bill condition is sent only when ListUtils finds a non-empty bill id
                        // for this source.
                        String billId = ListUtils.getBillforEid(map, info.getId());
                        if (!StringUtils.isEmpty(billId)) {
                            getListParam.setSearchBill(billId);
                        }
                    }
                    getListParam.setPageNo(pageNo);
                    getListParam.setPageSize(PAGESIZE);
                    getListParam.setFlag(version);

                    getListParam.setVeid(info.getId());
                    getListParam.setUserId(RequestContext.get().getUserId());
                    getListParam.setSearchTime((String) map.get(WFTaskConstanst.SEARCHTIME));
                    getListParam.setBeginDate((String) map.get(WFTaskConstanst.BEGINDATE));
                    getListParam.setEndDate((String) map.get(WFTaskConstanst.ENDDATE));
                    getListParam.setSearchValue((String) map.get(WFTaskConstanst.SEARCHVALUE));
                    // A failing source keeps its page number and buffered items; the other
                    // sources are still loaded.
                    try {
                        WfMyListObject objectEasNew = svc.getMyOverList(getListParam);
                        for (int j = 0; j < objectEasNew.getIlist().size(); j++) {
                            listObject.getIlist().add(objectEasNew.getIlist().get(j));
                        }
                        getPageCache().put(version + WFTaskConstanst.PAGENO, String.valueOf(pageNo));
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                // Runs once per source with the same map, so the label shown depends only on the
                // search conditions.
                ListUtils.showConditionLabel(map, this.getView());

                Map listMap = new HashMap();
                // These keys feed ListUtils.sortMyList; fflag and fname both carry the version
                // string.
                listMap.put("object", listObject);
                listMap.put("veid", info.getId());
                listMap.put("fflag", info.getVersion());
                listMap.put("fname", info.getVersion());
                sourceList.add(listMap);
                // Stores leftovers plus newly fetched items as this source's buffer for the next
                // call; DisableCircularReferenceDetect writes repeated objects in full rather than
                // as references, so reparsing yields plain items.
                getPageCache().put(version + "List", JSON.toJSONString(listObject, SerializerFeature.DisableCircularReferenceDetect));
            }
        } catch (Exception e) {
            // What was collected before a failure here is still sorted and shown.
            logger.error(e.getMessage(), e);
        }

        // 再进行list聚合 和排序
        IDataModel dataModel = this.getModel();
        // The merged result replaces reMap; its "list" holds the rows to show now, and its
        // per-source sizes steer the next paging call.
        reMap = ListUtils.sortMyList(sourceList, "");
        // 将排序结果存入cache
        getPageCache().put(WFTaskConstanst.REMAP, JSON.toJSONString(reMap, SerializerFeature.DisableCircularReferenceDetect));
        List reList = (List) reMap.get("list");
        int newsize = reList.size();
        getPageCache().put("thispagesize", String.valueOf(newsize));
        // Only an init call clears the grid and pre-creates one row per result; when paging,
        // setModel receives init=false and no rows are created here.
        if (init == true) {
            dataModel.deleteEntryData(WFTaskConstanst.ENTRYENTITY);
            if (newsize > 0) {
                dataModel.batchCreateNewEntryRow(WFTaskConstanst.ENTRYENTITY, newsize);
            }
        }

        // 判断是否要显示无单据的提示
        if (init == true && newsize == 0) {
            // The empty notice appears only on an init load with nothing found; an empty page-down
            // hides it so the rows already shown stay without the notice.
            getView().setVisible(true, new String[]{WFTaskConstanst.NOLIST});
        } else {
            getView().setVisible(false, new String[]{WFTaskConstanst.NOLIST});
        }
        SimpleDateFormat userTimeFormat = WfUtils.getUserDateFormat(false);
        SimpleDateFormat userDateFormat = WfUtils.getUserDateFormat(true);
        for (int i = 0; i < reList.size(); i++) {
            // Each merged item is written through the inherited setModel with both user formats
            // and the init flag.
            setModel(dataModel, reList, i, resultlist, init, userTimeFormat, userDateFormat);
        }
        createModelCache(reList, PAGESIZE);
    }

    /**
     * @param evt :
     * 功能描述: 监听点击事件
     */
    @SuppressWarnings("unchecked")
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Object value = evt.getSource();
        IDataModel imodel = this.getModel();
        // Tapping the search bar hides the "mtoolbarap" toolbar.
        if (WFTaskConstanst.SEARCHITEMBAR.equals(key)) {
            this.getView().setVisible(false, new String[]{"mtoolbarap"});
        } else if (WFTaskConstanst.SEARCHCANCEL.equals(key) || WFTaskConstanst.CANCELIMAGE.equals(key)) {
            // Cancelling search restores the toolbar, resets the page key and the stored search
            // map, and reloads with no conditions; an init load ignores per-source page numbers
            // anyway.
            this.getView().setVisible(true, new String[]{"mtoolbarap"});
            getPageCache().put(WFTaskConstanst.PAGENO, "1");
            getPageCache().put(WFTaskConstanst.SEARCHMAP, "");
            this.getList(new HashMap(), true, 0, null);
        } else if (WFTaskConstanst.SHOWFILTER.equals(key)) {
            // The cached SHOWFILTER flag toggles the filter: "true" means the panel is open, so
            // this tap closes it and shows the bill panel again.
            String showfilter = getPageCache().get(WFTaskConstanst.SHOWFILTER);
            if ("true".equals(showfilter)) {
                getPageCache().put(WFTaskConstanst.SHOWFILTER, "");
                this.getView().setVisible(true, new String[]{"billpanel"});
                this.getView().setVisible(false, new String[]{WFTaskConstanst.CHOOSEPANEL});
            } else {
                // Opens the form wf_mobiletaskfilternew inside CHOOSEPANEL, with the callback id
                // "getfilter" and the MYDONE tag.
                showFilter("wf_mobiletaskfilternew", WFTaskConstanst.CHOOSEPANEL, "getfilter", WFTaskConstanst.MYDONE);
                getPageCache().put(WFTaskConstanst.SHOWFILTER, "true");
            }
        } else if (key.indexOf(WFTaskConstanst.SEARCH_MARK) > -1) {
            getPageCache().put(WFTaskConstanst.PAGENO, "1");

            // ListUtils.removeSearchKey drops the tapped condition from the cached search and
            // returns the remaining conditions, and the list is then reloaded from scratch.
            Map map = ListUtils.removeSearchKey(getPageCache(), key);
            this.getList(map, true, 0, null);
        }

    }

    /**
     * Builds one row field map from the item at index i; 32 slots hold all 17 entries below the
     * 24-entry resize threshold that the default 0.75 load factor gives.
     */
    @Override
    public Map transBean2Map(List reList, int i) {
        Map object = new HashMap(32);
        MyListItemObject oj = (MyListItemObject) reList.get(i);
        object.put("name", oj.getBillName());
        object.put("time", oj.getDate());
        object.put("sender", oj.getSender());
        object.put("text", oj.getText());
        object.put("photo", oj.getPhoteUrl());
        object.put("subject", oj.getSubject());
        object.put("cometype", oj.getSourceType());
        object.put("senderid", oj.getSenderId());
        object.put("billformid", oj.getFormId());
        object.put("veid", oj.getVeid());
        object.put("billurl", oj.getBillUrl());
        // applyid and taskId both take the item id, so either key identifies the row.
        object.put("applyid", oj.getId());
        object.put("billid", oj.getBillId());
        // type and category are fixed strings for every row, and isBizTask is stored as the text
        // "true" or "false".
        object.put("type", "applyed");
        object.put("taskId", oj.getId());
        object.put("isBizTask", String.valueOf(oj.isBizTask()));
        object.put("category", "isProcess");
        return object;

    }
}
