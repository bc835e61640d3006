package br.com.zenmeren.util.observables;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * <pre>
 * Armazena uma série de informações referentes ao nosso Disp. POS.
 * </pre>
 * 
 */
public class ObservablePOS {
	
	/**
	 * Minimum number of pipe-separated fields fromString needs: id, description and serial.
	 */
	private static final int MINIMO_ELEMENTOS_ARRAY=3;
	private String id;
	private String descricao;
	private String serial;
	private boolean dirty;
	
	/* Flag usada para indicar que o dispositivo está sendo editado no momento */
	private boolean edicao;

	public ObservablePOS() { }

	public ObservablePOS(String id, String descricao, String serial) {
		setId(id);
		setDescricao(descricao);
		setSerial(serial);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
		// Each setter overwrites dirty from its own argument only, so the flag reflects whichever
		// setter ran last; through the constructor that is the serial.
		setDirty(StringUtils.isNotBlank(id));
	}
	
	public String getDescricao() {
		return descricao;
	}	

	public void setDescricao(String descricao) {
		this.descricao = descricao;
		setDirty(StringUtils.isNotBlank(descricao));
	}
	
	public String getSerial() {
		return serial;
	}
	
	public void setSerial(String serial) {
		this.serial = serial;
		setDirty(StringUtils.isNotBlank(serial));
	}

	/**
	 * <pre>
	 * Houve modificações no objeto?
	 * </pre>
	 * 
	 * @return true se houve modificações
	 */
	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	/**
	 * <pre>
	 * Retorna uma mensagem indicando se o objeto está com alguma inconsistência.
	 * Se a validação estiver correta, o retorno é null.
	 * </pre>
	 * 
	 * @return A descrição da inconsistência encontrada ou null (se não encontrada)
	 */
	public String inconsistencia() {
		// Checks run in order id, description, serial, and only the first failure is reported. The
		// patterns accept ASCII letters only, so accented characters fail; only the description
		// may contain whitespace.
		if (StringUtils.isBlank(id)) {
			return "Identificação do Dispositivo POS é obrigatória!";
		} else if (!id.matches("[A-Za-z0-9]+")) {
			return "Identificação do dispositivo deve conter somente letras e/ou números";
		} else if(StringUtils.isBlank(descricao)) {
			return "Descrição do Dispositivo POS é obrigatória!";
		} else if (!descricao.matches("[A-Za-z0-9\\s]+")) {
			return "Descrição do dispositivo deve conter somente letras e/ou números";
		} else if(StringUtils.isBlank(serial)) {
			return "Serial do Dispositivo POS é obrigatório!";
		} else  if (!serial.matches("[A-Za-z0-9]+")) {
			return "Serial do dispositivo deve conter somente letras e/ou números";
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof ObservablePOS) {
			final ObservablePOS other = (ObservablePOS) obj;
			// Identity is the id alone; description, serial and flags are ignored.
			return new EqualsBuilder().append(this.getId(), other.getId()).isEquals();
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(this.getId()).build();
	}

	@Override
	public String toString() {
		// Null fields are written as the text "null", which fromString reads back as that literal
		// string.
		return String.format("%s|%s|%s", id, descricao, serial);
	}

	public static ObservablePOS fromString(String pipedString) {
		if (pipedString == null) {
			return null;
		}
		
		// split drops trailing empty fields, so "a|b|" yields two elements and returns null;
		// fields beyond the third are ignored.
		String[] arr = pipedString.split("\\|");
		if (arr.length < MINIMO_ELEMENTOS_ARRAY) {
			return null;
		}
		
		return new ObservablePOS(arr[0], arr[1], arr[2]);
	}

	public boolean isEdicao() {
		return edicao;
	}

	public void setEdicao(boolean edicao) {
		this.edicao = edicao;
	}
	
}
