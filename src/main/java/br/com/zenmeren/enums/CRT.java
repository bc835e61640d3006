/*
 * Lists the three tax-regime codes, each with a numeric value and a display name that begins with
 * that number. Lookups go by the value's decimal text or by the exact name. getCRT returns the
 * names as a new list in declaration order.
 */
package br.com.zenmeren.enums;

import java.util.ArrayList;
import java.util.List;

public enum CRT { 
	SIMPLES_NACIONAL(1, "1 – Simples Nacional"),
	SIMPLES_NACIONAL_EXCESSO_RECEITA_BRUTA(2, "2 – Simples Nacional – excesso de sublimite de receita bruta"),
	REGIME_NORMAL(3, "3 – Regime Normal");
	
	private final Integer value;
	private final String nome;

    private CRT(Integer value, String nome) { 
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
	 * Matches on Integer.toString, so "2" finds the excess-sublimit entry, but "02" or " 2" return
	 * null. A null argument throws.
	 */
	public static CRT fromValue(String value){
        for(CRT crt : CRT.values()){ 
           if(value.equals(crt.getValueString())){ 
              return crt; 
	        } 
	    } 
	    return null; 
    }
    
	/**
	 * The names use an en dash, so text typed with a hyphen finds nothing and returns null.
	 */
	public static CRT from(String nome){
        for(CRT crt : CRT.values()){ 
           if(nome.equals(crt.getNome())){ 
              return crt; 
	        } 
	    } 
	    return null; 
    }

	public static List<String> getCRT(){
		List<String> listCRT = new ArrayList<String>();
        for(CRT crt : CRT.values()){ 
	       listCRT.add(crt.getNome());
	    } 
        return listCRT;
    }	    
}
