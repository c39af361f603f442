/*
 * Keeps the latest 500 messages in memory, newest first. The container's write lock on post and
 * read lock on getLogs let readers run at the same time while a post runs alone.
 */
package cyvalio.sensnet.gate;

import java.util.ArrayDeque;

import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;
import javax.ejb.Startup;

/**
 * Singleton service doing message logging.
 * 
 */
@Singleton
@Startup
public class MessageLogger {
        
    ArrayDeque<MessageRecord> records = new ArrayDeque<>(); 
    
    
    @Lock(LockType.WRITE)
    public void post(Object record,String message){
        // At 500 the oldest entry at the tail is dropped, which keeps the size from exceeding 500.
        if (records.size()==500) records.removeLast();                
        records.addFirst(new MessageRecord(record,message));           
    }    
                   
    @Lock(LockType.READ)            
    public MessageRecord[] getLogs(){
        return records.toArray(new MessageRecord[records.size()]);
    } 
    
}
