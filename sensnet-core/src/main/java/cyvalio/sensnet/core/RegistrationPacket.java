/*
 * Holds one unit's registration report (a header, a timestamp, four unsigned status bytes, a
 * counted list of slave statuses and a counted list of key/value parameters) and converts it
 * between a big-endian binary frame, Properties input and JAXB XML. The DataInput constructor and
 * toArray share one layout: an optional version short, the note short, the unit id short, a pin
 * int only when versioned, the time as an int plus a short, the four status bytes, then the slave
 * list and the parameter list. Parameter key 1 is copied into fwVersion by both constructors and
 * by setParam, so that cached value follows whichever param array was installed last.
 */
package cyvalio.sensnet.core;

import cyvalio.sensnet.util.Conversion;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name="register")
public final class RegistrationPacket extends Packet {
    /**
     * Null means the frame had no version/pin header. When the reading constructor keeps a version
     * it is always 0, because a nonzero first short is taken as the note.
     */
    Short version;
    short note;
    short unitId;
    int pin;
    long time;
    int status;
    int conn_err;
    int gsm_err;
    int gps_err;
    Slave[] slave;
    Param[] param;
    /**
     * Cached value of parameter key 1, or null when there is none. It is derived from param, so
     * equals and hashCode leave it out.
     */
    private transient Integer fwVersion = null;
    @Override
    public String toString() {
        return "RegistrationPacket{" + 
                "version=" + version + 
                ", note=" + note + 
                ", unitId=" + unitId + 
                ", pin=" + pin +
                ", time=" + time + "[" + Conversion.utc2string(time) + ']' +
                ", status=" + status + 
                ", conn_err=" + conn_err + 
                ", gsm_err=" + gsm_err + 
                ", gps_err=" + gps_err + 
                ", fwVersion=" + fwVersion + 
                ", slave=" + Arrays.toString(slave) + 
                ", param=" + Arrays.toString(param) + '}';
    }
    
    /**
     * Left out of the XML because it only repeats the key-1 entry of param.
     */
    @XmlTransient
    public Integer getFwVersion() {
        return fwVersion;
    }

