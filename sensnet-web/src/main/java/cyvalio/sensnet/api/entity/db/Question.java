package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One answered question of a QuestionForm, optionally with an Image.
 */
@Entity
@Table(name = "question")
@XmlRootElement
public class Question implements Serializable {

    private static final long serialVersionUID = 1L;
    // IDENTITY means the database supplies the value on insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id", nullable = false)
    private Long id;
    @Size(max = 2147483647)
    @Column(name = "question_code", length = 2147483647)
    private String questionCode;
    @Column(name = "checked")
    private Boolean checked;
    // Every question belongs to a form; the form persists its questions (cascade on
    // QuestionForm.questionCollection).
    @JoinColumn(name = "questionform", referencedColumnName = "id", nullable = false)
    @ManyToOne(optional = false)
    private QuestionForm questionform;
    // A new image is persisted together with its question, so ApiService.addQuestionForm stores
    // form, questions and images with one create of the form.
    @JoinColumn(name = "image", referencedColumnName = "id")
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    private Image image;

    public Question() {
    }

    public Question(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getQuestionCode() {
        return questionCode;
    }

    public void setQuestionCode(String questionCode) {
        this.questionCode = questionCode;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public QuestionForm getQuestionform() {
        return questionform;
    }

    public void setQuestionform(QuestionForm questionform) {
        this.questionform = questionform;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Question)) {
            return false;
        }
        Question other = (Question) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "cyvalio.sensnet.api.entity.db.Question[ id=" + id + " ]";
    }

}
