/*
 * Unit configuration message that converts to and from a big-endian binary layout through
 * DataOutputStream and DataInputStream, and also maps to a `configuration` XML element. There are
 * two layouts: the newer one starts with a zero version short and carries a 4-byte pin, while the
 * older one has no version and no pin and begins with the note. The stream constructor tells the
 * two apart by whether the first short is zero, and toArray writes fields in the same order the
 * constructor reads them. After the fixed header come a one-byte-counted gauge list and a
 * one-byte-counted slave list.
 */
package cyvalio.sensnet.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "configuration")
public final class ConfigurationPacket extends Packet {
    
    /**
     * Packet version; null for the old packet format.
     */
    Short version;
    
    /**
     * In the old layout this is the first short on the wire, and the reader recognises the old
     * layout only when that short is nonzero.
     */
    short note;
    
    /**
     * Client unit ID.
     */
    short unitId;
    
    /**
     * Optional secret pin.
     */
    int pin;
    
    /**
     * Request proper action by this 8 bit code. See the bits description.
     */
    int statusRequest;
    
    /**
     * Sent as one unsigned byte, so only 0 to 255 survive a round trip.
     */
    int delay;
    
    /**
     * The entry count is written as a single byte, so at most 255 gauges round-trip; the same
     * limit applies to slave.
     */
    GaugeCfg gauge[];
    
    SlaveCfg slave[];

    @Override
    public String toString() {
        return "ConfigurationPacket{" + "version=" + version + ", note=" + note + ", unitId=" + unitId + ", pin=" + pin + ", statusRequest=" + statusRequest + ", delay=" + delay + ", gauge=" + Arrays.toString(gauge) + ", slave=" + Arrays.toString(slave) + '}';
    }

    protected ConfigurationPacket() {
        // NOP
    }
    
    public ConfigurationPacket(Short version, short unitId, int pin, int cmd_delay, int cmd_request, ArrayList<GaugeCfg> gauge, ArrayList<SlaveCfg> slave) {
        this.version = version;
        
        // The note is fixed here no matter which arguments are passed; setNote can change it
        // afterwards.
        this.note = 67;
        
        this.unitId = unitId;
        this.pin = pin;
        this.delay = cmd_delay;
        this.statusRequest = cmd_request;
        // Each list is copied into an array of exactly its size; a null list throws
        // NullPointerException.
        this.gauge = new GaugeCfg[gauge.size()];
        gauge.toArray(this.gauge);
        this.slave = new SlaveCfg[slave.size()];
        slave.toArray(this.slave);
    }
    
    /**
     * Each constant is one bit of the 8-bit statusRequest, running from 128 (top bit) down to 1.
     */
    public static enum Parameter {
        RESET_STATUS(128),
        DOWNLOAD_FW(64),
        UPLOAD_FLASH(32),
        CLEAR_FLASH(16),
        EXEC_RESET(8),
        SLEEP(4),
        GET_INFO(2),
        GO_STANDBY(1);
        
        private final int value;

        private Parameter(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }
    }
            
    public void addParameterToStatusRequest(Parameter bit) {
        // OR sets the bit and leaves the others alone, and adding the same bit twice changes
        // nothing; for example, starting from 0, GET_INFO then SLEEP gives 2|4 = 6.
        statusRequest |= bit.getValue();
    }
    
    public ConfigurationPacket(DataInputStream data) throws IOException {
        version = data.readShort();
        
        // A zero first short marks the new layout; any other value is the old layout's note. For
        // example, a first short of 12 gives note 12, version null, and no pin read.
        if(version != 0) {
            // Old packet format
            // Warning version contains service NOTE
            note = version;
            version = null;
        } else {
            // This version contains note
            note = data.readShort();
        }

        unitId = data.readShort();
        // The pin exists only in the new layout; old packets leave it 0.
        pin = version != null ? data.readInt() : 0;
        // Masking reads the byte as unsigned, so 0x80 becomes 128 rather than -128 and
        // RESET_STATUS is kept.
        statusRequest = data.readByte() & 0xFF;  
        delay = data.readByte() & 0xFF;  
        
        // Each gauge entry is 3 bytes: a short id followed by one unsigned value byte.
        gauge = new GaugeCfg[data.readByte() & 0xFF];
        for (int i = 0; i < gauge.length; i++) {
            gauge[i] = new GaugeCfg(data.readShort(), data.readByte() & 0xFF);
        }
        
        slave = new SlaveCfg[data.readByte() & 0xFF];
        for (int i = 0; i < slave.length; i++) {
            // Java evaluates arguments left to right, which matches the wire order of short id,
            // byte value and int serial, 7 bytes per slave.
            slave[i] = new SlaveCfg(data.readShort(), data.readByte() & 0xFF, data.readInt());
        }
    }

