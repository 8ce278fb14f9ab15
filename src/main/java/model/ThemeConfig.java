package model;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * Theme and layout settings of the config: the colours MainActivity parses into its statics, the
 * status bar style, the layout type (0 menu list; 1, 2, 3, 5 tab bar with the dashboard; 4 the text
 * button dashboard; 6 the layout6 tab set), the toolbar logo mode (1 shows the logo), the
 * dashboard grid (columns, labels), the media tab layout (4 = contacts dashboard) and the
 * dashboard's default header image.
 */
public class ThemeConfig {

    public String toolbarColor = "#1A237E";
    public String toolbarTextColor = "#FFFFFF";
    public String accentColor = "#FFC107";
    public String dividerColor = "#424242";
    public String bannerColor = "#FFFFFF";
    public String tvBackgroundColor = "#FFFFFF";
    public String activeIconColor = "#FFC107";
    public String playBarColor = "#283593";
    public String secondaryColor = "#3949AB";
    public String meterColor = "#4CAF50";
    public String progressColor = "#8BC34A";
    public String highlightColor = "#3F51B5";
    public String selectedIconColor = "#FFFFFF";
    public String tvAccentColor = "#FFC107";
    public String tvTextColor = "#000000";
    public String statusBarStyle = "dark";
    public int layoutType = 0;
    public int logoMode = 0;
    public int gridColumns = 3;
    public boolean gridItemsLabel = true;
    public int mediaLayout = 1;
    public String defaultImageUrl = "";

    /**
     * transient, so serializers that honour the modifier skip the bitmap and the back link to the
     * owning config.
     */
    private transient Bitmap defaultImage;
    /**
     * Null until set; while null, getDefaultImage skips ensureLayout and returns only what
     * loadImages stored.
     */
    transient AppConfig owner;

    /**
     * Every key is optional, and a missing key keeps the default set above. The bitmap is not
     * fetched here; loadImages does that.
     */
    static ThemeConfig fromJson(JSONObject json) {
        ThemeConfig theme = new ThemeConfig();
        theme.toolbarColor = json.optString("toolbarColor", theme.toolbarColor);
        theme.toolbarTextColor = json.optString("toolbarTextColor", theme.toolbarTextColor);
        theme.accentColor = json.optString("accentColor", theme.accentColor);
        theme.dividerColor = json.optString("dividerColor", theme.dividerColor);
        theme.bannerColor = json.optString("bannerColor", theme.bannerColor);
        theme.tvBackgroundColor = json.optString("tvBackgroundColor", theme.tvBackgroundColor);
        theme.activeIconColor = json.optString("activeIconColor", theme.activeIconColor);
        theme.playBarColor = json.optString("playBarColor", theme.playBarColor);
        theme.secondaryColor = json.optString("secondaryColor", theme.secondaryColor);
        theme.meterColor = json.optString("meterColor", theme.meterColor);
        theme.progressColor = json.optString("progressColor", theme.progressColor);
        theme.highlightColor = json.optString("highlightColor", theme.highlightColor);
        theme.selectedIconColor = json.optString("selectedIconColor", theme.selectedIconColor);
        theme.tvAccentColor = json.optString("tvAccentColor", theme.tvAccentColor);
        theme.tvTextColor = json.optString("tvTextColor", theme.tvTextColor);
        theme.statusBarStyle = json.optString("statusBarStyle", theme.statusBarStyle);
        theme.layoutType = json.optInt("layoutType", theme.layoutType);
        theme.logoMode = json.optInt("logoMode", theme.logoMode);
        theme.gridColumns = json.optInt("gridColumns", theme.gridColumns);
        theme.gridItemsLabel = json.optBoolean("gridItemsLabel", theme.gridItemsLabel);
        theme.mediaLayout = json.optInt("mediaLayout", theme.mediaLayout);
        theme.defaultImageUrl = json.optString("defaultImageUrl", "");
        return theme;
    }

    /**
     * Replaces any earlier bitmap. defaultImage stays null until this runs.
     */
    void loadImages() {
        defaultImage = AppConfig.loadBitmap(defaultImageUrl);
    }

    /**
     * The dashboard header image used while no programme image is known; null when the config
     * names none.
     */
    public Bitmap getDefaultImage() {
        // The owner gets the chance to prepare the layout before the bitmap is read.
        if (owner != null) owner.ensureLayout();
        return defaultImage;
    }
}
