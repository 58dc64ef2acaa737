package com.veltevio.dbox;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.client.AutoConfigureMockRestServiceServer;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.ResponseActions;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * 에이전트 URL 별 작업: 실제 컨트롤러와 AgentService 를 거치고, DBox 서버 자리는 MockRestServiceServer 가 응답한다.
 */
@SpringBootTest
@AutoConfigureMockMvc
@AutoConfigureMockRestServiceServer
class AgentControllersTest {

    private static final String USER = Base64.getEncoder().encodeToString("user01".getBytes(StandardCharsets.UTF_8));

    @Autowired
    private MockMvc mvc;

    @Autowired
    private MockRestServiceServer server;

    @AfterEach
    void allDBoxCallsMade() {
        server.verify();
    }

    // DBox 로 가는 호출: POST {dbox.url}/{operation}, query string 은 정확히 params (디코딩 후)
    private ResponseActions expect(String operation, String... params) {
        Map<String, String> expected = new LinkedHashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            expected.put(params[i], params[i + 1]);
        }
        return server.expect(requestTo(startsWith("http://localhost:8090/" + operation + "?")))
                .andExpect(method(HttpMethod.POST))
                .andExpect(request -> assertEquals(expected, query(request.getURI())));
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : uri.getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void answer(ResponseActions call, String json) {
        call.andRespond(withSuccess(json.replace('\'', '"'), MediaType.APPLICATION_JSON));
    }

