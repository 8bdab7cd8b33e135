/*
 * Describes one edit: at offset pos, the text before is replaced by the text after, and either
 * string may be empty. Length helpers give end offsets and the net size change, and inverse swaps
 * the two strings. trim drops a shared prefix and suffix. compose hands chaining to
 * MultiReplaceText, while compose0 and alternateDoMerge fold two edits into one. applyTo checks
 * that the span at pos really holds before, on a plain string or on a GDocument.
 */
package document.replicated;

import document.GDocument;

import java.io.Serializable;

import javax.swing.text.AttributeSet;

/**
 * Edit Data Model class.
 * An object of this class represents a single edit operation on a string of text.
 * It replaces a single contiguous string (may be a 0 length string) with
 * another string (again, 0 length is allowed).
 *
 */

public class ReplaceText implements Serializable {
    int pos;
    String before;
    String after;

    public int getPos() {
        return pos;
    }

    public int getEndPos() {
        return pos + before.length();
    }

    public int getEndPosBefore() {
        return pos + before.length();
    }

    public int getEndPosAfter() {
        return pos + after.length();
    }

    public int getBeforeLength() {
        return before.length();
    }

    public int getAfterLength() {
        return after.length();
    }


    /**
     * Positive when the edit shrinks the text: replace(0,"def","") gives 3, and an insert gives a
     * negative value.
     */
    public int getDelta() {
        return before.length() - after.length();
    }

    public ReplaceText(int pos, String before, String after) {
        this.pos = pos;
        this.before = before;
        this.after = after;
    }

    public static void main(String[] args) {
        ReplaceText t1 = new ReplaceText(5, "abc", "def");
        new ReplaceText(3, "", "xyz");
        ReplaceText t3 = new ReplaceText(6, "bcd", "rst");
        new ReplaceText(0, "def", "");
        String s = "01234abc890";

        System.out.println("t1 = " + t1);
        System.out.println("t2 = " + t3);
        System.out.println("t2.compose(t1) = " + t3.compose(t1));
        System.out.println("t1.compose(t2) = " + t1.compose(t3));

        System.out.println("t1.applyTo(s)= '" + t1.applyTo(s) + "'");
    }

    public MultiReplaceText compose(MultiReplaceText i) {
        return new MultiReplaceText().compose(this)
                .compose(i);
    }

    /**
     * Treats i as applied first and this as applied to i's output, and returns one edit on the
     * original text covering both. Example: i=replace(2,"x","hello") and this=replace(5,"lo!","Q")
     * give p1=2, e1=7, p2=5, e2=8. after1 becomes "hel" and before1 becomes "!", so the result is
     * replace(2,"x!","helQ").
     */
    ReplaceText compose0(ReplaceText i) {
        String beforeHead = "";
        String before1 = "";
        String after1 = "";
        String after2 = "";

        int p1 = i.pos;
        int e1 = i.pos + i.after.length();
        int p2 = pos;
        int e2 = pos + before.length();


        // The earlier start decides where the leading text comes from. It is either output of i
        // that stays in the result, or original text that this edit removes.
        if (p1 < p2) {
            after1 = i.after.substring(0, p2 - p1);
        } else {
            beforeHead = before.substring(0, p1 - p2);
        }

        // Likewise, the later end decides whether trailing text is original text that this edit
        // removes or output of i that survives.
        if (e1 < e2) {
            before1 = before.substring(before.length() - (e2 - e1));
        } else {
            after2 = i.after.substring(i.after.length() - (e1 - e2));
        }

        return
                new ReplaceText(Math.min(p1, p2),
                        beforeHead + i.before + before1,
                        after1 + after + after2
                );
    }

    public ReplaceText shiftPos(int toAdd) {
        return new ReplaceText(pos + toAdd, before, after);
    }

    /**
     * Both compose overloads start a MultiReplaceText from this edit and let it compose the
     * argument. The merge rules live in MultiReplaceText.
     */
    public MultiReplaceText compose(ReplaceText i) {
        MultiReplaceText m = new MultiReplaceText(this);

        return m.compose(i);
    }

    public ReplaceText inverse() {
        return new ReplaceText(pos, after, before);
    }

