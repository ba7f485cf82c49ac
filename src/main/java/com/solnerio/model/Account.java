/*
 * Holds one mail account's identity, sign-in mode, per-direction credentials, OAuth tokens and
 * server settings. It is created through a staged builder that enforces the call order newBuilder,
 * fill, setIncomingServer, setOutgoingServer, build, because each step returns an interface
 * exposing only the next call. Every server getter and setter delegates to one MailServerConfig,
 * which fill creates empty and the builder then fills in. Equality and hashing both use the
 * lower-cased email, so accounts whose addresses differ only in case are treated as the same
 * account in sets and maps.
 */
package com.solnerio.model;

import android.content.Context;

import com.solnerio.helper.AccountHelper;
import com.solnerio.mail.MailServerConfig;
import com.solnerio.mail.SecurityType;
import com.solnerio.mail.ServerInformation;

public class Account {
	/**
	 * Provider codes stored in mProvider; PROVIDER_NULL (-1) lies outside the 0 to 5 range used by
	 * the named providers.
	 */
	public static final int PROVIDER_NULL = -1;
	public static final int PROVIDER_GMAIL = 0;
	public static final int PROVIDER_YAHOO = 1;
	public static final int PROVIDER_OUTLOOK = 2;
	public static final int PROVIDER_AOL = 3;
    public static final int PROVIDER_EXCHANGE = 4;
    public static final int PROVIDER_OTHER_IMAP = 5;

    /**
     * Values mAuthType is compared against; any other value makes both isPasswordLogin and
     * isOAuthLogin return false.
     */
    public static final int PASSWORD = 0;
    public static final int OAUTH = 1;

	private int mAuthType;
	private String mName;
	private String loginName;
	private String mEmail;
	private String mIncomingServerUsername;
	private String mIncomingServerPassword;
	private String mOutgoingServerUsername;
	private String mOutgoingServerPassword;
	
	private MailServerConfig mMailServerConfig;
	private String refreshToken;
	private String accessToken;
	private String pushGuid;
	private int color;
	private boolean mVerified;
	private int mProvider;

    private boolean isRegisteredOnServer;
	
	/**
	 * Copies only name, email, auth type, verified flag, provider and config; credentials, tokens,
	 * push guid, color and the registration flag start at their defaults (null, 0, false) and are
	 * set later through setters.
	 */
	private Account(Builder builder) {
		mName = builder.name;
		mEmail = builder.email;
        mAuthType = builder.authType;
		mVerified = builder.verified;
		mProvider = builder.provider;
		mMailServerConfig = builder.mailServerConfig;
	}

	/**
	 * Requires mMailServerConfig to be non-null, which holds after build because fill always
	 * creates one; the returned object is the config's own, not a copy.
	 */
	public ServerInformation getIncomingServer() {
		return mMailServerConfig.getIncomingServerInformation();
	}

	public ServerInformation getOutgoingServer() {
		return mMailServerConfig.getOutgoingServerInformation();
	}
	
	/**
	 * Writes into the shared config in place, so getImapHost, getImapPort and getImapSecurityType
	 * see the new server at once.
	 */
	public void setIncomingServer(ServerInformation info) {
		mMailServerConfig.setIncomingServer(info);
	}
	
	public void setOutgoingServer(ServerInformation info) {
		mMailServerConfig.setOutgoingServer(info);
	}

	public String getDisplayName() {
		return mName;
	}
	
	public void setDisplayName(String name) {
		mName = name;
	}
	
	public void setIncomingServerUsername(String username){
		mIncomingServerUsername = username;
	}
	
	public String getIncomingServerUsername(){
		return mIncomingServerUsername;
	}
	
	public void setIncomingServerPassword(String password){
		mIncomingServerPassword = password;
	}
	
	public String getIncomingServerPassword(){
		return mIncomingServerPassword;
	}

	public void setOutgoingServerUsername(String username){
		mOutgoingServerUsername = username;
	}
	
	public String getOutgoingServerUsername(){
		return mOutgoingServerUsername;
	}
	
	public void setOutgoingServerPassword(String password){
		mOutgoingServerPassword = password;
	}
	
	public String getOutgoingServerPassword(){
		return mOutgoingServerPassword;
	}

	public String getEmail() {
		return mEmail;
	}
	
	public int getProvider() {
		return mProvider;
	}
	
	public void setProvider(int provider) {
		mProvider = provider;
	}

	public boolean isVerified() {
		return mVerified;
	}

    /**
     * Both tokens are replaced together, so passing null for one clears it.
     */
    public void setOAuthTokens(String refreshToken, String accessToken) {
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
		return accessToken;
	}
	
	public String getRefreshToken() {
		return refreshToken;
	}
	
