/*
 * Sends one plain-text notification mail, built from request parameters, to a set of users chosen
 * from the current scope. The recipients are a single test address, the members of the scope
 * organization or site, or only those members whose password still equals a given temporary
 * password. Recipients are collected into a list first, then handed to one SubscriptionSender that
 * delivers asynchronously.
 */
package as.asac.asacutils.utils;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.pwd.PasswordEncryptorUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.SubscriptionSender;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

public class MailUtils {

	private static Log _log = LogFactoryUtil.getLog(MailUtils.class);

	public static void sendMail(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {

		_log.info("sendMail");

		// Precondition: the portal has set the ThemeDisplay attribute, which supplies the company
		// and scope group used for the recipient lookup.
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();

		Locale defaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);

		String fromAddress = ParamUtil.getString(actionRequest, "fromAddress");
		String fromName = ParamUtil.getString(actionRequest, "fromName");
		String subject = ParamUtil.getString(actionRequest, "subject");
		String text = ParamUtil.getString(actionRequest, "text");
		String tempPassword = ParamUtil.getString(actionRequest, "tempPassword");
		String test = ParamUtil.getString(actionRequest, "test");

		_log.info("fromAddress: " + fromAddress);
		_log.info("fromName: " + fromName);
		_log.info("subject: " + subject);
		_log.info("text: " + text);
		_log.info("tempPassword: " + (Validator.isNotNull(tempPassword) ? "****" : ""));
		_log.info("test: " + test);

		List<User> notificationUsers = new ArrayList<User>();

		// A non-empty test address replaces the scope lookup. getUserByEmailAddress throws a
		// PortalException when no user in the company has that address, which ends the action
		// before any mail is queued.
		if (Validator.isNotNull(test)) {

			User user = UserLocalServiceUtil.getUserByEmailAddress(companyId, test);

			notificationUsers.add(user);
		} else {

			List<User> users = new ArrayList<User>();

			// A scope group that is neither an organization nor a site leaves the list empty, so
			// no mail is sent.
			if (themeDisplay.getScopeGroup().isOrganization()) {
				_log.info("Organization users");

				users = UserLocalServiceUtil.getOrganizationUsers(themeDisplay.getScopeGroup().getOrganizationId());
			} else if (themeDisplay.getScopeGroup().isSite()) {
				_log.info("Site users");

				users = UserLocalServiceUtil.getGroupUsers(themeDisplay.getScopeGroupId());
			}

			if (Validator.isNotNull(tempPassword)) {
				for (User user : users) {

					// encrypt hashes the candidate with the algorithm and salt taken from the
					// stored hash. Equality therefore means the user's current password is
					// tempPassword, and users who have changed it are left out.
					if (Validator.equals(user.getPassword(), PasswordEncryptorUtil.encrypt(tempPassword, user.getPassword()))) {
						notificationUsers.add(user);
					}
				}
			} else {
				notificationUsers.addAll(users);
			}
		}
		
		_log.info("Mails");
		
		// With no recipients the sender is never built, so nothing is queued.
		if (notificationUsers.size() > 0) {

			SubscriptionSender subscriptionSender = new SubscriptionSender();
			subscriptionSender.setCompanyId(companyId);
			subscriptionSender.setScopeGroupId(themeDisplay.getScopeGroupId());
			subscriptionSender.setMailId("mail_user", new Object[] {themeDisplay.getUser()});
			subscriptionSender.setSubject(subject);
			subscriptionSender.setBody(text);
			subscriptionSender.setFrom(fromAddress, fromName);
			subscriptionSender.setHtmlFormat(false);
			
			for (User notificationUser : notificationUsers) {

				// A failure for one recipient is printed and the loop moves on, so the remaining
				// recipients are still added.
				try {
					String email = notificationUser.getEmailAddress();

					_log.info("enviado email a: " + email);
					subscriptionSender.addRuntimeSubscribers(email, notificationUser.getScreenName());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Every recipient shares the same subject, body and sender. Delivery happens
			// asynchronously after this call returns.
			subscriptionSender.flushNotificationsAsync();
		}
	}
}
