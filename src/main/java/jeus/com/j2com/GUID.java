package jeus.com.j2com;

import java.io.Serializable;

/**
 * A COM GUID in its "{XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}" string form.
 */
public class GUID implements Serializable {
	private final String value;

	public GUID(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
