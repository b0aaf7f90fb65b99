/*
 * Stores JSON log records, one per line, in numbered files named map_<index>.log_<errorCount>
 * inside a folder under the app's internal files directory. Before a write, checkPolicy compares
 * the folder size plus the incoming size with the limit, then either drops the oldest file or
 * refuses the write. inputLog appends to the newest file until it holds logMaxCount lines, then
 * starts the next index. Readers step through files in index order with getSavedFileName and
 * readLog. Failures can be recorded by renaming a file to a higher error count, and callers test
 * that count or the file's age to decide on deletion.
 */
package com.sybenex.android.mop.internal

import android.text.TextUtils
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.utils.LogUtils
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.io.LineNumberReader

class LogSaveHandler private constructor() {

    /**
     * Created by init; every name handled by this class is resolved against this folder.
     */
    private val folder: File
    /**
     * 0 deletes the lowest-index file when the size limit would be passed; 1 makes checkPolicy
     * refuse the write; any other value lets it go ahead.
     */
    var logOverflowPolicy = 0
    /**
     * Line limit for the newest file; once countLineNumber reaches it, the file getter moves to a
     * new index.
     */
    var logMaxCount = 100

    init {
        val path = NcPlatformSdk.getApplicationContext().filesDir.absolutePath
        folder = File(path + MAP_LOG_FOLDER)
        folder.mkdir()
    }

    /**
     * Cap in bytes; 0 means checkPolicy never applies an overflow policy.
     */
    private var logLimitSize: Long = 0

    fun setLogLimitSize(logLimitSize: Int) {
        val KB: Long = 1024
        val MB = KB * KB
        // The input is in megabytes: 5 gives 5 * 1,048,576 = 5,242,880 bytes, multiplied as Long.
        this.logLimitSize = logLimitSize * MB
    }

    fun checkPolicy(logSize: Int): Boolean {
        LogUtils.d(TAG, ">>>>>>>>>>folder : " + folderMemoryCheck())
        LogUtils.d(TAG, "logLimitSize : $logLimitSize" + ", logOverflowPolicy : " + logOverflowPolicy + ", logMaxCount : " + logMaxCount)
        val nameList = fileNameList
        // With a 1 MB limit, a folder of 1,048,000 bytes and a logSize of 600, the sum of
        // 1,048,600 reaches 1,048,576, so the policy applies.
        if (logLimitSize != 0L && logLimitSize <= folderMemoryCheck() + logSize) {
            if (logOverflowPolicy == OVERFLOW_POLICY_BEFORE) {
                // The list is sorted by index, so element 0 is the oldest file; with no log files
                // the name is null and deleteSavedFile returns at once.
                deleteSavedFile(nameList?.removeAt(0))
            } else if (logOverflowPolicy == OVERFLOW_POLICY_AFTER) {
                return false
            }
        }
        return true
    }

    fun inputLog(log: NcJSONObject): Boolean {
        var fw: FileWriter? = null
        var bw: BufferedWriter? = null
        val file = file
        try {
            // A null file or any exception falls through to false; true is returned only after the
            // flush.
            if (file != null) {
                // Append mode, so each call adds one line of JSON text to the chosen file.
                fw = FileWriter(file, true)
                val writer = BufferedWriter(fw)
                writer.write(log.toString())
                writer.newLine()
                writer.flush()
                // the buffered writer is closed only after a complete write
                bw = writer
                return true
            }
        } catch (e: Exception) {
            LogUtils.d(TAG, "InputLog Exception: " + e.message)
        } finally {
            try {
                if (fw != null) {
                    fw.close()
                }
            } catch (e: Exception) {
                LogUtils.d(TAG, "fw Exception: " + e.message)
            }
            try {
                bw?.close()
            } catch (e: Exception) {
                LogUtils.d(TAG, "fw Exception: " + e.message)
            }
        }
        return false
    }

