/*
 * Criteria metamodel for the image entity, with a Long id, a byte[] content attribute, its
 * mimetype and Integer filesize, and a collection attribute for joining to questions. The JPA
 * provider sets these fields.
 */
package cyvalio.sensnet.api.entity.db;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Image.class)
public class Image_ { 

    public static volatile CollectionAttribute<Image, Question> questionCollection;
    public static volatile SingularAttribute<Image, String> mimetype;
    public static volatile SingularAttribute<Image, Long> id;
    public static volatile SingularAttribute<Image, Integer> filesize;
    public static volatile SingularAttribute<Image, byte[]> content;

}
