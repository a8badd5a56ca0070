/*
 * Checks the pure rules the screens rely on, mostly without a server. Utility.checkFields returns
 * "" when a value passes and a fixed message when it fails, and the exact text is asserted,
 * including any leading space. Also covered are the usage-string writer and reader as a round
 * trip, currency text, the JSON readers raising SelfcareError on replies they cannot read, and the
 * district property lookups.
 */
package com.evvatec.selfcare.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.evvatec.selfcare.mobile.exception.SelfcareError;
import com.evvatec.selfcare.mobile.util.AssestPropertyReader;
import com.evvatec.selfcare.mobile.util.Utility;
import com.evvatec.selfcare.mobile.util.WebUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the screens rest on: field checks, the widget's usage string, money text, the JSON
 * readers on replies they can't read, and the asset files.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Returns times copies of c; zero gives an empty string, and a negative count throws
	 * NegativeArraySizeException.
	 */
	private static String repeat(char c, int times) {
		char[] chars = new char[times];
		Arrays.fill(chars, c);
		return new String(chars);
	}

	@Test
	public void nameChecks() {
		assertEquals("Name can not be empty.", Utility.checkFields("", Utility.FEEDBACK_USER_NAME_TYPE));
		assertEquals("Only letters are allowed in the name field", Utility.checkFields("Ann 2", Utility.FEEDBACK_USER_NAME_TYPE));
		// Apostrophes, hyphens and spaces are accepted in names, while a digit is refused.
		assertEquals("", Utility.checkFields("Ann O'Neil-Perera", Utility.FEEDBACK_USER_NAME_TYPE));
		// 46 letters exceed the name limit; the expected message starts with a space.
		assertEquals(" Name exceeds the allowed maximum character length.",
				Utility.checkFields(repeat('a', 46), Utility.FEEDBACK_USER_NAME_TYPE));
	}

	@Test
	public void emailChecks() {
		assertEquals("Email can not be empty.", Utility.checkFields("", Utility.EMAIL_TYPE));
		assertEquals("Invalid email address.", Utility.checkFields("ann@mail.example", Utility.EMAIL_TYPE));
		// Mixed case in the local part and the domain passes.
		assertEquals("", Utility.checkFields("Ann.P@Mail.LK", Utility.EMAIL_TYPE));
		// 20 letters plus "@ab.lk" make 26 characters, which exceeds the email limit.
		assertEquals(" Email address exceeds the allowed maximum limit.",
				Utility.checkFields(repeat('a', 20) + "@ab.lk", Utility.EMAIL_TYPE));
	}

	@Test
	public void queryAmountAndPinChecks() {
		assertEquals("Query cannot be empty.", Utility.checkFields("", Utility.FEEDBACK_MESSAGE_TYPE));
		// 501 characters exceed the query limit.
		assertEquals(" Query exceeds the allowed maximum number of characters.",
				Utility.checkFields(repeat('q', 501), Utility.FEEDBACK_MESSAGE_TYPE));
		assertEquals("Amount can not be empty.", Utility.checkFields("", Utility.CURRUNCY_TYPE));
		assertEquals("", Utility.checkFields("150", Utility.CURRUNCY_TYPE));
		// A leading point with two decimals passes, but one decimal digit or a thousands separator
		// does not.
		assertEquals("", Utility.checkFields(".50", Utility.CURRUNCY_TYPE));
		assertEquals("Invalid payment amount.", Utility.checkFields("150.5", Utility.CURRUNCY_TYPE));
		assertEquals("Invalid payment amount.", Utility.checkFields("1,500.00", Utility.CURRUNCY_TYPE));
		assertEquals("mCash PIN cannot be empty.", Utility.checkFields("", Utility.PIN_TYPE));
		assertEquals("Invalid PIN.", Utility.checkFields("12345", Utility.PIN_TYPE));
		// The PIN stays text, so the leading zeros in "0042" are kept and four digits pass, while
		// five are refused.
		assertEquals("", Utility.checkFields("0042", Utility.PIN_TYPE));
	}

	@Test
	public void usageStringRoundTripKeepsTheKindFirst() {
		Map<String, String[]> usage = new LinkedHashMap<String, String[]>();
		usage.put("Voice Usage (Minutes)", new String[] { "120", "", "500" });
		usage.put("SMS Usage", new String[0]);
		usage.put("", new String[] { "1" });
		// Each kept entry is written as its key followed by "|value" for every non-empty value,
		// then ";". Trace: "Voice Usage (Minutes)|120|500;" plus "SMS Usage;". The empty "" value
		// is dropped, and the entry with an empty key is not written at all.
		String stored = Utility.createUserDetailString(usage);
		assertEquals("Voice Usage (Minutes)|120|500;SMS Usage;", stored);

		// Each array read back holds the kind as its first element, followed by the values, so the
		// skipped entry leaves only two keys.
		Map<String, String[]> read = Utility.createMapFromUserDetais(stored);
		assertEquals("[Voice Usage (Minutes), 120, 500]", Arrays.toString(read.get("Voice Usage (Minutes)")));
		assertEquals("[SMS Usage]", Arrays.toString(read.get("SMS Usage")));
		assertEquals(2, read.size());
	}

	@Test
	public void currencyText() {
		// The text has a "Rs. " prefix, thousands grouping and two decimals; for negatives the
		// minus sign follows the prefix.
		assertEquals("Rs. 1,234.50", Utility.getCurrencyFromated(1234.5));
		assertEquals("Rs. -3.00", Utility.getCurrencyFromated(-3));
	}

	/**
	 * A read that returns normally calls fail, whose AssertionError is not a SelfcareError and so
	 * escapes the catch. Any other exception also propagates and fails the test.
	 */
	private static void refused(Callable<?> read) throws Exception {
		try {
			read.call();
			fail("read an unreadable reply");
		} catch (SelfcareError e) {
			assertNotNull(e.getMessage());
		}
	}

	@Test
	public void jsonReadersRefuseMalformedReplies() throws Exception {
		// Every input here is either not JSON, the wrong top-level JSON kind, null, or JSON the
		// reader refuses. Each must surface as SelfcareError rather than another exception or a
		// result.
		refused(() -> Utility.getLayerProperties("[{\"id\":\"s11\",\"name\":\"My Account\"}]"));
		refused(() -> Utility.getLayerProperties("<html>Service unavailable</html>"));
		refused(() -> Utility.getDeviceList("[{\"deviceId\":\"d1\",\"description\":\"x\",\"deviceName\":\"y\",\"imageId\":\"i\",\"price\":\"free\"}]"));
		refused(() -> Utility.getNewsItems("[{\"topic\":\"no details\"}]"));
		refused(() -> Utility.getNewsItems(null));
		refused(() -> WebUtils.getJSONobject(Utility.getInputStream("[1, 2]")));
		refused(() -> WebUtils.getJSONArray(Utility.getInputStream("{\"a\": 1}")));
	}

	@Test
	public void districtPropertiesMapBothWays() throws Exception {
		// A name maps to a code, and that code maps to a position number as text.
		assertEquals("GAL", Utility.getDistrictProperty(AppHost.app(), "Galle"));
		assertEquals("4", Utility.getDistrictProperty(AppHost.app(), "GAL"));
		String[] names = AppHost.app().getResources().getStringArray(R.array.billDistrictNames);
		// For every entry in billDistrictNames, the name's code must map back to the entry's
		// index, so the array order and the property file must agree. The name is the assertion
		// message, so a failure identifies the district.
		for (int i = 0; i < names.length; i++) {
			String code = Utility.getDistrictProperty(AppHost.app(), names[i]);
			assertEquals(names[i], Integer.toString(i), Utility.getDistrictProperty(AppHost.app(), code));
		}
		assertEquals("KDY", AssestPropertyReader.getProperties(AppHost.app(), "district.properties").getProperty("Kandy"));
	}

	@Test
	public void imageListActivityShowsItsList() {
		// Built without starting the server; only the list view's presence is checked.
		ImageListActivity activity = Robolectric.buildActivity(ImageListActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.list_three_option_viewer));
	}
}
