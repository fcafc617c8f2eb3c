/*
 * Builds a partial-update request that carries a mapping type only for server versions 6 and
 * below, and validates it with the parent's rules apart from that type check. Every check runs and
 * appends to one accumulated exception, so a caller sees all problems at once; null means valid.
 * The rules cover how versions, upserts, retries, compare-and-set sequence numbers, scripts and
 * partial documents may be combined.
 */
package kd.bos.elasticsearch.request.esinternal;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.lucene.uid.Versions;
import org.elasticsearch.index.VersionType;
import org.elasticsearch.index.seqno.SequenceNumbers;

public class NewUpdateRequest extends UpdateRequest {

    private int esVersion;

    /**
     * As in the index and delete requests, a type given with esVersion 7 or above is replaced by
     * null.
     */
    public NewUpdateRequest(String index, String type, String id, int esVersion) {
        super(index, esVersion <= 6 ? type : null, id);
        this.esVersion = esVersion;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        if (index == null) {
            validationException =  ValidateActions.addValidationError("index is missing", validationException);
        }
        // An explicit version on the update conflicts with an upsert document; Versions.MATCH_ANY
        // means no version was set.
        if (version() != Versions.MATCH_ANY && upsertRequest() != null) {
            validationException =  ValidateActions.addValidationError("can't provide both upsert request and a version",
                    validationException);
        }
        if (upsertRequest() != null && upsertRequest().version() != Versions.MATCH_ANY) {
            validationException =  ValidateActions.addValidationError("can't provide version in upsert request", validationException);
        }
        if (esVersion <= 6 && Strings.isEmpty(type())) {
            validationException =  ValidateActions.addValidationError("type is missing", validationException);
        }
        if (Strings.isEmpty(id())) {
            validationException =  ValidateActions.addValidationError("id is missing", validationException);
        }
        // Only internal versioning is allowed; the two checks in the else branch run just in that
        // case, so other types add only this one version error.
        if (versionType() != VersionType.INTERNAL) {
            validationException = ValidateActions.addValidationError("version type [" + versionType() + "] is not supported by " +
                    "the update API", validationException);
        } else {
            // Example: version 5 with retryOnConflict 3 is rejected, while MATCH_ANY with any
            // retry count passes.
            if (version() != Versions.MATCH_ANY && retryOnConflict() > 0) {
                validationException = ValidateActions.addValidationError("can't provide both retry_on_conflict and a specific version",
                        validationException);
            }
            if (!versionType().validateVersionForWrites(version())) {
                validationException = ValidateActions.addValidationError("illegal version value [" + version() + "] for version " +
                        "type [" + versionType().name() + "]", validationException);
            }
        }
        validationException =  DocWriteRequest.validateSeqNoBasedCASParams(this, validationException);

        // A set ifSeqNo cannot be combined with retries, nor with docAsUpsert in the next check.
        if (ifSeqNo() != SequenceNumbers.UNASSIGNED_SEQ_NO && retryOnConflict() > 0) {
            validationException =
                    ValidateActions.addValidationError(
                            "compare and write operations can not be retried", validationException);
        }
        if (ifSeqNo() != SequenceNumbers.UNASSIGNED_SEQ_NO && docAsUpsert()) {
            validationException =
                    ValidateActions.addValidationError(
                            "compare and write operations can not be used with upsert", validationException);
        }
        // Exactly one of script and doc must be set: neither and both each add their own error.
        if (script() == null && doc() == null) {
            validationException =  ValidateActions.addValidationError("script or doc is missing", validationException);
        }
        if (script() != null && doc() != null) {
            validationException =  ValidateActions.addValidationError("can't provide both script and doc", validationException);
        }
        // docAsUpsert without doc is rejected even when a script is set and passed the checks
        // above.
        if (doc() == null && docAsUpsert()) {
            validationException =  ValidateActions.addValidationError("doc must be specified if doc_as_upsert is enabled",
                    validationException);
        }
        return validationException;
    }
}
