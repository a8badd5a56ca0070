/*
 * Holds a post's topic and details; NewsAdapter shows the topic as the row text.
 */
package com.evvatec.selfcare.mobile.model;

/**
 * One What's New post.
 */
public class NewsItem {

	private String topic;
	private String details;

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