    @Override
    public byte[] toArray() throws IOException {
        ByteArrayOutputStream array = new ByteArrayOutputStream(1024);
        DataOutputStream out = new DataOutputStream(array);
        
        // The reader accepts only 0 as a version, so a non-null version must be 0 for these bytes
        // to decode to the same packet.
        if(version!=null) out.writeShort(version);
        
        out.writeShort(note);
        
        out.writeShort(unitId);
        if (version != null) {
            out.writeInt(pin);
        }
        // writeByte keeps the low 8 bits; for example, 0x1FF is sent as 0xFF.
        out.writeByte(statusRequest);
        
        out.writeByte(delay);
        
        out.writeByte(gauge.length);
        for (int i = 0; i < gauge.length; i++) {
            out.writeShort(gauge[i].gaugeId);
            out.writeByte(gauge[i].value);
        }
        
        out.writeByte(slave.length);
        for (int i = 0; i < slave.length; i++) {
            out.writeShort(slave[i].slaveId);
            out.writeByte(slave[i].value);
            out.writeInt(slave[i].serialUnit);
        }
        
        // With empty gauge and slave arrays the result is 14 bytes in the new layout
        // (2+2+2+4+1+1+1+1) and 8 bytes in the old (2+2+1+1+1+1).
        return array.toByteArray();
    }

    @XmlAttribute
    public short getNote() {
        return note;
    }

    public void setNote(short note) {
        this.note = note;
    }

    @Override
    @XmlAttribute
    public short getUnitId() {
        return unitId;
    }

    public void setUnitId(short unitId) {
        this.unitId = unitId;
    }

    @XmlAttribute
    public int getStatusRequest() {
        return statusRequest;
    }

    public void setStatusRequest(int statusRequest) {
        this.statusRequest = statusRequest;
    }

    @Override
    @XmlAttribute
    public Short getVersion() {
        return version;
    }

    public void setVersion(Short version) {
        this.version = version;
    }

    @Override
    @XmlAttribute
    public int getPin() {
        return pin;
    }

    public void setPin(int pin) {
        this.pin = pin;
    }

    @XmlAttribute
    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public GaugeCfg[] getGauge() {
        return gauge;
    }

    public void setGauge(GaugeCfg[] gauge) {
        this.gauge = gauge;
    }

    public SlaveCfg[] getSlave() {
        return slave;
    }

    public void setSlave(SlaveCfg[] slave) {
        this.slave = slave;
    }
    
    
    /**
     * The arrays are hashed by content through deepHashCode, matching the deepEquals comparison in
     * equals.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 23 * hash + Objects.hashCode(this.version);
        hash = 23 * hash + this.note;
        hash = 23 * hash + this.unitId;
        hash = 23 * hash + this.pin;
        hash = 23 * hash + this.statusRequest;
        hash = 23 * hash + this.delay;
        hash = 23 * hash + Arrays.deepHashCode(this.gauge);
        hash = 23 * hash + Arrays.deepHashCode(this.slave);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ConfigurationPacket other = (ConfigurationPacket) obj;
        if (!Objects.equals(this.version, other.version)) {
            return false;
        }
        if (this.note != other.note) {
            return false;
        }
        if (this.unitId != other.unitId) {
            return false;
        }
        if (this.pin != other.pin) {
            return false;
        }
        if (this.statusRequest != other.statusRequest) {
            return false;
        }
        if (this.delay != other.delay) {
            return false;
        }
        if (!Arrays.deepEquals(this.gauge, other.gauge)) {
            return false;
        }
        if (!Arrays.deepEquals(this.slave, other.slave)) {
            return false;
        }
        return true;
    }
}