    /**
     * No-arg constructor for JAXB. It leaves slave and param null, so toArray and getSlaveHashMap
     * need them set first.
     */
    protected RegistrationPacket() {}    
    /**
     * Reads the fields in wire order, and any EOFException from the stream propagates unchanged.
     * The first short decides the format: 0 means versioned, so the note and later a pin follow;
     * any other value is itself the note, version becomes null and pin stays 0. For example, a
     * leading 0x0046 yields note 70 and no pin is read.
     */
    public RegistrationPacket(DataInput data) throws IOException {
        version = data.readShort();
        if (version != 0) {
            note = version;
            version = null;
        } else {
            note = data.readShort();
        }        
        unitId = data.readShort();
        pin = version!=null ? data.readInt() : 0;
        // Java evaluates arguments left to right, so the int is read before the short, matching
        // the frame order.
        time = Conversion.yymmddhhMMss2utc(data.readInt(), data.readShort());
        // The 0xff mask turns the signed byte into 0..255: a wire byte 0xFE becomes 254, not -2.
        status = 0xff & data.readByte();
        conn_err = 0xff & data.readByte();
        gsm_err = 0xff & data.readByte();
        gps_err = 0xff & data.readByte();
        // Each count is one unsigned byte, so a list holds at most 255 entries. Each slave entry
        // is a short id followed by one status byte.
        slave = new Slave[0xff & data.readByte()];
        for (int i=0; i<slave.length; i++) {
            slave[i] = new Slave();
            slave[i].slaveId = data.readShort();
            slave[i].status = 0xff & data.readByte();
        }
        param = new Param[0xff & data.readByte()];
        for (int i=0; i<param.length; i++) {
            param[i] = new Param();
            param[i].key = data.readShort();
            param[i].value = data.readInt();
            // If key 1 appears more than once, the last occurrence wins.
            if (param[i].key==1) {
                fwVersion = param[i].value;
            }
        }
    }
    /**
     * Builds a packet from textual and integer inputs, with the note fixed to 'F' (70). The unit
     * id is truncated to a short and each status value to its low 8 bits (0x1FF becomes 255). A
     * null Properties gives an empty list. Entries are taken in the Properties' own iteration
     * order, and a non-numeric key or value throws NumberFormatException.
     */
    public RegistrationPacket(Short version, int uidValue, int pin, 
            String timeValue, int statusValue, int connerrValue, 
            int gsmerrValue, int gpserrValue, 
            Properties slaveProp, Properties paramProp) {
        this.version = version;
        note = 'F';
        unitId = (short)uidValue;
        this.pin = pin;
        time = Conversion.yymmddhhMMss2utc(timeValue);
        status = statusValue & 0x00ff;
        conn_err = connerrValue & 0x00ff;
        gsm_err = gsmerrValue & 0x00ff;
        gps_err = gpserrValue & 0x00ff;
        if (slaveProp==null) {
            slave = new Slave[0];  // nemam cenne slaves
        } else {
            slave = new Slave[slaveProp.size()];
            int i=0;
            for(Map.Entry<Object,Object> e : slaveProp.entrySet()) {
                slave[i] = new Slave();
                slave[i].slaveId = (short)Integer.parseInt(e.getKey().toString());
                slave[i].status = Integer.parseInt(e.getValue().toString()) & 0x00ff;
                ++i;
            }
        }
        if (paramProp==null) {
            param = new Param[0];  // nemam cenne parameters
        } else {
            param = new Param[paramProp.size()];
            int i=0;
            for(Map.Entry<Object,Object> e : paramProp.entrySet()) {
                param[i] = new Param();
                param[i].key = (short)Integer.parseInt(e.getKey().toString());
                String value = e.getValue().toString();
                // A trailing 'f' marks a float stored as its raw IEEE bits: "1.5f" becomes
                // 0x3FC00000. Any other value must parse as an int.
                if (value.endsWith("f")) {
                    param[i].value = Float.floatToIntBits(Float.parseFloat(value.substring(0, value.length()-1)));
                } else {
                    param[i].value = Integer.parseInt(value);
                }
                if (param[i].key==1) {
                    fwVersion = param[i].value;
                }
                ++i;
            }
        }
    }
    /**
     * Writes the same layout the reading constructor parses; the buffer starts at 1024 bytes and
     * grows as needed. Version and pin are written only when version is non-null. The counts go
     * through writeByte, which keeps only the low 8 bits, so each list must stay within 255
     * entries to round-trip.
     */
    @Override
    public byte[] toArray() throws IOException {        
        ByteArrayOutputStream array = new ByteArrayOutputStream(1024);
        DataOutputStream out = new DataOutputStream(array);
        if (version!=null) out.writeShort(version);
        out.writeShort(note);
        out.writeShort(unitId);
        if (version!=null) out.writeInt(pin);
        out.write(Conversion.utc2sixbytes(time));
        out.writeByte(status);
        out.writeByte(conn_err);
        out.writeByte(gsm_err);
        out.writeByte(gps_err);
        out.writeByte(slave.length);
        for (int i=0; i<slave.length; i++) {
            out.writeShort(slave[i].slaveId);
            out.writeByte(slave[i].status);
        }
        out.writeByte(param.length);
        for (int i=0; i<param.length; i++) {
            out.writeShort(param[i].key);
            out.writeInt(param[i].value);
        }
        return array.toByteArray();
    }
    /**
     * @return the note
     */
    @XmlAttribute
    public short getNote() {
        return note;
    }
    /**
     * @return the unitId
     */
    @Override
    @XmlAttribute
    public short getUnitId() {
        return unitId;
    }
    /**
     * @return the time
     */
    @XmlAttribute
    public long getTime() {
        return time;
    }
    /**
     * @return the status
     */
    @XmlAttribute
    public int getStatus() {
        return status;
    }

    /**
     * @return the conn_err
     */
    @XmlAttribute
    public int getConn_err() {
        return conn_err;
    }

