package br.gov.norvara.liferay.comum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.gov.norvara.liferay.portal.PortalServlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every job of the library, used through the example portlet on the stand-in portal, as a browser
 * would: portal pages, Wicket's portlet actions and its ajax resource requests.
 */
public class ExemploPortletTest {

	private static Server portal;
	private Navegador navegador = new Navegador(portal);

	@BeforeClass
	public static void iniciar() throws Exception {
		// Port 0 lets the system pick a free port, which Navegador reads back from the server URI.
		portal = PortalServlet.iniciar(0, "deployment");
	}

	@AfterClass
	public static void parar() throws Exception {
		portal.stop();
	}

	@Test
	public void iconesEPreferenciasVemDoPortal() throws Exception {
		String pagina = navegador.get("/web/exemplo");
		assertTrue(pagina.contains("src=\"/images/custom/ico_obrigatorio.gif\""));
		assertTrue(pagina.contains("src=\"/images/custom/ico_remove.gif\""));
		assertTrue(pagina.contains("Olá, este valor vem da configuração do portlet."));
	}

	@Test
	public void categoriaEscolhidaNaArvore() throws Exception {
		// The text abrirCategoria%3A is the link's component id as it appears, URL-encoded, inside
		// its URL. The URL holding it is the one requested.
		String janela = navegador.ajax(navegador.get("/web/exemplo"), "abrirCategoria%3A", null);
		// Assuntos belongs to the scope group and Temas to the company group. The window lists the
		// scope group's vocabularies first and labels the others Global.
		assertTrue(janela.indexOf("<span>Assuntos</span>") < janela.indexOf("<span>Temas (Global)</span>"));
		assertTrue(janela.contains("<span>Impostos</span>") && janela.contains("<span>Água</span>"));

		String resposta = navegador.ajax(janela, "<span>Saúde pública</span>", null);
		assertTrue(resposta.contains("Tema &#039;Saúde pública&#039; associado."));
		assertTrue(resposta.matches("(?s).*id=\"[^\"]+\">Saúde pública</span>.*"));
		// Clicking a vocabulary instead of a category associates nothing.
		assertFalse(navegador.ajax(janela, "<span>Assuntos</span>", null).contains("associado"));
	}

	@Test
	public void filtroDeCategoriasMantemOsAncestrais() throws Exception {
		String janela = navegador.ajax(navegador.get("/web/exemplo"), "abrirCategoria%3A", null);
		// Searching for saúde keeps Saúde pública and its ancestor Social, and drops the branches
		// that have no match. The Temas vocabulary is still listed even though none of its
		// categories match.
		String filtrada = navegador.ajax(janela, "btnFiltrar%3A", "txtPesquisa=saúde&btnFiltrar=1");
		assertTrue(filtrada.contains("<span>Social</span>") && filtrada.contains("<span>Saúde pública</span>"));
		assertFalse(filtrada.contains("Educação") || filtrada.contains("Economia"));
		assertTrue(filtrada.contains("<span>Temas (Global)</span>"));
		assertFalse(filtrada.contains("Água"));
	}

	@Test
	public void tagFiltradaEEscolhida() throws Exception {
		String janela = navegador.ajax(navegador.get("/web/exemplo"), "abrirTag%3A", null);
		assertTrue(janela.contains("<span>saude</span>") && janela.contains("<span>transparencia</span>"));
		// The tag filter ignores case, so CID matches cidadania.
		String filtrada = navegador.ajax(janela, "btnFiltrar%3A", "txtPesquisa=CID&btnFiltrar=1");
		assertTrue(filtrada.contains("<span>cidadania</span>"));
		assertFalse(filtrada.contains("saude") || filtrada.contains("transparencia"));

		String resposta = navegador.ajax(filtrada, "<span>cidadania</span>", null);
		assertTrue(resposta.contains("Palavra-chave &#039;cidadania&#039; associada."));
		assertTrue(resposta.matches("(?s).*id=\"[^\"]+\">cidadania</span>.*"));
	}

