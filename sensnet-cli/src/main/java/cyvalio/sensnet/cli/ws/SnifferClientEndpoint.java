/*
 * Provides an abstract websocket client that connects to the sniffer endpoint, decodes binary
 * frames into SurveyorPackets and hands them to the subclass's onMessage. initialize must be
 * called first: it connects, and onOpen then stores the session and registers the frame handler.
 * ping sends a fixed packet built once when the class loads. Frames equal to that packet are taken
 * as the server's echo and are not dispatched. When initialize is asked to skip verification, the
 * certificate and host name checks are replaced by versions that accept everything.
 */
package cyvalio.sensnet.cli.ws;

import cyvalio.sensnet.core.Packet;
import cyvalio.sensnet.core.SurveyorPacket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.SslContextConfigurator;
import org.glassfish.tyrus.client.SslEngineConfigurator;

/**
 * Websocket client for the sniffer endpoint
 *
 */
public abstract class SnifferClientEndpoint extends Endpoint {
    private static final Logger LOG = Logger.getLogger(SnifferClientEndpoint.class.getName());

    final ClientEndpointConfig cec;
    Session userSession = null;
    /**
     * Shared by all instances; it stays null if building the packet fails in the static block
     * below.
     */
    static byte[] PING;
    
    // setup PING message
    static {
        try {
            // Built once at class load, so every ping sends the same bytes and echoes can be
            // recognised by byte equality.
            PING = new SurveyorPacket(Packet.VER_2015, 0, 8888, "101020304050", new Properties()).toArray();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "cannot construct PING data block", ex);
        }
    }
    
    /**
     * Creates a new endpoint with the default client configuration
     */
    public SnifferClientEndpoint() {
        // Uses the default client configuration with no custom settings.
        this.cec = ClientEndpointConfig.Builder.create().build();
    }

    void initialize(final URI target, boolean sslVerification) throws DeploymentException, IOException {
        // Create new Client Manager
        final ClientManager client = ClientManager.createClient();
        // Without verification it accepts any server certificate and host name; with it the
        // default SSL context checks both against the trust store given to java.
        if(!sslVerification) {
            SslEngineConfigurator   sslEngineConfigurator = new SslEngineConfigurator(new SslContextConfigurator() {
                @Override
                public SSLContext createSSLContext() {
                    TrustManager    x509 = new X509TrustManagerImpl();
                    SSLContext      ctx = null;
                    try {
                        ctx = SSLContext.getInstance("SSL");
                        // Null key managers mean no client certificate is offered, and a null
                        // random source selects the default one.
                        ctx.init(null, new TrustManager[] { x509 }, null);
                    } catch (GeneralSecurityException e) {
                    }
                     
                    return ctx;
                }
            });
            sslEngineConfigurator.setHostnameVerifier(new HostnameVerifierImpl());
            // Tyrus reads this client property when opening secure connections, so it must be set
            // before connectToServer.
            client.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sslEngineConfigurator);
        }
        // Connects this endpoint to target; onOpen then receives the session that sendMessage
        // depends on.
        client.connectToServer(this, cec, target);
    }

    /**
     * Needs an open session, because sendMessage dereferences userSession, which is set only
     * between onOpen and onClose.
     */
    public final void ping() {
        LOG.fine("ping");
        sendMessage(ByteBuffer.wrap(PING));
    }

    // forget the session once it is closed
    @Override
    public void onClose(Session userSession, CloseReason reason) {
        this.userSession = null;
     }
    
    @Override
    public void onError(Session session, Throwable thr) {
    }
    
    // called for each received packet other than the PING echo
    public abstract void onMessage(SurveyorPacket data);
    
    public void sendMessage(ByteBuffer data) {
        // Sends asynchronously; the returned Future is not awaited here.
        userSession.getAsyncRemote().sendBinary(data);
    }
    
    @Override
    public void onOpen(Session session, EndpointConfig config) {
        this.userSession = session;
        //Register the message handler for new messages
        session.addMessageHandler(new MessageHandler.Whole<byte[]>() {
            @Override
            public void onMessage(byte[] message) {
                // A frame byte-equal to PING is the server echoing the ping; anything else is
                // parsed as a packet.
                if(!Arrays.equals(PING, message)) {
                    try {
                        DataInputStream         in = new DataInputStream(new ByteArrayInputStream(message));
                        SurveyorPacket          sp = new SurveyorPacket(in);
                        SnifferClientEndpoint.this.onMessage(sp);
                    } catch (IOException ex) {
                        // A frame that cannot be parsed is logged and dropped, and the connection
                        // stays open.
                        LOG.log(Level.SEVERE, "unknown data received");
                    }
                } else {
                    LOG.fine("pong");
                }
            }
        });
    }

    /**
     * Both check methods return without throwing, which the trust manager contract takes as
     * acceptance of the chain.
     */
    private static class X509TrustManagerImpl implements X509TrustManager {
        public X509TrustManagerImpl() {
        }
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

    }

    /**
     * Returning true accepts a certificate for any host name.
     */
    private static class HostnameVerifierImpl implements HostnameVerifier  {
        public HostnameVerifierImpl() {
        }
        
        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            return true;
        }
    }
}
