/*
 * Modal window that lets the user pick an asset category from trees, one per vocabulary of the
 * current scope group and of the company group. The inner panel loads the vocabularies once, at
 * construction. Each list item builds a Swing tree model whose root holds the vocabulary and whose
 * other nodes hold categories, and shows it as a Wicket Tree. The search field's text drives the
 * recursive add method, which keeps only matching branches, and the filter button repaints the
 * list with the current text. Clicking a category node hands it to the abstract
 * onCategoriaSelecionada hook.
 */
package br.gov.norvara.liferay.comum;

import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.theme.ThemeDisplay;
import com.liferay.portlet.asset.model.AssetCategory;
import com.liferay.portlet.asset.model.AssetVocabulary;
import com.liferay.portlet.asset.service.AssetCategoryLocalServiceUtil;
import com.liferay.portlet.asset.service.AssetVocabularyLocalServiceUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.extensions.markup.html.tree.Tree;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public abstract class CategoriaSelectionModalWindow extends ModalWindow {

	private static final long serialVersionUID = 7066597100293678418L;

	/**
	 * The content panel is built here, so the Liferay vocabulary lookups run inside this
	 * constructor and their exceptions propagate out of it.
	 */
	public CategoriaSelectionModalWindow(String id) throws PortalException,
	    SystemException {
		super(id);
		setWidthUnit("px");
		setInitialWidth(400);
		setHeightUnit("px");
		setInitialHeight(300);
		setTitle("Seleção de Tema");
		setContent(new CategoriaSelectionPanel(getContentId()));
	}

	/**
	 * Called with the chosen category each time a non-root node is clicked, together with the Ajax
	 * target of that click.
	 */
	public abstract void onCategoriaSelecionada(AjaxRequestTarget target,
	    AssetCategory categoria);

	private class CategoriaSelectionPanel extends Panel {
		private static final long serialVersionUID = -6314014110707815652L;
		private TextField<String> txtPesquisa;
		private FeedbackPanel feedbackPanel = new FeedbackPanel("feedbackPanel");

		public CategoriaSelectionPanel(String id) throws PortalException,
		    SystemException {
			super(id);

			// Needed so the node click handler can add this panel to the Ajax target and show the
			// selection message.
			feedbackPanel.setOutputMarkupId(true);
			add(feedbackPanel);

			ThemeDisplay themeDisplay = getThemeDisplay();
			final WebMarkupContainer containerLista = new WebMarkupContainer(
			    "containerLista");
			// The output markup id lets the filter button repaint the whole list through Ajax.
			containerLista.setOutputMarkupId(true);
			add(containerLista);

			// Vocabularies of the scope group come first, then the company-wide ones, which
			// renderNode marks as Global.
			List<AssetVocabulary> vocabularios = new ArrayList<AssetVocabulary>();
			vocabularios
			    .addAll(AssetVocabularyLocalServiceUtil
			        .getGroupVocabularies(themeDisplay.getScopeGroupId()));
			vocabularios.addAll(AssetVocabularyLocalServiceUtil
			    .getGroupVocabularies(themeDisplay.getCompanyGroupId()));

			final ListView<AssetVocabulary> listaVocabulario = new ListView<AssetVocabulary>(
			    "listaVocabulario", vocabularios) {
				@Override
				protected void populateItem(ListItem<AssetVocabulary> item) {
					// A new tree is built for the item, and getTreeModel reads the current search
					// text to shape it.
					Tree tree;
					try {
						tree = new Tree("arvore", getTreeModel(item.getModelObject())) {
							@Override
							protected String renderNode(TreeNode node) {
								// Only the root has no parent, and the root holds an
								// AssetVocabulary while every other node holds an AssetCategory,
								// so the cast depends on the node's depth.
								if (node.getParent() == null) {
									AssetVocabulary vocabulario = (AssetVocabulary) ((DefaultMutableTreeNode) node)
									    .getUserObject();
									// A vocabulary from the company group gets a suffix, so Temas
									// is shown as Temas (Global), which sets it apart from the
									// scope group's vocabularies.
									if (vocabulario.getGroupId() == getThemeDisplay()
									    .getCompanyGroupId()) {
										return vocabulario.getName() + " (Global)";
									} else {
										return vocabulario.getName();
									}
								} else {
									AssetCategory categoria = (AssetCategory) ((DefaultMutableTreeNode) node)
									    .getUserObject();
									return categoria.getName();
								}
							}

							@Override
							protected void onNodeLinkClicked(AjaxRequestTarget target,
							    TreeNode node) {
								// Clicks on the root vocabulary node are ignored, so only
								// categories can be selected.
								if (node.getParent() != null) {
									AssetCategory categoriaSelecionada = (AssetCategory) ((DefaultMutableTreeNode) node)
									    .getUserObject();
									onCategoriaSelecionada(target, categoriaSelecionada);
									// The tree reports the message, and feedbackPanel shows it
									// only after being added to the target.
									info(String.format("Tema '%s' associado.",
									    categoriaSelecionada.getName()));
									target.addComponent(feedbackPanel);
								}
							}
						};

						// All nodes start expanded, so filtered matches are visible without
						// clicking through the tree.
						tree.getTreeState().expandAll();
					} catch (SystemException e) {
						// On a lookup failure an error message is recorded and the item gets no
						// tree.
						this.error("Erro ao montar árvore");
						e.printStackTrace();
						return;
					}
					item.add(tree);
				}
			};
			containerLista.add(listaVocabulario);

			Form formPesquisa = new Form("formPesquisa");

			txtPesquisa = new TextField<String>("txtPesquisa",
			    new Model<String>(""));
			AjaxButton btnFiltrar = new AjaxButton("btnFiltrar") {
				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					// The Ajax submit has already pushed the field text into txtPesquisa's model,
					// so marking the list changed and repainting its container rebuilds every tree
					// with the new filter.
					listaVocabulario.modelChanged();
					target.addComponent(containerLista);
				}
			};
			formPesquisa.add(btnFiltrar);

			formPesquisa.add(txtPesquisa);
			add(formPesquisa);
		}

		@SuppressWarnings("unchecked")
		private TreeModel getTreeModel(AssetVocabulary vocabulario)
		    throws SystemException {
			// The root holds the vocabulary. The ALL_POS range and null comparator fetch all root
			// categories unpaged.
			DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(vocabulario);
			List<AssetCategory> listaCategoriasRaiz = AssetCategoryLocalServiceUtil
			    .getVocabularyRootCategories(vocabulario.getVocabularyId(),
			        QueryUtil.ALL_POS, QueryUtil.ALL_POS, null);
			// The match result is not used here, so the vocabulary root is shown even when no
			// category matches, just without children.
			add(rootNode, listaCategoriasRaiz);
			return new DefaultTreeModel(rootNode);
		}

		/**
		 * Attaches to parent each category in sub that matches the filter or has a matching
		 * descendant, and returns whether any did. With filter agua and the path Meio Ambiente >
		 * Recursos > Agua Potavel, the leaf matches, so Recursos and then Meio Ambiente are
		 * attached too. An empty filter matches every name and keeps the whole tree.
		 */
		private boolean add(DefaultMutableTreeNode parent, List<AssetCategory> sub)
		    throws SystemException {
			String filtro;
			// A null field value counts as no filter; otherwise the text is trimmed and
			// lower-cased so names match case-insensitively.
			if (txtPesquisa.getModelObject() == null) {
				filtro = "";
			} else {
				filtro = txtPesquisa.getModelObject().trim().toLowerCase();
			}
			boolean atendeFiltro = false;
			for (AssetCategory categoria : sub) {
				DefaultMutableTreeNode child = new DefaultMutableTreeNode(categoria);

				List<AssetCategory> listaFilhos = AssetCategoryLocalServiceUtil
				    .getChildCategories(categoria.getCategoryId(), QueryUtil.ALL_POS,
				        QueryUtil.ALL_POS, null);
				// The recursive call comes first, so the child's subtree is always built, even
				// when the category's own name already matches.
				if (add(child, listaFilhos)
				    || categoria.getName().toLowerCase().contains(filtro)) {
					atendeFiltro = true;
					parent.add(child);
				}
			}
			return atendeFiltro;
		}

		@SuppressWarnings("unchecked")
		protected ThemeDisplay getThemeDisplay() {
			HttpServletRequest request = getWebRequest().getHttpServletRequest();
			return (ThemeDisplay) request.getAttribute("THEME_DISPLAY");
		}
	}
}