	@Test
	public void tagCriadaPeloServicoDoPortal() throws Exception {
		String janela = navegador.ajax(navegador.get("/web/exemplo"), "abrirTag%3A", null);
		String resposta = navegador.ajax(janela, "btnAdicionar%3A", "txtPesquisa=participação&btnAdicionar=1");
		assertTrue(resposta.contains("Palavra-chave &#039;participação&#039; incluída e associada."));
		assertTrue(resposta.matches("(?s).*id=\"[^\"]+\">participação</span>.*"));
		assertTrue(resposta.contains("<span>participação</span>") && resposta.contains("<span>saude</span>"));
		// After a tag is added, the search field comes back empty.
		assertTrue(resposta.contains("value=\"\" name=\"txtPesquisa\""));

		resposta = navegador.ajax(janela, "btnAdicionar%3A", "txtPesquisa=cidadania&btnAdicionar=1");
		// cidadania is already in the sample content, so adding it again must fail with this
		// message.
		assertTrue(resposta.contains("Já existe uma palavra-chave com esse nome."));
		resposta = navegador.ajax(janela, "btnAdicionar%3A", "txtPesquisa=&btnAdicionar=1");
		// An empty name yields an ajax response with no component updates.
		assertFalse(resposta.contains("<component"));
	}

	@Test
	public void erroMostraOCodigoRegistrado() throws Exception {
		final List<LogRecord> registros = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord registro) {
				registros.add(registro);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// Collects the records logged under the application's logger. The handler is removed in
		// finally so that later tests do not keep adding to this list.
		Logger logger = Logger.getLogger(LiferayBaseApplication.class.getName());
		logger.addHandler(handler);
		try {
			String pagina = navegador.clicar(navegador.get("/web/exemplo"), "lnkErro%3A", null);
			// The code shown to the user has the form four digits, dot, four digits, dot, two
			// digits, and the one log record must contain the same code.
			Matcher codigo = Pattern.compile("<strong>(\\d{4}\\.\\d{4}\\.\\d{2})</strong>").matcher(pagina);
			assertTrue(pagina, codigo.find());
			assertEquals(1, registros.size());
			assertTrue(registros.get(0).getMessage().contains("[código: " + codigo.group(1) + "]"));
			Throwable causa = registros.get(0).getThrown();
			// Walks down to the root cause, since the thrown RuntimeException may be wrapped in
			// other exceptions by the time it is logged.
			while (causa.getCause() != null) {
				causa = causa.getCause();
			}
			assertEquals("Erro de exemplo", causa.getMessage());
		} finally {
			logger.removeHandler(handler);
		}
	}

	@Test
	public void paginaDeOutraSessaoExpirou() throws Exception {
		String pagina = navegador.get("/web/exemplo");
		// A second Navegador has no cookie, so it follows the first session's link in a new
		// session, where that page does not exist.
		String expirada = new Navegador(portal).clicar(pagina, "lnkErro%3A", null);
		assertTrue(expirada.contains("Página expirada"));
	}

	@Test
	public void feedbackFiltradoMostraSoOsDoSeuFormulario() throws Exception {
		// An empty required name gives one error in the general panel and one in the filtered
		// panel, two in all.
		String pagina = navegador.clicar(navegador.get("/web/exemplo"), "formNome%3A", "nome=");
		assertEquals(2, ocorrencias(pagina, "<span class=\"feedbackPanelERROR\">"));
		pagina = navegador.clicar(pagina, "formNome%3A", "nome=Ana");
		// The info message for a valid name also appears in both panels.
		assertEquals(2, ocorrencias(pagina, "Nome recebido."));
		pagina = navegador.clicar(pagina, "outroForm%3A", "");
		// The other form's message reaches only the general panel, since the filtered panel
		// belongs to formNome.
		assertEquals(1, ocorrencias(pagina, "Mensagem do outro formulário."));
	}

	@Test
	public void colunaDeLinksRecebeALinhaClicada() throws Exception {
		String pagina = navegador.get("/web/exemplo");
		// Each of the two rows has a popup UF link, which gives two window.open calls.
		assertEquals(2, ocorrencias(pagina, "window.open(href, 'municipio'"));
		// The first Selecionar in the page is in row 1, Natal.
		pagina = navegador.clicar(pagina, "<span>Selecionar</span>", null);
		assertTrue(pagina.contains("<span>1: Natal/RN</span>"));
		assertTrue(navegador.clicar(pagina, "<span>Recife</span>", null).contains("<span>2: Recife/PE</span>"));
	}

