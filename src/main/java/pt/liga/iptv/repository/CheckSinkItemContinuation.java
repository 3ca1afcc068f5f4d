/*
 * Holds the suspended state of owner's item call: invokeSuspend records the resumed value, then
 * re-enters item with this object so it continues where it stopped.
 */
package pt.liga.iptv.repository;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

final class CheckSinkItemContinuation extends ContinuationImpl {
    /**
     * Keeps a value of item alive across a suspension.
     */
    Object l0;
    /**
     * Selects which suspension point item resumes from.
     */
    int label;
    Object result;
    final IntegralStalkerImporter$run$checkSink$1 owner;

    CheckSinkItemContinuation(IntegralStalkerImporter$run$checkSink$1 owner, Continuation<Object> continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit tells item's state machine that this call is a resumption.
        label |= Integer.MIN_VALUE;
        return owner.item(null, this);
    }
}
