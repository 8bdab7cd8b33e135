/*
 * Renders an edit tree as HTML text. toString(TreeEditModel) puts the root position's rendering
 * into a page with the CSS and a legend. A position renders each of its child nodes between
 * openTEP and closeTEP. A node renders its chars, splices in each inserted position at its
 * position_in_parent, and either cuts out each deleted interval or wraps it in delete markup. The
 * static flags set by setVisible are shared by every rendering; they choose which markers and ids
 * appear and whether font tags or styled spans are written.
 */
package document.treedocmodel;

import java.util.Date;
import java.util.Iterator;

public class TreeView {

  /**
   * All flags start false, so by default only the coloured wrapper from openTEN and closeTEN
   * reaches the output, and deleted text is cut out.
   */
  private static boolean
    tepVis = false, // place tep's around delete boundaries
    tenVis = false, // place ten's around individual insertions
    idVis = false,   // place id around [ten]& / } ({tep)
    delVis = false, // reveal deletions
    jepVis = false; // mimic JEditorPane 

  private static String
    indent = "        ",
    css =
      indent+".delete { color:red; text-decoration:line-through; }\n"+
      indent+"pre {border: thick solid black}";
  /**
   * getColor takes the user id modulo the array length, so with three colours user id 4 gets index
   * 1, blue.
   */
  private static String[] colors = {"green","blue","yellow"};

  /**
   * Each pattern is applied with the replacement at the same index, and each result feeds the next
   * replaceAll, so regedRepl needs an entry for every pattern.
   */
  public static String htmlNormalize(String input) {

    String
      regedPats[] = {
      },
      regedRepl[] = {
      };

    for (int i = 0; i < regedPats.length; i++) {
      input = input.replaceAll(regedPats[i],regedRepl[i]);
    }
    return input;
  }

  /**
   * Being static, the flags affect every later rendering by any caller. They must not change
   * between an open call and its matching close call, or font and span tags get mixed.
   */
  public static void setVisible(boolean tep, boolean ten, boolean id,
          boolean del, boolean jedit) {
    tepVis = tep; tenVis = ten;
    idVis = id; delVis = del; jepVis=jedit;
  }
  public static void setTEPVisible(boolean v) {}
  public static void setTENVisible(boolean v) {}
  public static void setIDVisible(boolean v) {}
  public static void setDeleteVisible(boolean v) {}
  public static void setJEditorPaneEnabled(boolean v) {}

  public static String getCSS() {
    return css;
  }

  /**
   * Returns an empty string unless tepVis is set. Otherwise it opens a small font or span coloured
   * by the parent's user id, or white when there is no parent, then writes the brace, framed by
   * parent user id and position_in_parent when idVis is set.
   */
  public static String openTEP(TreeEditPosition tep) {
    String 
      s = "{",
      b = "",
      color = "white",
      res = "";


    if (tepVis) {
      if (tep.parent != null) {
        b += tep.parent.user_id;
        color = getColor(tep.parent.user_id);
      }
      if (jepVis) res += "<font size=\"-.5\" color=\""+color+"\">";
      else res += "<span style=\"font-size:75%;background:"+color+";color:black\">";

      if (idVis) res += "<sup>"+b+"</sup>"+s+"<sub>"+
        tep.position_in_parent+ "</sub>";
      else res += s;
    }
    return res;
  }

  public static String closeTEP(TreeEditPosition tep) {
    String 
      s = "}",
      b = "",
      color = "",
      res = "";

    if (tepVis) {
      if (tep.parent != null) b += tep.parent.user_id;
      if (idVis) res += "<sub>"+tep.position_in_parent+"</sub>"+
          s+"<sup>"+b+"</sup>";
      else res += s;
      if (jepVis) res += "</font>";
      else res += "</span>";
    }
    return res;
  }

  private static String tenStyle() {
    return "class=\"ten\"";
  }

  private static String tenDStyle() {
    return "class=\"tenD\"";
  }

  private static String getColor(int ui) {
    return colors[(ui % colors.length)];
  }

  // counting on ids to never be negative
  public static String openTEN(TreeEditNode ten) {
    String 
      s = "[",
      b = ""+ten.user_id,
      res = "",
      color = getColor(ten.user_id);

    // The coloured wrapper is written whatever tenVis is, so every node's text gets a background
    // picked by its user id; closeTEN always closes it.
    if (jepVis) res += "<font size=\"-.5\" color=\""+color+"\">";
    else res += "<span style=\"font-size:95%;background:"+color+";color:black\">";

    if (tenVis) {
      if (idVis) res += "<sup>"+b+"</sup>"+s+"<sub>"+ten.node_id+"</sub>";
      else res += s;
    }
    return res;
  }

  public static String closeTEN(TreeEditNode ten) {
    String 
      s = "]",
      b = ""+ten.user_id,
      res = "",
      color = getColor(ten.user_id);

    if (tenVis) {
      if (idVis) res += "<sub>"+ten.node_id+"</sub>"+
          s+"<sup>"+b+"</sup>";
      else res += s;
    }
    if (jepVis) res += "</font>";
    else res += "</span>";
    return res;
  }

  /**
   * Both delete markers are empty strings when delVis is off. toString(TreeEditNode) measures
   * their lengths once to shift its offsets.
   */
  public static String openDelete() {
    if (delVis) {
      if (jepVis) return "<strike><font size=\"-.5\" color=\"red\">";
      else return "<span class=\"delete\">";
    } else return "";
  }

