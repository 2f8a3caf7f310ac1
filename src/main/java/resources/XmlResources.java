package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * The test settings screen's preferences.
 */
public final class XmlResources {

	public static final int test_settings = R.xml.test_settings;
}