    /**
     * Each line is parsed back as an NcJSONObject, matching the one-object-per-line format that
     * inputLog writes.
     */
    fun readLog(fileName: String?): Array<NcJSONObject>? {
        if (TextUtils.isEmpty(fileName)) return null
        var fr: FileReader? = null
        var br: BufferedReader? = null
        var result: Array<NcJSONObject>? = null
        try {
            val file = getFileByFileName(fileName)
            if (file != null) {
                LogUtils.d(TAG, "readLog file: " + file.name)
                fr = FileReader(file)
                br = BufferedReader(fr)
                var line: String?
                val logList = ArrayList<NcJSONObject>()
                while (br.readLine().also { line = it } != null) {
                    logList.add(NcJSONObject(line))
                }
                // result is set only after the loop completes, so an empty file, an empty name or
                // any read or parse error yields null.
                if (logList.size > 0) {
                    result = logList.toTypedArray()
                }
            }
        } catch (e: Exception) {
            LogUtils.d(TAG, "ReadLog Exception: " + e.message)
        } finally {
            try {
                if (fr != null) {
                    fr.close()
                }
            } catch (e: Exception) {
                LogUtils.d(TAG, "fw Exception: " + e.message)
            }
            try {
                br?.close()
            } catch (e: Exception) {
                LogUtils.d(TAG, "fw Exception: " + e.message)
            }
        }
        return result
    }

    fun deleteSavedFile(fileName: String?) {
        if (TextUtils.isEmpty(fileName)) return
        // getFileByFileName returns non-null for a non-empty name, so the assertion holds; the
        // result of delete is ignored.
        getFileByFileName(fileName)!!.delete()
    }

    fun checkDeleteFileByErrorCount(fileName: String?): Boolean {
        // map_3.log_5 has count 5, which reaches DELETE_FILE_ERROR_COUNT of 5 and returns true.
        return if (TextUtils.isEmpty(fileName)) false else DELETE_FILE_ERROR_COUNT <= getFileErrorCount(fileName)
    }

    fun checkDeleteFileByDate(fileName: String?): Boolean {
        if (TextUtils.isEmpty(fileName)) return false
        val logFile = getFileByFileName(fileName)
        LogUtils.d(TAG, "now: " + (System.currentTimeMillis() - logFile!!.lastModified()) + ", mdate: " + DELETE_FILE_MDATE)
        // Age runs from the last modification, so each append resets it.
        return System.currentTimeMillis() - logFile.lastModified() >= DELETE_FILE_MDATE
    }

    fun increaseFileErrorCount(fileName: String?): String? {
        if (TextUtils.isEmpty(fileName)) return null
        val errorCnt = getFileErrorCount(fileName)
        val newCnt = errorCnt + 1
        // map_3.log_2 keeps map_3.log_ and becomes map_3.log_3.
        val target = fileName!!.substring(0, fileName.indexOf(FILE_NAME_POSTFIX) + FILE_NAME_POSTFIX.length)
        val newFileName = target + newCnt
        val filePre = File(folder, fileName)
        val fileNext = File(folder, newFileName)
        if (filePre.renameTo(fileNext)) filePre.delete()
        // The new name is returned whether or not the rename succeeded.
        return fileNext.name
    }

    /**
     * Iterates in index order: an empty or unknown previous name gives the first file, and the
     * last file gives null.
     */
    fun getSavedFileName(beforeFileName: String?): String? {
        val fileNameList = fileNameList
        var fileName: String? = null
        if (fileNameList != null && fileNameList.isNotEmpty()) {
            if (TextUtils.isEmpty(beforeFileName)) {
                return fileNameList[0]
            }
            val beforeIndex = fileNameList.indexOf(beforeFileName)
            LogUtils.d(TAG, "beforeIndex: $beforeIndex")
            if (-1 == beforeIndex) {
                fileName = fileNameList[0]
            } else if (fileNameList.size > beforeIndex + 1) {
                fileName = fileNameList[beforeIndex + 1]
            }
        }
        return fileName
    }

    private val file: File?
        private get() {
            var fileName: String? = null
            val fileNameList = fileNameList
            if (fileNameList != null && fileNameList.isNotEmpty()) {
                // The highest index is the file currently being written.
                fileName = fileNameList[fileNameList.size - 1]
                val lineCount = countLineNumber(fileName)
                LogUtils.d(TAG, "lineCount: " + lineCount + ", logMaxCount: " + logMaxCount)
                // The full file stays as it is; the next index starts with error count 0.
                if (lineCount >= logMaxCount) {
                    fileName = getNewFileName(fileName)
                }
            } else {
                // An empty folder starts at map_0.log_0.
                fileName = getNewFileName(null)
            }
            // Only a File for the name is built here; FileWriter in inputLog creates it on disk.
            return getFileByFileName(fileName)
        }

