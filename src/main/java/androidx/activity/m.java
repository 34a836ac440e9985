/*
 * Adapts an OnBackPressedDispatcher to OnBackCompletedFallback by forwarding the fallback call to
 * the dispatcher's static method a.
 */
package androidx.activity;

import androidx.navigationevent.OnBackCompletedFallback;

public final class m implements OnBackCompletedFallback {
    public final OnBackPressedDispatcher a;

    public m(OnBackPressedDispatcher a) {
        this.a = a;
    }

    @Override
    public final void a() {
        OnBackPressedDispatcher.a(a);
    }
}
