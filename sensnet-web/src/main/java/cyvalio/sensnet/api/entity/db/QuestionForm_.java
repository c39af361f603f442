/*
 * Criteria metamodel for question forms. Unlike in Measurement_, idUnit here is a plain String
 * rather than a catalogue entity, so it compares as text and offers no join. questionCollection
 * allows joins to the form's questions; the other attributes are single values.
 */
package cyvalio.sensnet.api.entity.db;

import java.util.Date;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(QuestionForm.class)
public class QuestionForm_ { 

    public static volatile CollectionAttribute<QuestionForm, Question> questionCollection;
    public static volatile SingularAttribute<QuestionForm, String> note;
    public static volatile SingularAttribute<QuestionForm, String> idUnit;
    public static volatile SingularAttribute<QuestionForm, Long> id;
    public static volatile SingularAttribute<QuestionForm, Date> readAt;
    public static volatile SingularAttribute<QuestionForm, Date> receivedAt;
    public static volatile SingularAttribute<QuestionForm, Double> gpsX;
    public static volatile SingularAttribute<QuestionForm, Double> gpsY;

}
