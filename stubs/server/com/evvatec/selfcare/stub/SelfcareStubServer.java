/*
 * Stand-in for the operator's self-care servers (selfcare-api.example, myaccount.example,
 * sc.carrier.example and the card gateway at selfcare.operator.example), which can't be had here.
 * Written for this app from its callers (util.Utility, util.WebUtils, util.security.OAuth2Manager,
 * the home fragments): one HTTPS server on 127.0.0.1:443 that starts from seed.json beside it and
 * answers every call from its state, which the calls change. Codes that would go by SMS are
 * written to its log.
 */
package com.evvatec.selfcare.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfcareStubServer {

	private static final String SECURE = "/rest/SelfcareMobile/Secure/";
	private static final String NON_SECURE = "/rest/SelfcareMobile/NonSecure/";
	private static final String REGISTER = "/rest/register/";

	private final JSONObject seed;
	private final JSONObject users = new JSONObject();
	private final JSONObject numbers;
	private final Map<String, String> accessTokens = new HashMap<String, String>();
	private final Map<String, String> refreshTokens = new HashMap<String, String>();
	private final Map<String, String> sessionAccess = new HashMap<String, String>();
	private final Map<String, String[]> pendingNumbers = new HashMap<String, String[]>();
	private final Map<String, JSONObject> cardPayments = new HashMap<String, JSONObject>();
	private final JSONArray feedback = new JSONArray();
	private final SecureRandom random = new SecureRandom();
	private final PrintWriter log;
	private HttpsServer server;

	/**
	 * While true, each connection is dropped unanswered, as when the network is down.
	 */
	public static volatile boolean offline;

	public SelfcareStubServer(String seedFile, String logFile) throws IOException, JSONException {
		seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
		JSONArray seedUsers = seed.getJSONArray("users");
		for (int i = 0; i < seedUsers.length(); i++) {
			users.put(seedUsers.getJSONObject(i).getString("userName"), seedUsers.getJSONObject(i));
		}
		numbers = seed.getJSONObject("numbers");
		log = new PrintWriter(new FileWriter(logFile, StandardCharsets.UTF_8, true), true);
	}

	/**
	 * Starts the server once per JVM, on the settings that the test run and the start command
	 * give (stub.keystore, stub.password, stub.seed, stub.log).
	 */
	public static synchronized void startOnce() throws Exception {
		if (System.getProperty("stub.server.running") != null) {
			return;
		}
		SelfcareStubServer stub = new SelfcareStubServer(System.getProperty("stub.seed", "stubs/server/seed.json"),
				System.getProperty("stub.log", "target/stub-server.log"));
		stub.start(System.getProperty("stub.keystore"), System.getProperty("stub.password"));
		System.setProperty("stub.server.running", "true");
	}

	public static void main(String[] args) throws Exception {
		startOnce();
	}

	public void start(String keystore, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		log("listening on https://127.0.0.1:443");
	}

	private void log(String line) {
		System.out.println("[stub-server] " + line);
		log.println(line);
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (offline) {
			exchange.close();
			return;
		}
		int status = 200;
		String type = "application/json";
		byte[] body;
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = readParams(exchange);
			Object reply;
			synchronized (this) {
				String user = needsToken(path) ? userOf(exchange) : "";
				if (user == null) {
					status = 403;
					reply = new JSONObject().put("error", "The access token is not known.");
				} else if (path.endsWith("/oauth2/token")) {
					reply = token(params);
					if (((JSONObject) reply).has("error")) {
						status = 400;
					}
				} else if (path.endsWith("/loadEbill.do")) {
					type = "application/pdf";
					reply = ebill(params.get("mobile"));
				} else if (path.endsWith("/deviceImage.do")) {
					type = "image/png";
					reply = deviceImage(params.get("deviceId"));
				} else if (path.endsWith("/MPGateway/pay/index.jsp")) {
					type = "text/html";
					reply = completeCardPayment(params.get("transactionID"));
				} else {
					reply = answer(path.substring(path.lastIndexOf('/') + 1), user, params);
				}
			}
			if (reply == null) {
				status = 404;
				reply = new JSONObject().put("error", "No such service: " + path);
			}
			body = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 500;
			body = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static boolean needsToken(String path) {
		return path.contains("/Secure/") || path.endsWith("/loadEbill.do") || path.endsWith("/directUtilPaymentCus")
				|| path.endsWith("/cardPay.do");
	}

	private String userOf(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Bearer ")) {
			return null;
		}
		return accessTokens.get(header.substring("Bearer ".length()).trim());
	}

	/**
	 * Query string, then a JSON or form-encoded body.
	 */
	private static Map<String, String> readParams(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> params = new HashMap<String, String>();
		decodeForm(exchange.getRequestURI().getRawQuery(), params);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(buffer);
		}
		String body = buffer.toString(StandardCharsets.UTF_8).trim();
		if (body.startsWith("{")) {
			JSONObject json = new JSONObject(body);
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				params.put(key, json.isNull(key) ? null : json.getString(key));
			}
		} else {
			decodeForm(body, params);
		}
		return params;
	}

	private static void decodeForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private JSONObject token(Map<String, String> params) throws JSONException {
		String userName;
		if ("password".equals(params.get("grant_type"))) {
			userName = params.get("username");
			JSONObject user = users.optJSONObject(userName);
			if (user == null || !user.getString("password").equals(params.get("password"))) {
				return oauthError("Invalid user name or password.");
			}
		} else if ("refresh_token".equals(params.get("grant_type"))) {
			String refresh = params.get("refresh_token");
			userName = refresh == null ? null : refreshTokens.remove(refresh);
			if (userName == null) {
				return oauthError("The session has expired. Please log in again.");
			}
			// The old access token of the session is revoked with its refresh token.
			accessTokens.remove(sessionAccess.remove(refresh));
		} else {
			return new JSONObject().put("error", "unsupported_grant_type").put("error_description",
					"Unsupported grant type.");
		}
		String access = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		accessTokens.put(access, userName);
		refreshTokens.put(refresh, userName);
		sessionAccess.put(refresh, access);
		log("tokens issued to " + userName);
		// No token here expires with time: an access token stays known until its refresh token is
		// used, whatever expires_in says, whereas under OAuth 2.0 expires_in gives the access
		// token's lifetime in seconds.
		return new JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "bearer")
				.put("expires_in", 3600);
	}

	private static JSONObject oauthError(String description) throws JSONException {
		return new JSONObject().put("error", "invalid_grant").put("error_description", description);
	}

	private static JSONObject common(Object response) throws JSONException {
		return new JSONObject().put("commonResponse", response);
	}

	private static JSONObject status(String message, Object status) throws JSONException {
		return common(message).put("profileManageStatus", status);
	}

	private String newCode() {
		return String.format("%05d", random.nextInt(100000));
	}

	private void sendSms(String mobile, String code) {
		log("SMS to " + mobile + ": verification code " + code);
	}

	/**
	 * The JSON services, by the last segment of their path.
	 */
	private Object answer(String service, String tokenUser, Map<String, String> p) throws JSONException {
		JSONObject user = users.optJSONObject(p.get("userName") == null ? "" : p.get("userName"));
		JSONObject number = p.get("mobile") == null ? null : numbers.optJSONObject(p.get("mobile"));
		switch (service) {
		case "getChildren":
			return children(p.get("id"));
		case "getDeviceByCategory":
			return devices(p.get("category"));
		case "getNewsItems":
			return seed.getJSONArray("news");
		case "storeFeedback":
			feedback.put(new JSONObject(p));
			log("feedback from " + p.get("name") + " <" + p.get("email") + ">: " + p.get("message"));
			return common(true);
		case "nearestEvvatecLocations":
			return branches(Double.parseDouble(p.get("myLat")), Double.parseDouble(p.get("myLon")),
					Double.parseDouble(p.get("distance")), Integer.parseInt(p.get("count")));
		case "getValidNumberRange":
			return common(seed.getString("validNumberRegex"));
		case "registerUser":
			return register(p);
		case "isAccVerified":
			return user == null ? null : status("", user.getBoolean("verified"));
		case "verifyAccount":
			if (user == null) {
				return null;
			}
			if (!user.optString("verificationCode").equals(p.get("verificationCode"))) {
				return status("Invalid verification code. Please try again.", 2011);
			}
			user.put("verified", true).remove("verificationCode");
			return status("Your account has been verified.", 2010);
		case "resendAccVeriCode":
			if (user == null) {
				return null;
			}
			user.put("verificationCode", newCode());
			sendSms(user.getJSONArray("numbers").getString(0), user.getString("verificationCode"));
			return common("A new verification code has been sent to your primary number.");
		case "directUtilPaymentCus":
			return payByMCash(p);
		case "cardPay.do":
			return cardPay(p);
		default:
			break;
		}
		// The rest are Secure services of one user or one number.
		if (user != null) {
			return userService(service, user, p);
		}
		if (number != null) {
			return numberService(service, p.get("mobile"), number, p);
		}
		return null;
	}

	private JSONArray children(String parentId) throws JSONException {
		JSONArray all = seed.getJSONArray("layers");
		JSONArray children = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("parentId").equals(parentId)) {
				children.put(all.getJSONObject(i));
			}
		}
		return children;
	}

	private JSONArray devices(String category) throws JSONException {
		JSONArray all = seed.getJSONArray("devices");
		JSONArray devices = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject device = all.getJSONObject(i);
			if (device.getString("category").equals(category)) {
				devices.put(new JSONObject().put("deviceId", device.get("deviceId"))
						.put("description", device.get("description")).put("deviceName", device.get("deviceName"))
						.put("imageId", device.get("imageId")).put("price", device.get("price")));
			}
		}
		return devices;
	}

	/**
	 * Branches within the distance (km) of the position, nearest first, at most count of them.
	 */
	private JSONArray branches(double lat, double lon, double distance, int count) throws JSONException {
		JSONArray all = seed.getJSONArray("branches");
		List<JSONObject> near = new ArrayList<JSONObject>();
		final Map<JSONObject, Double> km = new HashMap<JSONObject, Double>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject branch = all.getJSONObject(i);
			double d = kilometres(lat, lon, branch.getDouble("latitude"), branch.getDouble("longitude"));
			if (d <= distance) {
				near.add(branch);
				km.put(branch, d);
			}
		}
		near.sort((a, b) -> Double.compare(km.get(a), km.get(b)));
		return new JSONArray(near.subList(0, Math.min(count, near.size())));
	}

	private static double kilometres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private String ownerOf(String mobile) throws JSONException {
		for (Iterator<String> names = users.keys(); names.hasNext();) {
			String name = names.next();
			JSONArray owned = users.getJSONObject(name).getJSONArray("numbers");
			for (int i = 0; i < owned.length(); i++) {
				if (owned.getString(i).equals(mobile)) {
					return name;
				}
			}
		}
		return null;
	}

	private JSONObject register(Map<String, String> p) throws JSONException {
		String userName = p.get("userName");
		String mobile = p.get("mobile");
		if (userName == null || users.has(userName)) {
			return status("The user name '" + userName + "' is already taken.", false);
		}
		if (mobile == null || !Pattern.matches(seed.getString("validNumberRegex"), mobile)) {
			return status("'" + mobile + "' is not a valid Evvatec number.", false);
		}
		if (ownerOf(mobile) != null) {
			return status("The number " + mobile + " is already registered.", false);
		}
		JSONObject user = new JSONObject();
		for (String key : new String[] { "userName", "password", "firstName", "lastName", "email", "landNumber", "gender",
				"birthday" }) {
			user.put(key, p.get(key));
		}
		user.put("verified", false).put("verificationCode", newCode()).put("numbers", new JSONArray().put(mobile));
		users.put(userName, user);
		if (!numbers.has(mobile)) {
			numbers.put(mobile, newNumber());
		}
		sendSms(mobile, user.getString("verificationCode"));
		return status("Registration successful. Please verify your account with the code sent to " + mobile + ".", true);
	}

	/**
	 * A number that joins the server with no usage, bills or services yet.
	 */
	private JSONObject newNumber() throws JSONException {
		JSONObject usage = new JSONObject();
		for (String kind : new String[] { "Data Usage (MB)", "Voice Usage (Minutes)", "SMS Usage", "MMS Usage",
				"Late night Usage (MB)", "Limit Exceeded Data Usage (MB)" }) {
			usage.put(kind, new JSONArray());
		}
		JSONObject address = new JSONObject();
		for (String field : new String[] { "addressLine1", "addressLine2", "addressLine3", "city", "districtCodee" }) {
			address.put(field, JSONObject.NULL);
		}
		return new JSONObject().put("connectionType", 1).put("package", "Smart 990")
				.put("packageInfo", new JSONObject().put("Package Name", "Smart 990")).put("usage", usage)
				.put("billSummary", new JSONObject()).put("outstanding", "0.00").put("payments", new JSONArray())
				.put("ebill", new JSONObject().put("ebillStatus", 0)).put("billAddress", address)
				.put("vas", new JSONObject().put("v1", false).put("v2", false).put("v3", false)).put("news", new JSONObject());
	}

	private Object userService(String service, JSONObject user, Map<String, String> p) throws JSONException {
		JSONArray owned = user.getJSONArray("numbers");
		String mobile = p.get("mobile");
		switch (service) {
		case "getPrimaryNumber":
			return new JSONObject().put("mobile", owned.getString(0));
		case "getAssociatedNumbers":
			return owned;
		case "getUsersFirstName":
			return new JSONObject().put("firstName", user.getString("firstName"));
		case "getUserInfo":
			return new JSONObject().put("firstName", user.get("firstName")).put("lastName", user.get("lastName"))
					.put("email", user.get("email")).put("landNumber", user.get("landNumber"));
		case "updateUser":
			for (String key : new String[] { "firstName", "lastName", "email", "landNumber" }) {
				user.put(key, p.get(key));
			}
			return status("Your profile has been updated.", true);
		case "updatePassword":
			if (!user.getString("password").equals(p.get("old_password"))) {
				return common("The old password is incorrect.");
			}
			if (p.get("new_password") == null || !p.get("new_password").equals(p.get("new_retype_password"))) {
				return common("The new passwords do not match.");
			}
			user.put("password", p.get("new_password"));
			return common("Your password has been changed.");
		case "addNumber":
			if (mobile == null || !Pattern.matches(seed.getString("validNumberRegex"), mobile)) {
				return common("'" + mobile + "' is not a valid Evvatec number.");
			}
			if (ownerOf(mobile) != null) {
				return common("The number " + mobile + " is already registered.");
			}
			pendingNumbers.put(mobile, new String[] { user.getString("userName"), newCode() });
			sendSms(mobile, pendingNumbers.get(mobile)[1]);
			return common("A verification code has been sent to " + mobile + ".");
		case "resendVerificationCode":
			String[] pending = pendingNumbers.get(mobile);
			if (pending == null || !pending[0].equals(user.getString("userName"))) {
				return common("No number " + mobile + " is waiting for verification.");
			}
			pending[1] = newCode();
			sendSms(mobile, pending[1]);
			return common("A new verification code has been sent to " + mobile + ".");
		case "addNumberVerify":
			pending = pendingNumbers.get(mobile);
			if (pending == null || !pending[0].equals(user.getString("userName"))
					|| !pending[1].equals(p.get("verificationCode"))) {
				return common("Invalid verification code.");
			}
			pendingNumbers.remove(mobile);
			owned.put(mobile);
			if (!numbers.has(mobile)) {
				numbers.put(mobile, newNumber());
			}
			return common("The number " + mobile + " has been added to your account.");
		case "deleteNumber":
			for (int i = 0; i < owned.length(); i++) {
				if (owned.getString(i).equals(mobile)) {
					if (i == 0) {
						return common("The primary number can not be deleted.");
					}
					owned.remove(i);
					return common("The number " + mobile + " has been deleted from your account.");
				}
			}
			return common("The number " + mobile + " is not in your account.");
		default:
			return null;
		}
	}

	private Object numberService(String service, String mobile, JSONObject number, Map<String, String> p)
			throws JSONException {
		switch (service) {
		case "getPackageInfo":
			return new JSONObject(number.getJSONObject("packageInfo").toString()).put("connectionType",
					number.getInt("connectionType"));
		case "getUsage":
			return number.getJSONObject("usage");
		case "getBillSummery":
			return number.getJSONObject("billSummary");
		case "getPaymentHistory":
			return number.getJSONArray("payments");
		case "getEbillInfo":
			return number.getJSONObject("ebill");
		case "saveEbillSettings":
			JSONObject ebill = new JSONObject().put("ebillStatus", Integer.parseInt(p.get("ebillRequest")));
			if ("1".equals(p.get("ebillRequest"))) {
				if (p.get("ebillEmail") == null || p.get("ebillEmail").isEmpty()) {
					return common("An email address is needed for the e-bill.");
				}
				ebill.put("ebillType", Integer.parseInt(p.get("ebillType"))).put("ebillEmail", p.get("ebillEmail"));
			}
			number.put("ebill", ebill);
			return common(ebill.getInt("ebillStatus") == 1 ? "E-bill settings saved." : "E-bill deactivated.");
		case "getBillAddressInfo":
			return number.getJSONObject("billAddress");
		case "changeBillingAddress":
			if (p.get("districtCodee") == null) {
				return status("Please select a valid district.", false);
			}
			JSONObject address = new JSONObject();
			for (String field : new String[] { "addressLine1", "addressLine2", "addressLine3", "city", "districtCodee" }) {
				String value = p.get(field);
				address.put(field, value == null || value.isEmpty() ? JSONObject.NULL : value);
			}
			number.put("billAddress", address);
			return status("Billing address updated.", true);
		case "getOnlinePaymentDetails":
			return new JSONObject().put("Package Name", number.getString("package")).put("Payable Value",
					number.getString("outstanding"));
		case "getPrepaidBalance":
			if (!number.has("prepaidBalance")) {
				return new JSONObject().put("Balance", "Not a prepaid number");
			}
			return new JSONObject().put("Main Balance", "Rs. " + number.getString("prepaidBalance"))
					.put("Active Packages", number.optString("activePackages", "None"));
		case "activatePackages":
			return activatePackage(number, p.get("pkgCode"));
		case "checkVasStatus":
			return common(number.getJSONObject("vas"));
		case "activateVas":
		case "deactivateVas":
			String vasId = p.get("vasId");
			if (!number.getJSONObject("vas").has(vasId)) {
				return common("Unknown service.");
			}
			boolean on = service.equals("activateVas");
			number.getJSONObject("vas").put(vasId, on);
			return common(seed.getJSONObject("vasNames").getString(vasId) + (on ? " activated." : " deactivated."));
		case "listNewsProvidersWithStatus":
			JSONArray providers = seed.getJSONArray("newsProviders");
			JSONArray list = new JSONArray();
			for (int i = 0; i < providers.length(); i++) {
				String id = providers.getJSONObject(i).getString("id");
				list.put(new JSONObject().put("active", number.getJSONObject("news").has(id)).put("serviceProviderId", id)
						.put("serviceProviderName", providers.getJSONObject(i).getString("name")));
			}
			return list;
		case "subscribeTo":
			String type = p.get("subsType");
			if (!knownProvider(p.get("serviceProviderId")) || !("DAILY".equals(type) || "MONTHLY".equals(type))) {
				return common(false);
			}
			number.getJSONObject("news").put(p.get("serviceProviderId"), type);
			return common(true);
		case "unSubscribeFrom":
			return common(number.getJSONObject("news").remove(p.get("serviceProviderId")) != null);
		default:
			return null;
		}
	}

	private boolean knownProvider(String id) throws JSONException {
		JSONArray providers = seed.getJSONArray("newsProviders");
		for (int i = 0; i < providers.length(); i++) {
			if (providers.getJSONObject(i).getString("id").equals(id)) {
				return true;
			}
		}
		return false;
	}

	private JSONObject activatePackage(JSONObject number, String code) throws JSONException {
		JSONObject packages = seed.getJSONObject("prepaidPackages");
		if (code == null || !packages.has(code)) {
			return common("Unknown package.");
		}
		if (!number.has("prepaidBalance")) {
			return common("Packages can only be activated on a prepaid number.");
		}
		BigDecimal balance = new BigDecimal(number.getString("prepaidBalance"));
		BigDecimal price = new BigDecimal(packages.getString(code));
		if (balance.compareTo(price) < 0) {
			return common("Insufficient balance to activate " + code + ".");
		}
		number.put("prepaidBalance", balance.subtract(price).setScale(2).toPlainString());
		String active = number.optString("activePackages", "");
		number.put("activePackages", active.isEmpty() ? code : active + ", " + code);
		return common("Package " + code + " has been activated.");
	}

	/**
	 * Records a paid amount against the number's bill.
	 */
	private void recordPayment(JSONObject number, BigDecimal amount) throws JSONException {
		BigDecimal outstanding = new BigDecimal(number.getString("outstanding")).subtract(amount);
		number.put("outstanding", outstanding.max(BigDecimal.ZERO).setScale(2).toPlainString());
		number.getJSONArray("payments").put(new JSONObject().put("payDate", java.time.LocalDate.now().toString())
				.put("payamount", amount.setScale(2).toPlainString()));
	}

	private JSONObject payByMCash(Map<String, String> p) throws JSONException {
		JSONObject number = numbers.optJSONObject(p.get("accNumber") == null ? "" : p.get("accNumber"));
		JSONObject payer = numbers.optJSONObject(p.get("mobileNo") == null ? "" : p.get("mobileNo"));
		JSONObject mcash = payer == null ? null : payer.optJSONObject("mcash");
		String reply;
		if (number == null || mcash == null) {
			reply = "No mCash account for " + p.get("mobileNo") + ".";
		} else if (!mcash.getString("pin").equals(p.get("pinNumber"))) {
			reply = "Invalid mCash PIN.";
		} else {
			BigDecimal amount = new BigDecimal(p.get("amount"));
			BigDecimal balance = new BigDecimal(mcash.getString("balance"));
			if (balance.compareTo(amount) < 0) {
				reply = "Insufficient mCash balance.";
			} else {
				mcash.put("balance", balance.subtract(amount).setScale(2).toPlainString());
				recordPayment(number, amount);
				reply = "Payment of Rs. " + amount.setScale(2).toPlainString() + " to " + p.get("accNumber")
						+ " was successful.";
			}
		}
		log("mCash " + p.get("mobileNo") + ": " + reply);
		return new JSONObject().put("replyMsgs", new JSONArray().put(new JSONObject().put("replyMsg", reply)));
	}

	private Object cardPay(Map<String, String> p) throws JSONException {
		JSONObject number = numbers.optJSONObject(p.get("mobile") == null ? "" : p.get("mobile"));
		if (number == null) {
			return null;
		}
		String id = "T" + (100000 + cardPayments.size());
		cardPayments.put(id, new JSONObject().put("mobile", p.get("mobile")).put("amount", p.get("amount")));
		return new JSONObject().put("transactionID", id).put("companyCode", "EVVATEC").put("paraString",
				"mobile=" + p.get("mobile") + ";amount=" + p.get("amount") + ";package=" + p.get("Package Name"));
	}

	/**
	 * The gateway page the app opens in a browser: the card is charged and the bill paid.
	 */
	private Object completeCardPayment(String transactionId) throws JSONException {
		JSONObject payment = transactionId == null ? null : cardPayments.remove(transactionId);
		if (payment == null) {
			return "<html><body>Unknown or completed transaction.</body></html>";
		}
		recordPayment(numbers.getJSONObject(payment.getString("mobile")), new BigDecimal(payment.getString("amount")));
		return "<html><body>Payment " + transactionId + " completed.</body></html>";
	}

	/**
	 * The number's bill summary as a one-page PDF.
	 */
	private Object ebill(String mobile) throws JSONException {
		JSONObject number = mobile == null ? null : numbers.optJSONObject(mobile);
		if (number == null) {
			return null;
		}
		StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 16 TL (Evvatec e-bill for " + mobile + ") Tj");
		JSONObject bill = number.getJSONObject("billSummary");
		for (Iterator<String> keys = bill.keys(); keys.hasNext();) {
			String key = keys.next();
			text.append(" T* (").append(key).append(": ").append(bill.getString(key)).append(") Tj");
		}
		text.append(" ET");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
				.append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * A 48 x 48 PNG in the device's colour.
	 */
	private Object deviceImage(String deviceId) throws JSONException, IOException {
		JSONArray all = seed.getJSONArray("devices");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("deviceId").equals(deviceId)) {
				int rgb = Integer.parseInt(all.getJSONObject(i).getString("color"), 16);
				return png(48, 48, rgb);
			}
		}
		return null;
	}

	private static byte[] png(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < height; y++) {
				z.write(0);
				for (int x = 0; x < width; x++) {
					z.write(rgb >> 16);
					z.write(rgb >> 8);
					z.write(rgb);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		writeInt(header, width);
		writeInt(header, height);
		header.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		writeInt(out, data.length);
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		out.write(name);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}
}
