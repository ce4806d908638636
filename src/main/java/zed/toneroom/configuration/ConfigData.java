/*
 * A list of ConfigItem entries that adds nothing to ArrayList.
 */
package zed.toneroom.configuration;

import java.util.ArrayList;

public class ConfigData extends ArrayList<ConfigItem> {
}
