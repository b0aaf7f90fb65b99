package com.sybenex.android.mop.unity.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;

import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for sending messages to Unity and converting data between
 * JSON, delimited strings and Java types.<br>
 * 
 * <p>
 * Related Class  : 
 * <ul>
 * <li>{@linkplain UnityPlayer}
 * <li>{@linkplain org.json.JSONObject JSONObject}
 *  </ul>
 */
public class UnityUtils {
	private static final String TAG = UnityUtils.class.getSimpleName();
	
	/**
	 * The Chaining Function of calling {@link #sendMessage(String, String, String)}.
	 * 
	 * <ul>
	 * 	<li>Send a String converted from {@link NcResult} to Unity.</li>
	 * 	<li>This method is used for message which does not need <i>_callbackId</i>.</li>
	 * </ul>
	 * 
	 * call {@link NcResult#toJsonString()} to convert to JSON String.
	 */
	public static void sendMessage(String unityObjectName, String unityCallbackName, NcResult result) {
		String jsonResult = result.toJsonString();
		sendMessage(unityObjectName, unityCallbackName, jsonResult);
	}
	
	/**
	 * The Chaining Function of calling {@link #sendMessage(String, String, String)}.
	 * 
	 * <ul>
	 * 	<li>Send a String converted from {@link NcResult} to Unity.</li>
	 * 	<li>If <i>callbackId</i> is not null, it is added to the result as <i>_callbackId</i>.</li>
	 * </ul>
	 */
	public static void sendMessage(String unityObjectName, String unityCallbackName, NcResult result, String callbackId) {
		// With a callbackId, "_callbackId" is added so Unity can route the reply. Without one, the
		// plain result is sent.
		String jsonResult = callbackId != null ? result.toJsonStringAdditional("_callbackId", callbackId) : result.toJsonString();
		sendMessage(unityObjectName, unityCallbackName, jsonResult);
	}
	
	/**
	 * The Chaining Function of calling {@link #sendMessage(String, String, NcResult)}.
	 * 
	 * <ul>
	 * 	<li>A function for error status. Create a result set as Json error format and
	 * 					  send it to Unity.</li>
	 * 	<li>This method is used for JSON Error message which does not need <i>_callbackId</i>.</li>
	 * </ul>
	 */
	public static void sendJsonErrorMessage(String tag, String unityObjectName, String unityCallbackName, NcDomain domain, NcError.Error error, String inParams) {
		// The raw input string goes unchanged into the error message and the debug log, so
		// whatever the caller sent is echoed back to Unity.
		NcJSONObject errorObject = NcJSONObject.buildError(domain, error, "JSON Exception : " + inParams);
		sendMessage(unityObjectName, unityCallbackName, new NcResult(null, errorObject));
		LogUtils.d(tag, "JSON Exception : " + inParams);
	}
	
	/**
	 * The Chaining Function of calling {@link #sendMessage(String, String, NcResult, String)}.
	 * 
	 * <ul>
	 * 	<li>A function for error status. Create a result set as Json error format and
	 * 					  send it to Unity.</li>
	 * 	<li>This method is used for JSON Error message which needs <i>_callbackId</i>.</li>
	 * </ul>
	 */
	public static void sendJsonErrorMessage(String tag, String unityObjectName, String unityCallbackName, NcDomain domain, NcError.Error error, String inParams, String callbackId) {
		NcJSONObject errorObject = NcJSONObject.buildError(domain, error, "JSON Exception : " + inParams);
		sendMessage(unityObjectName, unityCallbackName, new NcResult(null, errorObject), callbackId);
		LogUtils.d(tag, "JSON Exception : " + inParams);
	}

