package cyvalio.sensnet.api.entity.mobi;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An image attached to a question. The content travels as base64 text in XML and JSON.
 */
@XmlRootElement
public class ImageMobi implements Serializable
{

    private static final long serialVersionUID = 1L;
    private Long id;
    private String mimetype;
    private Integer filesize;
    private byte[] content;

    public ImageMobi()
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

    public String getMimetype()
    {
        return mimetype;
    }

    public void setMimetype(String mimetype)
    {
        this.mimetype = mimetype;
    }

    public Integer getFilesize()
    {
        return filesize;
    }

    public void setFilesize(Integer filesize)
    {
        this.filesize = filesize;
    }

    public byte[] getContent()
    {
        return content;
    }

    public void setContent(byte[] content)
    {
        this.content = content;
    }

    /**
     * The content itself is left out; only the size is shown.
     */
    @Override
    public String toString()
    {
        return "Image{" +
                "id=" + id +
                ", mimetype=" + mimetype +
                ", filesize=" + filesize +
                '}';
    }
}
