/*
 * Holds a reply body and builds its XML tree lazily. fromBytes keeps the bytes, and parse runs on
 * the first getString, getList, getSubValue or child lookup; node makes an already parsed
 * container from given children. parse walks pull-parser events with a stack of open elements, so
 * each element becomes a child of the one around it, and the object itself is the root above the
 * document element. The parsed flag and the lock build the tree at most once per object; bytes
 * that are not XML keep whatever part was built.
 */
package com.belrito.rest;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A reply or event body: its raw bytes, and the XML in them read as a tree. getSubValue walks
 * element names separated by "/" (prefixes ignored); a last name ending in "*" with type LIST
 * gives a list of every match. A leaf element holds its text; an element's attributes are the
 * children of its "@args" node.
 */
public class Variant {
    /**
     * HttpRetriever compares getType with NONE to spot a reply with no body; getSubValue compares
     * its type argument with LIST to switch to collecting every match.
     */
    public static final int NONE = 0;
    public static final int STRING = 1;
    public static final int RAW = 3;
    public static final int LIST = 4;
    public static final int NODE = 5;

    public static class TypeException extends Exception {
        public TypeException(String message) {
            super(message);
        }
    }

    private final int type;
    private final byte[] rawData;
    private final String name;
    private String text;
    private final List<Variant> children = new ArrayList<Variant>();
    /**
     * Set before parsing starts, so a failed parse is never retried; nodes made by node and by
     * parse start with it set.
     */
    private boolean parsed;

    private Variant(int type, byte[] rawData, String name) {
        this.type = type;
        this.rawData = rawData;
        this.name = name;
    }

    /**
     * A reply body; null (no body) gives a Variant of type NONE.
     */
    public static Variant fromBytes(byte[] data) {
        return data == null ? new Variant(NONE, null, null) : new Variant(RAW, data, null);
    }

    /**
     * A node holding the given children, as an event's data.
     */
    public static Variant node(String name, List<Variant> children) {
        // The children are copied into this node's own list, so later changes to the passed list
        // do not reach it.
        Variant v = new Variant(NODE, null, name);
        v.children.addAll(children);
        v.parsed = true;
        return v;
    }

    public int getType() {
        return type;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public String getName() {
        return name;
    }

    /**
     * Only leaf elements and attribute values hold text; the root and any element with child
     * elements throw. Example: <n>5</n> gives 5.
     */
    public String getString() throws TypeException {
        parse();
        if (text == null) {
            throw new TypeException("not a string: " + name);
        }
        return text;
    }

    /**
     * The text is trimmed first: 42 with surrounding spaces gives 42, while 4.2 gives a
     * TypeException naming the text.
     */
    public long getInt() throws TypeException {
        try {
            return Long.parseLong(getString().trim());
        } catch (NumberFormatException e) {
            throw new TypeException("not a number: " + text);
        }
    }

    public List<Variant> getList() {
        parse();
        return children;
    }

    public Variant getSubValue(String path) {
        return getSubValue(path, NODE);
    }

    public Variant getSubValue(String path, int type) {
        parse();
        String[] names = path.split("/");
        Variant current = this;
        // Each name before the last takes the first child with that name, and a missing one ends
        // with null. Example: Profile/details/name on
        // <x:Profile><details><name>A</name></details></x:Profile> reaches name, text A.
        for (int i = 0; i < names.length - 1 && current != null; i++) {
            current = current.child(names[i]);
        }
        if (current == null) {
            return null;
        }
        String last = names[names.length - 1];
        // With any other type a trailing * is looked up as part of the name.
        if (last.endsWith("*") && type == LIST) {
            String wanted = last.substring(0, last.length() - 1);
            List<Variant> matches = new ArrayList<Variant>();
            for (Variant c : current.children) {
                if (wanted.equals(c.name)) {
                    matches.add(c);
                }
            }
            // Example: item* over three item children gives a new node item holding those three;
            // no match gives null.
            return matches.isEmpty() ? null : node(wanted, matches);
        }
        return current.child(last);
    }

    private Variant child(String childName) {
        parse();
        for (Variant c : children) {
            if (childName.equals(c.name)) {
                return c;
            }
        }
        return null;
    }

    private synchronized void parse() {
        if (parsed) {
            return;
        }
        parsed = true;
        if (rawData == null) {
            return;
        }
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(new ByteArrayInputStream(rawData), null);
            ArrayList<Variant> stack = new ArrayList<Variant>();
            stack.add(this);
            int event = xpp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String n = xpp.getName();
                    // indexOf is -1 when there is no prefix, so substring(0) keeps the whole name;
                    // x:Profile becomes Profile.
                    Variant v = new Variant(NODE, null, n.substring(n.indexOf(':') + 1));
                    v.parsed = true;
                    if (xpp.getAttributeCount() > 0) {
                        // Attributes go first, into a child named @args, one node per attribute
                        // holding its value as text, with the prefix stripped the same way.
                        Variant args = new Variant(NODE, null, "@args");
                        args.parsed = true;
                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                            String a = xpp.getAttributeName(i);
                            Variant arg = new Variant(NODE, null, a.substring(a.indexOf(':') + 1));
                            arg.parsed = true;
                            arg.text = xpp.getAttributeValue(i);
                            args.children.add(arg);
                        }
                        v.children.add(args);
                    }
                    stack.get(stack.size() - 1).children.add(v);
                    stack.add(v);
                } else if (event == XmlPullParser.TEXT && stack.size() > 1) {
                    Variant top = stack.get(stack.size() - 1);
                    top.text = (top.text == null ? "" : top.text) + xpp.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    Variant top = stack.remove(stack.size() - 1);
                    // An element with a child element besides @args loses its text, so whitespace
                    // between children does not make it look like a string; <a k="1">5</a> keeps
                    // 5.
                    if (top.children.size() > (top.child("@args") == null ? 0 : 1)) {
                        top.text = null;
                    }
                }
                event = xpp.next();
            }
        } catch (Exception e) {
            // not XML: the raw bytes stand alone
        }
    }

    @Override
    public String toString() {
        // Raw bytes are decoded with the platform default charset; parsed nodes print as
        // name=text, or as the name followed by their children.
        return rawData != null ? new String(rawData) : (name + (text != null ? "=" + text : children.toString()));
    }
}
