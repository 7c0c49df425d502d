/*
 * Lists the service icons, each pairing a display-name string resource with a drawable resource.
 * CommonHelper.updateIconColor picks an entry by its ordinal in values(), so a stored icon number
 * depends on declaration order. Inserting or reordering entries changes which icon an existing
 * number shows.
 */
package by.jalteren.communal.util;

import by.jalteren.communal.R;

public enum IconsEnum {
    GAS(R.string.icon_name_gas, R.drawable.gas),
    ELECTRICITY(R.string.icon_name_electricity, R.drawable.electricity),
    WATER(R.string.icon_name_water, R.drawable.water),
    COLD_WATER(R.string.icon_name_cold_water, R.drawable.cold_water),
    HOT_WATER(R.string.icon_name_hot_water, R.drawable.hot_water),
    CUSTOM(R.string.icon_name_custom, R.drawable.custom),
    CLEANING(R.string.icon_name_cleaning, R.drawable.cleaning),
    HEATING(R.string.icon_name_heating, R.drawable.heating),
    INTERNET(R.string.icon_name_internet, R.drawable.internet),
    ELEVATOR(R.string.icon_name_elevator, R.drawable.elevator),
    LIGHTING(R.string.icon_name_lighting, R.drawable.lighting),
    MAINTENANCE(R.string.icon_name_maintenance, R.drawable.maintenance),
    PHONE(R.string.icon_name_phone, R.drawable.phone),
    SATELITE(R.string.icon_name_satelite, R.drawable.satelite),
    SECURITY(R.string.icon_name_security, R.drawable.security),
    TRASH(R.string.icon_name_trash, R.drawable.trash),
    TV(R.string.icon_name_tv, R.drawable.tv);

    /**
     * String resource holding the icon's label.
     */
    private final int resName;
    /**
     * Drawable resource shown for the icon.
     */
    private final int resId;

    private IconsEnum(int resName, int resId) {
        this.resName = resName;
        this.resId = resId;
    }

    public int getResName() {
        return resName;
    }

    public int getResId() {
        return resId;
    }
}
