package com.sybenex.android.mop

import com.sybenex.android.mop.internal.validate.NotEmptyValidator
import com.sybenex.android.mop.internal.validate.Validate
import com.sybenex.android.mop.utils.LogUtils
import org.json.JSONException

object NcUser {
    private val TAG: String = NcUser::class.java.simpleName

    /**
     * 게임계정고유번호 정보를 가져온다.
     * @param metaData MetaData 객체
     * @return 게임계정고유번호
     */
    @JvmStatic
    @JvmOverloads
    fun getGameAccountId(metaData: MetaData? = null): String? {
        val metaData = MetaData.get(metaData).setApiInfo(
        TAG, "getGameAccountId", NcDomain.NcUser_GetGameAccountId)

        val validate =
            Validate(metaData).run {
                isValid()
            }

        // A validation failure returns null, the same value the caller sees when UserManager has
        // no account id.
        if (!validate) return null

        val gameAccountId = UserManager.getGameAccountId()
        LogUtils.d(TAG, "getGameAccountId{gameAccountId=%s}", gameAccountId)

        // Synchronous getters have no callback, so the API log is closed here explicitly with the
        // value being returned.
        ApiLogManager.get().end(gameAccountId, metaData)

        return gameAccountId
    }

    /**
     * 로그인한 사용자의 계정 정보를 가져온다.
     * @param metaData MetaData 객체
     * @return 로그인한 사용자의 계정 정보
     */
    @JvmStatic
    @JvmOverloads
    fun getUserId(metaData: MetaData? = null): String? {
        val metaData = MetaData.get(metaData).setApiInfo(
        TAG, "getUserId", NcDomain.NcUser_GetUserId)

        val validate =
            Validate(metaData).run {
                isValid()
            }

        // A validation failure returns null, indistinguishable from UserManager returning no user
        // id.
        if (!validate) return null

        val userId = UserManager.getUserId()
        LogUtils.d(TAG, "getUserId{userId=%s}", userId)

        ApiLogManager.get().end(userId, metaData)

        return userId
    }

    /**
     * 프로필 이미지를 선택한다.
     * @param imageType 이미지 타입
     * @param imageKey 사전에 정의된 이미지 키
     * @param extraData 확장을 위한 옵션. key는 String이고 value는 toString()을 지원하는 object
     * @param callback 콜백
     * @param metaData MetaData 객체
     */
    @JvmStatic
    @JvmOverloads
    fun setMyProfileImage(imageType: String?, imageKey: String?,
                          extraData: Map<String, Any?>?, callback: NcCallback,
                          metaData: MetaData? = null) {
        val metaData = MetaData.get(metaData).setApiInfo(
        TAG, "setMyProfileImage", NcDomain.NcUser_SetMyProfileImage)
        // Wrap before validating so that validation failures are logged through the same callback
        // as results.
        var callback = ApiLogHelper.wrap(callback, metaData)

        val validate =
            Validate(callback, metaData).run {
                // extraData is only logged, never validated; a null or empty map is passed on to
                // UserManager unchanged.
                setLog("extraData=%s", extraData)
                addValidator(NotEmptyValidator("imageType", imageType))
                addValidator(NotEmptyValidator("imageKey", imageKey))
                isValid()
            }

        if (!validate) return

        // Both !! rely on NotEmptyValidator having rejected null and empty values above.
        UserManager.setMyProfileImage(imageType!!, imageKey!!, extraData, callback, metaData)
    }

    /**
     * 프로필 이미지를 가져온다.
     * @param gameAccountId 게임계정고유번호
     * @param extraData 확장을 위한 옵션. key는 String이고 value는 toString()을 지원하는 object
     * @param callback 콜백
     * @param metaData MetaData 객체
     */
    @JvmStatic
    @JvmOverloads
    fun getProfileImage(gameAccountId: String?, extraData: Map<String, Any?>?,
                        callback: NcCallback, metaData: MetaData? = null) {
        val metaData = MetaData.get(metaData).setApiInfo(
        TAG, "getProfileImage", NcDomain.NcUser_GetProfileImage)
        var callback = ApiLogHelper.wrap(callback, metaData)

        val validate =
            Validate(callback, metaData).run {
                setLog("extraData=%s", extraData)
                addValidator(NotEmptyValidator("gameAccountId", gameAccountId))
                isValid()
            }

        if (!validate) return

        // The !! relies on NotEmptyValidator having rejected a null or empty gameAccountId.
        UserManager.getProfileImage(gameAccountId!!, extraData, callback, metaData)
    }