    private ResultActions agent(String url, String... params) throws Exception {
        var request = post(url);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request);
    }

    @Test
    void myDocListPassesTheFolderPage() throws Exception {
        answer(expect("callFileList", "user_id", "user01", "r_folder_id", "0b01", "_pageNumber", "2", "_pageLineCount", "10"),
                "{'return_code':'0','return_msg':'ok','list':[{'r_object_id':'0901','file_version':'1.0'}]}");
        agent("/pcexplorer/doc/mydoc/myDocList.do", "user_id", USER, "r_folder_id", "0b01", "_pageNumber", "2", "_pageLineCount", "10")
                .andExpect(jsonPath("$.errcode").value("0"))
                .andExpect(jsonPath("$.list[0].r_object_id").value("0901"))
                .andExpect(jsonPath("$.LOCALE").value("ko"));
    }

    @Test
    void myDocListWithoutFolderIsRefusedBeforeDBox() throws Exception {
        agent("/pcexplorer/doc/mydoc/myDocList.do", "user_id", USER)
                .andExpect(jsonPath("$.errcode").value("-1"))
                .andExpect(jsonPath("$.errmsg").value("r_folder_id가 누락되었습니다."));
    }

    @Test
    void sendSyspathSendsNothingOn() throws Exception {
        agent("/pcexplorer/doc/mydoc/sendSyspath.do", "user_id", USER, "syspath", "C:\\문서")
                .andExpect(jsonPath("$.errcode").value("0"));
    }

    @Test
    void docFolderMenuTranslatesAgentRidsToCabinets() throws Exception {
        String[][] rids = {{"dept_doc", "DEPT"}, {"public_doc", "PROJECT"}, {"personal_doc", "SHARE"},
                {"customize_doc", "RESEARCH"}, {"customize_doc2", "TAKEOUT"}};
        for (String[] rid : rids) {
            answer(expect("callFolderList", "user_id", "user01", "rid", rid[1]),
                    "{'return_code':'0','return_msg':'ok','list':[{'rid':'0b01','r_object_id':'0b01','object_name':'영업팀'}]}");
        }
        for (String[] rid : rids) {
            agent("/pcexplorer/main/menu/callAgentDocFolderMenu.do", "user_id", USER, "rid", rid[0])
                    .andExpect(jsonPath("$.errcode").value("0"))
                    .andExpect(jsonPath("$.list[0].object_name").value("영업팀"));
        }
    }

    @Test
    void rootFolderMenuTranslatesCabinetsToAgentRids() throws Exception {
        answer(expect("callFolderList", "user_id", "user01", "rid", "root"),
                "{'return_code':'0','return_msg':'ok','list':[{'rid':'DEPT'},{'rid':'PROJECT'},{'rid':'SHARE'},{'rid':'RESEARCH'},{'rid':'TAKEOUT'}]}");
        agent("/pcexplorer/main/menu/callAgentFolderMenu.do", "user_id", USER, "rid", "root", "lang", "en")
                .andExpect(jsonPath("$.errcode").value("0"))
                .andExpect(jsonPath("$.LOCALE").value("en"))
                .andExpect(jsonPath("$.list[*].rid").value(contains("dept_doc", "public_doc", "personal_doc", "customize_doc", "customize_doc2")))
                .andExpect(jsonPath("$.list[*].r_menu_type").value(contains("dept_doc", "public_doc", "personal_doc", "customize_doc", "customize_doc2")));
    }

    @Test
    void checkCacheFileAnswersTheDBoxVerdict() throws Exception {
        answer(expect("checkCacheFile", "user_id", "user01", "r_object_id", "0901", "file_version", "1.0"),
                "{'return_code':'0','return_msg':'ok','retinfo':'N'}");
        agent("/pcexplorer/doc/common/checkCacheFile.do", "user_id", USER, "r_object_id", "0901", "file_version", "1.0")
                .andExpect(jsonPath("$.errcode").value("0"))
                .andExpect(jsonPath("$.retinfo").value("N"));
    }

    @Test
    void saveWChecksInTheUploadedContent() throws Exception {
        byte[] bytes = "새 내용".getBytes(StandardCharsets.UTF_8);
        answer(expect("doCheckIn", "user_id", "user01", "r_object_id", "0901", "file_name", "보고서.docx",
                "ip", "127.0.0.1", "checkin_flag", "G").andExpect(content().bytes(bytes)),
                "{'return_code':'0','return_msg':'version 1.1'}");
        answer(expect("doCheckIn", "user_id", "user01", "r_object_id", "0902", "file_name", "보고서.docx",
                "ip", "127.0.0.1", "checkin_flag", "N"),
                "{'return_code':'0','return_msg':'version 1.0'}");
        MockMultipartFile file = new MockMultipartFile("file", "보고서.docx", "application/octet-stream", bytes);
        mvc.perform(multipart("/pcexplorer/doc/hook/EDMSSaveW.do").file(file).param("user_id", "user01").param("r_object_id", "0901"))
                .andExpect(jsonPath("$.errcode").value("0"))
                .andExpect(jsonPath("$.errmsg").value("version 1.1"));
        mvc.perform(multipart("/pcexplorer/doc/hook/EDMSSaveW.do").file(file).param("user_id", "user01")
                        .param("r_object_id", "0902").param("new_doc_yn", "Y"))
                .andExpect(jsonPath("$.errcode").value("0"));
    }

    @Test
    void duplicateNameCheckAlwaysAnswersF() throws Exception {
        agent("/pcexplorer/doc/hook/chkDupDocObjectName.do")
                .andExpect(jsonPath("$.list[0].chkDocName").value("F"));
    }

    @Test
    void insNewDocAgentSendsKoreanNameIntact() throws Exception {
        answer(expect("saveAs", "user_id", "user01", "folder_r_object_id", "0b01", "object_name", "새 문서 & 계획+1.docx", "ip", "127.0.0.1"),
                "{'return_code':'0','return_msg':'ok','r_object_id':'0903','i_chronicle_id':'0900'}");
        agent("/document/doc/insNewDocAgent.do", "user_id", USER, "folder_r_object_id", "0b01", "object_name", "새 문서 & 계획+1.docx")
                .andExpect(jsonPath("$.errcode").value("0"))
                .andExpect(jsonPath("$.list[0].r_object_id").value("0903"))
                .andExpect(jsonPath("$.list[0].CONTENT_CODE").value("0900"));
    }

    @Test
    void docCheckOutLocksAndPassesOnARefusal() throws Exception {
        answer(expect("docCheckOut", "user_id", "user01", "r_object_id", "0901", "ip", "127.0.0.1"),
                "{'return_code':'0','return_msg':'ok'}");
        answer(expect("docCheckOut", "user_id", "user01", "r_object_id", "0901", "ip", "127.0.0.1"),
                "{'return_code':'-1','return_msg':'user02 사용자가 체크아웃한 문서입니다.'}");
        agent("/pcexplorer/doc/common/docCheckOut.do", "user_id", USER, "r_object_id", "0901")
                .andExpect(jsonPath("$.errcode").value("0"))
                .andExpect(jsonPath("$.errmsg").value("Checkout Successes"));
        agent("/pcexplorer/doc/common/docCheckOut.do", "user_id", USER, "r_object_id", "0901")
                .andExpect(jsonPath("$.errcode").value("-1"))
                .andExpect(jsonPath("$.errmsg").value("user02 사용자가 체크아웃한 문서입니다."));
    }

    @Test
    void docCheckOutCancelReleasesTheLock() throws Exception {
        answer(expect("docCheckOutCancel", "user_id", "user01", "r_object_id", "0901", "ip", "127.0.0.1"),
                "{'return_code':'0','return_msg':'ok'}");
        agent("/pcexplorer/doc/common/docCheckOutCancel.do", "user_id", USER, "r_object_id", "0901")
                .andExpect(jsonPath("$.errcode").value("0"))
                .andExpect(jsonPath("$.errmsg").value("Undo Checkout Successes"));
    }

    private static final String POLICY = "{'return_code':'0','return_msg':'ok','USB_CONTROL':'1',"
            + "'ONLINE_URL':[{'ONLINE_NAME':'www.example.com','CONTROL':'2'},{'ONLINE_NAME':' App.EXE ','CONTROL':'4'},"
            + "{'ONLINE_NAME':'','CONTROL':'2'},{'ONLINE_NAME':'mail.example.com','CONTROL':'1'}],"
            + "'SCHEDULE_POLICY':{'USB_CONTROL':'%s','START_TIME':'0900'},'CACHING_POLICY':{'CACHING_USE':'1'}}";

    @Test
    void getPolicyReshapesThePolicyForTheAgent() throws Exception {
        answer(expect("callGetPolicy", "user_id", "user01"), String.format(POLICY, "4"));
        agent("/pcexplorer/main/login/getPolicy.do", "user_id", USER)
                .andExpect(jsonPath("$.errcode").value("0"))
                .andExpect(jsonPath("$.totalCount").value("1"))
                .andExpect(jsonPath("$.list[0].ONLINE_URL[*].ONLINE_NAME").value(contains("www.example.com", "mail.example.com")))
                .andExpect(jsonPath("$.list[0].ONLINE_URL[*].CONTROL").value(contains("4", "1")))
                .andExpect(jsonPath("$.list[0].ONLINE_PROCESS[*].ONLINE_NAME").value(contains(" App.EXE ")))
                .andExpect(jsonPath("$.list[0].ONLINE_PROCESS[0].CONTROL").value("2"))
                .andExpect(jsonPath("$.list[0].DEVICE_USB").value("1"))
                .andExpect(jsonPath("$.list[0].SCHEDULE_POLICY[0].START_TIME").value("0900"))
                .andExpect(jsonPath("$.list[0].SCHEDULE_POLICY[0].USB_CONTROL").doesNotExist())
                .andExpect(jsonPath("$.list[0].CACHING_POLICY[0].WORK_SPACE").value("1"))
                .andExpect(jsonPath("$.list[0].return_code").doesNotExist());
    }

    @ParameterizedTest
    @CsvSource({"1,1,0,0", "2,0,1,0", "3,0,0,1", "4,0,0,0", "5,0,1,1"})
    void getPolicyTurnsUsbControlIntoDeviceFlags(String usb_control, String block, String readOnly, String log) throws Exception {
        answer(expect("callGetPolicy", "user_id", "user01"), String.format(POLICY, usb_control));
        agent("/pcexplorer/main/login/getPolicy.do", "user_id", USER)
                .andExpect(jsonPath("$.list[0].SCHEDULE_POLICY[0].DEVICE_BLOCK").value(block))
                .andExpect(jsonPath("$.list[0].SCHEDULE_POLICY[0].DEVICE_READONLY").value(readOnly))
                .andExpect(jsonPath("$.list[0].SCHEDULE_POLICY[0].DEVICE_LOG").value(log));
    }

    @Test
    void isCheckoutAsksByOption() throws Exception {
        answer(expect("isCheckOut", "user_id", "user01", "r_object_id", "0901"),
                "{'return_code':'0','return_msg':'user02','check_out':'1'}");
        answer(expect("isCheckOutVersion", "user_id", "user01", "r_object_id", "0901"),
                "{'return_code':'0','return_msg':'user02','check_out':'1'}");
        answer(expect("isCheckOutOverwrite", "user_id", "user01", "r_object_id", "0901"),
                "{'return_code':'0','return_msg':'none','check_out':'0'}");
        agent("/pcexplorer/doc/common/isCheckout.do", "user_id", USER, "r_object_id", "0901")
                .andExpect(jsonPath("$.errcode").value("0"))
                .andExpect(jsonPath("$.list[0].lock").value("1"));
        agent("/pcexplorer/doc/common/isCheckout.do", "user_id", USER, "r_object_id", "0901", "option", "majorversion")
                .andExpect(jsonPath("$.errcode").value("-1"))
                .andExpect(jsonPath("$.list[0].lock").value("1"));
        agent("/pcexplorer/doc/common/isCheckout.do", "user_id", USER, "r_object_id", "0901", "option", "overwrite")
                .andExpect(jsonPath("$.errcode").value("0"))
                .andExpect(jsonPath("$.list[0].lock").value("0"));
    }
}
