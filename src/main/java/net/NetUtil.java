package net;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;

import util.Util;

/**
 * Network helpers: one-shot requests to a GroupServer, address and port lookups and name checks.
 */
public class NetUtil
{
    /** Connect and read time-out of an immediate request, so a dead host never hangs the caller. */
    public static final int TIMEOUT = 3000;

    /** The classes that may be read from a peer: the JDK's, Swing's and this program's own. */
    public static final ObjectInputFilter CLASSES = ObjectInputFilter.Config.createFilter(
        "java.**;javax.swing.**;app.**;document.**;event.**;net.**;plugins.**;"
        +"qualezo.**;util.**;widget.**;xdocument.**;!*" );


    /** One request without data to the GroupServer at host:port; see the form with data. */
    public static Object immediateRequest( String host, int port, String serverPassword, byte code )
    {
        return immediateRequest( host, port, serverPassword, code, null, false );
    }

    /**
     * One request to the GroupServer at host:port in its own protocol: the server password, the
     * code byte and the data, then one object is read back.
     * Returns the answer, or null on any failure.
     */
    public static Object immediateRequest( String host, int port, String serverPassword, byte code, Object data )
    {
        return immediateRequest( host, port, serverPassword, code, data, true );
    }

    private static Object immediateRequest( String host, int port, String serverPassword, byte code,
                                            Object data, boolean sendData )
    {
        Socket socket = new Socket();
        ObjectOutputStream out = null;
        ObjectInputStream in = null;
        try
        {
            socket.connect( new InetSocketAddress(host, port), TIMEOUT );
            socket.setSoTimeout( TIMEOUT );
            out = new ObjectOutputStream( socket.getOutputStream() );
            in = new ObjectInputStream( socket.getInputStream() );
            in.setObjectInputFilter( CLASSES );

            out.writeObject( serverPassword == null ? "" : serverPassword.trim() );
            out.writeByte( code );
            if( sendData ) out.writeObject( data );
            out.flush();

            return in.readObject();
        }
        catch (Exception ex)
        {
            Util.syslog( socket, "immediateRequest("+code+") to "+host+":"+port+" failed: "+ex );
            return null;
        }
        finally
        {
            closeSocket( socket, in, out );
        }
    }


    /** Close whatever is not null; the output first, so that what it holds is flushed. */
    public static void closeSocket( Socket socket, ObjectInputStream in, ObjectOutputStream out )
    {
        try { if( out != null ) out.close(); } catch (IOException ex) { }
        try { if( in != null ) in.close(); } catch (IOException ex) { }
        try { if( socket != null ) socket.close(); } catch (IOException ex) { }
    }


    /** Is info's group hosted at info's server? TRUE, FALSE, or null when unreachable. */
    public static Boolean isRendezvous( RendezvousInfo info )
    {
        return isRendezvous( info, info.getGroupname() );
    }

    /** Is the group hosted at info's server? TRUE, FALSE, or null when unreachable. */
    public static Boolean isRendezvous( RendezvousInfo info, String group )
    {
        return (Boolean)immediateRequest( info.getHost(), info.getPort(), info.getServerPassword(),
                                          GroupServer.IS_GROUP_HOSTED, group );
    }

    /** Is info's user name used in info's group? TRUE, FALSE, or null when unreachable. */
    public static Boolean isRendezvousMember( RendezvousInfo info )
    {
        return isRendezvousMember( info, info.getUsername() );
    }

    /** Is the name used in info's group? TRUE, FALSE, or null when unreachable. */
    public static Boolean isRendezvousMember( RendezvousInfo info, String name )
    {
        return (Boolean)immediateRequest( info.getHost(), info.getPort(), info.getServerPassword(),
                                          GroupServer.IS_CLIENT_NAME_USED,
                                          new String[]{ info.getGroupname(), name } );
    }

    /** Is the name used in the group at host:port? An unreachable server counts as no. */
    public static boolean isRendezvousMember( String name, String group, String host, int port, String serverPassword )
    {
        return Boolean.TRUE.equals( immediateRequest( host, port, serverPassword,
                                                      GroupServer.IS_CLIENT_NAME_USED,
                                                      new String[]{ group, name } ) );
    }


    /**
     * This machine's address: a non-loopback one where there is one, IPv4 first, else the loopback
     * address.
     */
    public static InetAddress getMyLocalIP()
    {
        InetAddress found = null;
        try
        {
            for( Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements(); )
            {
                Enumeration addresses = ((NetworkInterface)e.nextElement()).getInetAddresses();
                while( addresses.hasMoreElements() )
                {
                    InetAddress ip = (InetAddress)addresses.nextElement();
                    if( !ip.isLoopbackAddress() && !ip.isLinkLocalAddress() && !(found instanceof Inet4Address) )
                        found = ip;
                }
            }
        }
        catch (Exception ex)
        {
            Util.syslog( NetUtil.class, "getMyLocalIP failed: "+ex );
        }
        return (found != null) ? found : InetAddress.getLoopbackAddress();
    }

    /** False for loopback, link-local, site-local, any-local and unresolvable addresses. */
    public static boolean isGlobalIP( String address )
    {
        try
        {
            InetAddress ip = InetAddress.getByName( address );
            return !( ip.isLoopbackAddress() || ip.isLinkLocalAddress()
                      || ip.isSiteLocalAddress() || ip.isAnyLocalAddress() );
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /** User, site and group names must not be null or blank. */
    public static boolean isLegalName( String name )
    {
        return name != null && name.trim().length() > 0;
    }

    /** The first port from min to max that a ServerSocket can bind, or -1. */
    public static int getAvailablePort( int min, int max )
    {
        for( int port = min; port <= max; port++ )
        {
            try
            {
                new ServerSocket( port ).close();
                return port;
            }
            catch (IOException ex) { }
        }
        return -1;
    }

    /** The port number; NumberFormatException for null, non-numbers and numbers out of 1-65535. */
    public static int parsePort( String port ) throws NumberFormatException
    {
        if( port == null ) throw new NumberFormatException( "No port" );
        int p = Integer.parseInt( port.trim() );
        if( p < 1 || p > 65535 ) throw new NumberFormatException( "Port out of range: "+p );
        return p;
    }
}
