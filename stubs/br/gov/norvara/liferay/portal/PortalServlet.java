/*
 * Stand-in for the Liferay portal, not Liferay itself: a servlet that is the portlet container for
 * one portlet, Wicket's own WicketPortlet. It builds the javax.portlet objects with only the
 * members that get called, calls render, processAction or serveResource by the Liferay-style
 * parameter p_p_lifecycle (0, 1, 2) and dispatches to the WicketFilter path. main starts it, with
 * the example portlet, on embedded Jetty on localhost.
 */
package br.gov.norvara.liferay.portal;

import static br.gov.norvara.liferay.portal.ServicosEmMemoria.proxy;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceURL;
import javax.portlet.WindowState;
import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.protocol.http.WicketFilter;
import org.apache.wicket.protocol.http.portlet.WicketPortlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class PortalServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	static final String PORTLET_ID = "exemplo";
	static final String PAGINA = "/web/exemplo";
	private static final String FILTRO = "/wicket";

	private final WicketPortlet portlet = new WicketPortlet();
	private PortletConfig config;

	/** Starts the portal with the example portlet, its Wicket application in the given mode. */
	public static Server iniciar(int porta, String configuracao) throws Exception {
		ServicosEmMemoria.registrar();
		ServletContextHandler contexto = new ServletContextHandler(ServletContextHandler.SESSIONS);
		contexto.setResourceBase("stubs/tema");
		FilterHolder filtro = contexto.addFilter(WicketFilter.class, FILTRO + "/*",
		    EnumSet.of(DispatcherType.REQUEST, DispatcherType.INCLUDE));
		filtro.setInitParameter("applicationClassName",
		    "br.gov.norvara.liferay.exemplo.ExemploApplication");
		filtro.setInitParameter("filterMappingUrlPattern", FILTRO + "/*");
		filtro.setInitParameter("detectPortletContext", "true");
		filtro.setInitParameter("configuration", configuracao);
		contexto.addServlet(PortalServlet.class, PAGINA);
		contexto.addServlet(DefaultServlet.class, "/");
		Server servidor = new Server(new InetSocketAddress("localhost", porta));
		servidor.setHandler(contexto);
		servidor.start();
		return servidor;
	}

	public static void main(String[] args) throws Exception {
		Server servidor = iniciar(8080, "deployment");
		System.out.println("Portal substituto em http://localhost:8080" + PAGINA);
		servidor.join();
	}

	/** The servlet request behind a portlet request of this container. */
	static HttpServletRequest requisicao(Object portletRequest) {
		return ((Objetos) Proxy.getInvocationHandler(portletRequest)).request;
	}

	@Override
	public void init() throws ServletException {
		final PortletContext portletContext = proxy(PortletContext.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method metodo, Object[] args) {
				final String caminho = (String) args[0];
				return proxy(PortletRequestDispatcher.class, new InvocationHandler() {
					public Object invoke(Object proxy, Method metodo, Object[] args) throws Exception {
						Objetos objetos = (Objetos) Proxy.getInvocationHandler(args[0]);
						objetos.request.setAttribute("javax.portlet.request", args[0]);
						objetos.request.setAttribute("javax.portlet.response", args[1]);
						getServletContext().getRequestDispatcher(caminho).include(objetos.request,
						    objetos.response);
						return null;
					}
				});
			}
		});
		config = proxy(PortletConfig.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method metodo, Object[] args) {
				String nome = metodo.getName();
				if (nome.equals("getInitParameter")) {
					return args[0].equals(WicketPortlet.WICKET_FILTER_PATH_PARAM) ? FILTRO : null;
				} else if (nome.equals("getPortletContext")) {
					return portletContext;
				} else if (nome.equals("getResourceBundle")) {
					return new ListResourceBundle() {
						protected Object[][] getContents() {
							return new Object[][] { { "javax.portlet.title", "Portlet de exemplo" } };
						}
					};
				}
				throw new UnsupportedOperationException(nome);
			}
		});
		try {
			portlet.init(config);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		Objetos objetos = new Objetos(request, response);
		try {
			request.setAttribute("THEME_DISPLAY", ServicosEmMemoria.themeDisplay(request));
			request.setAttribute("PORTLET_ID", PORTLET_ID);
			request.setAttribute("javax.portlet.config", config);
			if ("1".equals(objetos.fase)) {
				request.setAttribute(PortletRequest.LIFECYCLE_PHASE, PortletRequest.ACTION_PHASE);
				portlet.processAction(proxy(ActionRequest.class, objetos),
				    proxy(ActionResponse.class, objetos));
				// After an action the browser goes to the render URL with the render parameters.
				response.sendRedirect(objetos.url("0", objetos.parametrosRender));
			} else if ("2".equals(objetos.fase)) {
				request.setAttribute(PortletRequest.LIFECYCLE_PHASE, PortletRequest.RESOURCE_PHASE);
				portlet.serveResource(proxy(ResourceRequest.class, objetos),
				    proxy(ResourceResponse.class, objetos));
			} else {
				request.setAttribute(PortletRequest.LIFECYCLE_PHASE, PortletRequest.RENDER_PHASE);
				portlet.render(proxy(RenderRequest.class, objetos), proxy(RenderResponse.class, objetos));
				response.setContentType("text/html; charset=UTF-8");
				// The render output is wrapped in a bare HTML page titled by the portlet, with no
				// theme, layout or other portlets around it as a Liferay page would have.
				response.getWriter().print("<!DOCTYPE html><html><head><title>" + objetos.titulo
				    + "</title></head><body>" + objetos.saida + "</body></html>");
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/** The portlet request, response and URLs of one servlet request. */
	private static class Objetos implements InvocationHandler {
		private final HttpServletRequest request;
		private final HttpServletResponse response;
		private final String fase;
		private final StringWriter saida = new StringWriter();
		private final Map<String, String> parametrosRender = new LinkedHashMap<String, String>();
		private String titulo;

		Objetos(HttpServletRequest request, HttpServletResponse response) {
			this.request = request;
			this.response = response;
			fase = request.getParameter("p_p_lifecycle");
		}

		public Object invoke(Object proxy, Method metodo, Object[] args) throws Exception {
			String nome = metodo.getName();
			boolean render = proxy instanceof RenderResponse;
			if (nome.equals("getAttribute")) {
				return request.getAttribute((String) args[0]);
			} else if (nome.equals("setAttribute")) {
				request.setAttribute((String) args[0], args[1]);
			} else if (nome.equals("getParameter")) {
				return request.getParameter((String) args[0]);
			} else if (nome.equals("getParameterNames")) {
				return request.getParameterNames();
			} else if (nome.equals("getParameterValues")) {
				return request.getParameterValues((String) args[0]);
			} else if (nome.equals("getWindowID")) {
				return PORTLET_ID;
			} else if (nome.equals("getPortletMode")) {
				// Always VIEW and NORMAL here, whatever the URL asks, unlike a portal, which
				// returns the portlet's current mode and window state.
				return PortletMode.VIEW;
			} else if (nome.equals("getWindowState")) {
				return WindowState.NORMAL;
			} else if (nome.equals("getLocale")) {
				return request.getLocale();
			} else if (nome.equals("getResourceID")) {
				return request.getParameter("p_p_resource_id");
			} else if (nome.equals("getNamespace")) {
				return "_" + PORTLET_ID + "_";
			} else if (nome.equals("createActionURL")) {
				return portletUrl(PortletURL.class, "1");
			} else if (nome.equals("createResourceURL")) {
				return portletUrl(ResourceURL.class, "2");
			} else if (nome.equals("getWriter")) {
				return render ? new PrintWriter(saida) : response.getWriter();
			} else if (nome.equals("setContentType")) {
				// Ignored for render responses, unlike a portal's RenderResponse.setContentType.
				// The servlet sets text/html itself after render.
				if (!render) {
					response.setContentType((String) args[0]);
				}
			} else if (nome.equals("setLocale")) {
				response.setLocale((Locale) args[0]);
			} else if (nome.equals("addProperty")) {
				response.addHeader((String) args[0], (String) args[1]);
			} else if (nome.equals("setTitle")) {
				titulo = (String) args[0];
			} else if (nome.equals("reset")) {
				saida.getBuffer().setLength(0);
			} else if (nome.equals("setRenderParameter")) {
				parametrosRender.put((String) args[0], (String) args[1]);
			} else {
				// Any portlet API method not listed here throws, although a real portlet container
				// implements all of them.
				throw new UnsupportedOperationException(nome);
			}
			return null;
		}

		private <T> T portletUrl(Class<T> tipo, final String fase) {
			final Map<String, String> parametros = new LinkedHashMap<String, String>();
			return proxy(tipo, new InvocationHandler() {
				public Object invoke(Object proxy, Method metodo, Object[] args) throws Exception {
					String nome = metodo.getName();
					if (nome.equals("toString")) {
						return url(fase, parametros);
					} else if (nome.equals("setParameter")) {
						parametros.put((String) args[0], (String) args[1]);
					} else if (nome.equals("setResourceID")) {
						parametros.put("p_p_resource_id", (String) args[0]);
					} else {
						// Portlet URLs here support only setParameter, setResourceID and toString.
						// Other PortletURL methods, such as setWindowState, throw, unlike in a
						// portal.
						throw new UnsupportedOperationException(nome);
					}
					return null;
				}
			});
		}

		/** A URL back to this portal page. */
		private String url(String fase, Map<String, String> parametros) throws IOException {
			StringBuilder url = new StringBuilder(request.getRequestURI()).append("?p_p_id=")
			    .append(PORTLET_ID).append("&p_p_lifecycle=").append(fase);
			for (Map.Entry<String, String> parametro : parametros.entrySet()) {
				url.append('&').append(parametro.getKey()).append('=')
				    .append(URLEncoder.encode(parametro.getValue(), "UTF-8"));
			}
			return url.toString();
		}
	}
}
