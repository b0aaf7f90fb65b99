/*
 * Checks Validate with a result sink that appends to results, a NotEmptyValidator on path and a
 * RangeValidator that keeps displayType within 1..6. Each failing isValid call adds exactly one
 * error. An uninitialized SDK is reported ahead of bad arguments, and among the arguments the
 * validator added first is the one named. The second test clears NcPlatformSdk's static
 * mInitialized flag by reflection instead of initializing.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Validate: initialization first, then the first failing argument check. */
@RunWith(RobolectricTestRunner.class)
public class ValidateTest {
    /**
     * Shared by every Validate a test builds, so result indexes follow call order: index 0 holds
     * the first failure, index 1 the second.
     */
    private final List<NcResult> results = new ArrayList<>();

    private Validate validate(String path, int displayType) {
        MetaData meta = MetaData.get().setApiInfo("Test", "call", NcDomain.NcPlatformSdk_CallApi);
        Validate validate = new Validate(results::add, meta);
        validate.addValidator(new NotEmptyValidator("path", path));
        validate.addValidator(new RangeValidator("displayType", displayType).setMin(1).setMax(6));
        return validate;
    }

    @Test
    public void argumentsAreCheckedInOrderOnceInitialized() throws Exception {
        new SdkTestSupport().start().initialize().stop();
        assertTrue(validate("/a", 3).isValid());
        assertTrue(results.isEmpty());

        // Both arguments are bad (an empty path, and 9 above the maximum of 6), yet the message
        // names only path.
        assertFalse(validate("", 9).isValid());
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), results.get(0).getError().getInt("error"));
        assertTrue(results.get(0).getError().getString("message").contains("path"));
        // With path valid, the range check is now the first to fail.
        assertFalse(validate("/a", 9).isValid());
        assertTrue(results.get(1).getError().getString("message").contains("displayType"));
    }

    @Test
    public void uninitializedSdkIsReportedBeforeBadArguments() throws Exception {
        java.lang.reflect.Field initialized = NcPlatformSdk.class.getDeclaredField("mInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        assertFalse(validate("", 9).isValid());
        // One result only: the initialization error is reported and the argument checks add
        // nothing.
        assertEquals(1, results.size());
        assertEquals(NcError.Error.NOT_INITIALIZED.getErrorCode(), results.get(0).getError().getInt("error"));
    }
}
