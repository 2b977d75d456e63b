/*
 * Each test sends through one library sender or template and reads the result back with a fresh
 * consumer. The tests check the JSON body, trace ids shared with the UDP log record, partition
 * keys, routing by regex, the charset each producer encodes with, and the topics the builder
 * created. The static block binds the UDP socket and sets its port before Spring starts, so the
 * log sender in the context points at that socket.
 */
package com.eg.ftbl.common.component.kafka;

import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.rule.KafkaEmbedded;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.junit4.SpringRunner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/*
 * All Kafka jobs in one Spring context (see application.properties) against one embedded broker.
 * A UDP socket of the test's stands for the ELK log collector.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = KafkaJobsTest.App.class)
@DirtiesContext // closes the context before the broker stops
public class KafkaJobsTest {

	/**
	 * One broker, with topics existing, rA and rB created up front with one partition each.
	 */
	@ClassRule
	public static KafkaEmbedded kafka = new KafkaEmbedded(1, true, 1, "existing", "rA", "rB");

	/**
	 * Captures console output so the topics test can check that no TopicExistsException was
	 * logged.
	 */
	@ClassRule
	public static OutputCapture output = new OutputCapture();

	static final DatagramSocket udp;

	static {
		try {
			udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			// A 10 s timeout makes logRecordOf fail rather than hang when no matching record
			// arrives.
			udp.setSoTimeout(10000);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("logging.logtoELK.logUdpPort", String.valueOf(udp.getLocalPort()));
	}

	/**
	 * Scans the whole common package, so every component in it loads; the two senders are declared
	 * here, as a service would declare them.
	 */
	@SpringBootApplication(scanBasePackages = "com.eg.ftbl.common")
	static class App {
		@Bean
		IotBusKafkaSender iotBusKafkaSender() {
			return new IotBusKafkaSender();
		}

		@Bean
		LogServiceKafkaSender logServiceKafkaSender() {
			return new LogServiceKafkaSender();
		}
	}

	@Autowired
	private KafkaSenderUtil kafkaSenderUtil;
	@Autowired
	private IotBusKafkaSender iotBusKafkaSender;
	@Autowired
	private LogServiceKafkaSender logServiceKafkaSender;
	@Resource(name = "bigDataKafkaTemplate")
	private KafkaTemplate<Object, Object> bigDataKafkaTemplate;
	@Resource(name = "defaultAdminClient")
	private AdminClient admin;

	@Test
	public void sendMessageWritesObjectJsonWithTraceIdsOfLogRecord() throws Exception {
		Map<String, Object> order = new HashMap<>();
		order.put("id", 7);
		order.put("items", Arrays.asList("a", "b"));
		kafkaSenderUtil.sendMessage("plain", order);
		JSONObject body = JSON.parseObject(text(poll(1, "plain").get(0)));
		// The log record with the body's traceId must share its spanId. Once those two keys are
		// removed, the body must equal the original map.
		JSONObject log = logRecordOf(body.getString("traceId"));
		assertEquals(body.getString("spanId"), log.getString("spanId"));
		body.remove("traceId");
		body.remove("spanId");
		assertEquals(JSON.toJSON(order), body);
	}

	@Test
	public void traceIdsInTheBodyAreKept() throws Exception {
		Map<String, Object> msg = new HashMap<>();
		msg.put("traceId", "t-1");
		msg.put("spanId", "0.3");
		// Ids already in the body are kept, not replaced, and the log record uses them as well.
		kafkaSenderUtil.sendMessage("traced", msg);
		JSONObject body = JSON.parseObject(text(poll(1, "traced").get(0)));
		assertEquals("t-1", body.getString("traceId"));
		assertEquals("0.3", body.getString("spanId"));
		assertEquals("0.3", logRecordOf("t-1").getString("spanId"));
	}

	@Test
	public void payloadThatIsNoJsonObjectGoesOutUnchanged() throws Exception {
		// A list is not a JSON object, so no ids are added and the text stays [1,2].
		kafkaSenderUtil.sendMessage("list", Arrays.asList(1, 2));
		assertEquals("[1,2]", text(poll(1, "list").get(0)));
	}

	@Test
	public void sendTopicKeysRecordWithPartitionKey() throws Exception {
		kafkaSenderUtil.sendTopic("keyed", "k1", Collections.singletonMap("n", 1));
		assertEquals("k1", poll(1, "keyed").get(0).key());
	}

	@Test
	public void convertAndSendTopicSendsToTopicsWhoseRegexMatchesWholeKey() throws Exception {
		// rA and rB have one partition each, so a stray record would show before "order".
		kafkaSenderUtil.convertAndSendTopic("pay.1", Collections.singletonMap("n", "pay"));
		kafkaSenderUtil.convertAndSendTopic("x.order.1", Collections.singletonMap("n", "none"));
		kafkaSenderUtil.convertAndSendTopic("order.1", Collections.singletonMap("n", "order"));
		// Three records are expected: "pay.1" reaches only rB, "order.1" reaches both rA and rB,
		// and "x.order.1" reaches neither, because a regex must match the whole key.
		Map<String, List<String>> byTopic = poll(3, "rA", "rB").stream().collect(groupingBy(ConsumerRecord::topic,
				mapping(r -> JSON.parseObject(text(r)).getString("n"), toList())));
		assertEquals(Arrays.asList("order"), byTopic.get("rA"));
		assertEquals(Arrays.asList("pay", "order"), byTopic.get("rB"));
	}

	@Test
	public void iotBusSenderSendsThroughIotBusProducer() throws Exception {
		iotBusKafkaSender.convertAndSend("iot", Collections.singletonMap("n", "iot"));
		// Each producer encodes with a different charset here, so decoding as UTF-16LE shows that
		// the record went through the IoT-bus producer.
		assertEquals("iot", JSON.parseObject(new String(poll(1, "iot").get(0).value(), "UTF-16LE")).get("n"));
	}

	@Test
	public void logServiceSenderSendsThroughLogServiceProducer() throws Exception {
		logServiceKafkaSender.convertAndSend("logsvc", Collections.singletonMap("n", "log"));
		// UTF-16BE identifies the log-service producer.
		assertEquals("log", JSON.parseObject(new String(poll(1, "logsvc").get(0).value(), "UTF-16BE")).get("n"));
	}

	@Test
	public void bigDataTemplateSendsThroughBigDataProducer() throws Exception {
		bigDataKafkaTemplate.send("bigdata", "hi");
		// UTF-32 identifies the big-data producer.
		assertEquals("hi", new String(poll(1, "bigdata").get(0).value(), "UTF-32"));
	}

	@Test
	public void topicsBuilderCreatesTopicsWithDefaultsAndLeavesExistingAlone() throws Exception {
		// tb1, tb2 and tb3 come from the topics builder with 3, 2 and 4 partitions. The topic
		// named existing keeps the 1 partition KafkaEmbedded gave it, and the output shows no
		// TopicExistsException.
		Map<String, TopicDescription> topics = admin.describeTopics(Arrays.asList("tb1", "tb2", "tb3", "existing")).all().get();
		assertEquals(3, topics.get("tb1").partitions().size());
		assertEquals(2, topics.get("tb2").partitions().size());
		assertEquals(4, topics.get("tb3").partitions().size());
		assertEquals(1, topics.get("existing").partitions().size());
		assertFalse(output.toString().contains("TopicExistsException"));
	}

	/**
	 * Record values arrive as raw bytes and are read here as UTF-8.
	 */
	private static String text(ConsumerRecord<String, byte[]> record) {
		return new String(record.value(), StandardCharsets.UTF_8);
	}

	/**
	 * Reads datagrams until one carries this traceId, skipping other log records; the socket
	 * timeout ends the wait with an exception.
	 */
	private static JSONObject logRecordOf(String traceId) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		while (true) {
			udp.receive(packet);
			JSONObject log = JSON.parseObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			if (traceId.equals(log.getString("traceId"))) {
				return log;
			}
		}
	}

	/**
	 * A random group id with the earliest offset makes each call read the topics from the start,
	 * whatever earlier polls consumed.
	 */
	private static List<ConsumerRecord<String, byte[]>> poll(int count, String... topics) {
		Map<String, Object> props = new HashMap<>();
		props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, kafka.getBrokersAsString());
		props.put(ConsumerConfig.GROUP_ID_CONFIG, UUID.randomUUID().toString());
		props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
		List<ConsumerRecord<String, byte[]>> records = new ArrayList<>();
		try (Consumer<String, byte[]> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new ByteArrayDeserializer())) {
			consumer.subscribe(Arrays.asList(topics));
			long end = System.currentTimeMillis() + 10000;
			// Stops at count records or after 10 s, so a short list fails the assertion instead of
			// blocking the test.
			while (records.size() < count && System.currentTimeMillis() < end) {
				consumer.poll(200).forEach(records::add);
			}
		}
		return records;
	}
}