	/**
	 * The Chaining Function of calling {@link #sendMessage(String, String, NcResult, String)}.
	 * 
	 * <ul>
	 * 	<li>A function for error status. Create a result set as Json error format and
	 * 					  send it to Unity.</li>
	 * 	<li>This method is used for Unknown Error message which needs <i>_callbackId</i>.</li>
	 * </ul>
	 */
	public static void sendUnknownErrorMessage(String tag, String unityObjectName, String unityCallbackName, NcDomain domain, Exception e, String callbackId) {
		// If e.getMessage() is null, the text reads "Unknown Exception : null".
		NcJSONObject errorObject = NcJSONObject.buildError(domain, NcError.Error.UNKNOWN, "Unknown Exception : " + e.getMessage());
		sendMessage(unityObjectName, unityCallbackName, new NcResult(null, errorObject), callbackId);
		LogUtils.d(tag, "Unknown Exception : %s\n%s", e.getMessage(), e.getStackTrace());
	}
	
	/**
	 * A function to print a String when JSONException has occured.
	 */
	public static void printJsonErrorMessage(NcDomain domain, JSONException e) {
		// Only logs; nothing is sent to Unity. Synchronous callers must return their own fallback
		// value.
		LogUtils.e(TAG, "JSON Exception Domain=%d, Code=%d", domain.getCode(), NcError.Error.INVALID_JSON_DATA.getErrorCode());
		LogUtils.e(TAG, "JSON Exception", e);
	}
	
	/**
	 * Call the UnityPlayer to send message to Unity.
	 * 
	 * @param unityObjectName	: The unity object to send message.
	 * @param unityCallbackName : The callback name to callback message from native.
	 * @param message			: The string message converted to JSON Format to be sent.
	 */
	public static void sendMessage(String unityObjectName, String unityCallbackName, String message) {
		UnityPlayer.UnitySendMessage(unityObjectName, unityCallbackName, message);
	}

	/**
	 * Transform the string separated with a delimeter to ArrayList type.
	 * The string is split by the delimiter("\n") and each part is decoded from Base64.<br>
	 * 
	 * @param inputString : The string that separated with a delimeter to be transformed.
	 * @return A Transformed the ArrayList type of a separated String, or null if the input is empty.
	 */
	public static ArrayList<String> stringWithDelimeterToArrayList(String inputString) {
		// Null or empty input yields null, not an empty list.
		if (TextUtils.isEmpty(inputString)) {
			return null;
		}
		// split drops trailing empty parts, so a final "\n" adds no element.
		String[] tempList = inputString.split("\n");
		ArrayList<String> returnList = new ArrayList<String>();
		for (String value : tempList) {
			// Each part must be valid Base64. Base64.decode throws IllegalArgumentException
			// otherwise, which aborts the whole conversion.
			String str = getBase64DecodedString(value);
			returnList.add(str);
		}
		return returnList;
	}
	
	/**
	 * Transform the string separated with a delimeter to Map<String, string> type.<br>
	 * The string is split by the delimiter("\n") and each value is decoded from Base64.<br>
	 * 
	 * ex) the string separated with a delimeter "someKey=someValue\nsomeKey=someValue"<br>
	 * ==> return value : Map of <key, value> that has someKey and someValue.<br>
	 * @param inputString : The string that separated with a delimeter to be transformed.
	 * @return A Transformed the Map type of a separated String, or null if the input is empty.
	 */
	public static Map<String, String> stringWithDelimeterToStringMap(String inputString) {
		if (TextUtils.isEmpty(inputString)) {
			return null;
		}
		String[] tempList = inputString.split("\n");

		Map<String, String> returnMap = new HashMap<String, String>();
		for (String value : tempList) {
			String[] data = getSplitStringWithDelimeter(value);
			// A line without "=" gives {null, null}, which is stored under a null key. A later
			// duplicate key overwrites an earlier one.
			returnMap.put(data[0], data[1]);
		}
		
		return returnMap;
	}
	
