/*
 * Opens a trace transaction for each consumed batch unless consume tracing is suppressed on this
 * thread. The transaction is named from the configured consumer label, the first record's topic
 * and, optionally, the thread's group id. That record's headers go to
 * KafkaProfile.recvKafkaHeader, then OriginMethod.call() runs and the transaction is ended with
 * any error it threw.
 */
package org.apache.kafka.clients.consumer.internals;

import java.util.Iterator;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.KafkaConsumeSuppress;
import valvadex.agent.trace.TraceContext;
import valvadex.kafka.client2_4.KafkaProfile;

@Weaving
public class ConsumerInterceptors<K, V> {
	public ConsumerRecords<K, V> onConsume(ConsumerRecords<K, V> records) {

		TraceContext ctx = null;
		Throwable error = null;

		if (!KafkaConsumeSuppress.isSuppressed()) {

			// An empty batch keeps "Unknown" and null headers, so the transaction is still
			// started, named after the topic "Unknown".
			String topic = "Unknown";
			Headers headers = null;

			String groupId = null;
			if (ConfTrace.trace_kafka_group_id_enabled) {
				groupId = KafkaProfile.KAFKA_GROUP_ID.get();
			}

			// topic and headers are taken from the first record of the batch
			Iterator<ConsumerRecord<K, V>> iterator = records.iterator();
			if (iterator.hasNext()) {
				ConsumerRecord<K, V> record = iterator.next();
				if (record != null) {
					headers = record.headers();
					topic = record.topic();
				}
			}

			StringBuilder sb = new StringBuilder();
			sb.append("[").append(ConfTrace.trace_kafka_name_consumer).append("] ").append(topic);
			if (groupId != null) {
				sb.append(" (").append(groupId).append(")");
			}
			// For example, topic "orders" with group "g1" gives "[<consumer name>] orders (g1)";
			// without a group id the parenthesised part is left out.
			ctx = TxTrace.startTx(sb.toString());
			if (ctx != null) {
				KafkaProfile.recvKafkaHeader(ctx, topic, headers);
			}
		}

		// ctx stays null when suppressed or when startTx returned null, and endTx is still called
		// with it in the finally block.
		try {
			return (ConsumerRecords<K, V>) OriginMethod.call();
		} catch (Throwable t) {
			error = t;
			throw t;
		} finally {
			TxTrace.endTx(ctx, error);
		}
	}
}
