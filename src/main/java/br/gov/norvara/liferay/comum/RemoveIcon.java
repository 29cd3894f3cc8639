/*
 * Image whose path is the theme images folder plus /custom/ico_remove.gif.
 */
package br.gov.norvara.liferay.comum;

public class RemoveIcon extends StaticImage{
	private static final long serialVersionUID = 1L;

	public RemoveIcon(String id, String pathThemeImages) {
	  super(id, pathThemeImages + "/custom/ico_remove.gif");
  }
}
