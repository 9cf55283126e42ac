/*
 * Converts between a map of setting names to boxed values and the shared-preferences xml layout,
 * reading from or writing to a stream. read walks the parser events once, holding an open set as
 * pending state until its end tag. write sorts the names and picks each element from the value's
 * runtime type. Callers own the streams, and neither method closes them.
 */
package com.ixvolia.ello.configuration.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads and writes settings in the xml map form of a shared preferences file:
 * a &lt;map&gt; of &lt;string name=".."&gt;text&lt;/string&gt;, &lt;int|long|float|boolean name=".." value=".."/&gt;
 * and &lt;set name=".."&gt;&lt;string&gt;..&lt;/string&gt;&lt;/set&gt; entries.
 */
public class XmlPrefsIo {

    private XmlPrefsIo() {
    }

    /**
     * Reads a map file. Entries of an unknown type or without a name are skipped.
     */
    public static Map<String, Object> read(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        Map<String, Object> map = new HashMap<String, Object>();
        // Name and contents of the set being read; while set is non-null, string entries go into
        // it instead of the map.
        String setName = null;
        Set<String> set = null;
        // Starts at the current event, which is START_DOCUMENT for fresh input, and advances with
        // next() until the end of the document.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                String name = parser.getAttributeValue(null, "name");
                // Read for every tag, but only the number and boolean entries use it.
                String value = parser.getAttributeValue(null, "value");
                if ("set".equals(tag)) {
                    setName = name;
                    // Opening a set starts a fresh collection even if another set is still open.
                    set = new LinkedHashSet<String>();
                } else if ("string".equals(tag)) {
                    // nextText leaves the parser on the string's end tag, and the loop's next()
                    // moves past it; for example, <string name="a">x</string> maps a to "x".
                    String text = parser.nextText();
                    // Inside a set the string's name attribute is ignored.
                    if (set != null) {
                        set.add(text);
                    } else if (name != null) {
                        map.put(name, text);
                    }
                } else if (name != null && value != null) {
                    if ("int".equals(tag)) {
                        // valueOf throws NumberFormatException on malformed text, and read does
                        // not catch it.
                        map.put(name, Integer.valueOf(value));
                    } else if ("long".equals(tag)) {
                        map.put(name, Long.valueOf(value));
                    } else if ("float".equals(tag)) {
                        map.put(name, Float.valueOf(value));
                    } else if ("boolean".equals(tag)) {
                        // Boolean.valueOf never throws: any text other than true, in any case,
                        // becomes false.
                        map.put(name, Boolean.valueOf(value));
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "set".equals(parser.getName())) {
                // A set without a name is dropped at its end tag.
                if (setName != null) {
                    map.put(setName, set);
                }
                // Cleared so that later strings go back to the map.
                setName = null;
                set = null;
            }
        }
        return map;
    }

    /**
     * Writes the settings as a map file, sorted by name. Values of other types are written as
     * strings.
     */
    public static void write(Map<String, ?> settings, OutputStream out) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out, "UTF-8");
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "map");
        // The TreeMap copy sorts the keys, so the same settings always give the same output; a
        // null key throws from TreeMap.
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(settings).entrySet()) {
            Object value = entry.getValue();
            // Null values are skipped, so such an entry is absent when the file is read back.
            if (value == null) {
                continue;
            }
            // Every item of any Set is written as a string, so reading it back gives a set of
            // strings whatever the original item type.
            if (value instanceof Set) {
                serializer.startTag(null, "set");
                serializer.attribute(null, "name", entry.getKey());
                for (Object item : (Set<?>) value) {
                    serializer.startTag(null, "string");
                    serializer.text(String.valueOf(item));
                    serializer.endTag(null, "string");
                }
                serializer.endTag(null, "set");
            } else if (value instanceof Integer || value instanceof Long || value instanceof Float
                    || value instanceof Boolean) {
                // For example, 5L writes a long element with value "5", which read turns back into
                // a Long.
                String tag = value instanceof Integer ? "int" : value instanceof Long ? "long"
                        : value instanceof Float ? "float" : "boolean";
                serializer.startTag(null, tag);
                serializer.attribute(null, "name", entry.getKey());
                serializer.attribute(null, "value", String.valueOf(value));
                serializer.endTag(null, tag);
            } else {
                // Strings and any other type, such as Double, are written as text, so a Double
                // reads back as a String.
                serializer.startTag(null, "string");
                serializer.attribute(null, "name", entry.getKey());
                serializer.text(String.valueOf(value));
                serializer.endTag(null, "string");
            }
        }
        serializer.endTag(null, "map");
        serializer.endDocument();
        // Flushes but does not close out; the caller closes it.
        serializer.flush();
    }
}
