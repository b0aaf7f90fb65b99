package com.sybenex.android.mop

import android.Manifest
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.utils.NcResultBuilder
import org.json.JSONArray

/**
 * Manager class for handling utility operations related to device contacts.
 */
internal object UtilManager {

    private val TAG: String = UtilManager::class.java.simpleName
    private const val KEY_CONTACTS = "contacts"
    private const val KEY_TOTAL_COUNT = "total_count"
    private const val KEY_PAGE_INDEX = "page_index"
    private const val KEY_PAGE_SIZE = "page_size"
    private const val KEY_GIVEN_NAME = "given_name"
    private const val KEY_MIDDLE_NAME = "middle_name"
    private const val KEY_FAMILY_NAME = "family_name"
    private const val KEY_PHONE_NUMBER = "phone_number"

    /**
     * Gets device contacts in paginated form.
     * 
     * @param activity Activity used for the permission check and the contacts query
     * @param pageIndex Page number (starting from 1)
     * @param pageSize Number of items per page
     * @param callback Callback to receive contact data
     * @param metaData Metadata containing API domain information
     */
    @JvmStatic
    fun getDeviceContacts(
        activity: Activity, pageIndex: Int, pageSize: Int,
        callback: NcCustomDataCallback,
        metaData: MetaData
    ) {
        retrieveDeviceContacts(activity, pageIndex, pageSize, callback, metaData)
    }

    /**
     * Gets all device contacts without pagination.
     * 
     * @param activity Activity used for the permission check and the contacts query
     * @param callback Callback to receive contact data
     * @param metaData Metadata containing API domain information
     */
    @JvmStatic
    fun getAllDeviceContacts(
        activity: Activity,
        callback: NcCustomDataCallback,
        metaData: MetaData
    ) {
        // With no page values, the whole cursor is returned, and page_index and page_size are left
        // out of the payload.
        retrieveDeviceContacts(activity, callback = callback, metaData = metaData)
    }

    /**
     * Handles permission checking and retrieves device contacts.
     * 
     * @param activity Activity used for the permission check and the contacts query
     * @param pageIndex Optional page number (starting from 1)
     * @param pageSize Optional number of items per page
     * @param callback Callback to receive contact data
     * @param metaData Metadata containing API domain information
     */
    private fun retrieveDeviceContacts(
        activity: Activity,
        pageIndex: Int? = null,
        pageSize: Int? = null,
        callback: NcCustomDataCallback,
        metaData: MetaData
    ) {
        // Contacts are read only when the permission result reports is_granted_all. Otherwise the
        // callback gets CONTACT_NOT_AVAILABLE and no query is run.
        NcPlatformSdk.checkRuntimePermission(activity, Manifest.permission.READ_CONTACTS) {
            if (it.data.optBoolean("is_granted_all"))
                getDeviceContactInfo(activity, pageIndex, pageSize, callback, metaData)
            else
                callback.onCompleted(
                    NcResultBuilder.buildError(
                        metaData.apiDomain,
                        NcError.Error.CONTACT_NOT_AVAILABLE.errorCode,
                        "permission error"
                    )
                )
        }
    }

    /**
     * Retrieves contact information from the device.
     * 
     * @param activity Activity used to query the contacts provider
     * @param pageIndex Optional page number (starting from 1)
     * @param pageSize Optional number of items per page
     * @param callback Callback to receive contact data
     * @param metaData Metadata containing API domain information
     */
    private fun getDeviceContactInfo(
        activity: Activity,
        pageIndex: Int? = null,
        pageSize: Int? = null,
        callback: NcCustomDataCallback,
        metaData: MetaData
    ) {
        // The contacts provider is queried on a new thread so the caller's thread is not blocked.
        // Each contact adds two more queries.
        val thread = Thread {
            val contactsCursor = activity.contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                arrayOf(
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME
                ),
                null,
                null,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC"
            )

            contactsCursor?.use { cursor ->
                val totalContactSize = cursor.count
                // A page whose start offset is past the end returns an empty page at once, e.g.
                // pageSize 10, pageIndex 3 and 15 contacts give offset 20 > 15. Like the other
                // paths, this callback is posted to the main looper.
                if (pageIndex != null && pageSize != null && (pageSize * (pageIndex - 1)) > totalContactSize) {
                    val contacts = getEmptyContact(totalContactSize, pageIndex, pageSize)
                    Handler(Looper.getMainLooper()).post {
                        callback.onCompleted(
                            NcResultBuilder.buildSuccess(contacts),
                            NcJSONObject(contacts.toString()).apply { this.remove(KEY_CONTACTS) },
                        )
                    }
                    return@Thread
                }

                // With no contacts, an empty payload is reported on the main looper. Page fields
                // are included only when they were given.
                if (totalContactSize <= 0) {
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        val contacts = getEmptyContact(totalContactSize, pageIndex, pageSize)
                        callback.onCompleted(
                            NcResultBuilder.buildSuccess(contacts),
                            NcJSONObject(contacts.toString()).apply { this.remove(KEY_CONTACTS) },
                        )
                    }
                    return@Thread
                }

                // With paging, start and end are zero-based cursor positions. For example,
                // pageSize 10 and pageIndex 2 with 15 contacts give start 10 and end min(20, 15) =
                // 15.
                val start = when {
                    pageIndex != null && pageSize != null -> pageSize * (pageIndex - 1)
                    else -> 0
                }

                // When the start equals the total, as with 20 contacts and pageIndex 3 of size 10,
                // the range is empty and the page has no contacts.
                val end = when {
                    pageIndex != null && pageSize != null -> minOf(pageSize * pageIndex, totalContactSize)
                    else -> totalContactSize
                }

                val idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID)
                val contactsArray = ArrayList<NcJSONObject>()

