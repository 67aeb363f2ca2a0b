/*
 * Holds one parsed schedule entry, filled through setters while DaemonService reads the XML and
 * read back on each tick.
 */
package com.ixberex.daemon;

public class Service {
	private String nome;
	private String periodicidade;
	/**
	 * Its format depends on periodicidade, for example "HH:mm" for daily or a minute count for
	 * every.
	 */
	private String inicio;
	private Class<DaemonServiceInterface> clazz;
	/**
	 * Kept unsplit; DaemonService splits it on commas for each start.
	 */
	private String parametros;
	
	private String controlStr = new String();

	public Class<DaemonServiceInterface> getClazz() {
		return clazz;
	}

	public String getInicio() {
		return inicio;
	}

	public String getNome() {
		return nome;
	}

	public String getParametros() {
		return parametros;
	}

	public String getPeriodicidade() {
		return periodicidade;
	}

	public void setClazz(Class<DaemonServiceInterface> clazz) {
		this.clazz = clazz;
	}

	public void setInicio(String string) {
		inicio = string;
	}

	public void setNome(String string) {
		nome = string;
	}

	public void setParametros(String string) {
		parametros = string;
	}

	public void setPeriodicidade(String string) {
		periodicidade = string;
	}
	
	public String getControlStr() {
		return controlStr;
	}
	
	public void setControlStr(String controlStr) {
		this.controlStr = controlStr;
	}	

}