	/**
	 * Transform the string separated with a delimeter to Map<String, Long> type.<br>
	 * The string is split by the delimiter("\n") and each value is decoded from Base64.<br>
	 * @see #stringWithDelimeterToStringMap(String)
	 * 
	 * @param inputString : The string that separated with a delimeter to be transformed.
	 * @return A Transformed the Map type of a separated String, or null if the input is empty.
	 */	
	public static Map<String, Long> stringWithDelimeterToLongMap(String inputString) {
		if (TextUtils.isEmpty(inputString)) {
			return null;
		}
		String[] tempList = inputString.split("\n");

		Map<String, Long> longMap = new HashMap<String, Long>();
		for (String value : tempList) {
			String[] data = getSplitStringWithDelimeter(value);
			// Decoded values must be decimal long text. Long.parseLong throws
			// NumberFormatException otherwise, including for the null value from a line without
			// "=".
			longMap.put(data[0], Long.parseLong(data[1]));
		}
		
		return longMap;		
	}
	
	/**
	 * Decoding the string encoded with Base64.<br>
	 *  
	 * @param str : The string encoded with Base64 to be decoded.
	 * @return A decoded string from Base64 encoding.
	 */ 
	private static String getBase64DecodedString(String str) {
		// Bytes are turned into text with the platform default charset.
		return new String(Base64.decode(str, Base64.NO_WRAP));
	}

	/**
	 * Split the input at the first "=" and return the string array which has 2 parts,
	 * the second part decoded from Base64.  
	 * 
	 * @param dataString : A string set as "A=B" to be splitted. 
	 * @return Array of the Splitted String. {"A", "B"}
	 */
	private static String[] getSplitStringWithDelimeter(String dataString) {
		String[] parts = new String[2];
		// Only the first "=" splits, so only the key must be free of "=" and Base64 padding in the
		// value stays intact. For example, "k=YQ==" gives {"k", "a"}.
		int position = dataString.indexOf("=");
		try {
			parts[0] = dataString.substring(0, position);
			parts[1] = getBase64DecodedString(dataString.substring(position + 1));
		} catch (Exception e) {
			LogUtils.w(TAG, "String parsing error : ", e);
		}
		return parts;
	}
	
	/**
	 * Transform a JSON Array to <b>String</b> List.<br>
	 * 
	 * @param array : The JSON Array including String values to be transformed.
	 * @return A transformed String List from the inputted Json Array, or null if the array is null.
	 */
	public static List<String> toJsonStringList(JSONArray array) {
		List<String> strings = null;
		if (array != null) {
			strings = new ArrayList<String>();
			int count = array.length();
			for (int i = 0; i < count; i++) {
				String value = array.optString(i);
				if (value != null)
					strings.add(value);
			}
		}
		return strings;
	}
	
	/**
	 * Transform a JSON Array to <b>Integer</b> List.<br>
	 * 
	 * @param array : The JSON Array including integer values to be transformed.
	 * @return A transformed Integer List from the inputted Json Array, or null if the array is null.
	 */
	public static List<Integer> toJsonIntegerList(JSONArray array) {
		List<Integer> integers = null;
		if (array != null) {
			integers = new ArrayList<Integer>();
			int count = array.length();
			for (int i = 0; i < count; i++) {
				Integer value = array.optInt(i);
				if (value != null)
					integers.add(value);
			}
		}
		return integers;
	}
	
	/**
	 * Show an alert dialog on the UI thread.<br>
	 * 
	 * @param activity : Activity to display a popup.
	 * @param message : A string that will be displayed on Dialog.
	 * @see #showAlertDialog(Activity, String, String)
	 */
	public static void showAlertDialog(Activity activity, String message) {
		showAlertDialog(activity, null, message);
	}

