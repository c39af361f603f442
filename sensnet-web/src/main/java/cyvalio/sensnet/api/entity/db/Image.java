/*
 * Holds a stored picture: its MIME type, byte size and raw bytes under a database-generated id.
 * Question rows point at it through their image column, and the inverse questionCollection is kept
 * out of XML and JSON output. Equality and hashing use the id alone.
 */
package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A picture attached to a question of a mobile question form.
 */
@Entity
@Table(name = "image")
@XmlRootElement
public class Image implements Serializable {

    private static final long serialVersionUID = 1L;
    // IDENTITY means the database supplies the value on insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id", nullable = false)
    private Long id;
    /**
     * The mimetype, filesize and content columns are each nullable, so an image row can exist
     * without bytes.
     */
    @Size(max = 2147483647)
    @Column(name = "mimetype", length = 2147483647)
    private String mimetype;
    /**
     * An Integer, so the recorded size is limited to 2147483647 bytes.
     */
    @Column(name = "filesize")
    private Integer filesize;
    @Lob
    @Column(name = "content")
    private byte[] content;
    // Question holds the foreign key in its image column.
    @OneToMany(mappedBy = "image")
    private Collection<Question> questionCollection;

    /**
     * JPA needs this no-argument constructor to build instances when it loads rows.
     */
    public Image() {
    }

    /**
     * Sets only the id, for example to refer to an existing row; the other fields stay null.
     */
    public Image(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMimetype() {
        return mimetype;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public Integer getFilesize() {
        return filesize;
    }

    public void setFilesize(Integer filesize) {
        this.filesize = filesize;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * Without this, an image would serialize its questions, and each question its image again.
     */
    @XmlTransient
    public Collection<Question> getQuestionCollection() {
        return questionCollection;
    }

    public void setQuestionCollection(Collection<Question> questionCollection) {
        this.questionCollection = questionCollection;
    }

    /**
     * The hash follows the id alone, so an unsaved image hashes to 0 and its hash changes once the
     * database assigns the id.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Image)) {
            return false;
        }
        Image other = (Image) object;
        // If both ids are null, this test is false and the two images count as equal.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "cyvalio.sensnet.api.entity.db.Image[ id=" + id + " ]";
    }

}
