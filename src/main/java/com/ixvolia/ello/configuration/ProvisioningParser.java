/*
 * Reads a WAP provisioning XML document and turns it into a flat list of key/value Params. parse
 * moves to the root element, which must be wap-provisioningdoc, and parseDocument sends each
 * characteristic to parseCharacteristic or, when its type is APPLICATION, to parseApplication.
 * These two recurse into nested characteristics, build dotted keys from the type attributes, and
 * read each parm leaf with parseParam. skipSubtree consumes any other element, so every loop ends
 * exactly on its own element's end tag.
 */
package com.ixvolia.ello.configuration;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.selnevan.ello.log.AppLog;

public class ProvisioningParser {
    
    /**
     * key stays mutable because parseApplication prepends its prefix after the child params are
     * built.
     */
    public static class Param {
        public String key;
        public String value;
        
        private Param(String key, String value) {
            this.key = key;
            this.value = value;
        }
        
        @Override
        public String toString() {
            return "key=" + key + "  value=" + value;
        }
    }
    
    // We don't use namespaces
    private static final String namespace = null;
    
    public List<Param> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the pull parser detect the encoding itself.
            parser.setInput(in, null);
            parser.nextTag();
            return parseDocument(parser);
        } finally {
            // The stream is closed even when parsing throws.
            in.close();
        }
    }
    
    private List<Param> parseDocument(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        
        List<Param> entries = new ArrayList<Param>();
        
        parser.require(XmlPullParser.START_TAG, namespace, "wap-provisioningdoc");
        
        // Child elements are consumed whole by the recursive calls or by skipSubtree, so the next
        // END_TAG seen here is the root's own end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            
            String name = parser.getName();
            // match the start of this section to a parser
            if (name.equals("characteristic")) {
                if ("APPLICATION".equals(parser.getAttributeValue(null, "type"))) {
                    entries.addAll(parseApplication(parser, null));
                } else {
                    entries.addAll(parseCharacteristic(parser, null));
                }
            } else {
                skipSubtree(parser);
            }
        }
        
        return entries;
    }
    
    private List<Param> parseCharacteristic(XmlPullParser parser, String prefix)
            throws XmlPullParserException, IOException {
        // scan through all "parm" attributes for interesting stuff
        String completeKey;
        parser.require(XmlPullParser.START_TAG, namespace, "characteristic");
        
        List<Param> params = new ArrayList<Param>();
        
        // For example, characteristic A holding characteristic B holding parm x gives the key
        // "A.B.x".
        if (TextUtils.isEmpty(prefix)) {
            completeKey = parser.getAttributeValue(null, "type");
        } else {
            completeKey = prefix + "." + parser.getAttributeValue(null, "type");
        }
        
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            
            String name = parser.getName();
            if (name.equals("parm")) {
                params.add(parseParam(parser, completeKey));
            } else if (name.equals("characteristic")) {
                if ("APPLICATION".equals(parser.getAttributeValue(null, "type"))) {
                    params.addAll(parseApplication(parser, completeKey));
                } else {
                    params.addAll(parseCharacteristic(parser, completeKey));
                }
            } else {
                skipSubtree(parser);
            }
        }
        
        return params;
    }
    
    private Param parseParam(XmlPullParser parser, String prefix) throws IOException,
            XmlPullParserException {
        // The parm must be an empty element. Text or a child element between its tags makes the
        // require call below throw. Missing name or value attributes come back as null.
        parser.require(XmlPullParser.START_TAG, namespace, "parm");
        
        String key = parser.getAttributeValue(null, "name");
        String value = parser.getAttributeValue(null, "value");
        
        // consume until end tag for current parm group
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, namespace, "parm");
        
        if (!TextUtils.isEmpty(prefix)) {
            key = prefix + "." + key;
        }
        
        return new Param(key, value);
    }
    
    private List<Param> parseApplication(XmlPullParser parser, String prefix)
            throws XmlPullParserException, IOException {
        // parse app groups, which are listed by AppID, appref and other stuff added in an extra dimension
        String keyPrefix;
        parser.require(XmlPullParser.START_TAG, namespace, "characteristic");
        List<Param> params = new ArrayList<Param>();
        // Without an AppRef parm, appref stays null and the key carries the text "null".
        String appref = null;
        if (TextUtils.isEmpty(prefix)) {
            keyPrefix = parser.getAttributeValue(null, "type");
        } else {
            keyPrefix = prefix + "." + parser.getAttributeValue(null, "type");
        }
        
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            
            String name = parser.getName();
            if (name.equals("parm")) {
                Param param = parseParam(parser, null);
                // These are checked against the bare parm name, because parseParam is called with
                // no prefix here.
                if ("AppID".equals(param.key) || "Name".equals(param.key)) {
                    // AppID and Name are not kept.
                    continue;
                } else if ("AppRef".equals(param.key)) {
                    // save app ref for later use
                    appref = param.value;
                    continue;
                }
                params.add(param);
            } else if (name.equals("characteristic")) {
                if ("APPLICATION".equals(parser.getAttributeValue(null, "type"))) {
                    // Nested characteristics get no prefix here because the application prefix is
                    // added to all collected params below. For example, X/y inside an application
                    // with AppRef IMS gives "APPLICATION.IMS.X.y".
                    params.addAll(parseApplication(parser, null));
                } else {
                    params.addAll(parseCharacteristic(parser, null));
                }
            } else {
                skipSubtree(parser);
            }
        }
        
        // set prefix for params
        String fullPrefix = keyPrefix + "." + appref + ".";
        
        for (Param p : params) {
            p.key = fullPrefix + p.key;
        }
        
        return params;
        
    }
    
    private void skipSubtree(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth starts at 1 for the current start tag. For example, a skipped element holding one
        // child sees START (2), END (1), END (0), and stops on the skipped element's own end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
    
    /**
     * Writes each pair at debug level under the tag given by the caller.
     */
    public static void logParams(List<Param> params, String tag) {
        for (Param p : params) {
            AppLog.logDebug(tag, p.key + " = " + p.value);
        }
    }
    
}