	/**
	 * Show an alert dialog on the UI thread.<br>
	 * 
	 * @param activity : Activity to display a popup.
	 * @param TAG : Prefix of the title string on Dialog.
	 * @param message : A string that will be displayed on Dialog.
	 */
	public static void showAlertDialog(final Activity activity, final String TAG, final String message) {
		// A null activity means no dialog and no log.
		if (activity == null) {
			return;
		}

		// The dialog is built and shown on the UI thread, so this may be called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogUtils.n(TAG, "showAlertDialog : " + message);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				StringBuffer buffer = new StringBuffer();
				if (!TextUtils.isEmpty(TAG)) {
					buffer.append(TAG).append(" : ");
				}
				// The title is "TAG : Result", or just "Result" when TAG is empty.
				builder.setTitle(buffer.append("Result").toString());
				builder.setMessage(message);
				builder.setPositiveButton("Confirm", null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Transform two string type of values to the JSON Format and return it as String.<br>
	 * 
	 * @param event : The String of event.
	 * @param values : The String of values.
	 * @return A JSON string with "event" and "values", or "{}" on error.
	 */
	public static String toWebViewEventJsonString(String event, String values) {
		try {
			JSONObject json = new JSONObject();
			// Null inputs become "", so both keys are always present. For example, ("close", null)
			// gives {"event":"close","values":""}.
			json.put("event", event == null ? "" : event);
			json.put("values", values == null ? "" : values);
			return json.toString();
		} catch (JSONException e) {
			LogUtils.d(TAG, e.getMessage());
			return "{}";
		}
	}

	/**
	 * Transform two values to Purchase repeatedly data JSON Format String.<br>
	 * 
	 * @param apiDomain : An api domain parameter.
	 * @param jsonData : Json Format string parameter which information of purchase data is included. 
	 * @return A JSON string with "apiDomain" and "jsonData", or "{}" on error.
	 */
	public static String toPurchaseRepeatedlyEventJsonString(int apiDomain, String jsonData) {
		try {
			JSONObject json = new JSONObject();
			json.put("apiDomain", apiDomain);
			// jsonData is stored as a string, not parsed, so it ends up nested as escaped text.
			json.put("jsonData", jsonData == null ? "" : jsonData);
			return json.toString();
		} catch (JSONException e) {
			LogUtils.d(TAG, e.getMessage());
			return "{}";
		}
	}

	/**
	 * Transform a Map(<key, object>) to Map(<key, string>) using each value's toString().<br>
	 * 
	 * @param inputMap : Map having <key, object> need to be transformed to Map having value of string.
	 * @return A Map including same keys as inputMap, or null if inputMap is null.
	 */
	public static Map<String, String> convertObjectMapToStringMap(Map<String, Object> inputMap) {
		if (inputMap == null) {
			return null;
		}

		Map<String, String> outputMap = new HashMap<String, String>();
		for (String key : inputMap.keySet()) {
			// Every value must be non-null, since toString is called on each.
			String value = inputMap.get(key).toString();
			outputMap.put(key, value);
		}
		return outputMap;
	}

	/**
	 * Transform String of ISO8601 Format to Calendar type.
	 * 
	 * @param source : A string type of ISO8601 Format data. 
	 * @return A Calender set as same day with inputted source string
	 * @throws JSONException
	 */
	public static Calendar convertISO8601ToCalender(String source) throws JSONException {
		Calendar cal = GregorianCalendar.getInstance();
		// Every "Z" becomes "+00:00". Input must be exactly "yyyy-MM-ddTHH:mm:ss" followed by "Z"
		// or a "+hh:mm"/"-hh:mm" offset. For example, 19 characters plus "+00:00" is 25
		// characters; dropping index 22 turns "+00:00" into "+0000". Fractional seconds would move
		// the colon off index 22.
		String target = source.replace("Z", "+00:00");
		try {
			// Drop the colon of the zone offset so that "Z" in the pattern can parse it.
			target = target.substring(0, 22) + target.substring(23);
		} catch (IndexOutOfBoundsException e) {
			// Inputs shorter than 23 characters end here.
			throw new JSONException("ISO8601 Index Out Of Bounds Exception");
		}
		
		try {
			cal.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(target));
		} catch (ParseException e) {
			// Parse errors are rethrown as JSONException, so callers handle a single exception
			// type.
			throw new JSONException("SimpleDateFormat Parse Exception");
		}
		
		return cal;
	}

	/**
	 * The Chaining Function of calling {@link #invokePrivateMethod(Class, String, Class[], Object...)} <br>
	 * (using null of parameter types.) <br>
	 * @param clazz : The target class which having target method.
	 * @param target : The target inner method to be invoked.
	 * @param args : Optional parameters used in invoke.<br>
	 */
	public static void invokePrivateMethod(Class clazz, String target, Object... args) {
		// A null parameter-type array is treated as empty, so this overload finds only methods
		// with no parameters, and args should then be empty.
		invokePrivateMethod(clazz, target, null, args);
	}

	/**
	 * Create an instance of the class with its no-argument constructor and invoke
	 * the private or protected method on it by reflection. <br>
	 * 
	 * @param clazz : The target class which having target method.
	 * @param target : The target inner method to be invoked.
	 * @param args : Optional parameters used in invoke.
	 * @param parameterTypes : An array of parameter types, if target has some parameters together.
	 */	
	public static void invokePrivateMethod(Class clazz, String target, Class[] parameterTypes, Object... args) {
		try {
			// The class needs a no-argument constructor. A new instance is made on each call, so
			// the method acts on that fresh object, never on an existing one.
			Constructor constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object object = constructor.newInstance();
			Method method = object.getClass().getDeclaredMethod(target, parameterTypes);
			method.setAccessible(true);
			method.invoke(object, args);
		} catch (Exception e) {
			// Every failure is only printed, including exceptions thrown by the target method, so
			// the caller cannot tell whether the call happened.
			e.printStackTrace();
		}
	}
	
	/**
	 * Make a map of <key, string> from the inputted json object type parameters. <br>
	 * Check a value whether it is null or not.
	 * 
	 * @param inputJson : Json type object which consists key of string and value of object.
	 * @return Map of <key, string> which has same values as original json type data.
	 * @throws JSONException
	 */
	public static Map<String, String> getStringMapFromJsonObject(JSONObject inputJson) throws JSONException {
		
		Map<String, String> outputMap = new HashMap<String, String>();
		Iterator<String> iterator = inputJson.keys();
		while(iterator.hasNext()) {
			String key = iterator.next();
			// getString also turns numbers and booleans into text.
			String value = inputJson.getString(key);
			// A JSON null is stored as null rather than as the text getString returned for it.
			value = inputJson.isNull(key) ? null : value;
			outputMap.put(key, value);
		}
		
		return outputMap;
	}
	
	/**
	 * Make a map of <key, Long> from the inputted json object type parameters. <br>
	 * Check a value whether it is null or not.
	 * 
	 * @param inputJson : Json type object which consists key of string and value of object.
	 * @return Map of <key, Long> which has same values as original json type data.
	 * @throws JSONException
	 */
	public static Map<String, Long> getLongMapFromJsonObject(JSONObject inputJson) throws JSONException {
		
		Map<String, Long> outputMap = new HashMap<String, Long>();
		Iterator<String> iterator = inputJson.keys();
		while(iterator.hasNext()) {
			String key = iterator.next();
			Long value = inputJson.isNull(key) ? 0L : inputJson.getLong(key);
			outputMap.put(key, value);
		}
		
		return outputMap;
	}
	
	/**
	 * Transform a JSON array to String Array.<br>
	 * 
	 * @param inputJson : A JSONArray Object having string values inside.
	 * @return An Array of transformed string values from the json array.
	 * @throws JSONException
	 */
	public static String[] getStringArrayFromJsonObject(JSONArray inputJson) throws JSONException {

		// Every element is taken as text through optString.
		String[] outputArray = new String[inputJson.length()];
		for(int i = 0; i < inputJson.length(); i++) {
			outputArray[i] = inputJson.optString(i);
			String value = inputJson.optString(i);
			outputArray[i] = value != null ? value : outputArray[i];
		}

		return outputArray;
	}
	
	/**
	 * Transform a String to the value returned to Unity.
	 * 
	 * @param value : A String value to be transformed.
	 * @return The string, or "(empty string)" if it is null.
	 */
	public static String returnStringToUnity(String value) {
		// Null becomes "", so the value returned to Unity is never null.
		return (value==null?"":value);
	}
}
