/*
 * Holds a ConfigDescriptor and sends lookups of items by name to the ConfigurationHelper
 * singleton, which is given the caller's Android Context.
 */
package zed.toneroom.configuration;

import android.content.Context;

public class Configuration {
    private ConfigDescriptor descriptor;
    private static Configuration instance = null;

    protected Configuration() {
    };

    public ConfigDescriptor getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(ConfigDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public Configuration getInstance()
    {
        // Builds the shared instance on first use, and later calls return that same object.
        if ( instance == null )
            instance = new Configuration();

        return instance;
    }

    /**
     * Any exception thrown by the helper's lookup reaches the caller unchanged.
     */
    public ConfigItem GetConfigItem(Context context, String name) throws Exception {
        return ConfigurationHelper.getInstance().getConfigItem( context, name );
    }
}
