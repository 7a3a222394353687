package cz.dorvezo.softphone.addons;

public enum SoftphoneAddon {
    /**
     * Add-on for G729 codec
     */
    G729("addon.g729"),

    /**
     * Add-on for ZRTP encryption
     */
    ZRTP("addon.zrtp"),

    /**
     * Add-on for Wi-Fi map location autoupdate
     */
    WIFI_MAP("addon.wififinderautorenew");

    private String mAddonId;

    public String getAddonId() {
        return mAddonId;
    }

    /**
     * The id is set only here, so each constant keeps the id given at its declaration.
     */
    SoftphoneAddon(String addonId) {
        mAddonId = addonId;
    }
}
