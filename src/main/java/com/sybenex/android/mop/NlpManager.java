/*
 * Builds the natural-language requests: it checks for a saved session, packs the arguments into an
 * NcJSONObject, and runs an NlpRequest whose listener from BaseManager.getListener forwards the
 * outcome to the callback. Without a session, translateText and transliterateCharacterName log out
 * through logoutInternalWithCallback and send no request; checkHealth needs no session. One lazily
 * created instance is shared.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.NlpRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Translation of game texts and transliteration of character names; answers are passed through.
 * The first commit fixes no request field: the fields are the bridges' parameter names in snake case.
 */
class NlpManager extends BaseManager {
    /**
     * volatile so the double-checked locking in get() never hands out a partly constructed
     * instance.
     */
    private static volatile NlpManager instance;

    private NlpManager() {
    }

    /**
     * Only callers that find no instance take the lock, and the second null check inside stops two
     * threads from both creating one.
     */
    static NlpManager get() {
        if (instance == null) {
            synchronized (NlpManager.class) {
                if (instance == null) {
                    instance = new NlpManager();
                }
            }
        }
        return instance;
    }

    void translateText(String requestId, String targetLang, String gameCode, String sourceTitle, String sourceContent,
                       NcCallback callback, MetaData metaData) {
        String session = NcPreference.getSession();
        // Both a null and an empty stored session count as signed out.
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }
        NcJSONObject params = new NcJSONObject();
        params.put("request_id", requestId);
        params.put("target_lang", targetLang);
        params.put("game_code", gameCode);
        params.put("source_title", sourceTitle);
        params.put("source_content", sourceContent);
        // The request runs with the API's own MetaData, so its logging and error domain match the
        // public call.
        NlpRequest.translateShortText(session, params, getListener(callback, metaData)).execute(metaData);
    }

    /**
     * Only the region and the listener are sent; there is no session check and no body.
     */
    void checkHealth(String region, NcCallback callback, MetaData metaData) {
        NlpRequest.checkHealth(region, getListener(callback, metaData)).execute(metaData);
    }

    /**
     * extraData entries are sent beside the names.
     */
    void transliterateCharacterName(List<String> characterNames, String targetLang, Map<String, Object> extraData,
                                    NcCallback callback, MetaData metaData) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }
        NcJSONObject params = new NcJSONObject();
        // extraData is copied before the fixed keys, so an extraData entry named character_names
        // or target_lang is overwritten by this method's own values.
        if (extraData != null) {
            for (Map.Entry<String, Object> entry : extraData.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        // The name list is sent as a JSON array in list order.
        params.put("character_names", new JSONArray(characterNames));
        params.put("target_lang", targetLang);
        NlpRequest.transliterateUsername(session, params, getListener(callback, metaData)).execute(metaData);
    }
}
