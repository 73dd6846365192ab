/*
 * String constants for calculator keys, compared as text; ARITHMETIC_OPERATORS groups sum,
 * subtraction, multiplication, division and percent, leaving out the control keys.
 */
package com.zalnerio.tools.customviews.calculatorinputview.utils;

public interface Operators {
	
		
	public final static String SUM = "+";
	public final static String SUBTRACTION = "-";
	public final static String MULTIPLICATION = "x";
	/**
	 * The Unicode division sign, while multiplication uses the letter x.
	 */
	public final static String DIVIDER = "\u00F7";
	public final static String EQUAL = "=";
	public final static String PCT = "%";
	public final static String CLEAR = "C";
	public final static String DELETE = "<<";
	public final static String SUBMIT = "OK";
	public final static String NONE = "none";
		
	public final static String[] ARITHMETIC_OPERATORS = { SUM, SUBTRACTION, MULTIPLICATION, DIVIDER, PCT };
	
}
