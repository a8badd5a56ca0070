/*
 * Static helpers behind the app's self-service screens. Each service call builds a string map in
 * which the "request.url" entry names the endpoint and the other entries carry the request fields,
 * then hands it to one of the WebUtils senders. It reads the response body as text or JSON and
 * returns it as a raw string, a model list, a map, an array or a single field. Read and parse
 * failures are turned into SelfcareError, each call with its own message. Besides the service
 * calls there is form-field validation through checkFields and its regex patterns, three
 * fixed-title dialogs, currency and padding helpers, and an encoder/decoder pair for a
 * "key|value;" text format. The only shared state read here is the GlobalVariableManager entries
 * "selected_account" and "userName".
 */
package com.evvatec.selfcare.mobile.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.CheckBox;

import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.model.DeviceDetails;
import com.evvatec.selfcare.mobile.model.LayerProperties;
import com.evvatec.selfcare.mobile.model.NewsAlert;
import com.evvatec.selfcare.mobile.model.NewsItem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state; every member is static, and the patterns and sizes below are final
 * constants shared by all callers.
 */
public class Utility {
	
	
	/**
	 * Sent unchanged as the "media" field of every payByMCash request.
	 */
	public final static String MCASH_MEDIA = "USSD";
	
	public static final Pattern emailPattern = Pattern.compile(
			"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
			Pattern.CASE_INSENSITIVE);
	
	/**
	 * Matches a single listed symbol or any digit anywhere. A name check using find() therefore
	 * rejects "Anne2" as well as "Anne&Bob".
	 */
	public static final Pattern specialCharPattern = Pattern.compile("[$&+,:;=?@#0-9\\*|!]");
	
	/**
	 * Digits (possibly none), one dot, then exactly two digits. "12.50" and ".50" pass; "12.5" and
	 * "1,200.00" fail.
	 */
	public static final Pattern curruncyPattern = Pattern.compile("^[0-9]*\\.[0-9]{2}$");
	
	
	/**
	 * Upper length limits that checkFields applies after its emptiness and format checks: name 45,
	 * message 500, email 25 characters. An over-long value adds the length message to any message
	 * already found.
	 */
	private final static int FEEDBACK_NAME_SIZE = 45;
	
	private final static int FEEDBACK_MESSAGE_SIZE = 500;
	
	private final static int FEEDBACK_EMAIL_SIZE = 25;
	
	/**
	 * Type codes 1 to 5 pick the validation branch in checkFields; any other value makes
	 * checkFields return an empty string.
	 */
	public final static int FEEDBACK_USER_NAME_TYPE = 1;
	
	public final static int EMAIL_TYPE = 2;
	
	public final static int FEEDBACK_MESSAGE_TYPE = 3; 
	
	public final static int CURRUNCY_TYPE = 4;
	
	public final static int PIN_TYPE = 5;
	
	/**
	 * Exactly four ASCII-or-Unicode digits and nothing else, so "1234" passes while "123" and
	 * "12345" fail.
	 */
	public final static Pattern pintPattern = Pattern.compile("^\\d{4}$");
	
	/**
	 * Asks the non-secure layer service for the children of parentId and returns the raw response
	 * text; getLayerProperties turns that text into objects. The nested format first yields
	 * "layerService/getChildren" and then places it into the base path.
	 */
	public static String getChildLayers(Context context, String parentId) throws SelfcareError{
		String layerAccessUrl = MessageFormat.format(
							"https://selfcare-api.example/rest/SelfcareMobile/NonSecure/{0}",
							MessageFormat.format("layerService/{0}", "getChildren"));
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("request.url", layerAccessUrl);
		params.put("id", parentId);
		// The selected account is optional: when GlobalVariableManager has no "selected_account",
		// the request carries only the URL and the id.
		String mobile = (String) GlobalVariableManager.getInstance().get("selected_account");
		if(mobile != null){
			params.put("mobile", (String)GlobalVariableManager.getInstance().get("selected_account"));
		}
		
		HttpResponse response = WebUtils.sendJsonRequestWithoutToken(context, params);
		HttpEntity entity = response.getEntity();
		// A read failure becomes a SelfcareError built from the failure's message and its cause,
		// not from the failure itself.
		try {
			return getStringFromInputStream(entity.getContent());
		} catch (Exception e) {
			throw new SelfcareError(e.getMessage(), e.getCause());
		}
	}
	
	/**
	 * Encodes the string as UTF-8 into an in-memory stream so text already held in memory can go
	 * through the stream-based JSON readers, as getNewsItems does. Any failure, including a null
	 * argument, surfaces as SelfcareError.
	 */
	public static InputStream getInputStream(String string) throws SelfcareError{
		InputStream is;
		try {
			is = new ByteArrayInputStream(string.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new SelfcareError("Error while reading message from the server.", e);
		}
		return is;
	}
	
	/**
	 * Reads the stream line by line through an 8-character buffer and appends "\n" after every
	 * line. As a result "\r\n" endings become "\n", non-empty input always ends with a newline,
	 * and an empty stream gives "". The stream is not closed here; the caller owns it.
	 */
	public static String getStringFromInputStream(InputStream is) throws SelfcareError {
 
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
 
		String line;
		try {
 
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"),8);
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
 
		} catch (Exception e) {
			// The new error keeps only the cause of the read failure, so the failure's own type
			// and message are not attached.
			throw new SelfcareError("Error while reading message from the server.", e.getCause());
		}
 
		return sb.toString();
	}
	
	/**
	 * Expects a JSON array of objects with id, layoutThemeId (int), level (int), name and
	 * parentId. The whole parse happens inside one try, so a single bad or missing field aborts
	 * with SelfcareError and no partial list is returned. An empty array gives an empty list.
	 */
	public static ArrayList<LayerProperties> getLayerProperties(String json) throws SelfcareError{
		ArrayList<LayerProperties> prop = new ArrayList<LayerProperties>();
		try {
			JSONArray jarr = new JSONArray(json);
			int length = jarr.length();
			JSONObject jobj;
			LayerProperties lprop;
			for(int index = 0; index < length; ++index){
				jobj = jarr.getJSONObject(index);
				lprop = new LayerProperties();
				lprop.setId(jobj.getString("id"));
				lprop.setLayoutId(jobj.getInt("layoutThemeId"));
				lprop.setLevel(jobj.getInt("level"));
				lprop.setName(jobj.getString("name"));
				lprop.setParentId(jobj.getString("parentId"));
				prop.add(lprop);
			}
		} catch (Exception e) {
			throw new SelfcareError("Error while reading message from the server.", e);
		}
		return prop;
	}
	
	/**
	 * Looks up the primary mobile number for a user name through the secure service and returns
	 * the response's "mobile" field. A missing field or a bad body becomes SelfcareError.
	 */
	public static String getPrimaryNumber(String userId, Context context) throws SelfcareError{
		Map<String, String> params = new HashMap<String, String>();
		String uri = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
										  MessageFormat.format("genInfoService/{0}", 
										  "getPrimaryNumber"));
		params.put("request.url", uri);
		params.put("userName", userId);
		HttpResponse resp = WebUtils.sendJsonRequest(context, params);
		try {
			JSONObject jobj = new JSONObject(Utility.getStringFromInputStream(resp.getEntity().getContent()));
			return jobj.getString("mobile");
		} catch (Exception e) {
			throw new SelfcareError("Error while reading message from the server.", e);
		}
	}
	
	
	
