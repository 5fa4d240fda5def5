/*
 * An int wrapper that extends Number and whose value can be changed after construction with
 * setValue.
 */
package cn.velvevik.lib;

public class MutableInt extends Number {
	private int value = 0;
	
	public MutableInt() {
		this(0);
	}

	public MutableInt(int v) {
		value = v;
	}
	
	public void setValue(int v) {
		value = v;
	}
	
	/**
	 * Narrowing casts keep only the low bits: a value of 300 gives byte 44.
	 */
	@Override
	public byte byteValue() {
		return (byte) value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return value;
	}

	@Override
	public int intValue() {
		return value;
	}

	@Override
	public long longValue() {
		return value;
	}

	@Override
	public short shortValue() {
		return (short) value;
	}

	

}
