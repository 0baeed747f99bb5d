package app.ble;

import java.util.UUID;

public abstract class BleUuids {

    /**
     * Command characteristic looked up by both write methods.
     */
    public static final String characteristicUuid;

    static {
        // The parsed UUID is not kept
        UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB7");
        characteristicUuid = "0783B03E-8535-B5A0-7140-A304D2495CBA";
    }

}
