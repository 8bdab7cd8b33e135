package document.replicated;

import document.GDocument;

import java.io.Serializable;
import java.util.Vector;

public class MultiReplaceText implements Serializable
{
    Vector ops = new Vector();
    static boolean debug = false;

    public MultiReplaceText ()
    {
    }

    public MultiReplaceText (ReplaceText rt)
    {
	ops.add(rt);
    }

    public MultiReplaceText compose (ReplaceText q)
    {
	return compose(new MultiReplaceText(q));
    }

    public MultiReplaceText compose (MultiReplaceText q)
    {
	Vector rsv = new Vector();

	ReplaceText[] ps_tmp = new ReplaceText[ops.size()];
	ReplaceText[] qs_tmp = new ReplaceText[q.ops.size()];
	ReplaceText[] ps     = (ReplaceText[]) ops.toArray(ps_tmp);
	ReplaceText[] qs     = (ReplaceText[]) q.ops.toArray(qs_tmp);

	int i = ps.length-1; // index of "oldest"
	int j = qs.length-1;
	int off=0;
	ReplaceText p=null;
	ReplaceText r=null;
	while (j>=0 && i >= 0) {
	    p = qs[j];
	    r = ps[i];
            // Both lists are scanned from the tail, lowest position first. A q op ending before
            // r's shifted start passes unchanged, and its delta joins off, the shift applied to
            // every later p op.
            if (p.getEndPosAfter() < off+r.getPos()) {
		rsv.add(p);
		off += p.getDelta();
		j--;
	    } else if (r.getEndPosBefore() + off < p.getPos()) {
		rsv.add(r.shiftPos(off));
		i--;
	    } else {
		// Every op of either list that overlaps or touches r is folded into it, lowest first and
		// a q op before a p op: r is applied after a q op, and a p op after r. A p op is shifted
		// by off less the deltas of the p ops already in r, which ps applies after it. deltaSum
		// gathers the deltas of the q ops folded in; it joins off once r is emitted.
		int deltaSum = p.getDelta(), folded = r.getDelta();
		r = r.shiftPos(off).compose0(p);
		i--; j--;
		while (true) {
		    if (j >= 0 && qs[j].getPos() <= r.getEndPosBefore()) {
			deltaSum += qs[j].getDelta();
			r = r.compose0(qs[j--]);
		    } else if (i >= 0 && ps[i].getPos() + off - folded <= r.getEndPosAfter()) {
			r = ps[i].shiftPos(off - folded).compose0(r);
			folded += ps[i--].getDelta();
		    } else break;
		}
		rsv.add(r);
		off += deltaSum;
	    }
	}
	while (j >= 0) {
	    rsv.add(qs[j--]);
	}
	while (i >= 0) {
	    rsv.add(ps[i--].shiftPos(off));
	}
	MultiReplaceText ps2 = new MultiReplaceText();
	// The result was built lowest position first, so it is reversed back to the input order.
	ps2.ops = reverse(rsv);

	return ps2;
    }

    private Vector reverse (Vector rs)
    {
	Vector ps = new Vector();
	for (int i=rs.size()-1; i>=0; i--) {
	    ps.add(rs.get(i));
	}
	return ps;
    }

    private static boolean conflicts (ReplaceText p, ReplaceText q)
    {
	// True when one op's end falls inside the other's range, start exclusive. Example: [2,5) and
	// [4,8) conflict; [2,5) and [5,8) don't.
	return	(q.pos         <  p.getEndPos() && p.getEndPos() <= q.getEndPos()) ||
	    (p.pos         <  q.getEndPos() && q.getEndPos() <= p.getEndPos());
    }

    public static MultiReplaceText doMerge (MultiReplaceText ps, MultiReplaceText qs)
    {
	/** Return the CVS-style merge.
	 */
	return doMergeCVS(ps, qs);
    }

