/*
 * Builds the example portlet page: a greeting from the portlet's setup preferences, two modal
 * selection windows, two forms, a two-row municipality table with link columns, a remove icon and
 * a link that fails. Each window's callback and each column's click writes a plain field, and a
 * label reads that field back through a PropertyModel. Changing the field is therefore enough for
 * the next render, or the ajax repaint of that label, to show the new value.
 */
package br.gov.norvara.liferay.exemplo;

import br.gov.norvara.liferay.comum.CategoriaSelectionModalWindow;
import br.gov.norvara.liferay.comum.FilteredFeedbackPanel;
import br.gov.norvara.liferay.comum.LiferayBasePage;
import br.gov.norvara.liferay.comum.LinkPropertyColumn;
import br.gov.norvara.liferay.comum.ObrigatorioIcon;
import br.gov.norvara.liferay.comum.RemoveIcon;
import br.gov.norvara.liferay.comum.TagSelectionModalWindow;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portlet.asset.model.AssetCategory;
import com.liferay.portlet.asset.model.AssetTag;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.link.PopupSettings;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.data.ListDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

/**
 * The example portlet's page: one use of every component of the library.
 */
public class ExemploPage extends LiferayBasePage {

	/**
	 * Each value is shown until a selection replaces it. The PropertyModels below find these
	 * fields by name, so renaming one breaks its label only when it renders.
	 */
	private String categoria = "nenhum", tag = "nenhuma", linha = "nenhuma";

	public ExemploPage() throws PortalException, SystemException {
		// The theme images path, which both icons below receive so their image addresses are built
		// from it.
		String imagens = getThemeDisplay().getPathThemeImages();
		// The greeting is empty when the preferences have no saudacao value.
		add(new Label("saudacao", getThisPortletPreferences().getValue("saudacao", "")));
		add(new FeedbackPanel("feedbackGeral"));

		final Label lblCategoria = new Label("categoria", new PropertyModel<String>(this, "categoria"));
		// Wicket needs a markup id to repaint this label from the ajax response that
		// target.addComponent builds.
		add(lblCategoria.setOutputMarkupId(true));
		final ModalWindow janelaCategoria = new CategoriaSelectionModalWindow("janelaCategoria") {
			@Override
			public void onCategoriaSelecionada(AjaxRequestTarget target, AssetCategory escolhida) {
				categoria = escolhida.getName();
				target.addComponent(lblCategoria);
			}
		};
		add(janelaCategoria);
		add(abrir("abrirCategoria", janelaCategoria));

		final Label lblTag = new Label("tag", new PropertyModel<String>(this, "tag"));
		add(lblTag.setOutputMarkupId(true));
		final ModalWindow janelaTag = new TagSelectionModalWindow("janelaTag") {
			@Override
			public void onTagSelecionada(AjaxRequestTarget target, AssetTag escolhida) {
				tag = escolhida.getName();
				target.addComponent(lblTag);
			}
		};
		add(janelaTag);
		add(abrir("abrirTag", janelaTag));

		Form<Void> formNome = new Form<Void>("formNome") {
			@Override
			protected void onSubmit() {
				info("Nome recebido.");
			}
		};
		formNome.add(new TextField<String>("nome", new Model<String>()).setRequired(true));
		formNome.add(new ObrigatorioIcon("iconeObrigatorio", imagens));
		// This panel is given formNome and the general feedbackGeral panel is not, so a formNome
		// message shows twice on the page and an outroForm message shows once.
		formNome.add(new FilteredFeedbackPanel("feedbackNome", formNome));
		add(formNome);
		add(new Form<Void>("outroForm") {
			@Override
			protected void onSubmit() {
				info("Mensagem do outro formulário.");
			}
		});

		add(new Label("linha", new PropertyModel<String>(this, "linha")));
		// There are two rows and up to 10 rows per page, so both rows are on one page. Only the UF
		// column gets PopupSettings, which is named municipio.
		DataTable<Municipio> tabela = new DataTable<Municipio>("tabela", new IColumn[] {
		    new Coluna(new Model<String>("Município"), "nome"),
		    new Coluna(new Model<String>("Ação"), new Model<String>("Selecionar")),
		    new Coluna(new Model<String>("UF"), "uf", "uf", new PopupSettings("municipio")) },
		    new ListDataProvider<Municipio>(Arrays.asList(new Municipio("Natal", "RN"),
		        new Municipio("Recife", "PE"))), 10);
		add(tabela);
		add(new RemoveIcon("iconeRemover", imagens));

		add(new Link<Void>("lnkErro") {
			@Override
			public void onClick() {
				// The failure is deliberate, so that the error handling can be seen.
				throw new RuntimeException("Erro de exemplo");
			}
		});
	}

	/**
	 * Being static, the returned link captures only the window and not the page. Clicking it shows
	 * that window through the ajax target.
	 */
	private static AjaxLink<Void> abrir(String id, final ModalWindow janela) {
		return new AjaxLink<Void>(id) {
			@Override
			public void onClick(AjaxRequestTarget target) {
				janela.show(target);
			}
		};
	}

	/** A table column whose click shows the row it got. */
	private class Coluna extends LinkPropertyColumn<Municipio> {
		Coluna(IModel<String> titulo, String propriedade) {
			super(titulo, propriedade);
		}

		Coluna(IModel<String> titulo, IModel<String> rotulo) {
			super(titulo, rotulo);
		}

		Coluna(IModel<String> titulo, String ordem, String propriedade, PopupSettings popup) {
			super(titulo, ordem, propriedade, popup);
		}

		@Override
		public void onClick(Item item, String componentId, IModel<Municipio> model) {
			// The row index is zero-based, so a click in Recife's row, the second one, gives "2:
			// Recife/PE".
			linha = (item.getIndex() + 1) + ": " + model.getObject().nome + "/" + model.getObject().uf;
		}
	}

	/**
	 * The rows sit in the page's data provider, which is why they must be Serializable.
	 */
	private static class Municipio implements Serializable {
		private final String nome, uf;

		Municipio(String nome, String uf) {
			this.nome = nome;
			this.uf = uf;
		}
	}
}