                for (i in start until end) {
                    // Rows come in display-name order from the sort above, so positions give a
                    // stable page slice for the same data.
                    cursor.moveToPosition(i)
                    val id = if (idIndex != -1) cursor.getString(idIndex) else ""

                    // A contact is skipped when its name data cannot be queried
                    val nameCursor = activity.contentResolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        arrayOf(
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
                        ),
                        ContactsContract.Data.CONTACT_ID + " = ?" +
                                " AND " +
                                ContactsContract.Data.MIMETYPE + " = ?",
                        arrayOf(
                            id,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                        ),
                        null
                    ) ?: continue

                    var firstName = ""
                    var middleName = ""
                    var lastName = ""

                    nameCursor.use { cursor ->
                        val firstNameIndex = cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME
                        )
                        val middleNameIndex = cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME
                        )
                        val lastNameIndex = cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
                        )

                        // When a contact has several structured-name rows, the last row read
                        // overwrites the earlier values.
                        if (cursor.count > 0) {
                            while (cursor.moveToNext()) {
                                // A missing column or a null value becomes an empty string, so
                                // every contact always has all three name keys.
                                firstName = if (firstNameIndex == -1) "" else cursor.getString(firstNameIndex) ?: ""
                                middleName = if (middleNameIndex == -1) "" else cursor.getString(middleNameIndex) ?: ""
                                lastName = if (lastNameIndex == -1) "" else cursor.getString(lastNameIndex) ?: ""
                            }
                        }
                    }

                    // A contact is skipped when its phone data cannot be queried
                    val phoneCursor = activity.contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND "
                                + ContactsContract.CommonDataKinds.Phone.TYPE + " = ?",
                        arrayOf(id, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE.toString()), //2
                        ContactsContract.CommonDataKinds.Phone.TYPE + " ASC"
                    ) ?: continue

                    var phoneNumber = ""
                    phoneCursor.use { mobileCursor ->
                        val phoneNumberIndex = mobileCursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                        )
                        // Only mobile numbers are selected. When a contact has several, the last
                        // row read is kept.
                        while (mobileCursor.moveToNext()) {
                            phoneNumber = if (phoneNumberIndex != -1) {
                                mobileCursor.getString(phoneNumberIndex)?.let { number ->
                                    val hasPlus = number.startsWith("+")
                                    // Every character except digits is dropped, and a leading plus
                                    // is put back. For example, "+1 (555) 010-9999" becomes
                                    // "+15550109999".
                                    val afterCleaning = number.filter { it in '0'..'9' }
                                    if (hasPlus) "+$afterCleaning" else afterCleaning
                                } ?: ""
                            } else {
                                ""
                            }
                        }
                    }

                    val contact = NcJSONObject().apply {
                        put(KEY_GIVEN_NAME, firstName)
                        put(KEY_MIDDLE_NAME, middleName)
                        put(KEY_FAMILY_NAME, lastName)
                        put(KEY_PHONE_NUMBER, phoneNumber)
                    }

                    // Contacts skipped by a null sub-query are not added, so the array can be
                    // shorter than end - start while total_count still counts them.
                    contactsArray.add(contact)
                }

                val contacts = NcJSONObject().apply {
                    // total_count is the size of the whole contacts cursor, not of this page.
                    put(KEY_TOTAL_COUNT, totalContactSize)

                    if (pageIndex != null)
                        put(KEY_PAGE_INDEX, pageIndex)

                    if (pageSize != null)
                        put(KEY_PAGE_SIZE, pageSize)

                    put(KEY_CONTACTS, JSONArray(contactsArray))
                }

                // The callback is posted to the main looper because the queries ran on a worker
                // thread.
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    callback.onCompleted(
                        NcResultBuilder.buildSuccess(contacts),
                        NcJSONObject(contacts.toString()).apply { this.remove(KEY_CONTACTS) },
                    )
                }
            } ?: run {
                // This runs when the contacts query returns a null cursor. It is reported as an
                // unknown error on the main looper.
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    callback.onCompleted(
                        NcResultBuilder.buildError(
                            metaData.apiDomain,
                            NcError.Error.UNKNOWN,
                            "There was an issue retrieving contacts."
                        )
                    )
                }
            }
        }
        thread.start()
    }

    /**
     * Creates an empty contact response.
     * 
     * @param totalCount Total number of contacts
     * @param pageIndex Optional page number
     * @param pageSize Optional number of items per page
     * @return NcJSONObject containing empty contact data
     */
    private fun getEmptyContact(totalCount: Int, pageIndex: Int?, pageSize: Int?): NcJSONObject {
        return NcJSONObject().apply {
            put(KEY_TOTAL_COUNT, totalCount)

            if (pageIndex != null)
                put(KEY_PAGE_INDEX, pageIndex)

            if (pageSize != null)
                put(KEY_PAGE_SIZE, pageSize)

            put(KEY_CONTACTS, JSONArray())
        }
    }
}
