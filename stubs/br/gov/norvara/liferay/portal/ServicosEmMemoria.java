/*
 * Stand-in for the Liferay portal's services, not Liferay itself: vocabularies, categories, tags
 * and portlet setup preferences kept in memory, with a little sample content, and the Portal,
 * PortletPreferencesFactory and ExpandoBridgeFactory members that the library and
 * ServiceContextFactory call. Registered so that Liferay's *ServiceUtil classes reach it.
 */
package br.gov.norvara.liferay.portal;

import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.model.Company;
import com.liferay.portal.model.Group;
import com.liferay.portal.model.PortletPreferencesIds;
import com.liferay.portal.model.User;
import com.liferay.portal.service.ServiceContext;
import com.liferay.portal.theme.ThemeDisplay;
import com.liferay.portal.util.Portal;
import com.liferay.portal.util.PortalUtil;
import com.liferay.portlet.PortletPreferencesFactory;
import com.liferay.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portlet.asset.DuplicateTagException;
import com.liferay.portlet.asset.model.AssetCategory;
import com.liferay.portlet.asset.model.AssetTag;
import com.liferay.portlet.asset.model.AssetVocabulary;
import com.liferay.portlet.expando.util.ExpandoBridgeFactory;
import com.liferay.portlet.expando.util.ExpandoBridgeFactoryUtil;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

public class ServicosEmMemoria implements InvocationHandler {

	static final long EMPRESA = 1, GRUPO_EMPRESA = 10, GRUPO = 20;
	private static final List<Object> vocabularios = new ArrayList<Object>();
	private static final List<Object> categorias = new ArrayList<Object>();
	private static final List<Object> tags = new ArrayList<Object>();
	private static final Map<String, Map<String, String>> preferencias = new HashMap<String, Map<String, String>>();
	private static long proximoId = 100;

	/** Registers the services with Liferay's locators and loads the sample content once. */
	public static synchronized void registrar() {
		ServicosEmMemoria servicos = new ServicosEmMemoria();
		PortalBeanLocatorUtil.setBeanLocator(proxy(BeanLocator.class, servicos));
		new PortalUtil().setPortal(proxy(Portal.class, servicos));
		new PortletPreferencesFactoryUtil().setPortletPreferencesFactory(
		    proxy(PortletPreferencesFactory.class, servicos));
		new ExpandoBridgeFactoryUtil().setExpandoBridgeFactory(
		    proxy(ExpandoBridgeFactory.class, servicos));
		if (vocabularios.isEmpty()) {
			long assuntos = vocabulario(GRUPO, "Assuntos");
			long social = categoria(assuntos, 0, "Social");
			categoria(assuntos, social, "Saúde pública");
			categoria(assuntos, social, "Educação");
			long economia = categoria(assuntos, 0, "Economia");
			categoria(assuntos, categoria(assuntos, economia, "Finanças"), "Impostos");
			long temas = vocabulario(GRUPO_EMPRESA, "Temas");
			categoria(temas, categoria(temas, 0, "Meio ambiente"), "Água");
			for (String nome : new String[] { "cidadania", "saude", "transparencia" }) {
				tags.add(modelo(AssetTag.class, "tagId", ++proximoId, "groupId", GRUPO, "name", nome));
			}
			Map<String, String> exemplo = new HashMap<String, String>();
			exemplo.put("saudacao", "Olá, este valor vem da configuração do portlet.");
			preferencias.put(PortalServlet.PORTLET_ID, exemplo);
		}
	}

	private static long vocabulario(long grupo, String nome) {
		vocabularios.add(modelo(AssetVocabulary.class, "vocabularyId", ++proximoId, "groupId", grupo,
		    "name", nome));
		return proximoId;
	}

	private static long categoria(long vocabulario, long pai, String nome) {
		categorias.add(modelo(AssetCategory.class, "categoryId", ++proximoId, "vocabularyId",
		    vocabulario, "parentCategoryId", pai, "name", nome));
		return proximoId;
	}

	/** The ThemeDisplay that the portal puts on every request. */
	static ThemeDisplay themeDisplay(HttpServletRequest request) throws Exception {
		ThemeDisplay themeDisplay = new ThemeDisplay();
		themeDisplay.setCompany(modelo(Company.class, "companyId", EMPRESA, "group",
		    modelo(Group.class, "groupId", GRUPO_EMPRESA)));
		themeDisplay.setUser(modelo(User.class, "userId", 2L));
		themeDisplay.setScopeGroupId(GRUPO);
		themeDisplay.setPortalURL(request.getScheme() + "://" + request.getServerName() + ":"
		    + request.getServerPort());
		themeDisplay.setPathThemeImages(request.getContextPath() + "/images");
		return themeDisplay;
	}

