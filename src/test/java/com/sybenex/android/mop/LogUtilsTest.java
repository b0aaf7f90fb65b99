/*
 * Checks the global logging switch in one test: with logging on and a listener that records notice
 * and force messages, a notice arrives exactly once and a force call with a mismatched format is
 * dropped without throwing. tearDown clears the listener and turns logging off, because
 * LogUtils.INSTANCE and NcEnvironment.get() outlive the test.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.utils.LogUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** What setEnableLog switches: each message reaches the host's log listener once, and a bad format never throws. */
@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {
    private final List<String> notices = new ArrayList<>();

    @After
    public void tearDown() {
        LogUtils.INSTANCE.setLogListener(null);
        NcEnvironment.get().setEnableLog(false);
    }

    @Test
    public void listenerHearsEachMessageOnceAndBadFormatsAreSwallowed() {
        NcEnvironment.get().setEnableLog(true);
        LogUtils.INSTANCE.setLogListener(new LogUtils.LogListener() {
            public void onVerbose(String tag, String message) { }
            public void onException(String tag, String message) { }
            public void onDebug(String tag, String message) { }
            public void onInfo(String tag, String message) { }
            public void onWarning(String tag, String message) { }
            public void onNotice(String tag, String message) { notices.add(message); }
            public void onError(String tag, String message) { }
            public void onForce(String tag, String message) { notices.add(message); }
        });
        LogUtils.n("hello");
        // Exactly one entry shows the notice was not also delivered through onForce.
        assertEquals(1, notices.size());
        // "%d" given a string cannot be formatted. The count staying at 1 shows the message is
        // dropped rather than thrown or passed on unformatted.
        LogUtils.force("T", "%d apples", "not a number");
        assertEquals(1, notices.size());
    }
}
