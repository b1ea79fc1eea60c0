/*
 * Keeps one shared default instance of ll, built in the static block, and a string-keyed field zzb
 * whose values are il objects. M answers requests by methodId, and one branch lazily creates a
 * parser from that instance. N reads single entries from zzb, and P can replace zzb before
 * returning it as a Map.
 */
package com.google.android.gms.internal.measurement;

import java.util.Map;

public final class ll extends u2_2 implements y3_2 {
    private static final ll zze;
    /**
     * Volatile so the double-checked creation in M publishes a fully built parser to other
     * threads.
     */
    private static volatile e4_2 zzf;
    private q3_2 zzb = q3_2.a();

    static {
        ll instance = new ll();
        zze = instance;
        u2_2.B(ll.class, instance);
    }

    public static ll O() {
        return zze;
    }

    public static ll Q() {
        return zze;
    }

    @Override // com.google.android.gms.internal.measurement.u2_2
    public final Object M(int methodId, Object arg, Object arg2) {
        // Codes are shifted down by one: methodId 1 returns the byte 1, 3 the call on zze, 4 a new
        // ll, 5 a new kl, 6 zze, 7 the parser, and any other value throws a NullPointerException.
        int op = methodId - 1;
        if (op != 0) {
            if (op == 2) {
                return u2_2.C(zze, "", new Object[]{"", jl.a});
            }
            if (op == 3) {
                return new ll();
            }
            if (op == 4) {
                return new kl(null);
            }
            if (op != 5) {
                if (op == 6) {
                    // Reads zzf again inside the lock so two threads racing past the first null
                    // check still create only one parser.
                    e4_2 parser = zzf;
                    if (parser == null) {
                        synchronized (ll.class) {
                            parser = zzf;
                            if (parser == null) {
                                parser = new s2_2(zze);
                                zzf = parser;
                            }
                        }
                    }
                    return parser;
                }
                throw null;
            }
            return zze;
        }
        return (byte) 1;
    }

    public final il N(String str, il defaultValue) {
        // Forces a NullPointerException for a null key before zzb is consulted.
        str.getClass();
        il objects = (il) this.zzb.get(str);
        return objects != null ? objects : defaultValue;
    }

    public final Map P() {
        // When h() is false, zzb is swapped for f()'s result, so this call and later reads see the
        // replacement.
        if (!this.zzb.h()) this.zzb = this.zzb.f();
        return this.zzb;
    }
}
