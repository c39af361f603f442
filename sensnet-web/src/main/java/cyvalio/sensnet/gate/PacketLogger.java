/*
 * Keeps the latest 500 packet records in memory, newest first, using the same locking as the
 * message logger. Each post also broadcasts a packet to the sniffer websocket.
 */
package cyvalio.sensnet.gate;

import cyvalio.sensnet.core.Packet;
import cyvalio.sensnet.ws.SnifferWebSocket;

import java.util.ArrayDeque;

import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.inject.Inject;

/**
 * Singleton service doing packet logging.
 * 
 */
@Singleton
@Startup
public class PacketLogger {
    
    @Inject private SnifferWebSocket sws;
    
    ArrayDeque<PacketRecord> records = new ArrayDeque<>(); 
    
    
    @Lock(LockType.WRITE)
    public void post(Packet first, Packet second){
        // Drops the oldest record once 500 are held, before adding the new one at the head.
        if (records.size()==500) records.removeLast();                
        records.addFirst(new PacketRecord(first,second));   
        
        // second parameter ignored here ...
        sws.broadcast(first);
    }
    
    
    @Lock(LockType.WRITE)
    public void post(Packet record, int value){
        if (records.size()==500) records.removeLast();                
        records.addFirst(new PacketRecord(record,value));       
        
        // Broadcasts while still holding the write lock, so other posts wait until the broadcast
        // returns.
        sws.broadcast(record);
    }    
                   
    /**
     * Returns a snapshot array, newest first.
     */
    @Lock(LockType.READ)            
    public PacketRecord[] getLogs(){
        return records.toArray(new PacketRecord[records.size()]);
    } 
    
}
