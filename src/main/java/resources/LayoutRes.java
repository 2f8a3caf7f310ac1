package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Layouts of the portal alert cards and lists and of the registration slides.
 */
public final class LayoutRes {

	public static final int alert_item = R.layout.alert_item;

	public static final int fragment_alerts = R.layout.fragment_alerts;

	public static final int fragment_portal_register_mobile = R.layout.fragment_portal_register_mobile;

	public static final int list_item_alert = R.layout.list_item_alert;

	public static final int portalRegisterPassword = R.layout.portal_register_password;

	public static final int portal_register_email_fragment = R.layout.portal_register_email_fragment;

	public static final int portal_register_name = R.layout.portal_register_name;

	public static final int summary_alerts = R.layout.summary_alerts;

	public static final int summary_issues = R.layout.summary_issues;
}
