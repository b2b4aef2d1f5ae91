/*
 * Loads the four XML resources from text into fixed slots and reads the unit formulas and probe
 * limits into static maps and fields that UnitHelper uses. It also answers valve catalogue queries
 * for ValveData. setXml must fill the UNITS and CONFIG slots before initializeFormulas, and the
 * VALVES slot before any catalogue call. Lookups walk only direct children by tag and match on the
 * name attribute; a missing level yields null, which the DOM helpers carry down the chain.
 */
package net.obmetra.balance.natives;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Holds the four XML resources (0 valves, 1 indata, 2 config, 3 units) and what is read from them.
 */
public class XmlHelper {
    // == slots ==
    public static final int VALVES = 0;
    /**
     * Slot indexes into xml; the getters and initializeFormulas read only the VALVES, CONFIG and
     * UNITS slots.
     */
    public static final int INDATA = 1;
    public static final int CONFIG = 2;
    public static final int UNITS = 3;

    /**
     * One parsed document per slot; a slot stays null until setXml fills it.
     */
    static final Document[] xml = new Document[4];

    // == formulas ==
    /** category -> unit name -> {factor, offset, decimals}; shown = base * factor + offset */
    static final Map<String, Map<String, double[]>> units = new HashMap<String, Map<String, double[]>>();
    /**
     * Category name to the name of its unit marked default="true"; UnitHelper(String) looks its
     * unit up here.
     */
    static final Map<String, String> defaultUnits = new HashMap<String, String>();
    /**
     * Limits read from the first probe element of the config by initializeFormulas.
     */
    static double probeMin;
    static double probeMax;

    /**
     * A later call for the same slot replaces the earlier document.
     */
    public static void setXml(int slot, String text) {
        try {
            xml[slot] = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(text)));
        } catch (Exception e) {
            // Any parse failure, and an index outside 0..3, comes out as a RuntimeException naming
            // the slot.
            throw new RuntimeException("XML slot " + slot + " unreadable", e);
        }
    }

    /**
     * Clears and rebuilds both maps on each call; xml[UNITS] and xml[CONFIG] must already be set,
     * or the first dereference throws.
     */
    public static void initializeFormulas() {
        units.clear();
        defaultUnits.clear();
        for (Element c : children(xml[UNITS].getDocumentElement(), "category")) {
            Map<String, double[]> m = new HashMap<String, double[]>();
            for (Element u : children(c, "unit")) {
                // Missing factor, offset or decimals read 0; a duplicate unit name within a
                // category keeps the last one.
                m.put(u.getAttribute("name"), new double[] { num(u, "factor"), num(u, "offset"), num(u, "decimals") });
                // If several units are marked default, the last one read wins.
                if ("true".equals(u.getAttribute("default"))) defaultUnits.put(c.getAttribute("name"), u.getAttribute("name"));
            }
            units.put(c.getAttribute("name"), m);
        }
        // get(0) throws when the config has no probe child.
        Element probe = children(xml[CONFIG].getDocumentElement(), "probe").get(0);
        probeMin = num(probe, "min");
        probeMax = num(probe, "max");
    }

    // == valve catalogue ==
    public static void getValveManufacturers(List<String> list) {
        names(xml[VALVES].getDocumentElement(), "manufacturer", list);
    }

    public static void getValveModels(String manufacturer, List<String> list) {
        // For an unknown manufacturer, find returns null and children(null) is empty, so the list
        // ends up empty.
        names(find(xml[VALVES].getDocumentElement(), "manufacturer", manufacturer), "model", list);
    }

    public static void getValveSizes(String manufacturer, String model, List<String> list) {
        names(find(find(xml[VALVES].getDocumentElement(), "manufacturer", manufacturer), "model", model), "size", list);
    }

    /** The size element or null. */
    static Element findSize(String manufacturer, String model, String size) {
        return find(find(find(xml[VALVES].getDocumentElement(), "manufacturer", manufacturer), "model", model), "size", size);
    }

    // == DOM helpers ==
    static List<Element> children(Node parent, String tag) {
        List<Element> res = new ArrayList<Element>();
        // A null parent gives an empty list, so chained find calls end in null and do not throw.
        if (parent == null) return res;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct children count, compared by node name; text and comment nodes are
            // skipped.
            if (n instanceof Element && tag.equals(n.getNodeName())) res.add((Element) n);
        }
        return res;
    }

    static Element find(Node parent, String tag, String name) {
        for (Element e : children(parent, tag)) {
            // The first child with a matching name wins; a missing name attribute reads as an
            // empty string.
            if (e.getAttribute("name").equals(name)) return e;
        }
        return null;
    }

    /** A missing attribute reads 0. */
    static double num(Element e, String attr) {
        String s = e.getAttribute(attr);
        // Empty means absent; any other non-numeric text throws NumberFormatException.
        return s.length() == 0 ? 0.0 : Double.parseDouble(s);
    }

    static double[] nums(Element e, String attr) {
        // trim keeps leading or trailing blanks from making empty parts, so "0 0.5 1" gives {0,
        // 0.5, 1}; an empty attribute still gives one empty part, which parseDouble rejects.
        String[] parts = e.getAttribute(attr).trim().split("\\s+");
        double[] res = new double[parts.length];
        for (int i = 0; i < parts.length; i++) res[i] = Double.parseDouble(parts[i]);
        return res;
    }

    private static void names(Node parent, String tag, List<String> list) {
        // Clearing first lets callers reuse one list for manufacturers, then models, then sizes.
        list.clear();
        for (Element e : children(parent, tag)) list.add(e.getAttribute("name"));
    }
}
