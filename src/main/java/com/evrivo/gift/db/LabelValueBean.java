/*
 * A serializable label/value pair for list choices that may hold a list of child items. The
 * constructors turn a null label or value into "", and equals and hashCode compare only value. For
 * example, ("Beijing","1") and ("Peking","1") are equal and land on the same hash key.
 */
package com.evrivo.gift.db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * label-value 下拉项Bean
 */
public final class LabelValueBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public String label = "";

	public String value = "";

	/** 是否被选择了，默认为false */
	public boolean isSelected;

	/**
	 * Not normalized like label and value; stays null unless the three-string constructor sets it.
	 */
	public String relateValue;

	/**
	 * Null until the first addSubDropListItem call creates it.
	 */
	public ArrayList<LabelValueBean> subOpts;

	public LabelValueBean() {

	}

	public LabelValueBean(String label, String value) {

		this(label, value, false);
	}

	public LabelValueBean(String label, String value, String relateValue) {
		// Delegates so label and value get the same null-to-"" rule before relateValue is set.
		this(label, value);
		this.relateValue = relateValue;
	}

	public LabelValueBean(String label, String value, boolean isSelected) {
		this.label = (label == null) ? "" : label;
		this.value = (value == null) ? "" : value;
		this.isSelected = isSelected;
	}

	/**
	 * Null items are dropped; duplicates are added, since the list does not check equals.
	 */
	public void addSubDropListItem(LabelValueBean dropItem) {
		if (dropItem == null)
			return;
		if (subOpts == null) {
			subOpts = new ArrayList<LabelValueBean>();
		}
		subOpts.add(dropItem);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes value alone to stay consistent with equals; a null value gives 31 * 1 + 0 = 31.
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LabelValueBean other = (LabelValueBean) obj;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}
}
