package kd.bos.designer.property.alias;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.designer.botp.LinkSetConverter;

/** The factory: a new converter for each registered editor form id, null for any other. */
public class PropertyConverterFactoryTest {

    @Test
    public void createsTheRegisteredConverterAndTheLaterOfTwoRegistrations() {
        // Each call builds a new converter, so only the type is checked.
        assertTrue(PropertyConverterFactory.create("ide_plugins") instanceof PluginsConverter);
        assertTrue(PropertyConverterFactory.create("botp_linkset") instanceof LinkSetConverter);
        assertTrue(PropertyConverterFactory.create("ide_operationlistedit") instanceof OperationsConverter);
        // A form id with no registration gives null rather than throwing.
        assertNull(PropertyConverterFactory.create("x"));
    }
}
