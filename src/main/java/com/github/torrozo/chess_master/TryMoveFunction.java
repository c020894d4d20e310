package com.github.torrozo.chess_master;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

// Function reference to the local "movement" function of MainActivity.tryMove
final class TryMoveFunction extends FunctionReferenceImpl implements Function1<String, Unit> {
    /**
     * Holds the arguments captured for the local movement function; invoke adds the move string as
     * the last argument.
     */
    private final int t;
    private final boolean castl;
    private final int f;
    private final MainActivity activity;
    private final String to;
    private final String enpassant;
    private final String pgnMove;
    private final String from;

    TryMoveFunction(int t, boolean castl, int f, MainActivity activity, String to, String enpassant, String pgnMove,
            String from) {
        // The name and signature string have to match tryMove$movement exactly, because Kotlin
        // reflection and equality checks on the reference use them.
        super(1, Intrinsics.Kotlin.class, "movement",
                "tryMove$movement(IZILcom/github/torrozo/chess_master/MainActivity;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                0);
        this.t = t;
        this.castl = castl;
        this.f = f;
        this.activity = activity;
        this.to = to;
        this.enpassant = enpassant;
        this.pgnMove = pgnMove;
        this.from = from;
    }

    @Override
    public Unit invoke(String s) {
        // Argument order must match the signature above: t, castl, f, activity, to, enpassant,
        // pgnMove, from, then the string.
        MainActivity.tryMove$movement(t, castl, f, activity, to, enpassant, pgnMove, from, s);
        return Unit.INSTANCE;
    }
}