    /**
     * 게임코드에 매핑된 계정 정보를 반환한다.
     * @param gameCode 게임 코드
     * @param callback 콜백
     * @param metaData MetaData 객체
     */
    @JvmStatic
    @JvmOverloads
    fun getAccountsByGameCode(gameCode: String?, callback: NcCallback?, metaData: MetaData? = null) {
        val metaData = MetaData.get(metaData).setApiInfo(
        TAG, "getAccountsByGameCode", NcDomain.NcUser_GetAccountsByGameCode)
        var callback = ApiLogHelper.wrap(callback, metaData)

        val validate =
            Validate(callback, metaData).run {
                addValidator(NotEmptyValidator("gameCode", gameCode))
                isValid()
            }

        if (!validate) return

        // The !! relies on NotEmptyValidator having rejected a null or empty gameCode.
        UserManager.getAccountsByGameCode(gameCode!!, callback, metaData)
    }

    /**
     * 나의 프로필 이미지를 등록 수정한다.
     * @param image 업로드할 이미지
     * @param extraData 확장을 위한 옵션. key는 String이고 value는 toString()을 지원하는 object
     * @param callback 콜백
     * @param metaData MetaData 객체
     */
    @JvmStatic
    @JvmOverloads
    @Throws(JSONException::class)
    fun uploadMyProfileImage(image: String?, extraData: Map<String, Any?>?,
                             callback: NcCallback?, metaData: MetaData? = null) {
        val metaData = MetaData.get(metaData).setApiInfo(
        TAG, "uploadMyProfileImage", NcDomain.NcUser_UploadMyProfileImage)
        var callback = ApiLogHelper.wrap(callback, metaData)

        val validate =
            Validate(callback, metaData).run {
                setLog("extraData=%s", extraData)
                addValidator(NotEmptyValidator("image", image))
                isValid()
            }

        if (!validate) return

        // The !! relies on NotEmptyValidator having rejected a null or empty image.
        UserManager.uploadMyProfileImage(image!!, extraData, callback, metaData)
    }

    /**
     * 업로드 된 나의 프로필 이미지를 삭제한다.
     * @param extraData 확장을 위한 옵션. key는 String이고 value는 toString()을 지원하는 object
     * @param callback 콜백
     * @param metaData MetaData 객체
     */
    @JvmStatic
    @JvmOverloads
    fun removeMyProfileImage(extraData: Map<String, Any?>?, callback: NcCallback?, metaData: MetaData? = null) {
        val metaData = MetaData.get(metaData).setApiInfo(
        TAG, "removeMyProfileImage", NcDomain.NcUser_RemoveMyProfileImage)
        var callback = ApiLogHelper.wrap(callback, metaData)

        val validate =
            Validate(callback, metaData).run {
                // No argument validators are added here, so isValid checks only what Validate
                // itself checks for the callback and metaData.
                setLog("extraData=%s", extraData)
                isValid()
            }

        if (!validate) return

        UserManager.removeMyProfileImage(extraData, callback, metaData)
    }

    /**
     * 나의 프로필 정보를 반환한다.
     * @param callback 콜백
     * @param metaData MetaData 객체
     */
    @JvmStatic
    @JvmOverloads
    fun getMyProfile(callback: NcCallback?, metaData: MetaData? = null) {
        val metaData = MetaData.get(metaData).setApiInfo(
        TAG, "getMyProfile", NcDomain.NcUser_GetMyProfile)
        var callback = ApiLogHelper.wrap(callback, metaData)

        val validate =
            Validate(callback, metaData).run {
                // No argument validators are added; the call can still stop here if Validate
                // rejects the callback or metaData.
                isValid()
            }

        if (!validate) return

        UserManager.getMyProfile(callback, metaData)
    }

    /**
     * Requests account info through UserManager; the result or a validation failure arrives on the
     * wrapped callback.
     */
    @JvmStatic
    @JvmOverloads
    fun getAccountInfo(callback: NcCallback?, metaData: MetaData? = null) {
        val metaData = MetaData.get(metaData).setApiInfo(
            TAG, "getAccountInfo", NcDomain.NcUser_GetAccountInfo)
        var callback = ApiLogHelper.wrap(callback, metaData)

        val validate =
            Validate(callback, metaData).run {
                isValid()
            }

        if (!validate) return

        UserManager.getAccountInfo(callback, metaData)
    }
}
