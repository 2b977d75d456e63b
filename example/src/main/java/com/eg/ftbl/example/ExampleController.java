/*
 * Demonstration REST controller. Each Kafka endpoint clears a shared queue, sends through one
 * sender, and answers with what the pattern listener then put in the queue, including the trace id
 * it adopted. Login looks the user up through the owner-info adapter, stores it in Redis under a
 * random token, and adds the token to a per-user set. The /user endpoints then read, change or
 * delete that login through SecurityContext and UserUtil. The remaining endpoints report monitor
 * data, users from request headers and a config value.
 */
package com.eg.ftbl.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eg.ftbl.common.component.auth.exception.AuthException;
import com.eg.ftbl.common.component.auth.model.User;
import com.eg.ftbl.common.component.auth.web.SecurityContext;
import com.eg.ftbl.common.component.kafka.*;
import com.eg.ftbl.common.component.redis.RedisUtils;
import com.eg.ftbl.common.dto.ResponseDto;
import com.eg.ftbl.common.log.*;
import com.eg.ftbl.common.monitor.*;
import com.eg.ftbl.common.monitor.vo.MonitorData;
import com.eg.ftbl.framework.bmext.util.*;
import com.eg.ftbl.framework.service.auth.adapter.OwnerInfoMgmtAuthAdapterImpl;
import com.eg.ftbl.framework.service.base.api.BaseApiController;
import com.eg.ftbl.framework.service.util.*;

import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.web.bind.annotation.*;

/**
 * Each endpoint makes one public call of the library. /demo/* is in auth.filter.exclusions;
 * /user/* needs in Authorization the token that /demo/login answers.
 * The listener reads every demo-* topic.
 */
@RestController
public class ExampleController extends BaseApiController {
    /**
     * Redis key prefix for a token's user, and the front type that is passed to UserUtil and used
     * in the user's token-set key. The /user endpoints depend on login using these same two
     * values.
     */
    private static final String TOKEN_KEY = "AUTH:sso_user_", FRONT_TYPE = "app";

    @Autowired private KafkaSenderUtil kafkaSenderUtil;
    @Autowired private IotBusKafkaSender iotBusKafkaSender;
    @Autowired private LogServiceKafkaSender logServiceKafkaSender;
    @Resource(name = "bigDataKafkaTemplate") private KafkaTemplate<Object, Object> bigDataKafkaTemplate;
    @Autowired private ObjectFactory<OwnerInfoMgmtAuthAdapterImpl> ownerInfo; // a prototype
    @Autowired private UserUtil userUtil;
    @Autowired private RedisUtils redisUtils;
    @Autowired private StringRedisTemplate redis;
    @Autowired private SpringEnvUtil springEnvUtil;
    /**
     * Written by the listener thread and read by request threads, hence a concurrent queue.
     */
    private final Queue<Object> received = new ConcurrentLinkedQueue<>();

    // @LogContext adopts the trace that the sender wrote into the record
    @LogContext("message")
    @KafkaListener(topicPattern = "demo-.*", containerFactory = "defaultListenerContainerFactory")
    public void receive(String message, @Header(KafkaHeaders.RECEIVED_TOPIC) String topic) {
        // Reads the trace that @LogContext put on the listener thread for this record.
        String traceId = LogInheritableThreadLocal.traceThreadLocal.get().getTraceId();
        LoggerFactory.getLogger(getClass()).info("{} adopted traceId [{}] from {}", topic, traceId, message);
        // JSON.parse turns the record text back into a structure, so the reply shows the record as
        // sent rather than as one quoted string.
        received.add(new JSONObject().fluentPut("topic", topic).fluentPut("adoptedTraceId", traceId)
                .fluentPut("record", JSON.parse(message)));
    }

    private ResponseDto ok(Object data) {
        // Starts from the base controller's default response and fills in only the data.
        ResponseDto dto = getDefaultResponseDto();
        dto.setData(data);
        return dto;
    }

