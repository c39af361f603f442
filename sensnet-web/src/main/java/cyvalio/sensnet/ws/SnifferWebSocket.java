/*
 * Streams surveyor packets over WebSocket to clients, grouped by the units each client may see.
 * onOpen checks the path ticket, requires a superadmin, admin or analytics role, and adds the
 * session to the subscriber set of every unit the ticket gives access to. broadcast later looks up
 * the packet's unit in that shared static map and sends the serialized bytes to each subscriber
 * asynchronously. onClose and onError take the session out of every unit set, while the map keys
 * stay in place.
 */
package cyvalio.sensnet.ws;

import cyvalio.sensnet.api.ApiService;
import cyvalio.sensnet.api.entity.UnitInstance;
import cyvalio.sensnet.api.entity.db.LoginSession;
import cyvalio.sensnet.core.Packet;
import cyvalio.sensnet.core.SurveyorPacket;
import cyvalio.sensnet.security.AccessControl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.enterprise.context.ApplicationScoped;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

@ApplicationScoped
@ServerEndpoint("/ws/{ticket}/sniffer")
public class SnifferWebSocket {
    
    private static final Logger LOG = Logger.getLogger(SnifferWebSocket.class.getName());
    
    private static final Set<Session> CLIENTS = new CopyOnWriteArraySet<>();
    
    /**
     * Maps unit id to its subscribed sessions; static so every endpoint instance sees the same
     * subscriptions, with concurrent collections because opens, closes and broadcasts can touch it
     * at the same time.
     */
    private static final AbstractMap<Integer, Set<Session>> SUBSCRIBERS = new ConcurrentHashMap<Integer, Set<Session>>();
    
    @EJB
    private ApiService apiService;
    
    public void broadcast(Packet data) {
        
        // Packets of any other type are dropped without a log entry.
        if ( !(data instanceof SurveyorPacket)) {
            return;
        }
        
        LOG.log(Level.INFO, "broadcast request");
        
        // The unit id is narrowed to int to match the map's key type; a unit whose sessions have
        // all closed keeps an empty set, treated below like a missing one.
        Set<Session> targets = SUBSCRIBERS.get((int) data.getUnitId());
        
        if (targets == null || targets.isEmpty()) {
            LOG.log(Level.INFO, "no ws-subscribers");
            return;
        }
        
        try {
            int sent = 0;
            // The packet is serialized once and the same bytes are shared by every send.
            ByteBuffer dataPacket = ByteBuffer.wrap(data.toArray());
            for (Session s : targets) {
                // Each asynchronous send reads its own view of the bytes, with its own position.
                s.getAsyncRemote().sendBinary(dataPacket.duplicate());
                sent++;
            }
            LOG.log(Level.INFO, "distributed to {0} consumers", sent);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "{0} packet cannot be transformed into byte array, not distributed to ws-subscribers due to {1}", new Object[]{data, ex});
        }
        
    }
    
    @OnOpen
    public void onOpen(Session session, @PathParam("ticket") String ticket) throws IOException {
        
        LOG.log(Level.INFO, "sniffer ws requested");
        LoginSession login = apiService.check(ticket);
        
        if (login == null) {
            LOG.log(Level.WARNING, "incorrect ticket in ws");
            session.close(new CloseReason(CloseReason.CloseCodes.CANNOT_ACCEPT, "invalid ticket"));
            return;
        }
        
        // Closing here keeps the session out of the subscription loop, so it never receives
        // broadcasts.
        if (!AccessControl.isSuperOrAdminOrAnalytics(login)) {
            LOG.log(Level.WARNING, "incorrect ticket in ws");
            session.close(new CloseReason(CloseReason.CloseCodes.CANNOT_ACCEPT, "access denied"));
            return;
        }

        // putIfAbsent makes the insert atomic: the prepared set is stored if the unit had none,
        // otherwise the session joins the set already there, so two clients opening together both
        // stay subscribed.
        for (UnitInstance unit : apiService.getUnits(null, ticket)) {
            Set<Session> alloc = new CopyOnWriteArraySet<>();
            alloc.add(session);
            Set<Session> existing = SUBSCRIBERS.putIfAbsent((int) unit.getIdUnit(), alloc);
            if (existing != null) {
                existing.add(session);
            }
        }
        
        session.setMaxIdleTimeout(TimeUnit.MINUTES.toMillis(30));
        
    }
    
    /**
     * Echoes any binary message back to its sender; incoming data does not change subscriptions.
     */
    @OnMessage
    public void onMessage(Session session, ByteBuffer packet) throws IOException {
        LOG.log(Level.INFO, "message comes in session {0}, returning the same message back", session.getId());
        session.getAsyncRemote().sendBinary(packet);
    }
    
    @OnClose
    public void onClose(Session session) throws IOException {
        LOG.log(Level.INFO, "closing session {0}", session.getId());
        remove(session);
    }
    
    @OnError
    public void onError(Session session, Throwable throwable) {
        LOG.log(Level.WARNING, "error encountered in session {0}: {1}", new Object[]{session, throwable});
        remove(session);
    }
    
    /**
     * A session may sit in many unit sets, so every set is checked; the count is only logged.
     */
    private void remove(Session session) {
        LOG.log(Level.FINE, "remove session {0}", session.getId());
        int removals = 0;
        for (Set<Session> item : SUBSCRIBERS.values()) {
            if (item.remove(session)) {
                removals++;
            }
        }
        LOG.log(Level.INFO, "session {0} removed, {1} subscriptions canceled", new Object[]{session.getId(), removals});
    }

}
