/*
 * Agent hooks for saving documents. A multipart check-in streams the uploaded file to
 * AgentService.doCheckIn. A duplicate-name check is answered locally. A save-as asks
 * AgentService.saveAs to create a document and returns its new ids. Check-in and save-as both
 * reduce the service reply to errcode/errmsg, and save-as also wraps the new r_object_id and
 * chronicle id in a one-entry list. Nothing is kept between requests beyond the injected service.
 */
package com.veltevio.dbox;

import com.veltevio.dbox.services.agent.AgentService;

import java.io.InputStream;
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
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller("IFNSDoCheckIn")
public class IFNSDoCheckIn {

    private static final Logger logger = LoggerFactory.getLogger(IFNSDoCheckIn.class);

    private final AgentService agentService;

    @Autowired
    public IFNSDoCheckIn(AgentService agentService) {
        this.agentService = agentService;
    }

    /** ECM doCheckIn.
     */

    @RequestMapping(value = "/pcexplorer/doc/hook/EDMSSaveW.do", method = RequestMethod.POST)
    @ResponseBody
    public JSONObject doCheckIn(HttpServletRequest request) throws Exception {
        logger.info("[IFNS_PKG] ====================== Call > IFNSDoCheckIn : 문서 체크인 ======================");


        JSONObject toAgentReturnJson = new JSONObject();
        String user_id = request.getParameter("user_id");
        String r_object_id = request.getParameter("r_object_id");
        String ip = request.getRemoteAddr(); // uri 빼고 IP주소를 가져옴
        String new_doc = request.getParameter("new_doc_yn");
        // "G" is the default flag. It becomes "N" whenever new_doc_yn is present at all, even with
        // an empty value or "N", since only null is tested.
        String checkin_flag = "G";

        // r_object_id is checked before user_id, the reverse of the other handlers. user_id is
        // forwarded exactly as received, with no Base64 decoding step in this method.
        if (r_object_id == null || r_object_id.equals("")) {
            toAgentReturnJson.put("errcode", "-1");
            toAgentReturnJson.put("errmsg", "r_object_id가 누락되었습니다.");
            return toAgentReturnJson;
        } else if (user_id == null || user_id.equals("")) {
            toAgentReturnJson.put("errcode", "-1");
            toAgentReturnJson.put("errmsg", "user_id가 누락되었습니다.");
            return toAgentReturnJson;
        }

        /* new_doc_yn 파라미터가 있으면 신규 문서 등록으로 처리
      * */
        if(new_doc != null) {
            checkin_flag = "N";
        }

        // The cast needs the request to have been resolved as multipart, and the uploaded part
        // must be named "file"; a missing part returns errcode "-1".
        MultipartHttpServletRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;
        MultipartFile file = multipartHttpServletRequest.getFile("file");
        if (file == null) {
            toAgentReturnJson.put("errcode", "-1");
            toAgentReturnJson.put("errmsg", "file이 누락되었습니다.");
            return toAgentReturnJson;
        }
        // The upload's stream, a fixed path string and the client's original file name are all
        // handed to doCheckIn together with the flag chosen above.
        InputStream inputStream = file.getInputStream();
        String path = "C:/work/tmp/ECM/file";
        String fileName = file.getOriginalFilename();

        logger.info("[IFNS_PKG] user_id : " + user_id + ", r_object_id : " + r_object_id
                + ", fileName : " + fileName + ", ip : " + ip);

        JSONObject fromDBoxReturnJson = agentService.doCheckIn(user_id,
                r_object_id, inputStream, path, fileName, ip, checkin_flag);

        String return_code = (String) fromDBoxReturnJson.get("return_code");
        String return_msg = (String) fromDBoxReturnJson.get("return_msg");

        // Only "0" and "-1" are passed through; any other code, including null, becomes "-1" with
        // a fixed message.
        if ("0".equals(return_code)) {
            toAgentReturnJson.put("errcode", "0");
            toAgentReturnJson.put("errmsg", return_msg);
        } else if ("-1".equals(return_code)) {
            toAgentReturnJson.put("errcode", "-1");
            toAgentReturnJson.put("errmsg", return_msg);
        } else {
            toAgentReturnJson.put("errcode", "-1");
            toAgentReturnJson.put("errmsg", "return_code가 누락되었습니다.");
        }

        logger.info("[IFNS_PKG] return_code : " + return_code + ", return_msg : " + return_msg);
        logger.info("[IFNS_PKG] ====================== End > IFNSDoCheckIn ======================");

        return toAgentReturnJson;
    }

