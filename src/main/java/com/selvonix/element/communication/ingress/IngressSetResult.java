/*
 * Holds the outcome of one ingress set-and-store attempt: the EMS responses, per-item ingress
 * statuses and set results, the store result, and the errors for ingress items and for the store
 * step. The constructor is package-private, so code outside this package gets instances from
 * IngressSetResultBuilder. Fields are final, but the arrays are handed out as they are, so callers
 * share them.
 */
package com.selvonix.element.communication.ingress;

import com.selvonix.element.communication.mappedmessage.EmsErrorEntry;
import com.selvonix.element.communication.mappedmessage.EmsResponses;

public class IngressSetResult {

    private final EmsResponses emsResponses;

    private final IngressStatus[] ingressValues;

    private final SetResult[] setResults;

    private final StoreResult storeResult;

    private final EmsErrorEntry[] ingressErrors;

    private final EmsErrorEntry storeError;

    /**
     * Stores every argument by reference, with no copying and no null checks; any value the
     * builder never set arrives here as null.
     */
    IngressSetResult(EmsResponses emsResponses, IngressStatus[] ingressValues, SetResult[] setResults, StoreResult storeResult,
                            EmsErrorEntry[] ingressErrors, EmsErrorEntry storeError) {
        super();
        this.emsResponses = emsResponses;
        this.ingressValues = ingressValues;
        this.setResults = setResults;
        this.storeResult = storeResult;
        this.ingressErrors = ingressErrors;
        this.storeError = storeError;
    }

    public EmsResponses getEmsResponses() {
        return emsResponses;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it show up in this result.
     */
    public IngressStatus[] getIngressValues() {
        return ingressValues;
    }

    public SetResult[] getSetResults() {
        return setResults;
    }

    public StoreResult getStoreResult() {
        return storeResult;
    }

    public EmsErrorEntry[] getIngressErrors() {
        return ingressErrors;
    }

    public EmsErrorEntry getStoreError() {
        return storeError;
    }

    public enum StoreResult {STORE_OK, STORE_NOMOD, STORE_INVCHK, STORE_INVREQ, EMS_ERROR, UNKNOWN_ERROR, EMPTY}

    public enum SetResult {INGRESS_OK, INGRESS_NOMOD, INGRESS_INVCHK, INGRESS_INVREQ, EMS_ERROR, EMPTY}
}