    public static MultiReplaceText doMergePlayNice (MultiReplaceText ps, MultiReplaceText qs)
    {
	/**
	 * Original description of algorithm:
	 *   Iterate up through qs till we hit one that could conflict with a.
         *   Iterate up through ps till all of the conflicts with q are resolved.
         *   Resolve the conflict, adding those to the append-list.
         *   Repeat
         */
	Vector l = new Vector();
	MultiReplaceText m = new MultiReplaceText();

	int nPs = ps.ops.size();
	int nQs = qs.ops.size();
	int i = 0; // index of oldest
	int j = 0;
	ReplaceText p=null;
	ReplaceText q=null;
	if (nPs == 0) { return qs; } else if (nQs == 0) { return ps; }
	debug("Entering doMerge, ps=" + ps + ", qs=" + qs);
	while (i < nPs && j < nQs) {
	    p = (ReplaceText)ps.ops.get(i);
	    q = (ReplaceText)qs.ops.get(j);
	    debug("** doMergeA, i=" + i + ", j=" + j + ", p=" + p + ", q=" + q);
            if (p.getEndPos() <= q.pos) {
		l.add(q);
		j++;
		continue;
	    }
            if (q.getEndPos() <= p.pos) {
		l.add(p);
		i++;
		continue;
	    }
	    /**
	     * Conflict resolution entry point
	     */
	    debug ("** doMerge inner");

	    // Overlapping ops always satisfy conflicts, so both indices advance here and neither op of
	    // the pair is kept.
	    boolean proceed = true;
	    if (i<nPs) {
		ReplaceText p2 = (ReplaceText)ps.ops.get(i);
		if (conflicts(p2, q)) {
		    i++;
		}
		proceed = false;
	    }
	    if (j<nQs) {
		ReplaceText q2 = (ReplaceText)qs.ops.get(j);
		if (conflicts(p, q2)) {
		    j++;
		}
		proceed=false;
	    }
	    if (proceed) { // increment both
		i++; j++;
	    }
        }
	debug("** doMerge B, i=" + i + ", j=" + j + ", p=" + p + ", q=" + q);

	while (i < nPs) {
	    p = (ReplaceText)ps.ops.get(i);
	    i++;
	    l.add(p);
	}
	debug("** doMerge C, i=" + i + ", j=" + j + ", p=" + p + ", q=" + q);
	while (j < nQs) {
	    q = (ReplaceText)qs.ops.get(j);
	    j++;
	    l.add(q);
	}
	
	m.ops = l;
	debug("** doMerge C, i=" + i + ", j=" + j + ", p=" + p + ", q=" + q + ", m=" + m);

	return m;
    }

