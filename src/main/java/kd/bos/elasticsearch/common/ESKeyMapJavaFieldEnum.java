/*
 * Pairs Elasticsearch index-setting keys with the Java field names that hold them, so settings can
 * be translated in either direction. Both lookups scan all constants, match case-insensitively and
 * return null when nothing matches, including for null input.
 */
package kd.bos.elasticsearch.common;

public enum ESKeyMapJavaFieldEnum {
    SETTINGS_TOTAL_FIELDS_LIMIT("index.mapping.total_fields.limit","totalFieldsLimit"),
    SETTINGS_NUMBER_OF_REPLICAS("number_of_replicas",
            "numberOfReplicas"),
    SETTINGS_NUMBER_OF_SHARDS("number_of_shards",
            "numberOfShards"),
    SETTINGS_MAX_RESULT_WINDOW("max_result_window",
            "maxResultWindow");



    /**
     *  json String key
     */
    private String esKey;

    /**
     *  Java 属性名
     */
    private String javaFieldName;

    ESKeyMapJavaFieldEnum(String esKey,
                                        String javaFieldName) {
        this.esKey = esKey;
        this.javaFieldName = javaFieldName;
    }

    /**
     * For example, SETTINGS_NUMBER_OF_SHARDS is found from number_of_shards or Number_Of_Shards,
     * while index.mapping.total_fields.limit must be given with its full dotted prefix.
     */
    public static ESKeyMapJavaFieldEnum valueOfEsKey(String esKey) {
        ESKeyMapJavaFieldEnum[] values = ESKeyMapJavaFieldEnum.values();
        for (ESKeyMapJavaFieldEnum value : values) {
            if (value.esKey.equalsIgnoreCase(esKey)) {
                return value;
            }
        }
        return null;
    }

    public static ESKeyMapJavaFieldEnum valueOfJavaFielName(String javaFieldName) {
        ESKeyMapJavaFieldEnum[] values = ESKeyMapJavaFieldEnum.values();
        for (ESKeyMapJavaFieldEnum value : values) {
            if (value.javaFieldName.equalsIgnoreCase(javaFieldName)) {
                return value;
            }
        }
        return null;
    }

    public String getEsKey() {
        return esKey;
    }

    public String getJavaFieldName() {
        return javaFieldName;
    }
}
