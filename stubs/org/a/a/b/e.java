// Stand-in for the outside crypto library's EC private key parameters under their shortened name,
// as Cryto calls them; it hands on to Bouncy Castle.
package org.a.a.b;

import java.math.BigInteger;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;

public class e {
    private final ECPrivateKeyParameters params;

    public e(ECPrivateKeyParameters params) {
        this.params = params;
    }

    /** The private scalar d. */
    public BigInteger a() {
        return params.getD();
    }
}
