/*
 * Holds one unit's survey reading (a header, a timestamp and a list of gauge id/value pairs) and
 * converts it between a binary frame, Properties input and JAXB XML. Gauge ids 14 and 15 are not
 * kept as gauges but lifted into the gps_x and gps_y floats. Both constructors reset the pair to
 * NaN together unless both are real numbers, and toArray writes them back as the last two gauges.
 * The header follows RegistrationPacket's layout: the first short is the version only when it is
 * 0, and a pin is present only with a version.
 */
package cyvalio.sensnet.core;

import cyvalio.sensnet.util.Conversion;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="surveyor")
public final class SurveyorPacket extends Packet {
    private final static Logger LOG = Logger.getLogger(SurveyorPacket.class.getName());
    /**
     * Gauge ids whose int value carries a GPS coordinate as float bits instead of an ordinary
     * reading.
     */
    public final static short ID_GPS_X = 14;
    public final static short ID_GPS_Y = 15;
    
    Short version;
    short note;
    short unitId;
    int pin;
    long time;
    Gauge[] gauge;
    /**
     * Boxed so JAXB can leave them null. Inside this class NaN marks "no position", and the
     * getters report NaN as null.
     */
    Float gps_x, gps_y;
    @Override
    public String toString() {
        return "SurveyorPacket{" + 
                "version=" + version + 
                ", note=" + note + 
                ", unitId=" + unitId + 
                ", pin=" + pin + 
                ", time=" + time + "[" + Conversion.utc2string(time) + ']' + 
                ", gauge=" + Arrays.toString(gauge) + 
                ", gpsX=" + getGps_x() +
                ", gpsY=" + getGps_y() + '}';
    }

