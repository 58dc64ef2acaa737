/*
 * Serves two POST endpoints for the agent. The first lists the files in a folder: it forwards the
 * decoded user id and the paging parameters to AgentService.callFileList, then reshapes the
 * service's return_code/return_msg/list reply into the agent's errcode/errmsg/list form. The
 * second checks and acknowledges a syspath without calling the service. Both handlers return their
 * JSON object directly as the response body. Every rejection path answers errcode "-1" with a
 * Korean message instead of throwing.
 */
package com.veltevio.dbox;

import com.veltevio.dbox.services.agent.AgentService;

import java.io.UnsupportedEncodingException;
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

@Controller("IFNSCallFileList")
public class IFNSCallFileList {
    private static final Logger logger = LoggerFactory
            .getLogger(IFNSCallFileList.class);

    /**
     * This is the only collaborator, set once through the constructor; the controller keeps no
     * per-request data in fields.
     */
    private final AgentService agentService;

    @Autowired
    public IFNSCallFileList(AgentService agentService) {
        this.agentService = agentService;
    }

    /**
     * 문서IF - 리스트 조회
     *
     * @param request
     * @return JSONObject : agent return Json
     * @throws Exception
     */
    // url호출 시 url과 함수와 맵핑시켜주는 어노테이션
    // RequestMapping안에 명시된 URL을 호출하면 아래의 메소드가 호출 되도록
    @RequestMapping(value = "/pcexplorer/doc/mydoc/myDocList.do", method = RequestMethod.POST)
    // view를 return하지 않고 json이나 spring object를 return 한다.
    @ResponseBody
    public JSONObject callFileList(
            HttpServletRequest request) throws Exception {
        String return_code;
        String return_msg;

        logger.info("[IFNS_PKG] ====================== Call > CallFileList ======================");

        JSONObject toAgentReturnJson = new JSONObject();
        byte[] decodedUserId = null;
        String user_id = null;

        // Agent로 부터 user_id encode
        String request_user_id = request.getParameter("user_id");
        String r_folder_id = request.getParameter("r_folder_id");
        String _pageNumber = request.getParameter("_pageNumber");
        String _pageLineCount = request.getParameter("_pageLineCount");

        // user_id is checked before r_folder_id, so a request missing both reports only the
        // user_id error; _pageNumber and _pageLineCount are not validated and may reach the
        // service as null.
        if (request_user_id == null || request_user_id.equals("")) {
            toAgentReturnJson.put("list", "");
            toAgentReturnJson.put("errcode", "-1");
            toAgentReturnJson.put("errmsg", "user_id가 누락되었습니다.");
            return toAgentReturnJson;
        } else if (r_folder_id == null || r_folder_id.equals("")) {
            toAgentReturnJson.put("list", "");
            toAgentReturnJson.put("errcode", "-1");
            toAgentReturnJson.put("errmsg", "r_folder_id가 누락되었습니다.");
            return toAgentReturnJson;
        } else {
            // The agent sends user_id Base64-encoded; the decoded bytes are read as UTF-8, and
            // that plain id is what gets logged and sent to the service.
            decodedUserId = Base64.decodeBase64(request_user_id);
            user_id = new String(decodedUserId, "UTF-8");
            logger.info("[IFNS_PKG] user_id : " + user_id + ", r_folder_id : "
                    + r_folder_id + ", _pageNumber : " + _pageNumber
                    + ", _pageLineCount : " + _pageLineCount);
            JSONObject fromDBoxReturnJson = agentService.callFileList(user_id,
                    r_folder_id, _pageNumber, _pageLineCount);

            // The service reply carries return_code and return_msg as strings; a missing key
            // yields null, which falls through to the final else branch below.
            return_code = (String) fromDBoxReturnJson.get("return_code");
            return_msg = (String) fromDBoxReturnJson.get("return_msg");

            // E-Box 비즈니스 로직 수행
            if ("0".equals(return_code)) {
                // E-Box 호출 정상이 경우, 그대로 에이전트로 넘김
                toAgentReturnJson.put("errcode", return_code);
                toAgentReturnJson.put("errmsg", return_msg);
                toAgentReturnJson.put("list", fromDBoxReturnJson.get("list"));
            } else if ("-1".equals(return_code)) {
                // E-Box 호출 오류인 경우
                toAgentReturnJson.put("list", "");
                toAgentReturnJson.put("errcode", return_code);
                toAgentReturnJson.put("errmsg", return_msg);
            } else {
                // return_code 누락
                toAgentReturnJson.put("list", "");
                // Any code other than "0" or "-1", including null, is reported as "-1" with a
                // fixed message, so the agent only ever sees those two codes.
                toAgentReturnJson.put("errcode", "-1");
                toAgentReturnJson.put("errmsg", "return_code가 누락되었습니다.");
            }

            // LOCALE is fixed to "ko" here, whereas the root folder menu handler takes it from the
            // lang parameter.
            toAgentReturnJson.put("LOCALE", "ko");
            Object list = toAgentReturnJson.get("list");
            // totalCount is the list size as a string when the service returned a List, e.g. three
            // entries give "3"; on both error branches list is the empty string, so the count is
            // "0".
            toAgentReturnJson.put("totalCount", list instanceof List ? String.valueOf(((List<?>) list).size()) : "0");

            // Logs the raw service code, which can differ from the errcode sent, e.g. null is
            // logged while "-1" is returned.
            logger.info("[IFNS_PKG] return_code : " + return_code + ", return_msg : " + return_msg);
            logger.info("[IFNS_PKG] ====================== End > CallFileList ======================");

            return toAgentReturnJson;
        }
    }

    /**
     * Checks that user_id and syspath are present and that user_id decodes, then answers errcode
     * "0"; the service is never called, so success means only that both parameters arrived.
     */
    @RequestMapping(value = "/pcexplorer/doc/mydoc/sendSyspath.do", method = RequestMethod.POST)
    @ResponseBody
    public JSONObject sendSyspath(HttpServletRequest request) {
        logger.info("[IFNS_PKG] ====================== Call > sendSyspath : syspath 전송 ======================");

        // EBOX 또는 사내 스팩에 맞게 전송된 HashMap을 생성
        JSONObject jsonObject = new JSONObject();

        byte[] decodedUserId = null;

        String user_id = null;

        String request_user_id = request.getParameter("user_id");
        String syspath = request.getParameter("syspath");

        logger.info("syspath : " + syspath);
        // 파라미터로 받은 user_id 값이 없는 경우
        if (request_user_id == null || request_user_id.equals("")) {
            jsonObject.put("errcode", "-1");
            jsonObject.put("errmsg", "user_id가 비어있습니다.");
            return jsonObject;
        } else if (syspath == null || syspath.equals("")) {
            jsonObject.put("errcode", "-1");
            jsonObject.put("errmsg", "syspath가 비어있습니다.");
            return jsonObject;
        } else {
            // Unlike callFileList, the checked UnsupportedEncodingException is caught here and
            // reported as errcode "-1". Because the success keys are written after the decode
            // inside the try, a failed decode never leaves them set.
            try {
                decodedUserId = Base64.decodeBase64(request_user_id);
                user_id = new String(decodedUserId, "UTF-8");

                jsonObject.put("errcode", "0");
                jsonObject.put("errmsg", "success");
            } catch (UnsupportedEncodingException e) {
                jsonObject.put("errcode", "-1");
                jsonObject.put("errmsg", "UnsupportedEncodingException");
                return jsonObject;
            }

            // 외부 전송은 없음
            logger.info("[IFNS_PKG] ====================== End > sendSyspath : syspath 전송 ======================");

            return jsonObject;
        }
    }

}
