package br.gov.norvara.liferay.exemplo;

import br.gov.norvara.liferay.comum.LiferayBaseApplication;
import br.gov.norvara.liferay.comum.PaginaExpiradaPage;

/**
 * Example portlet's application, run by the stand-in portal to show every component of the
 * library.
 */
public class ExemploApplication extends LiferayBaseApplication {

	@Override
	protected void init() {
		// Mounted so that Wicket redirects to it: a portlet action renders nothing itself.
		mountBookmarkablePage("/expirada", PaginaExpiradaPage.class);
	}

	/**
	 * Wicket shows this page for any request that names no other page, such as the first visit to
	 * the portlet.
	 */
	@Override
	public Class<ExemploPage> getHomePage() {
		return ExemploPage.class;
	}
}
