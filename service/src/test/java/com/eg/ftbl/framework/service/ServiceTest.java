/*
 * Drives the service through MockMvc with its real filters, a Redis holding login tokens, a UDP
 * socket collecting access-log records and a local HTTP server answering the owner-information
 * calls. Tests log a user in by writing a token straight into Redis and send requests with that
 * token and a traceId header. They then read back the datagrams of that trace and check span IDs,
 * levels, bodies and the logged user. Other tests call the adapter, UserUtil and configuration
 * beans directly. The socket and the HTTP server start before the Spring context is built, so
 * their ports can be passed in as system properties.
 */
package com.eg.ftbl.framework.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eg.ftbl.common.component.auth.exception.AuthException;
import com.eg.ftbl.common.component.auth.model.User;
import com.eg.ftbl.common.component.auth.web.SecurityContext;
import com.eg.ftbl.common.dto.ResponseDto;
import com.eg.ftbl.framework.service.auth.adapter.OwnerInfoMgmtAuthAdapterImpl;
import com.eg.ftbl.framework.service.base.api.BaseApiController;
import com.eg.ftbl.framework.service.core.config.CoreConfig;
import com.eg.ftbl.framework.service.util.SpringEnvUtil;
import com.eg.ftbl.framework.service.util.UserUtil;
import com.eg.ftbl.framework.service.util.exception.UserException;
import com.eg.ftbl.stubs.OwnerInfoStub;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@RunWith(SpringRunner.class)
@SpringBootTest
@AutoConfigureMockMvc
public class ServiceTest {

    /**
     * This is the same Redis key prefix that AuthenticationService uses for a token's user.
     */
    private static final String USER = "AUTH:sso_user_";
    /**
     * Receives the access-log records sent over UDP, one JSON record per datagram, and is shared
     * by all tests.
     */
    private static DatagramSocket collector;
    private static OwnerInfoStub stub;

    @Configuration
    @EnableAutoConfiguration
    @Import(CoreConfig.class)
    static class App {
        // MockMvc不调用过滤器的init：如同Servlet容器，以注册时的初始化参数初始化过滤器
        @Autowired
        void initFilters(List<FilterRegistrationBean> registrations) throws ServletException {
            for (FilterRegistrationBean registration : registrations) {
                MockFilterConfig config = new MockFilterConfig();
                // Copies values such as the exclusion lists that FilterConfig registered, so the
                // filters see the same settings they would get in a servlet container.
                registration.getInitParameters().forEach(config::addInitParameter);
                registration.getFilter().init(config);
            }
        }
    }

    @RestController
    static class TestController extends BaseApiController {
        /**
         * One handler serves three paths, so only the filter settings for each path make the
         * difference between the tests.
         */
        @RequestMapping({"/t/ok", "/t/secret", "/public/skip"})
        public ResponseDto ok() {
            ResponseDto dto = getDefaultResponseDto();
            User user = SecurityContext.getUserPrincipal();
            // The response data is the uuid of the user that the authentication filter set, or
            // null when no user was set.
            dto.setData(user == null ? null : user.getUuid());
            return dto;
        }

        @RequestMapping("/t/status/{status}")
        public ResponseEntity<ResponseDto> status(@PathVariable int status) {
            // Lets a test pick the status. The body's code is "E" plus that status, so 404 gives
            // "E404", which the access log is expected to report as customCode.
            return ResponseEntity.status(status).body(new ResponseDto<>("E" + status, null, "failed"));
        }
    }

