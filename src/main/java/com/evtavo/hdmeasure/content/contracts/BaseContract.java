/*
 * Holds a table name and an insertion-ordered column map, and renders CREATE TABLE and DROP TABLE
 * statements from them. BaseUpgrade reads the same map to find and add missing columns.
 */
package com.evtavo.hdmeasure.content.contracts;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table of the measurement database: its name and its columns with their SQL definitions, in
 * order.
 */
public abstract class BaseContract {
    private final String tableName;
    private final Map<String, String> columns = new LinkedHashMap<>();

    /**
     * Arguments alternate name and definition. An odd count throws ArrayIndexOutOfBoundsException
     * on the last name, and a repeated name keeps its first position but takes its last
     * definition.
     */
    protected BaseContract(String tableName, String... columnsAndDefinitions) {
        this.tableName = tableName;
        for (int i = 0; i < columnsAndDefinitions.length; i += 2) {
            columns.put(columnsAndDefinitions[i], columnsAndDefinitions[i + 1]);
        }
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, String> getColumns() {
        return columns;
    }

    /**
     * For AppUsageContract this yields CREATE TABLE IF NOT EXISTS app_usage (_id INTEGER PRIMARY
     * KEY AUTOINCREMENT).
     */
    public String getCreateTable() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        String separator = "";
        for (Map.Entry<String, String> column : columns.entrySet()) {
            sql.append(separator).append(column.getKey()).append(' ').append(column.getValue());
            separator = ", ";
        }
        return sql.append(')').toString();
    }

    public String getDropTable() {
        return "DROP TABLE IF EXISTS " + tableName;
    }
}
