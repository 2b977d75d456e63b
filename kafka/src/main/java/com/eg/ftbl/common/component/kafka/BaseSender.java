/*
 * Sends messages to Kafka through a subclass-supplied KafkaTemplate, either to one named topic or
 * to every topic whose routing-map regex matches a routing key. Every outgoing message first goes
 * through logData, which turns the payload into a String. When ELK logging is on, logData also
 * writes a LogData record and puts the record's traceId and spanId into the JSON body. Subclasses
 * supply the template and routing map. The send methods hand the message off asynchronously and
 * attach a SendResultHandle to log the broker outcome later.
 */
package com.eg.ftbl.common.component.kafka;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.eg.ftbl.common.component.auth.model.User;
import com.eg.ftbl.common.component.auth.web.SecurityContext;
import com.eg.ftbl.common.component.utils.JsonUtil;
import com.eg.ftbl.common.log.LogDataBuilder;
import com.eg.ftbl.common.log.LogSender;
import com.eg.ftbl.common.log.vo.LogData;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.config.KafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.util.concurrent.ListenableFutureCallback;

public abstract class BaseSender {
	/**
	 * The logger category is always BaseSender, so log lines don't show which subclass sent them.
	 */
	protected final Logger logger = LoggerFactory.getLogger(BaseSender.class);

	/**
	 * Used only as the destination address in log records, and only when the instance is a
	 * DefaultKafkaSender. Without the property it falls back to "UNKOWN".
	 */
	@Value("${spring.kafka.bootstrap-servers:UNKOWN}")
	private String kafkaBootstrapServers;

	@Value("${iotbus.kafka.bootstrap-servers:UNKOWN}")
	private String iotbusKafkaBootstrapServers;

	/**
	 * When false, logData writes no log record and does nothing except make sure the payload is a
	 * String.
	 */
	@Value("${logging.logtoELK:false}")
	private boolean logtoELK;

	/**
	 * Of these abstract getters, only getKafkaTemplate and getRoutingMap are used by the send path
	 * here.
	 */
	public abstract KafkaTemplate getKafkaTemplate();

	public abstract ProducerFactory getProducerFactory();

	public abstract ConsumerFactory getConsumerFactory();

	public abstract KafkaListenerContainerFactory getKafkaListenerContainerFactory();

	/**
	 * 获取路由配置
	 *
	 * @return
	 */
	public abstract Map<String, String> getRoutingMap();

	/**
	 * 发送kafkaTemplate消息
	 *
	 * @param topic   主题
	 * @param message 消息体
	 */
	public void convertAndSend(String topic, Object message) {
		// The rewritten String, not the caller's object, is what gets sent and logged.
		message = logData(topic, null, message);
		// The send is asynchronous. The info line below is written as soon as the record is handed
		// off, and the real outcome arrives later in SendResultHandle.
		getKafkaTemplate().send(topic, message).addCallback(new SendResultHandle(message));
		logger.info("topic is [{}], send success:[{}]", topic, message);
	}

	/**
	 * 发送kafkaTemplate消息
	 *
	 * @param topic        主题
	 * @param partitionKey 分区键
	 * @param message      消息体
	 */
	public void convertAndSend(String topic, String partitionKey, Object message) {
		// The partition key goes to logData as its routingKey, so the log record's reqUrl becomes
		// "topic:partitionKey".
		message = logData(topic, partitionKey, message);
		getKafkaTemplate().send(topic, partitionKey, message).addCallback(new SendResultHandle(message));
		logger.info("topic is [{}], partitionKey is [{}], send success:[{}]", topic, partitionKey, message);
	}

	/**
	 * 根据routingKey正则匹配对应topic
	 *
	 * @param routingKey
	 * @param message    消息体
	 */
	public void convertAndSendTopic(String routingKey, Object message) {
		// Each matched topic gets its own logData call, and therefore its own log record and its
		// own copy of the message.
		List<String> topicNameList = getTopicsListFromRoutingKey(routingKey);
		if (null != topicNameList && !topicNameList.isEmpty()) {
			topicNameList.forEach(topicName -> {
				// Skips empty entries that splitting produces, such as the middle one in "a,,b".
				if (StringUtils.isNotBlank(topicName)) {
					Object newMessage = logData(topicName, routingKey, message);
					getKafkaTemplate().send(topicName, newMessage).addCallback(new SendResultHandle(newMessage));
					logger.info("routingKey is [{}], topic is [{}], send success:[{}]", routingKey, topicName, newMessage);
				}
			});
		}
	}

