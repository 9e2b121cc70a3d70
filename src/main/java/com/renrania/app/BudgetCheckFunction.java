/*
 * Adapts a budget callback and a deadline into a Kotlin no-argument function, so code that takes a
 * Function0 runs CompressionMediaInspector.checkBudget with both values on every call.
 */
package com.renrania.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Binds the caller's budget callback and deadline, so every check in a track probe enforces both
 * cancellation and timeout.
 */
final class BudgetCheckFunction implements Function0 {
    public final Function0 budgetCheck;
    public final long deadline;

    public BudgetCheckFunction(Function0 budgetCheck, long deadline) {
        this.budgetCheck = budgetCheck;
        this.deadline = deadline;
    }

    @Override
    public final Object invoke() {
        CompressionMediaInspector.checkBudget(this.budgetCheck, this.deadline);
        return Unit.INSTANCE;
    }
}
