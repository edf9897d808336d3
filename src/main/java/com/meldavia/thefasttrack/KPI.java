/*
 * Holds a named display value with an optional unit.
 */
package com.meldavia.thefasttrack;

public class KPI {
	String name = "";
	String value = "";
	String unit = "";
	
	public String getFullValue(){
		// An empty unit returns the value alone; otherwise "5" and "m" give "5 m".
		return "".equals(unit)? value:value + " " + unit;
	}
}