	/**
	 * 获取支持的主题列表
	 *
	 * @param routingKey topic对应的路由
	 * @return
	 */
	private List<String> getTopicsListFromRoutingKey(String routingKey) {
		List<String> topicList = new ArrayList<>();
		if (StringUtils.isNotBlank(routingKey)) {
			Map<String, String> routingMap = this.getRoutingMap();
			if (null != routingMap && !routingMap.isEmpty()) {
				routingMap.keySet().forEach(key -> {
					// Each key is a regex matched against the whole routing key. For example,
					// "order\\..*" matches "order.created" but not "x.order.created". Every
					// matching key adds its topics and duplicates are kept, so a topic listed
					// under two matching keys receives the message twice. An invalid key regex
					// throws PatternSyntaxException to the caller.
					if (Pattern.compile(key).matcher(routingKey).matches()) {
						String topics = routingMap.get(key);
						// Spaces around the commas are dropped: "a, b" yields "a" and "b".
						topicList.addAll(Arrays.asList(topics.trim().split("\\s*,\\s*")));
					}
				});
			}
		}
		logger.info("RoutingKey【{}】,匹配的主题为【{}】", routingKey, JSON.toJSONString(topicList));
		return topicList;
	}

	/**
	 * Inner class so it can use the outer logger. It keeps the message only to name it in the
	 * failure log.
	 */
	class SendResultHandle implements ListenableFutureCallback {
		private Object message;

		public SendResultHandle(Object message) {
			this.message = message;
		}

		@Override
		public void onFailure(Throwable ex) {
			logger.error("【" + message + "】消息发送失败：", ex);
		}

		@Override
		public void onSuccess(Object result) {
			logger.info("KAFKA消息发送成功，结果：【{}】", result);
		}
	}


	/**
	 * Shared by all senders and configured once in the static block. It turns a payload that isn't
	 * JSON text into JSON before fastjson parses it into a map.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	static {
		// Objects with no serializable properties become "{}" instead of throwing.
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * Returns the payload as a String: unchanged if it already is one, otherwise serialized with
	 * fastjson. With ELK logging on, it also returns the body re-serialized with the trace ids
	 * added. Any failure in the ELK branch is logged and the original message is kept.
	 */
	protected Object logData(String topic, String routingKey, Object message) {
		Object result = message;
		logger.debug(" Sender logData newMsg: {}", message);
		try {

			if (logtoELK) {
				Map dataMap = null;
				String dataBody = null;
				// JSON text is parsed as is. Anything else is first serialized by Jackson, so the
				// result must still be a JSON object for the map parse to succeed.
				boolean isJson = JsonUtil.isJSONValid(message.toString());
				if (isJson) {
					dataMap = JSON.parseObject(message.toString(), new TypeReference<Map<String, Object>>() {
					});
					dataBody = message.toString();
				} else {
					dataBody = mapper.writeValueAsString(message);
					dataMap = JSON.parseObject(dataBody, new TypeReference<Map<String, Object>>() {
					});
				}
				logger.debug("dataMap :" + JSON.toJSONString(dataMap));
				LogDataBuilder logDataBuilder = LogDataBuilder.newBuilder()
						.setTerminalType("Kafka")
						.setDataBody(dataBody);
				if (dataMap.get("traceId") != null) {
					logDataBuilder.setTraceId(ObjectUtils.toString(dataMap.get("traceId")));
				}
				if (dataMap.get("spanId") != null) {
					logDataBuilder.setSpanId(dataMap.get("spanId").toString());
				}
				// Example: topic "orders" with a null routing key gives reqUrl "orders:null".
				if (topic != null) {
					logDataBuilder.setReqUrl(topic + ":" + routingKey);
				} else {
					logDataBuilder.setReqUrl(routingKey);
				}

				// KafkaSenderUtil counts as a DefaultKafkaSender here. Any other subclass gets no
				// destination address.
				if (this instanceof DefaultKafkaSender) {
					logDataBuilder.setDstIp(kafkaBootstrapServers);
				} else if (this instanceof IotBusKafkaSender) {
					logDataBuilder.setDstIp(iotbusKafkaBootstrapServers);
				}
				// The user comes from the current SecurityContext. With no user, the court and
				// initiator fields are left unset.
				User user = SecurityContext.getUserPrincipal();
				if (user != null) {
					logDataBuilder.setCourtId(user.getCourtUuid());
					logDataBuilder.setInitiatorUuid(user.getUuid());
				}
				LogData logData = logDataBuilder.build();
				LogSender.log(logData);

				// Overwrites any ids in the incoming body with the ones the built LogData carries,
				// so the consumer sees the same ids as the log record. WriteMapNullValue keeps
				// null fields in the output.
				dataMap.put("traceId", logData.getTraceId());
				dataMap.put("spanId", logData.getSpanId());
				result = JSON.toJSONString(dataMap, SerializerFeature.WriteMapNullValue);
				logger.info(" Sender newMsg: {}", result);
			}
		} catch (Exception e) {
			logger.error("Sender newMsg error:{}", message, e);
		}
		// Reached when ELK is off or the ELK branch failed, so a non-String payload still goes out
		// as JSON text.
		if (!(result instanceof String)) {
			result = JSON.toJSONString(result);
		}
		return result;
	}
}
