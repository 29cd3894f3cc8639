package br.gov.norvara.liferay.comum;

import org.apache.wicket.Component;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.feedback.IFeedbackMessageFilter;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.panel.FeedbackPanel;

/**
 * Feedback panel that only shows messages reported by the given form itself
 * or by the form components that belong to it.
 */
public class FilteredFeedbackPanel extends FeedbackPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * A message is shown only when its reporter is this exact form or a component whose getForm()
	 * is this form. Messages with no reporter are dropped.
	 */
	public FilteredFeedbackPanel(String id, final Form form) {
		super(id, new IFeedbackMessageFilter() {
			private static final long serialVersionUID = 1L;

			public boolean accept(FeedbackMessage message) {
				Component c = message.getReporter();
				if (c instanceof Form && c == form) {
					return true;
				}
				if (c instanceof FormComponent
				    && ((FormComponent) c).getForm() == form) {
					return true;
				}
				return false;
			}
		});
	}
}
