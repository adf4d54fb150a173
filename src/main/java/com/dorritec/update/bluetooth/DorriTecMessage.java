package com.dorritec.update.bluetooth;

/**
 * The identifier packs group and service as two digits each: 1207 is group 12, service 7.
 */
public class DorriTecMessage {

	private int identifier;
	private String value;
	private boolean requestedValue;

	public DorriTecMessage(int identifier, String value, boolean requestedValue) {
		this.identifier = identifier;
		this.value = value;
		this.requestedValue = requestedValue;
	}

	public int getGroup() {
		return identifier / 100;
	}

	public int getService() {
		return identifier % 100;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The parser sets this for messages that start with 'A'.
	 */
	public boolean isRequestedValue() {
		return requestedValue;
	}

	public int getIdentifier() {
		return identifier;
	}

	@Override
	public String toString() {
		return "DorriTecMessage [group=" + getGroup() + ", service="
				+ getService() + ", value=" + value + ", requestedValue="
				+ requestedValue + "]";
	}

	/**
	 * liefert den Wert als int liefert Integer.MIN_VALUE, wenn der Wert nicht
	 * als int interpretiert werden konnte
	 */
	public int getIntValue() {
		// Integer.MIN_VALUE is the failure marker, so a value that really is Integer.MIN_VALUE
		// cannot be told apart from a failed parse.
		int i = Integer.MIN_VALUE;
		try {
			i = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// ignore
		}
		return i;
	}

	/**
	 * liefert den Wert als double liefert Double.NaN, wenn der Wert nicht als
	 * double interpretiert werden konnte
	 */
	public double getDoubleValue() {
		double d = Double.NaN;
		try {
			d = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			// ignore
		}
		return d;
	}

}
