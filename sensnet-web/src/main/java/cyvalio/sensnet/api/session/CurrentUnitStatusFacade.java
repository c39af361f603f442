/*
 * Stateless EJB for CurrentUnitStatus that also pushes a command delay to one unit and to the
 * units near it. setDelay loads the root unit, scans every unit, compares each one's GPS distance
 * from the root, edits those within range and flushes once.
 */
package cyvalio.sensnet.api.session;

import cyvalio.sensnet.api.entity.db.CurrentUnitStatus;
import cyvalio.sensnet.util.GpsCalculator;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class CurrentUnitStatusFacade extends AbstractFacade<CurrentUnitStatus> {

    @PersistenceContext(unitName = "sensnetPU")
    private EntityManager em;

    private static final Logger LOG = Logger.getLogger(CurrentUnitStatusFacade.class.getName());

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    /**
     * Constructor of CurrentUnitStatusFacade.
     */
    public CurrentUnitStatusFacade() {
        super(CurrentUnitStatus.class);
    }

    /**
     * Sets a new command delay to a unit and surrounding units within a specific range.
     *
     * @param unitID
     * @param distance
     * @param cmdDelay
     */
    public void setDelay(final short unitID, final int distance, final int cmdDelay) {
        // A missing root ends the call with only a log entry, because there is no position to
        // measure from.
        CurrentUnitStatus root = find(unitID);
        if (root == null) {
            LOG.log(Level.INFO, "unit #{0} does not exist", unitID);
            return;
        }
        for (CurrentUnitStatus cus : findAll()) {
            // The id test keeps the root included even when the distance check fails, for example
            // with a range of 0, because the comparison is strict.
            if (cus.getIdUnit() == unitID
                    || GpsCalculator.distance(root.getGpsX(), root.getGpsY(), cus.getGpsX(), cus.getGpsY()) < distance) {
                LOG.log(Level.INFO, "unit #{0} cmd delay set to {1}", new Object[]{cus.getIdUnit(), cmdDelay});
                cus.setCmdDelay(cmdDelay);
                edit(cus);
            }
        }
        // A single flush after the loop sends all the edits made in this call.
        flush();
    }
}
