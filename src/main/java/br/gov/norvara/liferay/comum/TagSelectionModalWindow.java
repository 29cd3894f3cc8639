/*
 * Modal window that lists the scope group's asset tags and lets the user narrow them by a
 * case-insensitive substring, pick one or create a new one. The search field feeds
 * getTagsFiltradas, which the initial list and both buttons call. The filter button swaps the
 * list's model, while the add button creates the tag through the remote service, selects it and
 * resets the search. Every selection, picked or created, goes to the abstract onTagSelecionada
 * hook, and outcome messages repaint the feedback panel through Ajax.
 */
package br.gov.norvara.liferay.comum;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.service.ServiceContext;
import com.liferay.portal.service.ServiceContextFactory;
import com.liferay.portal.theme.ThemeDisplay;
import com.liferay.portlet.asset.DuplicateTagException;
import com.liferay.portlet.asset.model.AssetTag;
import com.liferay.portlet.asset.service.AssetTagLocalServiceUtil;
import com.liferay.portlet.asset.service.AssetTagServiceUtil;

import java.util.List;

import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.wicket.Component;
import org.apache.wicket.RequestContext;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.protocol.http.portlet.PortletRequestContext;

public abstract class TagSelectionModalWindow extends ModalWindow {

	private static final long serialVersionUID = 7066597100293678418L;
	private static Log _log = LogFactoryUtil.getLog(TagSelectionModalWindow.class);

	public TagSelectionModalWindow(String id) throws PortalException,
	    SystemException {
		super(id);
		setWidthUnit("px");
		setInitialWidth(400);
		setHeightUnit("px");
		setInitialHeight(300);
		setTitle("Seleção de palavra-chave");
		setContent(new TagSelectionPanel(getContentId()));
	}

	/**
	 * Receives each picked or newly created tag with the Ajax target of that click.
	 */
	public abstract void onTagSelecionada(AjaxRequestTarget target, AssetTag tag);

	@SuppressWarnings("unchecked")
	private class TagSelectionPanel extends Panel {
		private static final long serialVersionUID = -6314014110707815652L;
		private TextField<String> txtPesquisa;
		private FeedbackPanel feedbackPanel = new FeedbackPanel("feedbackPanel");

		public TagSelectionPanel(String id) throws PortalException,
		    SystemException {
			super(id);

			feedbackPanel.setOutputMarkupId(true);
			add(feedbackPanel);

			final WebMarkupContainer containerLista = new WebMarkupContainer(
			    "containerLista");
			containerLista.setOutputMarkupId(true);
			add(containerLista);

			Form formPesquisa = new Form("formPesquisa");
			
			txtPesquisa = new TextField<String>("txtPesquisa",
			    new Model<String>(""));
			// Required so the add button can repaint the field after clearing it.
			txtPesquisa.setOutputMarkupId(true);

			// The initial list is computed here, which is why txtPesquisa must be assigned just
			// above. Its model starts as an empty string, so every group tag shows.
			final ListView<AssetTag> listaTag = new ListView<AssetTag>(
			    "listaTag", getTagsFiltradas()) {
				@Override
				protected void populateItem(final ListItem<AssetTag> item) {
					AjaxLink<Void> lnkSelecionarTag = new AjaxLink<Void>(
					    "lnkSelecionarTag") {
						@Override
						public void onClick(AjaxRequestTarget target) {
							// The row's tag is read from its list item when the link is clicked.
							onTagSelecionada(target, item.getModelObject());
							info(String.format("Palavra-chave '%s' associada.",
							    item.getModelObject().getName()));
							target.addComponent(feedbackPanel);
						}
					};
					item.add(lnkSelecionarTag);

					Label lblTag = new Label("lblTag", item.getModelObject().getName());
					lnkSelecionarTag.add(lblTag);
				}
			};
			containerLista.add(listaTag);
			
			AjaxButton btnFiltrar = new AjaxButton("btnFiltrar") {
				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					try {
						// Replacing the model object makes the list show the newly filtered tags
						// when the container is repainted.
						listaTag.setModelObject(getTagsFiltradas());
						target.addComponent(containerLista);
					} catch (SystemException e) {
						this.error(e.getMessage());
						_log.error(e);
						target.addComponent(feedbackPanel);
					}
				}
			};
			formPesquisa.add(btnFiltrar);
			
			AjaxButton btnAdicionar = new AjaxButton("btnAdicionar") {
				@Override
				protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
					// When the field fails Liferay's Validator.isNotNull check, nothing happens,
					// not even feedback.
					if(Validator.isNotNull(txtPesquisa.getModelObject())){
					
						// The cast presumes the request runs inside a portlet, and the
						// ServiceContext is built from that portlet request.
						PortletRequestContext prc =
						    (PortletRequestContext)RequestContext.get();
						PortletRequest request = prc.getPortletRequest();

						try {
							ServiceContext serviceContext = ServiceContextFactory.getInstance(
							    AssetTag.class.getName(), request);
							AssetTag tag = AssetTagServiceUtil.addTag(
							    txtPesquisa.getModelObject(), null, serviceContext);

							onTagSelecionada(target, tag);
							// Clearing the field before recomputing makes getTagsFiltradas use an
							// empty filter, so the list then shows every tag of the scope group.
							txtPesquisa.setModelObject("");
							target.addComponent(txtPesquisa);
							
							listaTag.setModelObject(getTagsFiltradas());
							target.addComponent(containerLista);
							info(String.format(
							    "Palavra-chave '%s' incluída e associada.",
							    tag.getName()));
						} catch (DuplicateTagException e) {
							// A duplicate name gets this fixed message; this handler sits before
							// the broader PortalException one.
							this.error("Já existe uma palavra-chave com esse nome.");
						} catch (PortalException e) {
							this.error(e.getLocalizedMessage());
							_log.error(e);
						} catch (SystemException e) {
							this.error(e.getLocalizedMessage());
							_log.error(e);
						}
						// Runs after success or any caught failure, so the info or error message
						// always shows.
						target.addComponent(feedbackPanel);
					}
				}
			};

			formPesquisa.add(btnAdicionar);
			
			formPesquisa.add(txtPesquisa);
			add(formPesquisa);
		}

		/**
		 * Returns the scope group's tags whose lower-cased name contains the trimmed, lower-cased
		 * search text. With the text " Sau " the filter becomes sau, which keeps Saude but drops
		 * Educacao.
		 */
		private List<AssetTag> getTagsFiltradas()
		    throws SystemException {
			String filtro;
			if (txtPesquisa.getModelObject() == null) {
				filtro = "";
			} else {
				filtro = txtPesquisa.getModelObject().trim().toLowerCase();
			}

			List<AssetTag> allTags = AssetTagLocalServiceUtil.getGroupTags(
			    getThemeDisplay().getScopeGroupId());
			// Walking backwards keeps the indices still to be visited valid after each removal.
			for (int i = allTags.size() - 1; i >= 0; i--) {
				if (!allTags.get(i).getName().toLowerCase().contains(filtro)) {
					allTags.remove(i);
				}
			}
			return allTags;
		}

		/**
		 * Reads the ThemeDisplay that Liferay stores in the request under THEME_DISPLAY, used here
		 * for the scope group id.
		 */
		protected ThemeDisplay getThemeDisplay() {
			HttpServletRequest request = getWebRequest().getHttpServletRequest();
			return (ThemeDisplay) request.getAttribute("THEME_DISPLAY");
		}
	}
}
