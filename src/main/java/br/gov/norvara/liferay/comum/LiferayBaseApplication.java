/*
 * Base Wicket application that, only in deployment mode, installs a request cycle that turns
 * unexpected runtime exceptions into an ErroPage. That page carries a time-based code, and the
 * same code is written to the log. Expired pages go to PaginaExpiradaPage instead. Subclasses can
 * change the code format by overriding codigoDeErro.
 */
package br.gov.norvara.liferay.comum;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.wicket.Application;
import org.apache.wicket.Page;
import org.apache.wicket.Request;
import org.apache.wicket.RequestCycle;
import org.apache.wicket.Response;
import org.apache.wicket.protocol.http.PageExpiredException;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.protocol.http.WebRequest;
import org.apache.wicket.protocol.http.WebRequestCycle;
import org.apache.wicket.protocol.http.WebResponse;

public abstract class LiferayBaseApplication extends WebApplication {
	
	private static final Log _log =
	    LogFactoryUtil.getLog(LiferayBaseApplication.class);

	@Override
	public final RequestCycle newRequestCycle(Request request, Response response) {
		// Development mode keeps Wicket's default cycle and its own error pages.
		if (isEmProducao()) {
			return new WebRequestCycle(this, (WebRequest) request,
			    (WebResponse) response) {

				@Override
				public final Page onRuntimeException(final Page page,
				    final RuntimeException e) {

					// An expiry anywhere in the cause chain sets the expired-page setting and
					// falls back to the default handling.
					if (sessaoExpirou(e)) {
						getApplicationSettings().setPageExpiredErrorPage(
						    PaginaExpiradaPage.class);
						return super.onRuntimeException(page, e);
					}

					Date instante = new Date();
					// The same code goes to the log and to the page, so a code a user reports
					// leads to the matching log entry.
					String codigo = codigoDeErro(instante);
					_log.error(String.format(
					    "Ocorreu uma RuntimeException em %s [código: %s]..."
					        , this.getClass().getSimpleName(), codigo), e);
					return new ErroPage(codigo);
				}

				private boolean sessaoExpirou(RuntimeException e) {
					Throwable causa = e;
					while (causa != null) {
						if (causa instanceof PageExpiredException) {
							return true;
						}
						causa = causa.getCause();
					}
					return false;
				}
			};
		} else {
			return super.newRequestCycle(request, response);
		}
	}

	protected final boolean isEmProducao() {
		return getConfigurationType().equals(Application.DEPLOYMENT);
	}

	/**
	 * Retorna o código de erro a ser apresentado.
	 * 
	 * @param instante
	 *          Data e hora do erro.
	 * @return O código a ser apresentado para o usuário.
	 */
	protected String codigoDeErro(Date instante) {
		// For 5 March at 14:07:09 this gives 0503.1407.09.
		return (new SimpleDateFormat("ddMM.HHmm.ss", Locale.US).format(instante));
	}

}
