/*
 * Deletes a document by index and id, sending a mapping type only when the target server version
 * is 6 or lower. The constructor drops the type for newer versions, and validate() follows the
 * same version split, so a typeless request for version 7 or above still passes.
 */
package kd.bos.elasticsearch.request.esinternal;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.common.Strings;

public class NewDeleteRequest extends DeleteRequest {
    private int esVersion;

    /**
     * esVersion decides the type: with 6 the caller's type reaches the parent, with 7 null does.
     */
    public NewDeleteRequest(String index, String type, String id, int esVersion) {
        super(index, esVersion <= 6 ? type : null, id);
        this.esVersion = esVersion;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        if (esVersion <= 6 && Strings.isEmpty(type())) {
            validationException =  ValidateActions.addValidationError("type is missing", validationException);
        }
        if (Strings.isEmpty(id())) {
            validationException =  ValidateActions.addValidationError("id is missing", validationException);
        }
        // Errors accumulate into one exception; a null result means the request is valid.
        validationException =  DocWriteRequest.validateSeqNoBasedCASParams(this, validationException);
        return validationException;
    }
}