	@Test
	public void modoDeDesenvolvimentoMantemOTratamentoDoWicket() throws Exception {
		// A second portal on another free port, in development mode. There the error link must
		// give Wicket's own error page with the exception message, not the library's generic
		// message.
		Server desenvolvimento = PortalServlet.iniciar(0, "development");
		try {
			Navegador outro = new Navegador(desenvolvimento);
			String pagina = outro.clicar(outro.get("/web/exemplo"), "lnkErro%3A", null);
			assertTrue(pagina.contains("Erro de exemplo"));
			assertFalse(pagina.contains("Ocorreu um erro inesperado"));
		} finally {
			desenvolvimento.stop();
		}
	}

	private static int ocorrencias(String texto, String trecho) {
		// A limit of -1 keeps trailing empty pieces, so n occurrences always give n + 1 pieces.
		// For example, "a,b," split on "," gives 3 pieces, which counts 2.
		return texto.split(Pattern.quote(trecho), -1).length - 1;
	}

	/** A browser's side of the portal: its session cookie, links and Wicket's ajax calls. */
	private static class Navegador {
		private final String base;
		private String cookie;

		Navegador(Server servidor) {
			// Only the port is kept, and every path is requested from localhost.
			base = "http://localhost:" + servidor.getURI().getPort();
		}

		String get(String caminho) throws Exception {
			return pedir(caminho, null, false);
		}

		/** Follows the portal URL that ends at or contains the given text of the page. */
		String clicar(String html, String texto, String corpo) throws Exception {
			return pedir(url(html, texto), corpo, false);
		}

		String ajax(String html, String texto, String corpo) throws Exception {
			return pedir(url(html, texto), corpo, true);
		}

		private static String url(String html, String texto) {
			// Finds the text, then the last /web/exemplo before it, and takes everything up to the
			// next quote as the URL. For href="/web/exemplo?a=1&amp;b=2"><span>Recife</span>, the
			// result is /web/exemplo?a=1&b=2.
			int fim = html.indexOf(texto);
			// Fails the test with the missing text as its message when the page does not contain
			// it.
			assertTrue(texto, fim >= 0);
			int inicio = html.lastIndexOf("/web/exemplo", fim);
			Matcher url = Pattern.compile("[^'\"]*").matcher(html).region(inicio, html.length());
			url.lookingAt();
			// jsessionid is removed because the session already travels in the cookie.
			return url.group().replace("&amp;", "&").replaceAll(";jsessionid=[^?]*", "");
		}

		private String pedir(String caminho, String corpo, boolean ajax) throws Exception {
			HttpURLConnection conexao = (HttpURLConnection) new URL(base + caminho).openConnection();
			// Redirects are followed by hand, so a Set-Cookie on the redirecting response is kept
			// and the follow-up is a plain GET without the ajax header.
			conexao.setInstanceFollowRedirects(false);
			if (cookie != null) {
				conexao.setRequestProperty("Cookie", cookie);
			}
			if (ajax) {
				conexao.setRequestProperty("Wicket-Ajax", "true");
			}
			if (corpo != null) {
				conexao.setDoOutput(true);
				conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream saida = conexao.getOutputStream();
				// The body arrives as ready name=value pairs. Encoding it whole and then restoring
				// = and & leaves only the other characters encoded, so txtPesquisa=saúde is sent
				// as txtPesquisa=sa%C3%BAde.
				saida.write(URLEncoder.encode(corpo, "UTF-8").replace("%3D", "=").replace("%26", "&")
				    .getBytes("UTF-8"));
				saida.close();
			}
			String novoCookie = conexao.getHeaderField("Set-Cookie");
			if (novoCookie != null) {
				// Keeps only name=value from the first Set-Cookie, dropping attributes such as
				// Path.
				cookie = novoCookie.split(";")[0];
			}
			// Any 3xx status is followed to its Location, with scheme and host stripped so the
			// request still goes to base.
			if (conexao.getResponseCode() / 100 == 3) {
				return get(conexao.getHeaderField("Location").replaceFirst("^https?://[^/]+", ""));
			}
			// Bodies of 4xx and 5xx responses are read from the error stream, so error pages can
			// still be asserted on.
			InputStream entrada = conexao.getResponseCode() < 400 ? conexao.getInputStream()
			    : conexao.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = entrada.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		}
	}
}
