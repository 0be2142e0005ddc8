/*
 * Serves the mobile workflow task screens by querying a remote workflow server through
 * ApiFactory.getRemoteInstance and turning its JSON replies, parsed with fastjson, into model
 * objects. The list methods build a SQL text, append filters through buildSql or buildMyListSql,
 * ask getList for one page, and map each row to an item whose detail link is easDetailUrl, then
 * the joiner from getOrignUrl, then a query string. The static easDetailUrl is set once by the
 * static initializer, and MCLOUD_PHOTO_URL prefixes every avatar link. Most methods catch any
 * exception, log it and return what they had filled so far. Several interface operations return
 * only empty objects or null.
 */
package kd.bos.workflow.task.mobile.api.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.util.StringUtils;
import kd.bos.workflow.task.mobile.api.IWFEasService;
import kd.bos.workflow.task.mobile.api.model.ApproveResult;
import kd.bos.workflow.task.mobile.api.model.EntryValue;
import kd.bos.workflow.task.mobile.api.model.EntryWfDetailObject;
import kd.bos.workflow.task.mobile.api.model.FeedBackObject;
import kd.bos.workflow.task.mobile.api.model.FilterObject;
import kd.bos.workflow.task.mobile.api.model.GetCountParam;
import kd.bos.workflow.task.mobile.api.model.GetListParam;
import kd.bos.workflow.task.mobile.api.model.HisObject;
import kd.bos.workflow.task.mobile.api.model.ListItemObject;
import kd.bos.workflow.task.mobile.api.model.MyListItemObject;
import kd.bos.workflow.task.mobile.api.model.ResultMap;
import kd.bos.workflow.task.mobile.api.model.WfCountObject;
import kd.bos.workflow.task.mobile.api.model.WfDetailObject;
import kd.bos.workflow.task.mobile.api.model.WfListObject;
import kd.bos.workflow.task.mobile.api.model.WfMyListObject;
import kd.bos.workflow.task.mobile.invoke.ApiFactory;
import kd.bos.workflow.task.mobile.session.ContextSession;

public class WFEasApiImpl implements IWFEasService {
    /**
     * Per-instance logger; every catch block in this class writes the exception message and stack
     * trace here instead of rethrowing.
     */
    private Log logger = LogFactory.getLog(this.getClass());
    /**
     * Base link for the detail pages built by the four list methods. The static block assigns it
     * when the class loads, before any instance exists, choosing the system property if it is
     * non-empty and the network config value otherwise.
     */
    private static String easDetailUrl="";
    /**
     * Avatar prefix read once at class load; each photo link is this prefix with an id appended
     * directly, with no separator added.
     */
    private static final String MCLOUD_PHOTO_URL=WorkflowNetworkConfigProperties.getMcloudPhotoUrl();

    /**
     * Changes the caller's map in place and returns that same map, adding photourl and name to it.
     * The sender id under fsenderid is looked up in a user mapping table to get the id for the
     * avatar link.
     */
    @Override
    public Map<String, Object> getPersonInfo(Map<String, Object> map) {
        String senderid=(String)map.get("fsenderid");
        // One bind value, the sender id; only the first matching row is used below.
        String sql="select fxtid openid from t_pm_easxtusermap A where A.fuserid =?";
        JSONArray ja=ApiFactory.getRemoteInstance().executeQueryAsList(sql,new Object[]{senderid});
        String openid="";
        // When no mapping row exists, openid stays empty and the photo link becomes the bare
        // prefix.
        if(ja!=null && ja.size()>0) {
            openid = (String) ja.getJSONObject(0).get("openid");
        }
        String photoUrl=MCLOUD_PHOTO_URL+openid;
        // The localized pattern joins the sender and the bill name: a sender A and a bill B give
        // "A的B".
        String name= String.format(ResManager.loadKDString("%1$s的%2$s", "WFEasApiImpl_0", "bos-wf-task"),map.get("fsender"),map.get("billName"));
        map.put("photourl",photoUrl);
        map.put("name",name);
        return map;
    }

    /**
     * Asks the remote server for a bill summary and flattens it into one entry holding one
     * EntryValue. The map must carry billId and assignID (capital ID), and fsender, which is used
     * for the display name.
     */
    @Override
    public WfDetailObject getDetail(Map<String, Object> map) {
        WfDetailObject wo=new WfDetailObject();
        String billId=(String)map.get("billId");
        String assignID=(String)map.get("assignID");
        try {
            // The reply is JSON text; its items array holds pairs, and alias.l2 supplies the bill
            // name used in the title below.
            String resultStr = ApiFactory.getRemoteInstance().getSummary(billId, 1, assignID);
            JSONObject jb=(JSONObject) JSON.parse(resultStr);
            EntryWfDetailObject eo=new EntryWfDetailObject();
            JSONArray itemlist=(JSONArray) jb.get("items");
            EntryValue entryValue=new EntryValue();
            for(int i=0;i<itemlist.size();i++){
                // Each item must be a list whose element 0 is the string label and element 1 the
                // value; a differently shaped item throws a ClassCastException, which ends the
                // loop in the catch block.
                List item=(List) itemlist.get(i);
                entryValue.addItem((String)item.get(0),item.get(1));
            }
            // All pairs go into the single EntryValue, so the detail always has at most one entry;
            // entries are attached to wo only after the name has been set.
            eo.addItem(entryValue);
            wo.setName(String.format(ResManager.loadKDString("%1$s的%2$s", "WFEasApiImpl_0", "bos-wf-task"),map.get("fsender"),((JSONObject)jb.get("alias")).getString("l2")));
            wo.setTime(jb.getString(""));
            wo.setBillName(jb.getString(""));
            wo.setTitle(jb.getString(""));
            wo.addEntrys(eo);
        } catch (Exception e) {
            // After a failure, wo is returned with whatever was set before it, possibly nothing.
            logger.error(e.getMessage(), e);
        }
        return wo;
    }

