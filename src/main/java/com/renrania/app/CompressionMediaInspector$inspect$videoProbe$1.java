package com.renrania.app;

/**
 * Binds the caller's budget callback and deadline, so every check in the video probe enforces both
 * cancellation and timeout.
 */
final class CompressionMediaInspector$inspect$videoProbe$1 extends M2.e_2 implements L2.a_2 {
    public final M2.h budgetCheck;
    public final long deadline;

    public CompressionMediaInspector$inspect$videoProbe$1(L2.a_2 budgetCheck, long deadline) {
        super(0, M2.f_2.class, "checkBudget", "inspect$checkBudget(Lkotlin/jvm/functions/Function0;J)V", 0);
        this.budgetCheck = (M2.h) budgetCheck;
        this.deadline = deadline;
    }

    @Override
    public final Object a() {
        CompressionMediaInspector.inspect$checkBudget((L2.a_2) this.budgetCheck, this.deadline);
        return C2.g_2.c;
    }
}
