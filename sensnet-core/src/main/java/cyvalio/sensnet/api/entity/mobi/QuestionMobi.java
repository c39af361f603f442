/*
 * Holds one answered question: its code, its checked answer and an optional image, as a JAXB-bound
 * bean that forms nest in their question collection. It defines no equals or hashCode, so
 * instances compare by reference.
 */
package cyvalio.sensnet.api.entity.mobi;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One answered question of a form, with an optional image.
 */
@XmlRootElement
public class QuestionMobi implements Serializable
{

    private static final long serialVersionUID = 1L;
    private Long id;
    private String questionCode;
    /**
     * Boxed, so a question with no answer stays null and is distinct from an unchecked false.
     */
    private Boolean checked;
    private ImageMobi image;

    public QuestionMobi()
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

    public String getQuestionCode()
    {
        return questionCode;
    }

    public void setQuestionCode(String questionCode)
    {
        this.questionCode = questionCode;
    }

    public Boolean getChecked()
    {
        return checked;
    }

    public void setChecked(Boolean checked)
    {
        this.checked = checked;
    }

    /**
     * Null when the question carries no image.
     */
    public ImageMobi getImage()
    {
        return image;
    }

    public void setImage(ImageMobi image)
    {
        this.image = image;
    }

    @Override
    public String toString()
    {
        // The image prints through ImageMobi's toString, which shows its size but not its content.
        return "Question{" +
                "id=" + id +
                ", questionCode=" + questionCode +
                ", checked=" + checked +
                ", image=" + image +
                '}';
    }
}