   public static MultiReplaceText doMergeCVS (MultiReplaceText ps, MultiReplaceText qs)
    {
	/**
	 * Original description of algorithm:
	 *   Iterate up through qs till we hit one that could conflict with a.
         *   Iterate up through ps till all of the conflicts with q are resolved.
         *   Resolve the conflict, adding those to the append-list.
         *   Repeat
         */
	Vector l = new Vector();
	MultiReplaceText m = new MultiReplaceText();

	int nPs = ps.ops.size();
	int nQs = qs.ops.size();
	int i = 0; // index of oldest
	int j = 0;
	ReplaceText p=null;
	ReplaceText q=null;
	// An empty side returns the other argument itself, not a new list.
	if (nPs == 0) { return qs; } else if (nQs == 0) { return ps; }
	debug("Entering doMerge, ps=" + ps + ", qs=" + qs);
	while (i < nPs && j < nQs) {
	    p = (ReplaceText)ps.ops.get(i);
	    q = (ReplaceText)qs.ops.get(j);
	    debug("** doMergeA, i=" + i + ", j=" + j + ", p=" + p + ", q=" + q);
            // The op lying further right is emitted first, so inputs are expected in descending
            // position order and the result keeps that order.
            if (p.getEndPos() <= q.pos) {
		l.add(q);
		j++;
		continue;
	    }
            if (q.getEndPos() <= p.pos) {
		l.add(p);
		i++;
		continue;
	    }
	    /**
	     * Conflict resolution entry point
	     */
	    debug ("** doMerge inner");

	    boolean proceed = false;

	    // f and b are copies of p and q, so ps and qs keep their ops.
	    ReplaceText f = p.shiftPos(0);
	    ReplaceText b = q.shiftPos(0);
	    // extend the one that ends first with the tail of the other
	    if (f.getEndPos() >= b.getEndPos()) {
		// Example: if f ends at 9 and b at 6, len is 3 and the last 3 characters of f's before
		// text are appended to both texts of b, so both now end at 9.
		int len = (f.getEndPos() - b.getEndPos());
		String sfx = f.before.substring(f.before.length()-len);
		b.before += sfx;
		b.after += sfx;
		
	    } else {
		int len = (b.getEndPos() - f.getEndPos());
		String sfx = b.before.substring(b.before.length()-len);
		f.before += sfx;
		f.after += sfx;
	    }
	    i++; j++;

	    // Repeats until neither list has a next op that conflicts with the op most recently
	    // absorbed from the other.
	    while (!proceed) {
		proceed = true;

		if (i<nPs) {
		    ReplaceText p2 = (ReplaceText)ps.ops.get(i);
		    if (conflicts(p2, q)) {
			// prepend p2 to f, bridging the gap with text taken from q
			int startPos = (q.pos - p2.pos);
			// The gap between p2's end and p's start is filled from q's before text, so f stays
			// one contiguous range starting at p2.pos.
			int adjustLen = p.pos - p2.getEndPos();
			int adjustStart = p2.before.length() - startPos;
			String adjustStr = q.before.substring(adjustStart,
							      adjustStart+adjustLen);
			
			f.before = (p2.before+adjustStr+f.before);
			f.after  = (p2.after+adjustStr+f.after);
			f.pos = p2.pos;
			i++;
			p = p2;
			proceed = false;
		    }
		}
		if (j<nQs) {
		    ReplaceText q2 = (ReplaceText)qs.ops.get(j);
		    if (conflicts(p, q2)) {
			// prepend q2 to b, bridging the gap with text taken from p
			int startPos = (p.pos - q2.pos);
			int adjustLen = q.pos - q2.getEndPos();
			int adjustStart = q2.before.length() - startPos;
			String adjustStr = p.before.substring(adjustStart,
							      adjustStart+adjustLen);
			b.before = (q2.before+adjustStr+b.before);
			b.after  = (q2.after+adjustStr+b.after);
			b.pos = q2.pos;
			j++;
			q = q2;

			proceed=false;
		    }
		}
	    }

	    // Example: b.pos 3 and f.pos 5 give lenDiff 2. The first 2 characters of b's before text
	    // are prepended to f, and f.pos becomes 3.
	    int lenDiff = f.pos - b.pos;
	    if (lenDiff > 0) { // b starts before f
		// prefix f with the leading text of b
		String prfx = b.before.substring(0, lenDiff);
		f.before = prfx + f.before;
		f.after  = prfx + f.after;
		f.pos -= lenDiff;
	    } else if (lenDiff < 0) { // f starts before b
		// prefix b with the leading text of f
		lenDiff = -lenDiff;
		String prfx = f.before.substring(0, lenDiff);
		b.before = prfx + b.before;
		b.after  = prfx + b.after;
		b.pos -= lenDiff;
	    }

	    // The following is a CVS-like merge; it assumes that the posn and doc
	    // of f and b are the same.

	    l.add(new ReplaceText(f.pos, f.before, "\n>>>>" + f.after + "||||" + b.after + "<<<<\n"));

        }
	debug("** doMerge B, i=" + i + ", j=" + j + ", p=" + p + ", q=" + q);

	while (i < nPs) {
	    p = (ReplaceText)ps.ops.get(i);
	    i++;
	    l.add(p);
	}
	debug("** doMerge C, i=" + i + ", j=" + j + ", p=" + p + ", q=" + q);
	while (j < nQs) {
	    q = (ReplaceText)qs.ops.get(j);
	    j++;
	    l.add(q);
	}
	
	m.ops = l;
	debug("** doMerge C, i=" + i + ", j=" + j + ", p=" + p + ", q=" + q + ", m=" + m);

	return m;
    }

