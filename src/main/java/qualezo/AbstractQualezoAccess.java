/*
 * start brings up a GroupServer and then joins it. join connects a GroupClient, subscribes to both
 * info keys, builds the lists, records and announces its own info, adds itself as the first local
 * qualezo and starts the purger. Every info change, local or received, goes through infoUpdate.
 * infoUpdate replaces or appends the entry in infoVec, drops closed entries, broadcasts changes
 * that carry this user's name, and then calls the subclass hook infoUpdated. Local qualezos are
 * created, removed and announced closed through that same path.
 */
package qualezo;

import event.MessageEvent;
import event.MessageKey;

import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JPanel;

import net.GroupClient;
import net.GroupServer;
import net.RendezvousInfo;

import util.Util;

/**
 * Hosts or joins a group, tracks the info of every qualezo seen, and lets the purger drop stale
 * entries.
 */
public abstract class AbstractQualezoAccess extends AbstractQualezo
  implements QualezoAccess, RendezvousInfo.ListPurging {

  public static final String DESCRIPTION =
    "AbstractQualezoAccess facilitates the process of starting new"+
    " or joining existing grouplets while relaying and receiving many " +
    " awareness messages.";

  public static final MessageKey INFO_UPDATE_MK = 
    new MessageKey("rgaiumk");

  public static final MessageKey INFO_UPDATE_REQUEST_MK = 
    new MessageKey("gaiuprmk");

  public static final long PURGE_SLEEP = 2000;

  public GroupServer gs;
  public GroupClient gc; 
  public QualezoInfo info;
  /**
   * infoVec holds the info of every known qualezo, local and remote; gletVec holds the local
   * Qualezo objects. infoUpdate, addQualezo and removeQualezo lock the vector they change.
   */
  public Vector infoVec, hidInfoVec, gletVec;
  public RendezvousInfo.ListPurger purger;

  public abstract JPanel getPanel();
  public abstract String getID();
  public abstract void closeQualezo(QualezoInfo info);
  public abstract void infoUpdated();

  public AbstractQualezoAccess() {

  }

  /**
   * The server must be running before join points the client at it; a non-null gs then marks this
   * info as owner.
   */
  public void start(QualezoInfo senderInfo) throws Exception {

    gs = createGroupServer(senderInfo);
    gs.start();
    join(senderInfo);

  }

  public void join(QualezoInfo senderInfo) throws Exception {

    gc = createGroupClient(senderInfo);
    gc.connect();
    gc.addMessageListener(INFO_UPDATE_MK, this);
    gc.addMessageListener(INFO_UPDATE_REQUEST_MK, this);
    infoVec = new Vector();
    gletVec = new Vector();
    hidInfoVec = new Vector();
    info = senderInfo;
    info.setOwner(gs != null);
    // Since infoVec is still empty, this first update of its own info goes out as an update
    // request, so each peer answers with the info of every one of its local qualezos.
    infoUpdate(info);

    // add to vector, and bcast
    addQualezo(this);
    // The purger starts last, once the lists exist and hold this qualezo.
    purger = new RendezvousInfo.ListPurger(this,
      "T-QualezoPurger");
    purger.start();
  }

  /**
   * Local qualezos are removed from the last down to index 1, over an array copy because
   * removeQualezo changes gletVec. Index 0 holds this object, put there by join, and removing it
   * would call stop on itself again.
   */
  public void stop() {
    if (gletVec != null && gletVec.size() > 0) {
      Qualezo [] dummy = new Qualezo[gletVec.size()];
      Qualezo [] gletArray = (Qualezo[]) gletVec.toArray(dummy);
      for (int i = gletArray.length-1; i > 0; i--)
        removeQualezo(gletArray[i]);
    }
    if (gs != null) gs.stop();
    if (gc != null) gc.disconnect();
    if (gletVec != null) gletVec.clear();
    if (infoVec != null) infoVec.clear();
    if (hidInfoVec != null) hidInfoVec.clear();
    if (frame != null) frame.setVisible(false);
  }

  public QualezoInfo getInfo() {
    return info;
  }

  public String getDescription() {
    return DESCRIPTION;
  }

  /**
   * On a request, records the sender's info, then answers that sender directly with the info of
   * every local qualezo.
   */
  public void messageReceived(MessageEvent me) {
    if (me.getKey().equals(INFO_UPDATE_REQUEST_MK)) {
      infoUpdate((QualezoInfo)me.getData());
      ListIterator i = new Vector(gletVec).listIterator();   // a copy: the list may change meanwhile
      while (i.hasNext())
        gc.send(me.getFrom(), INFO_UPDATE_MK,
               ((Qualezo)i.next()).getInfo());
    } else if (me.getKey().equals(INFO_UPDATE_MK)) {
      infoUpdate((QualezoInfo)me.getData());
    }
  }

  /**
   * Matches on username alone, so infos of the local qualezos, which addQualezoOfType gives this
   * user's name, count as own and are broadcast too.
   */
  private boolean isMyUpdate(QualezoInfo gi) {
    return gi.getUsername().equals(getInfo().getUsername());
  }

  /**
   * ri is stamped with setDate. Then, under the infoVec lock, every entry for which isUpdateInfo
   * holds is replaced by ri and removed again if ri is closed. ri is appended only when nothing
   * matched.
   */
  public void infoUpdate(QualezoInfo ri) {
    ri.setDate();
    Object u = null;
    boolean addNewRI = true;

    synchronized (infoVec) {
      ListIterator i = infoVec.listIterator();
      while (i.hasNext()) {
        if (((QualezoInfo) i.next()).isUpdateInfo(ri)) {
          addNewRI = false;
          i.set(ri);
          // REMOVE ALL CLOSED GROUPLETS
          if (ri.isClosed()) {
            i.remove();
          }
        }
      }
      // The broadcast comes before the append, so the emptiness test sees the list as it was
      // without ri.
      if (isMyUpdate(ri))
        gc.sendOthers(
          (infoVec.isEmpty()) ? INFO_UPDATE_REQUEST_MK : INFO_UPDATE_MK, 
          ri);
      if (addNewRI) {
        infoVec.add(ri);
      }
    }
    infoUpdated();
  }


  public void addQualezo(Qualezo gt) {
    gt.setQualezoAccess(this);
    synchronized (gletVec) {
      gletVec.add(gt);
    }
    infoUpdate(gt.getInfo()); // -- calls infoUpdated()
  }

  /**
   * The new qualezo reuses this user, host, port and server password under a new group name. It
   * is started before being added so its info is live.
   */
  public Qualezo addQualezoOfType(
    Qualezo gt, String groupname, String password) throws Exception {
    Qualezo newGT = gt.newInstance(gt.getProperties());
    QualezoInfo xinfo = getInfo();
    QualezoInfo newInfo = new QualezoInfo(gt.getID(),
      xinfo.getUsername(),groupname,xinfo.getHost(), xinfo.getPort(),
      password, xinfo.getServerPassword());
    newGT.setQualezoAccess(this);
    newGT.start(newInfo);
    addQualezo(newGT); // --calls infoUpdated()
    return newGT;
  }

  /**
   * A failing stop is only reported. The qualezo is still dropped and its info marked closed, so
   * infoUpdate removes the entry and, since it carries this user's name, broadcasts the closure.
   */
  public void removeQualezo(Qualezo gt) {
    try {
      gt.stop();
    } catch (Exception e) {
      Util.error("Error occured while removing " + gt, e, 
        getPanel());
    }
    synchronized (gletVec) {
      gletVec.remove(gt);
    }
    gt.getInfo().setClosed(true);
    infoUpdate(gt.getInfo()); // calls infoUpdated();
  }

  public Vector getInfoVector() {
    return infoVec;
  }

  public Vector getHiddenInfoVector() {
    return hidInfoVec;
  }

  public Vector getGletVector() {
    return gletVec;
  }

  // RendezvousInfo.ListPurging
  ///////////////////////////////////////////////////
  public boolean isPurging() {
    return gc!=null && gc.isConnected();
  }
  public boolean isCheckingMember() {
    return true;
  }
  /**
   * The array is taken under the lock, so the purger can walk it while infoVec keeps changing.
   */
  public RendezvousInfo[] getInfoList() {
    RendezvousInfo [] ri = null;
    synchronized (infoVec) {
      ri = (RendezvousInfo[]) infoVec.toArray(new RendezvousInfo[0]);
    }
    return ri;
  }
  /**
   * An entry with this user's name is never closed here; the user gets a warning instead. Other
   * entries are marked closed and removed through infoUpdate.
   */
  public void removeInfo(RendezvousInfo ri) {
    if (isMyUpdate((QualezoInfo) ri)) {
      // notifies that this is a dead group
      Util.warning("You are in a dead group: " + ri, getPanel());
    } else {
      ((QualezoInfo) ri).setClosed(true);
      infoUpdate((QualezoInfo) ri); // calls infoUpdated()
    }
  }

  public long purgingSleep() {
    return PURGE_SLEEP;
  }
  public void purgingUpdate() {
  }
}
