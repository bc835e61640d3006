/*
 * Enumerates fixed software-house CNPJ entries, each pairing a display label with the bare digits,
 * and splits them into a production list and a homologation list. fromCnpj maps raw digits back to
 * a constant and falls back to OUTRO. toString returns the label, so string conversion shows the
 * formatted text.
 */
package br.com.zenmeren.enums;

import java.util.Arrays;
import java.util.List;

public enum CNPJ_SOFTWARE_HOUSE {
	OOBJ("09.553.244/0001-76 (ACME)", "09553244000176"), 
	E_SALES("07.385.111/0001-02 (GAMMA)", "07385111000102"), 
	SAT_HOMOLOGACAO("16.716.114/0001-72 (SAT Homologação)", "16716114000172"), 
	SAT_HOMOLOGACAO_SWEDA("10.615.281/0001-40 (SAT Homologação SWEDA)", "10615281000140"), 
	/**
	 * OUTRO belongs to the homologation list, not the production one.
	 */
	OUTRO("Outro", "");
	
	private String cnpjApresentacao;
	private String cnpj;
	
	private CNPJ_SOFTWARE_HOUSE(String cnpjApresentacao, String cnpj) {
		this.cnpjApresentacao = cnpjApresentacao;
		this.cnpj = cnpj;
	}
	
	public String getCnpjApresentacao() {
		return cnpjApresentacao;
	}
	
	public String getCnpj() {
		return cnpj;
	}
	
	public static List<CNPJ_SOFTWARE_HOUSE> listaCnpjsSoftwareProd() {
		return Arrays.asList(OOBJ, E_SALES);
	}
	
	public static List<CNPJ_SOFTWARE_HOUSE> listaCnpjsSoftwareHom() {		
		return Arrays.asList(SAT_HOMOLOGACAO, SAT_HOMOLOGACAO_SWEDA, OUTRO);
	}
			
	/**
	 * Builds a new list on each call; a null argument gives false.
	 */
	public static boolean isCnpjProd(CNPJ_SOFTWARE_HOUSE cnpj) {		
		return listaCnpjsSoftwareProd().contains(cnpj);
	}
	
	public static boolean isCnpjHom(CNPJ_SOFTWARE_HOUSE cnpj) {		
		return listaCnpjsSoftwareHom().contains(cnpj);
	}
	
	/**
	 * Compares against the bare digits, not the label. The first match wins. A null or unknown
	 * number returns OUTRO, so callers never receive null.
	 */
	public static CNPJ_SOFTWARE_HOUSE fromCnpj(String cnpj){
		for(CNPJ_SOFTWARE_HOUSE cnpjSoftwareHouse : CNPJ_SOFTWARE_HOUSE.values()){ 
			if(cnpjSoftwareHouse.getCnpj().equals(cnpj)){ 
				return cnpjSoftwareHouse; 
				} 
		} 
				return OUTRO;
	}
	
	/**
	 * Compares by name, so a null argument throws NullPointerException.
	 */
	public static boolean isOutro(CNPJ_SOFTWARE_HOUSE cnpj) {
		return cnpj.name().equals(OUTRO.name());
	}
	
	@Override
	public String toString() {
		return cnpjApresentacao;
	}
}
