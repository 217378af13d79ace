/*
 * Maps each result row to a new instance of a bean class by converting every column label to a
 * property name and setting it when writable; AbstractRepository uses the same conversion when
 * writing.
 */
package com.lc.ibps.base.framework.repository;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * 把一行映射为对象：列 DELEGATOR_ID_ 写入属性 delegatorId，没有对应属性的列略过。
 */
public class PoRowMapper<T> implements RowMapper<T> {

	private final Class<T> type;

	public PoRowMapper(Class<T> type) {
		this.type = type;
	}

	@Override
	public T mapRow(ResultSet rs, int rowNum) throws SQLException {
		// type needs a no-argument constructor.
		T po = BeanUtils.instantiateClass(type);
		BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(po);
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String property = property(JdbcUtils.lookupColumnName(meta, i));
			if (bean.isWritableProperty(property)) {
				// Values are read converted to the property's type, e.g. a numeric column into an
				// Integer property.
				bean.setPropertyValue(property, JdbcUtils.getResultSetValue(rs, i, bean.getPropertyType(property)));
			}
		}
		return po;
	}

	/** DELEGATOR_ID_ → delegatorId */
	public static String property(String column) {
		StringBuilder name = new StringBuilder();
		boolean upper = false;
		for (char c : column.toLowerCase().toCharArray()) {
			if (c == '_') {
				// An underscore capitalizes the next letter unless no letter has been added yet,
				// and a trailing underscore is dropped: _A_B_ becomes aB.
				upper = name.length() > 0;
			} else {
				name.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return name.toString();
	}
}
