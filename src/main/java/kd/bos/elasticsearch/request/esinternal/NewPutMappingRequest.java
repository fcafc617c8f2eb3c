/*
 * Builds a put-mapping request for one index whose mapping type is set and required only when the
 * given server version is 6 or lower. validate() reports a missing or empty type for those
 * versions, a missing or empty source for all versions, and a conflict when both a concrete index
 * and index names are present.
 */
package kd.bos.elasticsearch.request.esinternal;

import java.util.Arrays;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;

public class NewPutMappingRequest extends PutMappingRequest {

    /**
     * Must not be null: validate() and the three-argument constructor compare it with 6, which
     * unboxes it.
     */
    private Integer version;

    /**
     * Sets no type, so for version 6 or lower validate() reports the type as missing unless type()
     * is called later.
     */
    public NewPutMappingRequest(String index, Integer version) {
        super(index);
        this.version = version;
    }

    public NewPutMappingRequest(String index, Integer version, String type) {
        super(index);
        this.version = version;
        if (version <= 6) {
            this.type(type);
        }
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        if (version <= 6 && type() == null) {
            validationException =  ValidateActions.addValidationError("mapping type is missing", validationException);
        } else if (version <= 6 && type().isEmpty()) {
            validationException =  ValidateActions.addValidationError("mapping type is empty", validationException);
        }
        if (source() == null) {
            validationException =  ValidateActions.addValidationError("mapping source is missing", validationException);
        } else if (source().isEmpty()) {
            validationException =  ValidateActions.addValidationError("mapping source is empty", validationException);
        }

        if ((getConcreteIndex() != null) && (indices() != null) && (indices().length > 0)) {
            validationException =
                    ValidateActions.addValidationError(
                            "either concrete index or unresolved indices can be set,"
                                    + " concrete index: ["
                                    + getConcreteIndex()
                                    + "] and indices: "
                                    + Arrays.asList(indices()),
                            validationException);
        }

        return validationException;
    }
}
