/*
 * Two agent endpoints read folder menus through AgentService.callFolderList and translate between
 * the agent's folder-type ids and the service's category codes. The folder list handler maps an
 * incoming agent rid such as "dept_doc" to the service code "DEPT" before the call. The root menu
 * handler does the reverse on every returned entry, rewriting rid and adding json_call_url and
 * r_menu_type. Both decode a Base64 user_id. Both fold the service's return_code into errcode "0"
 * or "-1" and clear the list on error.
 */
package com.veltevio.dbox;

import com.veltevio.dbox.services.agent.AgentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 폴더 조회 기능 호출
 *
 */
@Controller("IFNSCallFolderList")
public class IFNSCallFolderList {
    private static final Logger logger = LoggerFactory
            .getLogger(IFNSCallFolderList.class);

    /**
     * The shared service instance is injected once; all other data lives in locals of each
     * handler.
     */
    private final AgentService agentService;

    @Autowired
    public IFNSCallFolderList(AgentService agentService) {
        this.agentService = agentService;
    }

    /**
     * 일반 폴더 리스트 호출
     */
    @RequestMapping("/pcexplorer/main/menu/callAgentDocFolderMenu.do")
    @ResponseBody
    public JSONObject callFolderList(
            HttpServletRequest request
    ) throws Exception {
        // The mapping names no HTTP method, so Spring routes any request method on this URL to the
        // handler.
        logger.info("[IFNS_PKG] ====================== Call > callAgentDocFolderMenu : 폴더 조회 ======================");

        // Return할 json 선언
        JSONObject toAgentReturnJson = new JSONObject();

        String encodedUserId = request.getParameter("user_id");
        String rid = request.getParameter("rid");
        byte[] decodedUserId = null;
        String user_id = null;

        // user_id is validated first, then rid; each failure returns at once with list set to an
        // empty string.
        if (encodedUserId == null || encodedUserId.equals("")) {
            toAgentReturnJson.put("list", "");
            toAgentReturnJson.put("errcode", "-1");
            toAgentReturnJson.put("errmsg", "user_id가 누락되었습니다.");
            return toAgentReturnJson;
        } else if (rid == null || rid.equals("")) {
            toAgentReturnJson.put("list", "");
            toAgentReturnJson.put("errcode", "-1");
            toAgentReturnJson.put("errmsg", "rid가 누락되었습니다.");
            return toAgentReturnJson;
        } else {
            decodedUserId = Base64.decodeBase64(encodedUserId);
            user_id = new String(decodedUserId, "UTF-8");

            // Translates the agent's menu id to the service's category code, the inverse of the
            // table in callRootFolderMenu; e.g. rid "public_doc" is sent as "PROJECT". Any other
            // value, including one already in service form such as "DEPT", passes through
            // unchanged.
            if(rid.equals("dept_doc")){
                rid = "DEPT";
            }else if(rid.equals("public_doc")){
                rid = "PROJECT";
            }else if(rid.equals("personal_doc")){
                rid = "SHARE";
            }else if(rid.equals("customize_doc")){
                rid = "RESEARCH";
            }else if(rid.equals("customize_doc2")){
                rid = "TAKEOUT";
            }

            logger.info("[IFNS_PKG] user_id : " + user_id + ", rid : " + rid);
            // The service gets the translated rid, and its list entries are passed on without the
            // rid rewriting that callRootFolderMenu applies.
            JSONObject fromDBoxReturnJson = agentService.callFolderList(user_id, rid);

            // ebox 결과코드 작업
            String return_code = (String) fromDBoxReturnJson.get("return_code");
            String return_msg = (String) fromDBoxReturnJson.get("return_msg");

            if("0".equals(return_code)){
                // 결과코드가 0인 경우(정상처리)
                // agent로 보내는 json에 리턴 코드에 따른 list, return_code, return_msg 설정
                toAgentReturnJson.put("list", fromDBoxReturnJson.get("list"));
                toAgentReturnJson.put("errcode", return_code);
                toAgentReturnJson.put("errmsg", return_msg);
            }else if("-1".equals(return_code)){
                // 결과코드가 -1인 경우(오류 발생)
                // agent로 보내는 json에 리턴 코드에 따른 list, return_code, return_msg 설정
                toAgentReturnJson.put("list", "");
                toAgentReturnJson.put("errcode", return_code);
                toAgentReturnJson.put("errmsg", return_msg);
            }else{
                // agent로 보내는 json에 리턴 코드에 따른 코드, 메세지 설정
                toAgentReturnJson.put("list", "");
                // A null or unknown code becomes "-1", so the agent only sees "0" or "-1".
                toAgentReturnJson.put("errcode", "-1");
                toAgentReturnJson.put("errmsg", "return_code가 누락되었습니다.");
            }

            // LOCALE is fixed to "ko" in this handler whatever the request carries.
            toAgentReturnJson.put("LOCALE", "ko");


            logger.info("[IFNS_PKG] return_code : " + return_code + ", return_msg : " + return_msg);
            logger.info("[IFNS_PKG] ====================== End > callAgentDocFolderMenu ======================");

            return toAgentReturnJson;


        }

    }



