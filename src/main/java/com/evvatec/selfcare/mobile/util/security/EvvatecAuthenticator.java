/*
 * Serves AccountManager for this account type. addAccount always returns, and getAuthToken returns
 * when it has no token, a Bundle holding an intent for AuthenticatorActivity in place of a result,
 * and AccountManager starts that activity. getAuthToken first looks for the cached token. If that
 * is empty, it tries a refresh grant through OAuth2Manager, and it falls back to sign-in only when
 * the token is still empty. editProperties and updateCredentials throw
 * UnsupportedOperationException, confirmCredentials returns null and hasFeatures always answers
 * false.
 */
package com.evvatec.selfcare.mobile.util.security;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evvatec.selfcare.mobile.AuthenticatorActivity;
import com.evvatec.selfcare.mobile.exception.SelfcareError;

/**
 * Authenticator of the "com.evvatec.selfcare.mobile" account type. New accounts and expired
 * sessions go through AuthenticatorActivity; a stored refresh token renews the access token.
 */
public class EvvatecAuthenticator extends AbstractAccountAuthenticator {

	private Context context;

	public EvvatecAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
		// The new-account flag is set only here; the sign-in intent in getAuthToken names the
		// existing account instead.
		final Intent intent = new Intent(context, AuthenticatorActivity.class);
		intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE, accountType);
		intent.putExtra(AuthenticatorActivity.ARG_AUTH_TYPE, authTokenType);
		intent.putExtra(AuthenticatorActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
		// The response goes with the intent so the activity can send its result back to the
		// waiting AccountManager caller.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	/**
	 * Answers with the cached token, else with a pair refreshed through the account's
	 * "refresh_token". Without a usable refresh token the user signs in again.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) throws NetworkErrorException {
		final AccountManager accountManager = AccountManager.get(context);

		String authToken = accountManager.peekAuthToken(account, authTokenType);
		String refreshToken = accountManager.getUserData(account, "refresh_token");

		// The refresh is tried only when nothing is cached and a refresh token is stored; a cached
		// token is returned as it is.
		if (TextUtils.isEmpty(authToken) && !TextUtils.isEmpty(refreshToken)) {
			try {
				// This is a blocking network call on whatever thread runs getAuthToken, and it
				// returns {access, refresh}.
				String[] tokens = OAuth2Manager.getOAuth2Tocken(refreshToken, context);
				authToken = tokens[0];
				refreshToken = tokens[1];
			} catch (SelfcareError e) {
				// A failed refresh is only logged; authToken stays empty, so control falls through
				// to the sign-in intent below.
				e.printStackTrace();
			}
		}

		final Bundle result = new Bundle();
		if (!TextUtils.isEmpty(authToken)) {
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
			// The refresh token goes back under the same "refresh_token" key that getUserData read
			// above.
			result.putString("refresh_token", refreshToken);
			return result;
		}

		// This is reached when nothing was cached and either no refresh token was stored or the
		// refresh gave no token.
		final Intent intent = new Intent(context, AuthenticatorActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE, account.type);
		intent.putExtra(AuthenticatorActivity.ARG_AUTH_TYPE, authTokenType);
		intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_NAME, account.name);
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// The token type serves as its own label.
		return authTokenType;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) throws NetworkErrorException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
			String[] features) throws NetworkErrorException {
		final Bundle result = new Bundle();
		// Any requested feature set is answered as not supported.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
