/*
 * Holds a provider's id and name and a subscription flag. The flag is false until setActive(true)
 * is called.
 */
package com.evvatec.selfcare.mobile.model;

/**
 * A news provider and whether the number is subscribed to it.
 */
public class NewsAlert {

	private boolean active;
	private String providerId;
	private String providerName;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getProviderId() {
		return providerId;
	}

	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}
}
