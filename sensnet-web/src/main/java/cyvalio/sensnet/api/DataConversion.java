/*
 * Copies database entities into detached plain objects for the API layer. Users become instances
 * carrying role names, and firmware, status and catalogue rows become their NoJpa counterparts. A
 * catalogue row can also fill an existing unit instance. The catalogue conversion reuses the
 * firmware and status conversions and flattens the topology link to the master unit's id.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.RoleInstance;
import cyvalio.sensnet.api.entity.UnitInstance;
import cyvalio.sensnet.api.entity.UserInstance;
import cyvalio.sensnet.api.entity.db.CurrentNetworkTopology;
import cyvalio.sensnet.api.entity.db.CurrentUnitCatalogue;
import cyvalio.sensnet.api.entity.db.CurrentUnitCatalogueNoJpa;
import cyvalio.sensnet.api.entity.db.CurrentUnitStatus;
import cyvalio.sensnet.api.entity.db.CurrentUnitStatusNoJpa;
import cyvalio.sensnet.api.entity.db.Firmware;
import cyvalio.sensnet.api.entity.db.FirmwareNoJpa;
import cyvalio.sensnet.api.entity.db.RoleTable;
import cyvalio.sensnet.api.entity.db.UserTable;

import java.util.Collection;

public class DataConversion {

	/**
	 * Role names keep the iteration order of the user's role collection; a user with no roles gets
	 * an empty array.
	 */
	static UserInstance move(UserTable user) {
		UserInstance u = new UserInstance();
		u.setIdUser(user.getIdUser());
		u.setUsername(user.getUsername());
		u.setDescription(user.getDescription());
		Collection<RoleTable> roles = user.getRoleTableCollection();
		String[] roleNames = new String[roles.size()];
		int i = 0;
		for (RoleTable r : roles) {
			roleNames[i++] = r.getName();
		}
		u.setRole(roleNames);
		return u;
	}

	static RoleInstance move(RoleTable role) {
		return new RoleInstance(role.getName(), role.getDescription());
	}

	static FirmwareNoJpa move(Firmware fw) {
		// Null passes through as null, so callers can hand over absent optional relations without
		// checking.
		if (fw == null) {
			return null;
		}
		FirmwareNoJpa result = new FirmwareNoJpa(fw.getId(), fw.getCreated());
		result.setDescription(fw.getDescription());
		result.setDeveloper(fw.getDeveloper());

		return result;
	}

	static CurrentUnitStatusNoJpa move(CurrentUnitStatus us) {
		if (us == null) {
			return null;
		}
		CurrentUnitStatusNoJpa result = new CurrentUnitStatusNoJpa(
				us.getIdUnit(),
				us.getStatus(),
				us.getConnErr(),
				us.getGsmErr(),
				us.getGpsErr(),
				us.getGpsX(),
				us.getGpsY(),
				us.getCmdDelay(),
				us.getCmdRequest()
		);
		result.setFwVer(us.getFwVer());
		result.setToBeDeployed(us.getToBeDeployed());
		return result;
	}

	static CurrentUnitCatalogueNoJpa move(CurrentUnitCatalogue u) {
		CurrentUnitCatalogueNoJpa result = new CurrentUnitCatalogueNoJpa(u.getIdUnit());
		result.setCfgValue(u.getCfgValue());
		result.setDescription(u.getDescription());
		result.setComment(u.getComment());
		result.setPin(u.getPin());
		result.setSerialNum(u.getSerialNum());
		// Both nested relations go through the null-passing overloads, so a unit with no firmware
		// or status gets null there instead of failing.
		result.setFwVer(move(u.getFwVer()));
		result.setCurrentUnitStatus(move(u.getCurrentUnitStatus()));
		// The master stays unset unless both the topology link and its master unit exist.
		CurrentNetworkTopology masterRel = u.getCurrentNetworkTopology();
		if (masterRel != null) {
			CurrentUnitCatalogue master = masterRel.getIdUnitMaster();
			if (master != null) {
				result.setMaster(master.getIdUnit());
			}
		}
		return result;
	}

	/**
	 * Mutates and returns the given instance. GPS coordinates are copied only when a status row
	 * exists; otherwise the instance keeps whatever coordinates it already had.
	 */
	static UnitInstance translate(CurrentUnitCatalogue cuc, UnitInstance ui) {
		ui.setIdUnit(cuc.getIdUnit());
		if (cuc.getCurrentUnitStatus() != null) {
			ui.setGpsX(cuc.getCurrentUnitStatus().getGpsX(), false);
			ui.setGpsY(cuc.getCurrentUnitStatus().getGpsY(), false);
		}
		ui.setDescription(cuc.getDescription());
		return ui;
	}

}