  public static String closeDelete() {
    if (delVis) {
      if (jepVis) return "</font></strike>";
      else return "</span>";
    } else return "";
  }

  public static String toString(TreeEditModel ten) {

    String body = "<body>\n";
    if (jepVis) body = "<body bgcolor=\"black\" text=\"white\">\n";

    return
      "<html>\n"+
      " <head>\n"+
      "    <title>TreeView: "+new Date()+"</title>\n"+
      "    <style type=\"text/css\" media=\"screen\">\n"+
      "      <!--\n"+getCSS()+"      -->\n"+
      "    </style>\n"+
      " </head>\n"+
      " "+body+
      "   pid = TEP's Parent node ID aka TEP.parent.user_id<br>"+
      "   pip = TEP's Position In Parent node aka TEP.position_in_parent<br>"+
      "   uid = TEN's User ID aka TEN.user_id<br>"+
      "   nid = TEN's ID aka TEN.node_id<br>"+
      "   <sup>pid</sup>{<sub>pip</sub>"+
      "   <sup>uid</sup>[<sub>nid</sub>"+
      "   <sub>nid</sub>]<sup>uid</sup>"+
      "   <sub>pip</sub>}<sup>pid</sup>"+
      "   <br><br>"+
      "   <pre>"+
      toString(ten.treeRoot)+
      "</pre>\n"+
      " </body>\n"+
      "</html>\n";
  }

  public static String toString(TreeEditPosition tep) {

    StringBuffer l = new StringBuffer();
    TreeEditNode ten;
    Iterator i = tep.node.values().iterator();

    while (i.hasNext()) {
      ten = (TreeEditNode) i.next();
      l.append(toString(ten));
    }

    return openTEP(tep)+l.toString()+closeTEP(tep);

  }

  public static String toString(TreeEditNode ten) {

    // The node's chars are copied into response. An original index i lies at i+addedByIns in
    // response; addedByIns grows with each inserted marker or subtree and shrinks with each cut
    // run.
    StringBuffer response = new StringBuffer(ten.chars.toString());
    TreeEditPosition tep;

    int 
      nextTepPip,
      dsi, dei = 0,
      addedByIns = 0,
      tepLength = ten.chars.length(),
      opendel = openDelete().length(),
      closedel = closeDelete().length();
    TENInterval di;

    Iterator i,i2;
    tep = null; i2 = null;

    // The next insertion and the next deletion are staged, with tepLength+1 meaning none is left.
    // Both must come in ascending position order, because the merge only moves forward. Positions
    // up to tepLength count, so an insertion after the last char still appears.
    i = ten.inserts.values().iterator();
    if (i.hasNext()) {
      tep = (TreeEditPosition) i.next();
      nextTepPip = tep.position_in_parent;
    } else nextTepPip = tepLength+1;
    
    if (ten.deletions == null) dsi = tepLength+1;
    else {
      i2 = ten.deletions.values().iterator();
      if (i2.hasNext()) {
        di = (TENInterval) i2.next();
        dsi = di.start; dei = di.stop;
      } else dsi = tepLength+1;
    }
    while (nextTepPip <= tepLength || dsi <= tepLength) {

      // A deletion goes first only if it starts strictly before the next insertion; at a tie the
      // insertion goes first. i2 is never null here, because without deletions dsi stays at
      // tepLength+1.
      if (dsi < nextTepPip) { // delete happens before insert
        if (dei <= nextTepPip) { // whole deletion lies before the insert
          if (!delVis) {
            response = response.delete(dsi+addedByIns, 
                                       dei+addedByIns);
            addedByIns -= dei-dsi;
          } else {
            response = response.insert(dsi+addedByIns,openDelete());
            addedByIns += opendel;

            response = response.insert(dei+addedByIns,closeDelete());
            addedByIns += closedel;
          }

          // -----  ----- Staging Next Deletion ----- -----
          if (i2.hasNext()) {
            di = (TENInterval) i2.next();
            dsi = di.start; dei = di.stop;
          } else dsi = tepLength+1;
        } else { // deletion spans the insert, handle the part up to it
          if (!delVis) {
            response = response.delete(dsi+addedByIns, 
                                       nextTepPip+addedByIns);
            addedByIns -= nextTepPip-dsi;
          } else {
            response = response.insert(dsi+addedByIns,openDelete());
            addedByIns += opendel;

            response = response.insert(nextTepPip+addedByIns,closeDelete());
            addedByIns += closedel;
          }
          // The rest of the deletion now starts at the insertion point, so the next pass emits the
          // insertion and a later pass handles the rest. Example: chars abcdef, deletion [1,3), X
          // inserted at 2, delVis off. b is cut (addedByIns -1), X goes in at index 1, then c is
          // cut, giving aXdef.
          dsi = nextTepPip;
        }
      } else {  // delete happens after insert, insert tep
        response = response.insert(nextTepPip+addedByIns, toString(tep));
        addedByIns += toString(tep).length();

        // -----  ----- Staging Next Insert ----- -----
        if (i.hasNext()) {
          tep = (TreeEditPosition) i.next();
          nextTepPip = tep.position_in_parent;
        } else nextTepPip = tepLength+1;
      }
    }

    return openTEN(ten)+response.toString()+closeTEN(ten);
  }
}
