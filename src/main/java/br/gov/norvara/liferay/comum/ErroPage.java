/*
 * Error page that shows the code it was built with; the label reads that code by property name
 * through getCodigo, so the field and getter must keep that name.
 */
package br.gov.norvara.liferay.comum;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

public class ErroPage extends LiferayBasePage {

	private final String codigo;

	public ErroPage(String codigoDeErro) {
		this.codigo = codigoDeErro;
		add(new Label("codigo", new PropertyModel(this, "codigo")));
	}

	public String getCodigo() {
		return codigo;
	}

}
