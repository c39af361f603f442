/*
 * Root `export` element that gathers the measurements together with the sensors, resources and
 * units they belong to. Measurements go in a list, which keeps their order and any duplicates.
 * Sensors, resources and units go in hash sets, and those classes define equality by id alone, so
 * adding a second entry with an existing id leaves the first one in place. The overloaded add
 * methods choose the collection by the argument's static type.
 */
package cyvalio.sensnet.api.entity.export;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "export")
public class ExportBag {
    
    protected List<MeasurementExport> measurement = new ArrayList<>();
    protected Set<SensorExport> sensor = new HashSet<>();
    protected Set<DataResourceExport> resource = new HashSet<>();
    protected Set<UnitExport> unit = new HashSet<>();

    public List<MeasurementExport> getMeasurement() {
        return measurement;
    }

    public Set<SensorExport> getSensor() {
        return sensor;
    }

    public Set<DataResourceExport> getResource() {
        return resource;
    }

    public Set<UnitExport> getUnit() {
        return unit;
    }

    /**
     * The setters replace the collection outright, and the add methods then write into the
     * replacement; passing null here makes a later add throw NullPointerException.
     */
    public void setMeasurement(List<MeasurementExport> measurement) {
        this.measurement = measurement;
    }

    public void setSensor(Set<SensorExport> sensor) {
        this.sensor = sensor;
    }

    public void setResource(Set<DataResourceExport> resource) {
        this.resource = resource;
    }

    public void setUnit(Set<UnitExport> unit) {
        this.unit = unit;
    }
    
    public void add(MeasurementExport item) {
        measurement.add(item);
    }
    
    public void add(SensorExport sensor) {
        this.sensor.add(sensor);
    }
    
    public void add(DataResourceExport resource) {
        this.resource.add(resource);
    }
    
    public void add(UnitExport unit) {
        this.unit.add(unit);
    }
    
}
