/*
 * Spring Boot tests of the common log, trace, monitor and key code, run with ELK logging switched
 * on and a loopback UDP socket receiving whatever the log sender emits. The static block binds the
 * socket before the context starts and publishes its port as a system property, so the sender that
 * Spring builds targets it. Before each test the thread's trace is cleared and stale datagrams are
 * drained. The tests then send logs or alerts and parse the JSON received, or check trace adoption
 * by @LogContext, span numbering, body truncation and key order.
 */
package com.eg.ftbl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eg.ftbl.common.keygen.DefaultKeyGenerator;
import com.eg.ftbl.common.log.LogContext;
import com.eg.ftbl.common.log.LogDataBuilder;
import com.eg.ftbl.common.log.LogInheritableThreadLocal;
import com.eg.ftbl.common.log.LogPropagation;
import com.eg.ftbl.common.log.LogSender;
import com.eg.ftbl.common.log.LogbackLogSender;
import com.eg.ftbl.common.log.vo.LogData;
import com.eg.ftbl.common.monitor.MonitorConstant;
import com.eg.ftbl.common.monitor.MonitorDataBuilder;
import com.eg.ftbl.common.monitor.MonitorUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;

@RunWith(SpringRunner.class)
@SpringBootTest(properties = { "spring.application.name=common-test", "server.port=8080", "logging.logtoELK=true",
		"logging.logtoELK.logUdpIp=127.0.0.1" })
public class CommonJobsTest {

	static final DatagramSocket collector;

	static {
		try {
			// Port 0 takes any free port on the loopback address.
			collector = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Must run in the static initializer, before SpringRunner builds the context that reads
		// this property.
		System.setProperty("logging.logtoELK.logUdpPort", String.valueOf(collector.getLocalPort()));
	}

	@SpringBootApplication
	static class App {
		@Bean
		Listener listener() {
			return new Listener();
		}
	}

	// Declared as a bean in App and called through the injected instance, so @LogContext on its
	// methods applies. Each method copies the thread's trace into adopted for the asserts to
	// check.
	static class Listener {
		static LogData adopted;

		@LogContext("msg")
		public void onMessage(Object msg) {
			adopted = LogInheritableThreadLocal.traceThreadLocal.get();
		}

		@LogContext(propagation = LogPropagation.THREADLOAD)
		public void onAny(Object msg) {
			adopted = LogInheritableThreadLocal.traceThreadLocal.get();
		}
	}

	@Autowired
	Listener listener;

	@Autowired
	LogSender logSender;

	@Before
	public void clean() throws Exception {
		LogInheritableThreadLocal.removeThreadLocal();
		// A 200 ms timeout drains datagrams left over from earlier tests. The timeout ends the
		// loop, and 5 s is then restored for receive.
		collector.setSoTimeout(200);
		try {
			while (true) {
				collector.receive(new DatagramPacket(new byte[65536], 65536));
			}
		} catch (SocketTimeoutException drained) {
			collector.setSoTimeout(5000);
		}
	}

	// Blocks for the next datagram, parses it as a UTF-8 JSON object, and fails the test on
	// timeout.
	static JSONObject receive() throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		collector.receive(packet);
		return JSON.parseObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
	}

	@Test
	public void traceLogGoesToTheCollectorOverUdp() throws Exception {
		LogSender.log(LogDataBuilder.newBuilder().setDataBody("hello").build());
		JSONObject record = receive();
		assertNotNull(record.getString("traceId"));
		assertEquals("0", record.getString("spanId"));
		assertEquals("common-test", record.getString("serverName"));
		assertNotNull(record.getString("srcIp"));
		assertEquals("hello", record.getString("dataBody"));
	}

	// Passes only when receive times out, so any datagram sent while type was "logback" makes this
	// test fail.
	@Test(expected = SocketTimeoutException.class)
	public void logbackTypeLogsAtTheRecordsLevelAndSendsNothingOverUdp() throws Exception {
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		((Logger) LoggerFactory.getLogger(LogbackLogSender.class)).addAppender(appender);
		// Changed through reflection and reset to "udp" in finally, because the other tests share
		// this context.
		ReflectionTestUtils.setField(logSender, "type", "logback");
		try {
			LogSender.log(LogDataBuilder.newBuilder().setLogLevel(LogLevel.ERROR.name()).build());
		} finally {
			ReflectionTestUtils.setField(logSender, "type", "udp");
		}
		assertEquals(Level.ERROR, appender.list.get(0).getLevel());
		collector.setSoTimeout(1000);
		receive();
	}

