/*
 * Stateless EJB that gives QuestionForm only the inherited AbstractFacade operations, over the
 * entity manager injected for sensnetPU.
 */
package cyvalio.sensnet.api.session;

import cyvalio.sensnet.api.entity.db.QuestionForm;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class QuestionFormFacade extends AbstractFacade<QuestionForm> {

    @PersistenceContext(unitName = "sensnetPU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public QuestionFormFacade() {
        super(QuestionForm.class);
    }

}
