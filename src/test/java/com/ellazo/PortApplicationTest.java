package com.ellazo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application named in the manifest starts, Firebase set up in its onCreate. */
@RunWith(RobolectricTestRunner.class)
public class PortApplicationTest {
    @Test
    public void applicationStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PortApplication);
    }
}
