package com.jalvedex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PPYDataStoreHelperTest {

    @Test
    public void aValuePutThroughOneHelperIsReadThroughAnother() {
        Context context = RuntimeEnvironment.getApplication();
        PPYDataStoreHelper writer = new PPYDataStoreHelper(context);
        assertTrue(writer.putStringValue("helper_test_key", "abc"));
        writer.dispose();
        assertThrows(IllegalStateException.class, () -> writer.getStringValue("helper_test_key"));

        PPYDataStoreHelper reader = new PPYDataStoreHelper(context);
        assertEquals("abc", reader.getStringValue("helper_test_key"));
        assertTrue(reader.removeStringValue("helper_test_key"));
        // a missing key reads as the text "null"
        assertEquals("null", reader.getStringValue("helper_test_key"));
    }
}
