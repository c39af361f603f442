/*
 * Criteria metamodel for questions: image and questionform are entity-typed attributes, so a query
 * can follow them to Image and QuestionForm, while checked is a Boolean and questionCode a String.
 */
package cyvalio.sensnet.api.entity.db;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Question.class)
public class Question_ { 

    public static volatile SingularAttribute<Question, Image> image;
    public static volatile SingularAttribute<Question, String> questionCode;
    public static volatile SingularAttribute<Question, Boolean> checked;
    public static volatile SingularAttribute<Question, Long> id;
    public static volatile SingularAttribute<Question, QuestionForm> questionform;

}
