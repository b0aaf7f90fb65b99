/*
 * Each call follows the same steps: it names the API in the MetaData, wraps the callback for API
 * logging, checks the required arguments, and reaches NlpManager only when every check passes. The
 * wrapped callback and MetaData are the ones given to Validate and to NlpManager, so results and
 * failed checks alike go through the logging wrapper.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.List;
import java.util.Map;

/**
 * Translation (NLP) facade.
 */
public class NcNlp {
    private static final String TAG = NcNlp.class.getSimpleName();

    private NcNlp() {
    }

    public static void translateText(String requestId, String targetLang, String gameCode, String sourceTitle,
                                     String sourceContent, NcCallback callback, MetaData metaData) {
        // Starts from the caller's MetaData through MetaData.get(metaData) and adds this API's
        // name and domain.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "translateText", NcDomain.NcNlp_TranslateText);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // requestId, gameCode and sourceTitle are only logged and never checked, so they reach
        // NlpManager even when null or empty.
        validate.setLog("requestId=%s, gameCode=%s, sourceTitle=%s", requestId, gameCode, sourceTitle);
        validate.addValidator(new NotEmptyValidator("targetLang", targetLang));
        validate.addValidator(new NotEmptyValidator("sourceContent", sourceContent));
        if (!validate.isValid()) {
            return;
        }
        NlpManager.get().translateText(requestId, targetLang, gameCode, sourceTitle, sourceContent, callback, metaData);
    }

    public static void checkHealth(String region, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "checkHealth", NcDomain.NcNlp_CheckHealth);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // An empty region stops the call before any health check is made.
        validate.addValidator(new NotEmptyValidator("region", region));
        if (!validate.isValid()) {
            return;
        }
        NlpManager.get().checkHealth(region, callback, metaData);
    }

    public static void transliterateCharacterName(List<String> characterNames, String targetLang, Map<String, Object> extraData,
                                                  NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "transliterateCharacterName", NcDomain.NcNlp_TransliterateCharacterName);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // extraData is only logged and passed through unchanged; it may be null.
        validate.setLog("extraData=%s", extraData);
        // A null or empty list of names is rejected along with an empty targetLang.
        validate.addValidator(new NotEmptyValidator("characterNames", characterNames));
        validate.addValidator(new NotEmptyValidator("targetLang", targetLang));
        if (!validate.isValid()) {
            return;
        }
        NlpManager.get().transliterateCharacterName(characterNames, targetLang, extraData, callback, metaData);
    }
}
