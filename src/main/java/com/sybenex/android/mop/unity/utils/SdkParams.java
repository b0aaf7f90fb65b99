/*
 * Wraps one JSON request string from Unity whose top-level object must hold a "Params" object;
 * typed getters read fields from that object and getMetaData converts its optional
 * "_transactionInfo" object. Some getters throw JSONException when a key is missing or has the
 * wrong type (getInt, getLong, optDouble on non-numbers), while others return null, false or NaN
 * instead. Nested objects and arrays are converted by helpers in UnityUtils and Utils.
 */
package com.sybenex.android.mop.unity.utils;

import android.os.Bundle;

import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkParams {
	
	/**
	 * Contents of the "Params" object, set in the constructor and read by every getter.
	 */
	private JSONObject _params;
	/**
	 * The "_transactionInfo" object inside Params, or null when it is absent or not an object;
	 * only getMetaData reads it.
	 */
	private JSONObject _metadata;
	
	public SdkParams(String jsonString) throws JSONException{
		// Throws JSONException when the string is not a JSON object or lacks an object-valued
		// "Params" key; callers turn that into an invalid-JSON error.
		JSONObject json = new JSONObject(jsonString);
		_params = json.getJSONObject("Params");
		if (_params != null)
			_metadata = _params.optJSONObject("_transactionInfo");
	}
	
	public MetaData getMetaData() {
		return MetaData.fromJson(_metadata);
	}
	
	public boolean getBoolean(String key) throws JSONException {
		// Missing or unconvertible values give false instead of throwing.
		return _params.optBoolean(key, false);
	}
	
	public int getInt(String key) throws JSONException {
		return _params.getInt(key);
	}
	
	public String getString(String key) throws JSONException {
		// A missing key and a JSON null both give null rather than an exception.
		return _params.isNull(key) ? null : _params.getString(key);
	}
	
	public long getLong(String key) throws JSONException {
		return _params.getLong(key);
	}
	
	public double getDouble(String key) throws JSONException {
		// A missing or non-numeric value comes back as NaN here, where optDouble below returns
		// null.
		return _params.optDouble(key);
	}
	
	public Double optDouble(String key) throws JSONException {
		if (_params.isNull(key)) {
			return null;
		}
		// Throws JSONException for a non-numeric value; a NaN result is turned into null so
		// callers see a single absent value.
		Double value = _params.getDouble(key);
		if (value.isNaN()) {
			value = null;
		}
		return value;
	}
	
	public Map<String, Object> getObjectMap(String key) throws JSONException {
		return _params.isNull(key) ? null : Utils.transformJsonObjectToMap(_params.getJSONObject(key));
	}
	
	public Map<String, String> getStringMap(String key) throws JSONException {
		return _params.isNull(key) ? null : UnityUtils.getStringMapFromJsonObject(_params.getJSONObject(key));
	}
	
	public Map<String, Long> getLongMap(String key) throws JSONException {
		return _params.isNull(key) ? null : UnityUtils.getLongMapFromJsonObject(_params.getJSONObject(key));
	}
	
	public List<String> getStringList(String key) throws JSONException {
		// A present key whose value is not an array gives null, through optJSONArray and the
		// helper's null check.
		return _params.has(key) ? UnityUtils.toJsonStringList(_params.optJSONArray(key)) : null;
	}
	
	public List<Integer> getIntegerList(String key) throws JSONException {
		return _params.has(key) ? UnityUtils.toJsonIntegerList(_params.optJSONArray(key)) : null;
	}
	
	public List<Object> getObjectList(String key) throws JSONException {
		return _params.isNull(key) ? null : Utils.transformJsonArrayToList(_params.getJSONArray(key));
	}
	
	public String[] getStringArray(String key) throws JSONException {
		return UnityUtils.getStringArrayFromJsonObject(_params.optJSONArray(key));
	}
	
	public Bundle getBundle(String key) throws JSONException {
		JSONObject object = _params.optJSONObject(key);
		if (_params.isNull(key) || object.length() == 0) {
			return null;
		}
		
		Bundle bundle = new Bundle();
		Iterator<String> iterator = object.keys();
		while(iterator.hasNext()) {
			String _key = iterator.next();
			JSONArray array = object.optJSONArray(_key);
			Double d = Double.valueOf(object.optDouble(_key));
			String s = object.optString(_key);
			
			// Branch order decides the stored type: an empty array becomes an empty String[]; an
			// array whose first element converts to a number becomes double[] with later
			// non-numeric elements as NaN, so [1,"x"] gives {1.0, NaN}; any other array becomes
			// String[]; a scalar convertible to a number, such as "3", becomes a double; anything
			// else is stored as its string form.
			if(array != null && array.length() <= 0) {
				bundle.putStringArray(_key, new String[0]);
			} else if(array != null && !Double.isNaN(array.optDouble(0))) {
				double[] result = new double[array.length()];
				for (int i = 0; i < array.length(); i++) {
					result[i] = array.optDouble(i);
				}
				bundle.putDoubleArray(_key, result);
			} else if(array != null && array.optString(0) != null) {
				String[] result = new String[array.length()];
				for (int i = 0; i < array.length(); i++) {
					result[i] = array.optString(i);
				}
				bundle.putStringArray(_key, result);
			} else if(!d.isNaN()) {
				bundle.putDouble(_key, d.doubleValue());
			} else if(s != null) {
				bundle.putString(_key, s);
			} else {
				throw new JSONException("Unable to transform json to bundle " + key);
			}
		}
		return bundle;
	}

	public String getCallbackId() throws JSONException {
		// Reads "_callbackId" inside Params, not at the top level, so it is null when that key is
		// missing there.
		return getString("_callbackId");
	}
	
	public JSONObject getJsonObject(String key) throws JSONException {
		return _params.isNull(key) ? null : _params.getJSONObject(key);
	}
	
	public JSONArray getJsonArray(String key) throws JSONException {
		return _params.isNull(key) ? null : _params.getJSONArray(key);
	}
	
	public boolean hasKey(String key) {
		return _params.has(key);
	}
}