	/**
	 * Shows a one-button dialog titled "Error!". The context must be able to host a dialog window,
	 * as an Activity can. The call returns right away, without waiting for the user.
	 */
	public static void showErrorDialog(String message, Context context) {
		new AlertDialog.Builder(context)
					   .setTitle("Error!")
					   .setMessage(message)
					   .setPositiveButton("Ok", 
							   new DialogInterface.OnClickListener() {
						
						// The button only cancels the dialog; no callback reaches the caller, so
						// code after the call cannot tell when it was dismissed.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					  .create()
					  .show();
		
	}
	
	/**
	 * Same as showErrorDialog except for the title text.
	 */
	public static void showWarningDialog(String message, Context context) {
		new AlertDialog.Builder(context)
				   .setTitle("Warnning!")
				   .setMessage(message)
				   .setPositiveButton("Ok", 
						   new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				  .create()
				  .show();
	}
	
	/**
	 * Same as showErrorDialog except for the title "Alert!".
	 */
	public static void showAlertDialog(String message, Context context) {
		new AlertDialog.Builder(context)
				   .setTitle("Alert!")
				   .setMessage(message)
				   .setPositiveButton("Ok", 
						   new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				  .create()
				  .show();
	}
	
	/**
	 * Takes longitude before latitude, but the query places latitude in myLat ({0}) and longitude
	 * in myLon ({1}). Both coordinates pass through Double.toString so MessageFormat inserts plain
	 * text instead of applying its locale number formatting, which could add grouping or round to
	 * three decimals. A null Double throws on unboxing before any request is sent. Radius and
	 * result count are fixed in the query, and the raw body text is returned.
	 */
	public static String getBranchLocations(Context context, Double longitude, Double latitude) throws SelfcareError {
		String branchAccessUrl = MessageFormat.format("https://selfcare-api.example/rest/evvatecLocations/nearest/nearestEvvatecLocations?type=MBR&distance=500&count=1000&myLat={0}&myLon={1}", Double.toString(latitude), Double.toString(longitude));
		HttpResponse response = WebUtils.sendHttpGetForUrl(context, branchAccessUrl);
		HttpEntity entity = response.getEntity();
		try {
			return getStringFromInputStream(entity.getContent());
		} catch (Exception e) {
			throw new SelfcareError(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the raw device list text for a category; pass it to getDeviceList to build objects,
	 * and then to loadDeviceImageMap for their pictures.
	 */
	public static String getDeviceByCategory(Context context, String category) throws SelfcareError{
		String deviceUrl = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/NonSecure/{0}",MessageFormat.format("deviceManagerService/{0}","getDeviceByCategory"));
		Map<String, String> params = new HashMap<String, String>();
		params.put("request.url", deviceUrl);
		params.put("category", category);
		
		HttpResponse hr = WebUtils.sendJsonRequestWithoutToken(context, params);
		HttpEntity entity = hr.getEntity();
		
		try {
			return getStringFromInputStream(entity.getContent());
		} catch (Exception e) {
			throw new SelfcareError(e.getMessage(), e);
		}
	}
	
	/**
	 * Each array element must have deviceId, description, deviceName, imageId and a numeric price.
	 * Any failure aborts the whole list with SelfcareError. Price goes through org.json's
	 * getDouble, which also accepts numeric strings.
	 */
	public static ArrayList<DeviceDetails> getDeviceList(String json) throws SelfcareError {
		ArrayList<DeviceDetails> deviceList = new ArrayList<DeviceDetails>();
		try {
			JSONArray jarr = new JSONArray(json);
			int length = jarr.length();
			JSONObject jobj;
			DeviceDetails device;
			for(int index = 0; index < length; ++index){
				jobj = jarr.getJSONObject(index);
				device = new DeviceDetails();
				device.setDeviceId(jobj.getString("deviceId"));
				device.setDescription(jobj.getString("description"));
				device.setDeviceName(jobj.getString("deviceName"));
				device.setImageId(jobj.getString("imageId"));
				device.setPrice(jobj.getDouble("price"));
				deviceList.add(device);
			}
		} catch (Exception e) {
			throw new SelfcareError("Error while reading message from the server.", e);
		}
		
		return deviceList;
	}
	
	/**
	 * Returns every field of the package-info object as a string keyed by its JSON name, except
	 * "connectionType". That field must still be present and readable as an int.
	 */
	public static Map<String, String> getPackageInfo(Context context, 
													 String mobile) throws SelfcareError{
		String packageInfoUrl = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
													 MessageFormat.format("genInfoService/{0}", 
													 "getPackageInfo"));
		Map<String, String> params = new HashMap<String, String>();
		params.put("request.url", packageInfoUrl);
		params.put("mobile", mobile);
		
		HttpResponse response = WebUtils.sendJsonRequest(context, params);
		
		Map<String, String> responseVals = new HashMap<String, String>();
		try {
			String key;
			JSONObject jobj = 
					WebUtils.getJSONobject(response.getEntity().getContent());
			
			// fails the request when the connection type is missing or not a number
			jobj.getInt("connectionType");
			// Results go into a HashMap, so the server's key order is not kept; callers that
			// display these values pick their own order.
			Iterator<String> itr = jobj.keys();
			while(itr.hasNext()){
				key = itr.next();
				if(key.compareTo("connectionType") != 0){
					responseVals.put(key,
							 jobj.getString(key));
				}
			}
		} catch (JSONException e) {
			throw new SelfcareError("Error while reading message from server",e);
		} catch (IllegalStateException e) {
			throw new SelfcareError("Error while reading message from server",e);
		} catch (IOException e) {
			throw new SelfcareError("Error while reading message from server",e);
		}
		
		return responseVals;
		
	}
	
	/**
	 * Each of the six named arrays must be present, because getJSONArray throws when a key is
	 * missing and the whole call then fails. Only non-empty arrays are put in the result, under
	 * the same label. If "SMS Usage" is [], for example, the map simply has no "SMS Usage" key,
	 * and callers must allow for absent keys.
	 */
	public static Map<String, String[]> getUsageInfo(Context context, 
													 String mobileNumber) throws SelfcareError{
		Map<String, String[]> response = new HashMap<String, String[]>();
		String usageUrl = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
											   MessageFormat.format("genInfoService/{0}", 
											   "getUsage"));
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("request.url", usageUrl);
		params.put("mobile", mobileNumber);
		HttpResponse responseContent = WebUtils.sendJsonRequest(context, params);
		try {
			JSONObject jobj = WebUtils.getJSONobject(responseContent.getEntity().getContent());
			JSONArray jarr = jobj.getJSONArray("Data Usage (MB)");
			
			if(jarr.length() > 0)
				response.put("Data Usage (MB)",
							 jsonArrtoStringArr(jarr));
			
			jarr = jobj.getJSONArray("Voice Usage (Minutes)");
			
			if(jarr.length() > 0)
				response.put("Voice Usage (Minutes)",
							 jsonArrtoStringArr(jarr));
			
			jarr = jobj.getJSONArray("SMS Usage");
			
			if(jarr.length() > 0)
				response.put("SMS Usage",
						 jsonArrtoStringArr(jarr));
			
			jarr = jobj.getJSONArray("MMS Usage");
			
			if(jarr.length() > 0)
				response.put("MMS Usage",
						 jsonArrtoStringArr(jarr));
			
			jarr = jobj.getJSONArray("Late night Usage (MB)");
			
			
			if(jarr.length() > 0)
				response.put("Late night Usage (MB)",
						 jsonArrtoStringArr(jarr));
			
			jarr = jobj.getJSONArray("Limit Exceeded Data Usage (MB)");
			
			
			if(jarr.length() > 0)
				response.put("Limit Exceeded Data Usage (MB)",
							jsonArrtoStringArr(jarr));
		} catch (JSONException e) {
			throw new SelfcareError("Error while reading message from server",e);
		} catch (IllegalStateException e) {
			throw new SelfcareError("Error while reading message from server",e);
		} catch (IOException e) {
			throw new SelfcareError("Error while reading message from server",e);
		}
		
		return response;
	}
	
	/**
	 * Copies each element through getString, so numbers come back as their text form. The array
	 * keeps the JSON array's length and order.
	 */
	private static String[] jsonArrtoStringArr(JSONArray jarr) throws JSONException{
		String[] sarr = new String[jarr.length()];
		
		for(int index = 0, length = jarr.length(); index < length; ++index){
			sarr[index] = jarr.getString(index);
		}
		
		return sarr;
	}
	
	/**
	 * Copies every top-level field of the bill summary as a string into a LinkedHashMap, so the
	 * result keeps the order in which jobj.keys() yields them. The bill type is always sent as
	 * "MOBILE".
	 */
	public static Map<String, String> getBillSummery(Context context, 
													 String mobileNumber) throws SelfcareError{
		Map<String, String> bill = new LinkedHashMap<String, String>();
		Map<String, String> params = new HashMap<String, String>();
		String reqUrl = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
											 MessageFormat.format("genInfoService/{0}", 
											 "getBillSummery"));
		
		params.put("request.url", reqUrl);
		params.put("mobile", mobileNumber);
		params.put("billType", "MOBILE");
		
		try {
			// Unlike most calls here, the send itself sits inside the try, so
			// IllegalStateException or IOException raised while sending also become the read-error
			// SelfcareError.
			HttpResponse response = WebUtils.sendJsonRequest(context, params);
			JSONObject jobj = WebUtils.getJSONobject(response.getEntity().getContent());
			String key;
			Iterator<String> itr = jobj.keys();
			while(itr.hasNext()){
				key = itr.next();
				bill.put(key,
						 jobj.getString(key));
			}
		} catch (JSONException e) {
			throw new SelfcareError("Error while reading message from server",e);
		} catch (IllegalStateException e) {
			throw new SelfcareError("Error while reading message from server",e);
		} catch (IOException e) {
			throw new SelfcareError("Error while reading message from server",e);
		}
		
		return bill;
	}
	
	/**
	 * Stores feedback through the non-secure service and returns the boolean "commonResponse" from
	 * the reply. The send and the parse share one catch-all, so any failure, including one during
	 * sending, becomes the same "sending" SelfcareError. Validate the fields first with
	 * checkFields.
	 */
	public static boolean addFeedback(Context context, String mobileNumber, 
									  String name,
									  String email, 
									  String message) throws SelfcareError{
		
		String url = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/NonSecure/{0}", 
										  MessageFormat.format("otherServices/{0}", 
																"storeFeedback"));
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("request.url", url);
		params.put("name", name);
		params.put("mobile", mobileNumber);
		params.put("email", email);
		params.put("message", message);
		
		try {
			HttpResponse response = WebUtils.sendJsonRequestWithoutToken(context, params);
			return WebUtils.getJSONobject(response.getEntity().getContent()).getBoolean("commonResponse");
		} catch (Exception e) {
			throw new SelfcareError("Error while sending message to the server",e);
		} 
		
	}
	
	/**
	 * Returns "" when the value is acceptable, otherwise text from Messages. For the name, email
	 * and message types, an over-long value wraps the earlier message and the length message in
	 * MULTY_ERROR_TEMPLATE, even when the earlier message is "". A 50-character name containing a
	 * digit therefore yields the template filled with FOUND_SPECIAL_CHARACTER and
	 * NAME_INVALID_LENGTH.
	 */
	public static String checkFields(String string, int type){
		String message = "";
		switch (type) {
			case FEEDBACK_USER_NAME_TYPE :
				// isEmpty already covers the compareTo test; both reject only the zero-length
				// string, so a name of spaces passes this check.
				if(string == null || string.isEmpty() || string.compareTo("") == 0){
					message = Messages.EMPTY_USER_NAME;
				}else{
					Matcher macher = specialCharPattern.matcher(string);
					if(macher.find()){
						message = Messages.FOUND_SPECIAL_CHARACTER;
					}
				}
				
				if(string.length() > FEEDBACK_NAME_SIZE)
					message = MessageFormat.format(Messages.MULTY_ERROR_TEMPLATE, message, Messages.NAME_INVALID_LENGTH);
				
				break;
			case EMAIL_TYPE :
				if(string == null || string.isEmpty() || string.compareTo("") == 0){
					message = Messages.EMPTY_EMAIL;
				} else {
					Matcher matcher = emailPattern.matcher(string);
					// find() acts as a full match here because emailPattern is anchored at both
					// ends.
					if(matcher.find())
						message = "";
					else
						message = Messages.INVALID_EMAIL_ADDRESS;
				}
				
				// The length limit is checked whatever the format result was, so a valid
				// 30-character address still gets EMAIL_INVALID_LENGTH through the template.
				if(string.length() > FEEDBACK_EMAIL_SIZE)
					message = MessageFormat.format(Messages.MULTY_ERROR_TEMPLATE, message, Messages.EMAIL_INVALID_LENGTH);
				
				break;
			case FEEDBACK_MESSAGE_TYPE :
				if(string == null || string.isEmpty() || string.compareTo("") == 0){
					message = Messages.EMPTY_QUERY;
				}
				
				if(string.length() > FEEDBACK_MESSAGE_SIZE)
					message = MessageFormat.format(Messages.MULTY_ERROR_TEMPLATE, message, Messages.MESSAGE_INVAILD_LENGTH);
				
				break;
			case CURRUNCY_TYPE:
				if(string == null || string.isEmpty() || string.compareTo("") == 0){
					message = Messages.EMPTY_AMOUNT;
				}else{
					// A whole amount gets ".00" added before matching, so "150" is checked as
					// "150.00" and passes. "150.5" already has a dot and fails; "1,500" becomes
					// "1,500.00" and fails on the comma. Only the local copy changes; the caller's
					// string is untouched.
					if(string.indexOf(".") == -1)
						string+=".00";
					
					Matcher matcher = curruncyPattern.matcher(string);
					if(matcher.find())
						message = "";
					else
						message = Messages.INVALID_PAYMENT_AMOUNT;
				}
				
				break;
			// After setting its message this case falls through to default, which only breaks, so
			// the result is the same as with its own break.
			case PIN_TYPE :
				if(string == null || string.isEmpty() || string.compareTo("") == 0){
					message = Messages.EMPTY_PIN;
				}else{
					Matcher matcher = pintPattern.matcher(string);
					if(matcher.find())
						message = "";
					else
						message = Messages.INVALID_PIN;
				}
			default:
				break;
		}
		return message;
	}
	
	/**
	 * Parses news text already held in memory by streaming it through getInputStream into
	 * WebUtils.getJSONArray. Each element needs "topic" and "details". The first element that
	 * fails aborts the whole call with SelfcareError, so no partial list is returned.
	 */
	public static ArrayList<NewsItem> getNewsItems(String json) throws SelfcareError{
		JSONArray jarr = WebUtils.getJSONArray(Utility.getInputStream(json));
			ArrayList<NewsItem> newsList = new ArrayList<NewsItem>();
			int size = jarr.length();
			JSONObject jobj;
			NewsItem news;
			for(int index = 0; index < size; ++index)
				try{ 
					jobj = jarr.getJSONObject(index);
					news = new NewsItem();
					news.setTopic(jobj.getString("topic"));
					news.setDetails(jobj.getString("details"));
					newsList.add(news);
				}catch (Exception e){
					throw new SelfcareError("Un supported message from server",e);
				}
		return newsList;
	}
	
	/**
	 * Returns null when the array is empty, and also when a NullPointerException is swallowed
	 * below, so callers must check for null. Otherwise it returns payDate mapped to the amount
	 * formatted with two decimals in the default locale; "1500" becomes "1500.00" and "99.5"
	 * becomes "99.50". A repeated payDate overwrites the earlier amount but keeps the earlier
	 * position in the LinkedHashMap. A payamount that is not a number throws
	 * NumberFormatException, which is not among the caught types.
	 */
	public static Map<String, String> getPaymentHistory(Context context, String mobile) throws SelfcareError{
		Map<String, String> paymentHis = null;
		Map<String, String> params = new HashMap<String, String>();
		String url = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
										  MessageFormat.format("genInfoService/{0}","getPaymentHistory"));
		params.put("request.url", url);
		params.put("mobile", mobile);
		HttpResponse response = WebUtils.sendJsonRequest(context, params);
		try {
			JSONArray jarr = WebUtils.getJSONArray(response.getEntity().getContent());
			int index = 0, length = jarr.length();
			
			if(length > 0){
				paymentHis = new LinkedHashMap<String, String>();
				JSONObject jobj;
				for(;index < length; ++index){
					jobj= jarr.getJSONObject(index);
					paymentHis.put(jobj.getString("payDate"),
								   String.format("%.2f",Float.parseFloat(jobj.getString("payamount"))));
				}
			}
		} catch(NullPointerException e) {
			//ignore a null enttiy
		}catch (IllegalStateException e) {
			throw new SelfcareError("Un supported message from server", e);
		} catch (IOException e) {
			throw new SelfcareError("Un supported message from server", e);
		} catch (JSONException e) {
			throw new SelfcareError("Un supported message from server", e);
		}
		
		return paymentHis;
	}
	
	/**
	 * Builds one NewsAlert per array element, in array order, with the "active" flag and the
	 * provider id and name. The array length equals the JSON array length, so an empty reply gives
	 * an empty array rather than null. Any failure aborts the whole call.
	 */
	public static NewsAlert[] getNewsAlerts(Context context, 
											String mobile) throws SelfcareError{
		Map<String, String> params = new HashMap<String, String>();
		String uri = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
										  MessageFormat.format("newsService/{0}", "listNewsProvidersWithStatus"));
		
		params.put("request.url", uri);
		params.put("mobile", mobile);
		
		HttpResponse response = WebUtils.sendJsonRequest(context, params);
		try {
			JSONArray jarr = WebUtils.getJSONArray(response.getEntity().getContent());
			int size = jarr.length();
			NewsAlert[] alerts = new NewsAlert[size];
			JSONObject jobj;
			for(int index = 0; index < size; ++index){
				jobj = jarr.getJSONObject(index);
				alerts[index] = new NewsAlert();
				alerts[index].setActive(jobj.getBoolean("active"));
				alerts[index].setProviderId(jobj.getString("serviceProviderId"));
				alerts[index].setProviderName(jobj.getString("serviceProviderName"));
			}
			
			return alerts;
		} catch (Exception e) {
			throw new SelfcareError("Un supported message from server", e);
		}
		
	}
	
	/**
	 * Subscribes the mobile number to a news provider with the given subscription type. The
	 * boolean result is the reply's "commonResponse", which org.json also accepts as the strings
	 * "true" or "false".
	 */
	public static boolean subscribeTo(String mobile,
									  String providerId,
									  String type,
									  Context context) throws SelfcareError{
		Map<String, String> params = new HashMap<String, String>();
		String uri = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
										  MessageFormat.format("newsService/{0}", "subscribeTo"));
		params.put("request.url", uri);
		params.put("mobile", mobile);
		params.put("serviceProviderId", providerId);
		params.put("subsType", type);
		
		HttpResponse response = WebUtils.sendJsonRequest(context, params);
		
		try {
			return new JSONObject(Utility.getStringFromInputStream(response.getEntity().getContent())).getBoolean("commonResponse");
		} catch (Exception e) {
			throw new SelfcareError("Un supported message from server", e);
		}
	}

