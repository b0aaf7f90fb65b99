/*
 * Sends messages at several levels to Android's Log under a tag prefixed with "MOP:" and mirrors
 * each one to an optional LogListener. Every level method except force first reads NcEnvironment's
 * currentEnableLog flag and returns silently when it is off. Each level method then takes one of
 * three paths: no arguments logs msg literally, a single Throwable logs its stack trace, and any
 * other arguments are applied to msg with String.format. Formatting failures are caught and
 * reported through e, and one Toast instance is kept and reused across showToast calls.
 */
package com.sybenex.android.mop.utils

import android.util.Log
import android.widget.Toast
import com.sybenex.android.mop.NcEnvironment
import com.sybenex.android.mop.NcPlatformSdk

/**
 * Utils for logging
 *
 */
object LogUtils {

    private val TAG = LogUtils::class.java.simpleName
    /**
     * Only the logcat tag gets this prefix; the listener receives the bare tag, so tag "Net"
     * appears as "MOP:Net" in logcat but "Net" in the listener.
     */
    private const val PREFIX = "MOP:"

    @JvmStatic
    fun v(tag: String, msg: String, vararg args: Any?) {
        if (!NcEnvironment.get().currentEnableLog) {
            return
        }

        // Without arguments msg is never formatted, so a literal "%" in it is safe here.
        if (args.isEmpty()) {
            Log.v(PREFIX + tag, msg)
            logListener?.onVerbose(tag, msg)
            return
        } else if (args.size == 1 && args[0] is Throwable) {
            val e = args[0] as Throwable
            Log.v(PREFIX + tag, msg, e)
            logListener?.onVerbose(tag, msg + e.message)
            return
        }

        // String.format runs twice, once for logcat and once for the listener; a bad pattern or
        // argument throws before either call completes.
        try {
            Log.v(PREFIX + tag, String.format(msg, *args))
            logListener?.onVerbose(tag, String.format(msg, *args))
        } catch (e: Exception) {
            // The caught exception is passed as e's only argument, so e logs it through its
            // Throwable path with a stack trace.
            e(TAG, "Exception: ", e)
        }
    }

    @JvmStatic
    fun v(tag: String, msg: String) {
        // Spreading an empty array selects the vararg overload with no arguments, so msg is logged
        // literally.
        v(tag, msg, *arrayOfNulls(0))
    }

    @JvmStatic
    fun d(tag: String, msg: String, vararg args: Any?) {
        if (!NcEnvironment.get().currentEnableLog) {
            return
        }

        if (args.isEmpty()) {
            Log.d(PREFIX + tag, msg)
            logListener?.onDebug(tag, msg)
            return
        } else if (args.size == 1 && args[0] is Throwable) {
            val e = args[0] as Throwable
            Log.d(PREFIX + tag, msg, e)
            logListener?.onDebug(tag, msg + e.message)
            return
        }

        try {
            Log.d(PREFIX + tag, String.format(msg, *args))
            logListener?.onDebug(tag, String.format(msg, *args))
        } catch (e: Exception) {
            e(TAG, "Exception: ", e)
        }
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        d(tag, msg, *arrayOfNulls(0))
    }

    @JvmStatic
    fun i(tag: String, msg: String, vararg args: Any?) {
        if (!NcEnvironment.get().currentEnableLog) {
            return
        }

        if (args.isEmpty()) {
            Log.i(PREFIX + tag, msg)
            logListener?.onInfo(tag, msg)
            return
        } else if (args.size == 1 && args[0] is Throwable) {
            val e = args[0] as Throwable
            Log.i(PREFIX + tag, msg, e)
            logListener?.onInfo(tag, msg + e.message)
            return
        }

        try {
            Log.i(PREFIX + tag, String.format(msg, *args))
            logListener?.onInfo(tag, String.format(msg, *args))
        } catch (e: Exception) {
            e(TAG, "Exception: ", e)
        }
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        i(tag, msg, *arrayOfNulls(0))
    }