    /**
     * No-arg constructor for JAXB. gauge and both coordinates stay null until set, and toArray
     * needs gauge set.
     */
    protected SurveyorPacket() {}    
    /**
     * Parses the same header as RegistrationPacket, then the gauges. The gauge array is sized by
     * the wire count, so slots where id 14 or 15 appeared stay null: reading ids 3, 14, 15, 7
     * gives gauge [g3, null, null, g7].
     */
    public SurveyorPacket(DataInputStream data) throws IOException {
        version = data.readShort();
        if (version != 0) {
            note = version;
            version = null;
        } else {
            note = data.readShort();
        }        
        unitId = data.readShort();
        pin = version!=null ? data.readInt() : 0;
        gps_x = gps_y = Float.NaN;
        // Only the reads after the header are guarded. An EOF here is rethrown with the fields
        // decoded so far in its message, and it keeps the original stack trace so the failing read
        // still shows.
        try {
            time = Conversion.yymmddhhMMss2utc(data.readInt(), data.readShort());
            gauge = new Gauge[0xff & data.readByte()];
            for (int i=0; i<gauge.length; i++) {
                short gaugeId = data.readShort();
                int value = data.readInt();
                switch (gaugeId) {
                    case ID_GPS_X:
                        this.gps_x = Float.intBitsToFloat(value);
                        break;
                    case ID_GPS_Y:
                        this.gps_y = Float.intBitsToFloat(value);
                        break;
                    default:
                        gauge[i] = new Gauge();
                        gauge[i].gaugeId = gaugeId;
                        gauge[i].value = value;
                }
            }
            // If only one coordinate arrived, or either is NaN on the wire, both become NaN so a
            // half position never survives. Both branches log at FINE level only.
            if ( gps_x.isNaN() || gps_y.isNaN()) {
                LOG.log(Level.FINE, "unitId={0} survey from "
                        + "GPS[{1},{2}] set to [NaN,NaN]", 
                        new Object[]{unitId, gps_x, gps_y});
                gps_x = gps_y = Float.NaN;
            } else {
                LOG.log(Level.FINE, "unitId={0} survey from GPS[{1},{2}]", 
                        new Object[]{unitId, gps_x, gps_y});
            }
        } catch (EOFException ex) {
            EOFException eof = new EOFException("SurveyorPacket{" + 
                    "note=" + note + 
                    ", unitId=" + unitId + 
                    ", time=" + time + "[" + Conversion.utc2string(time) + ']' + 
                    ", gauge=" + Arrays.toString(gauge) + '}');
            eof.setStackTrace(ex.getStackTrace());
            throw eof;
        }
    }
    /**
     * Builds a packet from text, with the note fixed to 'S' (83). Ordinary gauge values must be
     * integers and are stored as float bits after widening: "5" becomes 5.0f, whose bits are
     * 0x40A00000. GPS entries parse as floats and take no gauge slot. Because i advances only for
     * other ids, the array ends with one null for each GPS entry present.
     */
    public SurveyorPacket(Short version, int uidValue, int pin, 
            String timeValue, Properties paramProp) {
        this.version = version;
        note = 'S';
        unitId = (short)uidValue;
        this.pin = pin;
        time = Conversion.yymmddhhMMss2utc(timeValue);
        gps_x = gps_y = Float.NaN;
        LOG.log(Level.FINE, "surveyor time {0}", time);
        if (paramProp==null) {
            gauge = new Gauge[0];  // nemam cenne paramety
        } else {
            gauge = new Gauge[paramProp.size()];
            // gaugeId 14 a 15 nesou GPS souradnice
            int i=0;
            for(Map.Entry<Object,Object> e : paramProp.entrySet()) {
                short gaugeId = (short) Integer.parseInt(e.getKey().toString());
                switch (gaugeId) {
                    case ID_GPS_X:
                        this.gps_x = Float.parseFloat(e.getValue().toString());
                        break;
                    case ID_GPS_Y:
                        this.gps_y = Float.parseFloat(e.getValue().toString());
                        break;
                    default:
                        gauge[i] = new Gauge();
                        gauge[i].gaugeId = gaugeId;
                        gauge[i].value = Float.floatToIntBits(
                                Integer.parseInt(e.getValue().toString())
                        );  // gauge value by mel byt v plosnych radovych carkach
                        ++i;
                }
            }
            // Applies the same pairing rule as the reading constructor. When paramProp is null,
            // both coordinates are already NaN from above.
            if ( gps_x.isNaN() || gps_y.isNaN()) {
                LOG.log(Level.FINE, "unitId={0} survey from "
                        + "GPS[{1},{2}] set to [NaN,NaN]", 
                        new Object[]{unitId, gps_x, gps_y});
                gps_x = gps_y = Float.NaN;
            } else {
                LOG.log(Level.FINE, "unitId={0} survey from GPS[{1},{2}]", 
                        new Object[]{unitId, gps_x, gps_y});
            }
        }
    }
    @Override
    public byte[] toArray() throws IOException {        
        ByteArrayOutputStream array = new ByteArrayOutputStream(1024);
        DataOutputStream out = new DataOutputStream(array);
        if (version!=null) out.writeShort(version);
        out.writeShort(note);
        out.writeShort(unitId);
        if (version!=null) out.writeInt(pin);
        out.write(Conversion.utc2sixbytes(time));
        // writeByte keeps only the low 8 bits, so the count must stay at or below 255 to
        // round-trip. The null slots left for the GPS ids are skipped, and the position goes
        // last as gauge ids 14 and 15, as the reading constructor expects.
        int count = hasGps() ? 2 : 0;
        for (Gauge g : gauge) if (g!=null) ++count;
        out.writeByte(count);
        // For example, gauge [g3, null, null, g7] with a position writes a count of 4 and then ids
        // 3, 7, 14 and 15 in that order.
        for (int i=0; i<gauge.length; i++) {
            if (gauge[i]==null) continue;
            out.writeShort(gauge[i].gaugeId);
            out.writeInt(gauge[i].value);
        }
        if (hasGps()) {
            out.writeShort(ID_GPS_X);
            out.writeInt(Float.floatToIntBits(gps_x));
            out.writeShort(ID_GPS_Y);
            out.writeInt(Float.floatToIntBits(gps_y));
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
     * @return the gauge
     */
    public Gauge[] getGauge() {
        return gauge;
    }

    /**
     * Checks only gps_x, which relies on the constructors setting both coordinates to NaN
     * together; a null gps_x, as JAXB leaves it without the attribute, is no position either.
     */
    public boolean hasGps() {
        return gps_x != null && !gps_x.isNaN();
    }
    @XmlAttribute
    public Float getGps_x() {
        // Reporting NaN as null makes JAXB omit the attribute, so callers see a single "absent"
        // value.
        return gps_x==null || gps_x.isNaN() ? null : gps_x;
    }
    @XmlAttribute
    public Float getGps_y() {
        return gps_y==null || gps_y.isNaN() ? null : gps_y;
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
     * @param gauge the gauge to set
     */
    public void setGauge(Gauge[] gauge) {
        this.gauge = gauge;
    }

    /**
     * @param gps_x the gps_x to set
     */
    public void setGps_x(Float gps_x) {
        // toArray writes gps_y whenever gps_x holds a number, so gps_y must then be non-null.
        this.gps_x = gps_x;
    }

    /**
     * @param gps_y the gps_y to set
     */
    public void setGps_y(Float gps_y) {
        this.gps_y = gps_y;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.version);
        hash = 37 * hash + this.note;
        hash = 37 * hash + this.unitId;
        hash = 37 * hash + this.pin;
        hash = 37 * hash + (int) (this.time ^ (this.time >>> 32));
        hash = 37 * hash + Arrays.deepHashCode(this.gauge);
        // Going through the getters makes a null coordinate and a NaN coordinate hash and compare
        // the same.
        hash = 37 * hash + Objects.hashCode(this.getGps_x());
        hash = 37 * hash + Objects.hashCode(this.getGps_y());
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
        final SurveyorPacket other = (SurveyorPacket) obj;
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
        if (this.time != other.time) {
            return false;
        }
        // Gauge arrays are compared slot by slot with null slots included, so the positions of the
        // nulls matter.
        if (!Arrays.deepEquals(this.gauge, other.gauge)) {
            return false;
        }
        if (!Objects.equals(this.getGps_x(), other.getGps_x())) {
            return false;
        }
        if (!Objects.equals(this.getGps_y(), other.getGps_y())) {
            return false;
        }
        return true;
    }
}
