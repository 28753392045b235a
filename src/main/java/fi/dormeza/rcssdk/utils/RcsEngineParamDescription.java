package fi.dormeza.rcssdk.utils;

import fi.dormeza.rcssdk.RcsUseragent;

import java.util.ArrayList;

// Supporting class for reading list of supported settings with default values.
public class RcsEngineParamDescription {
    // Available parameter value types
    public enum ParamType {
        PARAM_TYPE_BOOL,
        PARAM_TYPE_INT,
        PARAM_TYPE_STR
    };

    // Create the item
    public RcsEngineParamDescription(int id, String enumVal, String paramGroup, String paramName, ParamType paramType, String defaultValue, boolean supported, String title, String description) {
        this.id = id;
        this.enumVal = enumVal;
        this.paramGroup = paramGroup;
        this.paramName = paramName;
        this.paramType = paramType;
        this.defaultValue = defaultValue;
        this.supported = supported;
        this.title = title;
        this.description = description;
    }

    // Getters
    // Numeric setting ID
    public int id() {return id;}
    // Setting enumeration name
    public String enumVal() {return enumVal;}
    // Parameter group name
    public String paramGroup() {return paramGroup;}
    // Parameter name
    public String paramName() {return paramName;}
    // Parameter value type - \see ParamType
    public ParamType paramType() {return paramType;}
    // Parameter default value
    public String defaultValue() {return defaultValue;}
    // Is setting supported in the sdk.
    public boolean supported() {return supported;}
    // Setting title and readable name
    public String title() {return title;}
    // Detailed description aka help
    public String description() {return description;}

    // These methods independently cashe all contracts descriptions
    // [Contract] Settings scheme
    public static ArrayList<RcsEngineParamDescription> settingsScema(RcsUseragent useragent) {
        // Lazy static cache without synchronization: the first useragent passed in decides the
        // content for the life of the process, and a later useragent argument is ignored.
        if (RcsEngineParamDescription.settingsScema == null) {
            // If getSettingsSchema returns null, the field stays null and the next call queries
            // the useragent again.
            RcsEngineParamDescription.settingsScema = useragent.getSettingsSchema();
        }

        return RcsEngineParamDescription.settingsScema;
    }

    // [Contract] Configuration scheme
    public static ArrayList<RcsEngineParamDescription> configurationScema(RcsUseragent useragent) {
        // Same caching rule as settingsScema: filled once from the first useragent, never
        // refreshed.
        if (RcsEngineParamDescription.configurationScema == null) {
            RcsEngineParamDescription.configurationScema = useragent.getConfigurationSchema();
        }

        return RcsEngineParamDescription.configurationScema;
    }

    // Private implementation
    private final int id;
    private final String enumVal;
    private final String paramGroup;
    private final String paramName;
    private final ParamType paramType;
    private final String defaultValue;
    private final boolean supported;
    private final String title;
    private final String description;

    /**
     * Shared by all callers; the list is returned by reference, so changes made by one caller are
     * seen by all later callers.
     */
    private static ArrayList<RcsEngineParamDescription> settingsScema = null;
    private static ArrayList<RcsEngineParamDescription> configurationScema = null;
}
