package qualezo;

import java.io.Serializable;
import java.util.Date;

import net.RendezvousInfo;

/**
 * The Qualezo Information class holds the variables and properties that a
 * Qualezo has.  This class is serializable.
 */
public class QualezoInfo extends RendezvousInfo implements Serializable {
	// instance variables to identify and track the Qualezo.
	private String id;
	private Date date;
	private boolean owner, visiting, locked, closed;
	
	/**
	 * Date and flags are not copied from info: the new object starts as a visiting non-owner
	 * stamped with the current time.
	 */
	public QualezoInfo(String username, QualezoInfo info) {
		this(info.getID(), username, info);
	}

	public QualezoInfo(String id, String username, RendezvousInfo i) {
		this(id, username, i.getGroupname(), i.getHost(), 
			i.getPort(), i.getPassword(), i.getServerPassword());
	}
	
	public QualezoInfo(String groupid, String groupname, String o, String h, 
		int p, String pass, String sPass)
	{
		super(groupname, o, h, p, pass, sPass);
	
		// Every new object starts unlocked, open, not owned and visiting, with its date set to the
		// moment of construction.
		id = groupid;
		setDate();
		setOwner(false);
		setClosed(false);
		setOwner(false);
		setLocked(false);
		setVisiting(true);
	}
	
	public String getID() {
		return id;
	}
	
	public Date getDate() {
		return date;
	}

	public void setDate() {
		date = new Date();
	}
	
	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean term) {
		closed = term;
	}
	
	public boolean isOwner() {
		return owner;
	}

	public void setOwner(boolean own) {
		owner = own;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean lock) {
		locked = lock;
	}
	
	public boolean isVisiting() {
		return visiting;
	}

	public void setVisiting(boolean visit) {
		visiting = visit;
	}

	/**
	 * True when d has the same ID, domain name and username, so d is a newer copy of this same
	 * member's entry.
	 */
	public boolean isUpdateInfo(QualezoInfo d) {
		return (getID().equals(d.getID())
			&& getDomainName().equals(d.getDomainName())
			&& getUsername().equals(d.getUsername()));
	}

	/**
	 * Like isUpdateInfo but ignores the username, so the entry of any user in the same qualezo
	 * and domain matches.
	 */
	public boolean isGroupMember(QualezoInfo d) {
		return (getID().equals(d.getID())
			&& getDomainName().equals(d.getDomainName()));
	}
}
