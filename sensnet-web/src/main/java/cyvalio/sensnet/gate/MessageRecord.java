/*
 * Holds one logged message: when it was created, as text, the input that caused it, and the
 * message text.
 */
package cyvalio.sensnet.gate;

import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * When serialized with JAXB, a record is written as an element named "mrecord".
 */
@XmlRootElement(name="mrecord")
public class MessageRecord {
  
    String date;
    Object in;
    String message;    

    
    /**
     * The no-argument constructor is what JAXB uses to build an instance before setting its
     * fields.
     */
    MessageRecord(){
        
    }

    
    MessageRecord(Object in, String message) {
        // Date.toString has a resolution of one second and uses the server's default time zone.
        this.date = new Date().toString();
        this.in = in;
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public Object getIn() {
        return in;
    }

    public String getMessage() {
        return message;
    }

    
    public void setDate(String date) {
        this.date = date;
    }

    public void setIn(Object in) {
        this.in = in;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    /**
     * Uses the same three fields as equals, so equal records give equal hash codes.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 17 * hash + Objects.hashCode(this.date);
        hash = 17 * hash + Objects.hashCode(this.in);
        hash = 17 * hash + Objects.hashCode(this.message);
        return hash;
    }

    /**
     * Records with the same input and text posted within the same second compare equal, because
     * their date strings match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MessageRecord other = (MessageRecord) obj;
        if (!Objects.equals(this.date, other.date)) {
            return false;
        }
        if (!Objects.equals(this.in, other.in)) {
            return false;
        }
        if (!Objects.equals(this.message, other.message)) {
            return false;
        }
        return true;
    }
  

}
