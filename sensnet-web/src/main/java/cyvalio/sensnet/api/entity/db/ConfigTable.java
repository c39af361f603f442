package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One key/value setting of the config_table. Keys starting with "anonymous." are the ones
 * findByFilterAnonymous may show without a login.
 */
@Entity
@Table(name = "config_table")
@XmlRootElement
@NamedQueries({
    // Both filter queries use LIKE and ConfigTableFacade appends the '%'. The anonymous query
    // additionally keeps only the keys under the "anonymous." prefix.
    @NamedQuery(name = "ConfigTable.findByFilter", query = "SELECT c FROM ConfigTable c WHERE c.key LIKE :filter"),
    @NamedQuery(name = "ConfigTable.findByFilterAnonymous", query = "SELECT c FROM ConfigTable c WHERE c.key LIKE :filter AND c.key LIKE 'anonymous.%'")})
public class ConfigTable implements Serializable {

    private static final long serialVersionUID = 1L;
    // The key is assigned by the caller; AdminConfigService refuses an existing one.
    @Id
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 2147483647)
    @Column(name = "key", nullable = false, length = 2147483647)
    private String key;
    @Size(max = 2147483647)
    @Column(name = "value", length = 2147483647)
    private String value;

    public ConfigTable() {
    }

    public ConfigTable(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (key != null ? key.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ConfigTable)) {
            return false;
        }
        ConfigTable other = (ConfigTable) object;
        if ((this.key == null && other.key != null) || (this.key != null && !this.key.equals(other.key))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "cyvalio.sensnet.api.entity.db.ConfigTable[ key=" + key + " ]";
    }

}
