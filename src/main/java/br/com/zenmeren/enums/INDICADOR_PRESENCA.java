/*
 * Enumerates the presence-indicator codes 0 to 4 and 9, each with a label prefixed by its code.
 * Constants can be found by the code's text or by the exact label, and getIndPres returns the
 * labels in declaration order. Both lookups return null when nothing matches.
 */
package br.com.zenmeren.enums;

import java.util.ArrayList;
import java.util.List;

public enum INDICADOR_PRESENCA {
	NAO_SE_APLICA(0, "0 - Não se aplica"),
	OPERACAO_PRESENCIAL(1, "1 - Operação presencial"),
	OPERACAO_NAO_PRESENCIAL_INTERNET(2, "2 - Não presencial, internet"),
	OPERACAO_NAO_PRESENCIAL_TELEATENDIMENTO(3, "3 - Não presencial, teleatendimento"),
	NFC_ENTREGA_EM_DOMICILIO(4, "4 - NFC-e entrega em domicílio"),
	/**
	 * The codes jump from 4 to 9, so fromValue("5") through fromValue("8") return null.
	 */
	OPERACAO_NAO_PRESENCIAL_OUTROS(9, "9 - Não presencial, outros");
	
	private final Integer value;
	private final String nome;

    private INDICADOR_PRESENCA(Integer value, String nome) { 
    	this.value = value;
    	this.nome = nome;
    } 

    public Integer getValue() {
		return value;
	}
    
    public String getNome() {
		return nome;
	}
    
    public String getValueString() {
		return Integer.toString(getValue());
	}

	/**
	 * Matching is on the decimal text: "4" gives NFC_ENTREGA_EM_DOMICILIO. A null argument throws
	 * NullPointerException.
	 */
	public static INDICADOR_PRESENCA fromValue(String value){
        for(INDICADOR_PRESENCA indPres : INDICADOR_PRESENCA.values()){ 
           if(value.equals(indPres.getValueString())){ 
              return indPres; 
	        } 
	    } 
	    return null; 
    }
    
	/**
	 * These labels use a plain hyphen, unlike the en dash in CRT, so text must match exactly.
	 */
	public static INDICADOR_PRESENCA from(String nome){
        for(INDICADOR_PRESENCA indPres : INDICADOR_PRESENCA.values()){ 
           if(nome.equals(indPres.getNome())){ 
              return indPres; 
	        } 
	    } 
	    return null; 
    }
	
	/**
	 * Each call builds a new list, so callers may change it without affecting the enum.
	 */
	public static List<String> getIndPres(){
		List<String> listIndPres = new ArrayList<String>();
        for(INDICADOR_PRESENCA indPres : INDICADOR_PRESENCA.values()){ 
	       listIndPres.add(indPres.getNome());
	    } 
        return listIndPres;
    }	    
}
