/*
 * Holds one setting row as strings that are stored and returned unchanged: section and name
 * identify the setting, and value, type and description go with it. Nothing here parses value by
 * its type, so turning it into a number or flag is left to whoever reads it.
 */
package com.valvizo.value;

/**
 * A named setting value in a section, as the NetZcom v4 service lists it to devices.
 */
public class Param extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private String section;
	private String name;
	private String value;
	private String type;
	private String description;

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
