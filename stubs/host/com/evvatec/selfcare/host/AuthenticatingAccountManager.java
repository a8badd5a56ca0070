/*
 * Stand-in for the part of Android's account service that Robolectric, the app's host here, leaves
 * out: AccountManager.addAccount and getAuthToken go to the app's own authenticator, bound through
 * the service that the manifest registers for android.accounts.AccountAuthenticator, and an intent
 * that the authenticator answers with is started from the caller's activity, as the platform does.
 * Everything else stays with Robolectric's ShadowAccountManager.
 */
package com.evvatec.selfcare.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class AuthenticatingAccountManager extends ShadowAccountManager {

	@Implementation
	@Override
	protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
			String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
			AccountManagerCallback<Bundle> callback, Handler handler) {
		Request request = new Request(activity, callback, handler);
		try {
			authenticator().addAccount(request.response, accountType, authTokenType, requiredFeatures,
					addAccountOptions == null ? new Bundle() : addAccountOptions);
		} catch (Exception e) {
			request.finish(null, e.toString());
		}
		return request;
	}

	@Implementation
	@Override
	protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
			Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
		Request request = new Request(activity, callback, handler);
		try {
			authenticator().getAuthToken(request.response, account, authTokenType,
					options == null ? new Bundle() : options);
		} catch (Exception e) {
			request.finish(null, e.toString());
		}
		return request;
	}

	/**
	 * Binds the app's authenticator service. The platform holds ACCOUNT_MANAGER, which the
	 * authenticator checks of its caller.
	 */
	private static IAccountAuthenticator authenticator() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		Class<? extends Service> service = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
		return IAccountAuthenticator.Stub.asInterface(
				Robolectric.buildService(service, intent).create().get().onBind(intent));
	}

	/**
	 * One request to the authenticator: its response channel and the caller's future.
	 */
	private static final class Request implements AccountManagerFuture<Bundle> {

		private final Activity activity;
		private final AccountManagerCallback<Bundle> callback;
		private final Handler handler;
		private Bundle result;
		private String error;
		private boolean done;

		final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {

			@Override
			public void onResult(Bundle value) throws RemoteException {
				Intent intent = value == null ? null : value.getParcelable(AccountManager.KEY_INTENT, Intent.class);
				if (intent != null && activity != null) {
					// The result comes later, when the started activity answers this response.
					activity.startActivity(intent);
				} else {
					finish(value, null);
				}
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				// Every code other than ERROR_CODE_CANCELED ends as AuthenticatorException in this
				// stub, while the platform maps some codes to other exceptions, such as
				// ERROR_CODE_NETWORK_ERROR to IOException and ERROR_CODE_BAD_ARGUMENTS to
				// IllegalArgumentException.
				finish(null, errorCode == AccountManager.ERROR_CODE_CANCELED ? null : errorMessage);
			}
		};

		Request(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
			this.activity = activity;
			this.callback = callback;
			this.handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
		}

		synchronized void finish(Bundle value, String message) {
			result = value;
			error = message;
			done = true;
			notifyAll();
			if (callback != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						callback.run(Request.this);
					}
				});
			}
		}

		@Override
		public synchronized Bundle getResult() throws OperationCanceledException, AuthenticatorException {
			// getResult() here waits at most 30 seconds and then throws
			// OperationCanceledException, whereas the platform's waits without a time limit;
			// neither overload here throws IllegalStateException when called on the main thread
			// before the result is in, as the platform's does.
			return getResult(30, TimeUnit.SECONDS);
		}

		@Override
		public synchronized Bundle getResult(long timeout, TimeUnit unit)
				throws OperationCanceledException, AuthenticatorException {
			long end = System.currentTimeMillis() + unit.toMillis(timeout);
			while (!done && System.currentTimeMillis() < end) {
				try {
					wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					throw new OperationCanceledException(e);
				}
			}
			if (error != null) {
				throw new AuthenticatorException(error);
			}
			if (result == null) {
				throw new OperationCanceledException();
			}
			return result;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// Cancelling does nothing and returns false in this stub, unlike the platform's
			// future, which cancels the request.
			return false;
		}

		@Override
		public boolean isCancelled() {
			return done && result == null && error == null;
		}

		@Override
		public synchronized boolean isDone() {
			return done;
		}
	}
}