    /**
     * Builds the approval history of one bill from three queries: the assignments on the bill, the
     * approval records on the bill, then the primary positions of every person met. Rows from the
     * first two queries share one list and are then turned into HisObject entries in that order.
     */
    @Override
    public List<HisObject> getApproveHis(Map<String, String> map) {
        List<HisObject> l=new ArrayList<>();
        String billId=map.get("billId");
        String historyStr="";
        String taskStr="";
        // Holds the row maps of both queries: assignment rows first, newest first, then approval
        // records, newest first.
        List list=new ArrayList();//保存值
        try
        {
            // Joins each user to its person, the person's primary position and the assignments of
            // this bill; billId is bound twice, once in the join and once in the WHERE clause.
            String tasksql="select ass.fassignid,ass.factinstid,ass.factdefname_l2 ACTNAME,ass.fcreatedtime CREATETIME, per.fname_l2 PERSONNAME,pos.fname_l2 POSITIONNAME, uu.fid USERID,uu.fpersonid" +
                    "  from t_pm_user uu " +
                    "inner join t_bd_person per on uu.fpersonid = per.fid " +
                    "  inner join t_org_positionmember pom on per.fid =pom.fpersonid " +
                    " inner join t_org_position pos on pos.fid =pom.fpositionid " +
                    "  inner join t_wfr_assign ass on ass.fpersonuserid = uu.fid  and ass.fbizobjid=?" +
                    " where pom.fisprimary = 1 and ass.fbizobjid =?" +
                    "   order  by ass.fcreatedtime desc";
            // executeQuery returns JSON text that must parse to an array; any other shape fails
            // the cast and sends control to the catch block.
            taskStr=ApiFactory.getRemoteInstance().executeQuery(tasksql,new Object[]{billId,billId});
            Object taskObj=JSON.parse(taskStr);
            String ids="";
            String pids="";
            JSONArray taskObject = (JSONArray) taskObj;
            for (int k = 0; k < taskObject.size(); k++) {
                JSONObject taskobj = (JSONObject) taskObject.get(k);
                Map taskmap=taskobj;
                // Builds comma-separated quoted lists with no leading comma: persons P1 and P2
                // give pids 'P1','P2'. The pids list feeds the position query below.
                if("".equals(ids)){
                    ids="'"+taskmap.get("factinstid")+"'";
                    pids="'"+taskmap.get("fpersonid")+"'";
                }else{
                    ids=ids+",'"+taskmap.get("factinstid")+"'";
                    pids=pids+",'"+taskmap.get("fpersonid")+"'";
                }
                list.add(taskmap);
            }
            // Approval records with status 1 for the bill. The assignment detail is left-joined,
            // so a record without a matching assignment still appears, with its factinstid null.
            String sql="SELECT p.fid fpersonid,ad.fassignid fassignid,ad.factinstid factinstid,m.FID id,u.fid useid,m.FCreateTime createTime, p.FName_l2 personName, pos.fname_l2 POSITIONNAME, m.FOpinion_l2 opinion, " +
                    "m.FHandlerContent handlerContent, m.FBillID billid,  m.FIsPass ispass,ad.FACTDEFNAME_l2 actdefName " +
                    "FROM T_BAS_MultiApprove  m  " +
                    "INNER JOIN t_pm_user u ON m.FCreatorID =u.FID  " +
                    "LEFT OUTER JOIN T_WFR_AssignDetail  ad " +
                    "ON m.FASSIGNMENTID =ad.FASSIGNID and ad.fbizobjid=?  " +
                    "INNER JOIN t_bd_person p ON u.fpersonid = p.fid  " +
                    " " +
                    "left outer join   ( SELECT top 1  pom1.fpersonid, pos1.fname_l2   FROM t_org_positionmember pom1, t_org_position pos1  " +
                    "WHERE pom1.fpositionid = pos1.fid      AND pom1.fisprimary = 1 ) pos ON pos.fpersonid = p.fid " +
                    "WHERE   m.FBillID = ?  AND m.FSTATUS = 1  ORDER BY m.fCREATETIME DESC";
            historyStr =ApiFactory.getRemoteInstance().executeQuery(sql,new Object[]{billId,billId});
            Object hstObj=JSON.parse(historyStr);
            JSONArray hisArray = (JSONArray) hstObj;
            for (int k = 0; k < hisArray.size(); k++) {
                JSONObject obj = (JSONObject) hisArray.get(k);
                Map hstmap=obj;
                String factinstid=(String)hstmap.get("factinstid");
                if("".equals(ids)){
                    ids="'"+factinstid+"'";
                    pids="'"+hstmap.get("fpersonid")+"'";
                }else{
                    ids=ids+",'"+factinstid+"'";
                    pids=pids+",'"+hstmap.get("fpersonid")+"'";
                }
                // Only the exact string "true" becomes the localized agree label; any other value,
                // including null or a non-string, becomes the disagree label.
                if("true".equals(hstmap.get("ispass"))){
                    hstmap.put("ispass",ResManager.loadKDString("同意","WFEasApiImpl_1","bos-wf-task"));
                }else{
                    hstmap.put("ispass",ResManager.loadKDString("不同意","WFEasApiImpl_2","bos-wf-task"));
                }
                list.add(hstmap);
            }
            if("".equals(ids)){
                ids="''";
            }
            //获取人员岗位
            String personsql = "SELECT  pom1.fpersonid, pos1.fname_l2   FROM t_org_positionmember pom1, t_org_position pos1  " +
                    "WHERE pom1.fpositionid = pos1.fid      AND pom1.fisprimary = 1 and pom1.fpersonid in ("+pids+")";
            // The person list is placed into the IN clause as text, with no bind values; the reply
            // rows carry fpersonid and fname_l2.
            historyStr = ApiFactory.getRemoteInstance().executeQuery(personsql);
            Object persitionObj=JSON.parse(historyStr);
            JSONArray personObj=(JSONArray) persitionObj;
            //获得人员岗位信息。
            for (int i = 0; i < list.size(); i++) {
                // Each row scans all position rows; when several match, the last one written to
                // positionname stays.
                Map map1=(Map)list.get(i);
                for(int j=0;j<personObj.size();j++)
                {
                    Map m=personObj.getJSONObject(j);
                    if(m.get("fpersonid").equals(map1.get("fpersonid")))
                    {
                        map1.put("positionname",m.get("fname_l2"));
                    }
                }
            }
            //组装返回值
            for (int i = 0; i < list.size(); i++) {
                // Both row kinds become HisObject entries. Their keys differ, so the two
                // containsKey checks below choose between them.
                Map hisObj = (Map) list.get(i);
                HisObject ho=new HisObject();
                // Every entry gets the same avatar link, built from a fixed id rather than from
                // the row.
                ho.setPhotoUrl(MCLOUD_PHOTO_URL+"5564609424ac3a1ad9166a89");
                ho.setCreateTime((String)hisObj.get("createtime"));
                ho.setPersonName((String)hisObj.get("personname"));
                ho.setPositionName((String)hisObj.get("positionname"));
                // Approval records carry actdefname and assignment rows carry actname; in the same
                // way, userid comes from assignment rows and useid from approval records.
                ho.setActdefName((String)(hisObj.containsKey("actdefname") ? hisObj.get("actdefname") : hisObj.get("actname")));
                ho.setOpinion((String)hisObj.get("opinion"));
                ho.setPersonId((String)hisObj.get("fpersonid"));
                ho.setUserId((String)(hisObj.containsKey("userid") ? hisObj.get("userid") : hisObj.get("useid")));
                ho.setIspass((String)hisObj.get("ispass"));
                l.add(ho);
            }
        }
        catch (Exception e)
        {
            // Because entries are only created in the last loop, a failure in any query leaves the
            // returned list empty.
            logger.error(e.getMessage(), e);
        }
        return l;
    }

