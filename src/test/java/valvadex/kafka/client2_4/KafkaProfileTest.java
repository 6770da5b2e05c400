/*
 * Tests KafkaProfile on both sides of a Kafka hop. On the consumer side a batch goes through
 * ConsumerInterceptors.onConsume, which runs the body held in OriginMethod.BODY; the body stores
 * the thread's TraceContext in seen, so each test can inspect the transaction that was live during
 * the original call. On the producer side, sendKafkaHeader writes trace headers into the shared
 * headers field, and consume() then copies those headers onto the consumed record. reset runs
 * before each test and turns header tracing and multi-transaction tracing off.
 */
package valvadex.kafka.client2_4;

import static org.junit.Assert.*;

import java.util.*;

import org.apache.kafka.clients.consumer.*;
import org.apache.kafka.clients.consumer.internals.ConsumerInterceptors;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.*;

import valvadex.agent.api.trace.*;
import valvadex.agent.api.weaving.*;
import valvadex.agent.conf.*;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.*;

public class KafkaProfileTest {
	/**
	 * Holds the context captured inside the body and stays null until a body runs.
	 */
	private TraceContext seen;
	/**
	 * Tests fill this before calling consume(), and every consumed record receives a copy of it.
	 */
	private RecordHeaders headers = new RecordHeaders();

	@Before
	public void reset() {
		System.setProperty("trace_kafka_header_enabled", "false");
		ConfMTrace.mtrace_enabled = false;
		OriginMethod.BODY.set(() -> {
			seen = TraceContextManager.getLocalContext();
			return ConsumerRecords.empty();
		});
	}

	private TraceContext consume() {
		ConsumerRecord<String, String> record = new ConsumerRecord<String, String>("orders", 0, 0, "k", "v");
		headers.forEach(record.headers()::add);
		// The assertion proves that the woven onConsume returns what the body returns (empty), not
		// the batch it was given.
		assertSame(ConsumerRecords.empty(), new ConsumerInterceptors<String, String>()
				.onConsume(new ConsumerRecords<String, String>(Collections.singletonMap(new TopicPartition("orders", 0), Arrays.asList(record)))));
		return seen;
	}

	@Test
	public void consumeNamesTransaction() {
		// An empty batch has no topic, so the expected name falls back to Unknown after the
		// configured consumer prefix.
		new ConsumerInterceptors<String, String>().onConsume(ConsumerRecords.empty());
		assertEquals("[kafka-consumer] Unknown", seen.name);
		// The group id is appended in parentheses only when both the flag and the thread's
		// KAFKA_GROUP_ID are set.
		ConfTrace.trace_kafka_group_id_enabled = true;
		KafkaProfile.KAFKA_GROUP_ID.set("billing");
		assertEquals("[kafka-consumer] orders (billing)", consume().name);
	}

	@Test
	public void consumeEndsOnErrorAndIsSuppressed() {
		// While another transaction is active, consume is expected to run the body inside it
		// rather than open its own.
		TraceContext outer = TxTrace.startTx("outer");
		assertSame(outer, consume());
		TxTrace.endTx(outer, null);

		// The exception is expected to pass through unchanged and also to be stored as the
		// consumer transaction's error.
		RuntimeException failure = new RuntimeException();
		OriginMethod.BODY.set(() -> {
			seen = TraceContextManager.getLocalContext();
			throw failure;
		});
		try {
			consume();
			fail();
		} catch (RuntimeException e) {
			assertSame(failure, e);
		}
		assertSame(failure, seen.error);
	}

	@Test
	public void headerStep() {
		System.setProperty("trace_kafka_header_enabled", "true");
		ConfTrace.trace_http_header_ignore_keys = new ConfTrace.Keys("secret");
		// This builds 1030 characters so the expected value shows truncation to 1024.
		String big = new String(new char[1030]).replace('\0', 'x');
		// Expected rendering is "n=null" for a null value and "secret=#" for a key in the ignore
		// list.
		headers.add("a", "1".getBytes()).add("n", null).add("big", big.getBytes()).add("secret", "s".getBytes());
		TraceContext ctx = consume();
		assertEquals("KAFKA-HEADERS", DataTextAgent.MESSAGE.get(ctx.profile.get(0).hash));
		// Comparing sets keeps the check independent of header order.
		assertEquals(new HashSet<String>(Arrays.asList("a=1", "n=null", "big=" + big.substring(0, 1024), "secret=#")),
				new HashSet<String>(Arrays.asList(ctx.profile.get(0).desc.split("\n"))));
	}

	@Test
	public void consumeJoinsProducer() {
		ConfMTrace.mtrace_enabled = true;
		ConfMTrace._custom_trace_header_enabled = true;
		ConfMTrace.custom_trace_header_key = "cid";
		headers.add("cid", "c1".getBytes());
		TraceContext producer = TxTrace.startTx("send");
		long step = KafkaProfile.sendKafkaHeader(headers);
		TxTrace.endTx(producer, null);
		TraceContext ctx = consume();
		// One concatenation checks six fields together: the caller poid, the shared mtid, the
		// producer txid and step, the spec "send" (the producer's name), and "c1" taken from the
		// cid header.
		assertEquals(TraceContext.transferPOID() + producer.mtid + producer.txid + step + "sendc1",
				ctx.caller_poid + ctx.mtid + ctx.caller_txid + ctx.caller_step + ctx.spec + ctx.custom_id);

		headers = new RecordHeaders();
		// Without propagated headers, a fresh mtid is expected at the default rate; with
		// mtrace_rate 0 none is built.
		assertNotEquals(0, consume().mtid);
		ConfMTrace.mtrace_rate = 0;
		assertEquals(0, consume().mtid);
	}

	@Test
	public void sendAddsTraceHeaders() {
		ConfMTrace.mtrace_enabled = true;
		// With no active transaction, no headers are written and 0 is returned.
		assertEquals(0, KafkaProfile.sendKafkaHeader(headers));
		TraceContext ctx = TxTrace.startTx("send");
		assertNotEquals(0, KafkaProfile.sendKafkaHeader(headers));
		// Exactly three trace headers are added.
		assertEquals(3, headers.toArray().length);
		headers.setReadOnly();
		// Read-only Kafka headers throw on add, so the expected 0 shows that the failure is
		// swallowed.
		assertEquals(0, KafkaProfile.sendKafkaHeader(headers));
		TxTrace.endTx(ctx, null);
	}
}
