/*
 * Supplies a new BadConfigException on each get(), reporting a missing section at the top level of
 * the CONFIG section. Tag 0 and every other tag build the same exception, with a null final
 * argument.
 */
package app.vpn.config;

import com.wireguard.config.BadConfigException;

import java.util.function.Supplier;

public final class BadConfigSupplier implements Supplier {
    public final int kind;

    public BadConfigSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return new BadConfigException(BadConfigException.Section.CONFIG, BadConfigException.Location.TOP_LEVEL, BadConfigException.Reason.MISSING_SECTION, null);
            default:
                return new BadConfigException(BadConfigException.Section.CONFIG, BadConfigException.Location.TOP_LEVEL, BadConfigException.Reason.MISSING_SECTION, null);
        }
    }
}