    public static ReplaceText doInverse(ReplaceText i) {
        return new ReplaceText(i.pos, i.after, i.before);
    }

    private static MultiReplaceText showDebug(String msg, MultiReplaceText s) {
        System.out.println(msg + s);
        return s;
    }

    /**
     * Both edits are read against the same text. Only strictly separate ranges are composed one by
     * one in position order. Touching ranges fall to case 3: i1=(2,"ab","X") and i2=(4,"cd","Y")
     * have e1=4, which is not less than 4, so they become replace(2,"abcd","XY").
     */
    public static MultiReplaceText alternateDoMerge(ReplaceText i1, ReplaceText i2) {
        MultiReplaceText result = new MultiReplaceText();
        if (i1.pos + i1.before.length() < i2.pos) //case 1: i1 lies entirely before i2
        {
            return showDebug("case1", result.compose(i1)
                    .compose(i2));

        } else if (i2.pos + i2.before.length() < i1.pos) //Case 2: i2 lies entirely before i1
        {
            return showDebug("case2", result.compose(i2)
                    .compose(i1));
        } else   //Case 3: the replaced ranges overlap
        {
            int e2 = i2.pos + i2.before.length();
            int e1 = i1.pos + i1.before.length();
            int np1 = i1.pos < i2.pos ? i1.pos : i2.pos;
            int ne1 = e1 > e2 ? e1 : e2;
            String na2 = i1.after + i2.after; //Based on insert
            String nb1 = ""; //based on delete
            if (i2.pos <= i1.pos) //i2.before starts at or before i1.before
            {
                if (e2 >= e1) // Contained
                    nb1 = i2.before;
                else // i2.before ends before i1.before does
                    nb1 = i2.before + i1.before.substring(e2 - i1.pos);
            } else {//i1.before starts before i2.before
                if (e1 >= e2) // Contained
                    nb1 = i1.before;
                else
                    nb1 = i1.before + i2.before.substring(e1 - i2.pos);
            }
            return showDebug("case3", result.compose(new ReplaceText(np1, nb1, na2)));
        }
    }


    /**
     * The substring calls throw if pos or the before span lies outside in. A mismatch is only
     * printed, and the splice still happens: t1 on "01234abc890" yields "01234def890".
     */
    public String applyTo(String in) {
        String before = in.substring(0, pos);
        String middle = in.substring(pos, pos + this.before.length());
        String after = in.substring(pos + this.before.length());

        if (!middle.equals(this.before))
            System.out.println("application error of " + this + " applied to " + in);
        return before + this.after + after;
    }

    public void applyTo(GDocument doc) throws Exception {
        AttributeSet atSet = null;
        int beforeLength = before.length();
        // The document span must match before exactly, or nothing is changed and an exception is
        // thrown.
        String middle = doc.getText(pos, beforeLength);
        if (middle.equals(before))
            doc.replace(pos, beforeLength, after, atSet, true);
        else
            throw new Exception(this + ": Illegal because the text to replace does not exist");

    }

    /**
     * x counts the common prefix. Example: "abcd"→"abXd" stops x at 2, and the suffix loop breaks
     * at y=2, so the result is replace(pos+2,"c","X").
     */
    public ReplaceText trim() {
        int a = after.length();
        int b = before.length();
        int x = 0;
        int y = 0;

        int min = a < b ? a : b;

        for (x = 0; x < min; x++) {
            if (before.charAt(x) != after.charAt(x)) {
                break;
            }
        }

        // y ends one past the length of the common suffix, which leaves the common prefix alone.
        for (y = 1; y <= min - x; y++) {
            if (before.charAt(b - y) != after.charAt(a - y)) {
                break;
            }
        }

        System.out.println("x=" + x + ", y=" + y);
        // Equal strings reduce to an empty edit at position 0, not at pos.
        if (x == min && a == b)
            return new ReplaceText(0, "", "");
        else
            return new ReplaceText(pos + x,
                    before.substring(x,
                            b - y + 1),
                    after.substring(x,
                            a - y + 1)
            );
    }

    public String toString() {
        return "replace(" + pos + ",'" + before + "','" + after + "') ";

    }

}
