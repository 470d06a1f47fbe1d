package com.belvilix.easynet.dao;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.dao.query.WhereCondition;

/**
 * Collects greenDAO WhereConditions and turns them into a ContentResolver selection: the
 * conditions joined with AND, each value left as a ? parameter and returned in getSelectionArgs.
 * With no condition the selection is null, which matches every row.
 */
public class SelectionBuilder {
	private final List<WhereCondition> conditions = new ArrayList<WhereCondition>();
	private String selection;
	private String[] selectionArgs;

	public SelectionBuilder() {
	}

	public SelectionBuilder add(WhereCondition condition) {
		conditions.add(condition);
		selection = null;
		selectionArgs = null;
		return this;
	}

	public SelectionBuilder build() {
		if (conditions.isEmpty()) {
			selection = null;
			selectionArgs = null;
			return this;
		}
		StringBuilder builder = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		for (WhereCondition condition : conditions) {
			if (builder.length() > 0) {
				builder.append(" AND ");
			}
			builder.append('(');
			condition.appendTo(builder, null);
			builder.append(')');
			condition.appendValuesTo(values);
		}
		selection = builder.toString();
		selectionArgs = new String[values.size()];
		for (int i = 0; i < values.size(); i++) {
			selectionArgs[i] = values.get(i) == null ? null : String.valueOf(values.get(i));
		}
		return this;
	}

	public String getSelection() {
		if (selection == null && !conditions.isEmpty()) {
			build();
		}
		return selection;
	}

	public String[] getSelectionArgs() {
		if (selectionArgs == null && !conditions.isEmpty()) {
			build();
		}
		return selectionArgs;
	}
}