	public String getPushGuid() {
		return pushGuid;
	}
	
	public void setPushGuid(String guid) {
		this.pushGuid = guid;
	}
	
	public void setVerified(boolean verified) {
		mVerified = verified;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
	
	@Override
	public int hashCode() {
		return mEmail.toLowerCase().hashCode();
	}
	
	public int getAuthType() {
		return mAuthType;
	}

    public boolean isPasswordLogin() {
        return mAuthType == PASSWORD;
    }

    public boolean isOAuthLogin() {
        return mAuthType == OAUTH;
    }

	/**
	 * Persistence is handed to AccountHelper.save with this account.
	 */
	public void save(Context context) {
		AccountHelper.save(context, this);
	}

    public boolean isRegisteredOnServer() {
        return isRegisteredOnServer;
    }

    public void setRegisteredOnServer(boolean isRegisteredOnServer) {
        this.isRegisteredOnServer = isRegisteredOnServer;
    }

	/**
	 * The null check runs first, so equals(null) returns false without reading mEmail.
	 */
	@Override
	public boolean equals(Object o) {
		// Equality rests on the lower-cased email, matching hashCode.
		return o != null && (o == this || (o instanceof Account
				&& mEmail.toLowerCase().equals(((Account) o).mEmail.toLowerCase())));
	}
	
	/**
	 * An account rendered as text shows only its email address.
	 */
	@Override
	public String toString() {
		return mEmail;
	}

	public void setMailServerConfig(MailServerConfig config){
		mMailServerConfig = config;
	}


	/**
	 * Private helpers that return the same objects as getIncomingServer and getOutgoingServer,
	 * used by the port, host and security getters below.
	 */
	private ServerInformation getIncomingServerInformation() {
		return mMailServerConfig.getIncomingServerInformation();
	}


	private ServerInformation getOutgoingServerInformation() {
		return mMailServerConfig.getOutgoingServerInformation();
	}

	/**
	 * Smtp getters read the outgoing server and Imap getters the incoming one, each through the
	 * config's current ServerInformation.
	 */
	public int getSmtpPort(){
		return getOutgoingServerInformation().getPort();
	}
	
	public int getImapPort(){
		return getIncomingServerInformation().getPort();
	}
	
	public String getSmtpHost(){
		return getOutgoingServerInformation().getHostname();
	}
	
	public String getImapHost(){
		return getIncomingServerInformation().getHostname();
	}
	
	public SecurityType getSmtpSecurityType(){
		return getOutgoingServerInformation().getSecurityType();
	}
	
	public SecurityType getImapSecurityType(){
		return getIncomingServerInformation().getSecurityType();
	}

	/**
	 * Implements all four step interfaces, but newBuilder returns it typed as BasicInfoStep, so
	 * each method narrows the next allowed call; example chain: newBuilder().fill(name, email,
	 * provider, authType, verified).setIncomingServer(in).setOutgoingServer(out).build().
	 */
	public static class Builder implements BasicInfoStep, ConfigIncomingServerStep,
			ConfigOutgoingServerStep, BuildStep{
		private String name;
		private String email;
		private int authType;
		private boolean verified;
		private int provider;
		private MailServerConfig mailServerConfig;

		/**
		 * Private so that instances come only from newBuilder, which hides every step except fill.
		 */
		private Builder(){}

		public static BasicInfoStep newBuilder(){
			return new Builder();
		}

        @Override
        public ConfigIncomingServerStep fill(String name, String email, int provider, int authType, boolean verified) {
            this.name = name;
            this.email = email;
            this.authType = authType;
            this.verified = verified;
            this.provider = provider;
            // Starts a config with both servers null so the next two steps can write into it.
            mailServerConfig = new MailServerConfig(null, null);
            return this;
        }

		@Override
		public ConfigOutgoingServerStep setIncomingServer(ServerInformation config) {
			mailServerConfig.setIncomingServer(config);
			return this;
		}

		@Override
		public BuildStep setOutgoingServer(ServerInformation config) {
			mailServerConfig.setOutgoingServer(config);
			return this;
		}

		@Override
		public Account build() {
			// The Account keeps the builder's MailServerConfig instance itself, not a copy.
			return new Account(this);
		}
	}

	/**
	 * Step interfaces fix the builder order: fill, then incoming server, then outgoing server,
	 * then build.
	 */
	public interface BasicInfoStep{
		ConfigIncomingServerStep fill(String name, String email, int provider, int authType, boolean verified);
	}

	public interface ConfigIncomingServerStep{
		ConfigOutgoingServerStep setIncomingServer(ServerInformation info);
	}

	public interface ConfigOutgoingServerStep{
		BuildStep setOutgoingServer(ServerInformation info);
	}

	public interface BuildStep{
		Account build();
	}
}
