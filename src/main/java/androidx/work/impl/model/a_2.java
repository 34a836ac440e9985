/*
 * Adapts RawWorkInfoDao_Impl to Function1: tag 0 passes the HashMap to method c, and any other tag
 * passes it to method b. Each call returns Unit.
 */
package androidx.work.impl.model;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class a_2 implements Function1 {
    public final int a;
    public final RawWorkInfoDao_Impl b;

    /**
     * The arguments come in the order (impl, tag), the reverse of the field order.
     */
    public a_2(RawWorkInfoDao_Impl impl, int i) {
        this.a = i;
        this.b = impl;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.a) {
            case 0:
                this.b.c((HashMap) obj);
                return Unit.INSTANCE;
            default:
                this.b.b((HashMap) obj);
                return Unit.INSTANCE;
        }
    }
}
