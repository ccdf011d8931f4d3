package com.melbetia.access.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melbetia.access.android.utils.CustomXMLParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native XML look-ups that Main's library provides. */
@RunWith(RobolectricTestRunner.class)
public class NativeXmlTest {

    private final CustomXMLParser parser = CustomXMLParser.getInstance();
    private final String doc = "<response><policy_version>7</policy_version><policy a=\"1\"><x>1</x><policy>in</policy></policy>"
            + "<ip>10.0.0.1</ip><ip>10.0.0.2</ip><empty/></response>";

    @Test
    public void elementContentIsTheFirstExactNameWithItsMarkup() {
        assertEquals("<x>1</x><policy>in</policy>", parser.getElementContent(doc, "policy"));
        assertEquals("7", parser.getElementContent(doc, "policy_version"));
        assertEquals("", parser.getElementContent(doc, "missing"));
        assertEquals("", parser.getElementContent(doc, "empty"));
        assertEquals("", parser.getElementContent(null, "policy"));
    }

    @Test
    public void elementAtIsTheNthWholeElementOrNull() {
        assertEquals("<ip>10.0.0.1</ip>", parser.getElementAt(doc, "ip", 0));
        assertEquals("<ip>10.0.0.2</ip>", parser.getElementAt(doc, "ip", 1));
        assertNull(parser.getElementAt(doc, "ip", 2));
        assertNull(parser.getElementAt(doc, "missing", 0));
    }
}
