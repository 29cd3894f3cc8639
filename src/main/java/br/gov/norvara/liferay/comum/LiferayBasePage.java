/*
 * Base page that gives subclasses the servlet request behind the Wicket request cycle, the Liferay
 * ThemeDisplay stored in it, and the current portlet's preferences.
 */
package br.gov.norvara.liferay.comum;

import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.theme.ThemeDisplay;
import com.liferay.portal.util.PortalUtil;
import com.liferay.portlet.PortletPreferencesFactoryUtil;

import javax.portlet.PortletPreferences;
import javax.servlet.http.HttpServletRequest;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.protocol.http.WebRequestCycle;

public class LiferayBasePage extends WebPage {

	@SuppressWarnings("unchecked")
	protected ThemeDisplay getThemeDisplay() {
		return (ThemeDisplay) getHttpServletRequest().getAttribute("THEME_DISPLAY");
	}

	protected HttpServletRequest getHttpServletRequest() {
		// The cast to WebRequestCycle is what reaches the underlying HttpServletRequest.
		return ((WebRequestCycle) this.getRequestCycle()).getWebRequest().getHttpServletRequest();
	}
	
	protected PortletPreferences getThisPortletPreferences() throws SystemException {
		HttpServletRequest request = ((WebRequestCycle) this.getRequestCycle()).getWebRequest().getHttpServletRequest();
		// Loads the preferences stored for the portlet whose id PortalUtil resolves from this
		// request.
		return PortletPreferencesFactoryUtil.getPortletSetup(request, PortalUtil.getPortletId(request));		
	}
}
