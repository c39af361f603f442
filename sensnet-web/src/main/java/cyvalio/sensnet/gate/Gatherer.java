package cyvalio.sensnet.gate;

import cyvalio.sensnet.api.entity.db.CurrentSensorStatus;
import cyvalio.sensnet.api.entity.db.CurrentSensorStatusPK;
import cyvalio.sensnet.api.session.CurrentSensorStatusFacade;
import cyvalio.sensnet.core.Gauge;
import cyvalio.sensnet.core.SurveyorPacket;
import cyvalio.sensnet.process.PacketFilter;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.Singleton;

/**
 *  This is an EJB, which handles aquired data from sensors.
 *  It tags the gauges, filters the packet and passes it to the acquirer.
 */
@Singleton
public class Gatherer {
    private final static Logger LOG = Logger.getLogger(Gatherer.class.getName() );  

    @EJB  private Acquirer acquirer;
    @EJB private CurrentSensorStatusFacade ejbCurrentSensorStatus;    
    @EJB
    private PacketFilter filter;

    /**
     * 
     * Stores data from given package.
     * 
     * @param data measurement survey 
     * @return state of processed items to database
     */      

    public int store(SurveyorPacket data){

        // Tags are set before filtering, so the filter and Acquirer both see them.
        for(Gauge g:data.getGauge()){     
                                
            if (g!=null){
               
                CurrentSensorStatusPK pk = new CurrentSensorStatusPK(data.getUnitId(),g.getGaugeId());     
                
                CurrentSensorStatus css = ejbCurrentSensorStatus.find(pk);
                            
                // A sensor missing from CurrentSensorStatus keeps whatever tag it already had and
                // is still stored.
                if (css==null)    
                    LOG.log(Level.WARNING, "undefined {0} in CurrentSensorStatus", pk);
                else
                    g.setTag(css.getTag());                    
            }                
        }
        
        // Storing uses the packet exactly as the filter leaves it.
        filter.filter(data);
        
        
        // hasGps decides which insert is used, with or without coordinates.
        if (data.hasGps())  
            // store raw measurement packet
            return acquirer.store(data.getUnitId(),data.getTime(),data.getGauge(),data.getGps_x(),data.getGps_y());
        else
            return acquirer.store(data.getUnitId(),data.getTime(),data.getGauge());
    }
 
}