    // sends are asynchronous: answer the records that the listener then got, as they were sent
    private ResponseDto received(Runnable send) throws InterruptedException {
        // Clearing first drops records from earlier requests before this send runs.
        received.clear();
        send.run();
        // Polls every 100 ms, at most 50 times (about 5 s), and stops at the first record. An
        // empty list in the reply means nothing arrived in time.
        for (int i = 0; i < 50 && received.isEmpty(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300); // a routed send may reach more topics
        // The copy fixes the reply's contents, while the queue itself may keep filling afterwards.
        return ok(new ArrayList<>(received));
    }

    @PostMapping("/demo/send")
    public ResponseDto send(@RequestBody Object body) throws Exception {
        // The reply shows the body together with the traceId and spanId that the sender adds.
        return received(() -> kafkaSenderUtil.sendMessage("demo-default", body));
    }

    @PostMapping("/demo/send-key")
    public ResponseDto sendKey(@RequestParam String key, @RequestBody Object body) throws Exception {
        // key becomes the record's partition key, not a routing key.
        return received(() -> kafkaSenderUtil.sendTopic("demo-keyed", key, body));
    }

    // to the topics of every spring.kafka.routing regex that matches the key
    @PostMapping("/demo/route")
    public ResponseDto route(@RequestParam String key, @RequestBody Object body) throws Exception {
        return received(() -> kafkaSenderUtil.convertAndSendTopic(key, body));
    }

    @PostMapping("/demo/iot")
    public ResponseDto iot(@RequestBody Object body) throws Exception {
        return received(() -> iotBusKafkaSender.convertAndSend("demo-iot", body));
    }

    @PostMapping("/demo/log")
    public ResponseDto log(@RequestBody Object body) throws Exception {
        return received(() -> logServiceKafkaSender.convertAndSend("demo-log", body));
    }

    // a plain KafkaTemplate: it writes no trace ids
    @PostMapping("/demo/bigdata")
    public ResponseDto bigData(@RequestBody Object body) throws Exception {
        return received(() -> bigDataKafkaTemplate.send("demo-bigdata", JSON.toJSONString(body)));
    }

    @PostMapping("/demo/monitor")
    public ResponseDto monitor(@RequestParam int type, @RequestParam String content) {
        // The built MonitorData is returned too, so the caller sees the type and content that were
        // sent.
        MonitorData data = MonitorDataBuilder.newBuilder().build(type, content);
        MonitorUtil.monitor(data);
        return ok(data);
    }

    // login at the owner-information service, then keep the user in Redis under a new token
    @PostMapping("/demo/login")
    public ResponseDto login(@RequestParam String phone, @RequestParam(required = false) String password,
            @RequestParam(required = false) String verifyCode) throws AuthException {
        // A null user means no match was found. An AuthException from the adapter propagates to
        // the caller.
        User user = ownerInfo.getObject().findUser(phone, password, verifyCode);
        if (user == null) {
            return new ResponseDto<>("ownerinfo.login.failed", null, "no such user");
        }
        // A new key has no TTL, so setOriginWithPreExpire stores this entry without expiry.
        String token = UUID.randomUUID().toString();
        redisUtils.setOriginWithPreExpire(TOKEN_KEY + token, user);
        // the user's tokens, where UserUtil.deleteUserToken reads them (as JSON)
        redis.opsForSet().add(FRONT_TYPE + ":" + user.getUuid(), JSON.toJSONString(token));
        return ok(new JSONObject().fluentPut("token", token).fluentPut("user", user));
    }

    // AuthenticationFilter put the token's user into SecurityContext
    @GetMapping("/user/me")
    public ResponseDto me() {
        // Null if nothing set a user for this thread.
        return ok(SecurityContext.getUserPrincipal());
    }

    @PutMapping("/user/court")
    public ResponseDto court(@RequestHeader("Authorization") String token, @RequestParam String courtUuid) {
        // Changes the user object, writes it back under the same token, and answers with the value
        // read back from Redis, so the reply shows what was actually stored.
        User user = SecurityContext.getUserPrincipal();
        user.setCourtUuid(courtUuid);
        userUtil.setUserToRedis(FRONT_TYPE, token, user);
        return ok(redisUtils.getOrigin(TOKEN_KEY + token));
    }

    @DeleteMapping("/user/tokens")
    public ResponseDto logout() {
        // Answers with whatever deleteUserToken returns for this user's app tokens.
        return ok(userUtil.deleteUserToken(FRONT_TYPE, SecurityContext.getUserPrincipal().getUuid()));
    }

    // from the JSON request headers MemberInfo and UserInfo
    @GetMapping("/demo/headers")
    public ResponseDto headers(HttpServletRequest request) {
        // The member first, then the system user, as each header utility parses them.
        return ok(Arrays.asList(MemberUtils.getMemberInfo(request), SysUserUtils.getUserInfo(request)));
    }

    // reads "config." + key
    @GetMapping("/demo/config")
    public ResponseDto config(@RequestParam String key) {
        return ok(springEnvUtil.getProperty(key));
    }
}
