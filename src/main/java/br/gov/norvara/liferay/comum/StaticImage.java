package br.gov.norvara.liferay.comum;

import org.apache.wicket.behavior.SimpleAttributeModifier;
import org.apache.wicket.markup.html.WebComponent;

/**
 * Image whose src is a fixed url, such as one under the theme images path, instead of a Wicket
 * resource. Goes on an img tag.
 */
public class StaticImage extends WebComponent {
	private static final long serialVersionUID = 1L;

	public StaticImage(String id, String url) {
		super(id);
		// src gets the url exactly as passed, so it must already be a complete path.
		add(new SimpleAttributeModifier("src", url));
	}
}
