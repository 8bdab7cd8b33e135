/*
 * Maps member names to passwords and checks a given password against the stored one.
 */
package util;

import java.util.Hashtable;

public class Verifier extends Hashtable {

    public Verifier() { super(); }

    public boolean verify(String member, String pass) {
	return ((String)get(member)).equals(pass);
    }

    public boolean containsMember(String member) { return containsKey(member); }

}
