/*
 * Data table column whose cells show a link wrapping a label. Clicking the link calls the abstract
 * onClick with the row item, the cell's component id and the row model. The label comes from a
 * fixed labelModel when one is given; otherwise createLabelModel builds it from the property
 * expression. The link uses popupSettings when set.
 */
package br.gov.norvara.liferay.comum;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.link.PopupSettings;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;

public abstract class LinkPropertyColumn<T> extends PropertyColumn<T> {
	private static final long serialVersionUID = 9161178820315428391L;

	/**
	 * Stays null unless the four-argument constructor sets it.
	 */
	private PopupSettings popupSettings;
	private IModel labelModel;

	public LinkPropertyColumn(IModel<String> displayModel,
	    String sortProperty, String propertyExpression, PopupSettings popupSettings) {

		this(displayModel, sortProperty, propertyExpression);
		this.popupSettings = popupSettings;
	}
	
	public LinkPropertyColumn(IModel<String> displayModel,
	    IModel labelModel) {

		// No property expression is given, so every row shows the same labelModel text.
		super(displayModel, null);
		this.labelModel = labelModel;
	}

	public LinkPropertyColumn(IModel<String> displayModel,
	    String sortProperty, String propertyExpression) {

		super(displayModel, sortProperty, propertyExpression);
	}

	public LinkPropertyColumn(IModel<String> displayModel,
	    String propertyExpressions) {

		super(displayModel, propertyExpressions);
	}

	@Override
	public void populateItem(final Item item, String componentId, IModel model) {
		// item is the cell's item; onClick gets the row's, its parent item.
		item.add(new LinkPanel(item.findParent(Item.class), componentId, model));
	}

	public abstract void onClick(Item item, String componentId, IModel<T> model);

	public class LinkPanel extends Panel {
		public LinkPanel(final Item item, final String componentId,
		    final IModel<T> model) {

			super(componentId);
			Link link = new Link("link") {
				@Override
				public void onClick() {
					LinkPropertyColumn.this.onClick(item, componentId, model);
				}
			};
			link.setPopupSettings(popupSettings);
			add(link);
			
			// A shared labelModel takes precedence; without one, each row gets a label built from
			// its own model.
			IModel tmpLabelModel = labelModel;
			if (labelModel == null) {
				tmpLabelModel = createLabelModel(model);
			}			
			
			Label label = new Label("label", tmpLabelModel);
			link.add(label);
		}
	}
}
