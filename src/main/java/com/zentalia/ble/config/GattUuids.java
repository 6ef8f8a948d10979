/*
 * Carries the service and characteristic UUIDs as fixed defaults; the builder has no setters, so
 * every GattUuids built holds the same pair of strings.
 */
package com.zentalia.ble.config;

/**
 * The speaker's GATT service, the one the scan filter names, and its command characteristic.
 */
public class GattUuids {
    private String serviceUuid;
    private String characteristicUuid;

    private GattUuids(GattUuidsBuilder builder) {
        this.serviceUuid = builder.serviceUuid;
        this.characteristicUuid = builder.characteristicUuid;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public String getCharacteristicUuid() {
        return characteristicUuid;
    }

    public static class GattUuidsBuilder {
        private String serviceUuid = "01000100-4C69-6E6B-506C-617947415454";
        private String characteristicUuid = "01000200-4C69-6E6B-506C-617947415454";

        public GattUuids build() {
            return new GattUuids(this);
        }
    }
}
