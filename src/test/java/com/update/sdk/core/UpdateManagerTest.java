/*
 * Checks UpdateManager.isNewer. A higher code wins regardless of name. On equal codes the names
 * compare number by number: 1.10 beats 1.9, 1.2.1 beats 1.2, and 1.2.0 equals 1.2. A null last
 * name gives false.
 */
package com.update.sdk.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateManagerTest {

    @Test
    public void newerByCodeThenByNameNumberByNumber() {
        assertTrue(UpdateManager.isNewer(3, "1.0", 2, "9.9"));
        assertFalse(UpdateManager.isNewer(2, "9.9", 3, "1.0"));
        assertTrue(UpdateManager.isNewer(2, "1.10", 2, "1.9"));
        assertTrue(UpdateManager.isNewer(2, "1.2.1", 2, "1.2"));
        assertFalse(UpdateManager.isNewer(2, "1.2.0", 2, "1.2"));
        assertFalse(UpdateManager.isNewer(2, "1.2", 2, null));
    }
}