    /**
     * 루트폴더 호출
     */
    @RequestMapping("/pcexplorer/main/menu/callAgentFolderMenu.do")
    @ResponseBody
    public JSONObject callRootFolderMenu(
            HttpServletRequest request
    ) throws Exception {
        // This mapping also has no HTTP method; besides user_id and rid, it accepts an optional
        // lang that defaults to "ko".
        logger.info("[IFNS_PKG] ====================== Call > callAgentFolderMenu : 루르 폴더 조회 ======================");



        // Return할 json 선언
        JSONObject toAgentReturnJson = new JSONObject();
        byte[] decodedUserId = null;


        // Agent에서 받은 데이터(rid, user_id)
        String userId = request.getParameter("user_id");
        String rid = request.getParameter("rid");
        // lang only sets the LOCALE echoed in the reply and is not passed to the service.
        String language = request.getParameter("lang");


        // lang값이 없는 경우 ko로 지정
        if(language == null || "".equals(language)){
            language = "ko";
        }


        if (userId == null || userId.equals("")) {
            toAgentReturnJson.put("list", "");
            toAgentReturnJson.put("errcode", "-1");
            toAgentReturnJson.put("errmsg", "user_id가 누락되었습니다.");
            return toAgentReturnJson;
        } else if (rid == null || rid.equals("")) {
            toAgentReturnJson.put("list", "");
            toAgentReturnJson.put("errcode", "-1");
            toAgentReturnJson.put("errmsg", "rid가 누락되었습니다.");
            return toAgentReturnJson;
        } else {
            // rid is passed to the service as received; this handler applies none of the
            // agent-to-service translation done in callFolderList.
            decodedUserId = Base64.decodeBase64(userId);
            String user_id = new String(decodedUserId, "UTF-8");

            logger.info("[IFNS_PKG] user_id : " + user_id + ", rid : " + rid);
            JSONObject fromDBoxReturnJson = agentService.callFolderList(user_id, rid);

            // agent, return json에 locale 값 추가
            toAgentReturnJson.put("LOCALE", language);


            String return_code = (String) fromDBoxReturnJson.get("return_code");
            String return_msg = (String) fromDBoxReturnJson.get("return_msg");
            // The list is cast to mutable maps and edited in place, so the same objects later put
            // in the reply already carry the agent-side values.
            List<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) fromDBoxReturnJson.get("list");

            for(int i = 0; i < list.size(); i++){
                String dbox_rid = (String)list.get(i).get("rid");
                String agent_rid = null;

                // This is the reverse of callFolderList's table: e.g. an entry with rid "SHARE"
                // leaves with rid "personal_doc" and r_menu_type "personal_doc". A code outside
                // the five keeps its rid, and agent_rid stays null, so r_menu_type is set to null
                // for that entry.
                if(dbox_rid.equals("DEPT")){
                    agent_rid = "dept_doc";
                    list.get(i).put("rid", agent_rid);
                }else if(dbox_rid.equals("PROJECT")){
                    agent_rid = "public_doc";
                    list.get(i).put("rid", agent_rid);
                }else if(dbox_rid.equals("SHARE")){
                    agent_rid = "personal_doc";
                    list.get(i).put("rid", agent_rid);
                }else if(dbox_rid.equals("RESEARCH")){
                    agent_rid = "customize_doc";
                    list.get(i).put("rid", agent_rid);
                }else if(dbox_rid.equals("TAKEOUT")){
                    agent_rid = "customize_doc2";
                    list.get(i).put("rid", agent_rid);
                }

                // Both keys are added to every entry regardless of its rid, so each returned entry
                // has them.
                list.get(i).put("json_call_url", "0");
                list.get(i).put("r_menu_type", agent_rid);
            }


            if ("0".equals(return_code)) {
                // E-Box 호출 정상이 경우, 그대로 에이전트로 넘김
                toAgentReturnJson.put("list", fromDBoxReturnJson.get("list"));
                toAgentReturnJson.put("errcode", return_code);
                toAgentReturnJson.put("errmsg", return_msg);
            } else if ("-1".equals(return_code)) {
                // agent로 보내는 json에 리턴 코드에 따른 list, return_code, return_msg 설정
                toAgentReturnJson.put("list", "");
                toAgentReturnJson.put("errcode", return_code);
                toAgentReturnJson.put("errmsg", return_msg);
            }else{
                // agent로 보내는 json에 리턴 코드에 따른 코드, 메세지 설정
                toAgentReturnJson.put("list", "");
                // A null or unknown code collapses to "-1", and the rewritten list is dropped in
                // favour of an empty string.
                toAgentReturnJson.put("errcode", "-1");
                toAgentReturnJson.put("errmsg", "return_code가 누락되었습니다.");
            }

            logger.info("[IFNS_PKG] return_code : " + return_code + ", return_msg : " + return_msg);
            logger.info("[IFNS_PKG] ====================== End > callAgentFolderMenu ======================");

            return toAgentReturnJson;
        }



    }
}