    public static MultiReplaceText transform (MultiReplaceText ps, MultiReplaceText qs)
    {
	// Composes the merge with the inverse of qs; coTransform uses the inverse of ps instead.
	return doMerge(ps, qs).compose(qs.inverse());
    }

    public static MultiReplaceText coTransform (MultiReplaceText ps, MultiReplaceText qs)
    {
	return doMerge(ps, qs).compose(ps.inverse());
    }

    public MultiReplaceText normalize ()
    {
	Vector rsv=new Vector();
	ReplaceText rt;

	for (int i=0; i<ops.size(); i++) {
	    rt = (ReplaceText)ops.get(i);
	    // Drops ops whose replacement text equals the text it replaces. This list is changed and
	    // returned.
	    if (!rt.before.equals(rt.after)) {
		rsv.add(rt);
	    }
	}
	ops = rsv;
	return this;
    }
	    
    public MultiReplaceText inverse ()
    {
	debug ("Entering inverse: this=" + this);
	Vector rsv = new Vector();
	int off = 0;
	ReplaceText p;
	// Walks from the lowest position. Each op is shifted by minus the summed deltas of the ops
	// below it, then inverted.
	for (int i=ops.size()-1; i>=0; i--) {
	    p = (ReplaceText)ops.get(i);
	    rsv.add(p.shiftPos(off).inverse());
	    off -= (p.getDelta());
	}
	MultiReplaceText ps = new MultiReplaceText();
	ps.ops = reverse(rsv);
	return ps;
    }

    Vector normalize (Vector rsv)
    {
	Vector rsv2 = new Vector();
	int i=0;
	int len = rsv.size();
	while (i < len - 1 ) {
	    rsv2.add(((ReplaceText)rsv.get(i)).compose((ReplaceText)rsv.get(i+1)));
	    i+=2;
	}
	if (i == len-1) {
	    rsv2.add(new MultiReplaceText((ReplaceText)rsv.get(i)));
	}
	rsv = rsv2;
	len = rsv.size();

	// Each round composes neighbours pairwise, so 5 entries become 3, then 2, then 1.
	while (len > 1) {
	    rsv2 = new Vector();
	    i=0;
	    while (i < len - 1 ) {
		rsv2.add(((MultiReplaceText)rsv.get(i)).compose((MultiReplaceText)rsv.get(i+1)));
		i+=2;
	    }
	    if (i == len-1) {
		rsv2.add(rsv.get(i));
	    }
	    rsv = rsv2;
	    len = rsv.size();
	}
	return rsv2;
    }

    public void applyTo (GDocument doc) throws Exception
    {
	// Ops run in list order. With the highest position first, an edit never moves the positions of
	// ops still to run.
	for (int i=0; i<ops.size(); i++) {
	    ((ReplaceText)ops.get(i)).applyTo(doc);
	}
    }

    public String applyTo (String s) throws Exception
    {
	for (int i=0; i<ops.size(); i++) {
	    s = (((ReplaceText)ops.get(i)).applyTo(s));
	}
	return s;
    }

    @Override
    public String toString ()
    {
	StringBuffer sb = new StringBuffer();
	sb.append("");
	for (int i=0; i<ops.size(); i++) {
	    sb.append("[" +i+","+ ops.get(i)+"]");
	}
	return sb.toString();
    }

    public static void debug (String s)
    {
	if (debug) { util.Util.debug(s); }
    }

}
