/*
 * Uses new UUID(0, 0) to represent a missing UUID. uuidFromString returns it for null or empty
 * text, and isEmptyUUID detects it.
 */
package nz.co.oblatec.geomastermobile.utilities;

import java.util.UUID;

public class UUIDUtils {

	public static UUID emptyUUID() {
		return new UUID(0, 0);
	}

	public static boolean isEmptyUUID(UUID newUUID) {
		return (newUUID.getMostSignificantBits() == 0
		&& newUUID.getLeastSignificantBits()==0);
	}

	public static UUID uuidFromString(String guidAsString) {
		if (guidAsString == null || guidAsString.isEmpty()) {
			return emptyUUID();
		} else {
			// Malformed text makes UUID.fromString throw IllegalArgumentException.
			return UUID.fromString(guidAsString);
		}
	}

}
