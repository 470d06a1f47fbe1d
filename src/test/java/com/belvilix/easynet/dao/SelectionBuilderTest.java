/*
 * Checks SelectionBuilder, which turns greenDAO property conditions into an SQL selection string
 * plus an argument array. Conditions are joined with AND in the order they were added, and each
 * value becomes a ? argument. A builder with no conditions returns null for both the selection and
 * the arguments.
 */
package com.belvilix.easynet.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The selection built from greenDAO conditions keeps every value as a ? parameter. */
public class SelectionBuilderTest {

    @Test
    public void joinsConditionsWithAndAndKeepsValuesAsArguments() {
        SelectionBuilder builder = new SelectionBuilder();
        // A value containing a quote and SQL text stays whole in the arguments and never appears
        // in the selection.
        builder.add(WifiConfigurationBeanDao.Properties.Ssid.eq("Cafe' OR 1=1"));
        builder.add(WifiConfigurationBeanDao.Properties.Marked.eq(true));
        builder.build();

        assertEquals("(\"SSID\"=?) AND (\"MARKED\"=?)", builder.getSelection());
        // The boolean true is passed as the string "1".
        assertArrayEquals(new String[]{"Cafe' OR 1=1", "1"}, builder.getSelectionArgs());
    }

    @Test
    public void emptyBuilderSelectsEverything() {
        SelectionBuilder builder = new SelectionBuilder().build();
        assertNull(builder.getSelection());
        assertNull(builder.getSelectionArgs());
    }
}