    @JvmStatic
    fun w(tag: String, msg: String, vararg args: Any?) {
        if (!NcEnvironment.get().currentEnableLog)
            return

        if (args.isEmpty()) {
            Log.w(PREFIX + tag, msg)
            logListener?.onWarning(tag, msg)
            return
        } else if (args.size == 1 && args[0] is Throwable) {
            val e = args[0] as Throwable
            Log.w(PREFIX + tag, msg, e)
            logListener?.onWarning(tag, msg + e.message)
            return
        }

        try {
            Log.w(PREFIX + tag, String.format(msg, *args))
            logListener?.onWarning(tag, String.format(msg, *args))
        } catch (e: Exception) {
            e(TAG, "Exception: ", e)
        }
    }

    @JvmStatic
    fun w(tag: String, msg: String) {
        w(tag, msg, *arrayOfNulls(0))
    }

    @JvmStatic
    fun w(tag: String, tr: Throwable) {
        // The empty message leaves the listener with only the throwable's message.
        w(tag, "", tr)
    }

    @JvmStatic
    fun n(tag: String, msg: String, vararg args: Any?) {
        if (!NcEnvironment.get().currentEnableLog) {
            return
        }

        // Notices are written at error priority, and only this no-argument path splits long text:
        // a 2500-character msg is written as chunks of 1000, 1000 and 500, while the listener
        // still gets it once in full.
        if (args.isEmpty()) {
            var localMsg = "" + msg

            while (localMsg.length > 1000) {
                Log.e(PREFIX + tag, localMsg.substring(0, 1000))
                localMsg = localMsg.substring(1000)
            }
            Log.e(PREFIX + tag, localMsg)
            logListener?.onNotice(tag, msg)
            return
        } else if (args.size == 1 && args[0] is Throwable) {
            val e = args[0] as Throwable
            Log.e(PREFIX + tag, msg, e)
            logListener?.onNotice(tag, msg + e.message)
            return
        }

        try {
            Log.e(PREFIX + tag, String.format(msg, *args))
            logListener?.onNotice(tag, String.format(msg, *args))
        } catch (e: Exception) {
            e(TAG, "Exception: ", e)
        }
    }

    @JvmStatic
    fun n(tag: String, msg: String) {
        n(tag, msg, *arrayOfNulls(0))
    }

    @JvmStatic
    fun n(msg: String?) {
        if (!NcEnvironment.get().currentEnableLog) {
            return
        }
        // The tag is the simple class name of whoever called this overload, and a null msg becomes
        // an empty one.
        n(getTag(), msg.orEmpty())
    }

