/*
 * Holds one filled-in form: its id, unit, read and receive times, position, note and answered
 * questions. As a JAXB-bound bean it is filled through its setters, so every field can be left
 * unset. Each question is a QuestionMobi that may carry an ImageMobi, so a whole form, images
 * included, travels as a single object.
 */
package cyvalio.sensnet.api.entity.mobi;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A filled-in question form as a mobile client posts it. The property names are those of the
 * question form entity; the times are epoch milliseconds.
 */
@XmlRootElement
public class QuestionFormMobi implements Serializable
{

    private static final long serialVersionUID = 1L;
    private Long id;
    /**
     * Kept as text and never parsed here, so any string the client sends is stored as it came.
     */
    private String idUnit;
    /**
     * Primitive like receivedAt, so a time missing from the input reads as 0 rather than null.
     */
    private long readAt;
    private long receivedAt;
    private Double gpsX;
    private Double gpsY;
    private String note;
    /**
     * The getter and setter hand over this collection itself, so a caller changing it changes the
     * form; it stays null until set.
     */
    private Collection<QuestionMobi> questionCollection;

    public QuestionFormMobi()
    {
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getIdUnit()
    {
        return idUnit;
    }

    public void setIdUnit(String idUnit)
    {
        this.idUnit = idUnit;
    }

    public long getReadAt()
    {
        return readAt;
    }

    public void setReadAt(long readAt)
    {
        this.readAt = readAt;
    }

    public long getReceivedAt()
    {
        return receivedAt;
    }

    public void setReceivedAt(long receivedAt)
    {
        this.receivedAt = receivedAt;
    }

    public Double getGpsX()
    {
        return gpsX;
    }

    public void setGpsX(Double gpsX)
    {
        this.gpsX = gpsX;
    }

    public Double getGpsY()
    {
        return gpsY;
    }

    public void setGpsY(Double gpsY)
    {
        this.gpsY = gpsY;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    /**
     * Each question becomes its own questionCollection element.
     */
    public Collection<QuestionMobi> getQuestionCollection()
    {
        return questionCollection;
    }

    public void setQuestionCollection(Collection<QuestionMobi> questionCollection)
    {
        this.questionCollection = questionCollection;
    }

    @Override
    public String toString()
    {
        // The questions print through the collection's toString and each QuestionMobi's toString,
        // which leaves out image bytes, so a form with images still gives short text.
        return "QuestionForm{" +
                "id=" + id +
                ", idUnit=" + idUnit +
                ", readAt=" + readAt +
                ", receivedAt=" + receivedAt +
                ", gpsX=" + gpsX +
                ", gpsY=" + gpsY +
                ", note=" + note +
                ", questions=" + questionCollection +
                '}';
    }
}
