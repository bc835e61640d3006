/*
 * Contract for a configuration tab whose settings can be validated and then saved.
 */
package br.com.zenmeren.controller;

public interface TabConfig {

    public void salvar();

    public boolean validar();
}
