package net;

import java.io.Serializable;

import util.Util;

/**
 * Information for making a direct connection to a group's rendezvous.
 */
public class RendezvousInfo implements Serializable
{
    private String domainName;
    private String name;
    private String host;
    private String group;
    private String pw;
    private String spw;
    private int port;

    /**
     * Construct a new RendezvousInfo with the given name, group, host, port,
     * group password, and group server password.  The domain name will be set
     * to "groupname@host:port".
     */
    public RendezvousInfo(String name, String group, String host, int port,
                          String pw, String spw)
    {
        domainName = group + "@" + host + ":" + port;
        this.name = name;
        this.group = group;
        this.host = host;
        this.port = port;
        this.pw = pw;
        this.spw = spw;
    }

    /**
     * Get the port of the new RendezvousInfo.
     */
    public int getPort() { return port; }

    /**
     * Get the host for the new RendezvousInfo.
     */
    public String getHost() { return host; }

    /**
     * Get the domain name for the new RendezvousInfo. Equivalent to
     * "groupname@host:port".
     */
    public String getDomainName() { return this.domainName; }

    /**
     * Get the username for this RendezvousInfo.
     */
    public String getUsername() { return name; }

    /**
     * Get the groupname for this RendezvousInfo.
     */
    public String getGroupname() { return group; }

    /**
     * Get the group password for this RendezvousInfo.
     */
    public String getPassword() { return pw; }

    /**
     * Get the group server password for this RendezvousInfo.
     */
    public String getServerPassword() { return spw; }

    /**
     * Get a String representation of this RendezvousInfo. The return value
     * will be the domain except with " (PW)" as a suffix if the group
     * requires a password.
     */
    public String toString()
    { return domainName + ("".equals(pw) ? "" : " (PW)"); }

    /**
     * An interface needed by the ListPurger.
     */
    public static interface ListPurging
    {
        /**
         * Return the corresponding list to purge.
         */
        public RendezvousInfo[] getInfoList();

        /**
         * This method is called by the ListPurger before it goes into purging
         * the whole list and before each entry is checked.
         */
        public boolean isPurging();

        /**
         * This method is called by the ListPurger after isRendezvous()
         * confirms an address. If this method returns true then it also
         * checks whether the address is still a rendezvous member.
         */
        public boolean isCheckingMember();

        /**
         * This method is called when the give RendezvousInfo is identified as
         * invalid.
         */
        public void removeInfo(RendezvousInfo info);

        /**
         * Tell the ListPurger how long to temporarily sleep in order to not
         * make too many successive connections.
         */
        public long purgingSleep();

        /**
         * This method is call at the very end of the purging loop. This method
         * should be implemented in a synchronized way, so that it can set the
         * result of isPurging(), whether it should go on purging another list
         * or end.
         */
        public void purgingUpdate();
    }

    /**
     * A ListPurger tries to get the list of RendezvousInfo it needs to purge
     * and then goes through them to see if they are valid connections, and if
     * not, then it sends a call to remove them.
     */
    public static class ListPurger extends Thread
    {
        ListPurging purging;
        Boolean valid;
        RendezvousInfo[] info;

        /**
         * Construct a ListPurger.
         *
         * @param purging The interface this list purger requires.
         * @param name The name of this Thread.
         */
        public ListPurger(ListPurging purging, String name)
        {
            super(name);
            this.purging = purging;
        }

        public boolean purge(RendezvousInfo info)
        {
            return ((valid = NetUtil.isRendezvous(info)) == null || !valid || (purging.isCheckingMember() && ((valid = NetUtil.isRendezvousMember(info)) == null || !valid)));
        }

        public void run()
        {
            while(purging.isPurging())
            {
                info = purging.getInfoList();
                for(int i=0; i<info.length && purging.isPurging(); i++)
                {
                    try
                    {
                        if(purge(info[i]))
                        {
                            Thread.sleep(purging.purgingSleep());
                            if(purge(info[i]))// check again to be sure
                                purging.removeInfo(info[i]);
                        }
                        Thread.sleep(purging.purgingSleep());
                    } catch(Exception e) {
                        Util.syslog(this,"Failed to remove an invalid!",e);
                    }
                }
                purging.purgingUpdate();
            }
        }
    }
}