	@Test
	public void monitorAlertCarriesTheThreadsTrace() throws Exception {
		// Stores a trace on the thread. The alert is expected to carry that trace, with logType 2.
		LogData trace = LogDataBuilder.newBuilder().buildwithInThreadLoad();
		MonitorUtil.monitor(MonitorDataBuilder.newBuilder().build(MonitorConstant.REDIS_FAIL, "redis down"));
		JSONObject record = receive();
		assertEquals(2, record.getIntValue("logType"));
		assertEquals(trace.getTraceId(), record.getString("traceId"));
		assertEquals(MonitorConstant.REDIS_FAIL, record.getIntValue("monitorType"));
		assertEquals("redis down", record.getString("monitorContent"));
		assertEquals("common-test", record.getString("serverName"));
	}

	@Test
	public void logContextAdoptsTheTraceOfJsonTextObjectAndAmqpMessage() {
		String json = "{\"traceId\":\"t1\",\"spanId\":\"3\"}";
		// The same trace in three carriers: JSON text, an AMQP Message body and a Map.
		Object[] args = { json, new Message(json.getBytes(StandardCharsets.UTF_8), new MessageProperties()),
				Collections.singletonMap("traceId", "t1") };
		for (Object arg : args) {
			LogInheritableThreadLocal.removeThreadLocal();
			listener.onMessage(arg);
			assertEquals("t1", Listener.adopted.getTraceId());
		}
		// Asserted numbering: the Map without a spanId gives "0". spanId "3" then gives "3.1" when
		// the thread is not cleared first, and "3.0" after clearing.
		assertEquals("0", Listener.adopted.getSpanId());
		listener.onMessage(json);
		assertEquals("3.1", Listener.adopted.getSpanId());
		LogInheritableThreadLocal.removeThreadLocal();
		listener.onMessage(json);
		assertEquals("3.0", Listener.adopted.getSpanId());
		LogInheritableThreadLocal.removeThreadLocal();
		// JSON without a traceId still leads to a new, non-empty trace.
		listener.onMessage("{\"id\":6}");
		assertTrue(Listener.adopted.getTraceId().length() > 0);
	}

	@Test
	public void threadLoadPropagationStartsANewTrace() {
		listener.onAny("{\"traceId\":\"t1\"}");
		assertNotEquals("t1", Listener.adopted.getTraceId());
		assertEquals("0", Listener.adopted.getSpanId());
	}

	@Test
	public void spanIdsNumberRootChildOfParentAndChildOfThreadSpan() {
		// Asserted values: the thread root is "0", the next build in the same trace is "1", parent
		// "5" gives "5.2", and after span "4.7" is stored the next build is "4.3". The last part
		// rises 1, 2, 3 across these builds.
		LogData root = LogDataBuilder.newBuilder().buildwithInThreadLoad();
		assertEquals("0", root.getSpanId());
		LogData sibling = LogDataBuilder.newBuilder().build();
		assertEquals("1", sibling.getSpanId());
		assertEquals(root.getTraceId(), sibling.getTraceId());
		assertEquals("5.2", LogDataBuilder.newBuilder().setParentSpanId("5").build().getSpanId());
		LogDataBuilder.newBuilder().setSpanId("4.7").buildwithInThreadLoad();
		assertEquals("4.3", LogDataBuilder.newBuilder().build().getSpanId());
	}

	@Test
	public void dataBodyIsCutAt20000Characters() {
		StringBuilder body = new StringBuilder();
		// One character over the limit.
		for (int i = 0; i < 20001; i++) {
			body.append('x');
		}
		assertEquals(20000, LogDataBuilder.newBuilder().setDataBody(body).build().getDataBody().toString().length());
	}

	@Test
	public void generatedKeysAreUniqueAndTimeOrdered() {
		DefaultKeyGenerator generator = new DefaultKeyGenerator();
		long last = 0;
		for (int i = 0; i < 10000; i++) {
			long key = Long.parseLong(generator.generateKey());
			// Keys must rise strictly across ten thousand calls, which covers steps within one
			// millisecond as well as steps between milliseconds.
			assertTrue(key > last);
			last = key;
		}
	}
}
