/*
 * Lists the print modes, AMBOS first, each with a display name. from finds a mode by its name, and
 * getTiposImpressao returns the names as a new list.
 */
package br.com.zenmeren.enums;

import java.util.ArrayList;
import java.util.List;

public enum TIPO_IMPRESSAO {
	AMBOS("Normal e Contingência"),
	NORMAL("Normal"  ),
	CONTINGENCIA("Contingência");
	
	private final String nome;

    private TIPO_IMPRESSAO(String nome) { 
    	this.nome = nome;
    } 
    
    public String getNome() {
		return nome;
	}
    
	/**
	 * Requires an exact name match; unknown text returns null and a null argument throws.
	 */
	public static TIPO_IMPRESSAO from(String nome){
        for(TIPO_IMPRESSAO tipoImpressao : TIPO_IMPRESSAO.values()){ 
           if(nome.equals(tipoImpressao.getNome())){ 
              return tipoImpressao; 
	        } 
	    } 
	    return null; 
    }
	
	public static List<String> getTiposImpressao(){
		List<String> tiposImpressaoList = new ArrayList<String>();
        for(TIPO_IMPRESSAO tipoImpressao : TIPO_IMPRESSAO.values()){ 
	       tiposImpressaoList.add(tipoImpressao.getNome());
	    } 
        return tiposImpressaoList;
    }	 
}