    /**
     * Returns a new empty list without contacting the remote server.
     */
    @Override
    public List<FeedBackObject> getFeedBack(Map map) {
        return new ArrayList<>();
    }

    /**
     * Forwards seven string parameters from the map to the remote submitApprove and maps its JSON
     * reply. On failure the message is the reply's errorCode; on success it is the reply's result.
     */
    @Override
    public ResultMap submitApprove(Map map) {
        String assignID=(String)map.get("assignID");
        String ifpass=(String)map.get("ifpass");
        String listperSons=(String)map.get("listperSons");
        String opinion=(String)map.get("opinion");
        String policy=(String)map.get("policy");
        String editParam=(String)map.get("editParam");
        String billId=(String)map.get("billId");
        ResultMap rmap=new ResultMap();

        try {
            String result=ApiFactory.getRemoteInstance().submitApprove(assignID,ifpass,listperSons,opinion,policy,editParam,billId);
            Map remap=JSON.parseObject(result);
            // The reply's success flag is cast to Boolean; if it is missing, the unboxing in the
            // next check throws and lands in the catch block, leaving the message unset.
            rmap.setSuccess((Boolean)remap.get("success"));
            if(!(Boolean)remap.get("success")){
                rmap.setMessage((String)remap.get("errorCode"));
            }else{
                rmap.setMessage((String)remap.get("result"));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return rmap;
    }

    /**
     * Returns an empty ResultMap without contacting the remote server; pass and commitFeedBack
     * below behave the same way.
     */
    @Override
    public ResultMap deliver(Map map) {
        return new ResultMap();
    }

    @Override
    public ResultMap pass(Map map) {
        return new ResultMap();
    }

    @Override
    public ResultMap commitFeedBack(Map map) {
        return new ResultMap();
    }

    /**
     * Returns a new empty list; no candidate persons are ever supplied.
     */
    @Override
    public List<Map> getNextPerson(Map map) {
        return new ArrayList<>();
    }

    /**
     * Reads assignId with a lowercase d, unlike the assignID key used by getDetail and
     * submitApprove. It returns the parsed reply as a map, or an empty HashMap if the call or the
     * parse fails.
     */
    @Override
    public Map getSelectPolicy(Map map) {
        String assignId=(String)map.get("assignId");
        String ifpass=(String)map.get("ifpass");
        Map remap=new HashMap();
        try {
            String result=ApiFactory.getRemoteInstance().getSelectPolicy(assignId,ifpass);
            remap=JSON.parseObject(result);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return remap;
    }

    /**
     * Counts open tasks and running processes for the current user. The request's veid goes into
     * ContextSession first, and both queries then run through getRemoteInstance() with no
     * argument.
     */
    @Override
    public WfCountObject getCount(GetCountParam getCountParam) {
        // Both count texts are sent as they stand through executeQueryForPassAssign; no bind
        // values are passed with them.
        String todosql="select  count(*)  cc  FROM t_wfr_assign a, t_bas_assignread b WHERE  a.fassignid = b.fassignid  AND a.fstate IN (1, 2) AND a.fissendmsg = 1   and fbizobjid is not null  and fpersonuserid ='?'  ";
        String mydoingsql="select   count(*) cc   from t_wfr_procinst a where  a.fstate in ('open.running','open.not_running.suspended')   and a.fparentactinstid is  null and   a.finitiatorid ='?' ";
        WfCountObject wo=new WfCountObject();
        ContextSession.setCurrentVid(getCountParam.getVeid());
        try {
            //todo count
            String resultStr=ApiFactory.getRemoteInstance().executeQueryForPassAssign(todosql);
            JSONObject jo=JSON.parseObject(resultStr);
            // The reply's list holds one row whose cc is read as a string and parsed, so "12"
            // gives 12. An empty list or a non-numeric cc throws, and the remaining counts stay
            // unset.
            List<Map<String, Object>> list=(List<Map<String, Object>>) jo.get("list");
            Map<String, Object> map=list.get(0);
            String cc=(String)map.get("cc");
            int count=Integer.parseInt(cc);
            wo.setTodoCount(count);
            //my todo count
            String resultStr1=ApiFactory.getRemoteInstance().executeQueryForPassAssign(mydoingsql);
            JSONObject jo1=JSON.parseObject(resultStr1);
            List<Map<String, Object>> list1=(List<Map<String, Object>>) jo1.get("list");
            Map<String, Object> map1=list1.get(0);
            String cc1=(String)map1.get("cc");
            int count1=Integer.parseInt(cc1);
            wo.setMyTodoCount(count1);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return wo;
    }

    /**
     * Returns one page of pending tasks for the user, with each item's label and detail link
     * depending on the task's fbizfunction. The raw reply is screened by checkSuccess before it is
     * parsed.
     */
    @Override
    public WfListObject getList(GetListParam getListParam) {
        int pageNo=getListParam.getPageNo();
        int pageSize=getListParam.getPageSize();
        String type="todo";
        String listSql="select a. fpersonuserid,a.fbizfunction,b.fsenderid,a.fprocinstid,a.fassignid,a.fbizobjid,  fsender_l2,fsubject_L2,fcreatedtime,factdefname_l2 FROM t_wfr_assign a, t_bas_assignread b WHERE  a.fassignid = b.fassignid  " +
                      "AND a.fstate IN (1, 2) AND a.fissendmsg = 1   and fbizobjid is not null  and fpersonuserid =?  ";
        //条件语句
        listSql=buildSql(getListParam,listSql,"list");
        // ORDER BY is appended only after buildSql, so every filter lands inside the WHERE clause.
        listSql+=" order by fcreatedtime desc ";
        WfListObject object=new WfListObject();
        try {
            // The offset is zero-based and pageNo is one-based: pageNo 3 with pageSize 10 requests
            // rows from offset 20.
            String resultStr=ApiFactory.getRemoteInstance(getListParam.getVeid()).getList(listSql,"",(pageNo-1)*pageSize,pageSize,type);
            // Only this list method screens the raw reply; a recognised failure returns the object
            // with its error fields set and no items.
            checkSuccess(resultStr, object);
            if(!object.isSuccess()){
                return object;
            }
            JSONObject jb=JSON.parseObject(resultStr);
            JSONArray ja=(JSONArray) jb.get("resultList");
            for(int i=0;i<ja.size();i++){
                ListItemObject lo=new ListItemObject();
                JSONObject oo=ja.getJSONObject(i);
                // The title starts as billName and gets the sender in front when there is one:
                // sender A and bill B give "A发起的B".
                String title=oo.getString("billName");
                if(!StringUtils.isEmpty(oo.getString("fsender_l2"))){
                    title=String.format(ResManager.loadKDString("%1$s发起的%2$s", "WFEasApiImpl_3", "bos-wf-task"),oo.getString("fsender_l2"),title);
                }
                lo.setBillName(title);
                lo.setDate(oo.getString("fcreatedtime"));
                lo.setId(oo.getString("fassignid"));
                lo.setBillId(oo.getString("billId"));
                lo.setSender(oo.getString("fsender_l2"));
                lo.setSenderId(oo.getString("fsenderid"));
                lo.setBillId(oo.getString("fbizobjid"));
                lo.setPhoteUrl(MCLOUD_PHOTO_URL+oo.getString("fxtid"));
                lo.setSubject(oo.getString("fsubject_l2"));
                lo.setFxtid(oo.getString("fxtid"));
                //part of url 1
                lo.setSourceType(getListParam.getFlag());
                String function=oo.getString("fbizfunction");
                // The base link plus its joiner: a base already holding '?' gets "&", any other
                // base gets "iframe.html?". Either way the next text can start directly with a
                // name=value pair.
                String orignurl=easDetailUrl+getOrignUrl(easDetailUrl);
                String paramurl="";
                // When the link contains ".html", values are appended raw; otherwise each value
                // goes through URLEncoder.encode. A null value in that branch throws, which ends
                // the loop in the catch block.
                if(orignurl.indexOf(".html")>-1){
                    paramurl="&fprocinstid="+oo.getString("fprocinstid")+"&billID="+oo.getString("fbizobjid")
                            +"&appid=10036&ticket="+ RequestContext.get().getYzjAppTicket()+"&assignId="+oo.getString("fassignid")+"&eid="+getListParam.getVeid()+"&fpersonuserid="+oo.getString("fsenderid");
                }else{
                    paramurl="&fprocinstid="+java.net.URLEncoder.encode(oo.getString("fprocinstid"))+"&billID="+java.net.URLEncoder.encode(oo.getString("fbizobjid"))
                            +"&appid=10036&ticket="+java.net.URLEncoder.encode(RequestContext.get().getYzjAppTicket())+"&assignId="+java.net.URLEncoder.encode(oo.getString("fassignid"))+"&eid="+java.net.URLEncoder.encode(getListParam.getVeid())+"&fpersonuserid="+java.net.URLEncoder.encode(oo.getString("fsenderid"));
                }
                // MultiApproveUIFunction gives the pending-approval label and cometype=list,
                // ManualDecisionUIFunction gives the decision label and cometype=manualdecision,
                // and any other value, including null, gives the needs-edit label and
                // cometype=submit.
                if("MultiApproveUIFunction".equals(function)){//待审批
                    lo.setText(ResManager.loadKDString("待审批","WFEasApiImpl_4","bos-wf-task"));
                    // The fixed pair comes first because orignurl ends in '?' or '&'; paramurl
                    // then starts with its own '&'.
                    lo.setBillUrl(orignurl+"systype=ierp&cometype=list"+paramurl);
                }else if("ManualDecisionUIFunction".equals(function)){//待决策
                    lo.setText(ResManager.loadKDString("待决策","WFEasApiImpl_5","bos-wf-task"));
                    lo.setBillUrl(orignurl+"cometype=manualdecision&systype=ierp"+paramurl);
                }else{//待修改
                    lo.setText(ResManager.loadKDString("待修改","WFEasApiImpl_6","bos-wf-task"));
                    lo.setBillUrl(orignurl+"systype=ierp&cometype=submit"+paramurl);
                }
                //for logic of detail page
                lo.setVeid(getListParam.getVeid());
                //for quick approve
                lo.setAssigntype(oo.getString("fbizfunction"));
                // An item is added only once all of its fields and its link are set, so a row that
                // fails midway is dropped together with every row after it.
                object.addIlist(lo);
            }
        } catch (Exception e) {
            // Items added before the failing row stay in the returned object.
            logger.error(e.getMessage(), e);
        }
        return object;
    }

    /**
     * check result
     * */
    private void checkSuccess(String resultStr, WfListObject object){
        // The tests run in order and the first match wins: an empty or "null" reply, the exact
        // text NoHttpResponseException, ConnectException or an unavailable-page text, a
        // login-error page marker, then UserNotFound anywhere in the reply. Any other reply leaves
        // the object unchanged.
        if(StringUtils.isEmpty(resultStr) || "null".equals(resultStr)){
            object.setSuccess(false);
            object.setMessage(ResManager.loadKDString("未知错误","WFEasApiImpl_7","bos-wf-task"));
            object.setErrorCode("EAS_ERROR_00003");
        }else if(!StringUtils.isEmpty(resultStr) && "NoHttpResponseException".equals(resultStr)){
            object.setSuccess(false);
            object.setMessage(ResManager.loadKDString("EAS服务器请求无响应","WFEasApiImpl_8","bos-wf-task"));
            object.setErrorCode("NoHttpResponseException");
        }else if(!StringUtils.isEmpty(resultStr) && ("ConnectException".equals(resultStr) ||
                resultStr.indexOf("The page is temporarily unavailable")>-1 )){
            object.setSuccess(false);
            object.setMessage(ResManager.loadKDString("连接EAS服务器出错。","WFEasApiImpl_9","bos-wf-task"));
            object.setErrorCode("ConnectException");
        }else if(resultStr.indexOf("lightapp/loginerr.jsp")>-1){
            object.setSuccess(false);
            object.setMessage(ResManager.loadKDString("登陆出错","WFEasApiImpl_10","bos-wf-task"));
            object.setErrorCode("EasCloudError");
        }else if(resultStr.indexOf("UserNotFound")>-1){
            object.setSuccess(false);
            object.setMessage(ResManager.loadKDString("EAS未同步云之家绑定关系","WFEasApiImpl_11","bos-wf-task"));
            object.setErrorCode("UserNotFound");
        }
    }

    /**
     * Returns one page of the user's finished tasks from the assignment detail table, joined to
     * the process instance for the initiator. The item's text is the activity name and its link
     * uses cometype=overlist. The reply is not screened, so a reply that is not JSON fails in the
     * parse and an empty object is returned.
     */
    @Override
    public WfListObject getOverList(GetListParam getListParam) {
        int pageNo=getListParam.getPageNo();
        int pageSize=getListParam.getPageSize();
        String type="havedo";
        String listSql="select  b.finitiatorid fsenderid,a.fprocinstid,a.fassignid,a.fbizobjid,  b.finitiatorname_l2,fsubject_L2,a.fendtime,a.fpersonusername_l2,a.fstate,a.factdefname_l2 FROM t_wfr_assigndetail a, t_wfr_procinst b WHERE  a.fprocinstid = b.fprocinstid " +
                " and fsubject_L2 is not null   and fbizobjid is not null  and a.fpersonuserid =? ";
        //条件语句
        listSql=buildSql(getListParam,listSql,"overlist");

        // Finished tasks are sorted by end time, matching the fendtime column that buildSql uses
        // for every type other than list.
        listSql+=" order by a.fendtime desc ";
        WfListObject object=new WfListObject();
        try {
            // Same paging rule as getList: offset (pageNo-1)*pageSize.
            String resultStr=ApiFactory.getRemoteInstance(getListParam.getVeid()).getList(listSql,"",(pageNo-1)*pageSize,pageSize,type);
            JSONObject jb=JSON.parseObject(resultStr);
            JSONArray ja=(JSONArray) jb.get("resultList");
            for(int i=0;i<ja.size();i++){
                ListItemObject lo=new ListItemObject();
                JSONObject oo=ja.getJSONObject(i);
                String title=oo.getString("billName");
                if(!StringUtils.isEmpty(oo.getString("finitiatorname_l2"))){
                    title=String.format(ResManager.loadKDString("%1$s发起的%2$s", "WFEasApiImpl_3", "bos-wf-task"),oo.getString("finitiatorname_l2"),title);
                }
                lo.setBillName(title);
                // The item's date is the task end time, not the creation time that getList uses.
                lo.setDate(oo.getString("fendtime"));
                lo.setId(oo.getString("fassignid"));
                lo.setSender(oo.getString("finitiatorname_l2"));
                lo.setSenderId(oo.getString("fsenderid"));
                lo.setBillId(oo.getString("fbizobjid"));
                lo.setPhoteUrl(MCLOUD_PHOTO_URL+oo.getString("fxtid"));
                lo.setFxtid(oo.getString("fxtid"));
                lo.setSubject(oo.getString("fsubject_l2"));
                // The label is the raw activity name from the row, not a localized status.
                lo.setText(oo.getString("factdefname_l2"));

                lo.setSourceType(getListParam.getFlag());
                //part of url
                String orignurl=easDetailUrl+getOrignUrl(easDetailUrl);
                String paramurl="";
                if(orignurl.indexOf(".html")>-1){
                    paramurl="&fprocinstid="+oo.getString("fprocinstid")+"&billID="+oo.getString("fbizobjid")
                            +"&appid=10036&ticket="+ RequestContext.get().getYzjAppTicket()+"&assignId="+oo.getString("fassignid")+"&eid="+getListParam.getVeid()+"&fpersonuserid="+oo.getString("fsenderid");
                }else{
                    paramurl="&fprocinstid="+java.net.URLEncoder.encode(oo.getString("fprocinstid"))+"&billID="+java.net.URLEncoder.encode(oo.getString("fbizobjid"))
                            +"&appid=10036&ticket="+java.net.URLEncoder.encode(RequestContext.get().getYzjAppTicket())+"&assignId="+java.net.URLEncoder.encode(oo.getString("fassignid"))+"&eid="+java.net.URLEncoder.encode(getListParam.getVeid())+"&fpersonuserid="+java.net.URLEncoder.encode(oo.getString("fsenderid"));
                }
                // Every item uses cometype=overlist; the query string is built the same way as in
                // getList.
                lo.setBillUrl(orignurl+"systype=ierp&cometype=overlist"+paramurl);

                //for logic of detail page
                lo.setVeid(getListParam.getVeid());
                object.addIlist(lo);

            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return object;
    }

    /**
     * Returns one page of processes started by the user that are still running or suspended, with
     * no parent activity. The item id is the process instance id, and the text names the persons
     * the process is waiting on.
     */
    @Override
    public WfMyListObject getMyList(GetListParam getListParam) {
        int pageNo=getListParam.getPageNo();
        int pageSize=getListParam.getPageSize();
        String type="mydoing";
        String listSql="select  a.finitiatorid,a.fprocinstid,a.fstate,a.finitiatorname_l2,a.flaststatetime,a.fprocdefname_l2,a.fprocinsttopic_l2  from t_wfr_procinst a where " +
                "  a.fstate in ('open.running','open.not_running.suspended')   and a.fparentactinstid is  null and   finitiatorid =? ";
        //条件语句
        listSql=buildMyListSql(getListParam,listSql,"T_WFR_ASSIGN");
        // Sorted by the last state change, the same column the time filters in buildMyListSql use.
        listSql+=" order by a.flaststatetime desc ";
        WfMyListObject object=new WfMyListObject();
        try {
            String resultStr=ApiFactory.getRemoteInstance(getListParam.getVeid()).getList(listSql,"",(pageNo-1)*pageSize,pageSize,type);
            JSONObject jb=JSON.parseObject(resultStr);
            JSONArray ja=(JSONArray) jb.get("resultList");
            for(int i=0;i<ja.size();i++){
                MyListItemObject lo=new MyListItemObject();
                JSONObject oo=ja.getJSONObject(i);
                lo.setBillName(oo.getString("billName"));
                lo.setDate(oo.getString("flaststatetime"));
                lo.setId(oo.getString("fprocinstid"));
                /** parser person name, fpersonusername_l2 is a JSON array of
                 {\"fpersonusername\":...,\"fpersonusername_l2\":...}
                 * */
                lo.setSender(oo.getString("finitiatorname_l2"));
                lo.setSenderId(oo.getString("finitiatorid"));
                lo.setBillId(oo.getString("fbizobjid"));
                // The column holds JSON array text of objects with fpersonusername. Entries A and
                // B give "A,B", and the label then reads "等待A,B审批".
                String fperson=oo.getString("fpersonusername_l2");
                List<Map> persons = (List<Map>) JSON.parse(fperson);
                StringBuilder names = new StringBuilder();
                for (Map personMap : persons) {
                    // The first name is appended alone and each later name is preceded by a comma.
                    if (names != null && names.length() > 0) {
                        names.append(",");
                        names.append(personMap.get("fpersonusername"));
                    } else {
                        names.append(personMap.get("fpersonusername"));
                    }
                }
                lo.setPhoteUrl(MCLOUD_PHOTO_URL+oo.getString("fxtid"));
                lo.setSubject(oo.getString("fprocdefname_l2"));
                lo.setText(String.format(ResManager.loadKDString("等待%s审批","WFEasApiImpl_12","bos-wf-task"),names));
                //part of url 1
                String orignurl=easDetailUrl+getOrignUrl(easDetailUrl);
                String paramurl="";
                // The two branches send different keys: the raw branch carries billID and
                // assignId, while the encoded branch carries billId and no assignId.
                if(orignurl.indexOf(".html")>-1){
                    paramurl="&fprocinstid="+oo.getString("fprocinstid")+"&billID="+oo.getString("fbizobjid")
                            +"&appid=10036&ticket="+ RequestContext.get().getYzjAppTicket()+"&assignId="+oo.getString("fassignid")+"&eid="+getListParam.getVeid()+"&fpersonuserid="+oo.getString("finitiatorid");
                }else{
                    paramurl="&fprocinstid="+java.net.URLEncoder.encode(oo.getString("fprocinstid"))+"&billId="+java.net.URLEncoder.encode(oo.getString("fbizobjid"))
                            +"&appid=10036&ticket="+java.net.URLEncoder.encode(RequestContext.get().getYzjAppTicket())+"&eid="+java.net.URLEncoder.encode(getListParam.getVeid())+"&fpersonuserid="+java.net.URLEncoder.encode(oo.getString("finitiatorid"));
                }
                lo.setBillUrl(orignurl+"systype=ierp&cometype=mylist"+paramurl);
                //for logic of detail page
                lo.setSourceType(getListParam.getFlag());
                lo.setVeid(getListParam.getVeid());
                object.addIlist(lo);

            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return object;
    }

    /**
     * Returns one page of the user's top-level processes that are in closed.completed state. The
     * item text is the raw fstate value, and filters from buildMyListSql check against the
     * assignment detail table.
     */
    @Override
    public WfMyListObject getMyOverList(GetListParam getListParam) {
        int pageNo=getListParam.getPageNo();
        int pageSize=getListParam.getPageSize();
        String type="myhavedo";
        String listSql="select a.finitiatorid,a.fprocinstid,a.fstate,a.finitiatorname_l2,a.flaststatetime,a.fprocdefname_l2,a.fprocinsttopic_l2  from t_wfr_procinst a where" +
                " a.fstate='closed.completed'    and a.fparentactinstid is  null and   finitiatorid =?";
        //条件语句
        listSql=buildMyListSql(getListParam,listSql,"T_WFR_ASSIGNDETAIL");
        listSql+=" order by a.flaststatetime desc ";
        WfMyListObject object=new WfMyListObject();
        try {
            String resultStr=ApiFactory.getRemoteInstance(getListParam.getVeid()).getList(listSql,"",(pageNo-1)*pageSize,pageSize,type);
            JSONObject jb=JSON.parseObject(resultStr);
            JSONArray ja=(JSONArray) jb.get("resultList");
            for(int i=0;i<ja.size();i++){
                MyListItemObject lo=new MyListItemObject();
                JSONObject oo=ja.getJSONObject(i);
                lo.setBillName(oo.getString("billName"));
                lo.setDate(oo.getString("flaststatetime"));
                lo.setId(oo.getString("fprocinstid"));
                lo.setSender(oo.getString("finitiatorname_l2"));
                lo.setSenderId(oo.getString("finitiatorid"));
                lo.setBillId(oo.getString("fbizobjid"));
                lo.setPhoteUrl(MCLOUD_PHOTO_URL+oo.getString("fxtid"));
                lo.setSubject(oo.getString("fprocdefname_l2"));
                // No localized label is used here, so the text shows the stored state string as it
                // is.
                lo.setText(oo.getString("fstate"));

                //for url of detail page
                lo.setSourceType(getListParam.getFlag());
                //part of url 3
                String orignurl=easDetailUrl+getOrignUrl(easDetailUrl);
                String locationurl="";
                // This link puts fpersonuserid at both its start and its end and adds appId from
                // RequestContext; in the encoded branch, eid and appId are appended without
                // encoding.
                if(orignurl.indexOf(".html")>-1){
                    locationurl="&fpersonuserid="+oo.getString("finitiatorid")
                            +"&billId="+oo.getString("fbizobjid")+"&appid=10036&ticket="+RequestContext.get().getYzjAppTicket()+"&fprocinstid="
                            +oo.getString("fprocinstid")+"&eid="+getListParam.getVeid()+"&appId="+RequestContext.get().getYzjAppId()
                            +"&fpersonuserid="+oo.getString("finitiatorid");
                }else{
                    locationurl="&fpersonuserid="+java.net.URLEncoder.encode(oo.getString("finitiatorid"))
                            +"&billId="+java.net.URLEncoder.encode(oo.getString("fbizobjid"))+"&appid=10036&ticket="
                            +java.net.URLEncoder.encode(RequestContext.get().getYzjAppTicket())+"&fprocinstid="
                            +java.net.URLEncoder.encode(oo.getString("fprocinstid"))+"&eid="+getListParam.getVeid()
                            +"&appId="+RequestContext.get().getYzjAppId()
                            +"&fpersonuserid="+java.net.URLEncoder.encode(oo.getString("finitiatorid"));
                }
                lo.setBillUrl(orignurl+"systype=ierp&cometype=myOverList"+locationurl);

                // Items carry the veid so the detail page can open against the same remote
                // instance.
                lo.setVeid(getListParam.getVeid());
                object.addIlist(lo);

            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return object;
    }

    /**
     * build my list sql
     * @param getListParam query param
     * @param listSql default sql
     * @param tableName T_WFR_ASSIGNDETAIL or T_WFR_ASSIGN
     * */
    private String buildMyListSql(GetListParam getListParam, String listSql, String tableName)
    {
        //search key value
        String searchValue=getListParam.getSearchValue();
        // The search text matches only the process definition name; quotes are doubled before the
        // value is wrapped in % signs.
        if(!StringUtils.isEmpty(searchValue)){
            listSql+=" and (fprocdefname_l2 like '%"+escapeSql(searchValue)+"%'  )";
        }
        //search time
        String timesearch=getListParam.getSearchTime();
        // All time filters use DateDiff against flaststatetime. timeto allows up to 0 days and
        // timeyesto exactly 1; timewe allows up to 7, timemo the same calendar month and timet up
        // to 2 month boundaries. An unknown key adds nothing.
        if(!StringUtils.isEmpty(timesearch)){
            if("timeto".equals(timesearch)){
                listSql+=" and  DateDiff(dd,flaststatetime,getdate())<=0";
            }else if("timeyesto".equals(timesearch)){
                listSql+=" and  DateDiff(dd,flaststatetime,getdate())=1";
            }else if("timewe".equals(timesearch)){
                listSql+=" and  DateDiff(dd,flaststatetime,getdate())<=7";
            }else if("timemo".equals(timesearch)){
                listSql+=" and DateDiff(month,flaststatetime,getDate())=0";
            }else if("timet".equals(timesearch)){
                listSql+=" and DateDiff(month,flaststatetime,getDate())<=2";
            }else if("timecustom".equals(timesearch)){
                // The custom range runs from the start of the begin date to 23:59:59 of the end
                // date, so the end day counts in full.
                listSql+=" and  flaststatetime between {ts'"+escapeSql(getListParam.getBeginDate())+"'} and  {ts'"+escapeSql(getListParam.getEndDate())+" 23:59:59'}";
            }
        }
        //search bill
        String searchBill=getListParam.getSearchBill();
        // Comma-separated entity ids become a quoted list, "A,B" giving 'A','B'. The EXISTS test
        // matches rows of the named table for the same process instance; the table name is placed
        // into the text directly.
        if(!StringUtils.isEmpty(searchBill)){
            String[] ids=searchBill.split(",");
            StringBuilder value=new StringBuilder();
            for(int i=0;i<ids.length;i++){
                if(value==null || value.length()<=0){
                    value.append("'");
                    value.append(escapeSql(ids[i]));
                    value.append("'");
                }else{
                    value.append(",'");
                    value.append(escapeSql(ids[i]));
                    value.append("'");
                }
            }
            listSql+=" and exists (SELECT top 1 1 FROM "+tableName+" b where b.FBILLENTITY in("+value+") and b.FPROCINSTID = a.FPROCINSTID)";
        }
        return listSql;
    }

    /**
     * 构建sql语句
     * @param getListParam 查询参数
     * @param listSql sql语句
     * @param type 待办：list,已办:overlist
     * @return 返回字符串
     * */
    private String buildSql(GetListParam getListParam, String listSql,String type) {
        //search key value
        String searchValue=getListParam.getSearchValue();
        // The list type searches subject or sender; every other type searches subject or initiator
        // name. The quote-doubled value is reused in both LIKE terms.
        if(!StringUtils.isEmpty(searchValue)){
            String safeValue=escapeSql(searchValue);
            if("list".equals(type))
                listSql+=" and (fsubject_L2 like '%"+safeValue+"%' or fsender_l2 like '%"+safeValue+"%' )";
            else
                listSql+=" and (fsubject_L2 like '%"+safeValue+"%' or a.FINITIATORNAME_L2 like '%"+safeValue+"%' )";
        }
        //search time
        String time="a.fcreatedtime";
        // Pending lists filter on creation time and every other type on end time, matching each
        // caller's ORDER BY column.
        if(!"list".equals(type)){
            time="a.fendtime";
        }
        String timesearch=getListParam.getSearchTime();
        if(!StringUtils.isEmpty(timesearch)){
            // Unlike buildMyListSql, "timeto" here needs exactly 0 days, meaning the same day
            // only.
            if("timeto".equals(timesearch)){
                listSql+=" and  DateDiff(dd,"+time+",getdate())=0";
            }else if("timeyesto".equals(timesearch)){
                listSql+=" and  DateDiff(dd,"+time+",getdate())=1";
            }else if("timewe".equals(timesearch)){
                listSql+=" and  DateDiff(dd,"+time+",getdate())<=7";
            }else if("timemo".equals(timesearch)){
                listSql+=" and DateDiff(month,"+time+",getDate())=0";
            }else if("timet".equals(timesearch)){
                listSql+=" and DateDiff(month,"+time+",getDate())<=2";
            }else if("timecustom".equals(timesearch)){
                listSql+=" and "+time+" between {ts'"+escapeSql(getListParam.getBeginDate())+"'} and  {ts'"+escapeSql(getListParam.getEndDate())+" 23:59:59'}";
            }
        }
        //search batch approve
        boolean batchApprove=getListParam.isBatchApprove();
        // Limits the page to MultiApproveUIFunction tasks, the same ones getList labels as pending
        // approval.
        if(batchApprove){
            listSql+=" and fbizfunction = 'MultiApproveUIFunction'";
        }
        //search bill
        String searchBill=getListParam.getSearchBill();
        // Entity ids are matched directly against fbillentity in the queried rows, with no EXISTS
        // subquery; "A,B" gives in('A','B').
        if(!StringUtils.isEmpty(searchBill)){
            String[] ids=searchBill.split(",");
            StringBuilder value=new StringBuilder();
            for(int i=0;i<ids.length;i++){
                if(value==null || value.length()==0){
                    value.append("'");
                    value.append(escapeSql(ids[i]));
                    value.append("'");
                }else{
                    value.append(",'");
                    value.append(escapeSql(ids[i]));
                    value.append("'");
                }
            }
            listSql+=" and fbillentity in("+value+")";
        }
        return listSql;
    }

    /**
     * Doubles single quotes so a value can be placed inside a SQL string literal.
     * */
    private static String escapeSql(Object value) {
        // A null value stays null, and other objects are escaped through toString: a'b becomes
        // a''b.
        return value == null ? null : value.toString().replace("'", "''");
    }

    @Override
    public List<FilterObject> getFilter(Map paramMap) {
        String pageKey=(String)paramMap.get("pageKey");
        StringBuilder sql=new StringBuilder();
        List<FilterObject> list=new ArrayList<>();
        try {
            if("mydoing".equals(pageKey)){
                sql.append("select distinct a.fbillentity as bostype ");
                sql.append("from T_WFR_ASSIGN a,t_wfr_procinst b where a.FPROCINSTID = b.FPROCINSTID  ");
                sql.append(" and a.fbillentity is not null ");
                sql.append(" and a.fstate IN (1, 2) AND a.fissendmsg = 1 ");
                sql.append(" and b.fstate in ('open.running','open.not_running.suspended') ");
                sql.append(" and b.fparentactinstid is  null and b.finitiatorid = '?' ");
            }else if("mydone".equals(pageKey)){
                sql.append("select distinct a.fbillentity as bostype ");
                sql.append(" from t_wfr_assigndetail a,t_wfr_procinst b where a.FPROCINSTID = b.FPROCINSTID  ");
                sql.append(" and a.fbizobjid is not null ");
                sql.append(" and a.fstate IN (8, 16) AND a.fissendmsg = 1 ");
                sql.append(" and b.fstate = 'closed.completed' ");
                sql.append(" and b.fparentactinstid is  null and b.finitiatorid = '?' ");
            }else if("todo".equals(pageKey)){
                sql.append("select distinct fbillentity as bostype,count(fbillentity) as num from ");
                sql.append("T_WFR_ASSIGN where fbillentity is not null and  fstate IN (1, 2) AND fissendmsg = 1  ");
                sql.append(" and fpersonuserid='?'");
                sql.append(" group by fbillentity order by num desc");
            }else if("done".equals(pageKey)){
                sql.append("select distinct fbillentity as bostype,count(fbillentity) as num from ");
                sql.append("T_WFR_ASSIGNDETAIL where fbillentity is not null   and fsubject_L2 is not null");
                sql.append(" and fpersonuserid='?'");
                sql.append(" group by fbillentity order by num desc");
            }
            String resultStr = ApiFactory.getRemoteInstance((String) paramMap.get("veid")).executeQueryForPassAssign(sql.toString());
            JSONObject obj= JSON.parseObject(resultStr);
            JSONArray array= (JSONArray) obj.get("list");
            List bostypeList=new ArrayList();
            // An empty reply list returns an empty filter list without running the script call.
            if(array!=null&&array.size()>0) {
                for (int i = 0; i < array.size(); i++) {
                    Map map= (Map) array.get(i);
                    String bostype=(String)map.get("bostype");
                    bostypeList.add(bostype);
                }
                StringBuilder sb=new StringBuilder();
                // The script text is run on the remote side with bostypeList passed as a
                // parameter. It reads __bosContext and returns a map from each type to its alias.
                sb.append("HashMap aliasMap=new HashMap();\n");
                sb.append("for(int i =0;i<bostypeList.size();i++)\n");
                sb.append("{\n");
                sb.append("String bostype =  bostypeList.get(i).toString();\n");
                sb.append("com.kingdee.bos.metadata.IMetaDataPK pk = com.kingdee.bos.metadata.MetaDataPK.create(bostype);\n");
                sb.append("String bname = com.kingdee.bos.metadata.MetaDataLoaderFactory.getLocalMetaDataLoader(__bosContext).getEntity(pk).getAlias();\n");
                sb.append("aliasMap.put(bostype, bname);\n");
                sb.append("}\n");
                sb.append("return aliasMap");
                Map param=new HashMap();
                param.put("bostypeList",bostypeList);
                Object obj2=ApiFactory.getRemoteInstance((String) paramMap.get("veid")).excuteScript(sb.toString(),param);
                // The script reply must be JSON text whose data object maps each type id to its
                // display alias.
                JSONObject valueMap= (JSONObject) JSON.parse((String)obj2);
                List<Map<String, String>> filterlist=new ArrayList(array.size());
                FilterObject object=new FilterObject();
                object.setFilterName(ResManager.loadKDString("单据类型","WFEasApiImpl_14","bos-wf-task"));
                object.setFilterId("bill");
                for (int i=0;i<array.size();i++){
                    // The reply's own row maps are reused: each gets key set to its type and value
                    // set to the alias, then joins the single "bill" filter.
                    Map<String,String> map=(Map)array.get(i);
                    object.setFilterId("bill");
                    Map datamap= (Map) valueMap.get("data");
                    String value= (String) datamap.get(map.get("bostype"));
                    map.put("value",value);
                    map.put("key",map.get("bostype"));
                    filterlist.add(map);
                }
                object.setFilterValue(filterlist);
                list.add(object);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return list;
    }

    @Override
    public ApproveResult quickApprove(Map map) {
        // assignIds is passed to the remote call as a single string. An empty ifpass becomes "1",
        // and the last argument is always an empty string.
        String assignIds=(String)map.get("assignIds");
        String ifpass=(String)map.get("ifpass");
        if(StringUtils.isEmpty(ifpass)){
            ifpass="1";
        }
        String opinion=(String)map.get("opinion");
        ApproveResult rm=new ApproveResult();
        try {
            String resultStr=ApiFactory.getRemoteInstance().quickApprove(assignIds, ifpass, opinion, "");
            JSONObject jb=(JSONObject) JSON.parse(resultStr);
            rm.setSuccess((Boolean)jb.get("success"));
            rm.setResult((String) jb.get("result"));
            // The counts are read under the keys failedCouunt and successCouunt, spelled as the
            // reply spells them; any other spelling yields null.
            rm.setFailCount((Integer) jb.get("failedCouunt"));
            rm.setSuccessCount((Integer) jb.get("successCouunt"));
            // Success 3 and failure 1 give "成功:3条，失败:1条".
            rm.setMessage(String.format(ResManager.loadKDString("成功:%1$s条，失败:%2$s条", "WFEasApiImpl_15", "bos-wf-task"),jb.get("successCouunt"),jb.get("failedCouunt")));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return rm;
    }

    /**
     * Always returns null, so callers must handle a missing approval link.
     */
    @Override
    public String getApproveUrl() {
        return null;
    }

    /**
     * Always returns null, like getApproveUrl.
     */
    @Override
    public String getApproveFormId() {
        return null;
    }

    static{
        // The JVM system property wins when it is non-empty; otherwise the network config value is
        // used as it stands. This runs once, when the class loads.
        String url = System.getProperty("eas.workflow.detail.url");
        if(StringUtils.isEmpty(url)){
            url=WorkflowNetworkConfigProperties.getEasDetailUrl();
        }
        easDetailUrl=url;
    }

    /**
     * get item url
     * @param url origin url
     * @return result value
     * */
    private String getOrignUrl(String url){
        // A base that already contains '?' gets "&" so more pairs can follow; any other base gets
        // "iframe.html?", which starts the query string. A null url throws here.
        if(url.indexOf('?')>-1){
            return "&";
        }
        return "iframe.html?";
    }
}