    private val fileNameList: MutableList<String>?
        private get() {
            // Only names matching FILE_REGEX are listed, although folderMemoryCheck counts every
            // file in the folder.
            val mapLogFiles = folder.listFiles { _, name ->
                Regex(FILE_REGEX).matches(name)
            }
            var list = if (mapLogFiles == null || mapLogFiles.isEmpty()) null else {
                mapLogFiles.map { file ->
                    file.name
                }
                .toMutableList()
            }
            if (list != null && list.size > 1) {
                // Sorting by the numeric index puts map_10 after map_9, which a plain string sort
                // would not do.
                list.sortWith(Comparator { o1, o2 ->
                    // 파일 이름에서 숫자들만 비교
                    getFileIndex(o1).compareTo(getFileIndex(o2))
                })
            }
            return list
        }

    /**
     * The file after the full one named: its index plus one, error count 0.
     */
    private fun getNewFileName(fileName: String?): String {
        // map_4.log_2 gives map_5.log_0.
        val fileIdx = if (!TextUtils.isEmpty(fileName)) getFileIndex(fileName) + 1 else 0
        return FILE_NAME_PREFIX + fileIdx + FILE_NAME_POSTFIX + "0"
    }

    private fun getFileIndex(fileName: String?): Int {
        // Offset 4 skips the four characters of map_, so map_12.log_0 yields 12.
        return if (TextUtils.isEmpty(fileName)) 0 else fileName!!.substring(4, fileName.indexOf(FILE_NAME_POSTFIX)).toInt()
    }

    private fun getFileErrorCount(fileName: String?): Int {
        // Everything after .log_ is the count, so map_12.log_3 yields 3.
        return if (TextUtils.isEmpty(fileName)) 0 else fileName!!.substring(fileName.indexOf(FILE_NAME_POSTFIX) + FILE_NAME_POSTFIX.length).toInt()
    }

    private fun countLineNumber(fileName: String?): Int {
        var count = 0
        if (TextUtils.isEmpty(fileName)) return count
        var lnr: LineNumberReader? = null
        try {
            val file = getFileByFileName(fileName)
            // Skipping to the end lets LineNumberReader count line terminators without keeping the
            // text; a missing file is logged and counts as 0.
            lnr = LineNumberReader(FileReader(file))
            lnr.skip(Long.MAX_VALUE)
            count = lnr.lineNumber
        } catch (e: FileNotFoundException) {
            LogUtils.e(TAG, "FileNotFoundException Occurred: " + e.message)
        } catch (e: Exception) {
            LogUtils.e(TAG, "Exception Occurred: " + e.message)
        } finally {
            try {
                lnr?.close()
            } catch (e: Exception) {
                LogUtils.e(TAG, "Exception Occurred: " + e.message)
            }
        }
        return count
    }

    private fun folderMemoryCheck(): Long {
        // A null listing counts as 0 bytes.
        val listFiles = folder.listFiles() ?: return 0
        var sum: Long = 0
        for (file in listFiles) sum += file.length()
        return sum
    }

    private fun getFileByFileName(fileName: String?): File? {
        return if (TextUtils.isEmpty(fileName)) null else File(folder, fileName!!)
    }

    companion object {
        private const val TAG = "LogSaveHandler"
        private const val MAP_LOG_FOLDER = "/ncmaplog"
        private const val OVERFLOW_POLICY_BEFORE = 0 // 기존 로그 삭제
        private const val OVERFLOW_POLICY_AFTER = 1 // 신규 로그 무시
        private const val FILE_NAME_PREFIX = "map_"
        private const val FILE_NAME_POSTFIX = ".log_"
        /**
         * An index followed by one or more digits of error count.
         */
        private const val FILE_REGEX = "^$FILE_NAME_PREFIX\\d+$FILE_NAME_POSTFIX\\d+$"
        private const val DELETE_FILE_ERROR_COUNT = 5 // MAX_ERROR_COUNT
        private const val DELETE_FILE_DATE = 30 // 30일
        /**
         * 30 * 24 * 60 * 60 = 2,592,000 fits in Int, then multiplying by 1000 as Long gives
         * 2,592,000,000 ms.
         */
        private const val DELETE_FILE_MDATE = DELETE_FILE_DATE * 24 * 60 * 60 * 1000.toLong() // 30일
        @Volatile private var instance: LogSaveHandler? = null

        @JvmStatic
        fun get(): LogSaveHandler? {
            // Double-checked locking: the volatile field is read without a lock, and only a caller
            // that finds it null synchronizes to create the instance. The constructor needs the
            // application context from NcPlatformSdk.
            return instance ?: synchronized(this) {
                instance ?: LogSaveHandler().also { instance = it }
            }
        }

        @JvmStatic
        fun checkInstance(): Boolean {
            // True once get() has created the instance.
            return instance != null
        }
    }
}
