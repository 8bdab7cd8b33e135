package net;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Vector;

/**
 * A GroupServer that also keeps the list of group sites: sites register themselves with it, and
 * GrewpEdit asks it for the list. A ListPurger drops the sites whose server has gone.
 */
public class RendezvousServer extends GroupServer implements RendezvousInfo.ListPurging
{
    public static final byte REGISTER_SITE = 12;  // register a site's RendezvousInfo
    public static final byte SEND_SITES    = 14;  // send all registered RendezvousInfo

    public static final long PURGE_SLEEP = 1000;

    public static final String HIDDEN = "(hidden)";   // the password of a listed site

    Vector sites = new Vector();   // registered RendezvousInfo


    public RendezvousServer(int port, String password)
    {
        super(port, password);
    }


    /** Start the server and the purger of its site list. */
    public void start() throws IOException, SecurityException, IllegalThreadStateException
    {
        super.start();
        new RendezvousInfo.ListPurger(this, "T-RendezvousPurger("+port+")").start();
    }


    protected Object answer( byte action, ObjectInputStream in ) throws Exception
    {
        switch( action )
        {
            case REGISTER_SITE:
                register( (RendezvousInfo)in.readObject() );
                return Boolean.TRUE;

            case SEND_SITES:
                // a site's password is not handed out: the list only marks that there is one
                RendezvousInfo[] list = getInfoList();
                for( int i=0; i<list.length; i++ )
                    list[i] = new RendezvousInfo( list[i].getUsername(), list[i].getGroupname(),
                                                  list[i].getHost(), list[i].getPort(),
                                                  "".equals(list[i].getPassword()) ? "" : HIDDEN, "" );
                return list;
        }
        return super.answer( action, in );
    }


    /** Add a site; a former entry of the same site is replaced. */
    public void register( RendezvousInfo info )
    {
        synchronized( sites )
        {
            for( int i=0; i<sites.size(); i++ )
            {
                if( ((RendezvousInfo)sites.get(i)).getDomainName().equals(info.getDomainName()) )
                {
                    sites.set( i, info );
                    return;
                }
            }
            sites.add( info );
        }
    }



    //-------------------------------------------------------------------------------
    //            R E N D E Z V O U S I N F O . L I S T P U R G I N G
    //-------------------------------------------------------------------------------

    public RendezvousInfo[] getInfoList()
    {
        synchronized( sites )
        {
            return (RendezvousInfo[])sites.toArray( new RendezvousInfo[sites.size()] );
        }
    }

    public boolean isPurging()
    {
        return isRunning();
    }

    /** A site stays listed while its server hosts its group. */
    public boolean isCheckingMember()
    {
        return false;
    }

    public void removeInfo( RendezvousInfo info )
    {
        sites.remove( info );
    }

    public long purgingSleep()
    {
        return PURGE_SLEEP;
    }

    /** Pause between passes, so an empty list is not polled without rest. */
    public void purgingUpdate()
    {
        try { Thread.sleep( PURGE_SLEEP ); } catch (InterruptedException ex) { }
    }
}
