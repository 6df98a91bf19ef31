/*
 * Fluent builder for IngressSetResult. Each setter stores one value and returns this for chaining,
 * and createIngressSetResult passes all six fields to the package-private constructor. Setters may
 * be called in any order or skipped; a skipped field stays null in the result.
 */
package com.selvonix.element.communication.ingress;

import com.selvonix.element.communication.ingress.IngressSetResult.SetResult;
import com.selvonix.element.communication.ingress.IngressSetResult.StoreResult;
import com.selvonix.element.communication.mappedmessage.EmsErrorEntry;
import com.selvonix.element.communication.mappedmessage.EmsResponses;

public class IngressSetResultBuilder {

    private EmsResponses emsResponses;

    private IngressStatus[] ingressValues;

    private SetResult[] setResults;

    private StoreResult storeResult;

    private EmsErrorEntry[] ingressErrors;

    private EmsErrorEntry storeError;

    public IngressSetResultBuilder setEmsResponses(EmsResponses emsResponses) {
        this.emsResponses = emsResponses;
        return this;
    }

    public IngressSetResultBuilder setIngressValues(IngressStatus[] ingressValues) {
        this.ingressValues = ingressValues;
        return this;
    }

    public IngressSetResultBuilder setSetResults(SetResult[] setResults) {
        this.setResults = setResults;
        return this;
    }

    public IngressSetResultBuilder setStoreResult(StoreResult storeResult) {
        this.storeResult = storeResult;
        return this;
    }

    public IngressSetResultBuilder setIngressErrors(EmsErrorEntry[] ingressErrors) {
        this.ingressErrors = ingressErrors;
        return this;
    }

    public IngressSetResultBuilder setStoreError(EmsErrorEntry storeError) {
        this.storeError = storeError;
        return this;
    }

    /**
     * Can be called more than once: each call makes a new result. Calling a setter afterwards
     * leaves earlier results unchanged, but they still share the same array objects, so changing
     * an array's contents affects all of them.
     */
    public IngressSetResult createIngressSetResult() {
        return new IngressSetResult(emsResponses,ingressValues,setResults,storeResult,ingressErrors,storeError);
    }

}
