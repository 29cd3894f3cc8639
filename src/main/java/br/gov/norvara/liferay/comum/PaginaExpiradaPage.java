package br.gov.norvara.liferay.comum;

/**
 * Página apresentada quando a página acessada pelo usuário expirou.
 */
public class PaginaExpiradaPage extends LiferayBasePage {

}
