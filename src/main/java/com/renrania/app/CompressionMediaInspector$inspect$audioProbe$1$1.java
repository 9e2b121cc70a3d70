package com.renrania.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Binds the caller's budget callback and deadline, so every check in the audio probe enforces both
 * cancellation and timeout.
 */
final class CompressionMediaInspector$inspect$audioProbe$1$1 implements Function0 {
    public final Function0 budgetCheck;
    public final long deadline;

    public CompressionMediaInspector$inspect$audioProbe$1$1(Function0 budgetCheck, long deadline) {
        this.budgetCheck = budgetCheck;
        this.deadline = deadline;
    }

    @Override
    public final Object invoke() {
        CompressionMediaInspector.inspect$checkBudget(this.budgetCheck, this.deadline);
        return Unit.INSTANCE;
    }
}
