/*
 * A single agent endpoint asks AgentService.checkCacheFile about a document version, passing the
 * Base64-decoded user id with r_object_id and file_version. Every failure path answers errcode
 * "-1" with retinfo set to an empty string. The service's retinfo is forwarded only when its
 * return_code is "0".
 */
package com.veltevio.dbox;

import com.veltevio.dbox.services.agent.AgentService;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("IFNSCheckCacheFile")
public class IFNSCheckCacheFile {
	 private static final Logger logger = LoggerFactory.getLogger(IFNSCheckCacheFile.class);

	 private final AgentService agentService;

	    @Autowired
	    public IFNSCheckCacheFile(AgentService agentService) {
	    	this.agentService = agentService;
	    }


	    /** ECM CheckCacheFile.
      */

	    @RequestMapping("/pcexplorer/doc/common/checkCacheFile.do")
	    @ResponseBody
	    public JSONObject IFCheckCacheFile(HttpServletRequest request) throws Exception{
	        // The mapping names no HTTP method, so any request method reaches this handler.
	        logger.info("[IFNS_PKG] ====================== Call > checkCacheFile ======================");

	        // retinfo is this endpoint's payload key, so every early return sets it to "" and the
	        // reply keeps the same keys as on success.
	        JSONObject toAgentReturnJson = new JSONObject();
	        byte[] decodedUserId = null;
	        String user_id = null;

	        // user_id가 없는 경우
	        if (request.getParameter("user_id") == null || request.getParameter("user_id").equals("")) {
	            toAgentReturnJson.put("retinfo", "");
	            toAgentReturnJson.put("errcode", "-1");
	            toAgentReturnJson.put("errmsg", "user_id가 누락되었습니다.");
	            return toAgentReturnJson;
	        }

	        // user_id를 decoding한다.
	        decodedUserId = Base64.decodeBase64(request.getParameter("user_id")); // ENCODE 되어서 넘어옴--> 디코딩!
	        // user_id is validated and decoded before r_object_id and file_version are read, so a
	        // request missing all three reports only the user_id error.
	        user_id = new String(decodedUserId, "UTF-8");

	        // 넘어온 r_object_id를 기준으로 조회반환
	        String r_object_id = request.getParameter("r_object_id");
	        String file_version = request.getParameter("file_version");

	        // r_object_id가 없는 경우
	        if (r_object_id == null || r_object_id.equals("")) {
	            toAgentReturnJson.put("retinfo", "");
	            toAgentReturnJson.put("errcode", "-1");
	            toAgentReturnJson.put("errmsg", "r_object_id가 없습니다.");
	            return toAgentReturnJson;
	        } else if (file_version == null || file_version.equals("")) {
	            toAgentReturnJson.put("retinfo", "");
	            toAgentReturnJson.put("errcode", "-1");
	            toAgentReturnJson.put("errmsg", "file_version이 누락되었습니다.");
	            return toAgentReturnJson;
	        }else{
	            logger.info("[IFNS_PKG] user_id : " + user_id + ", r_object_id : " + r_object_id + ", file_version : " + file_version);

	            JSONObject fromDBoxReturnJson = agentService.checkCacheFile(
	                    user_id, r_object_id,file_version);

	            // A reply without return_code gives null here, which reaches the final branch
	            // below.
	            String return_code = (String)fromDBoxReturnJson.get("return_code");
	            String return_msg = (String)fromDBoxReturnJson.get("return_msg");

	            if ("-1".equals(return_code)){
	                // return데이터 초기화
	                toAgentReturnJson.put("retinfo", "");
	                toAgentReturnJson.put("errcode", "-1");
	                toAgentReturnJson.put("errmsg", return_msg);
	            } else if("0".equals(return_code)) {
	                toAgentReturnJson.put("retinfo", fromDBoxReturnJson.get("retinfo"));
	                toAgentReturnJson.put("errcode", "0");
	                toAgentReturnJson.put("errmsg", return_msg);
	            } else {
	                // Any code besides "-1" and "0", including null, becomes "-1" with a fixed
	                // message.
	                toAgentReturnJson.put("retinfo", "");
	                toAgentReturnJson.put("errcode", "-1");
	                toAgentReturnJson.put("errmsg", "return_code가 누락되었습니다.");
	            }

	            // The log shows the service's retinfo even on the error branches, where the reply
	            // sent holds an empty string instead.
	            logger.info("[IFNS_PKG] return_code : " + return_code + ", return_msg : " + return_msg + ", retinfo : " + fromDBoxReturnJson.get("retinfo"));
	            logger.info("[IFNS_PKG] ====================== End > checkCacheFile ======================");

	            return toAgentReturnJson;
	        }
	    }
}