    /**
     * @return the gsm_err
     */
    @XmlAttribute
    public int getGsm_err() {
        return gsm_err;
    }

    /**
     * @return the gps_err
     */
    @XmlAttribute
    public int getGps_err() {
        return gps_err;
    }

    /**
     * @return the slave
     */
    public Slave[] getSlave() {
        return slave;
    }
    /**
     * Indexes the slaves by id. When ids repeat, the later array entry replaces the earlier one.
     * Requires slave to be non-null.
     */
    public HashMap<Short, Slave> getSlaveHashMap() {
        HashMap<Short,Slave> result = new HashMap<>();
        for (Slave s :slave)
            result.put(s.slaveId, s);
        return result;
    }

    /**
     * @return the param
     */
    public Param[] getParam() {
        return param;
    }
    /**
     * @return the version
     */
    @Override
    @XmlAttribute
    public Short getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(Short version) {
        this.version = version;
    }

    /**
     * @return the pin
     */
    @Override
    @XmlAttribute
    public int getPin() {
        return pin;
    }

    /**
     * @param pin the pin to set
     */
    public void setPin(int pin) {
        this.pin = pin;
    }
    
    
    
    /**
     * @param note the note to set
     */
    public void setNote(short note) {
        this.note = note;
    }

    /**
     * @param unitId the unitId to set
     */
    public void setUnitId(short unitId) {
        this.unitId = unitId;
    }

    /**
     * @param time the time to set
     */
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * @param conn_err the conn_err to set
     */
    public void setConn_err(int conn_err) {
        this.conn_err = conn_err;
    }

    /**
     * @param gsm_err the gsm_err to set
     */
    public void setGsm_err(int gsm_err) {
        this.gsm_err = gsm_err;
    }

    /**
     * @param gps_err the gps_err to set
     */
    public void setGps_err(int gps_err) {
        this.gps_err = gps_err;
    }

    /**
     * @param slave the slave to set
     */
    public void setSlave(Slave[] slave) {
        this.slave = slave;
    }

    /**
     * @param param the param to set
     */
    public void setParam(Param[] param) {
        // Recomputes fwVersion from the new array so no value from the replaced array lingers. A
        // null array, or one with no key-1 entry, leaves it null.
        this.param = param;
        fwVersion = null;
        if (param != null) {
            for (Param p : param) {
                if (p.key==1) {
                    fwVersion = p.value;
                }
            }
        }
    }

    @Override
    public int hashCode() {
        // Combines every wire field with multiplier 17, folding the long time by XOR of its two
        // halves. fwVersion is left out, matching equals.
        int hash = 3;
        hash = 17 * hash + this.note;
        hash = 17 * hash + this.unitId;
        hash = 17 * hash + Objects.hashCode(this.version);
        hash = 17 * hash + this.pin;
        hash = 17 * hash + (int) (this.time ^ (this.time >>> 32));
        hash = 17 * hash + this.status;
        hash = 17 * hash + this.conn_err;
        hash = 17 * hash + this.gsm_err;
        hash = 17 * hash + this.gps_err;
        hash = 17 * hash + Arrays.deepHashCode(this.slave);
        hash = 17 * hash + Arrays.deepHashCode(this.param);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the same fields hashCode uses and requires an exact class match.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RegistrationPacket other = (RegistrationPacket) obj;
        if (this.note != other.note) {
            return false;
        }
        if (this.unitId != other.unitId) {
            return false;
        }
        if (!Objects.equals(this.version, other.version)) {
            return false;
        }
        if (this.pin != other.pin) {
            return false;
        }
        if (this.time != other.time) {
            return false;
        }
        if (this.status != other.status) {
            return false;
        }
        if (this.conn_err != other.conn_err) {
            return false;
        }
        if (this.gsm_err != other.gsm_err) {
            return false;
        }
        if (this.gps_err != other.gps_err) {
            return false;
        }
        if (!Arrays.deepEquals(this.slave, other.slave)) {
            return false;
        }
        if (!Arrays.deepEquals(this.param, other.param)) {
            return false;
        }
        return true;
    }
}
