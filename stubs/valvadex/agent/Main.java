// Stand-in for the agent and a Kafka application.
package valvadex.agent;

import java.util.Arrays;
import java.util.Collections;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.internals.ConsumerInterceptors;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.internals.RecordHeaders;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.kafka.client2_4.KafkaProfile;

public class Main {
	public static void main(String[] args) {
		RecordHeaders headers = new RecordHeaders();
		for (int i = 1; i < args.length; i++) {
			String[] kv = args[i].split("=", 2);
			headers.add(kv[0], kv.length > 1 ? kv[1].getBytes() : null);
		}
		TraceContext producer = TxTrace.startTx("send " + args[0]);
		KafkaProfile.sendKafkaHeader(headers);
		TxTrace.endTx(producer, null);

		KafkaProfile.KAFKA_GROUP_ID.set(System.getProperty("group.id"));
		ConsumerRecords<String, String> batch = new ConsumerRecords<String, String>(Collections.singletonMap(new TopicPartition(args[0], 0),
				Arrays.asList(new ConsumerRecord<String, String>(args[0], 0, 0, "k", "v"), new ConsumerRecord<String, String>(args[0], 0, 1, "k", "v"))));
		batch.forEach(record -> headers.forEach(record.headers()::add));
		OriginMethod.BODY.set(() -> batch);
		System.out.println(new ConsumerInterceptors<String, String>().onConsume(batch).count() + " records returned");
	}
}
