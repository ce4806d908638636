/*
 * Checks ConfigurationHelper's stored config on the Robolectric application context: a missing
 * name, a name inserted twice, a null value, and flushConfig clearing items and descriptor. Before
 * each test, PhoneHost.service() runs first, so the zed URL properties are already set when the
 * helper singleton is fetched.
 */
package zed.toneroom.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PhoneHost;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ConfigurationHelper config;

	@Before
	public void pointAtStandIn() throws Exception {
		PhoneHost.service();
		config = ConfigurationHelper.getInstance();
	}

	@Test
	public void missingItemIsNullAndDuplicatedItemFailsIntegrity() throws Exception {
		// A name never inserted gives null, not an exception.
		assertNull(config.getConfigItem(context, "resxYesMessage"));
		config.insertConfigItem(context, item("resxYesMessage", "Yes"));
		// A second insert under the same name is accepted. Only the later lookup fails, with
		// ERRMSG_DBINTEGRITYFAILURE as its message.
		config.insertConfigItem(context, item("resxYesMessage", "Oui"));
		try {
			config.getConfigItem(context, "resxYesMessage");
			fail();
		} catch (Exception expected) {
			assertEquals(ConfigurationHelper.ERRMSG_DBINTEGRITYFAILURE, expected.getMessage());
		}
	}

	@Test
	public void flushConfigDropsItemsAndDescriptor() throws Exception {
		ConfigDescriptor descriptor = new ConfigDescriptor();
		descriptor.setLanguage("en-US");
		descriptor.setVersion("1");
		config.insertConfigDescriptor(context, descriptor);
		config.insertConfigItem(context, item("resxNoMessage", null));
		// A value inserted as null is read back as the empty string.
		assertEquals("", config.getConfigItem(context, "resxNoMessage").getValue());

		// A single flush removes both the items and the descriptor.
		config.flushConfig(context);
		assertNull(config.getConfigItem(context, "resxNoMessage"));
		assertNull(config.getConfigDescriptor(context));
	}

	private static ConfigItem item(String name, String value) {
		ConfigItem item = new ConfigItem();
		item.setName(name);
		item.setValue(value);
		return item;
	}
}
