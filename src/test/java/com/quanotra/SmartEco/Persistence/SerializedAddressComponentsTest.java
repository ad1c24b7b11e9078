package com.quanotra.SmartEco.Persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.MutableKeyValuePairs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SerializedAddressComponentsTest {

    private static MutableAddressComponents components(Object... typesAndValues) {
        MutableAddressComponents components = new MutableAddressComponents();
        for (int i = 0; i < typesAndValues.length; i += 2) {
            components.addComponent((AddressComponentType) typesAndValues[i], (String) typesAndValues[i + 1]);
        }
        return components;
    }

    private static byte[] writtenUTF(String... items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String item : items) {
            out.writeUTF(item);
        }
        return bytes.toByteArray();
    }

    @Test
    public void componentsRoundTripWithTheNameOnlyWhenAsked() {
        MutableAddressComponents components = components(
                AddressComponentType.ADDRESS_COMPONENT_NAME, "Café \"Zur Post\", Ümlaut\u0000 \uD83D\uDE97",
                AddressComponentType.ADDRESS_COMPONENT_NUMBER_AND_STREET, "12 Main St",
                AddressComponentType.ADDRESS_COMPONENT_SETTLEMENT, "",
                AddressComponentType.ADDRESS_COMPONENT_POITYPEIDS, "12,34",
                AddressComponentType.ADDRESS_COMPONENT_SEARCH_RESULT_TYPE, "poi");
        Map<AddressComponentType, String> expected = new EnumMap<AddressComponentType, String>(components.getComponents());
        expected.remove(AddressComponentType.ADDRESS_COMPONENT_SEARCH_RESULT_TYPE); // has no type string

        assertEquals(expected, SerializedAddressComponents.deserialize(
                SerializedAddressComponents.serialize(components, true)).getComponents());

        expected.remove(AddressComponentType.ADDRESS_COMPONENT_NAME);
        assertEquals(expected, SerializedAddressComponents.deserialize(
                SerializedAddressComponents.serialize(components)).getComponents());
    }

    @Test
    public void malformedComponentsGiveNullButUnknownTypesAreSkipped() throws IOException {
        assertNull(SerializedAddressComponents.deserialize(null));
        assertNull(SerializedAddressComponents.deserialize(new byte[0]));
        byte[] whole = writtenUTF("Telephone", "555", "Settlement", "Springfield");
        assertNull(SerializedAddressComponents.deserialize(Arrays.copyOf(whole, whole.length - 3)));
        assertNull(SerializedAddressComponents.deserialize(writtenUTF("Telephone")));

        Map<AddressComponentType, String> read = SerializedAddressComponents.deserialize(
                writtenUTF("RenamedType", "x", "Telephone", "555")).getComponents();
        assertEquals(1, read.size());
        assertEquals("555", read.get(AddressComponentType.ADDRESS_COMPONENT_TELEPHONE));
    }

    @Test
    public void anOversizedValueCannotBeSerialized() {
        char[] huge = new char[70000];
        Arrays.fill(huge, 'a');
        assertNull(SerializedAddressComponents.serialize(components(
                AddressComponentType.ADDRESS_COMPONENT_OPEN_HOURS, new String(huge))));
    }

    @Test
    public void keyValuePairsKeepTheFirstValueOfEachKeyInKeyOrder() {
        MutableKeyValuePairs kvps = MutableKeyValuePairs.create();
        kvps.addValueForKey("Yelp", "provider");
        kvps.addValueForKey("4.5", "rating");
        kvps.addValueForKey("Bing", "provider");
        MutableKeyValuePairs reordered = MutableKeyValuePairs.create();
        reordered.addValueForKey("4.5", "rating");
        reordered.addValueForKey("Yelp", "provider");
        // Stored locations are compared by these bytes.
        assertArrayEquals(SerializedAddressComponents.serialize(reordered), SerializedAddressComponents.serialize(kvps));

        MutableKeyValuePairs read = SerializedAddressComponents.deserializeKVPs(SerializedAddressComponents.serialize(kvps));
        assertEquals(2, read.numberOfKeys());
        assertEquals("Yelp", read.valueForKeyAtIndex("provider", 0));
        assertNull(read.valueForKeyAtIndex("provider", 1));
        assertEquals("4.5", read.valueForKeyAtIndex("rating", 0));
    }

    @Test
    public void missingOrCorruptKeyValuePairsReadAsAnEmptySet() throws IOException {
        assertEquals(0, SerializedAddressComponents.deserializeKVPs(SerializedAddressComponents.serialize((IKeyValuePairs) null)).numberOfKeys());
        assertEquals(0, SerializedAddressComponents.deserializeKVPs(writtenUTF("provider", "Yelp", "rating")).numberOfKeys());
    }
}
