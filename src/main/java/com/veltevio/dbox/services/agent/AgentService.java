package com.veltevio.dbox.services.agent;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * DBox 문서 서버 호출 서비스.
 * 모든 호출은 POST {dbox.url}/{메소드명} 이며, 파라미터는 query string(UTF-8)으로 보낸다.
 */
@Service
public class AgentService {
    private static final Logger logger = LoggerFactory.getLogger(AgentService.class);

    private final RestTemplate restTemplate;
    private final String dboxUrl;

    public AgentService(RestTemplateBuilder restTemplateBuilder, @Value("${dbox.url}") String dboxUrl) {
        this.restTemplate = restTemplateBuilder.build();
        this.dboxUrl = dboxUrl;
    }

    public JSONObject callFileList(String user_id, String r_folder_id, String _pageNumber, String _pageLineCount) throws Exception {
        return call("callFileList", null, "user_id", user_id, "r_folder_id", r_folder_id,
                "_pageNumber", _pageNumber, "_pageLineCount", _pageLineCount);
    }

    public JSONObject callFolderList(String user_id, String rid) throws Exception {
        return call("callFolderList", null, "user_id", user_id, "rid", rid);
    }

    public JSONObject checkCacheFile(String user_id, String r_object_id, String file_version) throws Exception {
        return call("checkCacheFile", null, "user_id", user_id, "r_object_id", r_object_id, "file_version", file_version);
    }

    /**
     * 업로드 파일을 작업 폴더(path/file_name)에 저장한 뒤 그 내용을 본문으로 보낸다.
     */
    public JSONObject doCheckIn(String user_id, String r_object_id, InputStream inputStream, String path,
            String file_name, String ip, String checkin_flag) throws Exception {
        Path work_file = Paths.get(path, file_name);
        Files.createDirectories(work_file.getParent());
        try (InputStream in = inputStream) {
            Files.copy(in, work_file, StandardCopyOption.REPLACE_EXISTING);
        }
        return call("doCheckIn", Files.readAllBytes(work_file), "user_id", user_id, "r_object_id", r_object_id,
                "file_name", file_name, "ip", ip, "checkin_flag", checkin_flag);
    }

    public JSONObject saveAs(String user_id, String folder_r_object_id, String object_name, String ip) throws Exception {
        return call("saveAs", null, "user_id", user_id, "folder_r_object_id", folder_r_object_id,
                "object_name", object_name, "ip", ip);
    }

    public JSONObject docCheckOut(String user_id, String r_object_id, String ip) throws Exception {
        return call("docCheckOut", null, "user_id", user_id, "r_object_id", r_object_id, "ip", ip);
    }

    public JSONObject docCheckOutCancel(String user_id, String r_object_id, String ip) throws Exception {
        return call("docCheckOutCancel", null, "user_id", user_id, "r_object_id", r_object_id, "ip", ip);
    }

    public JSONObject callGetPolicy(String user_id) throws Exception {
        return call("callGetPolicy", null, "user_id", user_id);
    }

    public JSONObject isCheckOut(String user_id, String r_object_id) throws Exception {
        return call("isCheckOut", null, "user_id", user_id, "r_object_id", r_object_id);
    }

    public JSONObject isCheckOutVersion(String user_id, String r_object_id) throws Exception {
        return call("isCheckOutVersion", null, "user_id", user_id, "r_object_id", r_object_id);
    }

    public JSONObject isCheckOutOverwrite(String user_id, String r_object_id) throws Exception {
        return call("isCheckOutOverwrite", null, "user_id", user_id, "r_object_id", r_object_id);
    }

    // 파라미터(이름, 값 순서)를 query string으로 붙여 호출하고 JSON 응답을 그대로 돌려준다. 값이 null인 파라미터는 보내지 않는다.
    private JSONObject call(String operation, byte[] body, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] == null) {
                continue;
            }
            query.append(query.length() == 0 ? "?" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        logger.info("[IFNS_PKG] DBox call : " + operation + query);
        String answer = restTemplate.postForObject(URI.create(dboxUrl + "/" + operation + query), body, String.class);
        return (JSONObject) new JSONParser().parse(answer);
    }
}
