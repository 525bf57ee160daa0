/*
 * The licence token is signed by the licence service with a key this project does not hold and
 * must not make, so no token is accepted: n returns null for every token.
 */
package androidx.emoji2.text;

import java.time.Instant;

/**
 * The licence token of the licence server's "licenseToken": a is the machine id, b the product,
 * c the scope and d the expiry.
 */
public final class x_2 {
    /**
     * Machine id.
     */
    public String a;
    /**
     * Product.
     */
    public String b;
    /**
     * Scope.
     */
    public String c;
    /**
     * Expiry instant.
     */
    public Instant d;

    /**
     * Returns null for any input, null and empty included, so callers must treat every token as
     * absent; n never fills a to d.
     */
    public static x_2 n(String token) {
        return null;
    }
}