    /**
     * 문서명 중복 확인. 항상 중복 없음(F)으로 응답한다.
     */

    @RequestMapping("/pcexplorer/doc/hook/chkDupDocObjectName.do")
    @ResponseBody
    public JSONObject chkDupDocObjectName() {
        // Nothing is read from the request, so every call returns an identical reply.
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("errcode", "0");
        jsonObject.put("errmsg", "Document duplicate check success.");

        // The flag is wrapped in a list of maps, with key chkDocName in its single entry, matching
        // the list shape the other handlers return.
        List<HashMap<String, Object>> folderList = new ArrayList<>();
        HashMap<String, Object> folderMap = new HashMap<>();

        folderMap.put("chkDocName", "F");

        folderList.add(folderMap);
        jsonObject.put("list", folderList);

        return jsonObject;
    }

    @RequestMapping("/document/doc/insNewDocAgent.do")
    @ResponseBody
    public JSONObject insNewDocAgent(HttpServletRequest request) throws Exception {
        // This one is mapped under /document instead of /pcexplorer and names no HTTP method. Only
        // user_id is required; folder_r_object_id and object_name go to the service unchecked and
        // may be null.
        logger.info("[IFNS_PKG] ====================== Call > insNewDocAgent : 문서 다른이름으로 저장 ======================");


        JSONObject toAgentReturnJson = new JSONObject();

        String folder_r_object_id = request.getParameter("folder_r_object_id");
        String object_name = request.getParameter("object_name");

        String request_user_id = request.getParameter("user_id");
        String ip = request.getRemoteAddr(); // uri 빼고 IP주소를 가져옴
        byte[] decodedUserId = null;
        String user_id = null;

        if (request_user_id == null || request_user_id.equals("")) {
            toAgentReturnJson.put("list", "");
            toAgentReturnJson.put("errcode", "-1");
            toAgentReturnJson.put("errmsg", "user_id가 누락되었습니다.");
            return toAgentReturnJson;
        }

        decodedUserId = Base64.decodeBase64(request_user_id);
        user_id = new String(decodedUserId, "UTF-8");

        logger.info("user_id : " + user_id + ", folder_r_object_id : " + folder_r_object_id
                + ", object_name : " + object_name);

        JSONObject fromDBoxReturnJson = agentService.saveAs(user_id, folder_r_object_id,
                object_name, ip);


        // When return_code is "0", the new document's r_object_id and i_chronicle_id are returned
        // as a single-entry list, the latter under the key CONTENT_CODE; any other code leaves
        // list as an empty string.
        if (fromDBoxReturnJson.get("return_code").equals("0")) {
            List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("r_object_id", fromDBoxReturnJson.get("r_object_id"));
            map.put("CONTENT_CODE", fromDBoxReturnJson.get("i_chronicle_id"));

            list.add(map);

            toAgentReturnJson.put("list", list);
        } else {
            toAgentReturnJson.put("list", "");
        }

        // errcode and errmsg copy the service's values unmapped, so a code other than "0" or "-1"
        // reaches the agent as is, whereas the other handlers collapse such codes to "-1".
        toAgentReturnJson.put("errcode", fromDBoxReturnJson.get("return_code"));
        toAgentReturnJson.put("errmsg", fromDBoxReturnJson.get("return_msg"));

        return toAgentReturnJson;
    }
}
