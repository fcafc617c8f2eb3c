/*
 * Checks two enum lookups. LogicOPEnum.valueOfLogicOP matches names regardless of case.
 * ESKeyMapJavaFieldEnum matches either its Elasticsearch setting key or its Java field name, also
 * regardless of case, but a name of one kind is never found by the lookup for the other kind.
 * Unknown names give null rather than an exception.
 */
package kd.bos.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import kd.bos.elasticsearch.common.ESKeyMapJavaFieldEnum;
import kd.bos.elasticsearch.request.LogicOPEnum;

import org.junit.Test;

public class NameLookupTest {

    @Test
    public void logicOperatorsAreFoundIgnoringCase() {
        assertEquals(LogicOPEnum.AND, LogicOPEnum.valueOfLogicOP("AND"));
        assertEquals(LogicOPEnum.OR, LogicOPEnum.valueOfLogicOP("or"));
        assertNull(LogicOPEnum.valueOfLogicOP("xor"));
    }

    @Test
    public void settingKeysAreFoundByEsKeyOrJavaFieldIgnoringCase() {
        assertEquals(ESKeyMapJavaFieldEnum.SETTINGS_TOTAL_FIELDS_LIMIT,
                ESKeyMapJavaFieldEnum.valueOfEsKey("Index.Mapping.Total_Fields.Limit"));
        assertEquals(ESKeyMapJavaFieldEnum.SETTINGS_NUMBER_OF_SHARDS,
                ESKeyMapJavaFieldEnum.valueOfJavaFielName("NUMBEROFSHARDS"));
        assertNull(ESKeyMapJavaFieldEnum.valueOfEsKey("numberOfShards"));
        assertNull(ESKeyMapJavaFieldEnum.valueOfJavaFielName("number_of_shards"));
    }
}