	public Object invoke(Object proxy, Method metodo, Object[] args) throws Throwable {
		String nome = metodo.getName();
		if (nome.equals("locate")) {
			return proxy(Class.forName((String) args[0]), this);
		} else if (nome.equals("getClassLoader")) {
			return getClass().getClassLoader();
		} else if (nome.equals("getGroup")) {
			// Returns a group holding only the given id for any id, unlike Liferay, which loads
			// the stored group and throws NoSuchGroupException when there is none.
			return modelo(Group.class, "groupId", args[0]);
		} else if (nome.equals("getGroupVocabularies") || nome.equals("getGroupTags")) {
			return filtrar(nome.endsWith("Tags") ? tags : vocabularios, "groupId", args[0]);
		} else if (nome.equals("getVocabularyRootCategories")) {
			List<Object> raizes = filtrar(categorias, "vocabularyId", args[0]);
			return filtrar(raizes, "parentCategoryId", 0L);
		} else if (nome.equals("getChildCategories")) {
			return filtrar(categorias, "parentCategoryId", args[0]);
		} else if (nome.equals("addTag")) {
			return adicionarTag((String) args[0], (ServiceContext) args[2]);
		} else if (nome.equals("getPortletId")) {
			return args[0] instanceof PortletRequest ? ((PortletRequest) args[0])
			    .getAttribute("PORTLET_ID") : ((HttpServletRequest) args[0]).getAttribute("PORTLET_ID");
		} else if (nome.equals("getHttpServletRequest")) {
			return PortalServlet.requisicao(args[0]);
		} else if (nome.equals("getPortalURL")) {
			return ((ThemeDisplay) ((PortletRequest) args[0]).getAttribute("THEME_DISPLAY")).getPortalURL();
		} else if (nome.equals("getPathMain")) {
			return "/c";
		} else if (nome.equals("getLayoutURL") || nome.equals("getLayoutFullURL")) {
			ThemeDisplay themeDisplay = (ThemeDisplay) args[0];
			return (nome.equals("getLayoutURL") ? "" : themeDisplay.getPortalURL()) + PortalServlet.PAGINA;
		} else if (nome.equals("getCommunityPermissions")) {
			return ((PortletRequest) args[0]).getParameterValues("communityPermissions");
		} else if (nome.equals("getGuestPermissions")) {
			return ((PortletRequest) args[0]).getParameterValues("guestPermissions");
		} else if (nome.equals("getExpandoBridge")) {
			// Liferay's ExpandoBridgeFactory returns a bridge object rather than null.
			return null; // no custom fields here
		} else if (nome.equals("getExpandoBridgeAttributes")) {
			return new HashMap<String, Serializable>();
		} else if (nome.equals("getPortletPreferencesIds")) {
			return new PortletPreferencesIds(EMPRESA, GRUPO, 2, 0, (String) args[1]);
		} else if (nome.equals("getPortletSetup")) {
			return preferencias((String) args[1]);
		}
		throw new UnsupportedOperationException(nome);
	}

	private static synchronized AssetTag adicionarTag(String nome, ServiceContext serviceContext)
	    throws DuplicateTagException {
		for (Object tag : filtrar(tags, "groupId", serviceContext.getScopeGroupId())) {
			// Only duplicates are rejected, compared ignoring case after trimming. Liferay's tag
			// service also rejects names containing characters it does not allow.
			if (((AssetTag) tag).getName().equalsIgnoreCase(nome.trim())) {
				throw new DuplicateTagException(nome);
			}
		}
		AssetTag tag = modelo(AssetTag.class, "tagId", ++proximoId, "groupId",
		    serviceContext.getScopeGroupId(), "companyId", serviceContext.getCompanyId(), "userId",
		    serviceContext.getUserId(), "name", nome.trim());
		tags.add(tag);
		return tag;
	}

	private static synchronized List<Object> filtrar(List<Object> modelos, String campo, Object valor) {
		List<Object> lista = new ArrayList<Object>();
		for (Object modelo : modelos) {
			if (valor.equals(((Modelo) Proxy.getInvocationHandler(modelo)).campos.get(campo))) {
				lista.add(modelo);
			}
		}
		return lista;
	}

	/** Setup preferences of one portlet, kept in memory. */
	private static synchronized PortletPreferences preferencias(String portletId) {
		final Map<String, String> valores = preferencias.containsKey(portletId) ? preferencias
		    .get(portletId) : new HashMap<String, String>();
		return proxy(PortletPreferences.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method metodo, Object[] args) {
				// Only getValue works here. The other PortletPreferences methods, such as
				// getValues or setValue, throw, unlike a portal's preferences.
				if (!metodo.getName().equals("getValue")) {
					throw new UnsupportedOperationException(metodo.getName());
				}
				return valores.containsKey(args[0]) ? valores.get(args[0]) : args[1];
			}
		});
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> tipo, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(ServicosEmMemoria.class.getClassLoader(),
		    new Class[] { tipo }, handler);
	}

	/** A Liferay model made of its field values; serializable, as Liferay's own models are. */
	static <T> T modelo(Class<T> tipo, Object... pares) {
		Modelo modelo = new Modelo();
		for (int i = 0; i < pares.length; i += 2) {
			modelo.campos.put((String) pares[i], pares[i + 1]);
		}
		return proxy(tipo, modelo);
	}

	private static class Modelo implements InvocationHandler, Serializable {
		private static final long serialVersionUID = 1L;
		private final Map<String, Object> campos = new HashMap<String, Object>();

		public Object invoke(Object proxy, Method metodo, Object[] args) {
			String nome = metodo.getName();
			if (nome.startsWith("get")) {
				Object valor = campos.get(Character.toLowerCase(nome.charAt(3)) + nome.substring(4));
				// Getters for fields that were not given return null, or 0 for a long. Every
				// method that is not a getter throws, unlike Liferay models, which carry all their
				// columns and setters.
				return valor == null && metodo.getReturnType() == long.class ? 0L : valor;
			}
			throw new UnsupportedOperationException(nome);
		}
	}
}
