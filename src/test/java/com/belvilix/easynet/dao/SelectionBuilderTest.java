package b.a.a.c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belvilix.easynet.dao.WifiConfigurationBeanDao;

import org.junit.Test;

/** The selection built from greenDAO conditions keeps every value as a ? parameter. */
public class hTest {

    @Test
    public void joinsConditionsWithAndAndKeepsValuesAsArguments() {
        h builder = new h();
        builder.add(WifiConfigurationBeanDao.Properties.Ssid.eq("Cafe' OR 1=1"));
        builder.add(WifiConfigurationBeanDao.Properties.Marked.eq(true));
        builder.build();

        assertEquals("(\"SSID\"=?) AND (\"MARKED\"=?)", builder.getSelection());
        assertArrayEquals(new String[]{"Cafe' OR 1=1", "1"}, builder.getSelectionArgs());
    }

    @Test
    public void emptyBuilderSelectsEverything() {
        h builder = new h().build();
        assertNull(builder.getSelection());
        assertNull(builder.getSelectionArgs());
    }
}