    @JvmStatic
    fun e(tag: String, msg: String, vararg args: Any?) {
        if (!NcEnvironment.get().currentEnableLog)
            return

        if (args.isEmpty()) {
            Log.e(PREFIX + tag, msg)
            logListener?.onError(tag, msg)
            return
        } else if (args.size == 1 && args[0] is Throwable) {
            val e = args[0] as Throwable
            Log.e(PREFIX + tag, msg, e)
            logListener?.onError(tag, msg + e.message)
            return
        }

        try {
            Log.e(PREFIX + tag, String.format(msg, *args))
            logListener?.onError(tag, String.format(msg, *args))
        } catch (e: Exception) {
            e(TAG, "Exception: ", e)
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        e(tag, msg, *arrayOfNulls(0))
    }

    /**
     * MOP Console 출력만 하는 메시지를 출력한다.
     */
    @JvmStatic
    fun force(tag: String, msg: String, vararg args: Any?) {
        // There is no currentEnableLog check here, so force reaches Log.w and onForce even while
        // logging is disabled.
        if (args.isEmpty()) {
            Log.w(PREFIX + tag, msg)
            logListener?.onForce(tag, msg as String)
            return
        } else if (args.size == 1 && args[0] is Throwable) {
            val e = args[0] as Throwable
            Log.w(PREFIX + tag, msg, e)
            logListener?.onForce(tag, msg + e.message)
            return
        }

        try {
            Log.w(PREFIX + tag, String.format(msg, *args))
            logListener?.onForce(tag, String.format(msg, *args))
        } catch (e: Exception) {
            e(TAG, "Exception: ", e)
        }
    }

    /**
     * MOP Console 출력만 하는 메시지를 출력한다.
     */
    @JvmStatic
    fun force(tag: String, msg: String) {
        force(tag, msg, *arrayOfNulls(0))
    }

    /**
     * MOP Console 출력만 하는 메시지를 출력한다.
     */
    fun force(tag: String, tr: Throwable) {
        force(tag, "", tr)
    }

    fun println(priority: Int, tag: String, msg: String?) {
        if (!NcEnvironment.get().currentEnableLog) {
            return
        }
        // A null msg is written as an empty line, and no listener is notified for this method.
        val localMsg = msg ?: ""
        Log.println(priority, PREFIX + tag, localMsg)
    }

    fun showToast(msg: String?) {
        if (!NcEnvironment.get().currentEnableLog) {
            return
        }
        try {
            val debugMessage = "[Debug] : $msg"
            // The Toast is created once with the application context and afterwards only has its
            // text replaced, so repeated calls update one toast instead of queuing new ones; any
            // exception from creating or showing it is logged rather than thrown.
            if (toast == null) {
                toast = Toast.makeText(NcPlatformSdk.getApplicationContext(), debugMessage, Toast.LENGTH_SHORT)
            } else {
                toast!!.setText(debugMessage)
            }
            if (toast != null) {
                toast!!.show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Can't show debug message!\n[NcLog] : $msg\nCause : ", e)
        }

    }

    fun getStackTraceString(tr: Throwable): String {
        // When logging is disabled callers get an empty string instead of the stack trace.
        return if (!NcEnvironment.get().currentEnableLog) {
            ""
        } else Log.getStackTraceString(tr)

    }

    fun printMethodLog(tag: String) {
        if (NcEnvironment.get().currentEnableLog) {
            // Index 0 is this method and index 1 its caller; the line goes straight to Log.d under
            // the raw tag, without PREFIX or listener, with file and line joined directly, e.g.
            // "a.Foo.bar(Foo.kt42) : start...".
            val caller = Throwable().stackTrace
            if (caller != null && caller.size >= 2) {
                val e = caller[1]
                val callerClassName = e.className
                val callerMethodName = e.methodName
                val callerLineNumber = e.lineNumber
                val callerFileName = e.fileName
                Log.d(tag, "$callerClassName.$callerMethodName($callerFileName$callerLineNumber) : start...")
            }
        }
    }

    private fun getTag(): String {
        try {
            // Index 0 is getTag and index 1 is n(msg), so index 2 is expected to be n's caller;
            // adding another wrapper frame in between would shift the tag to the wrong class.
            val caller = Throwable().stackTrace
            if (caller != null && caller.size >= 3) {
                val e = caller[2]
                // Drops the package, so "com.example.Foo" yields "Foo"; nested classes keep their
                // "$" part, such as "Outer$Inner".
                return e.className.substring(e.className.lastIndexOf(".") + 1)
            }
        } catch (e: Exception) {
            Log.w(TAG, "[NcLog][$e]", e)
        }

        // An empty tag is returned when the stack is too short or reading it fails.
        return ""
    }

    /**
     * When null, messages only reach logcat; once set, every level method that passes the enable
     * check also forwards to it.
     */
    var logListener: LogListener? = null

    interface LogListener {
        fun onDebug(tag: String, message: String)

        fun onInfo(tag: String, message: String)

        fun onWarning(tag: String, message: String)

        fun onNotice(tag: String, message: String)

        fun onError(tag: String, message: String)

        fun onForce(tag: String, message: String)

        fun onException(tag: String, message: String)

        fun onVerbose(tag: String, message: String)
    }

    /**
     * Held across calls so showToast can reuse one instance.
     */
    private var toast: Toast? = null

}
