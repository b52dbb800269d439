package com.brivelor.cloud.core;

/**
 * A subscription handle opened on a topic.
 */
public class TopicSubscriber {
	private final Topic topic;

	TopicSubscriber(Topic topic) {
		this.topic = topic;
	}
}