	/**
	 * Counterpart of subscribeTo; it sends no subscription type and returns the same
	 * "commonResponse" boolean.
	 */
	public static boolean unSubscribeFrom(String mobile,
										  String providerId,
										  Context context) throws SelfcareError{
		Map<String, String> params = new HashMap<String, String>();
		String uri = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
										  MessageFormat.format("newsService/{0}", "unSubscribeFrom"));
 
		params.put("request.url", uri);
		params.put("mobile", mobile);
		params.put("serviceProviderId", providerId);
		
		HttpResponse response = WebUtils.sendJsonRequest(context, params);
		
		try {
			return new JSONObject(Utility.getStringFromInputStream(response.getEntity().getContent())).getBoolean("commonResponse");
		} catch (Exception e) {
			throw new SelfcareError("Un supported message from server", e);
		}
	}
	
	/**
	 * Sends a form-encoded request and saves the body to external storage only when the
	 * Content-Type header equals "application/pdf" exactly. A value with parameters, such as
	 * "application/pdf; charset=…", counts as no bill, and the method returns false. The file name
	 * is the current year-month plus a fixed suffix, so a second download in the same month
	 * overwrites the first. A missing Content-Type header fails on the null header and becomes the
	 * generic "Request failed" error.
	 */
	public static boolean downloadEbill(Context context,
										String mobileNumber) throws SelfcareError{
		boolean isAvailable = false;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("request.url", "https://selfcare-api.example/rest/Ebill/loadEbill.do");
		params.put("mobile", mobileNumber);
		
		try {
			HttpResponse response = WebUtils.sendFormEncodedRequest(context, params);
			
			InputStream io = response.getEntity().getContent();
			
			if(response.getFirstHeader("Content-Type").getValue().compareTo("application/pdf") == 0){
				String billName = new SimpleDateFormat("yyyy-MM").format(Calendar.getInstance().getTime()) + "_evvatec_ebill.pdf";
				File ebill = new File(Environment.getExternalStorageDirectory(), billName);				
	
				// try-with-resources closes the file even if copying fails. The loop writes only
				// the bytes each read returned and stops when read reports end of stream.
				try (FileOutputStream fo = new FileOutputStream(ebill)) {
				    byte[] buffer = new byte[1024];
				    int length;
				    while ((length = io.read(buffer)) > 0) {
				    	fo.write(buffer, 0, length);
				    }
				}
				isAvailable = true;
			}
		} catch (Exception e) {
			// FileNotFoundException, raised when the file cannot be created, gets the storage
			// message; every other failure gets the retry message.
			throw (e instanceof FileNotFoundException)?new SelfcareError("Not enought memory to save E-Bill.", e):new SelfcareError("Request failed. Please try again later.", e);
		}
		
		return isAvailable;
	}
	
	/**
	 * Returns a LinkedHashMap holding, in order: "ebillStatus" as a Boolean (true only when the
	 * server sends 1, false for any other integer), and, only when true, "ebillType" as an Integer
	 * and "ebillEmail" as a String. Callers must cast the values and must not expect the type and
	 * email keys when the status is false.
	 */
	public static Map<String, Object> getEbillInfo(Context context, 
												   String mobile) throws SelfcareError{
		Map<String, Object> returnVals = new LinkedHashMap<String, Object>();
		Map<String, String> params = new HashMap<String, String>();
		String url = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
											  MessageFormat.format("genInfoService/{0}", "getEbillInfo"));
		
		params.put("request.url", url);
		params.put("mobile", mobile);
		
		try {
			HttpResponse response = WebUtils.sendJsonRequest(context, params);
			JSONObject jobj = new JSONObject(getStringFromInputStream(response.getEntity().getContent()));
			
			Boolean b;
			if(jobj.getInt("ebillStatus") == 1){
				b = new Boolean(true);
			}else{
				b = new Boolean(false);
			}
			
			returnVals.put("ebillStatus",b);
			
			if(b){
				Integer type = new Integer(jobj.getInt("ebillType"));
				returnVals.put("ebillType", type);
				returnVals.put("ebillEmail", jobj.getString("ebillEmail"));
			}
		} catch (Exception e) {
			throw new SelfcareError("Cannot retrieve e bill info",e);
		}
		
		return returnVals;
	}
	
	/**
	 * Sends an e-bill settings change and returns the server's "commonResponse" text. The email
	 * field is left out entirely when email is null, not sent as an empty value.
	 */
	public static String changeEbillInfo(Context context, String mobile, String email, String type, String request) throws SelfcareError{
		Map<String, String> params = new HashMap<String, String>();
		String url = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
										  MessageFormat.format("genInfoService/{0}", "saveEbillSettings"));
		
		params.put("request.url", url);
		params.put("mobile", mobile);
		params.put("ebillRequest", request);
		params.put("ebillType",type);
		if(email != null)
			params.put("ebillEmail", email);
		
		HttpResponse httpRes;
		try {
			httpRes = WebUtils.sendJsonRequest(context, params);
			return new JSONObject(getStringFromInputStream(httpRes.getEntity().getContent())).getString("commonResponse");
		} catch (SelfcareError e) {
			throw new SelfcareError("Can not fulfil the ebill service request at the moment.", e.getCause());
		} catch (IllegalStateException e) {
			throw new SelfcareError("Can not identify the message recieved from the network.", e.getCause());
		} catch (IOException e) {
			throw new SelfcareError("Can not read message recieved from the network.", e.getCause());
		} catch (JSONException e) {
			throw new SelfcareError("Can not read message recieved from the network.", e.getCause());
		} 
	}
	
	/**
	 * Returns only "Package Name" and "Payable Value" (keys containing spaces, as the server names
	 * them); both must be present or the call fails.
	 */
	public static Map<String, String> getOnlinePaymentDetails(Context context, String mobileNumber) throws SelfcareError{
		Map<String, String> values = new HashMap<String, String>();
		Map<String, String> params = new HashMap<String, String>();
		String url = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
										  MessageFormat.format("genInfoService/{0}", "getOnlinePaymentDetails")); 
		params.put("request.url", url);
		params.put("mobile", mobileNumber);
		
		
		try {
			HttpResponse response = WebUtils.sendJsonRequest(context, params);
			JSONObject jobj = new JSONObject(getStringFromInputStream(response.getEntity().getContent()));
			
			values.put("Package Name", jobj.getString("Package Name"));
			values.put("Payable Value", jobj.getString("Payable Value"));
			
		} catch (IllegalStateException e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		} catch (JSONException e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		} catch (IOException e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		} 
		
		return values;
		
	}
	
	/**
	 * Sends a form-encoded payment with the mobile number as both the payer and the account
	 * number, the fixed media value and a fixed utility type code. It returns the first reply
	 * message text.
	 */
	public static String payByMCash(Context context, String mobile, String pin, String amount) throws SelfcareError{
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("request.url", "https://selfcare-api.example/rest/MWT/MWTWS/directUtilPaymentCus");
		params.put("amount", amount);
		params.put("mobileNo", mobile);
		params.put("pinNumber", pin);
		params.put("media", MCASH_MEDIA);
		params.put("utilType", "MOBU004814");
		params.put("accNumber", mobile);
		
		
		try {
			HttpResponse response = WebUtils.sendFormEncodedRequest(context, params);
			JSONObject jobj = new JSONObject(getStringFromInputStream(response.getEntity().getContent()));
			String returnVal;
			
			// replyMsgs may come either as an array or as a single object
			try{
				// An empty or missing array throws JSONException here too, which sends control to
				// the single-object path; if that also fails, the outer JSONException handler
				// reports it.
				returnVal = ((JSONObject)jobj.getJSONArray("replyMsgs").get(0)).getString("replyMsg");
			} catch(JSONException e){
				returnVal = jobj.getJSONObject("replyMsgs").getString("replyMsg");
			}
			return returnVal;
		} catch (SelfcareError e){
			throw new SelfcareError(e.getMessage(), e.getCause());
		} catch (IllegalStateException e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		} catch (JSONException e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		} catch (IOException e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		} 
		
	}
	
	/**
	 * Asks the card-payment back end, on a host other than the rest of this class, for the values
	 * needed to start an online card payment. It returns transactionID, companyCode and
	 * paraString; all three must be present.
	 */
	public static Map<String, String> getParaStringForOnlinePayment(Context context, 
																String mobile, 
																String pkgName, 
																String amount) throws SelfcareError{
		Map<String, String> params = new HashMap<String, String>();
		Map<String, String>	retMap = new HashMap<String, String>();
		params.put("request.url", "https://myaccount.example/MyAccountBack/payOnline/cardPay.do");
		params.put("mobile", mobile);
		params.put("amount", amount);
		params.put("Package Name", pkgName);
		
		HttpResponse response = WebUtils.sendFormEncodedRequest(context, params);
		try {
			JSONObject jobj = new JSONObject(getStringFromInputStream(response.getEntity().getContent()));
			retMap.put("transactionID", jobj.getString("transactionID"));
			retMap.put("companyCode", jobj.getString("companyCode"));
			retMap.put("paraString", jobj.getString("paraString"));
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.",e);
		}
		
		return retMap;
	}
	
	/**
	 * Loads district.properties from the app's assets on every call and returns the value for key,
	 * or null when the key is absent. An I/O failure prints the stack trace and throws a
	 * SelfcareError that carries no cause.
	 */
	public static String getDistrictProperty(Context context, String key) throws SelfcareError{
		Properties prop = new Properties();
		AssetManager assets = context.getAssets();
		try (InputStream districtIo = assets.open("district.properties")) {
			prop.load(districtIo);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SelfcareError("Opperation Failed.");
		}
		
		return (String)prop.get(key);
	}
	
	/**
	 * Looks up district in district.properties before sending, so an unknown key sends a null
	 * "districtCodee". Returns {commonResponse, "true"/"false" from profileManageStatus}. On any
	 * read or parse failure it does not throw: element 0 becomes the fixed "not updated" text,
	 * even if commonResponse was already read, and element 1 stays null.
	 */
	public static String[] updateBillAddress(Context context,
										   String mobile,
										   String addL1, 
										   String addL2,
										   String addL3,
										   String district,
										   String city) throws SelfcareError{
																				   
		Map<String, String> params = new HashMap<String, String>();
		String url = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}",
										  MessageFormat.format("genInfoService/{0}", 
										  "changeBillingAddress"));
		
		String distCode = getDistrictProperty(context, district);
		
		
		params.put("request.url", url);
		params.put("mobile", mobile);
		params.put("addressLine1", addL1);
		params.put("addressLine2", addL2);
		params.put("addressLine3", addL3);
		params.put("city", city);
		params.put("districtCodee", distCode);
		
		HttpResponse resp = WebUtils.sendJsonRequest(context, params);
		
		String[] respMessage = new String[2];
		try {
			JSONObject jobj = new JSONObject(getStringFromInputStream(resp.getEntity().getContent()));
			respMessage[0] = jobj.getString("commonResponse");
			respMessage[1] = Boolean.toString(jobj.getBoolean("profileManageStatus"));
		} catch (Exception e) {
			respMessage[0] = "Address did not updated.";
		}
		
		return respMessage;
	}
	
	/**
	 * Sends the old password, the new password and its retype unchanged; nothing here compares
	 * them. The server's "commonResponse" text is returned.
	 */
	public static String changePassword(Context context,
										String userName, 
										String oldPwd, 
										String newPwd, 
										String retypePwd) throws SelfcareError{
		String url = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
										  MessageFormat.format("genInfoService/{0}", 
										  "updatePassword"));
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("request.url", url);
		params.put("old_password", oldPwd);
		params.put("new_password", newPwd);
		params.put("new_retype_password", retypePwd);
		params.put("userName", userName);
		
		HttpResponse resp = WebUtils.sendJsonRequest(context, params);
		try {
			return new JSONObject(getStringFromInputStream(resp.getEntity().getContent())).getString("commonResponse");
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		}
		
	}
	
	/**
	 * Reads "commonResponse" as a JSON object of VAS id to boolean status. Any value that is not a
	 * boolean aborts the whole call, and the HashMap does not keep the server's order.
	 */
	public static Map<String, Boolean> getVasStatusLIst(Context context,
													  String mobileNumber) throws SelfcareError{
		Map<String, String> params = new HashMap<String, String>();
		Map<String, Boolean> vas =  new HashMap<String, Boolean>();
						
		String url =  MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
						  MessageFormat.format("vasService/{0}", "checkVasStatus"));
		
		params.put("request.url", url);
		params.put("mobile", mobileNumber);
		
		HttpResponse response = WebUtils.sendJsonRequest(context, params);
		
		try {
			JSONObject settings = new JSONObject(getStringFromInputStream(response.getEntity().getContent())).getJSONObject("commonResponse");
			String key;
			Iterator<String> iter = settings.keys();
			while(iter.hasNext()){
				key = iter.next();
				Boolean value = settings.getBoolean(key);
				vas.put(key, value);
			}
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		}
		
		return vas;
	}
	
	/**
	 * Returns the server's "commonResponse" text for the activation; deactivateVas is the same
	 * request sent to the other endpoint.
	 */
	public static String activateVas(Context context,
								  String mobileNumber,
								  String vasId) throws SelfcareError{
		Map<String, String> params = new HashMap<String, String>();
		String message;
						
		String url =  MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
						  MessageFormat.format("vasService/{0}", "activateVas"));
		
		params.put("request.url", url);
		params.put("mobile", mobileNumber);
		params.put("vasId", vasId);
		HttpResponse response = WebUtils.sendJsonRequest(context, params);
		
		try {
			message = new JSONObject(getStringFromInputStream(response.getEntity().getContent())).getString("commonResponse");
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		}
		
		return message;
	}
	
	public static String deactivateVas(Context context,
									 String mobileNumber,
									 String vasId) throws SelfcareError{
		Map<String, String> params = new HashMap<String, String>();
		String message;
						
		String url =  MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
						  MessageFormat.format("vasService/{0}", "deactivateVas"));
		
		params.put("request.url", url);
		params.put("mobile", mobileNumber);
		params.put("vasId", vasId);
		HttpResponse response = WebUtils.sendJsonRequest(context, params);
		
		try {
			message = new JSONObject(getStringFromInputStream(response.getEntity().getContent())).getString("commonResponse");
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		}
		
		return message;
	}
	
	/**
	 * Adds "request.url" into the caller's own map, so the map is changed after the call. The
	 * reply becomes {commonResponse, "true"/"false" from profileManageStatus}.
	 */
	public static String[] registerUser(Context context, Map<String, String> params) throws SelfcareError{
		params.put("request.url", "https://selfcare-api.example/rest/register/manageClientService/registerUser");
					
		HttpResponse response = WebUtils.sendJsonRequestWithoutToken(context, params);
		String[] message = new String[2];
		try {
			JSONObject jobj = new JSONObject(getStringFromInputStream(response.getEntity().getContent()));
			message[0] = jobj.getString("commonResponse");
			message[1] = Boolean.toString(jobj.getBoolean("profileManageStatus"));
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		}
		
		return message;
		
	}
	
	/**
	 * Adds "request.url" and "userName" into the caller's map. "userName" must already be set in
	 * GlobalVariableManager; if it is absent, toString throws NullPointerException before any
	 * request, outside the try.
	 */
	public static String[] updateUser(Context context, Map<String, String> params) throws SelfcareError{
		String uri = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}",
										  MessageFormat.format("manageClientService/{0}", 
										  "updateUser"));
		
		params.put("request.url", uri);
		params.put("userName", GlobalVariableManager.getInstance().get("userName").toString());
		
		HttpResponse response = WebUtils.sendJsonRequest(context, params);
		String[] message = new String[2];
		try {
			JSONObject jobj = new JSONObject(getStringFromInputStream(response.getEntity().getContent()));
			message[0] = jobj.getString("commonResponse");
			message[1] = Boolean.toString(jobj.getBoolean("profileManageStatus"));
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		}
		
		return message;
	}
	
	/**
	 * Links a mobile number to a user account and returns the server's "commonResponse" text.
	 * verifyNumber, deleteNumber and resendVerificationCode use the same userName and mobile
	 * fields.
	 */
	public static String addNumber(Context context, String userId, String mobileNumber) throws SelfcareError{
		Map<String, String> params = new HashMap<String, String>();
		String url = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
											MessageFormat.format("manageClientService/{0}",
											"addNumber"));
		
		params.put("request.url", url);
		params.put("userName", userId);
		params.put("mobile",mobileNumber);
		
		HttpResponse response = WebUtils.sendJsonRequest(context, params);
		try {
			return new JSONObject(getStringFromInputStream(response.getEntity().getContent())).getString("commonResponse");
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		}
	}
	
	/**
	 * Sends the verification code along with the user name and mobile number it applies to, and
	 * returns "commonResponse".
	 */
	public static String verifyNumber(Context context, 
									  String veriCode, 
									  String userId, 
									  String mobile) throws SelfcareError{
		
		String url = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
								  		  MessageFormat.format("manageClientService/{0}", "addNumberVerify"));
		Map<String, String> params = new HashMap<String, String>();
		params.put("request.url", url);
		params.put("userName", userId);
		params.put("mobile", mobile);
		params.put("verificationCode", veriCode);
		
		HttpResponse resp = WebUtils.sendJsonRequest(context, params);
		try {
			return new JSONObject(getStringFromInputStream(resp.getEntity().getContent())).getString("commonResponse");
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		}
 	}
	
	/**
	 * Returns firstName, lastName, email and landNumber; if any of the four is missing, the whole
	 * call fails rather than returning a partial map.
	 */
	public static Map<String, String> getUserInfo(Context context, String userId) throws SelfcareError {
		Map<String, String> retVal = new HashMap<String, String>();
		Map<String, String> params = new HashMap<String, String>();
		String url = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
											MessageFormat.format("manageClientService/{0}", "getUserInfo"));
		params.put("request.url", url);
		params.put("userName", userId);
		
		HttpResponse resp = WebUtils.sendJsonRequest(context, params);
		try {
			JSONObject jobj = new JSONObject(getStringFromInputStream(resp.getEntity().getContent()));
			retVal.put("firstName", jobj.getString("firstName"));
			retVal.put("lastName", jobj.getString("lastName"));
			retVal.put("email", jobj.getString("email"));
			retVal.put("landNumber", jobj.getString("landNumber"));
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		}
		
		return retVal;
	}
	
	/**
	 * Despite the e-bill name, it calls getBillAddressInfo and returns the billing address under
	 * the same keys updateBillAddress sends. "districtCodee" holds the server's code as received,
	 * while updateBillAddress expects a key that it looks up in district.properties.
	 */
	public static Map<String, String> getCurrentEbillInfo(Context context, String mobileNumber) throws SelfcareError{
		Map<String, String> address = new HashMap<String, String>();
		Map<String, String> params = new HashMap<String, String>();
		String url = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
										  MessageFormat.format("genInfoService/{0}", "getBillAddressInfo"));
		params.put("request.url", url);
		params.put("mobile", mobileNumber);
		
		HttpResponse resp = WebUtils.sendJsonRequest(context, params);
		try {
			JSONObject jobj = new JSONObject(getStringFromInputStream(resp.getEntity().getContent()));
			
			address.put("addressLine1", jobj.getString("addressLine1"));
			address.put("addressLine2", jobj.getString("addressLine2"));
			address.put("addressLine3", jobj.getString("addressLine3"));
			address.put("city", jobj.getString("city"));
			address.put("districtCodee", jobj.getString("districtCodee"));
			
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		}
		
		return address;
	}
	
	/**
	 * Unlinks the mobile number from the user and returns "commonResponse".
	 */
	public static String deleteNumber(Context context, String userId, String mobileNumber) throws SelfcareError{
		Map<String, String> params = new HashMap<String, String>();
		String url = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
											MessageFormat.format("manageClientService/{0}",
											"deleteNumber"));
		
		params.put("request.url", url);
		params.put("userName", userId);
		params.put("mobile",mobileNumber);
		
		HttpResponse response = WebUtils.sendJsonRequest(context, params);
		try {
			return new JSONObject(getStringFromInputStream(response.getEntity().getContent())).getString("commonResponse");
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		}
	}
	
	/**
	 * Requests a new code for a number added with addNumber and returns "commonResponse".
	 */
	public static String resendVerificationCode(Context context, String userId, String mobileNumber) throws SelfcareError {
		Map<String, String> params = new HashMap<String, String>();
		String url = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
											MessageFormat.format("manageClientService/{0}",
											"resendVerificationCode"));
		
		params.put("request.url", url);
		params.put("userName", userId);
		params.put("mobile",mobileNumber);
		
		HttpResponse response = WebUtils.sendJsonRequest(context, params);
		try {
			return new JSONObject(getStringFromInputStream(response.getEntity().getContent())).getString("commonResponse");
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		}
	}
	
	/**
	 * Uses the register path without a token and returns "profileManageStatus" as a boolean.
	 */
	public static boolean isAccVerified(Context context, String userId) throws SelfcareError{
		Map<String, String> params = new HashMap<String, String>();
		String url = "https://selfcare-api.example/rest/register/manageClientService/isAccVerified";
		
		params.put("request.url", url);
		params.put("userName", userId);
	
		HttpResponse response = WebUtils.sendJsonRequestWithoutToken(context, params);
		try {
			return new JSONObject(getStringFromInputStream(response.getEntity().getContent())).getBoolean("profileManageStatus");
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		}
	}
	
	/**
	 * Returns only the "firstName" field; getUserInfo returns it along with three other fields.
	 */
	public static String getUserFirstName(Context context, String userId) throws SelfcareError{
		Map<String, String> params = new HashMap<String, String>();
		String url = MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
											MessageFormat.format("manageClientService/{0}",
											"getUsersFirstName"));
		
		params.put("request.url", url);
		params.put("userName", userId);
		
		HttpResponse response = WebUtils.sendJsonRequest(context, params);
		try {
			return new JSONObject(getStringFromInputStream(response.getEntity().getContent())).getString("firstName");
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		}
	}
	
	/**
	 * Register-path counterpart of resendVerificationCode, keyed by user name only.
	 */
	public static String resendAccVeriCode(Context context, String userId) throws SelfcareError{
		Map<String, String> params = new HashMap<String, String>();
		String url = "https://selfcare-api.example/rest/register/manageClientService/resendAccVeriCode";
		
		params.put("request.url", url);
		params.put("userName", userId);
	
		HttpResponse response = WebUtils.sendJsonRequestWithoutToken(context, params);
		try {
			return new JSONObject(getStringFromInputStream(response.getEntity().getContent())).getString("commonResponse");
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		}
		
	}
	
	/**
	 * Unlike registerUser and updateUser, it reads "profileManageStatus" as an int, so element 1
	 * is text such as "1". A boolean value there would make getInt throw and fail the call.
	 */
	public static String[] verifyAccount(Context context, 
									   String veriCode, 
									   String userId) throws SelfcareError{
		
		String url = "https://selfcare-api.example/rest/register/manageClientService/verifyAccount";
		Map<String, String> params = new HashMap<String, String>();
		params.put("request.url", url);
		params.put("userName", userId);
		params.put("verificationCode", veriCode);
		
		HttpResponse resp = WebUtils.sendJsonRequestWithoutToken(context, params);
		try {
			String[] response = new String[2];
			JSONObject jobj = new JSONObject(getStringFromInputStream(resp.getEntity().getContent()));
			response[0] = jobj.getString("commonResponse");
			response[1] = Integer.toString(jobj.getInt("profileManageStatus"));
			return response;
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		}
 	}
	
	/**
	 * Sends the user name and returns the server's "commonResponse" text unchanged; nothing here
	 * compiles or checks it as a pattern.
	 */
	public static String getValidNumberRegex(Context context, String userName) throws SelfcareError{
		String url = "https://selfcare-api.example/rest/register/genInfoService/getValidNumberRange";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userName", userName);
		params.put("request.url", url);
		
		HttpResponse resp = WebUtils.sendJsonRequestWithoutToken(context, params);
		try {
			return new JSONObject(getStringFromInputStream(resp.getEntity().getContent())).getString("commonResponse");
		} catch (Exception e) {
			throw new SelfcareError("Can not read the message recieved from the network.", e);
		}
	}
	
	/**
	 * Uses a fresh default-locale DecimalFormat per call with grouping on and exactly two
	 * decimals. In a locale with comma grouping and dot decimals, 1234.5 gives "Rs. 1,234.50" and
	 * -12 gives "Rs. -12.00"; other locales change the separators.
	 */
	public static String getCurrencyFromated(double amount){
		DecimalFormat fmt =  (DecimalFormat)NumberFormat.getInstance();
		fmt.setGroupingUsed(true);
		fmt.setPositivePrefix("Rs. ");
		fmt.setNegativePrefix("Rs. -");
		fmt.setMinimumFractionDigits(2);
		fmt.setMaximumFractionDigits(2);
		return fmt.format(amount);
	}
	
	/**
	 * Adds 10 dp of left padding, converted to pixels with rounding. At density 2.0, 10 × 2.0 +
	 * 0.5 = 20.5 truncates to 20 px. The padding is added to the current value, so each repeated
	 * call adds it again.
	 */
	public static void updateCheckBoxPadding(CheckBox checkBox, Context context){
		float scale = context.getResources().getDisplayMetrics().density;
		checkBox.setPadding(checkBox.getPaddingLeft() + (int)(10.0f * scale + 0.5f),
		                checkBox.getPaddingTop(),
		                checkBox.getPaddingRight(),
		                checkBox.getPaddingBottom());
	}
	
	/**
	 * Fetches one image per device, one request after another, using deviceId in the query but
	 * storing the result under imageId. Null images are skipped, and devices sharing an imageId
	 * keep the last image fetched.
	 */
	public static Map<String, Bitmap> loadDeviceImageMap(ArrayList<DeviceDetails> devices, Context context) throws SelfcareError {
		String url;
		Map<String, Bitmap> deviceImages = new HashMap<String, Bitmap>();
		Bitmap image;
		for(DeviceDetails device: devices){
			url = MessageFormat.format("https://myaccount.example/MyAccountBack/images/devices/deviceImage.do?{0}={1}", "deviceId", device.getDeviceId());
			image = WebUtils.getImage(context, url);
			if(image != null)
				deviceImages.put(device.getImageId(), image);
		}
		
		return deviceImages;
	}
	
	public static String getHtmlBanner(String url){
		String htmlBanner = "<html><head><meta name=\"viewport\" content=\"target-densitydpi=device-dpi\" /></head> <body><img src=\"{0}\" width=\"100%\" height=\"95%\"\"/></body></html>";
		String s;
		try {
			// The whole HTML page is URL-encoded, then each "+" is turned back into a space. Only
			// spaces were encoded as "+", since a literal "+" in the URL was already encoded as
			// %2B. For example, "a b" becomes "a+b" and then "a b" again.
			s = URLEncoder.encode(MessageFormat.format(htmlBanner, url),"UTF-8").replaceAll("\\+", " ");
		} catch (UnsupportedEncodingException e) {
			s = MessageFormat.format(htmlBanner, url).replaceAll("\\+", " ");
		}
		
		return s;
	}
	
	
	public static String[] loadMyNumbers(String userName, Context context) throws SelfcareError{
		Map<String, String> webParams = new HashMap<String, String>();
		// The first format inserts "genInfoService/{0}" as plain text; the second format then
		// treats that {0} as a placeholder and fills in the method name, so the URL matches the
		// one the other helpers build.
		String url = MessageFormat.format(MessageFormat.format("https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", 
				  											   "genInfoService/{0}"), "getAssociatedNumbers");
		
		webParams.put("request.url", url);
		webParams.put("userName", userName);
		
		// Expects a JSON array of numbers as strings and returns them in server order. An empty
		// reply gives an empty array, and any failure gives the number-list SelfcareError.
		try {
			HttpResponse resp = WebUtils.sendJsonRequest(context, webParams);
			JSONArray jarr = WebUtils.getJSONArray(resp.getEntity().getContent());
			int length = jarr.length(), index = 0;
			String[] otherNumbers = new String[length];
			
			for(;index < length; index++){
				otherNumbers[index] = jarr.getString(index);
			}
			
			return otherNumbers;
		} catch (Exception e) {
			throw new SelfcareError("Error loading number list.", e);
		}
		
		
	}
	
	/**
	 * Boxes each int into an Integer, keeping length and order; a null argument throws on .length.
	 */
	public static Integer[] toPrimitive(int[] IntegerArray){

        Integer[] result = new Integer[IntegerArray.length];
        for (int i = 0; i < IntegerArray.length; i++) {
            result[i] = IntegerArray[i];
        }
        return result;
    }
	
	/**
	 * Writes each non-empty key followed by its non-empty values, each preceded by "|", and ends
	 * every entry with ";". {"A": ["x", "", "y"]} becomes "A|x|y;". Entry order follows the map's
	 * key set order.
	 */
	public static String createUserDetailString(Map<String, String[]> valueMap){
		StringBuilder sb = new StringBuilder();
		Set<String> keySet = valueMap.keySet();
		for(String key: keySet){
			if(key != null && !key.isEmpty()) {
				sb.append(key);
				String[] values = valueMap.get(key);
				for(String value: values){
					if(value != null && !value.isEmpty()){
						sb.append("|");
						sb.append(value);
					}
				}
				sb.append(";");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Splits on ";" and then on "|". Each row's first column is the key, and the whole column
	 * array, key included, is the value. "A|x|y;" therefore gives "A" mapped to ["A", "x", "y"],
	 * so values gain the key at index 0 compared with what createUserDetailString was given. The
	 * trailing empty row from the last ";" is dropped by split; an empty string yields "" mapped
	 * to [""].
	 */
	public static Map<String, String[]> createMapFromUserDetais(String str){
		Map<String, String[]> map = new HashMap<String, String[]>(); 
		String[] rows = str.split(";");
		for(String s: rows){
			String[] colums = s.split("\\|");
			map.put(colums[0], colums);
		}
		
		return map;
	}
	/**
	 * Copies every top-level field of the balance reply as a string into an unordered map. Any
	 * failure, including a missing body, prints the stack trace and throws with the number-list
	 * message.
	 */
	public static Map<String, String> getPrepaidBalance(Context context,
			  String mobileNumber) throws SelfcareError {
		String packageInfoUrl = MessageFormat.format(
				"https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", MessageFormat.format(
						"genInfoService/{0}",
						"getPrepaidBalance"));
		Map<String, String> params = new HashMap<String, String>();
		params.put("request.url", packageInfoUrl);
		params.put("mobile", mobileNumber);
		
		HttpResponse response = WebUtils.sendJsonRequest(context, params);
		Map<String, String> responseVals = new HashMap<String, String>();
		try {
			String key;
			JSONObject jobj = WebUtils.getJSONobject(response.getEntity()
							  .getContent());
			
			Iterator<String> itr = jobj.keys();
			while (itr.hasNext()) {
				key = itr.next();
				responseVals.put(key, jobj.getString(key));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new SelfcareError("Error loading number list.", e);
		}
		
		return responseVals;
	}
	
	/**
	 * Activates the package identified by pkgCode for the mobile number and returns
	 * "commonResponse"; failures print the stack trace and are wrapped like getPrepaidBalance.
	 */
	public static String activatePrepaidPackages(Context context, String mobileNumber, String packageId) throws SelfcareError {
		String prepaidAct = MessageFormat.format(
				"https://selfcare-api.example/rest/SelfcareMobile/Secure/{0}", MessageFormat.format(
						"genInfoService/{0}",
						"activatePackages"));
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("request.url", prepaidAct);
		params.put("mobile", mobileNumber);
		params.put("pkgCode", packageId);
		
		HttpResponse response = WebUtils.sendJsonRequest(context, params);
		try {
			return WebUtils.getJSONobject(response.getEntity().getContent())
				   .getString("commonResponse");
		} catch (Exception e) {
			e.printStackTrace();
			throw new SelfcareError("Error loading number list.", e);
		}
	}
	
}
