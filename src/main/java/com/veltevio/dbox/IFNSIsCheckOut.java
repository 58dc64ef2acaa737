/*
 * Reports whether a document is locked (checked out) for a user. After user_id and r_object_id are
 * checked and user_id is Base64-decoded, the optional option parameter picks the server call. No
 * option uses isCheckOut, "majorversion" uses isCheckOutVersion, and any other value uses
 * isCheckOutOverwrite. Whichever reply comes back, its check_out value is returned as lock in a
 * one-element list, next to errcode and errmsg.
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

@Controller("IFNSIsCheckOut")
public class IFNSIsCheckOut {
	
	private static final Logger logger = LoggerFactory.getLogger(IFNSIsCheckOut.class);
	private final AgentService agentService;
	
	@Autowired
	public IFNSIsCheckOut(AgentService agentService) {
		this.agentService = agentService;
	}
	
	@RequestMapping(value="/pcexplorer/doc/common/isCheckout.do")
	public @ResponseBody JSONObject isCheckOut(HttpServletRequest request) throws Exception {
		logger.info("[IFNS_PKG] ====================== Call > isCheckOut : 잠김 여부 확인 ======================");
		
		// 응답
		JSONObject toAgentReturnJson = new JSONObject();
		// lockMap becomes the single record of list, holding only the lock value.
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> lockMap = new HashMap<String, Object>();
		
		// 변수
		String return_code = "";
		String return_msg = "";
		
		// 입력
		String r_object_id = request.getParameter("r_object_id");
		String encodedUserId = request.getParameter("user_id");
		String option = request.getParameter("option");
		
		if(encodedUserId == null || encodedUserId.equals("")) { // null 체크
			
			// On a validation failure list is an empty string, not an array, and no lock value is
			// given.
			toAgentReturnJson.put("list", "");
			toAgentReturnJson.put("errcode","-1");
			toAgentReturnJson.put("errmsg","user_id가 없습니다.");
			
			return toAgentReturnJson;
		}
		

		if(r_object_id == null || r_object_id.equals("")) {// null 체크
			
			toAgentReturnJson.put("list", "");
			toAgentReturnJson.put("errcode", "-1");
			toAgentReturnJson.put("errmsg", "r_object_id가 없습니다.");
			
			return toAgentReturnJson;
		}

		

		byte[] decodedUserId = null;
		String user_id = null;
		decodedUserId = Base64.decodeBase64(encodedUserId);
		user_id = new String(decodedUserId, "UTF-8");	
		
		logger.info("[IFNS_PKG] user_id : " + user_id
				+ ", r_object_id : " + r_object_id );
		// 서버에 요청
		JSONObject fromDBoxReturnJson = null;
		
		// Only an absent option takes this branch. An empty option is not null and does not equal
		// "majorversion", so it goes to the overwrite call.
		if (option == null) {
			
			// return_code and return_msg are read only in this branch. In the other two they stay
			// "", and the closing log shows them empty.
			fromDBoxReturnJson = agentService.isCheckOut(user_id, r_object_id);
			
			return_code = (String) fromDBoxReturnJson.get("return_code");
			return_msg = (String) fromDBoxReturnJson.get("return_msg");
			
			
			// 성공
			if ( "0".equals(return_code) ) {
				
				// On success the server's message is passed on unchanged, unlike the lock and
				// unlock handlers.
				toAgentReturnJson.put("errcode", "0");
				toAgentReturnJson.put("errmsg", return_msg);
			
			// 사용자 입력 오류
			} else if ( "-1".equals(return_code) ) {
				
				toAgentReturnJson.put("errcode", "-1");
				toAgentReturnJson.put("errmsg", return_msg);
				
			// return_code 누락
			} else {
				toAgentReturnJson.put("errcode", "-1");
				toAgentReturnJson.put("errmsg", "return_code가 누락되었습니다.");
			}
			
		} else if (option.equals("majorversion")) {
			
			fromDBoxReturnJson = agentService.isCheckOutVersion(user_id, r_object_id);
		
			String lock = (String) fromDBoxReturnJson.get("check_out");
			
			// Here errcode comes from check_out, not from return_code. "1" (locked) maps to "-1",
			// and any other value such as "0" maps to "0".
			if ( lock.equals("1"))  {
				
				toAgentReturnJson.put("errcode", "-1");
				toAgentReturnJson.put("errmsg", fromDBoxReturnJson.get("return_msg"));
			}else {
				toAgentReturnJson.put("errcode", "0");
				toAgentReturnJson.put("errmsg", fromDBoxReturnJson.get("return_msg"));
			}
			
			
		} else {
			// 서버에 요청
			fromDBoxReturnJson = agentService.isCheckOutOverwrite(user_id, r_object_id);
			
			String lock = (String) fromDBoxReturnJson.get("check_out");

			if ( lock.equals("1"))  {
				toAgentReturnJson.put("errcode", "-1");
				toAgentReturnJson.put("errmsg", fromDBoxReturnJson.get("return_msg"));	
			}else {
				toAgentReturnJson.put("errcode", "0");
				toAgentReturnJson.put("errmsg", fromDBoxReturnJson.get("return_msg"));
			}
		}
		
		// This reads the check_out value from whichever reply the chosen branch received. In the
		// plain branch it can be null if the server omitted it.
		String check_out = (String) fromDBoxReturnJson.get("check_out");
		lockMap.put("lock", check_out );
		
		list.add(lockMap);
		toAgentReturnJson.put("list", list);
		
		logger.info("[IFNS_PKG] return_code : " + return_code
				+ ", return_msg : " + return_msg
				+ ", check_out : " + check_out );
		logger.info("[IFNS_PKG] ====================== End > isCheckOut ======================");
		return toAgentReturnJson;
	}
}
