// Stand-in for the host platform's DatasourceRpc: the gateway's database connections and their
// tables and columns.
package com.garvozo.ignition.common.rpc.impl;

import java.util.List;

public interface DatasourceRpc {

    List<DatasourceMetaInfo> getDatasources();

    List<String> listTables(String datasourceName);

    List<ColumnMetaInfo> listColumns(String datasourceName, String tableName);

    record DatasourceMetaInfo(String name) {
    }

    record ColumnMetaInfo(String columnName) {
    }
}
