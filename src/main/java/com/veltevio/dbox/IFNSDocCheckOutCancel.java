/*
 * Undoes a document check-out for the agent by following the same path as the lock request. Both
 * user_id and r_object_id are required, and user_id is Base64-decoded as UTF-8. The decoded id,
 * the object id and the remote address go to AgentService.docCheckOutCancel. The server's
 * return_code is mapped so the agent only sees errcode "0" on success or "-1" otherwise.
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

@Controller("IFNSDocCheckOutCancel")
public class IFNSDocCheckOutCancel {
	
	private static final Logger logger = LoggerFactory.getLogger(IFNSDocCheckOutCancel.class);
	private final AgentService agentService;
	
	@Autowired
	public IFNSDocCheckOutCancel(AgentService agentService) {
		this.agentService = agentService;
	}
	
	@RequestMapping(value="/pcexplorer/doc/common/docCheckOutCancel.do")
	public @ResponseBody JSONObject docCheckOutCancel(HttpServletRequest request) throws Exception {
		logger.info("[IFNS_PKG] ====================== Call > docCheckOutCancel : 캔슬 체크아웃 ======================");
		
		// 리턴용
		JSONObject toAgentReturnJson = new JSONObject();
		JSONObject fromDBoxReturnJson = null;
		
		// 입력
		String encodedUserId = request.getParameter("user_id");
		String r_object_id = request.getParameter("r_object_id");
		String return_code = "";
		String return_msg = "";
		String ip = request.getRemoteAddr();
		
		// An empty string counts as missing, just like null. Either case ends the request here,
		// without touching the server.
		if(encodedUserId == null || encodedUserId.equals("")) { // null 체크
			
			toAgentReturnJson.put("errcode","-1");
			toAgentReturnJson.put("errmsg","user_id가 누락되었습니다.");
			
			return toAgentReturnJson;
		}
		

		if(r_object_id == null || r_object_id.equals("")) {// null 체크
			
			toAgentReturnJson.put("errcode", "-1");
			toAgentReturnJson.put("errmsg", "r_object_id가 누락되었습니다.");
			
			return toAgentReturnJson;
		}
		
		byte[] decodedUserId = null;
		String user_id = null;
		decodedUserId = Base64.decodeBase64(encodedUserId);
		// The UTF-8 decoding lets non-ASCII user ids survive the Base64 transport from the agent.
		user_id = new String(decodedUserId, "UTF-8");	
		
		logger.info("[IFNS_PKG] user_id : " + user_id
				+ ", r_object_id : " + r_object_id
				+ ", ip : " + ip);
		// 서버에 요청
		fromDBoxReturnJson = agentService.docCheckOutCancel(user_id, r_object_id, ip);
		
		
		// Both values are cast to String. A reply with no return_code yields null here and falls
		// to the final else branch.
		return_code = (String) fromDBoxReturnJson.get("return_code");
		return_msg = (String) fromDBoxReturnJson.get("return_msg");
		
		// 성공
		if ( "0".equals(return_code) ) {
			
			toAgentReturnJson.put("errcode", "0");
			toAgentReturnJson.put("errmsg", "Undo Checkout Successes");
		
		// 사용자 입력 오류
		} else if ( "-1".equals(return_code) ) {
			
			toAgentReturnJson.put("errcode", "-1");
			// Only on "-1" is the server's own message forwarded. The success branch replaces it
			// with a fixed English text.
			toAgentReturnJson.put("errmsg", return_msg);
			
		// return_code 누락
		} else {
			// This covers every code that is neither "0" nor "-1", not just a missing one, and all
			// of them are reported as missing.
			toAgentReturnJson.put("errcode", "-1");
			toAgentReturnJson.put("errmsg", "return_code가 누락되었습니다.");
		}
		
		logger.info("[IFNS_PKG] return_code : " + return_code
				+ ", return_msg : " + return_msg );
		logger.info("[IFNS_PKG] ====================== End > docCheckOutCancel ======================");

		return toAgentReturnJson;
	}
}
