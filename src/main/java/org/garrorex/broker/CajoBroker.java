/*
 * Client-side broker that forwards agent dispatch, result delivery and transaction control to a
 * remote broker reached through a CAJO proxy. Agents and results travel as serialized byte arrays.
 * The transaction id and current session are instance state: startTransaction sets the id, the
 * send, put and receive methods set the session, and commit or rollback clear both. Received
 * payloads are deserialized with a per-session class loader built from the session jar the remote
 * broker supplies, and that loader is cached until endSession. When the broker cannot be reached
 * at construction but the URL parses, a later putResult, sendAgent or startTransaction starts a
 * local broker server, reconnects and launches a worker thread.
 */
package org.garrorex.broker;

import gnu.cajo.utils.extra.TransparentItemProxy;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.garrorex.Agent;
import org.garrorex.AgentBroker;
import org.garrorex.DACException;
import org.garrorex.MissingClassException;
import org.garrorex.cs.CacheServiceHM;
import org.garrorex.session.SessionInfo;
import org.garrorex.worker.WorkerSingleThreaded;

/**
 * Client-side implementation of {@link AgentBroker} for dispatching {@link Agent}s with CAJO.
 * 
 */
public class CajoBroker
    implements AgentBroker
{
    /**
     * Shared by the nested BrokerThread. Info messages are printed by attaching a console appender
     * only for the duration of the message.
     */
    private static final Logger log = Logger.getLogger( CajoBroker.class );

    /**
     * Proxy to the remote broker. It stays null after a failed first connection until
     * initDefaultEnvironment manages to connect.
     */
    private AgentBrokerCajo broker;

    private SessionInfo currentSession;

    /**
     * Zero means no active transaction; commit and rollback both reset it to zero, and
     * startTransaction refuses to run while it is non-zero.
     */
    private long currentTransactionId;
    
    /**
     * Kept so getExecutorService can build its service from the URL instead of from this instance.
     */
    private String brokerURL;

    /**
     * Non-null only while a deferred connection is pending; initDefaultEnvironment clears it once
     * the proxy exists.
     */
    private String urlForLazyInitialization;

    /**
     * Caches one class loader per session id so a session jar is fetched and stored only once;
     * endSession drops the entry.
     */
    private Map<String, URLClassLoader> sessionToClassLoaderMap = new HashMap<String, URLClassLoader>();

    public CajoBroker( String brokerURL )
        throws NotBoundException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException,
        InterruptedException
    {
        this.brokerURL = brokerURL;
        try
        {
            // The proxy implements AgentBrokerCajo and forwards each interface call to the remote
            // object bound at the URL.
            broker = (AgentBrokerCajo) TransparentItemProxy.getItem( brokerURL, new Class[] { AgentBrokerCajo.class } );
        }
        catch ( ConnectException e )
        {
            // just initialize for later usage
            if ( brokerURLNotFeasible( brokerURL ) )
            {
                // A URL that extractHost, extractPort and extractName could not split gives lazy
                // initialization nothing to start, so the connection failure is passed on.
                throw e;
            }
            urlForLazyInitialization = brokerURL;
            // The appender is removed right after logging so the logger does not keep printing to
            // the console.
            ConsoleAppender appender = new ConsoleAppender( new PatternLayout() );
            log.addAppender( appender );
            log.info( "Unable to connect to broker - schedule lazy initialization" );
            log.removeAppender( appender );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void commit()
        throws DACException
    {
        // Commit is only valid inside a transaction started by startTransaction or a local
        // transaction of receiveAgentResults.
        if ( currentTransactionId == 0 )
        {
            throw new DACException( "There is no active transaction" );
        }
        // The session id is passed when known; a transaction that never touched a session commits
        // with null.
        if ( currentSession != null )
        {
            broker.commit( currentTransactionId, currentSession.getSessionId() );
        }
        else
        {
            broker.commit( currentTransactionId, null );
        }
        // Clearing both fields ends the session binding and lets startTransaction begin a new
        // transaction.
        currentSession = null;
        currentTransactionId = 0;
    }

    /**
     * {@inheritDoc}
     */
    public void putResult( String addresseeIdentString, Object result )
        throws DACException
    {
        // May trigger the deferred broker connection before the proxy is used.
        initDefaultEnvironment();

        if ( currentSession != null )
        {
            byte[] byteArray;
            try
            {
                // Serialized once, before the retry loop, so every attempt sends the same bytes.
                byteArray = SerializationUtils.objectToByteArray( result );
            }
            catch ( IOException e )
            {
                throw new DACException( e );
            }
            // Each MissingClassException uploads the reported classes and retries; any other
            // failure is wrapped and ends the loop.
            while ( true )
            {
                try
                {
                    broker.putResult( currentSession.getSessionId(), currentTransactionId, addresseeIdentString,
                                      byteArray );
                    break;
                }
                catch ( MissingClassException e )
                {
                    sendMissingClasses( currentSession.getSessionId(), e );
                }
                catch ( Exception e )
                {
                    throw new DACException( e );
                }
            }
        }
        else
        {
            // Without a session the result object is passed directly with a null session, and the
            // addressee's ident string then becomes the current session.
            broker.putResult( currentTransactionId, null, addresseeIdentString, result );
            currentSession = new SessionInfo( addresseeIdentString );
        }
    }

    /**
     * {@inheritDoc}
     */
    public Agent receiveAgent()
        throws DACException
    {
        // The broker answers with a two-element array: the session id, then the serialized agent.
        Object[] receiveAgentResult = broker.receiveAgent( currentTransactionId );
        String sessionId = (String) receiveAgentResult[0];
        byte[] byteArray = (byte[]) receiveAgentResult[1];

        URLClassLoader classLoader = sessionToClassLoaderMap.get( sessionId );
        if ( classLoader == null )
        {
            // Directory under the value of the system property named by CLASS_REPOSITORY_PROP, or
            // ".sessions" by default, for example ".sessions/abc/" for session "abc"; it is
            // created before the jar is stored.
            File sessionDir = new File( System.getProperty( CLASS_REPOSITORY_PROP, ".sessions" )
                + File.separator + sessionId + File.separator );
            sessionDir.mkdirs();

            byte[] jarDef = broker.getSessionJar( sessionId );
            if ( jarDef != null )
            {
                // The jar bytes are written for the session and a class loader is opened over the
                // stored file.
                classLoader = SerializationUtils.createNewJarClassLoader( SerializationUtils.storeSessionJar( sessionId,
                                                                                                             jarDef ) );
            }
            else
            {
                // With no session jar, an empty URLClassLoader delegates to its parent, the system
                // class loader, so only classes on the local classpath resolve.
                classLoader = new URLClassLoader( new URL[] {} );
            }
            // Cached so later agents and results of the same session reuse the loader without
            // fetching the jar again.
            sessionToClassLoaderMap.put( sessionId, classLoader );
        }

        Agent agent;
        try
        {
            // Deserializing through the session's loader lets classes shipped in the session jar
            // resolve.
            agent = (Agent) SerializationUtils.byteArrayToObject( byteArray, classLoader );
        }
        catch ( IOException e )
        {
            throw new DACException( e );
        }
        catch ( ClassNotFoundException e )
        {
            throw new DACException( e );
        }

        // The received agent's session becomes current, so a later putResult delivers into that
        // session.
        currentSession = agent.getSession();

        return agent;
    }

    /**
     * {@inheritDoc}
     */
    public List<Object> receiveAgentResults( String recipientIdentString )
        throws DACException
    {
        boolean localTransaction = false;
        // Without an active transaction, a local one is opened here and committed after
        // deserialization succeeds.
        if ( currentTransactionId == 0 )
        {
            startTransaction();
            localTransaction = true;
        }
        try
        {
            Object[] receiveAgentResult = broker.receiveAgentByteResults( currentTransactionId, recipientIdentString );
            String sessionId = (String) receiveAgentResult[0];

            // An existing current session is kept; only a client without one adopts the session of
            // the received results.
            if ( currentSession == null )
            {
                currentSession = new SessionInfo( sessionId );
            }

            // Second element of the broker's answer: the serialized result list.
            byte[] byteArray = (byte[]) receiveAgentResult[1];

            URLClassLoader classLoader = sessionToClassLoaderMap.get( sessionId );
            if ( classLoader == null )
            {
                File sessionDir = new File( System.getProperty( CLASS_REPOSITORY_PROP, ".sessions" )
                    + File.separator + sessionId + File.separator );
                sessionDir.mkdirs();

                byte[] jarDef = broker.getSessionJar( sessionId );
                if ( jarDef != null )
                {
                    classLoader = SerializationUtils.createNewJarClassLoader( SerializationUtils.storeSessionJar( sessionId,
                                                                                                                 jarDef ) );
                }
                else
                {
                    classLoader = new URLClassLoader( new URL[] {} );
                }
                sessionToClassLoaderMap.put( sessionId, classLoader );
            }

            List<Object> results;
            try
            {
                results = (List<Object>) SerializationUtils.byteArrayToObject( byteArray, classLoader );
            }
            catch ( IOException e )
            {
                throw new DACException( e );
            }
            catch ( ClassNotFoundException e )
            {
                throw new DACException( e );
            }
            // Commit resets the transaction id to zero, which is what stops the finally block from
            // rolling back.
            if ( localTransaction )
            {
                commit();
            }
            return results;
        }
        finally
        {
            // a local transaction that did not commit is rolled back, so that the next one can start
            if ( localTransaction && currentTransactionId != 0 )
            {
                rollback();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public List<Object> receiveAgentResults( String recipientIdentString, int requiredResults )
        throws DACException
    {
        // Same flow as the single-argument variant; requiredResults is only handed on to the
        // remote broker.
        boolean localTransaction = false;
        if ( currentTransactionId == 0 )
        {
            startTransaction();
            localTransaction = true;
        }

        try
        {
            Object[] receiveAgentResult =
                broker.receiveAgentByteResults( currentTransactionId, recipientIdentString, requiredResults );
            String sessionId = (String) receiveAgentResult[0];

            if ( currentSession == null )
            {
                currentSession = new SessionInfo( sessionId );
            }

            byte[] byteArray = (byte[]) receiveAgentResult[1];

            URLClassLoader classLoader = sessionToClassLoaderMap.get( sessionId );
            if ( classLoader == null )
            {
                File sessionDir = new File( System.getProperty( CLASS_REPOSITORY_PROP, ".sessions" )
                    + File.separator + sessionId + File.separator );
                sessionDir.mkdirs();

                byte[] jarDef = broker.getSessionJar( sessionId );
                if ( jarDef != null )
                {
                    classLoader = SerializationUtils.createNewJarClassLoader( SerializationUtils.storeSessionJar( sessionId,
                                                                                                                 jarDef ) );
                }
                else
                {
                    classLoader = new URLClassLoader( new URL[] {} );
                }
                sessionToClassLoaderMap.put( sessionId, classLoader );
            }

            List<Object> results;
            try
            {
                results = (List<Object>) SerializationUtils.byteArrayToObject( byteArray, classLoader );
            }
            catch ( IOException e )
            {
                throw new DACException( e );
            }
            catch ( ClassNotFoundException e )
            {
                throw new DACException( e );
            }
            if ( localTransaction )
            {
                commit();
            }
            return results;
        }
        finally
        {
            // a local transaction that did not commit is rolled back, so that the next one can start
            if ( localTransaction && currentTransactionId != 0 )
            {
                rollback();
            }
        }
    }

    /**
     * Returns an executor service to get an easy grip to dispatch agents and receive their results. Note that on each
     * call to <code>ExecutorService.shutdown()</code> <code>AgentBroker.commit()</code> will be called.
     * 
     * @return an initialized executor service
     */
    public ExecutorService getExecutorService()
        throws DACException
    {
        // The service is built from the stored URL, not from this instance's proxy, transaction or
        // session.
        return new AgentExecutorService( brokerURL );
    }

    /**
     * {@inheritDoc}
     */
    public void rollback()
        throws DACException
    {
        // Rollback is only valid inside an active transaction.
        if ( currentTransactionId == 0 )
        {
            throw new DACException( "There is no active transaction" );
        }
        try
        {
            broker.rollback( currentTransactionId, currentSession != null ? currentSession.getSessionId() : null );
        }
        catch ( UndeclaredThrowableException e )
        {
            // A checked exception that the proxy interface does not declare arrives wrapped; it is
            // logged so the local state below is still reset.
            log.error( e );
        }
        currentSession = null;
        currentTransactionId = 0;
    }

    /**
     * {@inheritDoc}
     */
    public void sendAgent( Agent agent, int priority )
        throws DACException
    {
        // May trigger the deferred broker connection before the proxy is used.
        initDefaultEnvironment();

        // Runs before serialization so the session bound to the agent is included in the bytes
        // sent.
        checkAndSetSession( agent );

        byte[] byteArray;
        try
        {
            byteArray = SerializationUtils.objectToByteArray( agent );
        }
        catch ( IOException e )
        {
            throw new DACException( e );
        }

        // The first agent of a session has no session yet, so its ident string serves as the
        // session id, matching the SessionInfo that checkAndSetCurrentSession creates afterwards.
        String newSessionId = ( agent.getSession() != null ) ? ( agent.getSession().getSessionId() )
                                        : ( agent.getIdentString() );
        // Retries until the broker accepts the agent, uploading class definitions after each
        // MissingClassException.
        while ( true )
        {
            try
            {
                broker.sendAgent( newSessionId, currentTransactionId, byteArray, priority );
            }
            catch ( MissingClassException e )
            {
                sendMissingClasses( newSessionId, e );
                continue;
            }
            break;
        }

        // Binds this client to the agent's session, so later agents must belong to it and
        // putResult uses it.
        checkAndSetCurrentSession( agent );
    }

    /**
     * Uploads each reported class definition to the session. If an upload itself reports missing
     * classes, those are uploaded recursively before moving on; the caller's retry then resends
     * the whole request.
     */
    private void sendMissingClasses( String newSessionId, MissingClassException e )
        throws DACException
    {
        try
        {
            for ( String missingClass : e.getMissingClasses() )
            {
                try
                {
                    broker.sendClassDef( newSessionId, missingClass,
                                         SerializationUtils.loadClassDef( missingClass, null ) );
                }
                catch ( MissingClassException nestedException )
                {
                    sendMissingClasses( newSessionId, nestedException );
                }
            }
        }
        catch ( IOException ioException )
        {
            throw new DACException( ioException );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void sendAgent( Agent agent )
        throws DACException
    {
        // Uses the priority constant supplied by the implemented interface.
        sendAgent( agent, DEFAULT_PRIORITY );
    }

    /**
     * {@inheritDoc}
     */
    public void startTransaction()
        throws DACException
    {
        // Only one transaction per instance at a time.
        if ( currentTransactionId != 0 )
        {
            throw new DACException( "Old transaction is still active: " + currentTransactionId );
        }
        // Connects first when a deferred connection is pending, so the proxy exists before
        // createTransaction.
        initDefaultEnvironment();

        try
        {
            currentTransactionId = broker.createTransaction();
        }
        catch ( Exception e )
        {
            throw new DACException( e );
        }
    }

    /**
     * Does nothing unless the constructor deferred the connection. Otherwise it starts a broker
     * server thread, waits, connects, and starts a worker bound to the same URL.
     */
    private void initDefaultEnvironment()
    {
        if ( urlForLazyInitialization != null )
        {
            // For example "//localhost:1198/broker" gives host "localhost", port 1198 and name
            // "broker".
            String hostName = extractHost( urlForLazyInitialization );
            int portNo = extractPort( urlForLazyInitialization );
            String bindName = extractName( urlForLazyInitialization );

            ConsoleAppender appender = new ConsoleAppender( new PatternLayout() );
            log.addAppender( appender );
            log.info( "Scheduled broker initialization:" );
            log.info( "   host: " + hostName );
            log.info( "   port: " + portNo );
            log.info( "   name: " + bindName );
            log.removeAppender( appender );

            BrokerThread cajoServerThread = new BrokerThread( hostName, portNo, bindName );
            cajoServerThread.start();

            try
            {
                // A fixed wait gives the server thread time to bind before connecting; nothing
                // confirms the server is up.
                Thread.sleep( 2500 );
            }
            catch ( InterruptedException e )
            {
                log.error( e );
            }

            WorkerSingleThreaded worker = null;
            try
            {
                broker =
                    (AgentBrokerCajo) TransparentItemProxy.getItem( urlForLazyInitialization,
                                                                    new Class[] { AgentBrokerCajo.class } );

                worker = new WorkerSingleThreaded();
                // The worker gets its own CajoBroker on the same URL, so its transaction and
                // session state stay separate from this instance's.
                worker.setAgentBroker( new CajoBroker( urlForLazyInitialization ) );
                worker.setCacheService( new CacheServiceHM() );
            }
            catch ( NotBoundException e )
            {
                log.error( e );
            }
            catch ( IOException e )
            {
                log.error( e );
            }
            catch ( ClassNotFoundException e )
            {
                log.error( e );
            }
            catch ( InstantiationException e )
            {
                log.error( e );
            }
            catch ( IllegalAccessException e )
            {
                log.error( e );
            }
            catch ( InterruptedException e )
            {
                log.error( e );
            }
            // With no proxy the pending URL stays set, so the next call repeats the whole
            // start-up.
            if ( broker == null )
            {
                return; // the next call tries again
            }
            // Clearing the URL makes later calls skip this block.
            urlForLazyInitialization = null;
            new Thread( worker ).start();
        }
    }

    /**
     * Returns the brokers' information.
     * 
     * @return brokers' information
     */
    public BrokerInfo getBrokerInfo()
    {
        // Direct delegation to the remote broker.
        return broker.getBrokerInfo();
    }

    /**
     * Returns a count of enqueued results for the given session.
     * 
     * @param sessionId - the session id
     * @return count of pending results
     */
    public int getNumberOfPendingResults( String sessionId )
        throws DACException
    {
        return broker.getNumberOfPendingResults( sessionId );
    }

    /**
     * Returns a count of enqueued agents for the given session.
     * 
     * @param sessionId - the session id
     * @return count of waiting agents
     */
    public int getNumberOfWaitingAgents( String sessionId )
        throws DACException
    {
        return broker.getNumberOfWaitingAgents( sessionId );
    }

    /**
     * Returns a list of snapshots of enqueued results.
     * 
     * @param sessionId - the session id
     * @return a list of snapshots of enqueued agent results
     * @see #getNumberOfPendingResults(String)
     */
    public List<String> listPendingResults( String sessionId )
        throws DACException
    {
        return broker.listPendingResults( sessionId );
    }

    /**
     * Returns a list of snapshots of enqueued agents.
     * 
     * @param sessionId - the session id
     * @return a list of snapshots of enqueued agents
     * @see #getNumberOfWaitingAgents(String)
     */
    public List<String> listWaitingAgents( String sessionId )
        throws DACException
    {
        return broker.listWaitingAgents( sessionId );
    }

    /**
     * Clears and removes all data related to the given session.
     * 
     * @throws DACException
     */
    public void endSession( String sessionId )
        throws DACException
    {
        // After the remote data is removed, the cached loader is dropped so a later receive for
        // the same id rebuilds it from a freshly fetched jar.
        broker.endSession( sessionId );
        sessionToClassLoaderMap.remove( sessionId );
    }

    /**
     * Returns the session that this client's agents and results go to: set by the first of them, cleared by commit
     * and rollback.
     */
    SessionInfo getCurrentSession()
    {
        return currentSession;
    }

    /**
     * Once a session is current, an agent must either have no session, in which case it adopts the
     * current one, or carry the same session id. Without a current session the agent passes
     * unchanged.
     */
    private void checkAndSetSession( Agent agent )
        throws DACException
    {
        if ( currentSession != null )
        {
            if ( agent.getSession() == null
                 || currentSession.getSessionId().equals( agent.getSession().getSessionId() ) )
            {
                agent.setSession( currentSession );
            }
            else
            {
                throw new DACException( "Illegal session." );
            }
        }
    }

    /**
     * An agent still without a session gets one named after its ident string, the same id
     * sendAgent used for the transfer.
     */
    private void checkAndSetCurrentSession( Agent agent )
        throws DACException
    {
        if ( agent.getSession() == null )
        {
            agent.setSession( new SessionInfo( agent.getIdentString() ) );
        }
        currentSession = agent.getSession();
    }

    /**
     * Text after the last slash, for example "broker" from "//localhost:1198/broker".
     */
    private String extractName( String brokerURL )
    {
        return brokerURL.substring( brokerURL.lastIndexOf( '/' ) + 1 );
    }

    /**
     * Digits between the first colon and the last slash; non-numeric text throws
     * NumberFormatException.
     */
    private int extractPort( String brokerURL )
    {
        return Integer.parseInt( brokerURL.substring( brokerURL.indexOf( ':' ) + 1, brokerURL.lastIndexOf( '/' ) ) );
    }

    /**
     * Skips the leading "//" and stops at the first colon.
     */
    private String extractHost( String brokerURL )
    {
        return brokerURL.substring( 2, brokerURL.indexOf( ':' ) );
    }

    private boolean brokerURLNotFeasible( String brokerURL )
    {
        // Rejects URLs the extract methods cannot split. For example, "//host:1198/name" passes,
        // "host:1198/name" lacks the leading slashes, and "//host:1198" fails because its last
        // slash is at index 1.
        return brokerURL == null || !brokerURL.startsWith( "//" ) || brokerURL.indexOf( ':' ) == -1
            || brokerURL.lastIndexOf( '/' ) < 2;
    }

    /**
     * Creates and registers the broker server off the caller's thread. Failures are only logged,
     * so initDefaultEnvironment notices them only when its own connection attempt fails.
     */
    static class BrokerThread
        extends Thread
    {
        private String hostName;

        private int portNo;

        private String bindName;

        BrokerThread( String hostName, int portNo, String bindName )
        {
            this.hostName = hostName;
            this.portNo = portNo;
            this.bindName = bindName;
        }

        @Override
        public void run()
        {
            try
            {
                // Host, port and bind name come from the URL that could not be reached at
                // construction.
                new CajoBrokerServer( hostName, portNo, bindName ).registerMBean();
            }
            catch ( UnknownHostException e )
            {
                log.error( e );
            }
            catch ( RemoteException e )
            {
                log.error( e );
            }
        }
    }
}
