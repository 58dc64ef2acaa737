/*
 * Fetches a user's policy through AgentService.callGetPolicy and reshapes the reply into the
 * one-record list the agent reads. ONLINE_URL entries are filtered in place: nameless entries are
 * dropped, CONTROL values 2 and 4 are swapped, and entries whose name ends in .exe move to a new
 * ONLINE_PROCESS list. The SCHEDULE_POLICY and CACHING_POLICY maps are each wrapped in a
 * one-element list, and USB_CONTROL is expanded into three device flags. A fixed set of keys is
 * then filled with constants, and the whole reply object goes back as the single element of list
 * with totalCount "1".
 */
package com.veltevio.dbox;

import com.veltevio.dbox.services.agent.AgentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

/*
 * IFNSGetPolicy.java
 * IFNS 패키지 정책 조회 클래스
 */
@Controller("IFNSGetPolicy")
public class IFNSGetPolicy {
	
	//Log 생성
	private static final Logger logger = LoggerFactory.getLogger(IFNSGetPolicy.class);
	
	private final AgentService agentService;
	
	@Autowired
	public IFNSGetPolicy(AgentService agentService) {
		this.agentService = agentService;
	}
	
	@RequestMapping(value="/pcexplorer/main/login/getPolicy.do")
	public @ResponseBody JSONObject IFNSCallGetPolicy(HttpServletRequest request) throws Exception {
		logger.info("[IFNS_PKG] ====================== Call > IFNSCallGetPolicy : 정책 조회 ======================");
		
		
		//변수선언
		
		//1. agent(php)에서 받은 정보		
		String request_user_id = request.getParameter("user_id");
		
		//2. (1)에게 리턴할 해쉬테이블(최종리턴)
		JSONObject agentReturnJson = new JSONObject();
		
		//user_id가 비어있는 경우 
		if((request_user_id == null) || (request_user_id.equals(""))) { 
			
			// On this path list is an empty string rather than an array, and totalCount is "0".
			agentReturnJson.put("list", "");
			agentReturnJson.put("totalCount", "0");
			agentReturnJson.put("errcode", "-1");
			agentReturnJson.put("errmsg", "user_id가 누락되었습니다.");

		//정상적인 경우	
		} else {

			List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
			HashMap<String,Object> policyMap = new HashMap<String,Object>();
			
			byte[] decodedUserId = null;
			String user_id = null;
			
			// This reads the same parameter again, so the value matches request_user_id already
			// checked above.
			decodedUserId = Base64.decodeBase64(request.getParameter("user_id"));
			user_id = new String(decodedUserId, "UTF-8");	
			
			logger.info("[IFNS_PKG] user_id : " + user_id);
			
			//IFNS(dbox_server)에 요청
			JSONObject dBoxReturnJson = agentService.callGetPolicy(user_id);
			
			String return_code = (String)dBoxReturnJson.get("return_code");
			String return_msg  = (String)dBoxReturnJson.get("return_msg");
			
			//사용자 입력오류
			if (return_code.equals("-1")) {
				// Only "-1" returns early. Every other code, even one that is not "0", goes on
				// through the reshaping and is passed to the agent unchanged as errcode.
				policyMap.put("list", "");
				policyMap.put("totalCount", "0");
				policyMap.put("errcode", "-1");
				policyMap.put("errmsg", dBoxReturnJson.get("return_msg"));
				agentReturnJson.putAll(policyMap);
				
				return agentReturnJson;
			}
			
			//데이터 전처리 프로세스 
			List<HashMap<String,Object>> url_list =(List<HashMap<String,Object>>) dBoxReturnJson.get("ONLINE_URL");
			// url_list is the server's own list and is edited through url_iter.remove(). The same
			// shortened object is stored back as ONLINE_URL below.
			List<HashMap<String,Object>> process_list = new ArrayList<HashMap<String,Object>>();
			Iterator<HashMap<String, Object>> url_iter = url_list.iterator();
			
			//순환문으로 모든 URL을 조사
			while(url_iter.hasNext()) {
				HashMap<String, Object> map= url_iter.next();
				String url_control = (String)map.get("CONTROL");
				String online = (String)map.get("ONLINE_NAME");
				// The placeholder keeps names shorter than four characters from ever matching
				// ".exe".
				String extension ="dummy";
				
				if (online == null || online.equals("")) {
					url_iter.remove();
					continue;
				}else {
					online = online.trim();
					int online_length = online.length();
					
					// The last four characters are compared case-insensitively after trimming. For
					// example, "Setup.EXE " (10 characters) trims to "Setup.EXE" (length 9), and
					// substring(5).toLowerCase() gives ".exe".
					if(online_length >= 4)
						extension = online.substring(online_length-4).toLowerCase();
				}
				
				
				// url_control was read once before this block, so a value changed from 2 to 4 is
				// not swapped back. Values other than 2 and 4 are kept.
				if(url_control.equals("2")) {
					map.put("CONTROL", "4");
					
				}else if (url_control.equals("4")) {
					map.put("CONTROL", "2");
				}
				
				
				// The swap has already happened, so entries moved to ONLINE_PROCESS carry the
				// exchanged CONTROL value.
				if(extension.equals(".exe")) {
					process_list.add(map);
					url_iter.remove();
					continue;
				}
			}
			
			dBoxReturnJson.put("ONLINE_PROCESS", process_list);
			dBoxReturnJson.put("ONLINE_URL", url_list);
			
			// return_code, return_msg 처리
			agentReturnJson.put("errcode", return_code);
			agentReturnJson.put("errmsg" , return_msg);
			// These are removed so the status appears only as errcode/errmsg at the top level, not
			// inside the policy record.
			dBoxReturnJson.remove("return_code");
			dBoxReturnJson.remove("return_msg");

			// SCHEDULE_POLICY 객체 교체(JSONArray와 HashMap을 섞을 수가 없음)

			HashMap<String, Object> scheduleMap = (HashMap<String, Object>) dBoxReturnJson.get("SCHEDULE_POLICY");

			// All three flags default to "0". USB_CONTROL "4" or any unlisted value leaves them
			// all at "0", while "5" sets readOnly and log to "1" with block still "0".
			String block = "0";
			String readOnly = "0";
			String log = "0";
			// IFNS에서는 DEVICE_BLOCK, DEVICE_READONLY, DEVICE_LOG가 따로 없고
			// USB_CONTROL이 1, 2, 3, 4, 5 중 5개 존재하기 때문에 1~5에 따른 처리 필요
			// 1일 경우 block 2일 경우 readOnly, 3일 경우 log, 5일 경우 readOnly와 log
			if (scheduleMap.get("USB_CONTROL").equals("1")) {
				block = "1";
			} else if (scheduleMap.get("USB_CONTROL").equals("2")) {
				readOnly = "1";
			} else if (scheduleMap.get("USB_CONTROL").equals("3")) {
				log = "1";
			} else if (scheduleMap.get("USB_CONTROL").equals("5")) {
				readOnly = "1";
				log = "1";
			}
			// DEVICE_USB takes the top-level USB_CONTROL of the reply, not the one inside
			// SCHEDULE_POLICY, which is removed a few lines later.
			dBoxReturnJson.put("DEVICE_USB", dBoxReturnJson.get("USB_CONTROL"));
			dBoxReturnJson.remove("USB_CONTROL");
			scheduleMap.put("DEVICE_BLOCK", block);
			scheduleMap.put("DEVICE_READONLY", readOnly);
			scheduleMap.put("DEVICE_LOG", log);
			scheduleMap.remove("USB_CONTROL");

			// The agent therefore receives SCHEDULE_POLICY as an array holding exactly the one
			// edited map.
			List<HashMap<String, Object>> scheduleList = new ArrayList<HashMap<String, Object>>(); // 새 sechdule 객체 생성

			scheduleList.add(scheduleMap);// 새 scheduleMap 수정된 map 넣고

			dBoxReturnJson.put("SCHEDULE_POLICY", scheduleList); // json에 다시 저장
			

			// CACHING_POLICY 객체 교체(JSONArray와 HashMap을 섞을 수가 없음)
			HashMap<String,Object> cachingMap = (HashMap<String,Object>)dBoxReturnJson.get("CACHING_POLICY");
			// WORK_SPACE is set to "1" whatever the server sent.
			cachingMap.put("WORK_SPACE", "1");
			List<HashMap<String,Object>> cachingList = new ArrayList<HashMap<String,Object>>();
			cachingList.add(cachingMap);
			dBoxReturnJson.put("CACHING_POLICY", cachingList);
			
			// 그 외 처리
			dBoxReturnJson.put("POLICY_CODE", "0");
			// Each of these puts overwrites any same-named key the server may have returned. The
			// agent always gets these constants.
			dBoxReturnJson.put("POLICY_NAME", "0");
			dBoxReturnJson.put("POLICY_VERSION", "0");
			dBoxReturnJson.put("DEVICE_CD", "0");
			dBoxReturnJson.put("DEVICE_LOCADISK", "0");
			dBoxReturnJson.put("DEVICE_NETWORK_DRIVE", "0");
			dBoxReturnJson.put("DEVICE_SHARE_FOLDER", "0");
			dBoxReturnJson.put("DEVICE_DEPT_FOLDER", "0");
			dBoxReturnJson.put("DEVICE_EXPORT_FOLDER", "0");
			dBoxReturnJson.put("DEVICE_PERSONAL_FOLDER", "0");
			dBoxReturnJson.put("DEVICE_PUBLIC_FOLDER", "0");
			dBoxReturnJson.put("DEVICE_TEMP_FOLDER", "0");
			dBoxReturnJson.put("EXPORT_FOLDER_HIDDEN", "1");
			dBoxReturnJson.put("EXPORT_SIZE", "0");
			dBoxReturnJson.put("FD_DISPLAY", "48");
			dBoxReturnJson.put("TEMP_FOLDER_HIDDEN", "1");
			dBoxReturnJson.put("TEMP_SIZE", "0");
			dBoxReturnJson.put("CLIENT_TCS", "0");
			dBoxReturnJson.put("CLIENT_TCS_CYCLE", "0");
			dBoxReturnJson.put("CLIPBOARD", "0");
			dBoxReturnJson.put("DEVICE_PRINT", "0");
			dBoxReturnJson.put("WINDOWS_SAVEAS", "0");
			dBoxReturnJson.put("PROCESS_GUBUN", "0");
			dBoxReturnJson.put("PROCESS_VALUE", "");
			dBoxReturnJson.put("PROCESS_NAME", "");
			dBoxReturnJson.put("PROCESS_ALL_NAME", "");
			dBoxReturnJson.put("CAPTURE_USE", "0");
			dBoxReturnJson.put("CAPTURE_TYPE", "0");
			dBoxReturnJson.put("CAPTURE_PROCESS_NAME", "");
			dBoxReturnJson.put("MEDIA_ROOM_CONTROL", "0");
			dBoxReturnJson.put("MASTER_EXISTS" , "0");
			dBoxReturnJson.put("ONLINE_ATTACH_PROCESS" , "");
			
			// The edited server reply itself becomes the only element of the list, which matches
			// totalCount "1".
			list.add(dBoxReturnJson);
			
			policyMap.put("list", list);
			
			agentReturnJson.put("totalCount", "1"); // 데이터 한개만 항상 보냄
			// policyMap holds only list at this point, so putAll adds that single key beside
			// errcode and errmsg.
			agentReturnJson.putAll(policyMap);
		
			logger.info("[IFNS_PKG] return_code : " + return_code 
					 + ", return_msg : " + return_msg );
		
		}
		System.out.println(agentReturnJson);
		logger.info("[IFNS_PKG] ====================== End > IFNSCallGetPolicy ======================");
				
		return agentReturnJson;
	}
}
