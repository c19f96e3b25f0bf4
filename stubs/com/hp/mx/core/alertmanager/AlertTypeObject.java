/* Stand-in for the management server's alert type bean. */
package com.hp.mx.core.alertmanager;

import java.util.Locale;

public class AlertTypeObject {
	private int key;
	private Locale locale;
	private String handlerClassName;
	private String alertCategory;
	private String alertCategoryForUI;
	private String typeIdStr;
	private String longDescription;
	private String shortDescription;
	private String formattingString;

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public String getHandlerClassName() {
		return handlerClassName;
	}

	public void setHandlerClassName(String handlerClassName) {
		this.handlerClassName = handlerClassName;
	}

	public void setAlertCategory(String alertCategory) {
		this.alertCategory = alertCategory;
	}

	public void setAlertCategoryForUI(String alertCategoryForUI) {
		this.alertCategoryForUI = alertCategoryForUI;
	}

	public String getTypeIdStr() {
		return typeIdStr;
	}

	public void setTypeIdStr(String typeIdStr) throws InvalidAlertTypeNameException {
		if (typeIdStr == null || typeIdStr.isEmpty())
			throw new InvalidAlertTypeNameException("An alert type needs a name");
		this.typeIdStr = typeIdStr;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public void setFormattingString(String formattingString) {
		this.formattingString = formattingString;
	}
}
