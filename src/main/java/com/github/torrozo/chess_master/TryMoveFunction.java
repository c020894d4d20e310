package com.github.torrozo.chess_master;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Promotion callback of MainActivity.tryMove: runs its "movement" step with the chosen piece
final class TryMoveFunction extends Lambda<Unit> implements Function1<String, Unit> {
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
        super(1);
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
        // Argument order: t, castl, f, activity, to, enpassant, pgnMove, from, then the string.
        MainActivity.tryMove$movement(t, castl, f, activity, to, enpassant, pgnMove, from, s);
        return Unit.INSTANCE;
    }
}
