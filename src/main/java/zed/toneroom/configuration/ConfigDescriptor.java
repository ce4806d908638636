package zed.toneroom.configuration;

/**
 * The service's config descriptor: language and version (stored as the CfgDesc row) and the
 * user's subscription status.
 */
public class ConfigDescriptor {
	private String language;
	private String version;
	private String subscriptionStatus;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSubscriptionStatus() {
		return subscriptionStatus;
	}

	public void setSubscriptionStatus(String subscriptionStatus) {
		this.subscriptionStatus = subscriptionStatus;
	}
}
