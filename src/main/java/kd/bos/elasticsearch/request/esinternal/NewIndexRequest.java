/*
 * Builds a request that indexes a document, carrying a mapping type only for server versions 6 and
 * below. Its validate() repeats the parent's checks with the type requirement tied to esVersion,
 * adding each failure to one accumulated exception. Create operations are checked first and stop
 * at the first broken rule, while the remaining checks all run and report together; null means the
 * request may be sent.
 */
package kd.bos.elasticsearch.request.esinternal;

import java.nio.charset.StandardCharsets;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.common.lucene.uid.Versions;
import org.elasticsearch.index.VersionType;
import org.elasticsearch.index.seqno.SequenceNumbers;

public class NewIndexRequest extends IndexRequest {

    private int esVersion;

    /**
     * For esVersion 7 and above the type argument is discarded and null goes to the parent, so a
     * type given for a newer server is ignored.
     */
    public NewIndexRequest(String index, String type, String id, int esVersion) {
        super(index, esVersion <= 6 ? type : null, id);
        this.esVersion = esVersion;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        if (index == null) {
            validationException =  ValidateActions.addValidationError("index is missing", validationException);
        }
        if (esVersion <= 6 && type() == null) {
            validationException =  ValidateActions.addValidationError("type is missing", validationException);
        }
        if (source() == null) {
            validationException =  ValidateActions.addValidationError("source is missing", validationException);
        }
        if (getContentType() == null) {
            validationException =  ValidateActions.addValidationError("content type is missing", validationException);
        }
        // Read once and reused by the create checks and by the id check further down.
        final long resolvedVersion = version();
        // Each create rule returns at once on a violation, skipping every later check; errors
        // found before this point are still in the returned exception.
        if (opType() == DocWriteRequest.OpType.CREATE) {
            if (versionType() != VersionType.INTERNAL) {
                validationException =
                        ValidateActions.addValidationError(
                                "create operations only support internal versioning. use index instead", validationException);
                return validationException;
            }
            if (resolvedVersion != Versions.MATCH_DELETED) {
                validationException =
                        ValidateActions.addValidationError(
                                "create operations do not support explicit versions. use index instead", validationException);
                return validationException;
            }
            if (ifSeqNo() != SequenceNumbers.UNASSIGNED_SEQ_NO || ifPrimaryTerm() != SequenceNumbers.UNASSIGNED_PRIMARY_TERM) {
                validationException =
                        ValidateActions.addValidationError(
                                "create operations do not support compare and set. use index instead", validationException);
                return validationException;
            }
        }
        // Only the INDEX op type may leave id null; every other op type, such as CREATE, adds this
        // error.
        if (opType() != DocWriteRequest.OpType.INDEX) {
            if (id() == null) {
                validationException = ValidateActions.addValidationError("an id is required for a " + opType() + " operation", validationException);
            }
        }
        validationException = DocWriteRequest.validateSeqNoBasedCASParams(this, validationException);

        // The limit counts UTF-8 bytes, not characters: an id of 200 Chinese characters is 600
        // bytes and fails, while 512 ASCII characters pass.
        if (id() != null && id().getBytes(StandardCharsets.UTF_8).length > 512) {
            validationException =  ValidateActions.addValidationError("id is too long, must be no longer than 512 bytes but was: " +
                    id().getBytes(StandardCharsets.UTF_8).length, validationException);
        }
        // With no id, only internal versioning with Versions.MATCH_ANY is accepted; an external
        // version type or any explicit version needs an id.
        if (id() == null
                && (versionType() != VersionType.INTERNAL
                || resolvedVersion != Versions.MATCH_ANY)) {
            validationException =
                    ValidateActions.addValidationError(
                            "an id must be provided if version type or value are set", validationException);
        }
        // A null pipeline means none and passes; only an empty string is rejected.
        if (getPipeline() != null && getPipeline().isEmpty()) {
            validationException =
                    ValidateActions.addValidationError("pipeline cannot be an empty string", validationException);
        }
        return validationException;
    }
}