    @Autowired
    private MockMvc mvc;
    @Autowired
    private StringRedisTemplate redis;
    @Autowired
    private UserUtil userUtil;
    @Autowired
    private SpringEnvUtil springEnvUtil;
    @Autowired
    private TestController controller;
    @Autowired
    private ObjectFactory<OwnerInfoMgmtAuthAdapterImpl> adapters;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 binds a free port chosen by the system, and getLocalPort then reports it.
        collector = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // Users are given as phone:password:verifyCode:uuid[:courtUuid]; the second user has no
        // court.
        stub = new OwnerInfoStub(0, "13800000001:pw:1111:u1:c1", "13800000002:pw:2222:u2");
        // These are set as system properties so the placeholders in the configuration resolve to
        // these ports when the context is built.
        System.setProperty("logging.logtoELK.logUdpPort", "" + collector.getLocalPort());
        System.setProperty("auth.service-url", "http://127.0.0.1:" + stub.getPort());
    }

    @AfterClass
    public static void stop() {
        collector.close();
        stub.stop();
        // Cleared so that later test classes in the same JVM do not pick up ports that are closed
        // by then.
        System.clearProperty("logging.logtoELK.logUdpPort");
        System.clearProperty("auth.service-url");
    }

    /** 将登录用户以带类名的JSON写入Redis，如同redis-cli写入，返回token */
    private String login(String uuid) {
        // The token is random, so repeated logins of the same uuid give distinct keys.
        String token = UUID.randomUUID().toString();
        // The "@class" entry lets the stored JSON be read back as a User. The court is "c-" plus
        // the uuid, and the key expires after 60 seconds.
        redis.opsForValue().set(USER + token, "{\"@class\":\"" + User.class.getName() + "\",\"uuid\":\"" + uuid
                + "\",\"courtUuid\":\"c-" + uuid + "\"}", 60, TimeUnit.SECONDS);
        return token;
    }

    /** 收集该traceId的访问日志记录（最多n条，等待ms毫秒），按spanId排序 */
    private List<JSONObject> logs(String traceId, int n, int ms) throws Exception {
        List<JSONObject> logs = new ArrayList<>();
        long end = System.currentTimeMillis() + ms;
        byte[] buffer = new byte[65536];
        try {
            // Stops at n matching records or at the deadline, whichever comes first.
            while (logs.size() < n && System.currentTimeMillis() < end) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // The timeout is recomputed on each pass so the whole wait stays within ms. It is
                // at least 1 because a timeout of 0 would block forever.
                collector.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                collector.receive(packet);
                JSONObject log = JSON.parseObject(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
                // Records of other traces, left on the shared socket by earlier tests, are read
                // and dropped.
                if (traceId.equals(log.getString("traceId"))) {
                    logs.add(log);
                }
            }
        } catch (SocketTimeoutException e) {
            // 不再有记录
        }
        // Datagrams may arrive out of order, and sorting by spanId puts "0.0" (the request) before
        // "0.1" (the response).
        logs.sort(Comparator.comparing(log -> log.getString("spanId")));
        return logs;
    }

    @Test
    public void authenticatedRequestRunsWithItsUserAndLogsRequestThenResponse() throws Exception {
        // Without a spanId header, the request record gets "0.0" and the response record gets
        // "0.1".
        mvc.perform(post("/t/ok").header("Authorization", login("u7")).header("traceId", "tr-ok").content("{\"q\":1}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.data").value("u7"));
        List<JSONObject> logs = logs("tr-ok", 2, 5000);
        assertEquals(2, logs.size());
        JSONObject request = logs.get(0), response = logs.get(1);
        assertEquals("0.0", request.getString("spanId"));
        assertEquals("{\"q\":1}", request.getString("dataBody"));
        assertEquals("INFO", request.getString("logLevel"));
        assertEquals("0.1", response.getString("spanId"));
        assertEquals("200", response.getString("code"));
        assertEquals("INFO", response.getString("logLevel"));
        // The response body is logged and holds the uuid the handler returned.
        assertTrue(response.getString("dataBody").contains("\"u7\""));
        for (JSONObject log : logs) {
            assertEquals("svc-test", log.getString("serverName"));
            // Both records carry the user, because authentication runs before access logging.
            assertEquals("u7", log.getString("initiatorUuid"));
            assertEquals("c-u7", log.getString("courtId"));
        }
    }

    @Test
    public void errorResponsesAreLoggedWithLevelAndCustomCodeUnderTheCallersSpan() throws Exception {
        String token = login("u8");
        String[][] cases = {{"404", "WARN"}, {"503", "ERROR"}};
        for (String[] c : cases) {
            // With a caller's spanId of "2.5", the records get "2.5.0" and "2.5.1".
            mvc.perform(get("/t/status/" + c[0]).param("p", "1").header("Authorization", token)
                    .header("traceId", "tr-" + c[0]).header("spanId", "2.5")).andExpect(status().is(Integer.parseInt(c[0])));
            List<JSONObject> logs = logs("tr-" + c[0], 2, 5000);
            assertEquals("2.5.0", logs.get(0).getString("spanId"));
            // For this GET, the logged request data is the parameter map with value arrays.
            assertEquals("{\"p\":[\"1\"]}", logs.get(0).getString("dataBody"));
            JSONObject response = logs.get(1);
            assertEquals("2.5.1", response.getString("spanId"));
            assertEquals(c[0], response.getString("code"));
            // The level follows the status: 404 gives WARN and 503 gives ERROR.
            assertEquals(c[1], response.getString("logLevel"));
            assertEquals("E" + c[0], response.getString("customCode"));
        }
    }

    @Test
    public void excludedPathsAreNotLoggedAndWhiteListedBodiesNotKept() throws Exception {
        // /t/secret is expected on both white lists, so neither its request body nor its response
        // body is kept.
        mvc.perform(post("/t/secret").header("Authorization", login("u9")).header("traceId", "tr-white")
                .content("secret-in")).andExpect(status().isOk());
        List<JSONObject> logs = logs("tr-white", 2, 5000);
        assertEquals(2, logs.size());
        for (JSONObject log : logs) {
            assertFalse(log.getString("dataBody").contains("secret-in"));
            // "00000" is the default response code, so its absence shows the response body was
            // left out.
            assertFalse(log.getString("dataBody").contains("00000"));
        }
        mvc.perform(get("/public/skip").header("traceId", "tr-skip")).andExpect(status().isOk());
        // /public/skip is expected to be excluded from access logging, and one second without a
        // record counts as none.
        assertTrue(logs("tr-skip", 1, 1000).isEmpty());
    }

    @Test
    public void tokensAreCheckedAgainstRedis() throws Exception {
        // No token gives 401 and an unknown token gives 499, each with the exception's code as the
        // JSON code.
        mvc.perform(get("/t/ok")).andExpect(status().is(401))
                .andExpect(jsonPath("$.code").value("framework.auth.token.invalid"));
        mvc.perform(get("/t/ok").header("Authorization", "no-such-token")).andExpect(status().is(499))
                .andExpect(jsonPath("$.code").value("framework.auth.token.notinredis"));
        // /public/skip is also expected to be excluded from authentication, so it passes without a
        // token.
        mvc.perform(get("/public/skip")).andExpect(status().isOk());
    }

    @Test
    public void coreContextServesApiDocsDefaultsAndConfig() throws Exception {
        // Springfox lists the controller's paths, and the base controller provides i18n utilities
        // and a default response code.
        mvc.perform(get("/v2/api-docs")).andExpect(status().isOk()).andExpect(jsonPath("$.paths['/t/ok']").exists());
        assertNotNull(controller.getI18nUtils());
        assertEquals("00000", controller.getDefaultResponseDto().getCode());
        assertEquals("ab-value", springEnvUtil.getProperty("a.b"));
    }

    @Test
    public void findUserAsksTheOwnerInfoService() throws Exception {
        OwnerInfoMgmtAuthAdapterImpl adapter = adapters.getObject();
        // The HTTP server matches the first user's password and answers with uuid u1 and court c1.
        User user = adapter.findUser("13800000001", "pw");
        assertEquals("u1", user.getUuid());
        assertEquals("c1", user.getCourtUuid());
        assertEquals("00000000000000000000000000000000", adapter.findUser("13800000002", null, "2222").getCourtUuid());
        // The server answers findUserAuth only when an Authorization header arrives, so this
        // checks that the adapter sends the token.
        assertEquals("u2", adapter.findUserAuth(null, "13800000002", "tok").getUuid());
        // Nothing is expected to listen on port 1, so the connection fails and must come back as
        // AuthException.
        adapter.setServiceUrl("http://127.0.0.1:1");
        try {
            adapter.findUser("13800000001", "pw");
            fail();
        } catch (AuthException e) {
            // 服务不可用
        }
    }

    @Test
    public void setUserToRedisReplacesTheUserAndKeepsItsTimeToLive() {
        // Captures UserUtil's log events so the test can check afterwards that no token is written
        // to the log.
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(UserUtil.class)).addAppender(appender);
        String token = login("u3");
        User user = new User();
        user.setUuid("u3");
        user.setCourtUuid("c9");
        userUtil.setUserToRedis("web", token, user);
        assertTrue(redis.opsForValue().get(USER + token).contains("\"courtUuid\":\"c9\""));
        // An expiry above 50 seconds shows the 60-second TTL set by login was kept rather than
        // cleared.
        assertTrue(redis.getExpire(USER + token) > 50);
        // Refused cases: a token with no stored user, an empty first argument, a null token and a
        // null user. Each must throw UserException.
        Object[][] refused = {{"web", "unknown", user}, {"", token, user}, {"web", null, user}, {"web", token, null}};
        for (Object[] args : refused) {
            try {
                userUtil.setUserToRedis((String) args[0], (String) args[1], (User) args[2]);
                fail();
            } catch (UserException e) {
                // 拒绝
            }
        }
        // The refused call must not have created a key for the unknown token.
        assertFalse(redis.hasKey(USER + "unknown"));
        // 日志不含token
        assertTrue(appender.list.stream().noneMatch(event -> event.getFormattedMessage().contains(token)));
    }

    @Test
    public void deleteUserTokenRemovesEveryTokenAndTheSet() {
        String t1 = login("u4"), t2 = login("u4");
        // The set web:u4 holds both tokens as quoted JSON strings, the form UserUtil is expected
        // to read.
        redis.opsForSet().add("web:u4", "\"" + t1 + "\"", "\"" + t2 + "\"");
        // An empty first argument returns false instead of deleting anything.
        assertFalse(userUtil.deleteUserToken("", "u4"));
        assertTrue(userUtil.deleteUserToken("web", "u4"));
        // Both token keys and the set itself are gone.
        assertFalse(redis.hasKey(USER + t1) || redis.hasKey(USER + t2) || redis.hasKey("web:u4"));
    }
}
