package cyvalio.sensnet.api.entity.db;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a String[] in one text column as its elements joined by commas (LoginSession.roleArray).
 * An empty array is stored as the empty string and read back as an empty array; null stays null.
 * An element must not contain a comma.
 */
@Converter
public class StringArrayConverter implements AttributeConverter<String[], String> {

    @Override
    public String convertToDatabaseColumn(String[] attribute) {
        return attribute == null ? null : String.join(",", attribute);
    }

    @Override
    public String[] convertToEntityAttribute(String dbData) {
        if (dbData == null) {
            return null;
        }
        return dbData.isEmpty() ? new String[0] : dbData.split(",", -1);
    }

}
