package xdocument.mset;

import java.io.File;
import java.io.PrintWriter;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import util.Util;

/**
 * Writes an MSET as a Graphviz DOT graph. View 0 is the node tree, view 1 the SubNodes in document
 * order and view 2 (the old view) each node's own SubNodes in the order of its text.
 */
public class Graphviz {

    public static void save(int view, File file, MSET mset) {
	try {
	    PrintWriter out = new PrintWriter(file);
	    out.println("digraph MSET {");
	    if(view == 0) {
		// every node with the nodes inserted into it, by insert index
		for(Iterator n = mset.editTree.values().iterator(); n.hasNext(); ) {
		    MSET.Node node = (MSET.Node)n.next();
		    out.println("  \"" + node.getID() + "\" [label=" + quote(node.getID() + "\n" + node.getText()) + "];");
		    for(Iterator p = node.getInsertPositions().values().iterator(); p.hasNext(); ) {
			MSET.Node.Position pos = (MSET.Node.Position)p.next();
			for(Iterator i = pos.getInserts().values().iterator(); i.hasNext(); )
			    out.println("  \"" + node.getID() + "\" -> \"" + ((MSET.Node)i.next()).getID()
					+ "\" [label=\"" + pos.getIndex() + "\"];");
		    }
		}
	    } else {
		out.println("  rankdir=LR;");
		Map names = new IdentityHashMap();
		for(MSET.SubNode sn = mset.getSubNodeView().getFirst(); sn != null; sn = sn.getGlobalNext()) {
		    out.println("  " + name(names, sn) + " [label=" + quote(sn.getNode().getID() + " [" + sn.getStart() + ","
			+ sn.getEnd() + ")\n" + sn.getText()) + (sn.isDeleted() ? ", style=dashed" : "") + "];");
		    // the old view follows a node's own SubNodes, the SubNode view the whole document
		    MSET.SubNode next = (view == 1) ? sn.getGlobalNext() : sn.getLocalNext();
		    if(next != null)
			out.println("  " + name(names, sn) + " -> " + name(names, next) + ";");
		}
	    }
	    out.println("}");
	    out.close();
	} catch(Exception e) {
	    Util.error("Graphviz export to " + file + " failed!", e, null);
	}
    }

    /** Each SubNode's own name, numbered as first met; empty SubNodes share their start. */
    private static String name(Map names, Object sn) {
	if(!names.containsKey(sn)) names.put(sn, "sn" + names.size());
	return (String)names.get(sn);
    }

    private static String quote(String s) {
	return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
